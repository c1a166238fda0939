package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The start: the host's part under Robolectric and no more. Not a test (surefire runs *Test classes only);
 * the README's start command runs it with JUnitCore. It writes the settings (this machine's stand-ins, from the
 * system properties backoffice.port / frontseat.port and any -Dsetting.KEY=VALUE), creates MainActivity, runs
 * the main looper in real time and takes on standard input:
 * tap ID [N], type ID TEXT, back, screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BackseatConsole {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int shots;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeSettings(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());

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
        long last = System.currentTimeMillis();
        while (true) {
            String command = input.poll(50, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            followActivities();
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (command != null) {
                command = command.trim();
                if (command.equals("quit")) break;
                try {
                    if (!execute(command)) System.out.println("? tap ID [N] | type ID TEXT | back | screen | quit");
                } catch (Exception e) {
                    System.out.println("! " + command + ": " + e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                followActivities();
            }
            String screen = describe();
            if (!screen.equals(shown) || "screen".equals(command)) {
                System.out.println(screen);
                shown = screen;
            }
        }
    }

    private void writeSettings(Context context) {
        String host = "127.0.0.1";
        SharedPreferences.Editor editor = context.getSharedPreferences("backseat_settings", Context.MODE_PRIVATE).edit()
                .putString("BaseUrl", "http://" + host + ":" + System.getProperty("backoffice.port", "8081") + "/")
                .putString("DimAddress", host)
                .putString("DimPort", System.getProperty("frontseat.port", "5000"))
                .putString("ReaderHostName", "reader.local")
                .putString("ReaderApiKey", "backseat-key")
                .putString("ReaderClientVersion", "1.0")
                .putString("ReaderUserName", "backseat")
                .putString("ReaderPassword", "backseat-pass");
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("setting.")) editor.putString(key.substring(8), System.getProperty(key));
        editor.commit();
    }

    /** Starts what the app started, drops what finished. */
    private void followActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup());
            } catch (Exception e) {
                System.out.println("[not started] " + next + ": " + e);
            }
        }
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
                activities.get(i - 1).resume();
            }
        }
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private boolean execute(String command) throws Exception {
        String[] words = command.split(" ", 3);
        switch (words[0]) {
            case "tap": {
                View view = find(words[1]);
                if (view instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    int position = words.length > 2 ? Integer.parseInt(words[2].trim()) : 0;
                    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                return true;
            }
            case "type": {
                EditText field = (EditText) find(words[1]);
                field.setText(words.length > 2 ? words[2] : "");
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                return true;
            }
            case "back":
                top().onBackPressed();
                return true;
            case "screen": {
                View root = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View window : windows()) {
                    canvas.save();
                    canvas.translate((root.getWidth() - window.getWidth()) / 2f, window == root ? 0 : (root.getHeight() - window.getHeight()) / 2f);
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

    private View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new IllegalArgumentException("no view " + name + " in view");
    }

    private String describe() {
        StringBuilder text = new StringBuilder("== " + top().getClass().getSimpleName() + " | fragment in view: " + StaticDeclarations.fragmentInView);
        for (View root : windows()) texts(root, text);
        return text.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append("\n  ").append(name).append(": ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
