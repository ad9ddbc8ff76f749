/*
 * Drives a remote self-update through states kept in the private "vision" preferences. enqueue
 * stores a job and release, then a single background thread validates the release, downloads the
 * APK to a partial cache file, verifies it, renames it into place and opens AppUpdateActivity.
 * install later re-verifies that file and streams it into a PackageInstaller session whose result
 * returns to that activity through a PendingIntent. Status changes go through setStatus, which
 * ignores stale jobs and posts the state to the server on a second thread. reconcile and cancel
 * settle the stored state after restarts or on request.
 */
package br.com.soldador.tv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Baixa, confere e instala a atualização remota do aplicativo. */
final class AppUpdater {
    /**
     * Action set on the install-result intent built in installationResult, so that intent differs
     * from the plain launch intent used after download.
     */
    static final String RESULT_ACTION = "br.com.soldador.tv.INSTALL_RESULT";
    /**
     * Single thread, so downloads run one at a time in submission order.
     */
    private static final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for status posts, so network reports never wait behind a download.
     */
    private static final ExecutorService reports = Executors.newSingleThreadExecutor();
    /**
     * Elapsed-realtime milliseconds of the last report sent by setStatus, used for the
     * once-per-second throttle.
     */
    private static long lastProgressReport = 0;
    /**
     * Job currently claimed by a download; reconcile compares against it to tell a live or waiting
     * download from one left over by a killed process. Volatile because the download thread clears
     * it while other threads read it.
     */
    private static volatile String downloadingJob = "";

    private AppUpdater() {
    }

    /**
     * All update state lives in this one private preference file, alongside the server URL and
     * token read by connection.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vision", Context.MODE_PRIVATE);
    }

    /**
     * Fixed location for the final APK; only a completed, verified download is renamed here.
     */
    static File apk(Context context) {
        return new File(context.getCacheDir(), "telix-app-update.apk");
    }

    static String job(Context context) {
        return prefs(context).getString("appUpdateJob", "");
    }

    static String status(Context context) {
        return prefs(context).getString("appUpdateStatus", "");
    }

    /**
     * Release JSON stored by enqueue; an empty object when none was given, so optLong lookups
     * return 0.
     */
    static JSONObject release(Context context) throws Exception {
        return new JSONObject(prefs(context).getString("appUpdateRelease", "{}"));
    }

    /**
     * Before API 26 there is no per-app install permission to query, so true is returned.
     */
    static boolean installAllowed(Context context) {
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Uses the long version code on API 28+ and the older int field before it.
     */
    static long installedCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Writes status, progress and message only while job is still the stored job, so a download
     * for a replaced job cannot overwrite the newer one's state. commit writes synchronously, so
     * the abort checks on other threads see the new status at once.
     */
    static void setStatus(Context context, String job, String status, int progress, String message) {
        if (!job.equals(job(context))) return;
        String previous = status(context);
        prefs(context).edit()
                .putString("appUpdateStatus", status)
                .putInt("appUpdateProgress", progress)
                .putString("appUpdateMessage", message)
                .commit();
        // Example: progress of 40% then 41% within 300 ms is stored but not reported; a change to
        // downloaded is reported at once.
        long now = SystemClock.elapsedRealtime();
        // Relata ao servidor na mudança de estado ou, no máximo, uma vez por segundo.
        if (previous.equals(status) && now - lastProgressReport < 1000) return;
        lastProgressReport = now;
        reportCurrent(context);
    }

    /**
     * Snapshots the stored state into a JSON body on the caller's thread, then posts it on the
     * reports thread. Nothing is sent without both a job and a token, and any failure is silently
     * dropped.
     */
    static void reportCurrent(Context context) {
        Context app = context.getApplicationContext();
        if (job(app).isEmpty() || prefs(app).getString("token", "").isEmpty()) return;
        try {
            JSONObject body = new JSONObject()
                    .put("id", job(app))
                    .put("status", status(app))
                    .put("progress", prefs(app).getInt("appUpdateProgress", 0))
                    .put("message", prefs(app).getString("appUpdateMessage", ""))
                    .put("installedVersionCode", installedCode(app));
            reports.execute(() -> {
                try {
                    HttpURLConnection connection = connection(app, "/api/device/app-update");
                    try {
                        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        // Fixed-length mode sends a Content-Length header instead of chunked
                        // encoding.
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(bytes);
                        }
                        // Reading the response code completes the request; the code itself is not
                        // used.
                        connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves path against the stored server URL and refuses anything that is not HTTPS on the
     * same host and port without user info. This means an absolute URL in path pointing to another
     * host is rejected before any connection opens.
     */
    static HttpURLConnection connection(Context context, String path) throws Exception {
        URL base = new URL(prefs(context).getString("server", "https://updates.example"));
        URL target = new URL(base, path);
        if (!"https".equals(target.getProtocol()) || !base.getHost().equals(target.getHost())
                || base.getPort() != target.getPort() || target.getUserInfo() != null) {
            throw new IOException("Endere\u00e7o de atualiza\u00e7\u00e3o inv\u00e1lido.");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so the host check above also holds for the response; a
        // redirect shows up as a non-200 code.
        connection.setInstanceFollowRedirects(false);
        // The bearer token goes on every request, including the APK download.
        connection.setRequestProperty("Authorization", "Bearer " + prefs(context).getString("token", ""));
        return connection;
    }

    /**
     * Rejects a missing release or malformed fields before anything is downloaded. For version
     * 1.2.3 the path must be exactly the downloads path built from "1.2.3", the hash must be 64
     * lowercase hex digits, size must be 1 byte to 50 MiB, and versionCode must exceed the
     * installed one.
     */
    static void validateRelease(Context context, JSONObject release) throws Exception {
        if (release == null) throw new IOException("A vers\u00e3o solicitada n\u00e3o est\u00e1 mais dispon\u00edvel. Envie novamente pelo painel.");
        String version = release.optString("version");
        long size = release.optLong("size");
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !release.optString("path").equals("/downloads/telix-" + version + ".apk")
                || !release.optString("packageName").equals(context.getPackageName())
                || !release.optString("sha256").matches("[a-f0-9]{64}")
                || size < 1 || size > 50L * 1024 * 1024
                || release.optInt("versionCode") <= installedCode(context)) {
            throw new IOException("A vers\u00e3o de atualiza\u00e7\u00e3o \u00e9 inv\u00e1lida ou j\u00e1 est\u00e1 instalada.");
        }
    }

    /**
     * Compares signer certificates as sets of their character encodings, so their order doesn't
     * matter; null, empty or differently sized arrays fail.
     */
    static boolean sameSignatures(Signature[] current, Signature[] update) {
        if (current == null || update == null || current.length == 0
                || current.length != update.length) return false;
        Set<String> currentHashes = new HashSet<>();
        Set<String> updateHashes = new HashSet<>();
        for (Signature signature : current) currentHashes.add(signature.toCharsString());
        for (Signature signature : update) updateHashes.add(signature.toCharsString());
        return currentHashes.equals(updateHashes);
    }

    /**
     * Two lowercase hex digits per byte, matching the format validateRelease requires; the mask
     * maps negative bytes into 0–255, so -1 becomes ff.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Checks in increasing cost: exact size, then the SHA-256 of the whole file, then the
     * archive's package name, version code and name, that it is newer, and that its signers match
     * the running app. It runs after download and again in install, so a file changed in between
     * is rejected.
     */
    static void verifyApk(Context context, File file, JSONObject release) throws Exception {
        if (file.length() != release.getLong("size")) {
            throw new IOException("O download do APK est\u00e1 incompleto.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equals(release.getString("sha256"))) {
            throw new IOException("A integridade do APK n\u00e3o confere. Envie a atualiza\u00e7\u00e3o novamente.");
        }
        PackageManager packages = context.getPackageManager();
        // GET_SIGNATURES loads the signer certificates of both the archive and the installed
        // package for the comparison below.
        PackageInfo candidate = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // candidate is null for an unparsable archive; 0 keeps this expression from failing, and
        // the null check below then throws.
        long candidateCode = candidate == null ? 0 : Build.VERSION.SDK_INT >= 28 ? candidate.getLongVersionCode()
                : candidate.versionCode;
        if (candidate == null
                || !context.getPackageName().equals(candidate.packageName)
                || candidateCode != release.getLong("versionCode")
                || !release.getString("version").equals(candidate.versionName)
                || candidateCode <= installedCode(context)
                || !sameSignatures(candidate.signatures, current.signatures)) {
            throw new IOException("O APK n\u00e3o \u00e9 uma atualiza\u00e7\u00e3o assinada do Telix.");
        }
    }

    /**
     * Accepts only a 36-character id of lowercase hex and dashes and ignores a resubmit of the
     * current job. A new job replaces the stored one, which turns an older download's setStatus
     * calls into no-ops and trips its abort check. The session id is reset so cancel and reconcile
     * leave earlier sessions alone.
     */
    static void enqueue(Context context, String job, JSONObject release) throws Exception {
        Context app = context.getApplicationContext();
        if (!job.matches("[a-f0-9-]{36}")) throw new IOException("Pedido de atualiza\u00e7\u00e3o inv\u00e1lido.");
        if (job.equals(job(app))) return;
        prefs(app).edit()
                .putString("appUpdateJob", job)
                .putString("appUpdateRelease", release == null ? "{}" : release.toString())
                .putInt("appUpdateSession", -1)
                .commit();
        setStatus(app, job, "queued", 0, "Pedido recebido pelo Telix.");
        // Claimed before submission so reconcile treats a job still waiting behind another
        // download as live.
        downloadingJob = job;
        downloads.execute(() -> {
            // The partial file has a fixed name; the single download thread keeps two jobs from
            // writing it at once.
            File temporary = new File(app.getCacheDir(), "telix-app-update.part");
            try {
                validateRelease(app, release);
                long size = release.getLong("size");
                // Requires twice the APK size plus 20 MiB free; for example, a 30 MiB APK needs 80
                // MiB of usable cache space.
                if (app.getCacheDir().getUsableSpace() < size * 2 + 20 * 1024 * 1024L) {
                    throw new IOException("Espa\u00e7o livre insuficiente para atualizar o aplicativo.");
                }
                setStatus(app, job, "downloading", 0, "Baixando a atualiza\u00e7\u00e3o. A programa\u00e7\u00e3o continua em reprodu\u00e7\u00e3o.");
                HttpURLConnection connection = connection(app, release.getString("path"));
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("A vers\u00e3o solicitada n\u00e3o est\u00e1 dispon\u00edvel. Envie uma nova atualiza\u00e7\u00e3o pelo painel.");
                    }
                    long total = 0;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            // Checked per buffer so a replaced job or a cancel (which sets failed)
                            // stops the transfer within 64 KiB.
                            if (!job.equals(job(app)) || status(app).equals("failed")) {
                                throw new IOException("Atualiza\u00e7\u00e3o interrompida.");
                            }
                            total += read;
                            // Stops a server that sends more than the declared size before the
                            // excess is written.
                            if (total > size) throw new IOException("Tamanho de APK inv\u00e1lido.");
                            out.write(buffer, 0, read);
                            // Example: 15 MiB of a 30 MiB APK gives 50. Size is at most 50 MiB, so
                            // total*100 cannot overflow.
                            int percent = (int) (total * 100 / size);
                            setStatus(app, job, "downloading", percent,
                                    "Baixando a atualiza\u00e7\u00e3o: " + percent + "%.");
                        }
                        // Flushes the bytes to disk before the file is hashed and renamed.
                        out.getFD().sync();
                        // A stream that ends early, for example at 29 of 30 MiB, fails here rather
                        // than at the hash check.
                        if (total != size) {
                            throw new IOException("Download incompleto. Envie novamente pelo painel.");
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                verifyApk(app, temporary, release);
                // A cancel or new job during verification returns without touching the final APK.
                if (!job.equals(job(app)) || status(app).equals("failed")) return;
                // The old APK is removed first because renameTo is not guaranteed to replace an
                // existing file.
                if (apk(app).exists() && !apk(app).delete()) {
                    throw new IOException("N\u00e3o foi poss\u00edvel preparar o APK.");
                }
                if (!temporary.renameTo(apk(app))) {
                    throw new IOException("N\u00e3o foi poss\u00edvel salvar o APK.");
                }
                setStatus(app, job, "downloaded", 100, "APK conferido. Preparando a instala\u00e7\u00e3o.");
                try {
                    AutoReturnService.allowSystemSettings(app);
                    app.startActivity(new Intent(app, AppUpdateActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } catch (Exception ignored) {
                    setStatus(app, job, "permission_required", 100,
                            "Abra o Telix e escolha Atualizar aplicativo para concluir na TV.");
                }
            } catch (Exception error) {
                setStatus(app, job, "failed", 0,
                        error.getMessage() == null ? "N\u00e3o foi poss\u00edvel atualizar o aplicativo." : error.getMessage());
            } finally {
                // Cleared only if no newer job has claimed it; the partial file is removed in
                // every case.
                if (job.equals(downloadingJob)) downloadingJob = "";
                if (temporary.exists()) temporary.delete();
            }
        });
    }

    /**
     * Settles stored state on demand. An installed version at or above the release's code means
     * success and the APK is deleted. A queued or downloading job with no live download fails, as
     * does an install state whose saved session no longer exists. Errors are ignored and the state
     * is reported either way.
     */
    static void reconcile(Context context) {
        try {
            if (!job(context).isEmpty() && release(context).optLong("versionCode") > 0) {
                if (installedCode(context) >= release(context).optLong("versionCode")) {
                    setStatus(context, job(context), "succeeded", 100,
                            "Nova vers\u00e3o instalada e confirmada pelo Telix.");
                    apk(context).delete();
                } else if (Arrays.asList("queued", "downloading").contains(status(context))
                        && !job(context).equals(downloadingJob)) {
                    setStatus(context, job(context), "failed", 0,
                            "O download foi interrompido. Envie novamente pelo painel.");
                } else if (Arrays.asList("installing", "awaiting_confirmation").contains(status(context))
                        && context.getPackageManager().getPackageInstaller()
                                .getSessionInfo(prefs(context).getInt("appUpdateSession", -1)) == null) {
                    setStatus(context, job(context), "failed", 0,
                            "A instala\u00e7\u00e3o foi interrompida. Envie novamente pelo painel.");
                }
            }
        } catch (Exception ignored) {
        }
        reportCurrent(context);
    }

    /**
     * Needs the APK stored by a finished download. It re-verifies the file, abandons any earlier
     * session, writes the file into a new full-install session and commits it with a result
     * PendingIntent. Job and status are checked again after copying, so a cancel during the write
     * stops the commit.
     */
    static void install(Context context) throws Exception {
        String job = job(context);
        JSONObject release = release(context);
        verifyApk(context, apk(context), release);
        if (job.isEmpty() || status(context).equals("failed")) {
            throw new IOException("Atualiza\u00e7\u00e3o cancelada.");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int previous = prefs(context).getInt("appUpdateSession", -1);
        if (previous >= 0) {
            try {
                installer.abandonSession(previous);
            } catch (Exception ignored) {
            }
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk(context).length());
        // On API 31+ asks for the update to proceed without a confirmation prompt; the system can
        // still require one.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // Saved before writing so cancel and reconcile can find the session even if this method
        // fails midway.
        prefs(context).edit().putInt("appUpdateSession", sessionId).commit();
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk(context));
                 OutputStream out = session.openWrite("telix.apk", 0, apk(context).length())) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                // fsync persists the written bytes before the session is committed.
                session.fsync(out);
            }
            if (!job.equals(job(context)) || status(context).equals("failed")) {
                throw new IOException("Atualiza\u00e7\u00e3o cancelada.");
            }
            PendingIntent result = installationResult(context, sessionId);
            AutoReturnService.allowSystemSettings(context);
            // Status is recorded before commit because installing an update of this package ends
            // the running process.
            setStatus(context, job, "installing", 100, "Instala\u00e7\u00e3o solicitada ao Android.");
            session.commit(result.getIntentSender());
        } catch (Exception error) {
            try {
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            throw error;
        }
    }

    /**
     * The request code is the session id, so each session gets its own PendingIntent carrying the
     * job id. FLAG_MUTABLE is needed on API 31+ so the installer can add its result extras.
     */
    static PendingIntent installationResult(Context context, int sessionId) {
        return PendingIntent.getActivity(context, sessionId,
                new Intent(context, AppUpdateActivity.class).setAction(RESULT_ACTION)
                        .putExtra("updateJob", job(context))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= 31
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing when there is no job or the job has finished. Otherwise it abandons the saved
     * session and marks the job failed, which the download loop and install both read as a stop
     * signal.
     */
    static void cancel(Context context) {
        if (job(context).isEmpty() || status(context).equals("succeeded")
                || status(context).equals("failed")) return;
        int sessionId = prefs(context).getInt("appUpdateSession", -1);
        if (sessionId >= 0) {
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {
            }
        }
        setStatus(context, job(context), "failed", 0,
                "Atualiza\u00e7\u00e3o cancelada na TV. Voc\u00ea pode enviar novamente pelo painel.");
    }
}
