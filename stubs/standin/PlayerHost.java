/*
 * Host stand-in for the README's start command: starts the signage-server stand-in, then runs the
 * player (MainActivity with TelixApplication, as the manifest declares them) under Robolectric,
 * Android's host here, with its "server" setting pointing at the stand-in. The main looper keeps
 * advancing and every change of the screen's texts is printed. Operator commands are read from
 * standard input and act on the stand-in.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import br.com.soldador.tv.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class PlayerHost {

    static final String HELP = "commands: pair CODE [NAME] | unpair CODE | add FILE [SECONDS] | set KEY VALUE"
            + " | command CODE screenshot|restart|clearCache | update CODE APK VERSIONCODE VERSION | show | quit";

    public static void main(String[] args) throws Exception {
        SignageServer server = new SignageServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.setProperty("telix.server", server.address());
        System.out.println("stand-in: " + server.address() + "\n" + HELP);
        Thread console = new Thread(() -> operate(server));
        console.setDaemon(true);
        console.start();
        JUnitCore.runClasses(Player.class);
        System.exit(0);
    }

    private static void operate(SignageServer server) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = input.readLine()) != null; ) {
                String[] word = line.trim().split("\\s+");
                try {
                    switch (word[0]) {
                        case "": break;
                        case "pair": server.pair(word[1], word.length > 2 ? line.trim().split("\\s+", 3)[2] : "TV " + word[1]); say("paired " + word[1]); break;
                        case "unpair": server.unpair(word[1]); say("unpaired " + word[1]); break;
                        case "add": say("added " + server.addMedia(new File(word[1]), word.length > 2 ? Double.parseDouble(word[2]) : 10)); break;
                        case "set": server.setting(word[1], JSONObject.wrap(word[2].matches("true|false") ? (Object) Boolean.valueOf(word[2])
                                : word[2].matches("-?[0-9]+") ? (Object) Integer.valueOf(word[2]) : word[2])); say("set " + word[1]); break;
                        case "command": say("queued " + server.queue(word[1], word[2])); break;
                        case "update": say("queued " + server.queueUpdate(word[1], new File(word[2]), Integer.parseInt(word[3]), word[4])); break;
                        case "show": show(server); break;
                        case "quit": System.exit(0); break;
                        default: say(HELP);
                    }
                } catch (Exception failure) { say("error: " + failure.getMessage()); }
            }
        } catch (Exception closed) { /* no more input: the player keeps running */ }
    }

    private static void show(SignageServer server) {
        for (SignageServer.Device device : server.devices()) {
            synchronized (server) {
                JSONObject info = device.info == null ? new JSONObject() : device.info;
                say(device.code + (device.revoked ? " removed" : device.paired ? " paired as " + device.name : " waiting")
                        + " | version " + info.optString("version") + " | state " + info.optString("playbackState")
                        + " | playing " + device.currentMedia + " | error " + info.optString("error"));
                say("  command results " + device.results.values());
                say("  telemetry " + device.telemetry.size() + " | plays " + device.plays.size()
                        + " | screenshots " + device.screenshots.size() + " | app updates " + device.appUpdates);
            }
        }
    }

    private static void say(String text) { System.out.println("stand-in> " + text); }

    /** Runs inside Robolectric's sandbox until the process ends. */
    @RunWith(RobolectricTestRunner.class)
    public static class Player {
        @Test
        public void run() throws Exception {
            RuntimeEnvironment.getApplication().getSharedPreferences("vision", Context.MODE_PRIVATE).edit()
                    .putString("server", System.getProperty("telix.server")).commit();
            Activity player = Robolectric.buildActivity(MainActivity.class).setup().get();
            String shown = "";
            for (;;) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                String now = screen(player.getWindow().getDecorView());
                if (!now.equals(shown)) { shown = now; System.out.println("screen: " + shown); }
            }
        }

        /** The visible texts under view, in drawing order; buttons in brackets. */
        public static String screen(View view) {
            StringBuilder out = new StringBuilder();
            texts(view, out);
            return out.toString();
        }

        private static void texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String text = ((TextView) view).getText().toString().replace('\n', ' ');
                out.append(out.length() > 0 ? " | " : "").append(view instanceof Button ? "[" + text + "]" : text);
            }
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
