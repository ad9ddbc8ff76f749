/*
 * End-to-end tests that start a SignageServer, launch MainActivity under Robolectric, pair it,
 * then wait for what the server records and what the screen shows. playing is the common starting
 * state: a red image is added, the TV is paired, and the screen must be free of messages while the
 * device reports a current media. Each test leaves its server to stop, which closes it afterwards.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import standin.SignageServer;

/** The jobs that run against the signage-server stand-in, through MainActivity as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Holds the generated images and the APK file; removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SignageServer server;

    @After public void stop() { if (server != null) server.stop(); }

    /**
     * Where the app keeps downloaded media; its entry count shows what was cached.
     */
    private File media(MainActivity player) { return new File(player.getFilesDir(), "media"); }

    /**
     * paired is a one-element array so the device found by pairing comes back along with the
     * controller.
     */
    private ActivityController<MainActivity> playing(SignageServer.Device[] paired) throws Exception {
        server.addMedia(Tv.image(folder.getRoot(), "red.png", 0xff0000), 1);
        ActivityController<MainActivity> controller = Tv.start(server);
        MainActivity player = controller.get();
        paired[0] = Tv.pair(server, player);
        // Empty screen text means no message covers playback.
        Tv.waitFor("playback", 60, () -> Tv.screen(player).isEmpty() && !paired[0].currentMedia.isEmpty());
        return controller;
    }

    /**
     * A plain SignageServer, without PaidSignageServer's billing, pairs the TV but leaves the
     * account unpaid.
     */
    @Test public void pairingCodeThenUnpaidAccountBlocksPlayback() throws Exception {
        server = new SignageServer().start(0);
        server.addMedia(Tv.image(folder.getRoot(), "red.png", 0xff0000), 1);
        MainActivity player = Tv.start(server).get();
        SignageServer.Device device = Tv.pair(server, player);
        // The code is shown as its first four characters, two spaces, then the rest.
        assertTrue(Tv.screen(player).contains(device.code.substring(0, 4) + "  " + device.code.substring(4)));
        Tv.waitFor("the billing block", 30, () -> Tv.screen(player).startsWith("Conta temporariamente indisponível | Pagamento pendente"));
        // Nothing is downloaded while billing blocks.
        assertEquals(0, media(player).list().length);
    }

    @Test public void paidTvDownloadsCrossFadesLoopsAndReplaysFromCacheWithoutServer() throws Exception {
        server = new PaidSignageServer().start(0);
        server.setting("transition", true);
        server.addMedia(Tv.image(folder.getRoot(), "blue.png", 0x0000ff), 1);
        SignageServer.Device[] device = new SignageServer.Device[1];
        MainActivity player = playing(device).get();
        // Two plays show the loop reached the second item.
        Tv.waitFor("plays of both items", 60, () -> device[0].plays.size() >= 2);
        assertEquals(2, media(player).list().length);
        assertTrue(new File(player.getFilesDir(), "manifest.json").isFile());
        // With the server gone, a fresh MainActivity must play from manifest.json and the cached
        // media.
        server.stop();
        MainActivity again = Tv.start(server).get();
        Tv.waitFor("playback from the cache", 30, () -> Tv.screen(again).isEmpty());
    }

    @Test public void authorizationPastItsValidityBlocksWithGenericText() throws Exception {
        PaidSignageServer paid = new PaidSignageServer();
        // A 20 s validity that no sync renews once the server stops, so canPlay turns false and
        // the generic text asking for internet appears.
        paid.validForMs = 20_000;
        server = paid.start(0);
        MainActivity player = playing(new SignageServer.Device[1]).get();
        server.stop();
        Tv.waitFor("the expired authorization", 60, () -> Tv.screen(player).equals("Conta temporariamente indisponível | "
                + "Conecte a TV à internet para validar a conta e atualizar a autorização de reprodução. | [Configurações]"));
    }

    @Test public void commandsAreRunAndAcknowledged() throws Exception {
        server = new PaidSignageServer().start(0);
        SignageServer.Device[] device = new SignageServer.Device[1];
        MainActivity player = playing(device).get();
        // Three commands queued together; each must end succeeded, exactly one screenshot must
        // arrive, and clearCache must be followed by a new download of the single image.
        String screenshot = server.queue(device[0].code, "screenshot");
        String restart = server.queue(device[0].code, "restart");
        String clear = server.queue(device[0].code, "clearCache");
        Tv.waitFor("three results", 90, () -> device[0].results.size() == 3);
        for (String id : new String[] {screenshot, restart, clear}) assertEquals("succeeded", device[0].results.get(id).optString("status"));
        assertEquals(1, device[0].screenshots.size());
        Tv.waitFor("download after clearCache", 60, () -> media(player).list().length == 1);
    }

    @Test public void removedTvClearsEverythingAndPairsAgain() throws Exception {
        server = new PaidSignageServer().start(0);
        SignageServer.Device[] device = new SignageServer.Device[1];
        MainActivity player = playing(device).get();
        // After unpairing, the manifest, the media and the billing keys are all gone and a second
        // device registers with a new code.
        server.unpair(device[0].code);
        Tv.waitFor("the lost pairing", 30, () -> Tv.screen(player).startsWith("Vincule esta TV novamente | Esta TV foi removida do painel."));
        assertFalse(new File(player.getFilesDir(), "manifest.json").exists());
        assertEquals(0, media(player).list().length);
        assertFalse(AutoReturnService.preferences(player).contains("billingAllowed"));
        Tv.waitFor("a new code", 40, () -> server.devices().size() == 2 && Tv.screen(player).startsWith("Vincule esta tela"));
    }

    @Test public void selfUpdateWithWrongSha256IsRefused() throws Exception {
        server = new PaidSignageServer().start(0);
        SignageServer.Device[] device = new SignageServer.Device[1];
        playing(device);
        File apk = folder.newFile("telix-1.1.19.apk");
        // The file is rewritten after the job is queued, so the downloaded bytes no longer match
        // the release's sha256.
        Files.write(apk.toPath(), new byte[] {1, 2, 3, 4});
        String job = server.queueUpdate(device[0].code, apk, 22, "1.1.19");
        Files.write(apk.toPath(), new byte[] {4, 3, 2, 1});
        Tv.waitFor("the refused update", 60, () -> device[0].appUpdates.stream().anyMatch(state -> state.optString("status").equals("failed")));
        JSONObject failed = device[0].appUpdates.stream().filter(state -> state.optString("status").equals("failed")).findFirst().get();
        assertEquals(job, failed.optString("id"));
        assertTrue(failed.optString("message").startsWith("A integridade do APK não confere"));
    }

    @Test public void telemetryGoesOutWhileThePlayerIsNotInFront() throws Exception {
        server = new PaidSignageServer().start(0);
        SignageServer.Device[] device = new SignageServer.Device[1];
        ActivityController<MainActivity> controller = playing(device);
        // Nothing is reported while the player is in front; after pause a report carries the
        // current media and isForeground false.
        assertTrue(device[0].telemetry.isEmpty());
        controller.pause();
        Tv.waitFor("telemetry", 30, () -> !device[0].telemetry.isEmpty());
        JSONObject report = device[0].telemetry.get(0);
        assertEquals(device[0].currentMedia, report.optString("currentMedia"));
        assertFalse(report.getJSONObject("info").getBoolean("isForeground"));
    }

    @Test public void previousCrashReachesTheServerWithItsFingerprint() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The crash recorder is installed over a no-op handler, so the thrown exception is
        // recorded without ending the test run; the previous handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
            ProcessDiagnostics.installCrashRecorder(app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("falhou"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An exit record for this process with REASON_CRASH, so the next start finds a crash to
        // report.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(android.os.Process.myPid())
                        .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).build());
        // No pairing: the diagnostics must reach the server on its first sync.
        server = new SignageServer().start(0);
        Tv.start(server);
        Tv.waitFor("a sync with diagnostics", 30, () -> !server.devices().isEmpty() && server.devices().get(0).info != null);
        JSONObject info = server.devices().get(0).info;
        assertEquals(ApplicationExitInfo.REASON_CRASH, info.getInt("lastExitReason"));
        // The detail starts with the exception class, then " em " and the throwing class.
        assertTrue(info.getString("lastExitDetail").startsWith("java.lang.IllegalStateException em br.com.soldador.tv.ServerJobsTest."));
    }

    @Test public void monitorRebuildsThePlayerWhenPlaybackStalls() throws Exception {
        server = new PaidSignageServer().start(0);
        server.addMedia(Tv.image(folder.getRoot(), "red.png", 0xff0000), 60);
        // Gives the activity window focus before playback starts.
        MainActivity player = Tv.start(server).windowFocusChanged(true).get();
        SignageServer.Device device = Tv.pair(server, player);
        Tv.waitFor("playback", 60, () -> Tv.screen(player).isEmpty() && !device.currentMedia.isEmpty());
        // Hangs every player thread, as a stuck decoder would, until the monitor releases the player.
        Thread main = Thread.currentThread();
        // Posts to every live ExoPlayer playback thread a loop that sleeps in 20 ms steps until
        // the main thread is inside ExoPlayerImplInternal.release, so playback hangs until the
        // monitor rebuilds the player.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ExoPlayer:Playback") && thread.isAlive()) new Handler(((HandlerThread) thread).getLooper()).post(() -> {
                while (Arrays.stream(main.getStackTrace()).noneMatch(frame -> frame.getClassName().endsWith("ExoPlayerImplInternal") && frame.getMethodName().equals("release"))) {
                    try { Thread.sleep(20); } catch (InterruptedException stop) { return; }
                }
            });
        }
        // Exactly one recovery counted, then playback ready again.
        Tv.waitFor("the recovery", 90, () -> device.info.optLong("recoveryCount") == 1);
        Tv.waitFor("playback again", 30, () -> Tv.screen(player).isEmpty() && device.info.optString("playbackState").equals("ready"));
    }
}
