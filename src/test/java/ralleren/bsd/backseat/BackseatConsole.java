/*
 * Drives the app through BackseatHost inside a single JUnit run. Settings are gathered from system
 * properties and the host is started, while a daemon thread copies standard input lines into a
 * queue. The main loop repeats four steps: advance the host with run(50), print new toasts and
 * speech, execute at most one queued command, and reprint the screen description when it changes
 * or when screen is asked for.
 */
package ralleren.bsd.backseat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ralleren.bsd.backseat.common.StaticDeclarations;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity under Robolectric with a command console on standard input. Not a test (surefire runs
 * *Test classes only); start.sh runs it with JUnitCore once the stand-ins are up. The system properties
 * backoffice.port and frontseat.port give their ports, -Dsetting.KEY=VALUE any other setting.
 * Commands: tap ID [N], hold ID [N], type ID TEXT, draw ID, set ID N, say TEXT, back, screen, quit; it also ends
 * when its input ends. It prints the app's toasts and what it says aloud.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BackseatConsole {

    private final BackseatHost host = new BackseatHost();
    private int shots, toasts, spoken;
    private TextToSpeech speaker;

    @Test
    public void run() throws Exception {
        Map<String, String> settings = new HashMap<>();
        // A property named setting.X becomes setting X, because substring(8) drops the
        // eight-character prefix; -Dsetting.foo=1 gives foo=1.
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("setting.")) settings.put(key.substring(8), System.getProperty(key));
        int backOfficePort = Integer.getInteger("backoffice.port", 8081);
        // putIfAbsent keeps a value passed as -Dsetting.SDUrlForTripPaymentPIM; otherwise the URL
        // uses the back-office port, 8081 by default.
        settings.putIfAbsent("SDUrlForTripPaymentPIM", "http://127.0.0.1:" + backOfficePort + "/media/pay.html?");
        host.start(backOfficePort, Integer.getInteger("frontseat.port", 5000), settings);

        // Reading standard input blocks, so it runs on its own thread. The loop only polls the
        // queue, and poll returns null when nothing is waiting.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            // End of input, or a failed read, queues quit, so the console stops when its input
            // ends.
            input.add("quit");
        });
        // As a daemon, a reader still blocked on input does not keep the JVM alive after quit.
        reader.setDaemon(true);
        reader.start();

        String shown = "";
        while (true) {
            host.run(50);
            printNews();
            String command = input.poll();
            if (command != null) {
                command = command.trim();
                if (command.equals("quit")) {
                    // The app closes: each onDestroy runs, then the answers it waits for arrive (the reader's log-off).
                    host.finish();
                    // Idling the main looper for two seconds lets work posted by the destroy
                    // callbacks run before the last news is printed.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                    printNews();
                    break;
                }
                try {
                    // A split limit of 3 keeps everything after the second space as one word, so
                    // TEXT in type ID TEXT keeps its spaces. An unknown verb returns false and
                    // prints the usage line.
                    if (!execute(command.split(" ", 3))) System.out.println("? tap ID [N] | hold ID [N] | type ID TEXT | draw ID | set ID N | say TEXT | back | screen | quit");
                } catch (Exception e) {
                    System.out.println("! " + command + ": " + e);
                }
            }
            String screen = host.describe();
            // command is null on a pass with no input, so the comparison is written with the
            // literal first.
            if (!screen.equals(shown) || "screen".equals(command)) {
                System.out.println(screen);
                shown = screen;
            }
        }
    }

    /** The toast shown since the last look, with the text of the app's own toast layout, and each new spoken text. */
    private void printNews() {
        // Only the latest toast is read, so if several were shown between looks, the earlier ones
        // are counted but never printed.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            String text = ShadowToast.getTextOfLatestToast();
            View view = ShadowToast.getLatestToast().getView();
            // A toast with a custom view has no text of its own, so its text is read from
            // tvCustomToast.
            if (text == null && view != null) text = ((TextView) view.findViewById(R.id.tvCustomToast)).getText().toString();
            System.out.println("[toast] " + text);
        }
        // A new TextToSpeech instance keeps its own spoken list, so the count restarts at zero
        // when the app replaces it.
        if (StaticDeclarations.textToSpeech != speaker) {
            speaker = StaticDeclarations.textToSpeech;
            spoken = 0;
        }
        List<String> said = speaker == null ? List.of() : shadowOf(speaker).getSpokenTextList();
        while (spoken < said.size()) System.out.println("[speech] " + said.get(spoken++));
    }

    private boolean execute(String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                // N defaults to 0 when it is left out.
                host.tap(words[1], words.length > 2 ? Integer.parseInt(words[2].trim()) : 0);
                return true;
            case "hold":
                host.hold(words[1], words.length > 2 ? Integer.parseInt(words[2].trim()) : 0);
                return true;
            case "draw":
                host.draw(words[1]);
                return true;
            case "set":
                host.set(words[1], Float.parseFloat(words[2].trim()));
                return true;
            case "say":
                // The words after the verb are joined again with single spaces. host.say returns
                // false when no speech input was requested.
                if (!host.say(String.join(" ", List.of(words).subList(1, words.length))))
                    System.out.println("[no speech input asked]");
                return true;
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                return true;
            case "back":
                host.top().onBackPressed();
                return true;
            case "screen": {
                // The bitmap takes the size of the top activity's decor view. Every other window
                // is centred on it; for example, a 400-wide dialog on a 1280-wide root is shifted
                // right by 440.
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
                // Files are numbered from 1 within this run. If target/run is missing, the stream
                // fails and run reports the exception.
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
