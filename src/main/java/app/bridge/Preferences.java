/*
 * Reads and writes app settings in one private SharedPreferences store. ensurePrefs opens the
 * store lazily from the first context passed and caches it in a static field. Setters apply their
 * changes asynchronously and report any failure to Crashlytics through AppLog instead of throwing.
 * The playback rate is kept under two keys, chosen on each call from the current session. Saving
 * title metadata as null also clears the stored book URL.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;

import org.json.JSONObject;

public abstract class Preferences {

    /**
     * Shared by every call once opened; context arguments passed after that are ignored.
     */
    private static SharedPreferences prefs;

    private static String versionKey = "v";
    private static String rateKey = "rate";
    private static String rateReadalongKey = "rateReadalong";
    private static String skipMillisKey = "skipMillis";
    private static String titleMetadataKey = "titleMetadata";
    private static String bookUrlKey = "bookUrl";
    private static String ecidKey = "ecid";

    /**
     * Handles a version stored as an int: getLong throws ClassCastException on an int entry, so
     * the int is read and widened instead. A missing entry gives 0.
     */
    public static Long getVersion(Context context) {
        Long version;
        ensurePrefs(context);
        try {
            version = prefs.getLong(versionKey, 0);
        } catch (ClassCastException cce) {
            version = (long) prefs.getInt(versionKey, 0);
        }
        return version;
    }

    public static String getEcid(Context context) {
        ensurePrefs(context);
        return prefs.getString(ecidKey, null);
    }

    public static String getBookUrl(Context context) {
        ensurePrefs(context);
        return prefs.getString(bookUrlKey, null);
    }
    /**
     * The readalong rate is used only when a session exists and is not an audiobook. Otherwise the
     * plain rate key is used.
     */
    private static String getRateKey(){
        return  NautilusApp.getInstance().currentSession == null || NautilusApp.getInstance().currentSession.isAudiobook() ?
                rateKey : rateReadalongKey;
    }
    /**
     * Gives 1 when nothing is stored under the key chosen for the current session.
     */
    public static float getRate(Context context) {
        ensurePrefs(context);
        return prefs.getFloat(getRateKey(), 1);
    }

    private static void ensurePrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("dewey", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON fails to parse; parse errors are
     * reported to Crashlytics, not thrown.
     */
    public static TitleMetadata getTitleMetadata(Context context) {
        TitleMetadata titleMetadata = null;
        try {
            ensurePrefs(context);
            String json = prefs.getString(titleMetadataKey, null);
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                titleMetadata = new TitleMetadata(jsonObject);
            }
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
        return titleMetadata;
    }

    public static void setVersion(Context context, Long version){
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(versionKey, version);
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
    }

    public static void setEcid(Context context, String ecid){
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ecidKey, ecid);
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
    }

    /**
     * Saves the URL without its query string, e.g. "a/b?x=1" is stored as "a/b". The widget
     * refresh sits outside the try, so widgets are refreshed even when the save fails.
     */
    public static void setBookUrl(Context context, String bookUrl){
        try {
            // remove query string
            String normalizedBookUrl = bookUrl;
            if (bookUrl != null && bookUrl.contains("?")) {
                normalizedBookUrl = bookUrl.substring(0, bookUrl.indexOf("?"));
            }
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(bookUrlKey, normalizedBookUrl);
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
        NautilusApp.getInstance().updateAppWidgets();
    }

    /**
     * The key depends on the session at call time, so a rate saved with a readalong session and
     * one saved without it go into different entries.
     */
    public static void setRate(Context context, float rate) {
        try{
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(getRateKey(), rate);
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
    }

    public static void setSkipMillis(Context context, int skipMillis){
        try {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(skipMillisKey, skipMillis);
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
    }

    /**
     * A null metadata first clears the book URL, which also refreshes widgets. putString with null
     * then removes the metadata entry.
     */
    public static void setTitleMetadata(Context context, TitleMetadata titleMetadata) {
        try {
            if (titleMetadata == null) {
                Preferences.setBookUrl(context, null);
            }
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(titleMetadataKey, titleMetadata == null ? null : titleMetadata.toString());
            editor.apply();
        } catch (Throwable t) {
            AppLog.reportException(null, t);
        }
    }
}
