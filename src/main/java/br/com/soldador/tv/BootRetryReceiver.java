/*
 * Handles the boot broadcasts and Startup's retry alarms; any other action is ignored. A boot is
 * recorded, the retries and the recovery are armed, and the player is tried at once; a retry only
 * tries the player again.
 */
package br.com.soldador.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public class BootRetryReceiver extends BroadcastReceiver {

    static final String ACTION_RETRY = "br.com.soldador.tv.RETRY_STARTUP";
    private static final List<String> BOOT_ACTIONS = Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RETRY.equals(action)) {
            Startup.openAfterBoot(context);
            return;
        }
        if (!BOOT_ACTIONS.contains(action)) {
            return;
        }
        Startup.receivedBoot(context, action);
        Startup.scheduleRetries(context);
        StartupRecovery.schedule(context);
        Startup.openAfterBoot(context);
    }
}
