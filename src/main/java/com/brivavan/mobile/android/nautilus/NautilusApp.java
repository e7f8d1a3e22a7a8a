/*
 * Holds the app's process-wide state and wiring. onCreate stores the singleton, builds the
 * storage, bridge, notification and roster helpers, binds the media service, and registers with
 * EventBus and for network and power-save changes. Scripts reach the two web views as ClientEvent
 * or BifocalEvent posts, and the matching onEvent runs each one on the main-thread handler.
 * Network signals are debounced into onNetworkStateChanged, which sends a network:info message
 * only when the state differs from the last one sent. currentTitle and currentSession are kept in
 * step through setCurrentTitle and setCurrentSession and persisted in Preferences. Most methods
 * use fields that only onCreate creates, so they must not run before it.
 */
package com.brivavan.mobile.android.nautilus;

import app.bridge.AppLog;
import app.bridge.ErrorInfo;
import app.bridge.Preferences;
import app.bridge.SpeechBridge;
import app.bridge.StringAssetLoader;
import app.bridge.TimeFormats;

import app.offline.Roster;
import app.offline.RosterManager;
import app.offline.RosterResourceHandler;

import app.playback.SettingsObserver;

import app.reading.BookSession;

import app.web.PositionSyncHandler;
import app.web.ReaderWebView;
import app.web.WebViewCookieManager;

import app.webbridge.BifocalEvent;
import app.webbridge.ClientEvent;
import app.webbridge.ShellBridge;

import app.storage.RosterDatabase;
import app.storage.ScopedRecord;

import app.notification.NotificationController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NautilusApp extends Application {
    /**
     * Set once at the start of onCreate; getInstance returns null before that.
     */
    private static NautilusApp instance;
    /**
     * inBackground is read by powerSaveReceiver, initMediaSubscription and onNetworkStateChanged,
     * which skip web view work while it is true.
     */
    public boolean initialized = false, inBackground = false, oauthTabOpen = false;
    public RosterManager clientState;
    public RosterResourceHandler offlineStore;
    /**
     * Null until the binding connects, so code that uses it first checks for null or runs inside a
     * catch.
     */
    public NautilusMediaLibraryService mediaService;
    public RosterDatabase contentStore;
    public ShellBridge clientBridge;
    public NotificationController notificationController;
    /**
     * A PositionSyncHandler on the main looper: network changes call flushPending on it with the
     * new reachability, and scheduleMediaPause posts work to it.
     */
    public PositionSyncHandler mainHandler;
    private WebViewCookieManager cookieManager;
    private Vibrator vibrator;
    /**
     * Retry state for retryOnLoadError, shared by every target. Each retry waits retryDelayMs ×
     * retryCount, measured before the count is raised: 0 ms, then 500, 1000 and 1500 ms, and that
     * fourth run pushes the count to 4, above maxRetries, so the fallback runs.
     */
    int retryCount = 0, maxRetries = 3, retryDelayMs = 500;
    public int safeInsetTop = 0, safeInsetBottom = 0, safeInsetLeft = 0, safeInsetRight = 0;
    /**
     * sentryChip is cached after the first successful read in getSentryChip, and clearSentryChip
     * forces a re-read. installId caches the value getInstallId stores in Preferences.
     */
    private String sentryChip = null, installId = null;
    /**
     * The last network:info JSON sent. onNetworkStateChanged compares its string form with a new
     * build to skip duplicates.
     */
    private JSONObject lastNetworkInfo = null;
    private ConnectivityManager connectivityManager;
    public TitleMetadata currentTitle;
    public BookSession currentSession;
    public SpeechBridge speechBridge;
    /**
     * Filled from the client's title:list:playable replies in handleClientMessage. The find and
     * search methods read its current value.
     */
    public MutableLiveData<List<TitleMetadata>> playableTitles = new MutableLiveData<>();
    /**
     * A media key held until the media service connects. onServiceConnected delivers it and clears
     * it.
     */
    public KeyEvent pendingKeyEvent = null;
    /**
     * networkDebounceMs is the delay before each network signal triggers refreshRunnable.
     */
    private int networkDebounceMs = 500, requestCode = 2728348;
    /**
     * Mirrors the reachable flag of the last network change; isOnline returns it.
     */
    private boolean online = false;
    /**
     * The main view loads the shell URL for the client and receives ClientEvent scripts. The
     * background view starts blank, loads bifocal titles and receives BifocalEvent scripts.
     */
    private ReaderWebView mainWebView, backgroundWebView;
    /**
     * Uses the looper of the thread that builds the Application, the main thread in a normal
     * process. WebView calls and retries are posted here.
     */
    public Handler handler = new Handler();
    /**
     * One shared Runnable for every network signal. postDelayed does not drop earlier posts, so
     * several runs can follow one change. Repeat runs are harmless because
     * onNetworkStateChanged(false) acts only when the built JSON differs from lastNetworkInfo.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            onNetworkStateChanged(false);
        }
    };
    /**
     * Used only below Android P, where onCreate registers it for connectivity and device-idle
     * broadcasts.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handler.postDelayed(refreshRunnable, networkDebounceMs);
        }
    };
    /**
     * On a power-save mode change, resends platform traits to both the client and bifocal pages,
     * unless the app is in the background.
     */
    private BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!inBackground) {
                clientBridge.sendPlatformTraits(null, "client", null);
                clientBridge.sendPlatformTraits(null, "bifocal", null);
            }
        }
    };

    /**
     * Always true, so both onEvent handlers log every script they forward.
     */
    public static boolean isLoggingEnabled() {
        return true;
    }

    /**
     * The binder cast only works when the service runs in this process and returns its
     * LocalBinder.
     */
    private ServiceConnection mediaServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.log( 0, "MediaService connected");
            NautilusMediaLibraryService.LocalBinder binder = (NautilusMediaLibraryService.LocalBinder)service;
            mediaService = binder.getService();
            // A key event that arrived before the service existed is replayed once here.
            if (pendingKeyEvent != null) {
                mediaService.onMediaKeyEvent(pendingKeyEvent);
                pendingKeyEvent = null;
            }
        }
        // Only logs; mediaService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            AppLog.log( 0, "MediaService disconnected");
        }
    };

    /**
     * Sends a pause key only when the service reports that the named title is the one playing.
     */
    public void pauseMediaIfMatching(String titleName) {
        if (mediaService != null) {
            if (mediaService.isCurrentlyPlaying(titleName)) {
                mediaService.onMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            }
        }
    }

    /**
     * Pauses whatever audio is prepared, whichever title it belongs to. scheduleMediaPause runs
     * this on the main looper.
     */
    private void pauseMedia() {
        if (mediaService != null) {
            if (mediaService.isAudioPrepared()) {
                mediaService.onMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            }
        }
    }

    /**
     * Asks the client page to keep sending its playable title list. The replies arrive in
     * handleClientMessage as title:list:playable.
     */
    private void subscribeToPlayableTitles() {
        try {
            JSONObject args = new JSONObject();
            args.put("name", "title:list:playable");
            args.put("subscribe", true);
            args.put("dest", "client");
            clientBridge.sendMessage(args);
        } catch (JSONException ex) {
            AppLog.logError(7006, ex);
        }
    }

    /**
     * Clears roster files written by older builds, based on the version code saved in Preferences.
     * It then saves the current version, so each step runs only until a start that passes it.
     */
    private void runVersionMigrations() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Long lastVersion = Preferences.getVersion(this);
            // versionCode is the only choice below API 28 (P); from P on, getLongVersionCode
            // returns the full long code.
            Long currentVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ?
                    (long) pInfo.versionCode : pInfo.getLongVersionCode();
            List<Roster> rosters;
            // Runs whether or not there is a network. Example: a saved version of 100000 deletes
            // the dewey rosters' files; 108000 or higher skips this step.
            if (lastVersion < 108000) {
                // Migrate the dewey rosters stored by older builds.
                rosters = instance.contentStore.queryRostersByGroup("dewey", true);
                if (rosters != null) {
                    for (Roster roster: rosters) {
                        roster.deleteFiles(instance);
                    }
                }
            }
            // Needs a connection. Example: saved 110000 and offline, so this step is skipped and,
            // under the rule below, 110000 stays saved, so the next start tries again.
            if (lastVersion < 118000 && this.isNetworkConnected()) {
                // Migrate the title-map rosters stored by older builds.
                rosters = instance.contentStore.queryRostersByGroup("title-map", true);
                if (rosters != null) {
                    for (Roster roster: rosters) {
                        roster.deleteFiles(instance);
                    }
                }
            }
            // Offline, the title-map migration waits, and so does the version, until a start that is online.
            if (lastVersion >= 118000 || this.isNetworkConnected()) {
                Preferences.setVersion(this, currentVersion);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public static NautilusApp getInstance() { return instance; }
    public boolean isMediaPlaying() { return mediaService != null && mediaService.isPlaying(); }

    /**
     * Base64 lets loadData take the markup as it is, without percent-escaping characters such as #
     * and %. A missing asset is only logged and leaves the view unchanged.
     */
    public void loadHtmlAsset(WebView target, String assetName) {
        String html = StringAssetLoader.loadAsset(assetName);
        if (html != null) {
            String html64 = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            target.loadData(html64, "text/html; charset=utf-8", "base64");
        } else {
            AppLog.log(7003, assetName);
        }
    }

    /**
     * Runs on the bridge's event executor. It rebuilds a session from the saved book URL, and
     * setCurrentSession ignores it unless it has a bankScope. Nothing happens when no URL is
     * saved.
     */
    public void restoreLastSession() {
        clientBridge.eventExecutor.execute(new Runnable() {
            public void run() {
                NautilusApp app = NautilusApp.getInstance();
                String lastUrl = Preferences.getBookUrl(app);
                if (lastUrl != null) {
                    setCurrentSession( new BookSession(lastUrl));
                }
            }
        });
    }

    /**
     * On the event executor: fills currentTitle from Preferences if needed and restores the
     * session when it is missing or unavailable. For an audiobook it then prepares the media
     * service with the SHELL type, or sends an error event if the session is unavailable.
     */
    public void refreshMediaServiceState() {
        clientBridge.eventExecutor.execute(new Runnable() {
            public void run() {
                try {
                    NautilusApp app = NautilusApp.getInstance();
                    if (currentTitle == null) {
                        currentTitle = Preferences.getTitleMetadata(app);
                    }
                    if (currentTitle != null) {
                        if (currentSession == null || !currentSession.isAvailable()) {
                            // This only queues another task, so the currentSession checked below
                            // may still be the previous one in this run.
                            restoreLastSession();
                        }
                    }
                    if (currentSession != null && currentSession.isAudiobook()) {
                        if (app.mediaService != null) {
                            if (currentSession.isAvailable()) {
                                mediaService.prepare(currentSession, NautilusMediaLibraryService.MediaType.SHELL);
                            } else {
                                mediaService.sendAudioProxyEvent("error");
                            }
                        }
                    }
                } catch (Throwable ex) {
                    AppLog.logError(7013, ex);
                }
            }
        });
    }


    /**
     * Retries a failed page load, but only if the view is still on the failing page. That means
     * its URL is null, starts with retryUrl, is a data: page such as the retrying page, or is
     * about:blank, or retryUrl contains error. Otherwise the view has moved on and the error is
     * ignored.
     */
    public void retryOnLoadError(String target, WebView targetView, ErrorInfo error, String retryUrl) {
        String url = targetView.getUrl();
        if (url == null || url.startsWith(retryUrl) || url.startsWith("data:") || url.equals("about:blank") || retryUrl.contains("error")) {
            // Shows the retrying page first. Its data: URL keeps later errors from this view
            // passing the check above.
            loadHtmlAsset(targetView, "retrying.html");
            // Posts use this object as the token, so removing them first cancels any earlier retry
            // that is still waiting and leaves one pending.
            handler.removeCallbacksAndMessages(this);
            handler.postAtTime(new Runnable() {
                public void run() {
                    retryCount += 1;
                    // For the client view, a null retryUrl falls back to the shell URL. Past
                    // maxRetries it shows the troubleshooting page, resets the count and logs
                    // connectivity, client roster, error and cache path.
                    if (target.equals("client")) {
                        if (retryCount <= maxRetries && retryUrl != null) {
                            targetView.loadUrl(retryUrl);
                        } else if (retryCount <= maxRetries) {
                            targetView.loadUrl(getString(R.string.shell_url));
                        } else {
                            retryCount = 0;
                            loadHtmlAsset(targetView, "troubleshooting.html");
                            Boolean connected = instance.isNetworkConnected();
                            String client = clientState.describeClientRoster();
                            String errInfo = error != null ? error.toString() : "";
                            AppLog.log(4016,
                                String.format("Troubleshooting displayed. Connected: %s; Client: %s; Error: %s; URL: %s; cachePath: %s", connected, client, errInfo, retryUrl, clientState.responseDirPath()));
                        }
                    } else {
                        // Other targets retry only with a URL. Past maxRetries, or with none, they
                        // reset the count and report a view failure to the client.
                        if (retryCount <= maxRetries && retryUrl != null) {
                            targetView.loadUrl(retryUrl);
                        } else {
                            retryCount = 0;
                            reportViewFailure(target, error, retryUrl);
                        }
                    }
                }
            }, this, android.os.SystemClock.uptimeMillis() + retryDelayMs * retryCount);
        }
    }

    /**
     * Stamps dest as client, then posts to EventBus, where onEvent(ClientEvent) forwards the
     * script to the main view. A null event is ignored; a JSON failure drops it silently.
     */
    public void postClientEvent(JSONObject event) {
        if (event != null) {
            try {
                event.put("dest", "client");
                EventBus.getDefault().post(new ClientEvent(event));
            } catch (JSONException ex) {
                // nothing to do - will ignore failure
            }
        }
    }

    /**
     * Posted to the handler so the WebView is touched on the main thread. It does nothing if the
     * main view was never created.
     */
    public void resetMainWebView() {
        handler.post(new Runnable() {
            public void run() {
                if (mainWebView != null) {
                    mainWebView.loadUrl(getString(R.string.shell_url));
                }
            }
        });
    }

    /**
     * Shows the web views unless in the background. It subscribes to playable titles at once if
     * the bridge reports ready, otherwise after 3000 ms. Errors are only printed.
     */
    public void initMediaSubscription() {
        try {
            if (!instance.inBackground) {
                instance.showWebViews();
            }
            int initWaitTime = instance.clientBridge.getReady() ? 0 : 3000;
            handler.postDelayed(() -> {
                subscribeToPlayableTitles();
            }, initWaitTime);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void clearSentryChip() {
        sentryChip = null;
    }

    /**
     * Creates either view without a host activity if it does not exist yet, then signals VISIBLE
     * window visibility to each one.
     */
    public void showWebViews() {
        // bring main and background views onscreen
        if (mainWebView == null) {
            createMainWebView(null, null, false);
        }
        mainWebView.dispatchWindowVisibilityChanged(View.VISIBLE);

        if (backgroundWebView == null) {
            createBackgroundWebView(null, null, false);
        }
        backgroundWebView.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * Rebuilds the network info and acts only if force is set, nothing was sent yet, or the JSON
     * text changed. Example: two wifi callbacks with the same state give equal strings, so the
     * second does nothing.
     */
    public void onNetworkStateChanged(boolean force) {
        try {
            JSONObject msg = buildNetworkInfo();
            if (force || lastNetworkInfo == null || !lastNetworkInfo.toString().equals(msg.toString())) {
                if (!inBackground) {
                    // Views are ensured first, so the network:info script has a main view to run
                    // in.
                    showWebViews();
                }
                lastNetworkInfo = msg;
                // Called directly rather than through EventBus, so the script is queued on the
                // handler before this method returns.
                onEvent(new ClientEvent(msg));
                AppLog.log( 2, String.format("[NETWORK] connection: %s, reachable: %s, metered: %s", msg.opt("connection"), msg.optBoolean("reachable"), msg.optBoolean("metered")));

                // Defaults to true, so if buildNetworkInfo failed before adding reachable, the app
                // treats itself as online.
                boolean reachable = msg.optBoolean("reachable", true);
                online = reachable;
                mainHandler.flushPending(reachable);

                if (reachable) {
                    // A session with no title yet was restored while offline; once reachable,
                    // restoring again gives it another chance to load.
                    if (instance.currentSession != null) {
                        if (instance.currentSession.title == null) {
                            // deferred session restore
                            instance.restoreLastSession();
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            AppLog.logError(4001, ex);
        }
    }

    /**
     * Sends <target>:view:failure to the client, such as bifocal:view:failure. It adds the status
     * only when the code is above zero, plus exception name, reason and URL when present.
     * accumulate on a fresh object stores single values. Any failure is swallowed.
     */
    public void reportViewFailure(String target, ErrorInfo error, String url) {
        try {
            JSONObject report = new JSONObject();
            String eventName = String.format("%s:view:failure", target);
            report.accumulate("name", eventName);
            report.accumulate("dest", "client");
            if (error != null) {
                if (error.getCode() > 0) {
                    report.accumulate("httpStatusCode", error.getCode());
                }
                if (error.getExceptionName() != null) {
                    report.accumulate("exceptionCode", error.getExceptionName());
                }
                report.accumulate("reason", error.getDescription());
            }
            if (url != null) {
                report.accumulate("url", url);
            }
            EventBus.getDefault().post(new ClientEvent(report));
            AppLog.log( 4005, String.format("%s | status: %s | type: %s | reason: %s | url: %s", eventName, error != null ? error.getCode() : null, error != null ? error.getExceptionName() : null, error != null ? error.getDescription() : null, url));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sessions without a bankScope are ignored and change nothing. A session with the same
     * bankScope as the current one keeps its spine index and mark index, so reopening the same
     * book keeps the reading position. The openbook URL is then saved so the session can be
     * restored.
     */
    public void setCurrentSession(BookSession session) {
        if (session.bankScope != null) {
            if (currentSession != null && currentSession.bankScope != null && currentSession.bankScope.equals(session.bankScope)) {
                // preserve positions
                session.currentSpineIndex = currentSession.currentSpineIndex;
                session.markIndex = currentSession.markIndex;
            }
            currentSession = session;
            Preferences.setBookUrl(instance, currentSession.getOpenbookUrl());
            if (currentTitle == null && currentSession.isAudiobook()) {
                // search for and set title
                String[] parts = session.getOpenbookUrl().split("\\?");
                TitleMetadata match = findTitleByKey(parts[0]);
                if (match != null) {
                    setCurrentTitle(match);
                }
            }
            // Links the session to the current title as its open book, but only when their titles
            // match and none is linked yet.
            if (currentTitle != null) {
                if (currentTitle.title.equals(currentSession.title)) {
                    if (currentTitle.openBook == null) {
                        currentTitle.openBook = currentSession;
                    }
                }
            }
            instance.updateAppWidgets();
        }
    }

    /**
     * A title counts as valid only when it has a non-empty format. A valid title is persisted and
     * paired with its open book or the matching current session. Anything else clears the title,
     * session and both saved values, then pauses media.
     */
    public void setCurrentTitle(TitleMetadata title) {
        if (title != null && title.format != null && !title.format.isEmpty()) {
            if (currentTitle != null) {
                // A different cover URL is taken as a different title, so audio from the previous
                // one is paused.
                if (!title.coverUrl.equals(currentTitle.getCoverUrl())) {
                    scheduleMediaPause();
                }
            }
            Preferences.setTitleMetadata(this, title);
            currentTitle = title;
            if (currentTitle.openBook != null) {
                setCurrentSession(currentTitle.openBook);
            } else if (currentSession != null && currentSession.title.equals(currentTitle.title)) {
                currentTitle.openBook = currentSession;
            }
            updateAppWidgets();
        } else {
            currentTitle = null;
            currentSession = null;
            Preferences.setTitleMetadata(this, null);
            Preferences.setBookUrl(this, null);
            scheduleMediaPause();
        }
    }

    /**
     * Shows the message followed by the app name, as "msg: name".
     */
    public void showToast(String msg) {
        Toast t = Toast.makeText(this, String.format("%s: %s", msg, getString(R.string.shell_name)), Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * Builds a dialog from the SSL error: a message chosen from the primary error, with host,
     * certificate subject, issuer and validity dates. Proceed tells the handler to continue the
     * load. Cancel cancels it and moves the view two history entries back. The error is reported
     * through AppLog once the dialog shows.
     */
    public void showSslErrorDialog(Activity context, WebView parentWebView, SslErrorHandler handler, SslError error) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SslDialogTheme);
            builder.setIcon(R.drawable.ic_logo_icon);
            builder.setTitle(R.string.dialog_ssl_title);
            builder.setMessage(R.string.dialog_ssl_message);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ssl_dialog, null);
            builder.setView(layout);

            String message = getString(R.string.ssl_other);
            String commonName = "";
            String issuer = "";
            String notBefore = "";
            String notAfter = "";

            if (error != null) {
                try {
                    // Errors not listed keep the general ssl_other text. Not-yet-valid and
                    // date-invalid share one string.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = getString(R.string.ssl_untrusted);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = getString(R.string.ssl_idmismatch);
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = getString(R.string.ssl_date_invalid);
                            break;
                        case SslError.SSL_EXPIRED:
                            message = getString(R.string.ssl_expired);
                            break;
                        case SslError.SSL_DATE_INVALID:
                            message = getString(R.string.ssl_date_invalid);
                            break;
                    }

                    commonName = error.getCertificate().getIssuedTo().getCName();
                    issuer = String.format("%s (%s)", error.getCertificate().getIssuedBy().getOName(), error.getCertificate().getIssuedBy().getCName());
                    notBefore = TimeFormats.formatIsoDateTime((error.getCertificate().getValidNotBeforeDate()));
                    notAfter = TimeFormats.formatIsoDateTime((error.getCertificate().getValidNotAfterDate()));
                } catch (Throwable ex) {
                    // show whatever certificate details could be read
                }
            }

            ((TextView)layout.findViewById(R.id.ssl_message)).setText(message);
            ((TextView)layout.findViewById(R.id.ssl_host)).setText(String.format("%s %s", getString(R.string.ssl_text_host), error.getUrl()));
            ((TextView)layout.findViewById(R.id.ssl_common_name)).setText(String.format("%s %s", getString(R.string.ssl_text_common_name), commonName));
            ((TextView)layout.findViewById(R.id.ssl_issuer)).setText(String.format("%s %s", getString(R.string.ssl_text_issuer), issuer));
            ((TextView)layout.findViewById(R.id.ssl_dates)).setText(String.format("%s %s - %s", getString(R.string.ssl_text_valid), notBefore, notAfter));

            // Null checks let the dialog work when there is no handler to answer.
            builder.setNegativeButton(R.string.dialog_ssl_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.cancel();
                    }
                    parentWebView.goBackOrForward(-2);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.dialog_ssl_proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.proceed();
                    }
                    dialog.dismiss();
                }
            });

            // Dismissing with back only stops the page load.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    parentWebView.stopLoading();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            AppLog.reportSslError( error.getUrl(), message, commonName, issuer, notBefore, notAfter);
        } catch (Throwable ex) {
            AppLog.logError(4003, ex);
        }
    }

    /**
     * Broadcasts an update to the widget provider only if at least one widget is placed. The
     * explicit class means only that provider receives it.
     */
    public void updateAppWidgets() {
        ComponentName thisWidget = new ComponentName(this, NautilusAppWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent updateWidgetIntent = new Intent("com.brivavan.widget.update");
            updateWidgetIntent.setClass(this, NautilusAppWidgetProvider.class);
            sendBroadcast(updateWidgetIntent);
        }
    }

    /**
     * Maps a haptic request to a pattern of alternating off and on times in milliseconds. Example:
     * notify:success waits 0, buzzes 25, pauses 80, buzzes 25. A repeat index of -1 plays it once.
     * Unknown types, or a device without a vibrator, do nothing.
     */
    public void performHaptic(String requestType) {
        if (requestType != null && vibrator != null && vibrator.hasVibrator()) {
            long[] pulses = null;
            switch(requestType) {
                case "haptic:impact:light" :
                    pulses = new long[]{0, 25};
                    break;
                case "haptic:impact:medium" :
                    pulses = new long[]{0, 50};
                    break;
                case "haptic:impact:hard" :
                    pulses = new long[]{0, 100};
                    break;
                case "haptic:notify:success" :
                    pulses = new long[]{0, 25, 80, 25};
                    break;
                case "haptic:notify:warning" :
                    pulses = new long[]{0, 25, 120, 100};
                    break;
                case "haptic:notify:error" :
                    pulses = new long[]{0, 100, 120, 100};
                    break;
            }
            if (pulses != null) {
                // Below API 26 (O) only the deprecated pattern call exists; from O on, the pattern
                // is wrapped in a VibrationEffect.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    vibrator.vibrate(pulses, -1);
                } else {
                    VibrationEffect amplitude = VibrationEffect.createWaveform(pulses, -1);
                    vibrator.vibrate(amplitude);
                }
            }
        }
    }

    /**
     * Only acts once the main view exists. On the main thread it clears the WebView cache, disk
     * files included, then removes all cookies asynchronously. clearAll only decides whether the
     * confirmation toast shows when cookie removal finishes.
     */
    public void clearWebData(boolean clearAll) {
      if (mainWebView != null) {
        handler.post(new Runnable() {
            public void run() {
              mainWebView.clearCache(true);
              CookieManager mgr = CookieManager.getInstance();
              mgr.removeAllCookies(new android.webkit.ValueCallback<Boolean>() {
                public void onReceiveValue(Boolean result) {
                    if (clearAll) {
                        NautilusApp.this.showToast(getString(R.string.settings_menu_title_data_cleared));
                    }
                }
              });
            }
        });
      }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The service arrives later through
     * mediaServiceConnection, so mediaService can still be null right after this call.
     */
    public void bindMediaService() {
        if (mediaService == null) {
            Intent service = new Intent();
            service.setClass(this, NautilusMediaLibraryService.class);
            bindService(service, mediaServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Posts the pause to the main looper, so callers on any thread can request it.
     */
    public void scheduleMediaPause() {
        mainHandler.post(() -> {
            pauseMedia();
        });
    }

    /**
     * Returns an empty string if the package info cannot be read.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Throwable ex) {
            // nothing to do
        }
        return versionName;
    }

    /**
     * Reads the stored install id, or creates a random UUID once and saves it, so the id stays the
     * same across starts. On an error it is reported and the last cached value, possibly null, is
     * returned.
     */
    public String getInstallId() {
        try {
            installId = Preferences.getEcid(this);
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                Preferences.setEcid( this, installId);
            }
        } catch (Throwable ex) {
            AppLog.reportException( null, ex);
        }
        return installId;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Reads the first record for the bridge's app scope from the content store and caches its
     * sentry.chip value. With no records, get(0) throws; the error is reported and the current
     * value, possibly null, is returned.
     */
    public String getSentryChip() {
        try {
            if (TextUtils.isEmpty(sentryChip)) {
                ScopedRecord record = this.contentStore.queryRecords(this.clientBridge.appScope, "sentry.chip").get(0);
                sentryChip = (String) record.values.get("sentry.chip");
            }
        } catch (Throwable ex) {
            AppLog.reportException(null, ex);
        }
        return sentryChip;
    }

    /**
     * The order matters. instance is set first because helpers and later steps call getInstance.
     * The stores, bridge and handlers exist before any callback that uses them is registered.
     * State restore and migrations run last, once contentStore and clientBridge exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Route uncaught exceptions to the app log, then on to the handler that was there before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                AppLog.logError(900, ex);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        });
        // The install id is the crash reporting user id, so every report from this install shares
        // one id.
        FirebaseCrashlytics.getInstance().setUserId(getInstallId());

        // Created before the network callbacks, because onNetworkStateChanged calls flushPending
        // on it.
        mainHandler = new PositionSyncHandler(Looper.getMainLooper());
        contentStore = new RosterDatabase(this);
        clientBridge = new ShellBridge(this);
        notificationController = new NotificationController(this);
        clientState = new RosterManager(this);
        offlineStore = new RosterResourceHandler(this);
        vibrator = (Vibrator)getSystemService( VIBRATOR_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        bindMediaService();

        // Registers the two onEvent subscribers, so scripts posted as ClientEvent or BifocalEvent
        // reach the web views.
        EventBus.getDefault().register(this);

        SettingsObserver observer = new SettingsObserver(this, new Handler(Looper.getMainLooper()));
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
        // WebView cookies are accepted. The default java.net CookieHandler is set to an accept-all
        // WebViewCookieManager, which HttpURLConnection uses, so openBifocalTitle can flush
        // cookies through it.
        CookieManager android_cookie_mgr = CookieManager.getInstance();
        android_cookie_mgr.setAcceptCookie(true);
        cookieManager = new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            // From P on, changes to the default network arrive on handler, and each one schedules
            // the debounced refresh.
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    handler.postDelayed(refreshRunnable, networkDebounceMs);
                }
                @Override
                public void onLost(Network network) {
                    handler.postDelayed(refreshRunnable, networkDebounceMs);
                }
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    handler.postDelayed(refreshRunnable, networkDebounceMs);
                }
            }, handler);
        } else {
            // Below P, connectivity broadcasts and device-idle changes both trigger the same
            // debounced refresh.
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            ContextCompat.registerReceiver(this, connectivityReceiver, connectivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        IntentFilter psFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        ContextCompat.registerReceiver(this, powerSaveReceiver, psFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Restore previous state.
        currentTitle = Preferences.getTitleMetadata(NautilusApp.getInstance());
        restoreLastSession();
        runVersionMigrations();
        clientBridge.cleanRoster();
        AppLog.logAppStarted(clientState.describeClientRoster());
    }

    /**
     * Forwards bifocal scripts to the background view on the main thread. A script is dropped if
     * it is null or the view does not exist yet.
     */
    @Subscribe
    public void onEvent(BifocalEvent e) {
        if (e != null && e.getDestination().equals("bifocal")) {
            final String script = e.getScript();
            if (isLoggingEnabled()) {
                Log.i("nautilus", "APP BIFOCAL SEND: " + script);
            }
            if (script != null && backgroundWebView != null) {
                handler.post(new Runnable() {
                    public void run() {
                        backgroundWebView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    /**
     * Builds the network:info message for the client. reachable starts from the legacy active
     * network's connected state. On P and later it is replaced by whether the network has
     * internet, and a captive portal makes it false. Example: hotel wifi behind a portal gives
     * reachable false, and the connection name is left out.
     */
    @SuppressWarnings("deprecation")
    public JSONObject buildNetworkInfo() {
        JSONObject json = new JSONObject();
        connectivityManager.getActiveNetworkInfo();
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean reachable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        boolean metered = connectivityManager.isActiveNetworkMetered();
        try {
            int nameId = R.string.shell_network_connected;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities( activeNetwork);
                reachable = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (capabilities != null) {
                    // a captive portal is not treated as reachable
                    if (capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        reachable = false;
                    }
                    // The transport is checked in this order, so a VPN running over wifi is named
                    // wifi.
                    if (capabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI))
                        nameId = R.string.shell_network_wifi;
                    else if (capabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR))
                        nameId = R.string.shell_network_cellular;
                    else if (capabilities.hasTransport( NetworkCapabilities.TRANSPORT_BLUETOOTH))
                            nameId = R.string.shell_network_bluetooth;
                    else if (capabilities.hasTransport( NetworkCapabilities.TRANSPORT_ETHERNET))
                            nameId = R.string.shell_network_ethernet;
                    else if (capabilities.hasTransport( NetworkCapabilities.TRANSPORT_VPN))
                            nameId = R.string.shell_network_vpn;
                }
            }
            // If no transport matched, or below P, the legacy network type picks the name. With no
            // active network, TYPE_DUMMY falls to default and the generic connected name stays.
            if (nameId == R.string.shell_network_connected) {
                int connectionType = activeNetworkInfo != null ? activeNetworkInfo.getType() : ConnectivityManager.TYPE_DUMMY;
                switch (connectionType) {
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        nameId = R.string.shell_network_bluetooth;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        nameId = R.string.shell_network_ethernet;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        nameId = R.string.shell_network_cellular;
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        nameId = R.string.shell_network_vpn;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        nameId = R.string.shell_network_wifi;
                        break;
                    case ConnectivityManager.TYPE_WIMAX:
                        nameId = R.string.shell_network_wimax;
                        break;
                    default:
                        break;
                }
            }

            String connectionName = getString( nameId);
            json.accumulate("name", "network:info");
            json.accumulate("dest", "client");
            json.accumulate("reachable", reachable);
            json.accumulate("metered", metered);
            if (reachable) {
                json.accumulate("connection", connectionName);
            }
        } catch (Throwable ex) {
            AppLog.logError(4006, ex);
        }
        return json;
    }

    /**
     * Linear search in list order. Returns null when nothing matches or the list has not arrived
     * yet.
     */
    public TitleMetadata findTitleById(String titleId) {
        if (playableTitles.getValue() != null) {
            for (TitleMetadata title : playableTitles.getValue()) {
                if (title.titleId.equals(titleId)) {
                    return title;
                }
            }
        }
        return null;
    }
    /**
     * Matches the whole openbook path, so callers must strip any query first, as setCurrentSession
     * does.
     */
    public TitleMetadata findTitleByKey(String openbookPath) {
        if (playableTitles.getValue() != null) {
            for (TitleMetadata title : playableTitles.getValue()) {
                if (title.openbookPath.equals(openbookPath)) {
                    return title;
                }
            }
        }
        return null;
    }
    /**
     * For the artist type it matches creator, otherwise the title, as a case-insensitive substring
     * using Locale.US; the first title in list order wins. Example: moby matches Moby Dick.
     */
    public TitleMetadata searchTitle(String type, String text) {
        if (playableTitles.getValue() != null && text != null) {
            for (TitleMetadata title : playableTitles.getValue()) {
                if (TextUtils.equals(type, MediaStore.EXTRA_MEDIA_ARTIST)) {
                    if (title.creator != null && title.creator.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
                        return title;
                    }
                } else if (title.title != null && title.title.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
                    return title;
                }
            }
        }
        return null;
    }
    /**
     * Empty string before the main view exists.
     */
    public String getUserAgent() { return mainWebView != null ? mainWebView.getUserAgent() : ""; }

    /**
     * Reuses the main view unless freshStart is set; a fresh start destroys the old one and loads
     * the shell URL again. The view is always detached from its previous host, then attached to
     * parent if given. Otherwise it stays detached, as showWebViews uses it.
     */
    public ReaderWebView createMainWebView(Activity parent, View owner, boolean freshStart) {
        if (mainWebView == null || freshStart) {
            if (mainWebView != null) {
                mainWebView.destroy();
            }
            mainWebView = new ReaderWebView(this, false);
            mainWebView.loadUrl(getString(R.string.shell_url));
        }
        mainWebView.detach();
        if (parent != null) {
            mainWebView.setHostActivity(parent, owner);
        }
        return mainWebView;
    }

    /**
     * Works like createMainWebView, but a new background view starts on about:blank until
     * openBifocalTitle loads a title.
     */
    public ReaderWebView createBackgroundWebView(Activity parent, View owner, boolean freshStart) {
        if (backgroundWebView == null || freshStart) {
            if (backgroundWebView != null) {
                backgroundWebView.destroy();
            }
            backgroundWebView = new ReaderWebView(this, true);
            backgroundWebView.loadUrl("about:blank");
        }
        backgroundWebView.detach();
        if (parent != null) {
            backgroundWebView.setHostActivity(parent, owner);
        }
        return backgroundWebView;
    }

    /**
     * Opens a bifocal title in the background view. It keeps the current session when it is for
     * the same base URL and is unexpired, error-free and free of a query. Otherwise it stops any
     * prepared audio, creates and stores a new session, flushes cookies, and then either reports
     * the error or prepares audio.
     */
    public void openBifocalTitle(JSONObject args) {
        if (backgroundWebView != null && args != null) {
            String url = args.optString("url");
            String openbookUrl = args.optString("openbookURL");
            boolean reload = args.optBoolean("reload", false);
            // The session this call opens or keeps: setCurrentSession keeps the last one when an openbook fails.
            BookSession session = currentSession;
            if (url != null && openbookUrl != null) {
                // A new session is built when reload is requested, when no usable session exists,
                // when the base URL differs, or when the current one is expired, has an error, or
                // its openbook URL has a query.
                if (reload || currentSession == null || currentSession.getBaseUrl() == null || !currentSession.getBaseUrl().equals(url) || currentSession.isExpired() || currentSession.getLastError() != null || currentSession.getOpenbookUrl().contains("?")) {
                    bindMediaService();
                    if (mediaService != null && mediaService.isAudioPrepared()) {
                        mediaService.handleStop(null);  // stop if necessary
                    }
                    session = new BookSession(url, openbookUrl);
                    setCurrentSession(session);
                    cookieManager.flushCookies();
                    if (session != null) {
                        if (session.getLastError() != null) {
                            reportViewFailure("bifocal", session.getLastError(), openbookUrl);
                        } else if (session.isAudiobook() && mediaService != null) {
                            // Without the service yet, it prepares the current session once it is created.
                            mediaService.prepare(session, NautilusMediaLibraryService.MediaType.BIFOCAL);
                        }
                    }
                }
                // The page loads on the main thread only when the session has no error, so a
                // failed openbook shows no page and has already been reported above.
                if (session != null && session.getLastError() == null) {
                    handler.post(new Runnable() {
                        public void run() {
                            backgroundWebView.loadUrl(url);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles messages from the client page. Unknown names are ignored.
     */
    public void handleClientMessage(String msg, JSONObject args) {
        switch (msg) {
            // Pauses only if audio is playing and logs any loan details with the reason. The catch
            // also covers a service that is not bound yet.
            case "title:open:background:failure":
                try {
                    if (mediaService.isPlaying()) {
                        scheduleMediaPause();
                        String reason = args.optString("reason", "");
                        AppLog.log( 0, String.format("%s %s %s", msg, args.has( "loan") ? args.getJSONObject( "loan").toString() : "", reason));
                    }
                } catch (Throwable ex) {
                    AppLog.logError(7010, ex);
                }
                break;
            case "title:info":
                // A title without a format clears the current title and session in
                // setCurrentTitle.
                setCurrentTitle(new TitleMetadata(args));
                break;
            case "title:list:playable":
                // Entries that fail to parse are logged and skipped, so the list may be shorter
                // than the array. postValue lets this run off the main thread. A reply without a
                // titles array leaves the list unchanged.
                JSONArray titleArray = args.optJSONArray("titles");
                if (titleArray != null) {
                    List<TitleMetadata> titles = new ArrayList<>();
                    for (int i = 0; i < titleArray.length(); i++) {
                        try {
                            titles.add(new TitleMetadata(titleArray.getJSONObject(i)));
                        } catch (Throwable ex) {
                            AppLog.logError(7012, ex);
                        }
                    }
                    AppLog.log( 0, "NautilusApp received PlayableTitles: " + titles.size());
                    playableTitles.postValue(titles);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Calls applyDarkMode on each view that exists.
     */
    public void pauseWebViews() {
        if (mainWebView != null) {
            mainWebView.applyDarkMode();
        }
        if (backgroundWebView != null) {
            backgroundWebView.applyDarkMode();
        }
    }

    /**
     * Uses only the legacy NetworkInfo connected flag. Unlike buildNetworkInfo, it does not treat
     * a captive portal as offline.
     */
    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Forwards client scripts to the main view on the main thread. A script is dropped if it is
     * null or the main view does not exist yet.
     */
    @Subscribe
    public void onEvent(ClientEvent e) {
        if (e != null && e.getDestination().equals("client")) {
            final String script = e.getScript();
            if (isLoggingEnabled()) {
                Log.i("nautilus", "APP CLIENT SEND: " + script);
            }
            if (script != null && mainWebView != null) {
                handler.post(new Runnable() {
                    public void run() {
                        mainWebView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }
}
