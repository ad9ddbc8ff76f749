/*
 * Drives boot, the retry alarm, the return service and the maintenance screen under Robolectric,
 * and checks only their effects: activity intents queued on the shadow application, alarms on the
 * shadow AlarmManager and keys in AutoReturnService.preferences. Setup grants the overlay
 * permission and marks the player hidden before every test, since the open paths are expected to
 * need both.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Boot start, auto-return and the maintenance screen, through the app's own receivers and activity. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    private Application app;

    @Before
    public void allowOverlay() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Runs before each test so that no test starts with the player counted as shown, which
        // StartupRulesTest shows makes open requests return false.
        AutoReturnService.activityHidden();
    }

    private Intent nextStarted() {
        // Pops the next queued start from the shadow application, or gives null when none is left,
        // which is how the tests assert that nothing opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensPlayerAndArmsRetriesAndRecovery() {
        new BootRetryReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("telixBootLaunch", false));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Counts every alarm the boot arms, retries and recovery together, so a change in how many
        // the receiver schedules must also change this 7.
        assertEquals(7, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void bootWithAutostartOffOnlyLeavesNote() {
        // commit() writes synchronously, so the receiver already sees autostart off.
        AutoReturnService.preferences(app).edit().putBoolean("autostart", false).commit();
        new BootRetryReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted());
        assertEquals("Inicialização desativada no painel.",
                AutoReturnService.preferences(app).getString("startupStatus", ""));
    }

    @Test
    public void retryAlarmTriesAgainAndOtherActionsAreIgnored() {
        new BootRetryReceiver().onReceive(app, new Intent("some.other.ACTION"));
        assertNull(nextStarted());
        new BootRetryReceiver().onReceive(app, new Intent(BootRetryReceiver.ACTION_RETRY));
        // Only ACTION_RETRY is expected to reopen the player; the unrelated action above must
        // leave the started-activity queue empty.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serviceBringsHiddenPlayerBackUnlessPaused() {
        Robolectric.buildService(AutoReturnService.class).create();
        // Runs the tasks posted to the main looper within 4 seconds of virtual time; the service's
        // return to the player must fall inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        AutoReturnService.pauseForMaintenance(app);
        // Ten more seconds with the maintenance pause in force must queue no further start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(nextStarted());
    }

    @Test
    public void maintenanceShowsMinutesLeftAndItsButtonReturnsToPlayer() {
        AutoReturnService.pauseForMaintenance(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Tv.screen(activity).contains("Faltam 10 min"));
        Tv.find(activity.getWindow().getDecorView(), Button.class, "Voltar ao player").performClick();
        assertFalse(AutoReturnService.maintenanceActive(app));
        assertTrue(AutoReturnService.returnEnabled(app));
    }

    @Test
    public void restoreOriginalHomeTurnsReturnOffAndOpensHomeSettings() {
        // With showHomeRestore set, the maintenance screen is expected to act on its own once the
        // looper idles: return turns off and the system home settings open.
        AutoReturnService.preferences(app).edit().putBoolean("showHomeRestore", true).commit();
        AutoReturnService.pauseForMaintenance(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AutoReturnService.returnEnabled(app));
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
    }
}
