package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.inputmethod.EditorInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import readers.ReaderSettings;

/**
 * The host's part under Robolectric, shared by the console (the start) and the tests: the settings that point
 * the app at this machine's stand-ins, the activities the app starts, the main looper run in real time, the video
 * player, the speech recognizer's answer, Bluetooth bonds and the USB reader that the reader file attaches, and the
 * passenger's taps, long presses, typing, strokes and bars by view id.
 */
public class BackseatHost {

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** When the main looper's clock was last brought up to real time. */
    private long last;
    /** The video view that plays and the player the host gave it, as a device's would. */
    private VideoView playing;
    private MediaPlayer player;
    /** The app's last open request for spoken input, and the activity that made it. */
    private Intent speechRequest;
    private Activity speechRequester;

    /** Writes the settings, grants the permissions the reader needs, attaches a USB reader and creates MainActivity. */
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
        ReaderSettings reader = ReaderSettings.load();
        if (reader.connectionType.equals("Usb")) {
            UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
            ReflectionHelpers.setField(usb, "mName", reader.deviceIdentifier);
            ReflectionHelpers.setField(usb, "mVendorId", reader.usbVendorId);
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        }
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
            playVideo();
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
            if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.getAction())) {
                speechRequest = next;
                speechRequester = top();
                System.out.println("[speech input asked: say TEXT answers it]");
                continue;
            }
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

    /** Finishes the activities, the top one first, so that each one's onDestroy runs, as when the app closes. */
    public void finish() {
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> activity = activities.remove(activities.size() - 1);
            activity.get().finish();
            activity.pause().stop().destroy();
        }
    }

    /**
     * When the app starts a shown video view, a player of its clip is prepared and handed to the view's prepared
     * listener, and completes at the clip's end while the view still plays; a paused, stopped or hidden view loses it.
     */
    private void playVideo() {
        VideoView video = playingVideo(top().getWindow().getDecorView());
        if (video == playing) return;
        if (player != null) player.release();
        player = null;
        playing = video;
        if (video == null) return;
        ShadowVideoView shadow = shadowOf(video);
        player = new MediaPlayer();
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadow.getVideoPath()), new ShadowMediaPlayer.MediaInfo(clipMillis(shadow.getVideoPath()), 0));
            player.setDataSource(shadow.getVideoPath());
            player.prepare();
            player.setOnCompletionListener(done -> {
                if (playingVideo(video) == video) shadow.getOnCompletionListener().onCompletion(done);
            });
            shadow.getOnPreparedListener().onPrepared(player);
        } catch (Exception e) {
            shadow.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private static VideoView playingVideo(View view) {
        if (!view.isShown()) return null;
        if (view instanceof VideoView) {
            int state = shadowOf((VideoView) view).getCurrentVideoState();
            return state == ShadowVideoView.START || state == ShadowVideoView.RESUME ? (VideoView) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView video = playingVideo(((ViewGroup) view).getChildAt(i));
            if (video != null) return video;
        }
        return null;
    }

    /** The clip's length in milliseconds, from its MP4 movie header (mvhd: time scale, then duration). */
    private static int clipMillis(String path) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(path));
        ByteBuffer header = ByteBuffer.wrap(data, new String(data, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4, 32);
        boolean wide = header.get() == 1;
        header.position(header.position() + (wide ? 19 : 11));
        long scale = header.getInt();
        return (int) ((wide ? header.getLong() : header.getInt() & 0xffffffffL) * 1000 / scale);
    }

    /** Answers the app's last open speech request with the text as the recognizer's result; false when none is open. */
    public boolean say(String text) {
        if (speechRequest == null) return false;
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text)));
        shadowOf(speechRequester).receiveResult(speechRequest, Activity.RESULT_OK, heard);
        speechRequest = null;
        shadowOf(Looper.getMainLooper()).idle();
        followActivities();
        return true;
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
        press(name, position, false);
    }

    /** A long press on the view, or on a list's or grid's item; when no listener takes it, the tap follows on release. */
    public void hold(String name, int position) {
        press(name, position, true);
    }

    private void press(String name, int position, boolean hold) {
        View view = find(name);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            View item = list.getChildAt(position);
            long id = list.getItemIdAtPosition(position);
            AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
            if (!hold || longClick == null || !longClick.onItemLongClick(list, item, position, id))
                list.performItemClick(item, position, id);
        } else if (!hold || !view.performLongClick()) {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        followActivities();
    }

    /** One finger stroke across the view: down, moves, up; a container hands it to the view inside that takes touches. */
    public void draw(String name) {
        View view = find(name);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action, view.getWidth() * (0.2f + 0.06f * i), view.getHeight() * (i % 2 == 0 ? 0.4f : 0.6f), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a seek bar to the progress, or a rating bar to the stars, as a finger does: the app's listeners see fromUser. */
    public void set(String name, float value) throws ReflectiveOperationException {
        AbsSeekBar bar = (AbsSeekBar) find(name);
        int progress = Math.round(bar instanceof RatingBar ? value * bar.getMax() / ((RatingBar) bar).getNumStars() : value);
        Method start = AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch"), stop = AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch"),
                move = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        AccessibleObject.setAccessible(new AccessibleObject[]{start, move, stop}, true);
        start.invoke(bar);
        move.invoke(bar, progress, true, false);
        stop.invoke(bar);
        shadowOf(Looper.getMainLooper()).idle();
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
        String name = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(name).append(": ").append(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof WebView)
            out.append("\n  ").append(name).append(": [page] ").append(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Android's Bluetooth, as robolectric.properties names it: a bond asked for is made and listed among the adapter's bonded devices. */
    @Implements(BluetoothDevice.class)
    public static class BondingBluetoothDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            setBondState(BluetoothDevice.BOND_BONDED);
            return true;
        }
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
