/*
 * Stand-in for the signage server (a server that commands other machines, so it is not rebuilt).
 * It serves the player's calls over HTTPS on localhost with a certificate made at start, keeps
 * real state (devices, pairing codes, media, queued commands, what the player posted) and is run
 * by an operator through plain methods or the typed commands of PlayerHost. Billing always
 * answers unpaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignageServer {

    /** One TV as the panel knows it. */
    public static class Device {
        public final String token;
        public final String code;
        public String name;
        public boolean paired;
        public boolean revoked;
        public JSONObject info;
        public String currentMedia = "";
        public final List<JSONObject> commands = new ArrayList<>();
        public final Map<String, JSONObject> results = new LinkedHashMap<>();
        public final List<JSONObject> telemetry = new ArrayList<>();
        public final Map<String, JSONObject> plays = new LinkedHashMap<>();
        public final List<byte[]> screenshots = new ArrayList<>();
        public final List<JSONObject> appUpdates = new ArrayList<>();

        Device(String token, String code) { this.token = token; this.code = code; }
    }

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final JSONObject settings = new JSONObject();
    private long updated = System.currentTimeMillis();
    private HttpsServer http;
    private SSLContext ssl;

    public SignageServer() {
        try {
            settings.put("rotation", 0).put("audio", false).put("keepAwake", true)
                    .put("transition", false).put("autostart", true).put("autoMonitor", "always");
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Makes a self-signed certificate for localhost with the JDK's keytool, serves on the port
     * (0 picks a free one) and makes this JVM trust that certificate.
     */
    public synchronized SignageServer start(int port) throws Exception {
        File folder = Files.createTempDirectory("standin").toFile();
        File store = new File(folder, "standin.p12");
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), random);
        SSLContext.setDefault(ssl);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() { if (http != null) http.stop(0); }

    /** The address the player's "server" setting takes. */
    public String address() { return "https://localhost:" + http.getAddress().getPort(); }

    // ----- operator actions -----

    public synchronized Device device(String code) {
        String wanted = code.replace(" ", "").toUpperCase(Locale.ROOT);
        for (Device device : devices.values()) if (device.code.equals(wanted)) return device;
        throw new IllegalArgumentException("no TV with code " + code);
    }

    public synchronized List<Device> devices() { return new ArrayList<>(devices.values()); }

    public synchronized void pair(String code, String name) {
        Device device = device(code);
        device.paired = true; device.revoked = false; device.name = name;
    }

    /** The TV's next call gets 410, as a TV removed in the panel. */
    public synchronized void unpair(String code) { device(code).revoked = true; }

    /** Adds a media file to the playlist; images are shown for the given seconds. */
    public synchronized JSONObject addMedia(File file, double seconds) throws Exception {
        if (!file.isFile()) throw new IOException("no such file: " + file);
        String id = UUID.randomUUID().toString();
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        if (mime == null) mime = Files.probeContentType(file.toPath());
        JSONObject item = new JSONObject().put("id", id).put("name", file.getName())
                .put("url", address() + "/media/" + id).put("mime", mime == null ? "application/octet-stream" : mime)
                .put("size", file.length()).put("duration", seconds).put("updated", System.currentTimeMillis());
        items.add(item); files.put("/media/" + id, file); updated = System.currentTimeMillis();
        return item;
    }

    public synchronized void setting(String key, Object value) throws Exception {
        settings.put(key, value); updated = System.currentTimeMillis();
    }

    /** Queues screenshot, restart or clearCache; returns the command id. */
    public synchronized String queue(String code, String command) throws Exception {
        String id = UUID.randomUUID().toString();
        device(code).commands.add(new JSONObject().put("command", command).put("commandId", id));
        return id;
    }

    /** Queues updateApp with a release computed from the APK, served at /downloads/telix-VERSION.apk. */
    public synchronized String queueUpdate(String code, File apk, int versionCode, String version) throws Exception {
        String path = "/downloads/telix-" + version + ".apk";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest(Files.readAllBytes(apk.toPath()))) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        files.put(path, apk);
        JSONObject release = new JSONObject().put("packageName", "br.com.soldador.tv").put("versionCode", versionCode)
                .put("version", version).put("path", path).put("sha256", hex.toString()).put("size", apk.length());
        String id = UUID.randomUUID().toString();
        device(code).commands.add(new JSONObject().put("command", "updateApp").put("commandId", id).put("appRelease", release));
        return id;
    }

    /** What the panel says of the account's billing: unpaid, always. */
    protected JSONObject billing(Device device) throws Exception {
        return new JSONObject().put("allowed", false).put("validForMs", 0)
                .put("message", "Pagamento pendente: regularize a conta no painel para liberar a reprodução.");
    }

    // ----- the player's calls -----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api/device/register")) {
                reply(exchange, 200, register());
                return;
            }
            Device device;
            synchronized (this) {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                device = header != null && header.startsWith("Bearer ") ? devices.get(header.substring(7)) : null;
            }
            if (device == null) { reply(exchange, 401, new JSONObject().put("error", "TV não reconhecida. Vincule novamente.")); return; }
            if (device.revoked) { reply(exchange, 410, new JSONObject().put("error", "Esta TV foi removida do painel.")); return; }
            if (exchange.getRequestMethod().equals("GET")) { serveFile(exchange, path, device); return; }
            if (path.equals("/api/device/screenshot")) {
                synchronized (this) { device.screenshots.add(body); }
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            switch (path) {
                case "/api/device/sync": reply(exchange, 200, sync(device, request)); break;
                case "/api/device/telemetry": synchronized (this) { device.telemetry.add(request); } reply(exchange, 200, new JSONObject().put("ok", true)); break;
                case "/api/device/play": synchronized (this) { device.plays.put(request.optString("eventId"), request); } reply(exchange, 200, new JSONObject().put("ok", true)); break;
                case "/api/device/app-update": synchronized (this) { device.appUpdates.add(request); } reply(exchange, 200, new JSONObject().put("ok", true)); break;
                default: reply(exchange, 404, new JSONObject().put("error", "Não encontrado."));
            }
        } catch (Exception failure) {
            try { reply(exchange, 500, new JSONObject().put("error", String.valueOf(failure.getMessage()))); } catch (Exception ignored) { }
        } finally { exchange.close(); }
    }

    private synchronized JSONObject register() throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
        String code;
        do {
            StringBuilder next = new StringBuilder();
            for (int i = 0; i < 8; i++) next.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            code = next.toString();
        } while (hasCode(code));
        devices.put(token, new Device(token, code));
        return new JSONObject().put("token", token).put("code", code);
    }

    private boolean hasCode(String code) {
        for (Device device : devices.values()) if (device.code.equals(code)) return true;
        return false;
    }

    /** Records what the TV reports, drops the command it acknowledged and answers the TV's state. */
    private synchronized JSONObject sync(Device device, JSONObject request) throws Exception {
        device.info = request.optJSONObject("info");
        device.currentMedia = request.optString("currentMedia");
        JSONObject result = request.optJSONObject("commandResult");
        if (result != null && !result.optString("id").isEmpty()) device.results.put(result.optString("id"), result);
        String acknowledged = request.optString("ackCommand");
        device.commands.removeIf(command -> command.optString("commandId").equals(acknowledged));
        if (!device.paired) return new JSONObject().put("paired", false).put("code", device.code);
        JSONObject response = new JSONObject().put("paired", true)
                .put("device", new JSONObject().put("name", device.name))
                .put("settings", new JSONObject(settings.toString()))
                .put("playlist", new JSONObject().put("updated", updated))
                .put("items", new JSONArray(items.toString()))
                .put("billing", billing(device));
        if (!device.commands.isEmpty()) {
            JSONObject next = device.commands.get(0);
            for (String key : new String[] {"command", "commandId", "appRelease"}) if (next.has(key)) response.put(key, next.get(key));
        }
        return response;
    }

    private void serveFile(HttpExchange exchange, String path, Device device) throws Exception {
        File file;
        synchronized (this) { file = device.paired ? files.get(path) : null; }
        if (file == null) { reply(exchange, 404, new JSONObject().put("error", "Não encontrado.")); return; }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) { in.transferTo(out); }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
