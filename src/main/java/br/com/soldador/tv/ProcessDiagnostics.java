/*
 * On API 30 and later, records a short fingerprint of an uncaught Java exception to a private file
 * while the process is dying. On the next start, it matches that file against the system's most
 * recent exit record and stores the exit reason, time and detail in the shared preferences.
 * installCrashRecorder writes the file and recordPreviousExit reads it, using the same field
 * order.
 */
package br.com.soldador.tv;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class ProcessDiagnostics {

    private ProcessDiagnostics() {
    }

    static void installCrashRecorder(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        // The wrapper always hands the error on to the existing default handler, so nothing is
        // installed when there is none.
        Thread.UncaughtExceptionHandler previousHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        if (previousHandler == null) {
            return;
        }
        // Only the first uncaught exception writes the file, even if another thread fails while
        // the first one is still being handled.
        AtomicBoolean reported = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (reported.compareAndSet(false, true)) {
                    saveCrash(context, error);
                }
            } catch (Throwable ignored) {
                previousHandler.uncaughtException(thread, error);
                return;
            }
            previousHandler.uncaughtException(thread, error);
        });
    }

    private static AtomicFile crashFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "previous-java-crash"));
    }

    /**
     * Layout: int pid, long wall-clock milliseconds, modified-UTF fingerprint. finishWrite
     * replaces the file as a whole. failWrite drops the partial write and leaves the previous file
     * intact.
     */
    private static void saveCrash(Context context, Throwable error) throws IOException {
        AtomicFile store = crashFile(context);
        FileOutputStream output = store.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(android.os.Process.myPid());
            data.writeLong(System.currentTimeMillis());
            data.writeUTF(crashFingerprint(error));
            data.flush();
            store.finishWrite(output);
        } catch (IOException | RuntimeException failure) {
            store.failWrite(output);
            throw failure;
        }
    }

    static String crashFingerprint(Throwable error) {
        Throwable current = error;
        int steps = 0;
        while (current.getCause() != null && steps < 8) {
            current = current.getCause();
            steps += 1;
        }
        StringBuilder result = new StringBuilder(current.getClass().getName());
        for (StackTraceElement frame : current.getStackTrace()) {
            String className = frame.getClassName();
            if (!className.startsWith("br.com.soldador.tv.")
                    && !className.startsWith("androidx.media3.")) {
                continue;
            }
            result.append(" em ")
                    .append(className)
                    .append('.')
                    .append(frame.getMethodName())
                    .append(':')
                    .append(frame.getLineNumber());
            break;
        }
        return result.substring(0, Math.min(300, result.length()));
    }

    /**
     * Only crash exits are matched. The record is used only when its pid equals the exit's pid and
     * the two timestamps differ by at most 30 s: 1 s apart is accepted, 40 s apart is ignored. A
     * missing or truncated file yields an empty string.
     */
    private static String previousJavaCrash(Context context, ApplicationExitInfo exit) {
        if (exit.getReason() != ApplicationExitInfo.REASON_CRASH) {
            return "";
        }
        try {
            try (DataInputStream input = new DataInputStream(crashFile(context).openRead())) {
                int pid = input.readInt();
                long timestamp = input.readLong();
                if (pid != exit.getPid() || Math.abs(timestamp - exit.getTimestamp()) > 30_000L) {
                    return "";
                }
                return input.readUTF();
            }
        } catch (IOException ignored) {
            return "";
        }
    }

    static void recordPreviousExit(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Package name with pid 0 and a maximum of 1 returns only the newest exit of any
            // process.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                    context.getPackageName(),
                    0,
                    1);
            if (exits.isEmpty()) {
                return;
            }
            ApplicationExitInfo latest = exits.get(0);
            String detail = previousJavaCrash(context, latest);
            // Falls back to the system description, which can be null, hence the null check below.
            // Either value is cut to 300 chars.
            if (detail.isEmpty()) {
                detail = latest.getDescription();
            }
            AutoReturnService.preferences(context).edit()
                    .putInt("lastExitReason", latest.getReason())
                    .putLong("lastExitAt", latest.getTimestamp())
                    .putString("lastExitDetail", detail == null
                            ? ""
                            : detail.substring(0, Math.min(300, detail.length())))
                    .apply();
        } catch (RuntimeException failure) {
            Log.w("TelixBoot", "Android did not provide previous process exit", failure);
        }
    }
}
