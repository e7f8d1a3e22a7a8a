/*
 * Receives JSON messages from a web view through the JavascriptInterface methods, then routes each
 * one by its "dest" field and by the category prefix of its "name" (the text before the first
 * colon). Messages bound for the shell go through routeMessage: "roster" messages run on one
 * single-thread executor and every other category runs on a second one. There, dispatchCategory
 * either posts EventBus events or calls app services such as the content store, notifications,
 * speech, settings screens and launcher shortcuts. The getters expose shared state that handlers
 * set: readiness, view mode, orientation, the immersive flag, the last tint message and book
 * format. Outgoing messages built here go through sendMessage, which turns "dest" into a bus
 * event. Navigation and background-title messages are held until "environment:ready" sets ready
 * and flushPending sends them.
 */
package app.webbridge;

import app.web.NavTarget;

import app.bridge.AppLog;
import app.bridge.AppException;
import app.bridge.DeviceInfo;
import app.bridge.PasskeyBridge;
import app.bridge.Preferences;
import app.bridge.ShareHelper;
import app.bridge.SpeechBridge;
import app.bridge.StoreReviewHelper;

import app.storage.ScopedRecord;

import app.notification.NotificationController;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.LocaleManagerCompat;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.diagnostics.Activity_Diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellBridge
{
    /**
     * Set to true only by "environment:ready". sendNavigation and openBackgroundTitle check it to
     * decide whether to send now or hold the message for flushPending.
     */
    private boolean ready = false;
    private final EventBus bus;
    private final NautilusApp app;
    /**
     * Maximum STREAM_MUSIC volume, read once in the constructor. configureAudio divides by it to
     * turn the current volume into a fraction.
     */
    private final int maxVolume;
    /**
     * Set by sendPlatformTraits: true when it was called without a display-area map, as on the
     * fallback path in dispatchCategory.
     */
    private boolean traitsOnly = false;
    /**
     * A single thread, so roster messages run one at a time in arrival order. They can interleave
     * with other categories on eventExecutor.
     */
    private final ExecutorService rosterExecutor = Executors.newFixedThreadPool(1);
    /**
     * A single thread that runs dispatchCategory for every non-roster message, so those handlers
     * run in arrival order and never in parallel with each other.
     */
    public final ExecutorService eventExecutor = Executors.newFixedThreadPool(1);
    /**
     * Set only when "bifocal:view:open" arrives. It is true only when that message's format is
     * exactly "book".
     */
    private boolean bookFormat = false;
    /**
     * Changed only by "surface:orientation" in applySurface. It starts as full-sensor rotation.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    private boolean immersive = false;
    /**
     * Tracks which view is shown. updateViewState changes it on reveal and conceal names, and
     * resetBifocal sets it back to CLIENT.
     */
    private NavTarget viewState = NavTarget.CLIENT;
    /**
     * Holds the latest navigation message while the web side is not ready. A newer sendNavigation
     * call replaces it, so at most one is ever queued.
     */
    private JSONObject pendingMessage = null;
    /**
     * The last "surface:tint" message, kept so getTintMessage can return it.
     */
    private JSONObject tintMessage = null;
    /**
     * Set when openBackgroundTitle is called before ready. flushPending then calls
     * openBackgroundTitle again.
     */
    private boolean backgroundPending = false;

    /**
     * The app name, lower-cased with Locale.US so the scope string does not change with the device
     * locale. Only records in this scope get the chip and identity checks.
     */
    public final String appScope = NautilusApp.getInstance().getString(R.string.app_name).toLowerCase(Locale.US);
    public final String chipKey = "sentry.chip";
    private final String identityKey = "sentry.identity";

    /**
     * Takes the audio maximum once here. If no AudioManager is available, it falls back to 10.
     */
    public ShellBridge(NautilusApp app)
    {
        this.app = app;
        bus = EventBus.getDefault();
        AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = (audio != null) ? audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 10;
    }

    /**
     * Updates the immersive and orientation fields from surface messages and ignores other names.
     * An explicit "immersive" flag wins over "tint": {"tint":"none"} gives true, but
     * {"immersive":false,"tint":"none"} gives false.
     */
    private void applySurface(String name, JSONObject message)
    {
        if (name == null || message == null) { return; }
        switch (name)
        {
            case "surface:tint":
                if (message.has("immersive")) { immersive = message.optBoolean("immersive", false); }
                else { immersive = message.optString("tint", "").equals("none"); }
                break;
            case "surface:orientation":
                // optString gives "" for a missing key, so the block still runs. Any value other
                // than portrait or landscape, matched ignoring case, leaves
                // SCREEN_ORIENTATION_USER.
                String orientation = message.optString("orientation");
                if (orientation != null)
                {
                    this.orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    if (orientation.equalsIgnoreCase("portrait")) { this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; }
                    else if (orientation.equalsIgnoreCase("landscape")) { this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; }
                }
                break;
        }
    }

    /**
     * Only "ui:dictionary:define" is handled here. Every other ui name is posted as a BridgeEvent.
     */
    private void handleUi(String name, JSONObject message)
    {
        switch (name)
        {
            case "ui:dictionary:define":
                showDictionary(message);
                break;
            default:
                bus.post(new BridgeEvent(message));
                break;
        }
    }

    /**
     * Run through a main-looper Handler by handleDiagnostics, because that code runs on
     * eventExecutor and a Toast needs a looper thread.
     */
    private static void showToast()
    {
        Toast toast = Toast.makeText(NautilusApp.getInstance(), R.string.toast_logs_empty, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Runs on rosterExecutor; routeMessage is the only caller.
     */
    private void handleRoster(String name, JSONObject message) { app.clientState.handleRosterMessage(name, message); }

    /**
     * Runs on eventExecutor. Reveal and conceal names update viewState first, whatever their
     * category. Names ending ":view:failure" are posted as BridgeEvent and skip the category
     * switch. Categories not listed in the switch are dropped.
     */
    private void dispatchCategory(String name, JSONObject message, String category)
    {
        if (name.endsWith(":reveal") || name.endsWith(":conceal")) { updateViewState(name); }
        if (name.endsWith(":view:failure")) { bus.post(new BridgeEvent(message)); }
        else
        {
            switch (category)
            {
                case "surface":
                    applySurface(name, message);
                    bus.post(new BridgeEvent(message));
                    // Stored after applySurface and the bus post, so it is kept only once the
                    // message has been applied.
                    if (name.equals("surface:tint")) { tintMessage = message; }
                    break;
                case "haptic":
                    app.performHaptic(name);
                    break;
                case "audioproxy":
                    bus.post(new AudioEvent(message));
                    break;
                case "notifier":
                    app.notificationController.handleNotifierMessage(name, message);
                    break;
                case "bank":
                    handleBank(name, message);
                    break;
                case "email":
                    sendEmail(message);
                    break;
                case "speechproxy":
                    handleSpeech(name, message);
                    break;
                case "bifocal":
                    switch (name)
                    {
                        case "bifocal:view:open":
                            // Any format other than "book", including a missing one, sets
                            // bookFormat to false before the title opens.
                            bookFormat = message.optString("format").equals("book");
                            app.openBifocalTitle(message);
                            break;
                        default:
                            bus.post(new BridgeEvent(message));
                            break;
                    }
                    break;
                case "client":
                {
                    bus.post(new BridgeEvent(message));
                    break;
                }
                case "title": app.handleClientMessage(name, message); break;
                case "diagnostics": handleDiagnostics(name, message); break;
                case "nav":
                {
                    switch (name)
                    {
                        case "nav:shortcuts": updateShortcuts(message); break;
                        default: bus.post(new NavAction(message)); break;
                    }
                    break;
                }
                case "feedback": bus.post(new BridgeEvent(message)); break;
                case "environment": handleEnvironment(name, message); break;
                case "ui": handleUi(name, message); break;
                case "screenshot-state":
                {
                    // Posted only when something subscribes to ScreenshotEvent; otherwise the
                    // message is dropped.
                    if (bus.hasSubscriberForEvent(ScreenshotEvent.class)) { bus.post(new ScreenshotEvent(message)); }
                    break;
                }
                case "platform":
                    switch (name)
                    {
                        case "platform:traits":
                            // When a BridgeEvent subscriber exists, it handles the traits request.
                            // Otherwise traits are built here with no activity and no area map, so
                            // darkTheme reports false, displayAreas is left out and traitsOnly
                            // becomes true.
                            if (bus.hasSubscriberForEvent(BridgeEvent.class)) { bus.post(new BridgeEvent(message)); }
                            else { sendPlatformTraits(null, message.optString("source"), null); }
                            break;
                    }
                    break;
                case "auth":
                    bus.post(new BridgeEvent(message));
                    break;
                case "geolocation":
                    bus.post(new BridgeEvent(message));
                    break;
                case "network":
                    switch (name)
                    {
                        case "network:info":
                            // Only "network:info" is acted on; other network names are ignored.
                            app.onNetworkStateChanged(true);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an Activity.
     */
    private void openDiagnostics()
    {
        Intent intent = new Intent(app, Activity_Diagnostics.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Only these four names change viewState. Other reveal or conceal names, such as one from the
     * client category, leave it as it is.
     */
    private void updateViewState(String name)
    {
        switch (name)
        {
            case "auth:view:reveal": viewState = NavTarget.AUTH; break;
            case "auth:view:conceal": viewState = NavTarget.CLIENT; break;
            case "bifocal:view:reveal": viewState = NavTarget.BIFOCAL; break;
            case "bifocal:view:conceal": viewState = NavTarget.CLIENT; break;
        }
    }

    private void logReadMismatch(String scope, List<ScopedRecord> records, String source)
    {
        // Reports app scope records that hold a chip but no identity
        try
        {
            // Records in other scopes are not checked.
            if (!scope.equals(appScope)) { return; }
            // Each record logs both value lengths under code 3024 before the check. A null records
            // list throws here and ends up in the catch, so readBank still goes on.
            for (ScopedRecord record : records)
            {
                String chip = (String)record.values.get(chipKey);
                String identity = (String)record.values.get(identityKey);
                int chipLength = (TextUtils.isEmpty(chip) ? 0 : chip.length());
                int identityLength = (TextUtils.isEmpty(identity) ? 0 : identity.length());
                AppLog.log(3024, String.format("read %s; length %s", chipKey, chipLength));
                AppLog.log(3024, String.format("read %s; length %s", identityKey, identityLength));
                // Reports only when the chip has text and the identity is null or empty. For
                // example, a chip of length 12 with identity "" reports "empty", while identity
                // null reports "null".
                if (chipLength <= 0 || identityLength > 0) { continue; }
                String issue = (identity == null ? "null" : "empty");
                String message = String.format("Read %s identity with non-empty chip. source: %s", issue, source);
                AppLog.reportException(chip, new AppException(message));
            }
        }
        catch (Throwable error) { AppLog.reportException(null, error); }
    }

    /**
     * Called from writeBank before saveRecord, so the chip it reads is the one stored before this
     * write.
     */
    private void logWrite(String scope, String key, String value, String source)
    {
        // Reports writes that clear the identity while a chip is still stored
        try
        {
            // A null value logs "null" and an empty one logs "0", so the two cases can be told
            // apart in the log.
            String length = (value == null ? "null" : String.valueOf(value.length()));
            String format = "write %s; length %s; source %s";
            AppLog.log(3023, String.format(format, key, length, source));
            // Goes further only for an empty or null identity written to the app scope. All other
            // writes are just logged.
            if (!scope.equals(appScope) || !key.equals(identityKey) || !TextUtils.isEmpty(value)) { return; }
            // Uses the first chip record. If the query returns no records, get(0) throws and the
            // catch reports that error instead.
            ScopedRecord chipRecord = app.contentStore.queryRecords(appScope, chipKey).get(0);
            String chip = (String)chipRecord.values.get(chipKey);
            if (!TextUtils.isEmpty(chip))
            {
                String error = "Write empty identity with non-empty chip. source: " + source;
                AppLog.reportException(chip, new AppException(error));
            }
        }
        catch (Throwable error) { AppLog.reportException(null, error); }
    }

    /**
     * Collects user and device settings into one object. Any trait that cannot be read is left
     * out, so the result can be anything from empty to full.
     */
    private JSONObject buildProfile(Activity activity, ContentResolver resolver)
    {
        JSONObject result = new JSONObject();
        // Each trait is collected in its own try block
        try
        {
            // A 0.0 default stands for "not set", so fontScale is added only when a positive scale
            // is stored.
            float scale = android.provider.Settings.System.getFloat(resolver, Settings.System.FONT_SCALE, 0.0f);
            if (scale > 0.0f) { result.accumulate("fontScale", scale); }
        }
        catch (Throwable ignored) {}
        try
        {
            int size = android.provider.Settings.System.getInt(resolver, "font_size", 0);
            if (size > 0) { result.accumulate("fontSize", size); }
        }
        catch (Throwable ignored) {}
        try
        {
            String key = "accessibility_display_inversion_enabled";
            // invertColors is true only when the secure setting is exactly 1; a missing setting
            // gives false.
            int value = android.provider.Settings.Secure.getInt(resolver, key, 0);
            result.accumulate("invertColors", value == 1);
        }
        catch (Throwable ignored) {}
        try
        {
            // getFloat without a default throws when the setting is absent, so animationScale is
            // then left out.
            result.accumulate("animationScale", Settings.Global.getFloat(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE));
        }
        catch (Throwable ignored) {}
        try
        {
            // Added only above API 27. Without an activity, darkTheme is reported as false instead
            // of being read from the configuration.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
            {
                boolean darkMode = false;
                if (activity != null)
                {
                    int mode = activity.getResources().getConfiguration().uiMode;
                    darkMode = ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
                }
                result.accumulate("darkTheme", darkMode);
            }
        }
        catch (Throwable ignored) {}
        try
        {
            final List<String> services = DeviceInfo.getEnabledAccessibilityServices();
            // The key is added only when at least one accessibility service is enabled.
            if (services.size() > 0) { result.accumulate("accessibilityServices", new JSONArray(services.toArray())); }
        }
        catch (Throwable ignored) {}
        try
        {
            boolean found = DeviceInfo.isCleanMasterInstalled();
            result.accumulate("cleanMaster", (found ? "found" : "not found"));
        }
        catch (Throwable ignored) {}
        try
        {
            String reader = DeviceInfo.getAccessibilityStatus();
            if (!TextUtils.isEmpty(reader)) { result.accumulate("screenReader", reader); }
        }
        catch (Throwable ignored) {}
        try
        {
            String powerMode = DeviceInfo.getPowerSaveMode();
            result.accumulate("powerMode", powerMode);
        }
        catch (Throwable ignored) {}
        try
        {
            String background = DeviceInfo.getBackgroundRestriction();
            result.accumulate("backgroundActivity", background);
        }
        catch (Throwable ignored) {}
        try
        {
            String storage = app.clientState.responseDirPath();
            result.accumulate("storagePath", storage);
        }
        catch (Throwable ignored) {}
        try
        {
            String store = StoreReviewHelper.getStoreName(false);
            result.accumulate("installer", store);
        }
        catch (Throwable ignored) {}
        try
        {
            String installId = app.getInstallId();
            result.accumulate("errorCorrelationId", installId);
        }
        catch (Throwable ignored) {}
        try
        {
            // Above API 32 only. It pairs the app's default locale tag with the first system
            // locale tag, for example {"app":"fr-FR","system":"en-US"}.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
            {
                JSONObject locales = new JSONObject();
                locales.accumulate("app", Locale.getDefault().toLanguageTag());
                locales.accumulate("system", LocaleManagerCompat.getSystemLocales(app).get(0).toLanguageTag());
                result.accumulate("language", locales);
            }
        }
        catch (Throwable ignored) {}
        return result;
    }

    /**
     * Opens a system settings screen for one of the keys listed in capabilities. A null key opens
     * nothing, and unknown keys fall through to the app details page.
     */
    private void openSettings(String key)
    {
        if (key == null) { return; }
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (key)
        {
            case "network":
                // The connectivity panel is used from API 29; older versions open the wireless
                // settings page.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                {
                    intent.setAction(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                }
                else { intent.setAction(Settings.ACTION_WIRELESS_SETTINGS); }
                break;
            case "app-geolocation-permissions":
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            case "app-notifications":
                // API 26 and above open the app's notification page; older versions open the app
                // details page.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
                }
                else
                {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + app.getPackageName()));
                }
                break;
            case "app-language":
                // capabilities lists "app-language" only above API 32.
                intent.setAction(Settings.ACTION_APP_LOCALE_SETTINGS);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                break;
            default:
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                break;
        }
        // Logging sits in its own try, so a logging failure does not stop the settings screen from
        // opening.
        try
        {
            AppLog.log(0, String.format("go to %s settings", key));
        }
        catch (Throwable ignored) {}
        app.startActivity(intent);
    }

    /**
     * Bank names other than write, read and wipe:all are ignored.
     */
    private void handleBank(String name, JSONObject message)
    {
        switch (name) {
            case "bank:write":
                writeBank(message);
                break;
            case "bank:read":
                readBank(message);
                break;
            case "bank:wipe:all":
                // The full wipe clears the content store, then the web data, then the sentry chip,
                // and logs the requester's source at the end.
                app.contentStore.wipe();
                app.clearWebData(false);
                app.clearSentryChip();
                try
                {
                    AppLog.log(26, "Wipe bank; source: " + message.optString("source", ""));
                }
                catch (Throwable ignored) {}
                break;
        }
    }

    private void writeBank(JSONObject message)
    {
        String scope;
        String entryKey;
        try
        {
            // A missing "key" writes nothing; a missing "value" stores null under the key.
            scope = message.optString("scope");
            entryKey = (message.has("key") ? message.optString("key") : null);
            String entryValue = (message.has("value") ? message.optString("value") : null);
            if (entryKey == null) { return; }

            // Only chip and identity writes go through logWrite. It runs before saveRecord so its
            // chip lookup reflects the state before this write.
            if (entryKey.equals(chipKey) || entryKey.equals(identityKey))
            {
                String source = message.optString("source", "");
                logWrite(scope, entryKey, entryValue, source);
            }

            // Each write saves a record holding one key in the requested scope. A missing "scope"
            // gives "".
            ScopedRecord scoped = new ScopedRecord();
            scoped.scope = scope;
            scoped.values.put(entryKey, entryValue);
            app.contentStore.saveRecord(scoped);
            // Position writes are also posted on the bus
            if (entryKey.equalsIgnoreCase("position")) { bus.post(scoped); }
        }
        catch (Throwable error) { AppLog.logError(3021, error); }
    }

    /**
     * Replies with {"name":"bank:read","dest":source,"scopes":{scope: values}}, using only the
     * first record of each scope. A scope with no records maps to {}. For example, scopes
     * ["a","b"] with nothing stored in "b" gives "b":{}.
     */
    private void readBank(JSONObject message)
    {
        List<ScopedRecord> records;
        ScopedRecord record;
        JSONObject message_scopes, scope_values, result = null;
        String source, scope;
        JSONArray query_scopes;
        try
        {
            source = message.optString("source");
            query_scopes = message.optJSONArray("scopes");
            // Without a "scopes" array, the method returns from inside the try and no reply is
            // sent.
            if (query_scopes == null) { return; }
            result = new JSONObject();
            result.accumulate("name", "bank:read");
            result.accumulate("dest", source);
            message_scopes = new JSONObject();
            for (int i = 0; i < query_scopes.length(); i++)
            {
                scope_values = new JSONObject();
                scope = query_scopes.getString(i);
                records = app.contentStore.queryRecords(scope, null);
                logReadMismatch(scope, records, source);
                if (records != null && records.size() > 0)
                {
                    record = records.get(0);
                    scope_values = record.toJson();
                }
                // accumulate turns a repeated key into an array, so a request such as ["a","a"]
                // yields "a":[{...},{...}].
                message_scopes.accumulate(scope, scope_values);

            }
            // If a scope read throws, this line is skipped and the reply goes out without a
            // "scopes" field.
            result.accumulate("scopes", message_scopes);
        }
        catch (Throwable error) { AppLog.logError(3020, error); }
        // Outside the try, so a reply goes out even when a later scope read fails. If the failure
        // came before result was built, result is null and sendMessage drops it.
        sendMessage(result);
    }

    /**
     * Opens a chooser of text-processing apps for the phrase, then tells the requester to dismiss
     * its own dictionary UI.
     */
    private void showDictionary(JSONObject message)
    {
        // The null fallback makes a missing phrase return null, so nothing opens.
        String phrase = message.optString("phrase", null);
        if (phrase == null) { return; }
        // With no "text-title", the title is the localized define label followed by the phrase.
        String title = message.optString("text-title", String.format("%s %s", app.getString(R.string.intent_dictionary_define), phrase));
        Intent query = new Intent();
        query.setAction(Intent.ACTION_PROCESS_TEXT);
        query.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        query.setType("text/plain");
        query.putExtra(SearchManager.QUERY, phrase);
        query.putExtra(Intent.EXTRA_PROCESS_TEXT, phrase);
        Intent intent = Intent.createChooser(query, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, query);
        app.startActivity(intent);
        try
        {
            String source = message.optString("source");
            // optString never returns null here. Without a source, dest is "" and the dismiss
            // matches no case in sendMessage.
            if (source != null)
            {
                JSONObject dismiss = new JSONObject();
                dismiss.accumulate("name", "ui:dictionary:dismiss");
                dismiss.accumulate("dest", source);
                dismiss.accumulate("source", "shell");
                // The dismiss is sent right after the chooser starts, not when it closes. It goes
                // through the app's clientBridge instance.
                NautilusApp.getInstance().clientBridge.sendMessage(dismiss);
            }
        }
        catch (Throwable ignored) {}
    }

    private void handleDiagnostics(String name, JSONObject message)
    {
        switch (name)
        {
            case "diagnostics:log:email":
                long size = AppLog.getLogSize();
                // A log report is sent only when the log has content; an empty log shows a toast
                // instead.
                if (size > 0) { AppLog.sendLogReport(message.optString("toAddress"), message.optString("subject"), message.optString("body")); }
                else { new Handler(Looper.getMainLooper()).post(ShellBridge::showToast); }
                break;
            case "diagnostics:show":
                openDiagnostics();
                break;
            case "diagnostics:platform-settings":
                // A missing "settings" field opens the app details page.
                openSettings(message.optString("settings", "app"));
                break;
            case "diagnostics:client:error":
                AppLog.reportServerError(message);
                break;
        }
    }

    private void sendEmail(JSONObject message)
    {
        // Missing fields are passed on as "" because optString defaults to that.
        String body = message.optString("body");
        String email = message.optString("to");
        String subject = message.optString("subject");
        ShareHelper.shareContent(email, subject, body, null, null);
    }

    private void handleEnvironment(String name, JSONObject message)
    {
        switch (name)
        {
            case "environment:ready":
                // ready must be true before flushPending. Otherwise openBackgroundTitle, called
                // from there, would just set backgroundPending again.
                ready = true;
                flushPending();
                app.initMediaSubscription();
                app.notificationController.onEnvironmentReady();
                // The ready message is also posted as a ScreenshotEvent, but only when such a
                // subscriber exists.
                if (bus.hasSubscriberForEvent(ScreenshotEvent.class)) { bus.post(new ScreenshotEvent(message)); }
                break;
            case "environment:launch":
                bus.post(new BridgeEvent(message));
                break;
        }
    }

    /**
     * Sends anything held while the web side was not ready: first the navigation message, then the
     * background title.
     */
    private void flushPending()
    {
        if (pendingMessage != null)
        {
            sendMessage(pendingMessage);
            pendingMessage = null;
        }
        if (backgroundPending) { openBackgroundTitle(); }
    }

    /**
     * Splits off the category, for example "bifocal:view:open" becomes "bifocal". Names without a
     * colon are dropped. Handling is queued on an executor, so this returns before the message is
     * processed.
     */
    private void routeMessage(JSONObject message)
    {
        String name = message.optString("name");
        if (name == null || !name.contains(":")) { return; }
        String category = name.substring(0, name.indexOf(":"));
        if (category.equals("roster")) { rosterExecutor.execute(() -> handleRoster(name, message)); }
        else { eventExecutor.execute(() -> dispatchCategory(name, message, category)); }
    }

    private void updateShortcuts(JSONObject message)
    {
        try
        {
            // getJSONArray throws on a missing key instead of returning null. That case is caught
            // and logged under 3003.
            JSONArray requestShortcuts = message.getJSONArray("shortcuts");
            if (requestShortcuts == null) { return; }
            // ShortcutManager needs API 25, so on older versions this returns null or throws, and
            // both cases stop here.
            ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) { return; }
            Icon shortcutIcon = Icon.createWithResource(app, R.drawable.drawable_adaptive);
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            for (int i = 0; i < requestShortcuts.length(); i++)
            {
                try
                {
                    JSONObject item = requestShortcuts.getJSONObject(i);
                    String label = item.optString("title");
                    String type = item.optString("type");
                    // Items without a title are logged and skipped, leaving a gap in the IDs.
                    // Items 0 and 2 of three become shortcuts "0" and "2".
                    if (TextUtils.isEmpty(label))
                    {
                        AppLog.log(3019, item.toString());
                        continue;
                    }
                    Intent shortcutIntent = new Intent(app, Activity_Main.class);
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.putExtra("shortcut", type);
                    // Each shortcut ID is the item's index in the request array.
                    ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(app, String.valueOf(i));
                    shortcut.setShortLabel(label).setLongLabel(label);
                    shortcut.setIcon(shortcutIcon).setIntent(shortcutIntent);
                    shortcuts.add(shortcut.build());
                }
                catch (Throwable error) { AppLog.logError(3019, error); }
            }
            // setDynamicShortcuts replaces the whole dynamic set, so shortcuts left out of this
            // request are removed.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
        catch (Throwable error) { AppLog.logError(3003, error); }
    }

    private void handleSpeech(String name, JSONObject message)
    {
        // The speech bridge is created on first use
        if (app.speechBridge == null) { app.speechBridge = new SpeechBridge(); }
        switch (name)
        {
            case "speechproxy:parameters":
                // Without a source, the speech bridge is initialized for "bifocal".
                String source = message.optString("source", "bifocal");
                app.speechBridge.initialize(source);
                break;
            case "speechproxy:speak": app.speechBridge.speakRequest(message); break;
            case "speechproxy:cancel": app.speechBridge.stop(); break;
        }
    }

    /**
     * Called from outside the message flow to put viewState back to CLIENT.
     */
    public void resetBifocal() { updateViewState("bifocal:view:conceal"); }

    /**
     * Builds {"name":key,"dest":"client"} and adds parameter.first as a key when it is set. It
     * sends now if ready, or holds the message for flushPending. parameter.first must be a String
     * or the cast throws and nothing is sent.
     */
    public void sendNavigation(String key, Pair parameter)
    {
        if (key == null) { return; }
        try
        {
            pendingMessage = new JSONObject();
            pendingMessage.accumulate("name", key);
            pendingMessage.accumulate("dest", "client");
            if (parameter != null && parameter.first != null) { pendingMessage.accumulate((String)parameter.first, parameter.second); }
            if (ready)
            {
                sendMessage(pendingMessage);
                pendingMessage = null;
            }
        }
        catch (Throwable ignored) {}
    }

    /**
     * Goes through routeMessage, so the clean runs on rosterExecutor in order with other roster
     * messages.
     */
    public void cleanRoster()
    {
        try
        {
            JSONObject message = new JSONObject();
            message.accumulate("name", "roster:clean");
            message.accumulate("dest", "shell");
            routeMessage(message);
        }
        catch (Throwable ignored) {}
    }

    public void configureAudio()
    {
        try
        {
            JSONObject audio;
            AudioManager playback = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
            // With no AudioManager, this call throws and the error is logged under 3001.
            int volume = playback.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio = new JSONObject();
            audio.accumulate("name", "audioproxy:configure");
            audio.accumulate("dest", "bifocal");
            // Sends volume as a fraction of the maximum; for example, 7 of 15 gives 0.4667. It is
            // posted directly as a BifocalEvent, not through sendMessage.
            audio.accumulate("volume", (float)volume / (float)maxVolume);
            audio.accumulate("playbackRate", Preferences.getRate(app));
            BifocalEvent event = new BifocalEvent(audio);
            EventBus.getDefault().post(event);
        }
        catch (Throwable error) { AppLog.logError(3001, error); }
    }

    /**
     * Before ready, this only sets backgroundPending. flushPending calls it again once
     * "environment:ready" arrives.
     */
    public void openBackgroundTitle()
    {
        try
        {
            if (ready)
            {
                backgroundPending = false;
                JSONObject open = new JSONObject();
                String openPath = app.currentTitle.openPath;
                open.accumulate("name", "title:open:background");
                open.accumulate("dest", "client");
                open.accumulate("path", openPath);
                EventBus.getDefault().post(new ClientEvent(open));
            }
            else { backgroundPending = true; }
        }
        catch (Throwable error) { AppLog.logError(9024, error); }
    }

    /**
     * Starts from the JSON in a string resource and adjusts entries for this device. If any step
     * throws, the resource string is returned unchanged.
     */
    @JavascriptInterface
    public String capabilities()
    {
        String result = app.getString(R.string.CAPABILITIES);
        try
        {
            JSONObject capabilities = new JSONObject(result);
            Boolean hasLiveNotifier = NotificationController.isSupported();
            capabilities.put("notifier:receive", hasLiveNotifier);
            capabilities.put("notifier:list", hasLiveNotifier.booleanValue());
            String store = StoreReviewHelper.getStoreName(true);
            // The "feedback:store" entry is removed when no store name is found, and replaced with
            // the name otherwise.
            if ((store == null) || store.isEmpty()) { capabilities.remove("feedback:store"); }
            else { capabilities.put("feedback:store", store); }
            // This list matches the keys that openSettings handles; "app-language" is added only
            // above API 32.
            JSONArray settings = new JSONArray();
            settings.put("app");
            settings.put("app-geolocation-permissions");
            settings.put("app-notifications");
            settings.put("network");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) { settings.put("app-language"); }
            capabilities.put("diagnostics:platform-settings", settings);
            capabilities.put("ui:passkey", PasskeyBridge.Companion.isSupported());
            JSONObject speech = new JSONObject();
            speech.put("supported", true);
            speech.put("resumable", false);
            capabilities.put("audio:speech-synthesis", speech);
            result = capabilities.toString();
        }
        catch (Throwable error)
        {
            AppLog.logError(3022, error);
            AppLog.reportException("capabilities", error);
        }
        return result;
    }

    /**
     * Web views call JavascriptInterface methods on a background thread. Shell messages are passed
     * on to the app's clientBridge and are handled on its executors. Any parse or routing error is
     * reported along with the raw data.
     */
    @JavascriptInterface
    public void clientToShellAsJSON(String data)
    {
        if (data == null) { return; }
        try
        {
            if (NautilusApp.isLoggingEnabled()) { Log.w("nautilus", "APP RECEIVE: " + data); }
            JSONObject message = new JSONObject(data);
            String destination = message.optString("dest");
            // optString gives "" for a missing "dest", which matches no case, so the message is
            // dropped.
            if (destination == null) { return; }
            switch (destination)
            {
                case "shell":
                    app.clientBridge.routeMessage(message);
                    break;
                case "client":
                    app.onEvent(new ClientEvent(message));
                    break;
                case "bifocal":
                    app.onEvent(new BifocalEvent(message));
                    break;
            }
        }
        catch (Throwable error) { AppLog.reportException(data, error); }
    }

    /**
     * Returns the environment string resource unchanged.
     */
    @JavascriptInterface
    public String environment() { return app.getString(R.string.environment); }

    public boolean getReady() { return ready; }

    public boolean getBookFormat() { return bookFormat; }

    public boolean isImmersive() { return immersive; }

    public JSONObject getTintMessage() { return tintMessage; }

    public int getOrientation() { return orientation; }

    public boolean getTraitsOnly() { return traitsOnly; }

    public NavTarget getMode() { return viewState; }

    /**
     * Turns "dest" into the matching bus event. A null message, a missing "dest" or an unknown
     * "dest" posts nothing.
     */
    public void sendMessage(JSONObject message)
    {
        if (message == null) { return; }
        String destination = message.optString("dest");
        switch (destination)
        {
            case "bifocal": bus.post(new BifocalEvent(message)); break;
            case "shell": bus.post(new BridgeEvent(message)); break;
            case "client": bus.post(new ClientEvent(message)); break;
        }
    }

    /**
     * Builds a "platform:traits" reply with device, profile and optional display areas, and sends
     * it to dest. The object is returned even when a step fails, possibly only partly filled.
     */
    public JSONObject sendPlatformTraits(Activity activity, String dest, Map areaMap)
    {
        // Set before the null-dest check, so traitsOnly changes even when nothing is sent.
        traitsOnly = (areaMap == null);
        JSONObject result = new JSONObject();
        if (dest == null) { return result; }
        try
        {
            ContentResolver resolver = app.getContentResolver();
            result.accumulate("name", "platform:traits");
            result.accumulate("dest", dest);
            JSONObject device = new JSONObject();
            device.accumulate("brand", Build.BRAND);
            device.accumulate("model", Build.MODEL);
            device.accumulate("platform", "Android");
            device.accumulate("platformBuild", Build.DISPLAY);
            device.accumulate("platformVersion", Build.VERSION.RELEASE);
            device.accumulate("platformVersionInt", Build.VERSION.SDK_INT);
            result.accumulate("device", device);
            JSONObject profile = buildProfile(activity, resolver);
            result.accumulate("profile", profile);
            if (areaMap != null)
            {
                JSONObject properties = new JSONObject();
                // Each entry must map a String key to a Rect. Null rects are skipped, and each
                // area becomes edges such as {"top":0,"left":0,"right":1080,"bottom":120}.
                for (Object key : areaMap.keySet())
                {
                    Rect rect = (Rect)areaMap.get(key);
                    if (rect == null) { continue; }
                    JSONObject area = new JSONObject();
                    area.accumulate("top", rect.top);
                    area.accumulate("left", rect.left);
                    area.accumulate("right", rect.right);
                    area.accumulate("bottom", rect.bottom);
                    properties.accumulate((String)key, area);
                }
                result.accumulate("displayAreas", properties);
            }
            sendMessage(result);
        }
        catch (Throwable error) { AppLog.logError(3002, error); }
        return result;
    }
}
