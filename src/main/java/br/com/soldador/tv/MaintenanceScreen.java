/*
 * Fills MainActivity while maintenance is paused or auto-return is off: tells which of the two it
 * is, with the minutes left of the pause, and gives the way back to the player. restoreOriginal
 * turns auto-return off and opens the system's home settings so the TV's own home can be chosen.
 */
package br.com.soldador.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class MaintenanceScreen {

    private final Activity activity;
    private final TextView status;

    MaintenanceScreen(Activity activity) {
        this.activity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setGravity(Gravity.CENTER);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);
        root.setBackgroundColor(Color.rgb(14, 11, 31));
        TextView title = new TextView(activity);
        title.setText("Telix em manutenção");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        root.addView(title);
        status = new TextView(activity);
        status.setTextColor(Color.rgb(245, 243, 255));
        status.setTextSize(19);
        status.setGravity(Gravity.CENTER);
        status.setPadding(20, 30, 20, 30);
        root.addView(status);
        Button back = new Button(activity);
        back.setText("Voltar ao player");
        back.setAllCaps(false);
        back.setOnClickListener(view -> backToPlayer());
        root.addView(back);
        activity.setContentView(root);
        refresh();
    }

    void refresh() {
        if (!AutoReturnService.returnEnabled(activity)) {
            status.setText("Modo TV normal: o retorno automático do Telix está desativado nesta TV.");
            return;
        }
        long remaining = AutoReturnService.preferences(activity).getLong("returnPausedUntil", 0L)
                - SystemClock.elapsedRealtime();
        // Rounded up, so the last seconds still read as 1 minute.
        long minutes = Math.max(0L, (remaining + 59_999L) / 60_000L);
        status.setText("Retorno automático pausado para manutenção.\nFaltam " + minutes
                + " min para o Telix voltar à reprodução.");
    }

    /**
     * Ends the pause and turns auto-return on; MainActivity's maintenance tick then recreates into
     * the player.
     */
    private void backToPlayer() {
        AutoReturnService.preferences(activity).edit()
                .putBoolean("returnEnabled", true)
                .remove("returnPausedUntil")
                .commit();
        refresh();
    }

    void restoreOriginal() {
        AutoReturnService.preferences(activity).edit()
                .putBoolean("returnEnabled", false)
                .commit();
        refresh();
        AutoReturnService.allowSystemSettings(activity);
        try {
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (RuntimeException missing) {
            Toast.makeText(activity, "Abra as configurações da TV → Aplicativos → Tela inicial e escolha a tela original.", Toast.LENGTH_LONG).show();
        }
    }
}
