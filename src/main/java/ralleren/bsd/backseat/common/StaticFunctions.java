/*
 * Static helpers that keep no instance state except the one progress dialog they track. Log writes
 * go to logcat and also to a per-name file. UI work reaches the main thread through the current
 * activity or a main-looper Handler. Speech and audio calls act on shared StaticDeclarations
 * objects only when those are set. showCustomProgress closes the previous dialog through
 * finishCustomDialog before opening a new one, so only the newest dialog is stored. The
 * decrypted-track answer is built as JSON, sent through MainActivity's service messenger when one
 * exists, and logged whether or not it was sent.
 */
package ralleren.bsd.backseat.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import ralleren.bsd.backseat.activities.MainActivity;

/**
 * Helpers used all over the app: log files, toasts, the progress dialog, speech, audio routing,
 * input checks and the decrypted-track answer to the front seat.
 */
public class StaticFunctions {

    /**
     * The dialog last opened by showCustomProgress. finishCustomDialog clears this field at once
     * and dismisses the old dialog later on the main thread, so a new dialog can be stored here
     * before the old one has closed.
     */
    private static Dialog customProgressDialog;

    /**
     * Appends a time-stamped line to Logs/&lt;file&gt;.txt under the app's files folder.
     */
    public static synchronized void WriteinLogFile(String file, String text) {
        Log.d("Backseat:" + file, text);
        try {
            if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                File logDirectory = new File(StaticDeclarations.GLOBAL_CONTEXT.getFilesDir(), "Logs");
                // mkdirs returns false when it cannot create the folder, so the write is skipped
                // only when the folder neither exists nor can be made.
                if (logDirectory.exists() || logDirectory.mkdirs()) {
                    // The file is opened in append mode and closed after each line. The static
                    // synchronized method holds the class lock, so lines from two threads calling
                    // it never interleave in a file.
                    try (FileWriter writer = new FileWriter(new File(logDirectory, file + ".txt"), true)) {
                        // A newline is added only when the text lacks one: "done" gets one
                        // appended, while "done\n" is written as is after the stamp.
                        writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text + (text.endsWith("\n") ? "" : "\n"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure inside the try is reported only to logcat, and callers never receive it.
            Log.e("Backseat:WriteinLogFile", "[" + e.getLocalizedMessage() + "]");
        }
    }

    /**
     * Shows a plain toast on the UI thread of the current activity.
     */
    public static void showToast(String text, int duration) {
        // GLOBAL_CONTEXT is read once into a local, so the lambda uses the same activity that was
        // checked for null even if the field changes before the UI thread runs it.
        final Activity activity = StaticDeclarations.GLOBAL_CONTEXT;
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, text, duration).show());
        }
    }

    /**
     * Shows the app's own toast (MainActivity's layout) for a non-error message.
     */
    public static void showCustomToast(String text, int duration) {
        // When MainActivity.getInstance() returns null, this falls back to the plain toast on the
        // current activity.
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> mainActivity.showCustomToast(text, duration, false));
        } else {
            showToast(text, duration);
        }
    }

    /**
     * Shows a modal progress dialog with the message; finishCustomDialog closes it.
     */
    public static void showCustomProgress(Context context, String message, boolean cancelable) {
        try {
            // Closing any earlier dialog first means repeated calls replace the dialog instead of
            // stacking dialogs.
            finishCustomDialog();
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // This is 24 dp in pixels, for example 72 px on a density-3.0 screen. It is also used
            // as the gap between the spinner and the text.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));
            TextView tvMessage = new TextView(context);
            tvMessage.setText(message);
            tvMessage.setPadding(padding, 0, 0, 0);
            layout.addView(tvMessage);
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            // The dialog is stored before show(), so finishCustomDialog can reach it from the
            // moment it exists.
            customProgressDialog = dialog;
            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged to the StaticFunctions
            // file instead of being thrown.
            WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:showCustomProgress] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * Detaches the stored dialog and posts its dismissal to the main looper, so it can be called
     * from any thread. It does nothing when no dialog is stored, and isShowing skips a dialog that
     * is already closed, for example one the user cancelled.
     */
    public static void finishCustomDialog() {
        final Dialog dialog = customProgressDialog;
        customProgressDialog = null;
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:finishCustomDialog] \n[" + e.getLocalizedMessage() + "]\n");
                }
            });
        }
    }

    /**
     * Speaks the text at once and drops anything still queued (QUEUE_FLUSH). Every utterance gets
     * the same id "Backseat". It does nothing until StaticDeclarations.textToSpeech is set.
     */
    public static void normalTextToSpeech(String text) {
        if (StaticDeclarations.textToSpeech != null) {
            StaticDeclarations.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Backseat");
        }
    }

    /**
     * Speaks only in accessibility mode.
     */
    public static void accessibilityTextToSpeech(String text) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            normalTextToSpeech(text);
        }
    }

    /**
     * Routes sound to the loudspeaker (true) or back to normal routing (false), as the audio jack
     * card reader makes the system see a wired headset.
     */
    public static void setLoudSpeaker(boolean isSpeakerOn) {
        if (StaticDeclarations.audioManager != null) {
            // Mode and speakerphone flag change together: true gives in-communication mode with
            // the speaker on, and false restores normal mode with the speaker off.
            StaticDeclarations.audioManager.setMode(isSpeakerOn ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            StaticDeclarations.audioManager.setSpeakerphoneOn(isSpeakerOn);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network counts as not connected. Otherwise the
        // result is whatever isConnected reports for the active network.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Accepts the forms the phone fields produce ("555-123-4567", "5551234567", "+15551234567"):
     * digits with optional hyphens, spaces or brackets, 10 to 15 digits in all.
     */
    public static boolean isCellNumberValid(String cellNumber) {
        // The first pattern allows one leading plus and then only digits, spaces, brackets and
        // hyphens. The digit count then strips everything else, so "(555) 123-4567" has 10 digits
        // and passes, while "123-4567" has 7 and fails.
        return cellNumber != null && cellNumber.trim().matches("\\+?[0-9 ()\\-]+")
                && cellNumber.replaceAll("[^0-9]", "").length() >= 10 && cellNumber.replaceAll("[^0-9]", "").length() <= 15;
    }

    /**
     * The device's Android id; when the system has none, an id made once and kept in the settings.
     */
    public static String getDeviceID(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null or empty, and in that case the id kept in the app settings
        // is used.
        if (deviceId == null || deviceId.isEmpty()) {
            android.content.SharedPreferences settings = context.getSharedPreferences(AppConstants.SETTINGS_FILE, Context.MODE_PRIVATE);
            deviceId = settings.getString("DeviceID", "");
            if (deviceId.isEmpty()) {
                // A random UUID without its hyphens is 32 hex characters, cut here to the first
                // 16. apply() writes in the background, but the next getString sees the value at
                // once, so later calls return the same id.
                deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                settings.edit().putString("DeviceID", deviceId).apply();
            }
        }
        return deviceId;
    }

    /**
     * Tells the front seat the result of a prepaid card read (decrypted track request). Message
     * type 3010 is sent both as msg.what and in the JSON.
     */
    public static void sendDecryptedTrackResponseMessageToFrontSeat(String cardType, String authCode, String message, double amount, String status, boolean success) {
        try {
            JSONObject note = new JSONObject();
            note.put("isSuccess", success);
            note.put("cardType", cardType);
            note.put("authCode", authCode);
            note.put("responseMessage", message);
            note.put("amount", amount);
            note.put("status", status);
            // Without trip data, serviceID is the string "-1". Otherwise it is whatever
            // getServiceID returns.
            note.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
            note.put("MessageType", 3010);
            // With no MainActivity or no messenger, nothing is sent, but the JSON is still logged
            // below.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().backseatServiceMessenger != null) {
                Message msg = Message.obtain();
                msg.what = 3010;
                msg.obj = note.toString();
                // If send throws, the catch logs the error and the DecryptedTrackResponse line is
                // not written.
                MainActivity.getInstance().backseatServiceMessenger.send(msg);
            }
            WriteinLogFile("DecryptedTrackResponse", note.toString() + "\n");
        } catch (Exception e) {
            WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:sendDecryptedTrackResponseMessageToFrontSeat] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}
