/*
 * Runs a full-screen signage player that keeps a server-assigned playlist of local video and image
 * files looping on an ExoPlayer. Every 15 seconds, sync runs on the single network thread. It
 * registers for a pairing code when no token is stored, posts diagnostics, executes one remote
 * command, downloads missing items and saves the manifest atomically. It then posts applyManifest
 * to the UI thread, which either rebuilds the playlist at once or parks it in pendingManifest
 * until playback wraps to index 0. The monitor tick watches position and first-frame timing and
 * rebuilds a stuck player, while a held-frame overlay covers the gap between items. When
 * maintenance is active or auto-return is off, onCreate shows MaintenanceScreen instead and no
 * player or stage views are ever built.
 */
package br.com.soldador.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.image.ImageOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Used when no server is stored, and as the value migrateServer returns for the listed legacy
   * addresses.
   */
  private static final String DEFAULT_SERVER = "https://www.signage.example";
  /**
   * Both statics are set once per process, so recreate() keeps them and diagnostics can tell an
   * activity restart from a process restart.
   */
  private static final String APP_SESSION_ID = UUID.randomUUID().toString();
  private static final long APP_STARTED_AT = System.currentTimeMillis();
  private SharedPreferences prefs;
  private MaintenanceScreen maintenanceScreen;
  /**
   * elapsedRealtime of the last observed playback progress; diagnosticInfo reports how old it is.
   */
  private volatile long lastProgressElapsed = SystemClock.elapsedRealtime();
  private volatile long recoveryCount = 0;
  /**
   * The three download counters are written by sync and download on the network thread and only
   * read by diagnosticInfo.
   */
  private volatile long downloadedBytes = 0;
  private volatile long downloadTotalBytes = 0;
  private volatile int downloadPending = 0;
  /**
   * Bumped by beginFrameGeneration for every item change, surface loss or player release. Async
   * callbacks capture it and drop their result when it has moved on.
   */
  private volatile long frameGeneration = 0;
  /**
   * Start of the current wait for a first frame; checkPlayback treats 20 seconds without one as
   * frozen.
   */
  private long frameWaitStarted;
  private volatile boolean videoExpected = false;
  /**
   * Generation that transitionFrame was captured in, or -1 when none; holdCurrentFrame uses the
   * bitmap only when this matches frameGeneration.
   */
  private long cachedFrameGeneration = -1;
  /**
   * Generation for which a reveal is already queued, or -1. Both onRenderedFirstFrame and the
   * per-frame metadata listener call queueVideoReveal, and the compareAndSet lets only the first
   * of them post a reveal per generation.
   */
  private final AtomicLong videoRevealClaim = new AtomicLong(-1);
  private final ExecutorService telemetry = Executors.newSingleThreadExecutor();
  /**
   * Guarantees at most one telemetry post in flight; a tick that finds it set is skipped, not
   * queued.
   */
  private final AtomicBoolean telemetryBusy = new AtomicBoolean(false);
  /**
   * Sync already carries diagnostics, so this extra report goes out only while a sync is running
   * (for example during long downloads), in maintenance mode where the ticker is never started, or
   * while the activity is not resumed.
   */
  private final Runnable telemetryTick = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      if (token != null && !token.isEmpty() && (syncing || maintenanceMode || !resumed) && telemetryBusy.compareAndSet(false, true)) {
        telemetry.execute(() -> {
          try {
            post("/api/device/telemetry", new JSONObject().put("info", diagnosticInfo()).put("currentMedia", currentId));
          } catch (Exception ignored) {
          } finally {
            telemetryBusy.set(false);
          }
        });
      }
      // Reschedules even when nothing was sent, so the 15-second cadence continues until stopped
      // is set.
      ui.postDelayed(this, 15_000);
    }
  };
  /**
   * Main-thread handler; all view changes, player calls and periodic ticks are posted here.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so sync, cached-manifest reads, cache cleanup and screenshot uploads run
   * strictly one after another and a cleanup never interleaves with a download.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  private volatile String server;
  private volatile String token;
  /**
   * Set by closeApp and onDestroy; every tick and posted callback checks it first and bails.
   */
  private volatile boolean stopped = false;
  /**
   * Set on the UI thread before queuing work and cleared in sync's finally, so a new tick never
   * queues a second sync while one is pending.
   */
  private volatile boolean syncing = false;
  private volatile boolean resumed = false;
  /**
   * Keeps a second dialog from stacking and keeps a dialog's focus loss from being reported to
   * AutoReturnService as hidden.
   */
  private volatile boolean dialogOpen = false;
  private boolean maintenanceMode = false;
  /**
   * Set just before opening the home-app settings; the next onResume clears it and shows whether
   * the app is now the home app.
   */
  private volatile boolean checkingHome = false;
  /**
   * Only one transition-frame copy may be outstanding; cleared in the copy callback.
   */
  private boolean copyPending = false;
  /**
   * True from beginFrameGeneration until the first image or video frame of that generation is
   * shown; queueVideoReveal ignores frames otherwise.
   */
  private final AtomicBoolean waitingFrame = new AtomicBoolean(false);
  private volatile String playbackState = "starting";
  private volatile long positionMs = 0;
  private volatile long renderedFrames = 0;
  /**
   * lastPosition and lastAdvance track when the player position last changed; checkPlayback reads
   * a 20-second gap as a stalled decoder.
   */
  private long lastPosition = 0;
  private long lastAdvance = 0;
  /**
   * True once the current generation put a frame on screen; gates play recording, transition
   * capture and frame holding.
   */
  private boolean currentRendered = false;
  /**
   * Result of the last finished remote command, persisted under "commandResult" and re-sent with
   * each sync.
   */
  private volatile JSONObject commandResult;
  private FrameLayout root;
  private FrameLayout stage;
  private SurfaceView video;
  private ImageView image;
  private ImageView heldFrame;
  private View transitionShade;
  /**
   * Downscaled copy of the last video frame, taken about 100 ms before the item ends so the next
   * transition can show it.
   */
  private Bitmap transitionFrame;
  private Runnable transitionCapture;
  private ValueAnimator dissolve;
  private AlertDialog settingsDialogRef;
  private StartupSetup startupSetup;
  private LinearLayout message;
  private TextView messageTitle, messageBody, codeView;
  private TextureView rotatedVideo;
  /**
   * True while rotation is non-zero and video goes to rotatedVideo, since a SurfaceView's surface
   * does not follow a view rotation the way a TextureView does.
   */
  private volatile boolean rotatedOutput;

  /**
   * manifest is the sync response whose playlist is playing; pendingManifest is a newer one
   * waiting for the next wrap to index 0.
   */
  private JSONObject manifest;
  private JSONObject pendingManifest;
  private ExoPlayer player;
  /**
   * Display size of the video with pixel aspect applied, used by fitVideo; 0 until the first size
   * report.
   */
  private int videoW = 0, videoH = 0;
  /**
   * Playlist being played; its indexes match the player's media item indexes.
   */
  private JSONArray items = new JSONArray();
  private int index = 0;
  private String currentId = "";
  private String currentPath = "";
  private String currentMime = "";
  private String lastError = "";
  /**
   * MediaCache signature of items; an incoming list with the same signature does not restart
   * playback.
   */
  private String appliedSignature = "";
  /**
   * Id of the last finished command. It is sent back to the server and compared against new
   * commandIds, so a command is not executed twice.
   */
  private volatile String ackCommand = "";
  /**
   * Root size from its layout listener; applyRotation swaps it for 90 and 270 degree turns.
   */
  private int width = 0, height = 0;
  /**
   * lastPlayerRebuild starts at -30000 so the 30-second rebuild throttle never blocks the first
   * recovery, since elapsedRealtime is never negative.
   */
  private long playStarted = 0, lastPlayerRebuild = -30_000;
  private final Runnable imageEnd = () -> { };
  /**
   * Runs sync immediately and then every 15 seconds until stopped.
   */
  private final Runnable ticker = new Runnable() { @Override public void run() { if (!stopped) { sync(); ui.postDelayed(this, 15_000); } } };
  /**
   * While billing blocks playback, shows the blocked screen once and rechecks every second;
   * otherwise polls playback every 300 ms while resumed.
   */
  private final Runnable monitor = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      if (!BillingGate.canPlay(MainActivity.this)) {
        if (!playbackState.equals("blocked")) showBillingBlocked();
        ui.postDelayed(this, 1_000); return;
      }
      if (player != null && resumed) checkPlayback();
      ui.postDelayed(this, 300);
    }
  };

  /**
   * Keeps the maintenance screen current. Once maintenance has ended and auto-return is enabled,
   * it recreates the activity so onCreate takes the normal player path.
   */
  private final Runnable maintenanceTick = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      if (maintenanceScreen != null) maintenanceScreen.refresh();
      if (!AutoReturnService.maintenanceActive(MainActivity.this) && AutoReturnService.returnEnabled(MainActivity.this) && resumed) {
        recreate();
        return;
      }
      ui.postDelayed(this, 1_000);
    }
  };

  /**
   * Builds the diagnostics snapshot sent by sync and telemetry on background threads. Timestamps
   * missing from prefs read as 0, and the exit fields are present only when a previous exit was
   * recorded.
   */
  JSONObject diagnosticInfo() throws Exception {
    JSONObject info=new JSONObject();
    info.put("updateProtocol",1);
    info.put("distribution","direct");
    info.put("apkVersionCode",21);
    info.put("installAllowed",AppUpdater.installAllowed(this));
    info.put("model",Build.MANUFACTURER+" "+Build.MODEL);
    info.put("os","Android "+Build.VERSION.RELEASE);
    info.put("version","1.1.18");
    info.put("engine","Media3 ExoPlayer 1.8.0 / "+(rotatedOutput?"TextureView":"SurfaceView"));
    // Maintenance mode overrides the player state, because no player runs in that mode.
    info.put("playbackState",maintenanceMode?"maintenance":playbackState);
    info.put("positionMs",positionMs);
    info.put("renderedFrames",renderedFrames);
    info.put("overlayAllowed",Settings.canDrawOverlays(this));
    info.put("defaultHome",Startup.isHome(this));
    info.put("homeApp",Startup.homeLabel(this));
    info.put("lastBootAt",prefs.getLong("lastBootAt",0));
    info.put("lastVisibleAt",prefs.getLong("lastVisibleAt",0));
    info.put("lastBootVisibleAt",prefs.getLong("lastBootVisibleAt",0));
    info.put("startupStatus",prefs.getString("startupStatus","Nenhum reinício registrado nesta versão."));
    info.put("returnService",AutoReturnService.isRunning());
    info.put("resolution",width+" × "+height);
    info.put("freeBytes",getFilesDir().getUsableSpace());
    info.put("cacheBytes",cacheSize());
    info.put("error",lastError);
    info.put("diagnosticsVersion",2);
    info.put("bootCount",AutoReturnService.bootCount(this));
    info.put("lastWakeAt",prefs.getLong("lastWakeAt",0));
    info.put("lastStartupSignal",prefs.getString("lastStartupSignal",""));
    info.put("recoveryScheduled",prefs.getBoolean("recoveryScheduled",false));
    info.put("lastRecoveryCheckAt",prefs.getLong("lastRecoveryCheckAt",0));
    info.put("lastRecoveryLaunchAt",prefs.getLong("lastRecoveryLaunchAt",0));
    info.put("lastRecoverySource",prefs.getString("lastRecoverySource",""));
    info.put("screenInteractive",((PowerManager)getSystemService(POWER_SERVICE)).isInteractive());
    if(prefs.contains("lastExitAt")){
      info.put("lastExitAt",prefs.getLong("lastExitAt",0));
      info.put("lastExitReason",prefs.getInt("lastExitReason",0));
      info.put("lastExitDetail",prefs.getString("lastExitDetail",""));
    }
    info.put("appSessionId",APP_SESSION_ID);
    info.put("appStartedAt",APP_STARTED_AT);
    info.put("uptimeMs",SystemClock.elapsedRealtime());
    // Clamped at 0 so a progress stamp taken after the clock read cannot give a negative age.
    info.put("playbackProgressAgeMs",Math.max(0,SystemClock.elapsedRealtime()-lastProgressElapsed));
    info.put("isForeground",resumed&&!maintenanceMode);
    info.put("recoveryCount",recoveryCount);
    info.put("downloadPending",downloadPending);
    info.put("downloadedBytes",downloadedBytes);
    info.put("downloadTotalBytes",downloadTotalBytes);
    // returnPausedUntil is compared with elapsedRealtime, so it is kept on that clock; an elapsed
    // pause reports 0, not a negative number.
    info.put("maintenanceRemainingMs",Math.max(0,prefs.getLong("returnPausedUntil",0)-SystemClock.elapsedRealtime()));
    info.put("autostartEnabled",prefs.getBoolean("autostart",true));
    info.put("audioEnabled",prefs.getBoolean("audio",false));
    info.put("keepAwakeEnabled",prefs.getBoolean("keepAwake",true));
    info.put("autoMonitor",prefs.getString("autoMonitor","always"));
    info.put("returnEnabled",AutoReturnService.returnEnabled(this));
    info.put("batteryUnrestricted",((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()));
    // The server's playlist "updated" value for the applied and waiting manifests, or 0 when that
    // manifest or its playlist object is absent.
    info.put("appliedPlaylistUpdated",manifest!=null&&manifest.optJSONObject("playlist")!=null?manifest.optJSONObject("playlist").optLong("updated"):0L);
    info.put("pendingPlaylistUpdated",pendingManifest!=null&&pendingManifest.optJSONObject("playlist")!=null?pendingManifest.optJSONObject("playlist").optLong("updated"):0L);
    return info;
  }

  /**
   * Null becomes DEFAULT_SERVER. Anything else is trimmed and loses every trailing slash, so a
   * value ending in "//" drops both. Any of the listed old addresses is then replaced by
   * DEFAULT_SERVER, and all other values pass through unchanged.
   */
  static String migrateServer(String value) {
    String cleaned=value==null?DEFAULT_SERVER:value.trim().replaceAll("/+$", ""); return Arrays.asList("https://legacy-one.example","https://legacy-two.example","https://legacy-three.example","http://www.signage.example","http://signage.example","https://signage.example").contains(cleaned)?DEFAULT_SERVER:cleaned;
  }

  /**
   * Order matters here. The previous exit is recorded before anything else runs, and the migrated
   * server is written back so later reads agree. ackCommand is restored before the first sync so a
   * finished command is not rerun. Pauses from an earlier boot are cleared before
   * maintenanceActive is checked.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("vision", MODE_PRIVATE);
    ProcessDiagnostics.recordPreviousExit(this);
    server = migrateServer(prefs.getString("server", DEFAULT_SERVER)); AppUpdater.reconcile(this); prefs.edit().putString("server", server).apply();
    token = prefs.getString("token", "");
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // The default "{}" has no id, so ackCommand starts empty on a fresh install; a corrupt stored
    // value is ignored the same way.
    try { commandResult = new JSONObject(prefs.getString("commandResult", "{}")); ackCommand = commandResult.optString("id"); } catch (Exception ignored) { }
    AutoReturnService.clearPausesFromPreviousBoot(this);
    ui.postDelayed(telemetryTick,5_000);
    if (AutoReturnService.maintenanceActive(this) || !AutoReturnService.returnEnabled(this)) {
      maintenanceMode = true;
      maintenanceScreen = new MaintenanceScreen(this);
      // The flag is set by the settings button before recreate. Removing it with commit makes the
      // restore run only on this one creation.
      if (prefs.getBoolean("showHomeRestore",false)) { prefs.edit().remove("showHomeRestore").commit(); ui.post(() -> maintenanceScreen.restoreOriginal()); }
      // Returns before createUI, so stage, message and the other views stay null in maintenance
      // mode.
      ui.post(maintenanceTick); return;
    }
    createUI();
    loadCached();
    ui.post(ticker);
    ui.post(monitor);
  }

  /**
   * Rounds to the nearest pixel: at density 1.5, 10 dp gives 15.5 and becomes 15 after the int
   * cast.
   */
  private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

  private TextView text(String value, int sp, int color) {
    TextView out = new TextView(this);
    out.setText(value); out.setTextSize(sp); out.setTextColor(color);
    out.setGravity(Gravity.CENTER); out.setPadding(dp(10), dp(7), dp(10), dp(7)); return out;
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label); button.setAllCaps(false);
    button.setPadding(dp(20), dp(6), dp(20), dp(6));
    button.setOnClickListener(v -> action.run());
    return button;
  }

  /**
   * Builds the view tree. Later children draw on top, so within stage the order is SurfaceView,
   * TextureView, image, heldFrame, then shade. The message layer is added to root after stage and
   * covers everything.
   */
  private void createUI() {
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(14, 11, 31));
    setContentView(root);

    stage = new FrameLayout(this);
    root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    video = new SurfaceView(this);
    stage.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Only the SurfaceView path restarts the frame generation here; the TextureView path does it
    // in onStop.
    video.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (!rotatedOutput) resetVideoFrame();
      }
      @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
      @Override public void surfaceCreated(SurfaceHolder holder) { }
    });

    rotatedVideo = new TextureView(this);
    rotatedVideo.setVisibility(View.GONE);
    stage.addView(rotatedVideo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    image = new ImageView(this);
    image.setBackgroundColor(Color.BLACK);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setVisibility(View.GONE);
    stage.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    heldFrame = new ImageView(this);
    heldFrame.setBackgroundColor(Color.BLACK);
    heldFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
    heldFrame.setVisibility(View.GONE);
    stage.addView(heldFrame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    transitionShade = new View(this);
    transitionShade.setBackgroundColor(Color.BLACK);
    transitionShade.setAlpha(0f);
    transitionShade.setVisibility(View.GONE);
    stage.addView(transitionShade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    message = new LinearLayout(this);
    message.setGravity(Gravity.CENTER);
    message.setOrientation(LinearLayout.VERTICAL);
    message.setBackgroundColor(Color.rgb(14, 11, 31));
    message.setPadding(dp(36), dp(8), dp(36), dp(8));
    root.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    ImageView brandAsset = new ImageView(this);
    brandAsset.setImageResource(R.drawable.telix_logo);
    brandAsset.setScaleType(ImageView.ScaleType.FIT_CENTER);
    message.addView(brandAsset, new LinearLayout.LayoutParams(dp(230), dp(105)));
    messageTitle = text("Conectando sua tela…", 27, Color.rgb(245, 243, 255));
    message.addView(messageTitle);
    codeView = text("", 38, Color.rgb(198, 255, 61));
    codeView.setTypeface(Typeface.MONOSPACE);
    message.addView(codeView);
    messageBody = text("Aguarde a conexão com o painel.", 15, Color.rgb(188, 185, 205));
    message.addView(messageBody);
    Button settings = button("Configurações", this::settingsDialog);
    LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(dp(220), dp(48));
    settingsLayout.topMargin = dp(12); message.addView(settings, settingsLayout);

    // A stage size change refits the video, and a root size change recomputes the rotated stage
    // size.
    stage.addOnLayoutChangeListener((sender, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitVideo());
    root.addOnLayoutChangeListener((sender, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      width = right - left; height = bottom - top; applyRotation();
    });
    applyRotation();
  }

  @SuppressWarnings("unused") private boolean onSettingsLongClick(View value) { settingsDialog(); return true; }

  private File cacheDirMedia() {
    File folder = new File(getFilesDir(), "media");
    if (!folder.exists()) folder.mkdirs();
    return folder;
  }

  /**
   * Media is stored as "<key>.bin"; cleanupCache deletes only names with that suffix.
   */
  private File mediaFile(String id) { return new File(cacheDirMedia(), id + ".bin"); }
  private File mediaFile(JSONObject item) { return mediaFile(MediaCache.key(item)); }
  private File manifestFile() { return new File(getFilesDir(), "manifest.json"); }

  /**
   * Reads at most 2 MiB; a larger manifest makes readAll throw.
   */
  private String read(File file) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return new String(readAll(input, 2 * 1024 * 1024), StandardCharsets.UTF_8);
    }
  }

  /**
   * A response of exactly maximum bytes is accepted. With a 2 MiB limit, one byte more throws
   * before it is written.
   */
  private byte[] readAll(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = input.read(buffer)) != -1; ) {
      if (output.size() + read > maximum) throw new IOException("Resposta maior que o limite.");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Restores the saved manifest at launch before the first sync finishes. The whole cache is
   * rejected if any item file is missing or differs from its declared size, leaving sync to
   * download it. The token is captured so a re-pair during the read discards the result, and
   * manifest == null lets a completed sync win.
   */
  private void loadCached() {
    if (!BillingGate.canPlay(this)) { showBillingBlocked(); return; }
    if (token.isEmpty()) return;
    String expected = token;
    network.execute(() -> {
      try {
        if (stopped || !manifestFile().exists()) return;
        JSONObject cached = new JSONObject(read(manifestFile()));
        JSONArray array = cached.optJSONArray("items");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.getJSONObject(i);
          File file = mediaFile(item);
          if (!file.exists() || file.length() != item.optLong("size")) return;
        }
        ui.post(() -> {
          if (!stopped && manifest == null && expected.equals(token)) {
            try {
              applyManifest(cached);
            } catch (RuntimeException failure) {
              lastError = "Não foi possível abrir o conteúdo salvo.";
              Log.w("TelixPlayer", "Could not open cached playlist", failure);
            }
          }
        });
      } catch (Exception failure) { Log.w("TelixPlayer", "Could not read cached playlist", failure); }
    });
  }

  /**
   * Relative paths are appended to server. An absolute URL is accepted only if it uses https and
   * names the same host and port as server, and redirects are not followed. Requests carry the
   * bearer token only when one is stored.
   */
  private HttpURLConnection connection(String path, String method) throws Exception {
    URL url = new URL(path.startsWith("https://") ? path : server + path);
    if (!url.getProtocol().equals("https") || !url.getHost().equals(new URL(server).getHost()) || url.getPort() != new URL(server).getPort())
      throw new IOException("Endereço de servidor inválido.");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(12_000); connection.setReadTimeout(30_000);
    connection.setRequestMethod(method); connection.setInstanceFollowRedirects(false);
    if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }

  /**
   * On status 400 or above the body comes from the error stream. Any non-2xx status becomes an
   * ApiError carrying the server's "error" text or a generic message with the code. Bodies are
   * capped at 2 MiB, and the connection is always disconnected.
   */
  private JSONObject post(String path, JSONObject payload) throws Exception {
    HttpURLConnection connection = connection(path, "POST");
    try {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      int code = connection.getResponseCode();
      InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      JSONObject response = input == null ? new JSONObject() : new JSONObject(new String(readAll(input, 2 * 1024 * 1024), StandardCharsets.UTF_8));
      if (code < 200 || code >= 300) throw new ApiError(code, response.optString("error", "Falha no servidor (" + code + ")."));
      return response;
    } finally { connection.disconnect(); }
  }

  /**
   * One sync pass on the network thread. It registers if needed, reports diagnostics, runs at most
   * one new command, downloads every missing item, saves the manifest and posts it for playback.
   * Any failure aborts the pass before the manifest is saved, so the previous playlist keeps
   * playing and the next tick retries.
   */
  private void sync() {
    if (syncing || stopped) return;
    syncing = true;
    // Read on the UI thread before the hop, so the report names the item that was playing when the
    // sync was requested.
    String currentMediaId = currentId;
    network.execute(() -> {
      try {
        // With no token, the device registers first and shows the returned pairing code; the same
        // pass then syncs with the new token.
        if (token.isEmpty()) {
          JSONObject registration = post("/api/device/register", new JSONObject());
          token = registration.getString("token");
          prefs.edit().putString("token", token).apply();
          ui.post(() -> pairing(registration.optString("code")));
        }
        AppUpdater.reportCurrent(this);
        JSONObject info = diagnosticInfo();
        JSONObject syncRequest = new JSONObject().put("info", info).put("currentMedia", currentMediaId).put("ackCommand", ackCommand);
        if (commandResult != null) syncRequest.put("commandResult", commandResult);
        JSONObject response = post("/api/device/sync", syncRequest);
        // Unpaired devices stop here and keep showing the code; pending app updates are cancelled
        // and no downloads run.
        if (!response.optBoolean("paired")) { AppUpdater.cancel(this); ui.post(() -> pairing(response.optString("code"))); return; }
        BillingGate.update(this, response);
        if (!BillingGate.canPlay(this)) { ui.post(this::showBillingBlocked); return; }
        JSONObject settings = response.optJSONObject("settings");
        // Written here as well as in applySettings, so the stored autostart value is current even
        // if the UI post runs later.
        if (settings != null) prefs.edit().putBoolean("autostart",settings.optBoolean("autostart",true)).apply();
        ui.post(() -> applySettings(settings));
        String command = response.optString("command"); String commandId = response.optString("commandId");
        // Runs a command only when its id differs from ackCommand. finishCommand persists the new
        // id, so a restart does not repeat it.
        if (!command.isEmpty() && !commandId.equals(ackCommand)) {
          if (command.equals("updateApp")) {
            try { AppUpdater.enqueue(this, commandId, response.optJSONObject("appRelease")); finishCommand(commandId, "succeeded", "Pedido recebido. Acompanhe a instalação em Atualizar aplicativos."); }
            catch (Exception error) { finishCommand(commandId, "failed", error.getMessage()); }
          }
          else if (command.equals("screenshot")) capture(commandId);
          else if (command.equals("restart")) {
            try {
              // Blocks this network thread until the UI thread has restarted the playlist, or
              // fails after 8 seconds.
              onMainAndWait(() -> {
                // Fast-forward to the latest received playlist.
                if (pendingManifest != null) { JSONObject latest=pendingManifest; pendingManifest=null; manifest=latest; applyPlaylist(latest,true); cleanupCache(items); }
                else if (manifest != null) applyPlaylist(manifest, true);
              });
              finishCommand(commandId, "succeeded", "Reprodução reiniciada.");
            } catch (Exception error) { finishCommand(commandId, "failed", error.getMessage()); }
          } else if (command.equals("clearCache")) {
            try {
              onMainAndWait(() -> {
                // The player is released and state reset on the UI thread first, and only then are
                // files deleted here. A message replaces the picture until the next sync downloads
                // everything again.
                releasePlayer(); manifest = null; items = new JSONArray(); appliedSignature = ""; currentId = "";
                image.setImageDrawable(null); image.setVisibility(View.GONE);
                heldFrame.setImageDrawable(null); heldFrame.setVisibility(View.GONE);
                showMessage("Atualizando o conteúdo", "Limpando o cache e preparando um novo download…", "");
              });
              clearMediaCache();
              finishCommand(commandId, "succeeded", "Cache apagado. A programação será baixada novamente.");
            } catch (Exception error) { finishCommand(commandId, "failed", "Falha ao limpar cache: " + error.getMessage()); }
          }
          // When the command finished during this pass, a copy of the request with the new ack and
          // result is posted at once. cacheBytes is refreshed because clearCache may have changed
          // it.
          if (commandId.equals(ackCommand)) {
            JSONObject completedNow = new JSONObject(syncRequest.toString()).put("ackCommand", ackCommand).put("commandResult", commandResult);
            completedNow.getJSONObject("info").put("cacheBytes", cacheSize());
            post("/api/device/sync", completedNow);
          }
        }
        // Counts bytes only for items whose file is missing or the wrong size. For example, items
        // of 10, 20 and 30 MB with the 20 MB one cached give a total of 40 MB.
        JSONArray received = response.optJSONArray("items"); if (received == null) received = new JSONArray();
        downloadPending = received.length(); downloadedBytes = 0; downloadTotalBytes = 0;
        for (int i = 0; i < received.length(); i++) {
          JSONObject item = received.getJSONObject(i);
          File sizePreview = mediaFile(item);
          if (!sizePreview.exists() || sizePreview.length() != item.optLong("size")) downloadTotalBytes += item.optLong("size");
        }
        for (int i = 0; i < received.length(); i++) {
          JSONObject item = received.getJSONObject(i);
          // Progress is shown only before any playlist is applied, so downloads never cover
          // content that is already playing.
          if (manifest == null) {
            String progress = "Preparando " + (i + 1) + " de " + received.length() + ": " + item.optString("name");
            ui.post(() -> showMessage("TV vinculada", progress + "\nA reprodução começa após o download da lista.", ""));
          }
          // A failed download throws out of the pass, so the manifest is not replaced with one
          // whose files are incomplete.
          download(item);
          downloadPending = received.length() - i - 1;
        }
        downloadPending = 0;
        // Written to a temporary file, synced to disk and renamed, so manifest.json is never left
        // half-written.
        File temporary = new File(getFilesDir(), "manifest.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
          output.write(response.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
        }
        if (!temporary.renameTo(manifestFile())) throw new IOException("Não foi possível salvar a lista.");
        ui.post(() -> applyManifest(response));
        // Runs after the manifest is posted, so queued play records go out only once the sync
        // itself succeeded.
        flushPlays();
      } catch (ApiError error) {
        lastError = error.getMessage();
        // 401 and 410 mean the device lost its pairing. The token, billing state, manifest,
        // playlist and media files are all cleared, and the next tick registers again.
        if (error.status == 401 || error.status == 410) {
          AppUpdater.cancel(this);
          BillingGate.clear(this); token = ""; prefs.edit().remove("token").apply(); manifestFile().delete();
          ui.post(() -> { releasePlayer(); ui.removeCallbacks(imageEnd); items = new JSONArray(); manifest = null; appliedSignature = ""; currentId = "";
            playbackState = "unpaired"; image.setImageDrawable(null); showMessage("Vincule esta TV novamente", error.getMessage(), ""); });
          for (File file : Objects.requireNonNull(cacheDirMedia().listFiles())) file.delete();
        } else if (manifest == null) ui.post(() -> showMessage("Não foi possível conectar", error.getMessage() + "\nTentaremos novamente em 15 segundos.", ""));
      } catch (Exception error) {
        lastError = error.getMessage() == null ? "Falha de conexão" : error.getMessage();
        // The check on codeView keeps a visible pairing code from being replaced by the connection
        // message.
        if (manifest == null) ui.post(() -> { if (codeView.getText().length() == 0) showMessage("Aguardando conexão", "Verifique a internet da TV. Tentaremos novamente automaticamente.", ""); });
      } finally {
        // Always cleared, even after a failure, so the next tick can sync again.
        syncing = false;
      }
    });
  }

  /**
   * Stops playback and shows the stored billing message, or a generic one when none is stored;
   * sync's billing check leads here again.
   */
  private void showBillingBlocked() {
    releasePlayer(); ui.removeCallbacks(imageEnd); currentId=""; playbackState="blocked";
    String blocker=prefs.getString("billingMessage","");
    showMessage("Conta temporariamente indisponível", blocker.isEmpty()?"Conecte a TV à internet para validar a conta e atualizar a autorização de reprodução.":blocker,"");
  }

  /**
   * An 8-character code is split in two with two spaces for reading, so "ABCD1234" becomes "ABCD
   * 1234"; any other length is shown unchanged.
   */
  private void pairing(String pairingCode) {
    releasePlayer(); ui.removeCallbacks(imageEnd); currentId = "";
    showMessage("Vincule esta tela", "No painel, abra TVs → Vincular TV.\nCódigo válido por 15 minutos.",
      pairingCode.length() == 8 ? pairingCode.substring(0, 4) + "  " + pairingCode.substring(4) : pairingCode);
  }

  /**
   * Sums every file in the media folder, including leftover .part files; a missing listing counts
   * as 0.
   */
  private long cacheSize() {
    long total = 0; File[] values = cacheDirMedia().listFiles(); if (values != null) for (File file : values) total += file.length(); return total;
  }

  /**
   * The id must be exactly 36 characters of lowercase hex or hyphen. A file already matching the
   * declared size is skipped. At least 50 MiB must stay free after the file. Data streams to a
   * .part file that is synced to disk and renamed only when the byte count matches; the .part file
   * is removed on every exit.
   */
  private void download(JSONObject item) throws Exception {
    if (!item.getString("id").matches("[a-f0-9-]{36}")) throw new IOException("Identificador inválido.");
    File destination = mediaFile(item); long expected = item.getLong("size");
    if (destination.exists() && destination.length() == expected) return;
    if (expected > getFilesDir().getUsableSpace() - 50 * 1024 * 1024) throw new IOException("Espaço insuficiente para baixar a programação.");
    HttpURLConnection connection = connection(item.getString("url"), "GET");
    File temporary = new File(cacheDirMedia(), destination.getName() + ".part");
    try {
      int code = connection.getResponseCode();
      if (code != 200) throw new ApiError(code, "Falha ao baixar " + item.optString("name") + " (" + code + ").");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[65536];
        long copied = 0;
        for (;;) {
          int read = input.read(buffer); if (read == -1) break;
          // downloadedBytes also counts bytes from attempts that later fail.
          copied += read; downloadedBytes += read;
          // Stops as soon as the server sends more than declared; with an expected 100 bytes, the
          // 101st byte aborts the download.
          if (copied > expected) throw new IOException("Tamanho de arquivo inválido.");
          output.write(buffer, 0, read);
        }
        output.getFD().sync();
        if (copied != expected) throw new IOException("Download incompleto. Será tentado novamente.");
      }
      if (!temporary.renameTo(destination)) throw new IOException("Não foi possível salvar o arquivo.");
    } finally { connection.disconnect(); if (temporary.exists()) temporary.delete(); }
  }

  /**
   * Compares the incoming playlist with appliedSignature. An identical list just adopts the new
   * data. A changed list waits in pendingManifest while a non-empty playlist is playing, and
   * otherwise it is applied at once. cleanupCache always keeps the incoming files.
   */
  private void applyManifest(JSONObject data) {
    if (stopped) return;
    if (!BillingGate.canPlay(this)) { showBillingBlocked(); return; }
    applySettings(data.optJSONObject("settings"));
    JSONArray incoming = data.optJSONArray("items"); if (incoming == null) incoming = new JSONArray();
    String incomingSignature = MediaCache.signature(incoming);
    if (player != null && incomingSignature.equals(appliedSignature)) { manifest = data; pendingManifest = null; cleanupCache(incoming); return; }
    if (player != null && items.length() > 0) { pendingManifest = data; cleanupCache(incoming); return; }
    manifest = data; pendingManifest = null; applyPlaylist(data, false); cleanupCache(incoming);
  }

  /**
   * Applies the waiting manifest only when the player advanced or repeated into index 0 on its
   * own, so a new list starts at the top of a loop. Returning true tells the transition handler
   * that applyPlaylist already set the current item.
   */
  private boolean applyPendingAtBoundary(int reason, int nextIndex) {
    if (stopped || pendingManifest == null || nextIndex != 0 || (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)) return false;
    JSONObject update = pendingManifest; pendingManifest = null; manifest = update; applyPlaylist(update, true); cleanupCache(items); return true;
  }

  /**
   * dissolve is cleared and the listeners are removed before cancel, so the end callback that
   * cancel triggers cannot clear the held frame.
   */
  private void cancelDissolve() {
    if (dissolve != null) {
      ValueAnimator old = dissolve; dissolve = null;
      old.removeAllUpdateListeners(); old.removeAllListeners(); old.cancel();
    }
    if (transitionShade != null) { transitionShade.setAlpha(0f); transitionShade.setVisibility(View.GONE); }
  }

  private void clearHeldFrame() {
    if (heldFrame == null) return;
    heldFrame.animate().cancel(); heldFrame.setVisibility(View.GONE);
    heldFrame.setAlpha(1f); heldFrame.setImageDrawable(null);
  }

  /**
   * Freezes what was last on screen: the image drawable if an image is shown, or else the captured
   * transition frame if it belongs to this generation. It must run before beginFrameGeneration,
   * which drops that frame. When the outgoing item never rendered, any earlier held frame stays
   * up, keeping the last good picture.
   */
  private void holdCurrentFrame() {
    cancelDissolve(); heldFrame.animate().cancel(); heldFrame.setAlpha(1f);
    if (!currentRendered) return;
    clearHeldFrame();
    if (image.getVisibility()==View.VISIBLE&&image.getDrawable()!=null) {
      heldFrame.setImageDrawable(image.getDrawable()); heldFrame.setVisibility(View.VISIBLE);
    } else if (transitionFrame != null && cachedFrameGeneration == frameGeneration && !transitionFrame.isRecycled()) {
      heldFrame.setImageBitmap(transitionFrame); heldFrame.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts waiting for a fresh first frame. The reveal claim is released and any pending
   * transition capture cancelled, and stale captured frames stop matching.
   */
  private void beginFrameGeneration() {
    frameGeneration++;
    videoRevealClaim.set(-1);
    if (transitionCapture != null) ui.removeCallbacks(transitionCapture);
    transitionCapture = null; transitionFrame = null; cachedFrameGeneration = -1;
    currentRendered = false; waitingFrame.set(true); frameWaitStarted = SystemClock.elapsedRealtime();
  }

  /**
   * With transitions off or no held frame visible, the overlay is removed at once. Otherwise a 160
   * ms dissolve fades the held frame and shade, unless a dissolve is already running. Each
   * callback checks both the animator identity and the generation, so a superseded animation
   * cannot remove a newer held frame.
   */
  private void hideHeldFrame() {
    if (dissolve != null) return;
    final long generation = frameGeneration;
    if (!prefs.getBoolean("transition", false) || heldFrame.getVisibility() != View.VISIBLE) {
      cancelDissolve(); clearHeldFrame(); return;
    }
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    dissolve = animator;
    transitionShade.setVisibility(View.VISIBLE);
    animator.setDuration(160);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(animation -> {
      if (dissolve != animator || generation != frameGeneration) return;
      float progress = (float) animation.getAnimatedValue();
      heldFrame.setAlpha(Dissolve.outgoing(progress));
      transitionShade.setAlpha(Dissolve.shade(progress));
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        if (dissolve == animator && generation == frameGeneration) {
          dissolve = null; clearHeldFrame(); transitionShade.setAlpha(0f);
          transitionShade.setVisibility(View.GONE);
        }
      }
    });
    animator.start();
  }

  /**
   * May run off the main thread from the frame metadata listener. The reveal is delayed by
   * Dissolve.revealDelayMs so it lines up with the frame's release time. If the player, generation
   * or media type changed by then, the claim is handed back so a later frame can claim it.
   */
  private void queueVideoReveal(ExoPlayer source, long releaseTimeNanos) {
    final long generation = frameGeneration;
    if (!videoExpected || !waitingFrame.get() || !videoRevealClaim.compareAndSet(-1, generation)) return;
    ui.postDelayed(() -> {
      if (!stopped && player == source && frameGeneration == generation && videoExpected) revealVideo();
      else videoRevealClaim.compareAndSet(generation, -1);
    }, Dissolve.revealDelayMs(releaseTimeNanos, System.nanoTime()));
  }

  private void applyPlaylist(JSONObject data, boolean startAtBeginning) {
    applyPlaylist(data, startAtBeginning, 0);
  }

  /**
   * Skips work when the same list is already loaded, unless a restart is forced. requestedIndex
   * must be within the list. An empty list releases the player and shows the device name. Images
   * default to 10 seconds, so a duration of 2.5 becomes 2500 ms. The generation starts before
   * setMediaItems so callbacks from the previous item are ignored.
   */
  private void applyPlaylist(JSONObject data, boolean startAtBeginning, int requestedIndex) {
    JSONArray playlist = data.optJSONArray("items"); if (playlist == null) playlist = new JSONArray();
    String signature = MediaCache.signature(playlist);
    if (!startAtBeginning && signature.equals(appliedSignature) && player != null) return;
    items = playlist; appliedSignature = signature;
    if (items.length() == 0) {
      releasePlayer(); currentId = ""; playbackState = "empty";
      showMessage(data.optJSONObject("device") == null ? "TV vinculada" : data.optJSONObject("device").optString("name"), "Selecione uma lista com arquivos no painel.", "");
      return;
    }
    List<MediaItem> mediaItems = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      MediaItem.Builder builder = new MediaItem.Builder().setMediaId(item.optString("id"))
        .setUri(Uri.fromFile(mediaFile(item))).setMimeType(item.optString("mime"));
      if (item.optString("mime").startsWith("image/")) builder.setImageDurationMs((long) (item.optDouble("duration",10)*1000));
      mediaItems.add(builder.build());
    }
    if (player == null) createPlayer();
    JSONObject firstItem = items.optJSONObject(requestedIndex);
    beginFrameGeneration();
    videoExpected = firstItem.optString("mime").startsWith("video/");
    lastAdvance = SystemClock.elapsedRealtime(); currentId = firstItem.optString("id");
    player.setMediaItems(mediaItems, requestedIndex, C.TIME_UNSET);
    player.prepare();
    // Playback starts only if the activity is resumed; onResume calls play later otherwise.
    player.setPlayWhenReady(resumed);
  }

  @SuppressWarnings("deprecation")
  private void createPlayer() {
    // Decoder fallback lets another decoder take over when the preferred one cannot handle a file.
    // The load control keeps 15 to 50 seconds buffered and starts after 250 ms, or 500 ms after a
    // rebuffer.
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(15_000, 50_000, 250, 500)
      .build();
    player = new ExoPlayer.Builder(this, renderers)
      .setLoadControl(loadControl)
      .build();
    attachVideoOutput();
    // Repeat-all makes the list loop, which is what produces the wrap to index 0 that
    // applyPendingAtBoundary waits for.
    player.setRepeatMode(Player.REPEAT_MODE_ALL);
    // The preload target is given in microseconds, so 5000000 asks for about 5 seconds of the next
    // item.
    player.setPreloadConfiguration(new ExoPlayer.PreloadConfiguration(5000000));
    player.setVolume(prefs.getBoolean("audio", false) ? 1f : 0f);
    ExoPlayer source = player;
    // Image frames are shown only while the generation is unchanged and no video is expected; the
    // first one also hides the held frame and message.
    player.setImageOutput(new ImageOutput() {
      @Override public void onImageAvailable(long renderTimeUs, Bitmap bitmap) {
        long generation = frameGeneration;
        ui.post(() -> {
          if (stopped || player != source || frameGeneration != generation || videoExpected) return;
          image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE);
          waitingFrame.set(false); currentRendered = true; hideHeldFrame(); message.setVisibility(View.GONE); lastProgressElapsed=SystemClock.elapsedRealtime(); playbackState = "image"; lastError = "";
        });
      }
      @Override public void onDisabled() { }
    });
    // Called for each video frame about to be rendered, off the main thread; it counts frames and
    // offers each one as the reveal trigger.
    player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
      renderedFrames++; queueVideoReveal(source, releaseTimeNs);
    });
    player.addListener(new Player.Listener() {
      @Override public void onVideoSizeChanged(VideoSize size) {
        if (stopped || player != source) return;
        videoW = (int) (size.width * size.pixelWidthHeightRatio); videoH = size.height; fitVideo();
      }
      @Override public void onRenderedFirstFrame() {
        queueVideoReveal(source, System.nanoTime());
      }
      @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        if (!stopped && player == source) {
          // A play is recorded only for an outgoing item that actually rendered and ended by
          // automatic advance or repeat.
          if ((reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) && currentRendered) recordPlay(currentId);
          holdCurrentFrame(); beginFrameGeneration();
          if (applyPendingAtBoundary(reason, player.getCurrentMediaItemIndex())) return;
          if (mediaItem != null) { lastProgressElapsed=SystemClock.elapsedRealtime(); currentId = mediaItem.mediaId; Log.i("TelixPlayer", "item=" + currentId + " reason=" + reason); }
          // The new item's MIME type decides whether a video or an image output is awaited.
          videoExpected = mediaItem != null && mediaItem.localConfiguration != null && mediaItem.localConfiguration.mimeType != null && mediaItem.localConfiguration.mimeType.startsWith("video/"); lastAdvance = SystemClock.elapsedRealtime(); lastPosition = 0;
        }
      }
      @Override public void onPlaybackStateChanged(int state) {
        if (!stopped && player == source) {
          playbackState = state == Player.STATE_READY ? "ready" : state == Player.STATE_BUFFERING ? "buffering" : state==Player.STATE_ENDED?"ended":"idle";
        }
      }
      // The error is shown and, if auto-monitor is enabled, the player skips to the next item
      // after 3 seconds or restarts a single item. The player stays idle after an error, so it has
      // to be prepared again.
      @Override public void onPlayerError(PlaybackException error) {
        if (stopped || player != source) return;
        lastError = error.getErrorCodeName() + ": " + error.getMessage();
        Log.e("TelixPlayer", lastError, error);
        playbackState = "error";
        showMessage("Não foi possível reproduzir este MP4", lastError + "\nO diagnóstico foi enviado ao painel. Tentando o próximo arquivo…", "");
        if (MonitorPolicy.enabled(prefs.getString("autoMonitor","always"))) ui.postDelayed(() -> { if (player == source && !stopped) { if (source.getMediaItemCount() > 1) source.seekToNextMediaItem(); else source.seekToDefaultPosition(); source.prepare(); source.setPlayWhenReady(resumed); } }, 3000);
      }
    });
  }

  /**
   * Hides the image, held frame and message overlays once the expected video has rendered a frame.
   */
  private void revealVideo() {
    if (stopped || currentRendered || !videoExpected) return;
    waitingFrame.set(false);
    image.setVisibility(View.GONE);
    hideHeldFrame();
    message.setVisibility(View.GONE);
    // Marks the generation as rendered, so later reveals for it do nothing and transition capture
    // becomes possible.
    currentRendered = true;
    playbackState = "playing";
    lastError = "";
  }

  private View videoOutput() {
    return rotatedOutput ? rotatedVideo : video;
  }

  /**
   * Must be called again whenever rotatedOutput changes while a player exists, as applyRotation
   * does.
   */
  private void attachVideoOutput() {
    if (rotatedOutput) player.setVideoTextureView(rotatedVideo);
    else player.setVideoSurfaceView(video);
  }

  /**
   * A lost video surface means the next frame is a new first frame; cached transition frames
   * become stale.
   */
  private void resetVideoFrame() {
    if (stopped || player == null || !videoExpected) return;
    cancelDissolve(); clearHeldFrame(); beginFrameGeneration();
  }

  /**
   * Letterboxes the video inside stage. A 1080×1920 stage with 1920×1080 video gives a ratio of
   * min(0.5625, 1.78) = 0.5625 and an output of 1080×608, centred. Returning when the parameters
   * already match avoids requesting a new layout on every stage layout.
   */
  private void fitVideo() {
    if (videoW <= 0 || videoH <= 0 || stage.getWidth() <= 0 || stage.getHeight() <= 0) return;
    float ratio = Math.min(stage.getWidth() / (float) videoW, stage.getHeight() / (float) videoH);
    int exactWidth = Math.max(1, Math.round(videoW * ratio));
    int exactHeight = Math.max(1, Math.round(videoH * ratio));
    View output = videoOutput();
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) output.getLayoutParams();
    if (layout.width == exactWidth && layout.height == exactHeight && layout.gravity == Gravity.CENTER) return;
    output.setLayoutParams(new FrameLayout.LayoutParams(exactWidth, exactHeight, Gravity.CENTER));
  }

  /**
   * Records progress, and when fewer than 900 ms remain, arranges a capture of the last frame.
   * With auto-monitor on and playback requested, 20 seconds without a first frame or without
   * position change triggers recovery. Recovery is limited to one per 30 seconds and needs a
   * playlist, window focus and a usable output.
   */
  private void checkPlayback() {
    long now = SystemClock.elapsedRealtime();
    positionMs = player.getCurrentPosition();
    if (positionMs != lastPosition) { lastPosition = positionMs; lastAdvance = now; lastProgressElapsed = now; }
    if (player.isPlaying()) {
      long duration = player.getDuration();
      long remaining = duration - positionMs;
      if (remaining > 0 && remaining < 900) scheduleTransitionFrame(remaining);
    }
    if (!MonitorPolicy.enabled(prefs.getString("autoMonitor","always")) || !player.getPlayWhenReady() || player.getPlaybackState()==Player.STATE_IDLE) return;
    boolean frozen = !currentRendered && now - frameWaitStarted >= 20_000;
    boolean stalledDecoder = now - lastAdvance >= 20_000;
    if (!frozen && !stalledDecoder) return;
    // Only rebuild while focused and the video output is usable.
    boolean outputReady = !videoExpected || (rotatedOutput ? rotatedVideo.isAvailable() : video.getHolder().getSurface().isValid());
    if (now - lastPlayerRebuild < 30_000 || manifest == null || items.length() == 0 || !hasWindowFocus() || !outputReady) return;
    lastPlayerRebuild = now;
    recoveryCount++;
    lastError = frozen ? "Recuperando reprodução sem imagem." : "Recuperando reprodução sem progresso.";
    Log.w("TelixPlayer", lastError);
    // Recovery moves on from the stuck item; stuck on index 2 of 3, it restarts at index 0.
    int next = (player.getCurrentMediaItemIndex() + 1) % items.length();
    // releasePlayer clears pendingManifest, so the waiting update is saved and restored around the
    // rebuild.
    JSONObject keep = pendingManifest; releasePlayer(); applyPlaylist(manifest, true, next); pendingManifest = keep;
  }

  /**
   * Only one capture is scheduled per generation. It fires 100 ms before the end, so 850 ms
   * remaining gives a 750 ms delay and 60 ms gives 0.
   */
  private void scheduleTransitionFrame(long remainingMs) {
    if (transitionCapture != null || !currentRendered || !videoExpected || remainingMs <= 0) return;
    final long generation = frameGeneration;
    transitionCapture = () -> {
      transitionCapture = null;
      if (!stopped && generation == frameGeneration && player != null && player.isPlaying()) saveTransitionFrame();
    };
    ui.postDelayed(transitionCapture, Math.max(0, remainingMs - 100));
  }

  /**
   * The generation and player are captured now and checked again in acceptTransitionFrame, because
   * the copy can finish after the item changed.
   */
  private void saveTransitionFrame() {
    if (copyPending || !videoExpected || !currentRendered) return;
    copyPending = true;
    final long generation = frameGeneration;
    final ExoPlayer source = player;
    copyVideoFrame(out -> {
      copyPending = false;
      if (out != null) acceptTransitionFrame(out, true, generation, source);
    });
  }

  private interface FrameCopy { void complete(Bitmap bitmap); }

  /**
   * Scales so the longest side is at most 1280: a 1920×1080 output gives scale 0.667 and a
   * 1280×720 copy, while smaller outputs are not scaled up. The TextureView copy is synchronous.
   * The SurfaceView path needs API 26 for PixelCopy and answers on the UI handler. Failed bitmaps
   * are recycled, and on success the callback owns the bitmap.
   */
  private void copyVideoFrame(FrameCopy callback) {
    View output = videoOutput();
    if (output.getWidth() == 0 || output.getHeight() == 0) {
      callback.complete(null);
      return;
    }
    final float scale = Math.min(1f, 1280f / Math.max(output.getWidth(), output.getHeight()));
    final int captureWidth = Math.max(1, Math.round(output.getWidth() * scale));
    final int captureHeight = Math.max(1, Math.round(output.getHeight() * scale));
    if (rotatedOutput) {
      Bitmap copy = null;
      try { if (rotatedVideo.isAvailable()) copy = rotatedVideo.getBitmap(captureWidth, captureHeight); }
      catch (RuntimeException failure) { Log.w("TelixPlayer", "Could not copy the rotated video frame", failure); }
      callback.complete(copy);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      callback.complete(null);
      return;
    }
    final Bitmap out = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
    try {
      PixelCopy.request(video, out, result -> {
        if (result == PixelCopy.SUCCESS) callback.complete(out);
        else { out.recycle(); callback.complete(null); }
      }, ui);
    } catch (RuntimeException failure) {
      out.recycle(); callback.complete(null);
    }
  }

  /**
   * Keeps the copy only if it still belongs to the current player, generation and rendered video,
   * and recycles it otherwise.
   */
  private void acceptTransitionFrame(Bitmap captured, boolean recorded, long generation, ExoPlayer source) {
    if (recorded && !stopped && player == source && frameGeneration == generation && videoExpected && currentRendered) {
      transitionFrame = captured; cachedFrameGeneration = generation;
    } else captured.recycle();
  }

  /**
   * Collects the .bin file names for a playlist; malformed entries are skipped.
   */
  private void cacheKeys(JSONArray playlist, Set<String> keys) {
    if (playlist == null) return;
    for (int i = 0; i < playlist.length(); i++) {
      try { keys.add(mediaFile(playlist.getJSONObject(i)).getName()); } catch (Exception ignored) { }
    }
  }

  /**
   * Keeps every file named by the applied list, the incoming list, the pending manifest and the
   * saved manifest on disk, and deletes other .bin files. Running on the network thread means it
   * cannot overlap a sync's downloads.
   */
  private void cleanupCache(JSONArray incoming) {
    Set<String> keep = new HashSet<>();
    cacheKeys(items, keep); cacheKeys(incoming, keep);
    if (pendingManifest != null) cacheKeys(pendingManifest.optJSONArray("items"), keep);
    network.execute(() -> {
      if (stopped) return;
      try {
        if (manifestFile().exists()) cacheKeys(new JSONObject(read(manifestFile())).optJSONArray("items"), keep);
      } catch (Exception ignored) { }
      File[] files = cacheDirMedia().listFiles();
      if (files != null) for (File file : files) if (!stopped && file.getName().endsWith(".bin") && !keep.contains(file.getName())) file.delete();
    });
  }

  /**
   * Applies the screen-on flag and volume at once and persists all settings. Rotation runs last
   * because applyRotation reads the stored value.
   */
  private void applySettings(JSONObject settings) {
    if (settings == null) return;
    if (settings.optBoolean("keepAwake", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (player != null) {
      try { player.setVolume(settings.optBoolean("audio", false) ? 1f : 0f); } catch (Exception ignored) { }
    }
    prefs.edit().putInt("rotation", settings.optInt("rotation", 0))
      .putBoolean("autostart", settings.optBoolean("autostart", true))
      .putBoolean("audio", settings.optBoolean("audio", false))
      .putBoolean("keepAwake", settings.optBoolean("keepAwake", true))
      .putBoolean("transition", settings.optBoolean("transition", false))
      .putString("autoMonitor", MonitorPolicy.normalize(settings.optString("autoMonitor","always"))).apply();
    if (resumed) AutoReturnService.ensureRunning(this);
    applyRotation();
  }

  /**
   * When rotation switches between zero and non-zero, the video moves between SurfaceView and
   * TextureView, with a new frame generation first. For 90 or 270 degrees the stage takes the
   * swapped size, so a 1920×1080 root gives a centred 1080×1920 stage that fills the screen once
   * rotated.
   */
  private void applyRotation() {
    if (stage == null) return;
    int rotation = prefs.getInt("rotation", 0);
    boolean needsTextureOutput = rotation != 0;
    if (rotatedOutput != needsTextureOutput) {
      resetVideoFrame(); rotatedOutput = needsTextureOutput;
      videoOutput().setVisibility(View.VISIBLE);
      if (player != null) attachVideoOutput();
      (rotatedOutput ? video : rotatedVideo).setVisibility(View.GONE);
    }
    if (stage.getRotation() != rotation) stage.setRotation(rotation);
    if (width == 0 || height == 0) return;
    int exactWidth = rotation % 180 == 0 ? width : height;
    int exactHeight = rotation % 180 == 0 ? height : width;
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) stage.getLayoutParams();
    if (layout.width != exactWidth || layout.height != exactHeight || layout.gravity != Gravity.CENTER) {
      stage.setLayoutParams(new FrameLayout.LayoutParams(exactWidth, exactHeight, Gravity.CENTER));
    } else fitVideo();
  }

  /**
   * An empty code hides the code line; the message always becomes visible over playback.
   */
  private void showMessage(String title, String body, String code) {
    messageTitle.setText(title); messageBody.setText(body); codeView.setText(code);
    codeView.setVisibility(code.isEmpty() ? View.GONE : View.VISIBLE); message.setVisibility(View.VISIBLE);
  }

  /**
   * A new generation and videoExpected = false make callbacks still posted by the old player drop
   * out. pendingManifest is cleared too, so callers that need it must keep their own copy.
   */
  private void releasePlayer() {
    cancelDissolve(); beginFrameGeneration(); videoExpected = false; clearHeldFrame();
    pendingManifest = null;
    ExoPlayer old = player; player = null; if (old != null) old.release();
    waitingFrame.set(false); currentRendered = false; positionMs = 0;
  }

  /**
   * Runs the action on the UI thread and waits up to 8 seconds, rethrowing any RuntimeException it
   * threw. It must be called off the UI thread, since the posted action cannot run while that
   * thread waits. After a timeout the action may still run later.
   */
  private void onMainAndWait(Runnable action) throws Exception {
    CountDownLatch latch = new CountDownLatch(1); final RuntimeException[] failure = new RuntimeException[]{null};
    ui.post(() -> { try { action.run(); } catch (RuntimeException error) { failure[0]=error; } finally { latch.countDown(); } });
    if (!latch.await(8, TimeUnit.SECONDS)) throw new IOException("O player não respondeu a tempo.");
    if (failure[0]!=null) throw failure[0];
  }

  /**
   * Stops with an IOException at the first file it cannot delete; subfolders are left alone.
   */
  private void clearMediaCache() throws IOException {
    File[] files = cacheDirMedia().listFiles(); if (files==null) throw new IOException("Pasta de cache indisponível.");
    for (File file : files) if (file.isFile() && !file.delete()) throw new IOException("Não foi possível apagar "+file.getName());
    if (manifestFile().exists() && !manifestFile().delete()) throw new IOException("Não foi possível apagar a lista local.");
  }

  /**
   * commit writes synchronously, so the result and ackCommand survive a process death before the
   * next sync reports them.
   */
  private void finishCommand(String id, String status, String message) {
    try { JSONObject result=commandResult=new JSONObject().put("id",id).put("status",status).put("message",message==null?"Falha desconhecida":message); ackCommand=id; prefs.edit().putString("commandResult",result.toString()).commit(); } catch(Exception ignored){}
  }

  /**
   * Queues a play event with a unique eventId. At 2000 entries the oldest is dropped, and the
   * prefs lock coordinates with flushPlays.
   */
  private void recordPlay(String mediaId){ if(mediaId.isEmpty()) return; try{ JSONObject play=new JSONObject().put("mediaId",mediaId).put("eventId",UUID.randomUUID().toString()).put("playedAt",System.currentTimeMillis()); synchronized(prefs){ JSONArray queue=new JSONArray(prefs.getString("plays","[]")); if(queue.length()>=2000) queue.remove(0); queue.put(play); prefs.edit().putString("plays",queue.toString()).apply(); } }catch(Exception ignored){} }

  /**
   * Sends up to 50 queued plays, oldest first. An entry is removed only if it is still at the head
   * with the same eventId, so events queued meanwhile are kept. 403 and 404 count as handled, and
   * any other failure stops the flush with the queue intact.
   */
  private void flushPlays(){ for(int sent=0;sent<50;sent++){ try{ JSONObject next; synchronized(prefs){ JSONArray queue=new JSONArray(prefs.getString("plays","[]")); if(queue.length()==0) return; next=queue.getJSONObject(0); } try{post("/api/device/play",next);}catch(ApiError rejected){ if(rejected.status!=404&&rejected.status!=403) throw rejected; } synchronized(prefs){ JSONArray queue=new JSONArray(prefs.getString("plays","[]")); if(queue.length()>0&&queue.getJSONObject(0).optString("eventId").equals(next.optString("eventId"))){queue.remove(0);prefs.edit().putString("plays",queue.toString()).apply();} } }catch(Exception ignored){ break; } } }

  /**
   * Draws root into a bitmap at most 1280 wide, so 1920×1080 becomes 1280×720. The video layer is
   * copied separately and painted over the output's bounds, translated and rotated like stage. If
   * the video cannot be copied, the command fails.
   */
  private void capture(String id) {
    ui.post(() -> {
      try {
        int outputWidth = Math.min(1280, Math.max(1, root.getWidth()));
        int outputHeight = Math.max(1, root.getHeight() * outputWidth / Math.max(1, root.getWidth()));
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(outputWidth / (float) root.getWidth(), outputHeight / (float) root.getHeight());
        root.draw(canvas);
        boolean videoIsShown = message.getVisibility() != View.VISIBLE && image.getVisibility() != View.VISIBLE;
        boolean canCopyVideo = rotatedOutput || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (videoIsShown && canCopyVideo) {
          View output = videoOutput();
          Rect target = new Rect(output.getLeft(), output.getTop(), output.getRight(), output.getBottom());
          float rotation = stage.getRotation();
          float pivotX = stage.getPivotX(), pivotY = stage.getPivotY();
          int stageLeft = stage.getLeft(), stageTop = stage.getTop();
          copyVideoFrame(videoBitmap -> {
            if (videoBitmap == null) {
              bitmap.recycle();
              finishCommand(id, "failed", "Não foi possível copiar o vídeo exibido. Tente novamente.");
              return;
            }
            canvas.save();
            canvas.translate(stageLeft, stageTop);
            canvas.rotate(rotation, pivotX, pivotY);
            canvas.drawBitmap(videoBitmap, null, target, null);
            canvas.restore();
            videoBitmap.recycle();
            sendScreenshot(id, bitmap);
          });
          return;
        }
        sendScreenshot(id, bitmap);
      } catch (Exception error) { finishCommand(id, "failed", "Não foi possível capturar a tela: " + error.getMessage()); }
    });
  }

  /**
   * JPEG quality 75 is encoded on the UI thread and uploaded on the network thread; only a 200
   * response counts as received.
   */
  private void sendScreenshot(final String id, Bitmap bitmap) {
    ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output); bitmap.recycle();
    byte[] jpeg = output.toByteArray();
    network.execute(() -> { try {
      HttpURLConnection connection = connection("/api/device/screenshot", "POST");
      try { connection.setDoOutput(true); connection.setRequestProperty("Content-Type","image/jpeg"); connection.setFixedLengthStreamingMode(jpeg.length);
        try(OutputStream upload=connection.getOutputStream()){upload.write(jpeg);} if(connection.getResponseCode()!=200) throw new IOException("Servidor não recebeu a captura."); finishCommand(id,"succeeded","Captura recebida pelo painel."); }
      finally{connection.disconnect();}
    } catch(Exception error){finishCommand(id,"failed",error.getMessage());} });
  }

  /**
   * Tells AutoReturnService that system settings are being opened before leaving the activity; a
   * toast with directions is shown when the settings screen cannot open.
   */
  private void openStartupOptions() {
    AutoReturnService.allowSystemSettings(this);
    try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }
    catch (Exception missing) { Toast.makeText(this, "Abra as configurações da TV → Aplicativos → Telix para consultar as opções de inicialização e energia.", Toast.LENGTH_LONG).show(); }
  }

  /**
   * Shares dialogOpen with the settings dialog; onDismiss clears it together with startupSetup.
   */
  private void startupAuthorization(boolean forced) {
    if (dialogOpen) return;
    // Unless forced, show the guide only while autostart is on and the stored guide version is below
    // GUIDE_VERSION.
    if (!forced && (!prefs.getBoolean("autostart",true)||prefs.getInt("startupGuideVersion",0)>=StartupSetup.GUIDE_VERSION)) return;
    dialogOpen = true;
    startupSetup = new StartupSetup(this, () -> { dialogOpen = false; startupSetup = null; });
    startupSetup.show();
    if (resumed) AutoReturnService.activityShown(this);
  }

  /**
   * Tries the per-app overlay screen, then the general one, then falls back to a toast.
   */
  private void requestOverlay() {
    AutoReturnService.allowSystemSettings(this);
    try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); }
    catch (Exception missing) {
      try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
      catch (Exception againMissing) { Toast.makeText(this, "Abra Acesso especial → Sobrepor a outros apps → Telix nas configurações da TV.", Toast.LENGTH_LONG).show(); }
    }
  }

  /**
   * The positive button is rewired in onShow so a rejected address keeps the dialog open. Only
   * https with a host and no path, query, fragment or user info is accepted. A new server clears
   * the token, queued plays and manifest, and the next sync registers again.
   */
  private void settingsDialog() {
    if (dialogOpen) return;
    dialogOpen = true;
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(22), dp(10), dp(22), dp(10));
    EditText source = new EditText(this);
    // migrateServer maps the displayed form back to DEFAULT_SERVER, so saving it unchanged leaves
    // server as it is.
    source.setText(DEFAULT_SERVER.equals(server) ? "http://www.signage.example" : server);
    source.setTextSize(14); source.setSingleLine(); source.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    panel.addView(text("Endereço do painel", 15, Color.WHITE));
    panel.addView(source, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
    panel.addView(text("Áudio, automonitor, transição e tela ativa são configurados no painel.\nConteúdo em cache: " + (cacheSize() / 1048576) + " MB\nMenu ou seta para cima abre as configurações. Com sobreposição autorizada, o player retorna ao sair.", 13, Color.LTGRAY));
    panel.addView(button(Settings.canDrawOverlays(this) ? "Sobreposição: autorizada" : "Autorizar sobreposição a outros apps", this::requestOverlay));
    panel.addView(button("Atualizar aplicativo", () -> {
      if(settingsDialogRef!=null) settingsDialogRef.dismiss();
      startActivity(new Intent(this,AppUpdateActivity.class));
    }));
    panel.addView(button("Instalação guiada / abertura automática", () -> { if (settingsDialogRef != null) settingsDialogRef.dismiss(); ui.post(() -> startupAuthorization(true)); }));
    panel.addView(text("Inicialização ao ligar: "+(prefs.getBoolean("autostart",true)?"ativada":"desativada no painel"),13,Color.LTGRAY));
    panel.addView(button("Sair por 10 minutos (manutenção)", () -> { if (settingsDialogRef != null) settingsDialogRef.dismiss(); AutoReturnService.pauseForMaintenance(this); recreate(); }));
    panel.addView(button("Restaurar tela inicial original da TV", () -> { if (settingsDialogRef != null) settingsDialogRef.dismiss(); prefs.edit().putBoolean("showHomeRestore",true).commit(); AutoReturnService.pauseForMaintenance(this); recreate(); }));
    panel.addView(text("Aplicativo inicial: " + Startup.homeLabel(this) + "\n" + (Startup.isHome(this) ? "Telix confirmado como tela inicial." : "Telix ainda não confirmado como tela inicial."), 13, Color.LTGRAY));
    panel.addView(text(prefs.getString("startupStatus","Nenhum reinício registrado nesta versão."),12,Color.LTGRAY));
    panel.addView(button("Configurar como tela inicial", () -> { checkingHome = true; AutoReturnService.allowSystemSettings(this); try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); } catch (Exception missing) { Toast.makeText(this, "Esta TV não oferece a escolha de aplicativo inicial nesta tela.", Toast.LENGTH_LONG).show(); } }));
    panel.addView(text("A abertura após reinício depende das permissões do fabricante.\nEscolher como tela inicial melhora o funcionamento automático.", 12, Color.LTGRAY));
    ScrollView scroller = new ScrollView(this);
    scroller.addView(panel);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Telix · Configurações")
      .setView(scroller)
      .setNegativeButton("Voltar à reprodução", (shown, which) -> { })
      .setPositiveButton("Salvar endereço", null)
      .create();
    settingsDialogRef = dialog;
    dialog.setOnDismissListener(dismissed -> { dialogOpen = false; settingsDialogRef = null; });
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String supplied = migrateServer(source.getText().toString());
      try { URL candidate = new URL(supplied); if (!candidate.getProtocol().equals("https") || candidate.getHost().isEmpty() || !candidate.getPath().isEmpty() || candidate.getQuery()!=null || candidate.getRef()!=null || candidate.getUserInfo()!=null) throw new Exception(); }
      catch (Exception invalid) { source.setError("Use apenas https://seu-endereco, sem caminhos."); return; }
      if (!supplied.equals(server)) network.execute(() -> {
        server = supplied; token = ""; prefs.edit().putString("server", server).remove("token").remove("plays").apply(); manifestFile().delete();
        ui.post(() -> { releasePlayer(); ui.removeCallbacks(imageEnd); manifest = null; items = new JSONArray(); appliedSignature = ""; currentId = ""; if (!maintenanceMode) showMessage("Conectando ao novo painel", "Aguarde…", ""); });
      });
      dialog.dismiss();
    }));
    dialog.show();
    if (resumed) AutoReturnService.activityShown(this);
  }

  /**
   * Cannot be cancelled; Continue stores consent and the capture choice with commit, then
   * recreates the activity.
   */
  private void showPlayConsent(){
    dialogOpen = true;
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24),dp(10),dp(24),dp(10));
    panel.addView(text("O Telix conecta esta TV ao painel da sua empresa para exibir vídeos e imagens.\n\nAo continuar, serão enviados ao servidor Telix: identificador desta instalação, modelo e versão do Android, situação da conexão, armazenamento, falhas e registros dos conteúdos reproduzidos. Esses dados permitem vincular a TV, sincronizar a programação e mostrar os diagnósticos ao administrador da sua conta. A conexão usa HTTPS. Não coletamos câmera, microfone, contatos ou localização precisa.",16,Color.WHITE));
    CheckBox remoteScreenshot=new CheckBox(this);
    remoteScreenshot.setText("Permitir que o administrador solicite capturas da programação exibida no Telix (opcional)");
    remoteScreenshot.setChecked(false);
    panel.addView(remoteScreenshot);
    panel.addView(button("Ler política de privacidade", () -> openPlayLink("https://www.signage.example/privacidade")));
    ScrollView scroller=new ScrollView(this); scroller.addView(panel);
    new AlertDialog.Builder(this).setTitle("Telix · Privacidade e conexão").setView(scroller).setCancelable(false)
      .setNegativeButton("Sair",(dialog,which)->closeApp())
      .setPositiveButton("Continuar",(dialog,which)->{prefs.edit().putBoolean("playPrivacyAccepted",true).putBoolean("playRemoteCapture",remoteScreenshot.isChecked()).commit();dialogOpen=false;recreate();})
      .show();
  }
  private void openPlayLink(String url){ try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception missing){Toast.makeText(this,"Abra este endereço no seu celular: "+url,Toast.LENGTH_LONG).show();}}
  private void playSettingsDialog(){
    if(dialogOpen) return; dialogOpen=true;
    LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(24),dp(8),dp(24),dp(8));
    panel.addView(text("Telix · Google Play · 1.1.18\nÁudio, lista, transição e tela ativa são configurados no painel.\nEsta edição é atualizada pelo Google Play. O botão Voltar encerra o aplicativo.\nCache da programação: "+(cacheSize()/1048576)+" MB",15,Color.WHITE));
    // The checkbox persists each change immediately, without waiting for the dialog to close.
    CheckBox remoteScreenshot=new CheckBox(this); remoteScreenshot.setText("Permitir capturas remotas da programação"); remoteScreenshot.setChecked(prefs.getBoolean("playRemoteCapture",false)); remoteScreenshot.setOnCheckedChangeListener((button,checked)->prefs.edit().putBoolean("playRemoteCapture",checked).apply()); panel.addView(remoteScreenshot);
    panel.addView(button("Política de privacidade", () -> openPlayLink("https://www.signage.example/privacidade")));
    panel.addView(button("Ver atualizações no Google Play", () -> openPlayLink("market://details?id="+getPackageName())));
    ScrollView scroller=new ScrollView(this); scroller.addView(panel);
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Telix · Configurações").setView(scroller).setNegativeButton("Voltar à reprodução",(value,choice)->{}).setPositiveButton("Sair do Telix",(value,choice)->closeApp()).create();
    dialog.setOnDismissListener(value->dialogOpen=false); dialog.show();
  }

  /**
   * In maintenance mode a new intent restarts into playback once maintenance ended; otherwise it
   * may count as becoming visible.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); setIntent(intent);
    if (maintenanceMode && !AutoReturnService.maintenanceActive(this) && AutoReturnService.returnEnabled(this)) recreate();
    else if (resumed && !maintenanceMode && hasWindowFocus()) recordVisible();
  }

  /**
   * stopped is set before callbacks are removed, so work already running sees it and bails.
   */
  private void closeApp() {
    AutoReturnService.ensureRunning(this); AutoReturnService.activityHidden();
    stopped = true;
    ui.removeCallbacksAndMessages(null); releasePlayer(); network.shutdownNow(); telemetry.shutdownNow();
    finishAndRemoveTask();
  }
  @Override public void onBackPressed() { closeApp(); }

  /**
   * Back always closes the app; Menu or D-pad up opens settings.
   */
  @Override public boolean onKeyDown(int code, KeyEvent event) {
    if (code == KeyEvent.KEYCODE_BACK) { closeApp(); return true; }
    if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_DPAD_UP) { settingsDialog(); return true; }
    return super.onKeyDown(code, event);
  }

  /**
   * The boot-launch extra is removed after the first stamp, so lastBootVisibleAt is written only
   * once per launch.
   */
  private void recordVisible() {
    Startup.becameVisible(this);
    if (getIntent().getBooleanExtra("telixBootLaunch", false)) {
      prefs.edit().putLong("lastBootVisibleAt", System.currentTimeMillis()).apply();
      getIntent().removeExtra("telixBootLaunch");
    }
  }

  /**
   * Resetting lastAdvance and frameWaitStarted keeps time spent paused from counting as a freeze
   * or stall.
   */
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (maintenanceMode) { AutoReturnService.activityHidden(); maintenanceScreen.refresh(); return; }
    if (hasWindowFocus()) { AutoReturnService.activityShown(this); recordVisible(); } else AutoReturnService.ensureRunning(this);
    if (checkingHome) { checkingHome = false; Toast.makeText(this, Startup.isHome(this) ? "Telix confirmado como tela inicial." : "O Android ainda não confirmou o Telix como tela inicial.", Toast.LENGTH_LONG).show(); }
    lastAdvance=frameWaitStarted=SystemClock.elapsedRealtime();
    if (player != null) player.play();
    if(startupSetup!=null)startupSetup.refresh(); else startupAuthorization(false);
  }

  /**
   * Losing focus to one of this activity's dialogs is not reported as hidden.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!resumed || maintenanceMode) return;
    if (hasFocus) { AutoReturnService.activityShown(this); recordVisible(); }
    else if (!dialogOpen) AutoReturnService.activityHidden();
  }

  @Override protected void onPause() {
    super.onPause(); AutoReturnService.activityHidden(); resumed = false; if (player != null) player.pause();
  }

  /**
   * The SurfaceView path resets in surfaceDestroyed; the TextureView path starts a new frame
   * generation here instead.
   */
  @Override protected void onStop() {
    super.onStop(); if (rotatedOutput) resetVideoFrame();
  }

  /**
   * Same shutdown as closeApp, without finishing the task.
   */
  @Override protected void onDestroy() {
    stopped = true; ui.removeCallbacksAndMessages(null); releasePlayer(); network.shutdownNow(); telemetry.shutdownNow(); super.onDestroy();
  }

  /**
   * Subclasses IOException so generic handlers catch it too; status lets sync tell 401 and 410
   * apart and flushPlays ignore 403 and 404.
   */
  private static class ApiError extends IOException {
    int status; ApiError(int status, String message) { super(message); this.status = status; }
  }
}
