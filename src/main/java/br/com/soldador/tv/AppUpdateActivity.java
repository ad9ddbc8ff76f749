/*
 * Runs the TV app's self-update screen. It shows the stored update message and sends the user to
 * the unknown-sources setting when installing is not allowed. Otherwise it calls
 * AppUpdater.install on a worker thread and reacts to the PackageInstaller result intent, which
 * arrives through onCreate or onNewIntent. The two flags tie these steps together: requested stops
 * a second install request, and permissionScreen lets onResume retry after the user returns from
 * settings. Cancel and Back both cancel the update and return to MainActivity.
 */
package br.com.soldador.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class AppUpdateActivity extends Activity {
    private TextView message;
    private Button proceed;
    /**
     * Set while an install request or its system confirmation is pending; fail clears it, and so
     * does a return from the permission screen.
     */
    private boolean requested = false;
    /**
     * Marks that the settings page was opened, so onResume knows the user has come back from it.
     */
    private boolean permissionScreen = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoReturnService.allowSystemSettings(this);
        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);
        root.setBackgroundColor(Color.rgb(14, 11, 31));
        TextView title = new TextView(this);
        title.setText("Telix · Atualização do aplicativo");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        root.addView(title);
        message = new TextView(this);
        message.setTextColor(Color.rgb(245, 243, 255));
        message.setTextSize(19);
        message.setGravity(Gravity.CENTER);
        message.setPadding(20, 30, 20, 30);
        root.addView(message);
        proceed = new Button(this);
        proceed.setAllCaps(false);
        proceed.setOnClickListener(value -> proceed());
        root.addView(proceed);
        Button cancel = new Button(this);
        cancel.setText("Cancelar e voltar à reprodução");
        cancel.setAllCaps(false);
        cancel.setOnClickListener(value -> { AppUpdater.cancel(this); backToPlayer(); });
        root.addView(cancel);
        setContentView(root);
        // handleResult renders on its own when it consumes the intent, so render is called here
        // only for ordinary launches.
        if (!handleResult(getIntent())) render();
    }

    /**
     * setIntent keeps getIntent pointing at the latest result rather than the launch intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleResult(intent); }

    @Override
    protected void onResume() {
        super.onResume();
        AutoReturnService.allowSystemSettings(this);
        AppUpdater.reconcile(this);
        render();
        // Back from the permission settings, so both flags are reset and the auto-continue check
        // below may fire again.
        if (permissionScreen) { permissionScreen = false; requested = false; }
        // Continues without a click once permission exists and the package is ready; posting lets
        // onResume finish first.
        if (!requested && AppUpdater.installAllowed(this) && Arrays.asList("downloaded", "permission_required").contains(AppUpdater.status(this))) {
            ui.post(this::proceed);
        }
    }

    private boolean handleResult(Intent intent) {
        // Only install-result intents tagged with the current job id are handled, so results from
        // an earlier job are ignored.
        if (intent == null || !AppUpdater.RESULT_ACTION.equals(intent.getAction()) || !AppUpdater.job(this).equals(intent.getStringExtra("updateJob"))) return false;
        // A result without a status is treated as a failure.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            AppUpdater.setStatus(this, AppUpdater.job(this), "awaiting_confirmation", 100, "Confirme a instalação na tela da TV.");
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                AutoReturnService.allowSystemSettings(this);
                // requested stays true so onResume does not start another install while the system
                // confirmation is showing.
                startActivity(confirm); requested = true;
            } else fail("O Android não forneceu a confirmação. Envie novamente pelo painel.");
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.reconcile(this);
            backToPlayer();
        } else fail(status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Instalação cancelada na TV." : "O Android não concluiu a instalação: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        render();
        return true;
    }

    private void render() {
        String status = AppUpdater.status(this);
        message.setText(AppUpdater.prefs(this).getString("appUpdateMessage", "Nenhuma atualização foi enviada pelo painel."));
        boolean allowed = AppUpdater.installAllowed(this);
        proceed.setText(allowed ? "Continuar instalação" : "Autorizar o Telix a instalar atualizações");
        // The button works only when a job exists and its status allows action, for example
        // "downloaded" but not "downloading" or "queued".
        proceed.setEnabled(!AppUpdater.job(this).isEmpty() && !status.equals("failed") && !status.equals("succeeded") && !status.equals("downloading") && !status.equals("queued"));
        // A ready package without install permission is marked permission_required, which stores
        // the message telling the user what to allow.
        if (!allowed && Arrays.asList("downloaded", "permission_required").contains(status)) {
            AppUpdater.setStatus(this, AppUpdater.job(this), "permission_required", 100, "Na TV, autorize o Telix em Instalar apps desconhecidos.");
        }
    }

    private void proceed() {
        if (requested) return;
        if (!AppUpdater.installAllowed(this)) {
            permissionScreen = true; AutoReturnService.allowSystemSettings(this);
            // Opens the per-app unknown-sources page; onResume retries once the user returns.
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            return;
        }
        // The button is disabled and requested is set before the thread starts, so repeated clicks
        // cannot start a second install.
        requested = true; proceed.setEnabled(false);
        // The install runs off the main thread; render and fail are posted back to it through the
        // handler.
        new Thread(() -> {
            try { AppUpdater.install(this); ui.post(this::render); }
            catch (Exception error) { ui.post(() -> fail(error.getMessage())); }
        }, "Telix-apk-install").start();
    }

    private void fail(String description) {
        // An error with no message, such as an exception without one, gets generic text, and
        // progress is reset to 0.
        AppUpdater.setStatus(this, AppUpdater.job(this), "failed", 0, description == null ? "Falha na instalação." : description);
        requested = false; render();
    }

    /**
     * Clears returnSettingsUntil, brings the existing MainActivity forward with CLEAR_TOP and
     * SINGLE_TOP, and closes this screen.
     */
    private void backToPlayer() { AppUpdater.prefs(this).edit().remove("returnSettingsUntil").commit(); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); }

    @Override public void onBackPressed() { AppUpdater.cancel(this); backToPlayer(); }
    /**
     * Drops pending posts so that render, proceed or fail never run after the activity is
     * destroyed.
     */
    @Override protected void onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy(); }
}
