/*
 * Decides whether to bring MainActivity to the front after a boot or a retry, and records each
 * outcome as a status message in the shared preferences. openAfterBoot applies its gates in a
 * fixed order and ends in requestPlayer, which spaces out open requests. scheduleRetries arms a
 * series of alarms so a later broadcast can try again. isHome and homeLabel report whether this
 * package is the resolved home screen.
 */
package br.com.soldador.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

final class Startup {

    /**
     * Minimum spacing between open requests within the same boot.
     */
    private static final long OPEN_RETRY_MS = 5_000L;

    private Startup() {
    }

    static boolean requestPlayer(Context context, boolean fromBoot) {
        if (AutoReturnService.isActivityVisible()) {
            return false;
        }
        SharedPreferences prefs = AutoReturnService.preferences(context);
        long now = SystemClock.elapsedRealtime();
        // Elapsed time restarts at every boot, so the throttle applies only when the stored boot
        // count matches and the stored time is not in the future. For example, last 10,000 and now
        // 12,000 in the same boot gives 2,000 < 5,000, so the request is skipped; at now 15,000 it
        // proceeds.
        long last = prefs.getLong("lastOpenRequestElapsed", -OPEN_RETRY_MS);
        int currentBoot = AutoReturnService.bootCount(context);
        int requestedBoot = prefs.getInt("lastOpenRequestBoot", -2);
        if (requestedBoot == currentBoot && last <= now
                && now - last < OPEN_RETRY_MS) {
            return false;
        }
        // The attempt is stored before startActivity, so a refused launch also counts toward the
        // spacing.
        prefs.edit().putLong("lastOpenRequestElapsed", now)
                .putInt("lastOpenRequestBoot", currentBoot)
                .apply();
        try {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // SINGLE_TOP with CLEAR_TOP reuses an existing player instead of stacking another one.
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("telixBootLaunch", fromBoot));
            note(context, "Abertura solicitada ao Android. Aguardando o player ficar visível.");
            return true;
        } catch (RuntimeException failure) {
            note(context, "Android recusou a abertura: " + failure.getClass().getSimpleName());
            Log.w("TelixBoot", "Android did not allow the player to open", failure);
            return false;
        }
    }

    /**
     * Returns an empty string when no home activity resolves.
     */
    static String homePackage(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                0);
        return home == null || home.activityInfo == null ? "" : home.activityInfo.packageName;
    }

    static boolean isHome(Context context) {
        return context.getPackageName().equals(homePackage(context));
    }

    static String homeLabel(Context context) {
        String pkg = homePackage(context);
        if (pkg.isEmpty()) {
            return "Não informado pelo Android";
        }
        // Any lookup failure falls back to showing the package name.
        try {
            return context.getPackageManager()
                    .getApplicationLabel(context.getPackageManager().getApplicationInfo(pkg, 0))
                    .toString();
        } catch (Exception ignored) {
            return pkg;
        }
    }

    static void note(Context context, String message) {
        AutoReturnService.preferences(context).edit()
                .putString("startupStatus", message)
                .apply();
    }

    /**
     * commit writes synchronously, so the boot record is stored before this returns.
     */
    static void receivedBoot(Context context, String action) {
        AutoReturnService.preferences(context).edit()
                .putLong("lastBootAt", System.currentTimeMillis())
                .putInt("startupBootCount", AutoReturnService.bootCount(context))
                .putString("lastBootAction", action)
                .putString("startupStatus", "Reinício recebido pelo Telix.")
                .commit();
    }

    static void becameVisible(Context context) {
        AutoReturnService.preferences(context).edit()
                .putLong("lastVisibleAt", System.currentTimeMillis())
                .putString("startupStatus", "Player visível na TV.")
                .apply();
    }

    /**
     * Gates, in order: return enabled, panel autostart, screen interactive (if off, recovery is
     * scheduled instead), pause deadlines, and then, on API 29+, overlay permission or being home.
     * Each refusal leaves a status note.
     */
    static boolean openAfterBoot(Context context) {
        if (!AutoReturnService.returnEnabled(context)) {
            note(context, "Modo TV normal: retorno do Telix desativado neste aparelho.");
            return false;
        }
        if (!AutoReturnService.preferences(context).getBoolean("autostart", true)) {
            note(context, "Inicialização desativada no painel.");
            return false;
        }
        // Runs before the pause comparison below, which reads the deadlines as elapsedRealtime
        // values.
        AutoReturnService.clearPausesFromPreviousBoot(context);
        if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .isInteractive()) {
            note(context, "TV em espera. A recuperação aguarda a tela ser ligada.");
            StartupRecovery.schedule(context);
            return false;
        }
        // Whichever pause ends later wins; with neither stored, both default to 0 and nothing
        // blocks.
        long paused = Math.max(
                AutoReturnService.preferences(context).getLong("returnPausedUntil", 0L),
                AutoReturnService.preferences(context).getLong("returnSettingsUntil", 0L));
        if (SystemClock.elapsedRealtime() < paused) {
            note(context, "Abertura automática pausada para manutenção ou configuração.");
            return false;
        }
        AutoReturnService.ensureRunning(context);
        // From API 29, Android restricts activity starts from the background. The note names the
        // overlay permission or the home role as the way through.
        if (Build.VERSION.SDK_INT >= 29
                && !AutoReturnService.allowed(context)
                && !isHome(context)) {
            note(context, "A abertura precisa da sobreposição autorizada ou do Telix como tela inicial.");
            return false;
        }
        return requestPlayer(context, true);
    }

    /**
     * Arms six alarms at 15 s, 1, 2, 3, 5 and 10 min from now, each with a 15 s window. Request
     * codes 51..56 keep them distinct, and calling this again replaces alarms with the same code.
     * ELAPSED_REALTIME alarms do not wake a sleeping device.
     */
    static void scheduleRetries(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long[] delays = {15_000L, 60_000L, 2L * 60_000L, 3L * 60_000L,
                5L * 60_000L, 10L * 60_000L};
        for (int index = 0; index < delays.length; index += 1) {
            PendingIntent operation = PendingIntent.getBroadcast(
                    context,
                    50 + (index + 1),
                    new Intent(context, BootRetryReceiver.class)
                            .setAction(BootRetryReceiver.ACTION_RETRY),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                alarms.setWindow(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + delays[index],
                        15_000L,
                        operation);
            } catch (RuntimeException failure) {
                Log.w("TelixBoot", "Could not schedule startup retry", failure);
            }
        }
    }
}
