/*
 * Wraps single framework calls that exist only on newer API levels: the notification builder and
 * channel constructors, receiver registration with flags, and startForeground with a service type.
 * Each is a thin pass-through, so callers can keep these calls behind their own version checks.
 */
package br.com.soldador.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Chamadas a APIs mais novas do Android, isoladas em métodos próprios. */
public final class AndroidApiHelper {
    private AndroidApiHelper() {
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * flags is passed through unchanged, for example to mark the receiver as exported or not.
     */
    public static Intent registerReceiver(AutoReturnService service, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    public static void startForeground(AutoReturnService service, int id, Notification notification,
                                       int type) {
        service.startForeground(id, notification, type);
    }
}
