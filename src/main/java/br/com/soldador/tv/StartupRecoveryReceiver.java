/*
 * Handles the recovery alarm broadcast; any other action is ignored.
 */
package br.com.soldador.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupRecoveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!StartupRecovery.ACTION.equals(intent.getAction())) {
            return;
        }
        // Removing the planned time makes schedule below treat no alarm as pending, so it always
        // arms a new one.
        AutoReturnService.preferences(context).edit()
                .remove("recoveryAlarmAt")
                .apply();
        StartupRecovery.check(
                context, "Verificação de recuperação do Telix");
        StartupRecovery.schedule(context);
    }
}
