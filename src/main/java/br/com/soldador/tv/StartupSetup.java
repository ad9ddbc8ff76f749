/*
 * Builds the guided setup dialog. Its buttons open system screens for the overlay permission, the
 * home role, app details and battery optimization, plus a status check and a help message.
 * Construct it, then call show. Dismissing the dialog by any route stores GUIDE_VERSION and runs
 * the callback.
 */
package br.com.soldador.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class StartupSetup {

    /**
     * Written to startupGuideVersion each time the dialog is dismissed.
     */
    static final int GUIDE_VERSION = 3;

    private final Activity activity;
    private final TextView status;
    private final AlertDialog dialog;

    StartupSetup(Activity activity, Runnable onRecommendationFinished) {
        this.activity = activity;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels; the text sizes below are in sp.
        content.setPadding(28, 12, 28, 12);
        status = new TextView(activity);
        status.setTextSize(17);
        status.setTextColor(0xffffffff);
        content.addView(status);
        // The package: URI points the settings screen at this app's own entry.
        add(content, "1. Autorizar sobreposição", () -> open(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()))));
        add(content, "Opcional: escolher Telix como tela inicial",
                this::chooseHome);
        add(content, "2. Permitir atividade em segundo plano / energia",
                () -> open(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()))));
        add(content, "Opções de otimização da bateria",
                () -> open(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        add(content, "Conferir configuração", this::refresh);
        add(content, "A TV não deixa escolher o Telix", this::showComputerHelp);
        TextView note = new TextView(activity);
        note.setTextSize(14);
        note.setTextColor(0xffcccccc);
        note.setText("Para abrir ao ligar sem ser a tela inicial: autorize Sobrepor a outros aplicativos, deixe a energia do Telix Sem restrições e ative Inicialização automática no painel. Se sua TV oferecer Permitir início automático, ative também. Abra o Telix uma vez após instalar. Depois reinicie a TV pelo controle e confira a abertura. Alguns fabricantes podem bloquear essa abertura.\n\nComo tela inicial, o botão Início também abre o Telix. Essa função continua valendo mesmo se a opção de inicialização do painel for desligada.\n\nMenu ou seta para cima abre as configurações. As permissões precisam ser autorizadas em cada nova TV.");
        content.addView(note);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        // The empty listener is enough, because AlertDialog dismisses itself on a button click,
        // which fires the dismiss listener below.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Telix · Instalação guiada")
                .setView(scroller)
                .setPositiveButton("Voltar ao player", (sheet, button) -> {
                })
                .create();
        // Fires for the button, the back key and any other dismissal alike.
        dialog.setOnDismissListener(sheet -> {
            AutoReturnService.preferences(activity).edit()
                    .putInt("startupGuideVersion", GUIDE_VERSION)
                    .apply();
            onRecommendationFinished.run();
        });
    }

    private void add(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    void show() {
        // Refreshing first means the status text is never blank when the dialog opens.
        refresh();
        dialog.show();
    }

    void refresh() {
        status.setText(summary(
                AutoReturnService.allowed(activity),
                Startup.isHome(activity),
                Startup.homeLabel(activity),
                AutoReturnService.preferences(activity)
                        .getBoolean("autostart", true)));
    }

    /**
     * A static text builder with no Android calls. For example, overlay true, home false, label
     * "X" and autostart true give "Sobreposição: autorizada", "Abertura pelo painel: ativada" and
     * "Tela inicial: X" on separate lines, followed by the not-yet-confirmed message.
     */
    static String summary(
            boolean overlayAllowed,
            boolean isHome,
            String homeLabel,
            boolean autoStart) {
        return "Sobreposição: " + (overlayAllowed ? "autorizada" : "precisa de autorização")
                + "\nAbertura pelo painel: "
                + (autoStart ? "ativada" : "desativada")
                + "\nTela inicial: " + homeLabel + "\n"
                + (isHome
                ? "Telix confirmado como tela inicial. Falta conferir o teste de reinício na TV."
                : "O Android ainda não confirmou o Telix como tela inicial (opcional). "
                + "Com sobreposição autorizada e energia liberada, o Telix tenta abrir após o boot mantendo a tela inicial original. Faça o teste de reinício nesta TV.");
    }

    private void chooseHome() {
        // When already home, only the status is refreshed.
        if (Startup.isHome(activity)) {
            refresh();
            return;
        }
        AutoReturnService.allowSystemSettings(activity);
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                RoleManager roles = activity.getSystemService(RoleManager.class);
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    // Request code 92 routes the role result to the activity's onActivityResult.
                    activity.startActivityForResult(
                            roles.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            92);
                    return;
                }
            } catch (RuntimeException ignored) {
                // A tela de tela inicial do sistema continua sendo a alternativa.
            }
        }
        // Used below API 29, when the home role is unavailable, or when the role request throws.
        open(new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    private void open(Intent intent) {
        AutoReturnService.allowSystemSettings(activity);
        try {
            // A missing settings screen throws a RuntimeException, which shows the fallback dialog
            // instead of crashing the activity.
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            new AlertDialog.Builder(activity)
                    .setTitle("Opção não disponível nesta TV")
                    .setMessage("Abra Configurações → Aplicativos → Telix no Android. Se a escolha de tela inicial não estiver disponível, use a ajuda para configurar pelo computador.")
                    .setPositiveButton("Entendi", null)
                    .show();
        }
    }

    private void showComputerHelp() {
        // Only informational; no setting is changed here.
        new AlertDialog.Builder(activity)
                .setTitle("TV com tela inicial bloqueada")
                .setMessage("Algumas TCL e outras TVs mantêm a tela original mesmo depois da seleção. Nesses aparelhos, o ajuste precisa ser autorizado uma vez em cada TV.\n\nNo computador Windows, acesse http://www.instalador.example/instalar e baixe o Kit de instalação Telix. Ele orienta a conexão, confirma a mudança e guarda uma opção para restaurar a tela original.\n\nO APK não pode alterar sozinho uma escolha bloqueada pelo fabricante.")
                .setPositiveButton("Entendi", null)
                .show();
    }
}
