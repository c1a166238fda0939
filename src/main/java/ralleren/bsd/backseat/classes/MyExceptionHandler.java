/*
 * Handles a crash by writing the throwable to the log file, then starting MainActivity from the
 * stored activity with the crash extras, finishing that activity and ending the process.
 */
package ralleren.bsd.backseat.classes;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * After an uncaught exception, logs it and starts MainActivity again with the extras "crash"
 * (true) and "crashReason".
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StaticFunctions.WriteinLogFile("Crash", "[Uncaught exception in " + thread.getName() + "] \n[" + throwable + "]\n");
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("crash", true);
            intent.putExtra("crashReason", throwable.toString());
            // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so no screen
            // of the crashed task is brought back.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        } finally {
            // Runs even if logging or starting the activity throws, so the process always ends
            // here.
            Process.killProcess(Process.myPid());
        }
    }
}
