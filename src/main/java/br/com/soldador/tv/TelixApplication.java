/*
 * Right after process start, installs the crash recorder and then queues five main-thread runs of
 * the startup recovery check, spread across the first two minutes.
 */
package br.com.soldador.tv;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TelixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ProcessDiagnostics.installCrashRecorder(this);
        scheduleRecovery(this);
    }

    // Runs the startup recovery check several times, at growing delays after process start.
    static void scheduleRecovery(Context context) {
        // Posting to the main looper runs every check on the UI thread, one at a time, never in
        // parallel.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each delay counts from this call, not from the previous run.
        long[] delaysMs = {1_000, 10_000, 30_000, 60_000, 120_000};
        for (long delayMs : delaysMs) {
            handler.postDelayed(() -> {
                try {
                    StartupRecovery.check(context, "Inicialização do processo do Telix");
                } catch (RuntimeException error) {
                    Log.w("TelixBoot", "Process startup recovery was deferred", error);
                }
            }, delayMs);
        }
    }
}
