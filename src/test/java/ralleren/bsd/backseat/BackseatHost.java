package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * The host's part under Robolectric, shared by the console (the start) and the tests: the settings that point
 * the app at this machine's stand-ins, the activities the app starts, the main looper run in real time, and the
 * passenger's taps and typing by view id.
 */
public class BackseatHost {

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** When the main looper's clock was last brought up to real time. */
    private long last;

    /** Writes the settings, grants the permissions the reader needs and creates MainActivity. */
    public MainActivity start(int backOfficePort, int frontSeatPort, Map<String, String> settings) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences("backseat_settings", Context.MODE_PRIVATE).edit()
                .putString("BaseUrl", "http://127.0.0.1:" + backOfficePort + "/")
                .putString("DimAddress", "127.0.0.1")
                .putString("DimPort", String.valueOf(frontSeatPort))
                .putString("ReaderHostName", "reader.local")
                .putString("ReaderApiKey", "backseat-key")
                .putString("ReaderClientVersion", "1.0")
                .putString("ReaderUserName", "backseat")
                .putString("ReaderPassword", "backseat-pass")
                .putString("AffiliateID", "1");
        settings.forEach(editor::putString);
        editor.commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        return (MainActivity) activities.get(0).get();
    }

    /** Runs the main looper in real time for the given milliseconds, following the activities the app starts. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        if (last == 0) last = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            followActivities();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the looper until the condition holds or the time is up; answers the condition. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(50);
        }
        return true;
    }

    /** Starts what the app started, drops what finished. */
    public void followActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("[not started: no such app here] " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("[not started] " + next);
            }
        }
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                boolean top = i == activities.size() - 1;
                activities.remove(i).pause().stop().destroy();
                if (top) activities.get(i - 1).resume();
            }
        }
    }

    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** The top activity's window and the dialogs shown over it. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The shown view with that id name, the topmost window first. */
    public View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) return view;
        }
        throw new IllegalArgumentException("no view " + name + " in view");
    }

    /** A tap on the view; on a list or grid, on its item at the position. */
    public void tap(String name, int position) {
        View view = find(name);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        followActivities();
    }

    public void tap(String name) {
        tap(name, 0);
    }

    /** Types the text into the field and presses done. */
    public void type(String name, String text) {
        EditText field = (EditText) find(name);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the shown view with that id name. */
    public String text(String name) {
        return ((TextView) find(name)).getText().toString();
    }

    /** The activity, the fragment in view and every visible text with its view id. */
    public String describe() {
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

    /** A stand-in from stubs/ run as its own program on a free port of this machine, its output kept. */
    public static class StandIn {
        public final int port;
        private final Process process;
        private final PrintWriter input;
        private final List<String> output = new ArrayList<>();

        public StandIn(String file) throws Exception {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            process = new ProcessBuilder("java", file, String.valueOf(port)).redirectErrorStream(true).start();
            input = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (output) {
                            output.add(line);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            long end = System.currentTimeMillis() + 20000;
            while (lines("listening").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        }

        /** A command on the stand-in's standard input. */
        public void send(String line) {
            input.println(line);
        }

        /** The output lines that contain the text. */
        public List<String> lines(String text) {
            List<String> found = new ArrayList<>();
            synchronized (output) {
                for (String line : output) if (line.contains(text)) found.add(line);
            }
            return found;
        }

        public void stop() {
            process.destroy();
        }
    }
}
