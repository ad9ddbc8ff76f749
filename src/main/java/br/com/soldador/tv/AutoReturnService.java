/*
 * A foreground service that brings the player back to the front when it leaves the screen, while
 * auto-return is on, the overlay is allowed and no maintenance or settings pause is active. Its
 * static members hold the shared state the other classes read: the "vision" preferences, whether
 * the player is visible, the boot count and the pauses, kept on the elapsedRealtime clock with the
 * boot they were set in.
 */
package br.com.soldador.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

public class AutoReturnService extends Service {

    /**
     * Notification channel id, created on API 26 and above; NOTIFICATION_ID is the id the
     * foreground notification keeps for the service's whole life.
     */
    private static final String CHANNEL = "telix-return";
    private static final int NOTIFICATION_ID = 7316;
    /**
     * Period of the repeating check, so while the service lives the player is tried again at most
     * every 3 seconds.
     */
    private static final long CHECK_MS = 3_000L;
    /**
     * Pause lengths, added to elapsedRealtime: the deadlines ignore wall-clock changes but are
     * only meaningful within the boot they were set in.
     */
    private static final long MAINTENANCE_MS = 10 * 60_000L;
    private static final long SETTINGS_MS = 5 * 60_000L;

    /**
     * Changed only through activityShown and activityHidden and read by bringBack; volatile so a
     * write from another thread is seen without a lock.
     */
    private static volatile boolean visible = false;
    /**
     * True from onCreate to onDestroy; ensureRunning reads it to skip a start request while an
     * instance is alive.
     */
    private static volatile boolean running = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each pass, even after bringBack called stopSelf; the pending run is
     * removed in onDestroy.
     */
    private final Runnable check = new Runnable() {
        @Override public void run() {
            bringBack();
            ui.postDelayed(this, CHECK_MS);
        }
    };
    /**
     * Records the wall-clock wake time and the action (the text "null" if none) before trying the
     * player, so a screen wake does not wait for the next tick.
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            preferences(context).edit()
                    .putLong("lastWakeAt", System.currentTimeMillis())
                    .putString("lastStartupSignal", String.valueOf(intent.getAction()))
                    .apply();
            bringBack();
        }
    };

    /**
     * Preferences file also read and written by BillingGate and MaintenanceScreen.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("vision", Context.MODE_PRIVATE);
    }

    static boolean isActivityVisible() {
        return visible;
    }

    static void activityShown(Context context) {
        visible = true;
        ensureRunning(context);
    }

    static void activityHidden() {
        visible = false;
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * Android's global boot counter, or -1 where the setting is absent.
     */
    static int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * On when never set.
     */
    static boolean returnEnabled(Context context) {
        return preferences(context).getBoolean("returnEnabled", true);
    }

    static boolean allowed(Context context) {
        return Settings.canDrawOverlays(context);
    }

    static boolean monitorAlways(Context context) {
        return MonitorPolicy.reopen(preferences(context).getString("autoMonitor", "always"));
    }

    /**
     * Reads only the maintenance deadline; an unset key gives 0, which elapsedRealtime is always
     * past.
     */
    static boolean maintenanceActive(Context context) {
        return SystemClock.elapsedRealtime() < preferences(context).getLong("returnPausedUntil", 0L);
    }

    /**
     * commit writes to disk before returning. Example: at elapsedRealtime 1,000,000 the deadline
     * becomes 1,600,000.
     */
    static void pauseForMaintenance(Context context) {
        preferences(context).edit()
                .putLong("returnPausedUntil", SystemClock.elapsedRealtime() + MAINTENANCE_MS)
                .putInt("returnPauseBoot", bootCount(context))
                .commit();
    }

    /**
     * Five-minute window in which bringBack leaves the screen alone; it shares returnPauseBoot
     * with the maintenance pause, so either one marks the boot.
     */
    static void allowSystemSettings(Context context) {
        preferences(context).edit()
                .putLong("returnSettingsUntil", SystemClock.elapsedRealtime() + SETTINGS_MS)
                .putInt("returnPauseBoot", bootCount(context))
                .commit();
    }

    /**
     * Deadlines stored in another boot read on a restarted clock, so they are dropped.
     */
    static void clearPausesFromPreviousBoot(Context context) {
        SharedPreferences prefs = preferences(context);
        // The -2 default is never used, since contains was checked first; a different boot count
        // removes both deadlines and the marker together.
        if (prefs.contains("returnPauseBoot") && prefs.getInt("returnPauseBoot", -2) != bootCount(context)) {
            prefs.edit().remove("returnPausedUntil").remove("returnSettingsUntil")
                    .remove("returnPauseBoot").commit();
        }
    }

    /**
     * The service has work only while auto-return is on and the monitor policy reopens; bringBack
     * stops it otherwise.
     */
    private static boolean shouldRun(Context context) {
        return returnEnabled(context) && monitorAlways(context);
    }

    static void ensureRunning(Context context) {
        // running is only set in onCreate, so calls made before it runs may each send a start; the
        // system still creates one instance.
        if (running || !shouldRun(context)) return;
        Intent intent = new Intent(context, AutoReturnService.class);
        try {
            // From API 26 the start must go through startForegroundService, which obliges onCreate
            // to call startForeground.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException refused) {
            // A refused start is only logged, so callers such as activityShown go on normally.
            Log.w("TelixBoot", "Android did not start the return service", refused);
        }
    }

    private static boolean paused(Context context) {
        SharedPreferences prefs = preferences(context);
        // Taking the later of the two deadlines lets one comparison cover both pauses.
        return SystemClock.elapsedRealtime() < Math.max(prefs.getLong("returnPausedUntil", 0L),
                prefs.getLong("returnSettingsUntil", 0L));
    }

    private void bringBack() {
        if (!shouldRun(this)) {
            stopSelf();
            return;
        }
        // Runs before paused, so a deadline from an earlier boot, meaningless on the restarted
        // clock, cannot hold the player back.
        clearPausesFromPreviousBoot(this);
        // The player is asked for only when it is not visible, no pause is active and overlays are
        // allowed.
        if (!visible && !paused(this) && allowed(this)) Startup.requestPlayer(this, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        // Set first so ensureRunning stops sending start requests.
        running = true;
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    AndroidApiHelper.newChannel(CHANNEL, "Retorno do Telix", NotificationManager.IMPORTANCE_LOW));
            notification = AndroidApiHelper.newBuilder(this, CHANNEL)
                    .setContentTitle("Telix")
                    .setContentText("Mantendo o player na tela.")
                    .setSmallIcon(R.drawable.icon)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Telix")
                    .setContentText("Mantendo o player na tela.")
                    .setSmallIcon(R.drawable.icon)
                    .build();
        }
        // From API 29 the foreground type is given with the notification, here media playback.
        if (Build.VERSION.SDK_INT >= 29) {
            AndroidApiHelper.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Screen-on is not delivered to manifest receivers, so both actions are registered here
        // for the service's life.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            AndroidApiHelper.registerReceiver(this, screen, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screen, filter);
        }
        // The first check runs 3 seconds after creation; the Runnable keeps the cycle going.
        ui.postDelayed(check, CHECK_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system may recreate the service after killing it; the intent is ignored, so
        // every start behaves the same.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so ensureRunning can start a new instance; the check and the receiver
        // refer to this instance, so they are removed.
        running = false;
        ui.removeCallbacks(check);
        unregisterReceiver(screen);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
