/*
 * Loads a book's openbook JSON from the offline store or the network, lays out its spine with
 * cumulative offsets, and builds the table of contents and creators for audiobooks. The
 * constructor runs the whole load: the openbook is applied, then the possession expiry is synced
 * with the server, then offsets are summed, and a cached copy is checked for completeness. Reading
 * positions leave through recordPosition to the app's main handler, while saved positions, marks
 * and expiry live in the content store under bankScope. Network calls use 15-second timeouts and
 * record or log failures instead of throwing.
 */
package app.reading;

import app.offline.CacheEntry;
import app.offline.Roster;

import app.bridge.AppLog;
import app.bridge.ErrorInfo;
import app.bridge.IoUtils;

import app.storage.ScopedRecord;

import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSession {
    /**
     * Index into spine used by recordPosition, toBookPosition and getNextHref; seekToHref is the
     * only method here that changes it, and recordPosition needs it inside the spine.
     */
    public int currentSpineIndex;
    public String title;
    /**
     * Filled only when the rendition is an audiobook; it stays null otherwise.
     */
    private List creators;
    public String renditionFormat;
    /**
     * Key for every content store record this class reads and writes (saved position, marks and
     * expiry), taken from the openbook's -odread-bank-scope.
     */
    public String bankScope;

    private NautilusApp app;
    /**
     * Sum of all spine item durations once the openbook is applied; book offsets and percentages
     * are measured against it.
     */
    private long totalDuration = 0;
    /**
     * Start of the current listening session in epoch seconds, 0 when none is open.
     */
    private long sessionStart = 0;
    /**
     * True only when the openbook came from the offline store and the cached roster for the last
     * spine item reports complete.
     */
    private boolean fromCache = false;
    /**
     * Null or a time of 0 means no expiry; the value comes from the stored record, the openbook's
     * expDate or the server's timestamps.
     */
    private Date expiry = null;
    private String openbookUrl;
    private String baseUrl;
    /**
     * Set by fetchOpenbook on a non-200 response or an exception; nothing here clears it.
     */
    private ErrorInfo error;
    /**
     * Table-of-contents index at the last recorded position, -1 when no entry precedes it.
     */
    public int markIndex = -1;
    /**
     * applyOpenbook appends to this list without clearing it; after one call, each item's index
     * equals its list position.
     */
    public List<SpineItem> spine = new ArrayList();
    /**
     * Table-of-contents entries in openbook order, filled only for audiobooks; findMarkIndex
     * relies on this order.
     */
    public List<NavMark> tocEntries = new ArrayList();

    /**
     * The network is used only when the offline store yields no parsable openbook. Offsets are
     * laid out after the openbook is applied and possession is synced, and only a cached load is
     * then checked against the content store.
     */
    private void loadOpenbook() {
        JSONObject json = readCachedOpenbook();
        this.fromCache = json != null;
        if (json == null) {
            json = fetchOpenbook();
        }
        if (json != null) {
            applyOpenbook(json);
            // Needs bankScope from applyOpenbook, so it must run after it; it may fetch and save a
            // newer remote position.
            syncPossession();
            List<SpineItem> list = this.spine;
            if (list != null) {
                int progress = 0;
                // Offsets are running sums: durations 100, 250 and 80 give offsets 0, 100 and 350
                // and a total of 430.
                for (SpineItem item : list) {
                    item.offset = progress;
                    progress += item.duration;
                }
                this.totalDuration = progress;
            }
            // A cached openbook alone does not make the book available offline. The last spine
            // item's cache entry must exist, and its roster, loaded from the content store, must
            // be complete, or fromCache becomes false. If the lookup throws, the error is logged
            // and fromCache keeps its earlier value.
            if (this.fromCache) {
                try {
                    Pair<Roster, CacheEntry> entry = this.app.clientState.findValidEntry(this.baseUrl + this.spine.get(this.spine.size() - 1).href);
                    if (entry != null) {
                        Roster roster = entry.first;
                        roster.entries = this.app.contentStore.getEntries(roster.index);
                        this.fromCache = roster.isComplete();
                    } else {
                        this.fromCache = false;
                    }
                } catch (Throwable ex) {
                    AppLog.logError(2023, ex);
                }
            }
        }
    }

    /**
     * Loads the stored expiry. When there is none, or it has passed, it asks the server for the
     * remote position and hands it to the main handler if it is newer than the saved one.
     */
    private void syncPossession() {
        List<ScopedRecord> records = this.app.contentStore.queryRecords(this.bankScope, "possession:exp");
        if (records != null && records.size() > 0 && records.get(0).values.containsKey("possession:exp")) {
            // The stored value is milliseconds, as written by savePossessionExpiry. A stored 0
            // yields a non-null expiry that isExpired treats as never expiring, so no remote fetch
            // follows.
            this.expiry = new Date(Long.parseLong((String) records.get(0).values.get("possession:exp")));
        }
        if (this.expiry == null || isExpired()) {
            ReadingPosition position = fetchPosition();
            ReadingPosition saved = getSavedPosition();
            // The remote position wins only when nothing is saved or its timestamp is strictly
            // later; equal timestamps keep the saved one.
            if (position != null && (saved == null || position.timestamp > saved.timestamp)) {
                this.app.mainHandler.savePosition(position);
            }
        }
    }

    /**
     * Null when the offline store has no response for the openbook URL or its body is not valid
     * JSON.
     */
    private JSONObject readCachedOpenbook() {
        WebResourceResponse response = this.app.offlineStore.getCachedResponse(this.openbookUrl, false);
        if (response != null) {
            return parseJson(response.getData());
        }
        return null;
    }

    /**
     * Reads the stream as UTF-8 and parses it as one JSON object. A null stream returns null, and
     * any read or parse error is logged and also returns null. The reader, and with it the stream,
     * is closed on every path.
     */
    private JSONObject parseJson(InputStream data) {
        BufferedReader reader = null;
        JSONObject json = null;
        if (data != null) {
            try {
                try {
                    reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
                    StringBuilder json_str = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Line breaks are dropped while joining; JSON treats them as whitespace,
                        // so parsing is unaffected.
                        json_str.append(line);
                    }
                    json = new JSONObject(json_str.toString());
                    try {
                        reader.close();
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ex) {
                    AppLog.logError(2012, ex);
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable th) {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw th;
            }
        }
        return json;
    }

    /**
     * Returns null and leaves error unchanged when offline or when the URL is empty. A non-200
     * status records its code in error, and an exception records code 0 with the cause; both cases
     * return null.
     */
    private JSONObject fetchOpenbook() {
        JSONObject json = null;
        HttpURLConnection connection = null;
        if (this.app.isNetworkConnected() && this.openbookUrl != null && this.openbookUrl.length() > 0) {
            try {
                try {
                    URL url = new URL(this.openbookUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // Connecting and reading are each bounded to 15 seconds.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        json = parseJson(connection.getInputStream());
                    } else {
                        this.error = new ErrorInfo("fetching openbook.json", responseCode, null);
                    }
                    if (NautilusApp.isLoggingEnabled()) {
                        Log.i("nautilus", String.format("%s - %s", Integer.valueOf(responseCode), this.openbookUrl));
                    }
                } catch (Throwable ex) {
                    this.error = new ErrorInfo("fetching openbook.json", 0, ex);
                    AppLog.logError(2011, ex);
                }
            } finally {
                // Runs on every path, including after a failed connection attempt.
                IoUtils.disconnectQuietly(connection);
            }
        }
        return json;
    }

    public static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return String.format("%s://%s/", uri.getScheme(), uri.getHost());
    }

    // Index of the last table-of-contents entry at or before the position, -1 if none.
    private int findMarkIndex(int spinePosition, long componentMilliseconds) {
        int bestIndex = -1;
        for (int i = 0; i < this.tocEntries.size(); i++) {
            NavMark tocEntry = this.tocEntries.get(i);
            // Only entries on the requested spine item are compared, and the scan stops at the
            // first one that starts after the given time. Then i - 1 is the preceding list entry,
            // whatever its spine item: with A on item 0 at 0 ms and B on item 1 at 5000 ms, item 1
            // at 2000 ms gives 0 (A). An exact start time counts as at or before.
            if (tocEntry.spinePosition == spinePosition) {
                if (tocEntry.componentMilliseconds > componentMilliseconds) {
                    return i - 1;
                }
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Stores the expiry as a millisecond string under bankScope, 0 when unknown, for
     * syncPossession to read back; failures are logged, not thrown.
     */
    private void savePossessionExpiry() {
        try {
            HashMap vals = new HashMap<>();
            Date date = this.expiry;
            vals.put("possession:exp", String.valueOf(date == null ? 0L : date.getTime()));
            ScopedRecord expirationRecord = new ScopedRecord();
            expirationRecord.scope = this.bankScope;
            expirationRecord.values = vals;
            this.app.contentStore.saveRecord(expirationRecord);
        } catch (Throwable th) {
            AppLog.logError(2017, th);
        }
    }

    /**
     * Writes the expiry key with a null value under bankScope; failures are logged, not thrown.
     */
    public void clearPossessionExpiry() {
        try {
            HashMap vals = new HashMap<>();
            vals.put("possession:exp", null);
            ScopedRecord expirationRecord = new ScopedRecord();
            expirationRecord.scope = this.bankScope;
            expirationRecord.values = vals;
            this.app.contentStore.saveRecord(expirationRecord);
        } catch (Throwable th) {
            AppLog.logError(2018, th);
        }
    }

    /**
     * Only the first matching record is used. A record without the position key, or with invalid
     * JSON, gives a position with default fields rather than null.
     */
    public ReadingPosition getSavedPosition() {
        List<ScopedRecord> savedRecords = this.app.contentStore.queryRecords(this.bankScope, "possession:position");
        if (savedRecords != null && savedRecords.size() > 0) {
            return new ReadingPosition(savedRecords.get(0));
        }
        return null;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Reads saved bookmarks from the JSON under possession:marks, whose audiomarks array holds
     * spinePosition, componentMilliseconds, percentageOfBook and an optional note. Each mark takes
     * its path from the spine and its title from the table-of-contents entry at or before it, or
     * Bookmark when there is none. The result is sorted even when reading stops early.
     */
    public List<NavMark> getMarks() {
        List<NavMark> tmpMarks = new ArrayList<>();
        try {
            List<ScopedRecord> savedRecords = this.app.contentStore.queryRecords(this.bankScope, "possession:marks");
            if (savedRecords != null && savedRecords.size() > 0) {
                JSONObject json = new JSONObject((String) savedRecords.get(0).values.get("possession:marks"));
                JSONArray marksArray = json.getJSONArray("audiomarks");
                for (int i = 0; i < marksArray.length(); i++) {
                    JSONObject mark = marksArray.getJSONObject(i);
                    NavMark navMark = new NavMark();
                    navMark.spinePosition = mark.getInt("spinePosition");
                    navMark.componentMilliseconds = mark.getLong("componentMilliseconds");
                    // A spinePosition outside the spine throws here; the catch below ends the loop
                    // but keeps the marks already read.
                    navMark.path = this.spine.get(navMark.spinePosition).href;
                    navMark.bookPercentage = mark.getDouble("percentageOfBook");
                    // A missing or JSON-null note leaves note null rather than an empty string.
                    if (!mark.isNull("note")) {
                        navMark.note = mark.optString("note");
                    }
                    int match = findMarkIndex(navMark.spinePosition, navMark.componentMilliseconds);
                    if (match > -1) {
                        navMark.title = this.tocEntries.get(match).title;
                    } else {
                        navMark.title = "Bookmark";
                    }
                    tmpMarks.add(navMark);
                }
            }
        } catch (Throwable th) {
            AppLog.logError(2019, th);
        }
        Collections.sort(tmpMarks, new NavMarkComparator());
        return tmpMarks;
    }

    /**
     * Adds the current item's offset to a time inside it: offset 350 and 20 give 370. Returns 0
     * when the spine is null or too short for the current index.
     */
    public long toBookPosition(long componentPosition) {
        List<SpineItem> list = this.spine;
        if (list != null && list.size() > this.currentSpineIndex) {
            return this.spine.get(this.currentSpineIndex).offset + componentPosition;
        }
        return 0L;
    }

    /**
     * When online, asks baseUrl + _d/possession for the remote state. The returned position, if
     * any, is given this book's scope. As a side effect, a timestamps object updates the expiry
     * and saves it. Returns null when offline, on a non-200 status or on any error, which is
     * logged.
     */
    public ReadingPosition fetchPosition() {
        ReadingPosition result = null;
        HttpURLConnection connection = null;
        if (this.app.isNetworkConnected()) {
            try {
                try {
                    URL url = new URL(this.baseUrl + "_d/possession");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        JSONObject json = parseJson(connection.getInputStream());
                        if (json != null) {
                            if (json.has("position") && !json.isNull("position")) {
                                JSONObject remotePosition = json.getJSONObject("position");
                                result = new ReadingPosition(remotePosition);
                                result.scope = this.bankScope;
                            }
                            if (json.has("timestamps") && !json.isNull("timestamps")) {
                                JSONObject timestamps = json.getJSONObject("timestamps");
                                try {
                                    // Only a value that org.json parsed as an Integer sets the
                                    // expiry; it is read as seconds and scaled to milliseconds, so
                                    // 100 gives 100000 ms. Any other type, JSON null included,
                                    // clears the expiry. A missing expires key throws and skips
                                    // the save.
                                    if (timestamps.get("expires").getClass().equals(Integer.class)) {
                                        this.expiry = new Date(timestamps.getLong("expires") * 1000);
                                    } else {
                                        this.expiry = null;
                                    }
                                    savePossessionExpiry();
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    AppLog.logError(2010, ex);
                }
            } finally {
                IoUtils.disconnectQuietly(connection);
            }
        }
        return result;
    }

    public long getTotalDuration() {
        return this.totalDuration;
    }

    public ErrorInfo getLastError() {
        return this.error;
    }

    /**
     * Returns the table-of-contents entry at or before the position, or null when none precedes
     * it.
     */
    public NavMark getMarkAt(int spinePosition, long componentMilliseconds) {
        int markIndex = findMarkIndex(spinePosition, componentMilliseconds);
        if (markIndex < 0) {
            return null;
        }
        return this.tocEntries.get(markIndex);
    }

    /**
     * Null at the last item or when there is no spine.
     */
    public String getNextHref() {
        List<SpineItem> list = this.spine;
        if (list == null || this.currentSpineIndex >= list.size() - 1) {
            return null;
        }
        return this.spine.get(this.currentSpineIndex + 1).href;
    }

    public String getOpenbookUrl() {
        return this.openbookUrl;
    }

    public boolean isAudiobook() {
        return this.renditionFormat != null && this.renditionFormat.equalsIgnoreCase("audiobook");
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    /**
     * A null expiry or a time of 0 means never expired; otherwise the expiry has passed once the
     * current time is later than it.
     */
    public boolean isExpired() {
        Date date = this.expiry;
        return date != null && date.getTime() > 0 && this.expiry.getTime() < System.currentTimeMillis();
    }

    /**
     * Needs the base URL and format from the openbook, an unexpired possession, and either a
     * complete offline copy or a network connection.
     */
    public boolean isAvailable() {
        return this.baseUrl != null && this.renditionFormat != null && !isExpired() && (isFromCache() || this.app.isNetworkConnected());
    }

    /**
     * Keys are read in order. Any exception, such as a missing spine array, stops the rest but
     * keeps what was already set, and it is logged, not thrown. expDate is taken as milliseconds.
     * The table of contents and creators are read only for audiobooks, each in its own try, so a
     * failure in one keeps the other.
     */
    public void applyOpenbook(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has("baseUrl")) {
                    this.baseUrl = jsonObject.getString("baseUrl");
                }
                if (jsonObject.has("url")) {
                    this.openbookUrl = jsonObject.getString("url");
                }
                if (jsonObject.has("expDate")) {
                    this.expiry = new Date(jsonObject.getLong("expDate"));
                }
                // optString gives an empty string for a missing key, so these fields become empty
                // rather than null.
                this.bankScope = jsonObject.optString("-odread-bank-scope");
                this.renditionFormat = jsonObject.optString("rendition-format");
                JSONArray spineArray = jsonObject.getJSONArray("spine");
                for (int i = 0; i < spineArray.length(); i++) {
                    SpineItem item = new SpineItem(spineArray.getJSONObject(i));
                    item.index = i;
                    this.spine.add(item);
                }
                if (jsonObject.has("title") && !jsonObject.isNull("title")) {
                    JSONObject titles = jsonObject.getJSONObject("title");
                    this.title = titles.optString("main");
                }
                // isAudiobook reads renditionFormat, so that field must be set above before this
                // check.
                if (isAudiobook()) {
                    try {
                        if (jsonObject.has("nav") && !jsonObject.isNull("nav")) {
                            JSONObject navObject = jsonObject.optJSONObject("nav");
                            JSONArray toc = navObject.getJSONArray("toc");
                            for (int i = 0; i < toc.length(); i++) {
                                // A table-of-contents path is matched against spine item paths. On
                                // a match the mark takes that item's index and href; otherwise it
                                // keeps spinePosition 0 and its own path.
                                NavMark mark = new NavMark(toc.getJSONObject(i));
                                for (SpineItem item : this.spine) {
                                    if (item.path.equals(mark.path)) {
                                        mark.spinePosition = item.index;
                                        mark.path = item.href;
                                        break;
                                    }
                                }
                                this.tocEntries.add(mark);
                            }
                        }
                    } catch (Throwable ex) {
                        AppLog.logError(2020, ex);
                    }
                    this.creators = new ArrayList();
                    try {
                        if (jsonObject.has("creator") && !jsonObject.isNull("creator")) {
                            JSONArray creatorArray = jsonObject.getJSONArray("creator");
                            for (int i = 0; i < creatorArray.length(); i++) {
                                Contributor c = new Contributor(creatorArray.getJSONObject(i));
                                this.creators.add(c);
                            }
                        }
                    } catch (Throwable ex) {
                        AppLog.logError(2021, ex);
                    }
                }
            } catch (Throwable ex) {
                AppLog.logError(2009, ex);
            }
        }
    }

    /**
     * With no base URL, the origin of the openbook URL is used.
     */
    public BookSession(String openbookUrl) {
        this(null, openbookUrl);
    }

    public BookSession(String baseUrl, String openbookUrl) {
        this.openbookUrl = openbookUrl;
        if (baseUrl != null) {
            this.baseUrl = baseUrl;
        } else {
            this.baseUrl = originOf(openbookUrl);
        }
        // app must be set before loadOpenbook, which uses it for the cache, the network and the
        // content store.
        this.app = NautilusApp.getInstance();
        loadOpenbook();
    }

    /**
     * Ignores positions of 0 or less. Builds a position for the current spine item with
     * epoch-second times and dispatches it to the main handler.
     */
    public void recordPosition(long componentPosition, boolean firstPosition, boolean closing) {
        if (componentPosition > 0) {
            this.markIndex = findMarkIndex(this.currentSpineIndex, componentPosition);
            long now = System.currentTimeMillis() / 1000;
            // A session start lasts for only one later call. A first position sets it, the next
            // non-first position still carries it and then clears it, and from the third call on
            // positions carry 0 until another first position. ActivityLog.addPosition appends
            // positions that carry 0 instead of condensing them.
            if (firstPosition && this.sessionStart == 0) {
                this.sessionStart = now;
            }
            // currentSpineIndex must be inside the spine, or get throws.
            SpineItem item = this.spine.get(this.currentSpineIndex);
            ReadingPosition position = new ReadingPosition(this.bankScope, this.baseUrl, item.index, componentPosition, item.duration, item.offset, this.totalDuration, this.sessionStart, now);
            Message msg = new Message();
            msg.obj = position;
            // 1 marks a first or closing position (saved and synced at once), 0 an ordinary update.
            msg.arg1 = (firstPosition || closing) ? 1 : 0;
            // dispatchMessage handles the message on the calling thread instead of queueing it.
            this.app.mainHandler.dispatchMessage(msg);
            if (!firstPosition) {
                this.sessionStart = 0L;
            }
        }
    }

    /**
     * Picks the first spine item whose href is a suffix of the target, so a full URL matches a
     * relative href. No match, or a null target, leaves the index unchanged.
     */
    public void seekToHref(String targetHref) {
        if (targetHref != null) {
            for (int i = 0; i < this.spine.size(); i++) {
                if (targetHref.endsWith(this.spine.get(i).href)) {
                    this.currentSpineIndex = i;
                    return;
                }
            }
        }
    }
}
