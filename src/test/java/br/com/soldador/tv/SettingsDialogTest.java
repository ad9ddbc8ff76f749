/*
 * Drives MainActivity's settings dialog and its first-start guide under Robolectric, finding views
 * by class and text and idling the main looper after clicks so posted work runs. One test checks
 * the server address rules, the ten-minute maintenance pause and that settings still work on the
 * maintenance screen; the other checks the guide's overlay step and that the guide stays closed
 * once confirmed.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The guided setup on a first start, and the settings dialog opened by the player's own "Configurações" button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * Clicks the player's settings button, runs the looper, and returns the newest dialog.
     */
    private AlertDialog open(MainActivity player) {
        Tv.find(player.getWindow().getDecorView(), Button.class, "Configurações").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void serverAddressIsValidatedAndMaintenanceButtonPausesTenMinutes() throws Exception {
        // Guide version 3 marks the guide as done, so only the settings dialog opens.
        AutoReturnService.preferences(RuntimeEnvironment.getApplication()).edit().putInt("startupGuideVersion", 3).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity player = controller.get();
        AlertDialog dialog = open(player);
        EditText address = Tv.find(dialog.getWindow().getDecorView(), EditText.class, null);
        address.setText("http://localhost:8443");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An http address is refused: the dialog stays open with an error on the field.
        assertTrue(dialog.isShowing());
        assertNotNull(address.getError());
        address.setText("https://localhost:8443/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The https address is stored without its trailing slash.
        Tv.waitFor("the new server", 10, () -> "https://localhost:8443".equals(AutoReturnService.preferences(player).getString("server", "")));

        Tv.find(open(player).getWindow().getDecorView(), Button.class, "Sair por 10 minutos (manutenção)").performClick();
        long left = AutoReturnService.preferences(player).getLong("returnPausedUntil", 0) - SystemClock.elapsedRealtime();
        // 600,000 ms is ten minutes; the 1 s tolerance covers the time between the click and this
        // read.
        assertEquals(600_000, left, 1_000);
        MainActivity paused = controller.recreate().get();
        // The recreated activity shows the maintenance screen, whose minutes round up to 10.
        assertTrue(Tv.screen(paused).contains("Faltam 10 min"));

        // In maintenance, Menu still opens settings, and a new address is saved without a player screen.
        paused.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog inMaintenance = (AlertDialog) ShadowDialog.getLatestDialog();
        Tv.find(inMaintenance.getWindow().getDecorView(), EditText.class, null).setText("https://localhost:9443");
        inMaintenance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.waitFor("the second server", 10, () -> "https://localhost:9443".equals(AutoReturnService.preferences(paused).getString("server", "")));
        Thread.sleep(200); // the reset is posted to the main looper just after the address is stored
        // Runs the posted reset; the maintenance text must remain, so saving an address does not
        // end the pause.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Tv.screen(paused).contains("Faltam 10 min"));
    }

    @Test public void guidedSetupOpensTheOverlayScreenAndIsNotShownAgainOnceClosed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity player = controller.get();
        // With no guide version stored, the guide opens by itself on the first start.
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        Tv.find(guide.getWindow().getDecorView(), Button.class, "1. Autorizar sobreposição").performClick();
        Intent overlay = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay permission screen is opened for this package.
        assertEquals("package:br.com.soldador.tv", overlay.getDataString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the guide stores version 3.
        assertEquals(3, AutoReturnService.preferences(player).getInt("startupGuideVersion", 0));
        controller.recreate();
        // Only the first guide was ever shown; the recreated activity opened nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The settings button reopens the guide on request.
        Tv.find(open(controller.get()).getWindow().getDecorView(), Button.class, "Instalação guiada / abertura automática").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guide opened from settings shows the overlay step again.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertNotNull(Tv.find(again.getWindow().getDecorView(), Button.class, "1. Autorizar sobreposição"));
    }
}
