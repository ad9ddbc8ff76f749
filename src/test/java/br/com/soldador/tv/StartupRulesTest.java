/*
 * Checks the conditions that Startup, StartupRecovery and MonitorPolicy are expected to keep. Each
 * test changes preferences, power, overlay, package-manager and clock state step by step, so every
 * assertion depends on the state left by the steps before it. The openAfterBoot test walks its
 * gates in order and restores each one before it reaches the next, so reordering its steps would
 * test a different gate.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/** Startup's gates and spacing, StartupRecovery's conditions and MonitorPolicy's modes. */
@RunWith(RobolectricTestRunner.class)
public class StartupRulesTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void overlayAllowedAndPlayerHidden() {
        app = RuntimeEnvironment.getApplication();
        prefs = AutoReturnService.preferences(app);
        ShadowSettings.setCanDrawOverlays(true);
        AutoReturnService.activityHidden();
    }

    private String status() {
        // Empty when no note has been written yet.
        return prefs.getString("startupStatus", "");
    }

    @Test
    public void openAfterBootRefusesAtEachGateWithItsNote() {
        prefs.edit().putBoolean("returnEnabled", false).commit();
        assertFalse(Startup.openAfterBoot(app));
        assertEquals("Modo TV normal: retorno do Telix desativado neste aparelho.", status());
        prefs.edit().putBoolean("returnEnabled", true).commit();

        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // A screen that is not interactive is expected to refuse the open and leave
        // recoveryScheduled set, so recovery waits for the screen to come on.
        power.setIsInteractive(false);
        assertFalse(Startup.openAfterBoot(app));
        assertEquals("TV em espera. A recuperação aguarda a tela ser ligada.", status());
        assertTrue(prefs.getBoolean("recoveryScheduled", false));
        power.setIsInteractive(true);

        AutoReturnService.pauseForMaintenance(app);
        assertFalse(Startup.openAfterBoot(app));
        assertEquals("Abertura automática pausada para manutenção ou configuração.", status());
        // Records the pause under a boot number other than the current one. The next call is then
        // expected to succeed and to drop returnPausedUntil, so a pause holds only for the boot it
        // was made in.
        prefs.edit().putInt("returnPauseBoot", AutoReturnService.bootCount(app) + 1).commit();

        ShadowSettings.setCanDrawOverlays(false);
        // Succeeds with the overlay denied while no other package answers the HOME intent; once
        // one is added below, the same call fails with the note.
        assertTrue(Startup.openAfterBoot(app));
        assertFalse(prefs.contains("returnPausedUntil"));

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.tv.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        assertFalse(Startup.openAfterBoot(app));
        assertEquals("A abertura precisa da sobreposição autorizada ou do Telix como tela inicial.", status());
    }

    @Test
    public void openRequestsAreSpacedFiveSecondsAndSkippedWhilePlayerIsVisible() {
        assertTrue(Startup.requestPlayer(app, false));
        // The second request is refused at 4,999 ms and passes at exactly 5,000 ms, so the spacing
        // bound is inclusive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4_999));
        assertFalse(Startup.requestPlayer(app, false));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(Startup.requestPlayer(app, false));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The spacing has long passed, but a shown player still makes the request return false.
        AutoReturnService.activityShown(app);
        assertFalse(Startup.requestPlayer(app, false));
    }

    @Test
    public void recoveryNeedsAllFourConditionsAndCancelsWithoutThem() {
        assertTrue(StartupRecovery.enabled(app));
        // Monitoring alone ("enabled") is not enough; recovery needs the mode that reopens the
        // player, which MonitorPolicy.reopen gives for "always".
        prefs.edit().putString("autoMonitor", "enabled").commit();
        assertFalse(StartupRecovery.enabled(app));
        prefs.edit().putString("autoMonitor", "always").putBoolean("autostart", false).commit();
        assertFalse(StartupRecovery.enabled(app));
        prefs.edit().putBoolean("autostart", true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(StartupRecovery.enabled(app));

        ShadowSettings.setCanDrawOverlays(true);
        StartupRecovery.schedule(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // schedule arms exactly one alarm while all the conditions hold.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        prefs.edit().putBoolean("returnEnabled", false).commit();
        StartupRecovery.check(app, "alarm");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // With a default of true, this passes only if the key is written as false, not if it is
        // just removed.
        assertFalse(prefs.getBoolean("recoveryScheduled", true));
    }

    @Test
    public void recoveryCheckOpensAndRecordsItsSourceOnlyWhenNotPaused() {
        AutoReturnService.pauseForMaintenance(app);
        // During the pause, a check only stamps lastRecoveryCheckAt and records no source.
        StartupRecovery.check(app, "job");
        assertFalse(prefs.contains("lastRecoverySource"));
        assertTrue(prefs.contains("lastRecoveryCheckAt"));
        // Eleven minutes outlasts the pause, whose screen shows 10 minutes left in
        // StartupJobsTest.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        StartupRecovery.check(app, "job");
        assertEquals("job", prefs.getString("lastRecoverySource", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void monitorModesOffEnabledAndAlwaysWithUnknownAsAlways() {
        assertFalse(MonitorPolicy.enabled("off"));
        assertTrue(MonitorPolicy.enabled("enabled"));
        assertFalse(MonitorPolicy.reopen("enabled"));
        assertTrue(MonitorPolicy.reopen("always"));
        // Null is normalized to "always", and an unknown mode such as "sometimes" reopens too, so
        // any mode that is not recognized behaves as "always".
        assertEquals("always", MonitorPolicy.normalize(null));
        assertTrue(MonitorPolicy.reopen("sometimes"));
    }
}
