/*
 * Helpers for tests that run the player against a SignageServer. The server address must be
 * written into the "vision" preferences before MainActivity is built, so start does that first.
 * Afterwards the tests poll with waitFor, which advances the main looper while real time passes so
 * that the server's own threads can answer. Pairing uses waitFor until a TV has registered and
 * shows its code, then pairs that TV on the server.
 */
package br.com.soldador.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.PlayerHost;
import standin.SignageServer;

/** Drives the player against the stand-in, as the start command does. */
final class Tv {
    private Tv() { }

    static ActivityController<MainActivity> start(SignageServer server) {
        // commit() writes synchronously, so the address is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("vision", Context.MODE_PRIVATE).edit()
                .putString("server", server.address()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String screen(MainActivity player) { return PlayerHost.Player.screen(player.getWindow().getDecorView()); }

    /** Advances the main looper alongside real time until done, or fails after the seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier done) throws InterruptedException {
        // The long literal makes the product a long; 30 seconds is 30,000,000,000 ns, which is
        // past the int range.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            // Each round sleeps 20 ms of real time for the server threads and advances the virtual
            // clock by 50 ms, so virtual time runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The first view of the type below root, with the text when one is given. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches any view of the type. When a text is given, the type must be a
        // TextView subtype because of the cast. The search is depth-first, taking children in
        // index order.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Pairs the TV showing its code on screen. */
    static SignageServer.Device pair(SignageServer server, MainActivity player) throws InterruptedException {
        waitFor("the pairing code", 30, () -> !server.devices().isEmpty() && screen(player).contains("Vincule esta tela"));
        // devices() keeps registration order, so the last entry is the TV that registered most
        // recently.
        SignageServer.Device device = server.devices().get(server.devices().size() - 1);
        server.pair(device.code, "Recepção");
        return device;
    }

    static File image(File folder, String name, int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) picture.setRGB(x, y, rgb);
        File file = new File(folder, name);
        ImageIO.write(picture, "png", file);
        return file;
    }
}
