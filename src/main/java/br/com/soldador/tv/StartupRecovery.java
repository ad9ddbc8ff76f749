/*
 * Keeps two triggers alive that both call check: a persisted 15-minute periodic job and a one-shot
 * alarm. check reopens the player through Startup.openAfterBoot when the conditions hold. enabled
 * gates both scheduling and checking, and cancel removes both triggers when it is false. The
 * preference keys recoveryScheduled, recoveryAlarmAt and recoveryAlarmBootCount mirror what is
 * currently armed.
 */
package br.com.soldador.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

final class StartupRecovery {

    static final int JOB_ID = 7314;
    static final int ALARM_ID = 7315;
    static final String ACTION = "br.com.soldador.tv.RECOVER_STARTUP";

    private StartupRecovery() {
    }

    /**
     * All four conditions are required; losing any of them makes schedule and check cancel
     * everything.
     */
    static boolean enabled(Context context) {
        return AutoReturnService.allowed(context)
                && AutoReturnService.returnEnabled(context)
                && AutoReturnService.monitorAlways(context)
                && AutoReturnService.preferences(context).getBoolean("autostart", true);
    }

    /**
     * The same request code, component and action every time yield a matching PendingIntent, so
     * setWindow and cancel act on the alarm set earlier.
     */
    private static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(
                context,
                ALARM_ID,
                new Intent(context, StartupRecoveryReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .cancel(JOB_ID);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(alarm(context));
        AutoReturnService.preferences(context).edit()
                .remove("recoveryAlarmAt")
                .putBoolean("recoveryScheduled", false)
                .apply();
    }

    static void schedule(Context context) {
        if (!enabled(context)) {
            cancel(context);
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            boolean scheduled = false;
            // An existing job is left alone, because scheduling the same ID again would replace it
            // and restart its period.
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == JOB_ID) {
                    scheduled = true;
                    break;
                }
            }
            if (!scheduled) {
                scheduled = scheduler.schedule(new JobInfo.Builder(
                        JOB_ID,
                        new ComponentName(context, StartupRecoveryJob.class))
                        .setPeriodic(15 * 60_000L)
                        .setPersisted(true)
                        .build()) == JobScheduler.RESULT_SUCCESS;
            }
            AutoReturnService.preferences(context).edit()
                    .putBoolean("recoveryScheduled", scheduled)
                    .apply();

            long now = SystemClock.elapsedRealtime();
            long planned = AutoReturnService.preferences(context)
                    .getLong("recoveryAlarmAt", 0L);
            int plannedBoot = AutoReturnService.preferences(context)
                    .getInt("recoveryAlarmBootCount", -2);
            // Nothing is done when an alarm is already planned for this boot within the next 10
            // minutes. The boot count check rejects stale times from before a reboot.
            if (plannedBoot == AutoReturnService.bootCount(context)
                    && planned > now && planned <= now + 10 * 60_000L) {
                return;
            }
            // Within the first 10 minutes after boot the delay is 1 minute, otherwise 5. For
            // example, now = 4 min gives an alarm near 5 min, and now = 30 min gives one near 35
            // min, each with a 60 s window.
            long delay = now < 10 * 60_000L ? 60_000L : 5 * 60_000L;
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setWindow(
                            AlarmManager.ELAPSED_REALTIME,
                            now + delay,
                            60_000L,
                            alarm(context));
            AutoReturnService.preferences(context).edit()
                    .putLong("recoveryAlarmAt", now + delay)
                    .putInt("recoveryAlarmBootCount",
                            AutoReturnService.bootCount(context))
                    .apply();
        } catch (RuntimeException failure) {
            AutoReturnService.preferences(context).edit()
                    .putBoolean("recoveryScheduled", false)
                    .apply();
            Log.w("TelixBoot", "Could not schedule recovery", failure);
        }
    }

    /**
     * Does nothing while the user is still locked.
     */
    static void check(Context context, String source) {
        if (Build.VERSION.SDK_INT >= 24
                && !((UserManager) context.getSystemService(Context.USER_SERVICE))
                .isUserUnlocked()) {
            return;
        }
        if (!enabled(context)) {
            cancel(context);
            return;
        }
        AutoReturnService.clearPausesFromPreviousBoot(context);
        AutoReturnService.preferences(context).edit()
                .putLong("lastRecoveryCheckAt", System.currentTimeMillis())
                .apply();
        // Unlike openAfterBoot, a screen that is off or a pause returns here silently, without a
        // status note and without rescheduling.
        if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .isInteractive()) {
            return;
        }
        long paused = Math.max(
                AutoReturnService.preferences(context).getLong("returnPausedUntil", 0L),
                AutoReturnService.preferences(context)
                        .getLong("returnSettingsUntil", 0L));
        if (SystemClock.elapsedRealtime() < paused) {
            return;
        }
        // Launch time and source are recorded only when an open request was actually sent.
        if (Startup.openAfterBoot(context)) {
            AutoReturnService.preferences(context).edit()
                    .putLong("lastRecoveryLaunchAt", System.currentTimeMillis())
                    .putString("lastRecoverySource", source)
                    .apply();
        }
    }
}
