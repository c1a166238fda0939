package ralleren.bsd.backseat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: MainActivity under Robolectric with a command console on standard input. Not a test (surefire runs
 * *Test classes only); start.sh runs it with JUnitCore once the stand-ins are up. The system properties
 * backoffice.port and frontseat.port give their ports, -Dsetting.KEY=VALUE any other setting.
 * Commands: tap ID [N], type ID TEXT, back, screen, quit; it also ends when its input ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BackseatConsole {

    private final BackseatHost host = new BackseatHost();
    private int shots;

    @Test
    public void run() throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("setting.")) settings.put(key.substring(8), System.getProperty(key));
        host.start(Integer.getInteger("backoffice.port", 8081), Integer.getInteger("frontseat.port", 5000), settings);

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        String shown = "";
        int toasts = 0;
        while (true) {
            host.run(50);
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            String command = input.poll();
            if (command != null) {
                command = command.trim();
                if (command.equals("quit")) break;
                try {
                    if (!execute(command.split(" ", 3))) System.out.println("? tap ID [N] | type ID TEXT | back | screen | quit");
                } catch (Exception e) {
                    System.out.println("! " + command + ": " + e);
                }
            }
            String screen = host.describe();
            if (!screen.equals(shown) || "screen".equals(command)) {
                System.out.println(screen);
                shown = screen;
            }
        }
    }

    private boolean execute(String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                host.tap(words[1], words.length > 2 ? Integer.parseInt(words[2].trim()) : 0);
                return true;
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                return true;
            case "back":
                host.top().onBackPressed();
                return true;
            case "screen": {
                View root = host.top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View window : host.windows()) {
                    canvas.save();
                    if (window != root)
                        canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                    canvas.restore();
                }
                String file = "target/run/screen-" + (++shots) + ".png";
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("[screen] " + file);
                return true;
            }
            default:
                return false;
        }
    }
}
