/*
 * Tracks offline rosters (versioned sets of cached URL entries) and the response files kept for
 * them on the device. handleRosterMessage sends each client verb to request, initialize, wipe,
 * audit, clean, flush, halt or pause/resume work. initializeRoster marks stored rosters with the
 * same id but another version "invalid", then either saves a new roster and queues its empty
 * entries, or merges into the stored match so entries with unchanged URLs are reused. The health
 * strings "valid" and "invalid" are state shared by findValidEntry, finalizeRoster, sendAudit and
 * flushInvalidRosters. Results reach the web client through app.clientBridge.sendMessage or as
 * ClientEvent posts on the default EventBus.
 */
package app.offline;

import app.bridge.AppLog;
import app.bridge.IoUtils;
import app.bridge.ShareHelper;
import app.webbridge.ClientEvent;

import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONTokener;

public class RosterManager 
{
    //region FIELDS


    // reference to main app
    NautilusApp app;

    // commonly used response file storage location
    private File responseDir = null;

    // commonly used roster groups for logging
    private List logGroups = new ArrayList<String>(
            Arrays.asList("client", "title-content", "title-map"));

    //endregion

    //region CONSTRUCTOR


    public RosterManager(NautilusApp app)
    {
        // The app must be assigned before ensureResponseDir runs, because that method reads
        // storage locations from it.
        this.app = app;
        // Choosing the directory here means responseDirPath and getAvailableBytes have a directory
        // to report from the moment the object is built.
        ensureResponseDir();
    }

    //endregion

    //region ROSTER:AUDIT & CLEAN


    private void deleteIfOrphaned(File file) {

        // The lookup key is the file name without its last extension: "ab12.json" gives "ab12",
        // "a.b.c" gives "a.b", and a name with no dot is used whole.
        String name = file.getName();
        String key = name.contains(".")
                ? name.substring(0, name.lastIndexOf("."))
                : name;

        // A file whose key has no stored entry is deleted; the boolean result of delete is not
        // checked.
        if (app.contentStore.findEntryByKey(key) == null) {

            file.delete();
        }
    }

    private String storageRootOf(String path) {

        // Keeps only the part before "Android/", so "/storage/emulated/0/Android/data/x/files"
        // gives "/storage/emulated/0/". A null path, or one without that segment (such as the
        // internal files dir), gives "".
        return path != null && path.contains("Android/")
                ? path.substring(0, path.indexOf("Android/"))
                : "";
    }


    //endregion

    //region ROSTER:REQUEST


    /**
     * PROCESSES 'roster:request' OFFLINE EVENT FROM CLIENT
     */
    private void fetchRoster(JSONObject event) {

        // Downloads the event's URL and replies with a "roster:response" message holding the URL,
        // the status, the headers and the parsed body under "rosters".
        StringBuilder body = null;
        JSONObject message = null;
        InputStream stream;
        HttpURLConnection httpConnection = null;
        BufferedReader reader = null;

        // If the event is null or has no "url", nothing is fetched and message stays null when it
        // reaches sendMessage below.
        if (event != null && event.has("url")) {

            try {

                String url = event.getString("url");
                URL rosterUrl = new URL(url);

                // create http connection object
                httpConnection = (HttpURLConnection) rosterUrl.openConnection();
                httpConnection.connect();

                int responseCode = httpConnection.getResponseCode();

                // The body is read only on 200; any other status still produces a message with
                // status and headers but no "rosters".
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    body = new StringBuilder();
                    stream = httpConnection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    String line;

                    // readLine drops line terminators, so the lines are joined without newlines;
                    // JSON parsing does not depend on them.
                    while ((line = reader.readLine()) != null) {

                        body.append(line);
                    }
                }

                // start message for web client
                message = new JSONObject();
                // On a fresh object, accumulate with a single value stores it the same way put
                // would.
                message.accumulate("name", "roster:response");
                message.accumulate("dest", "client");
                message.accumulate("url", url);

                // describe response object
                JSONObject response = new JSONObject();
                response.accumulate("status", responseCode);

                Map<String, List<String>> headers = httpConnection.getHeaderFields();
                // headersToJson runs only for a non-empty header map; otherwise "headers" is left
                // out of the response.
                JSONObject headersJson = headers != null && headers.size() > 0
                        ? headersToJson(headers)
                        : null;

                if (headersJson != null) {

                    response.accumulate("headers", headersJson);
                }

                message.accumulate("response", response);

                if (body != null && body.length() > 0) {

                    JSONTokener tokener = new JSONTokener(body.toString());
                    // nextValue reads just the first JSON value to pick array or object, and the
                    // full body is then parsed again. A body that is a bare string or number adds
                    // no "rosters".
                    Object value = tokener.nextValue();

                    if (value instanceof JSONArray) {

                        JSONArray rosters = new JSONArray(body.toString());
                        message.accumulate("rosters", rosters);
                    }
                    else if (value instanceof JSONObject) {

                        JSONObject rosters = new JSONObject(body.toString());
                        message.accumulate("rosters", rosters);
                    }
                }
            }
            catch(Throwable tr) {

                // Any failure, including malformed JSON, is logged; message may be null or only
                // partly filled when it is sent below.
                AppLog.logError(4007, tr);
            }
            finally {

                // Runs on success and on failure, so the reader is closed and the connection
                // released either way.
                IoUtils.closeQuietly(reader);
                IoUtils.disconnectQuietly(httpConnection);
            }
        }


        app.clientBridge.sendMessage(message);
    }

    //endregion

    //region ROSTER:INITIALIZE


    /**
     * PROCESSES 'roster:initialize' OFFLINE EVENT FROM CLIENT
     */
    public void initializeRoster(JSONObject rosterJson) {

        try {

            // A missing id becomes "", which skips everything after the logging step.
            String id = rosterJson.optString("id", "");
            String version = rosterJson.optString("version", "");

            try {

                // Lowercasing with Locale.US keeps the match against the lowercase logGroups names
                // independent of the device locale.
                String group = rosterJson.optString("group", "").toLowerCase(Locale.US);

                // log groups
                if (logGroups.contains(group)) {

                    // Logging is wrapped in its own try so a formatting failure cannot stop the
                    // roster from being initialized.
                    AppLog.log(25,
                            String.format("Initialize %s; version: %s; dest: %s",
                                    id, version, responseDirPath()));
                }
            }
            catch(Throwable ignored) { }

            // Every stored roster with this id is checked. One whose version equals the incoming
            // version becomes match (the last such roster wins if there are several). Every other
            // one, including one with a null version, is saved as "invalid". Example: stored v1
            // and v2 with incoming v2 leaves v1 invalid and v2 as match.
            if (id.length() > 0) {

                // search for existing roster using id
                Roster match = null;

                // query db for similar rosters
                List<Roster> list = app.contentStore.queryRosters(id,null,null,false);

                // version checks
                for (Roster roster : list) {

                    // Invalidate rosters w/ mismatching versions and matching ids.

                    if (roster.version != null && roster.version.equals(version)) {

                        // initialize or merge
                        match = roster;
                    }
                    else {

                        // Saving the invalid health right away lets findValidEntry and
                        // flushInvalidRosters skip or remove the outdated version.
                        roster.health = "invalid";
                        app.contentStore.saveRoster(roster);
                    }
                }

                if (match == null) {

                    // create new roster
                    match = new Roster();
                    // The new roster takes its fields and entries from the client JSON and is
                    // stored before any entry is queued.
                    match.fromJson(rosterJson, false);

                    // save roster with entries
                    app.contentStore.saveRoster(match);

                    // add to download queue
                    synchronized (match.entries) {

                        // Iteration holds the entries list's monitor, so other code that locks the
                        // same list cannot change it mid-loop.
                        for (CacheEntry entry : match.entries) {

                            // Only entries still in the Empty state are queued; entries in any
                            // other state are left as they are.
                            if (entry.getState().equals(EntryState.Empty)) {

                                app.offlineStore.enqueue(match, entry);
                            }
                        }
                    }
                }
                else {

                    // load stored entries of existing match
                    match.entries = app.contentStore.getEntries(match.index);

                    // check for entry files && update existing
                    mergeRoster(match, rosterJson);
                }
            }
        }
        catch(Throwable tr) {

            // Any failure during lookup, saving or queuing is logged, and initialization stops
            // there.
            AppLog.logError(4012, tr);
        }
    }

    /**
     * FINDS ENTRY WHOSE ROSTER IS NOT INVALID
     */
    public Pair<Roster, CacheEntry> findValidEntry(String url) {

        // Returns the first entry stored for the URL whose roster exists and has a non-null health
        // other than "invalid". Returns null when there is no such entry or when the lookup
        // throws.
        try {

            // match by url
            List<CacheEntry> entries = app.contentStore.getEntriesForUrl(url);

            for (CacheEntry entry: entries) {

                // find host roster
                Roster roster = app.contentStore.getRosterByKey(entry.rosterIndex);

                // A roster with null health is skipped here, just like an invalid one.
                if (roster != null && roster.health != null && !roster.health.equals("invalid")) {

                    return Pair.create(roster, entry);
                }
            }
        }
        catch(Throwable tr) {

            AppLog.logError(4010, tr);
        }

        return null;
    }

    /**
     * MERGE UPDATED ROSTER WITH EXISTING ENTRIES
     */
    private void mergeRoster(Roster existing, JSONObject updateJson) {

        // merge individual entries to minimize duplicate downloads
        Roster updated = new Roster();
        // The roster is rebuilt from the update JSON.
        updated.fromJson(updateJson, false);
        // It then takes the stored roster's index, so the save below replaces that record instead
        // of adding a second roster.
        updated.index = existing.index;

        // copy entries with matching urls from existing roster
        entryLoop:
        for (CacheEntry entry : app.contentStore.getEntries(existing.index)) {

            // Each stored entry whose URL matches an updated entry takes that entry's position,
            // keeping the update's order and the stored download state. A stored entry with no
            // match has its files deleted. Example: stored A,B and update B,C gives B (stored) and
            // C (new), and A's files are removed.
            for (int i = 0; i < updated.entries.size(); i++) {

                String entryUrl = updated.entries.get(i).url;
                if (entryUrl != null && entryUrl.equals(entry.url)) {

                    updated.entries.remove(i);
                    updated.entries.add(i, entry);

                    // Only the first updated entry with a matching URL is replaced for each stored
                    // entry.
                    continue entryLoop;
                }
            }

            // delete any orphaned entry files
            entry.deleteFiles(app);
        }

        // updated roster
        app.contentStore.saveRoster(updated);

        // post entries with data files, enqueue the rest
        synchronized (updated.entries) {

            // Entries that already have a data file are reported to the client at once. The rest
            // are re-queued unless a download for that variant is already running, and entries
            // that are running are left untouched.
            for (CacheEntry entry : updated.entries) {

                if (entry.hasDataFile()) {

                    RosterEntryResponse response = new RosterEntryResponse();
                    // The completion is reported under the stored roster object, which holds the
                    // original id, version and index.
                    response.roster = existing;
                    response.entry = entry;
                    response.headers = entry.responseHeaders;
                    response.status = entry.responseStatus;

                    // post completed entry
                    EventBus.getDefault().post(new ClientEvent(response.toJson()));
                }
                else if (!app.offlineStore.isActive(entry.variant)) {

                    // remove orphaned file (if any)
                    entry.removeFiles();

                    // register in queue
                    app.offlineStore.enqueue(updated, entry);
                }
            }
        }

        // finalize if complete
        if (updated.isComplete()) {

            // Once every entry is complete, the roster JSON goes through
            // app.clientState.finalizeRoster and the result is posted to the client.
            JSONObject rosterJson = updated.toJson(true);
            rosterJson = app.clientState.finalizeRoster(rosterJson);
            EventBus.getDefault().post(new ClientEvent(rosterJson));
        }
    }


    //endregion

    //region ROSTER:FINALIZE


    /**
     * FINALIZE ROSTER AND REMOVE FROM DOWNLOAD QUEUE
     */
    public JSONObject finalizeRoster(JSONObject json) {

        // The empty result is what the caller gets back if the lookup or the update fails.
        JSONObject result = new JSONObject();

        Roster match = null;
        String id;
        String version;
        String group;

        try {

            id = json.optString("id", "");
            version = json.optString("version", "");
            group = json.optString("group", "");

            // The first stored roster with this id whose version equals the requested version is
            // chosen.
            for (Roster value : app.contentStore.queryRosters(id, null, null, true)) {

                if (value.version != null && value.version.equals(version)) {

                    match = value;
                    break;
                }
            }
        }
        catch(Throwable tr) {

            AppLog.logError(4013, tr);
            return result;
        }

        try {

            // A match is marked "valid" and saved, and the reply carries "roster:finalize" with
            // its JSON. With no match the reply is only "roster:error", with no dest.
            if (match != null) {

                // update roster health
                match.health = "valid";
                app.contentStore.saveRoster(match);

                result.accumulate("name", "roster:finalize");
                result.accumulate("dest", "client");
                result.accumulate("roster", match.toJson(false));
            }
            else {

                result.accumulate("name", "roster:error");
            }
        }
        catch(Throwable tr) {

            AppLog.logError(4013, tr);
            return result;
        }

        // Logging runs in its own try so that a failure, such as a null group, cannot change the
        // result already built.
        try {

            if (match != null) {

                if (logGroups.contains(match.group.toLowerCase(Locale.US))) {

                    AppLog.log(26,
                            String.format("Finalize %s; version: %s; complete: %s",
                                    id, version, match.isComplete()));
                }
            }
            else if (logGroups.contains(group.toLowerCase(Locale.US))) {

                AppLog.log(26, String.format("Finalize error %s; version: %s;", id, version));
            }
        }
        catch(Throwable ignored) { }

        return result;
    }

    //endregion

    //region GET/CONVERT HEADERS


    /**
     * CONVERT RESPONSE HEADERS TO CUSTOM JSON
     */
    public static JSONObject headersToJson(Map map) throws JSONException {

        // Copies each header name to a JSON array of its values. Example: {"Content-Type":
        // ["text/html"]} becomes {"Content-Type": ["text/html"]}.
        JSONObject result = new JSONObject();

        Object[] keys = map.keySet().toArray();

        for (Object key : keys) {

            JSONArray values = null;
            String keyValue = (String) key;

            // HttpURLConnection puts the status line under a null key; skipping null keys keeps it
            // out of the JSON.
            if (keyValue != null) {

                values = new JSONArray();

                // Each value must be a List; anything else throws ClassCastException to the
                // caller.
                for (Object value : (List) map.get(key)) {

                    values.put(value);
                }

                result.put(keyValue, values);
            }
        }

        return result;
    }

    //endregion

    //region ROSTER:WIPE


    /**
     * WIPE ROSTER BY ID & VERSION
     */
    private void wipeRoster(JSONObject json) {

        try {

            // A body without a "roster" object throws here, and the catch at the end ignores it.
            JSONObject jsonRoster = json.getJSONObject("roster");
            String id = jsonRoster.optString("id");
            String version = jsonRoster.optString("version");

            // query db for similar rosters
            List<Roster> list = app.contentStore.queryRosters(id, version, null, true);
            // The group used for the "not found" log is read from the outer message, not from the
            // roster object.
            String group = json.optString("group");

            if (list != null && list.size() > 0) {

                for (Roster match : list) {

                    // log selected groups
                    try {

                        if (match.group != null && logGroups.contains(match.group.toLowerCase(Locale.US))) {

                            AppLog.log(20,
                                    String.format("Wipe %s; version: %s; health: %s; source: %s",
                                            match.id, match.version, match.health, json.optString("source", "")));
                        }
                    }
                    catch(Throwable ignored) { }

                    // The files of every roster returned for this id and version are deleted,
                    // whatever its health.
                    match.deleteFiles(app);
                }
            }
            else if (logGroups.contains(group.toLowerCase(Locale.US))) {

                // The miss is logged only for the groups named in logGroups; an absent group gives
                // "", which never matches.
                AppLog.log(20,
                        String.format("Wipe %s; version: %s; health: not found; source: %s;",
                                id, version, json.optString("source", "")));
            }
        }
        catch(Throwable tr) {

            // ignore
        }
    }

    /**
     * WIPE ALL ROSTERS BY GROUP
     */
    public void wipeGroup(String group, String source) {

        // A null group does nothing.
        if (group != null) {

            List<Roster> list = app.contentStore.queryRostersByGroup(group, true);

            for (Roster roster : list) {

                try {

                    // log action w/ source
                    if (source != null) {

                        // A log line is written only when a source is given.
                        AppLog.log(21,
                                String.format("Wipe group '%s'; name: %s; version: %s; health: %s; requested by %s",
                                        group,
                                        roster.id,
                                        roster.version,
                                        roster.health,
                                        source));
                    }
                }
                catch(Throwable ignored) { }

                roster.deleteFiles(app);
            }
        }
    }

    /**
     * WIPE ALL ROSTERS (INCLUDING ACTIVE)
     */
    public void wipeAll(String source) {

        // handleRosterMessage passes "" when no source is given, so a wipe sent from there is
        // always logged.
        if (source != null) {

            AppLog.log(22, "Wipe rosters; source: " + source);
        }

        Boolean active = true;
        List<Roster> list = app.contentStore.queryRosters(null, null, null, active);

        for (Roster roster : list) {

            roster.deleteFiles(app);
        }
        // Files are deleted roster by roster first, and only then are all roster records cleared.
        app.contentStore.clearRosters();
    }

    //endregion

    //region ROSTER:FLUSH


    /**
     * FLUSHES ALL INVALID ROSTERS BY HEALTH
     */
    public void flushInvalidRosters() {

        // Removes the files of every roster returned for the false flag whose health is null or
        // not "valid" (case-insensitive).
        Boolean active = false;

        List<Roster> list = app.contentStore.queryRosters(null, null, null, active);

        if (list != null) {

            for (Roster roster : list) {

                // confirm invalid; double check for NPEs
                if (roster.health == null || !roster.health.equalsIgnoreCase("valid")) {

                    try {

                        // log
                        if (roster.group.equalsIgnoreCase("client")) {

                            AppLog.log(23,
                                    String.format("Flush invalid %s; version: %s; downloaded: %s;  health; %s",
                                            roster.id,
                                            roster.version,
                                            roster.isComplete(),
                                            roster.health));
                        }
                    }
                    catch(Throwable ignored) { }

                    // Stored entries are loaded first so that the roster holds them when
                    // deleteFiles runs.
                    roster.entries = app.contentStore.getEntries(roster.index);
                    roster.deleteFiles(app);
                }
            }
        }
    }


    //endregion

    //region ROSTER:AUDIT


    /**
     * SENDS AUDIT LIST OF ALL ROSTERS TO CLIENT
     */
    private void sendAudit() {

        // Builds a "roster:audit" message with every roster returned for the true flag and sends
        // it to the client.
        JSONObject json = new JSONObject();

        try {

            json.accumulate("dest", "client");
            json.accumulate("name", "roster:audit");

            JSONArray jsonRosters = new JSONArray();

            Boolean active = true;
            List<Roster> list = app.contentStore.queryRosters(null, null, null, active);

            for (Roster roster : list) {

                // if well-formed, lack of files suggests invalid
                if (roster.health != null && roster.health.equals("valid") && !roster.isComplete()) {

                    try {

                        // log difference for client rosters
                        if (roster.group != null && roster.group.equalsIgnoreCase("client")) {

                            AppLog.log(24,
                                    String.format("Set health invalid: %s; version: %s; health: %s; complete: %s",
                                            roster.id,
                                            roster.version,
                                            roster.health,
                                            roster.isComplete()));
                        }
                    }
                    catch(Throwable ignored) { }

                    // update health & include in audit
                    roster.health = "invalid";
                    NautilusApp.getInstance().contentStore.saveRoster(roster);
                }

                // Every roster is added to the audit, whatever its health.
                jsonRosters.put(roster.toJson(false));
            }

            json.accumulate("rosters", jsonRosters);
        }
        catch(Throwable tr) {

            AppLog.logError(4009, tr);
        }

        // Sent even after an error, in which case the message may have no "rosters".
        app.clientBridge.sendMessage(json);
    }

    public void purgeStaleFiles() {

        try {

            File[] storageList = app.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);

            for (File folder : storageList) {

                File responses = new File(folder, "Responses");

                if (responses.exists()) {

                    File[] children = responses.listFiles();

                    if (children != null) {

                        for (File file : children) {

                            // Each child has its own try, so one failing subdirectory does not
                            // stop the scan of the others.
                            try {

                                if (file.isDirectory()) {

                                    File[] rosterFiles = file.listFiles();

                                    if (rosterFiles != null) {

                                        for (File rosterFile : rosterFiles) {

                                            deleteIfOrphaned(rosterFile);
                                        }
                                    }
                                }
                            }
                            catch(Throwable tr) {

                                AppLog.logError(4011, tr);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable tr) {

            AppLog.logError(4011, tr);
        }
    }

    /**
     * REMOVES FILES OF ORPHANED ENTRIES
     */
    public void removeOrphanedEntries() {

        String message;

        // The orphan count always goes to logcat when logging is enabled, but to AppLog only when
        // it is above zero.
        List<Integer> orphans = app.contentStore.findOrphanedIds();

        message = String.format("%s orphaned entries found", orphans.size());

        if (NautilusApp.isLoggingEnabled()) {

            Log.e("nautilus", message);
        }

        if (orphans.size() > 0) {

            AppLog.log(4015, message);

            for (int i = 0; i < orphans.size(); i++) {

                CacheEntry entry = app.contentStore.getEntryById(orphans.get(i));
                // The entry looked up for each orphaned id has its files deleted.
                entry.deleteFiles(app);
            }
        }
    }

    //endregion

    //region ENTRY:CLEAN


    /**
     * FINDS ANOTHER ENTRY FOR THE SAME URL WITH A DATA FILE
     */
    public CacheEntry findAlternateEntry(CacheEntry existing) {

        // match by url
        List<CacheEntry> entries = app.contentStore.getEntriesForUrl(existing.url);

        // Returns the first entry for the same URL with a different variant that already has a
        // data file, or null if there is none.
        for (CacheEntry entry: entries) {

            if (entry.variant != existing.variant && entry.hasDataFile()) {

                return entry;
            }
        }

        return null;
    }

    //endregion

    //region HELPERS - GENERAL

    /**
     * DESCRIBES CLIENT ROSTERS
     */
    public String describeClientRoster() {

        // Stays "" if the query throws.
        String result = "";

        try {

            List<Roster> list = app.contentStore.queryRostersByGroup("client", true);

            if (list == null || list.size() == 0) {

                result = "Client roster not found";
            }
            else {

                for (Roster roster : list) {

                    // Each pass overwrites result, so only the last client roster is described, as
                    // in "abc 3 valid true".
                    result = String.format("%s %s %s %s",
                            roster.id,
                            roster.version,
                            roster.health,
                            roster.isComplete());
                }
            }
        }
        catch(Throwable tr) {
        }

        return result;
    }

    /**
     * FIND EXISTING RESPONSE FILE BY FILE NAME, IF ANY
     */
    public File findResponseFile(String fileName) {
        // Searches the writable documents dirs from last to first for Responses/<first two
        // chars>/<name>, so "ab12.json" is looked for at Responses/ab/ab12.json. A name shorter
        // than two characters throws.
        File file = null;
        File[] storageList = app.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
        int count = storageList != null ? storageList.length : 0;

        for (int i=count-1; i>=0; i--) {

            File folder = storageList[i];

            if (folder != null && folder.canWrite()) {

                file = new File(folder, String.format("%s/%s/%s", "Responses", fileName.substring(0, 2), fileName));

                if (file.exists())
                    return file;
            }
        }

        return null;
    }



    /**
     * ENSURE PATH EXISTS / CREATES & REGISTERS FOR A WRITABLE APP STORE PATH
     */
    public File ensureResponseDir() {

        // if file is null, attempt to create
        if (responseDir == null) {

            // Runs only while no directory is cached; once one is chosen, later calls return it
            // directly.
            File[] storageList = app.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            int count = storageList != null ? storageList.length : 0;

            // Searches from the last storage dir back to the first, index 0 being primary storage,
            // and stops at the first writable one whose Responses folder exists or can be created.
            for (int i=count-1; i>=0; i--) {

                File folder = storageList[i];

                if (folder != null) {

                    if (folder.canWrite()) {

                        // If mkdirs fails, responseDir keeps this path and the loop goes on, so a
                        // later folder may replace it.
                        responseDir = new File(folder, "Responses");

                        if (responseDir.exists() || responseDir.mkdirs()) {

                            break;
                        }
                    }
                    else {

                        try {

                            // Only the storage root is logged, not the app-specific part of the
                            // path.
                            String storagePath = storageRootOf(folder.getPath());
                            AppLog.log(4017,
                                    String.format("Unwritable storage path detected: %s", storagePath));
                        }
                        catch(Throwable tr) {

                            // ignore
                        }
                    }
                }
            }
        }

        // last-ditch fallback to internal files
        if (responseDir == null || !responseDir.exists()) {

            // Used when no external directory worked; the app's internal files dir always stands
            // in then.
            responseDir = new File(app.getFilesDir(), "Responses");

            if (!responseDir.exists()) {

                responseDir.mkdirs();
            }
        }

        return responseDir;
    }

    public long getAvailableBytes() {

        // Reports 0 when no directory is set.
        return responseDir != null ? responseDir.getFreeSpace() : 0l;
    }

    /**
     * GETS CURRENT RESPONSE FILE DIR
     */
    public String responseDirPath() {

        // For the internal fallback dir, which has no "Android/" segment, this returns "".
        return responseDir != null
                ? storageRootOf(responseDir.getPath())
                : "";
    }

    //endregion

    //region HELPERS - PROGRESS


    public void sendProgress(Roster roster, CacheEntry entry, float progress) {

        // Nothing is sent for a null roster or for progress of zero or less. A null entry throws
        // at entry.url, and the error is logged.
        if (roster != null && progress > 0.0f) {

            try {

                JSONObject message = new JSONObject();

                message.accumulate("name", "roster:entry:progress");
                message.accumulate("dest", "client");

                // roster details
                JSONObject rosterJson = new JSONObject();

                rosterJson.accumulate("id", roster.id);
                rosterJson.accumulate("version", roster.version);
                rosterJson.accumulate("group", roster.group);

                message.accumulate("roster", rosterJson);

                // entry details
                JSONObject entryJson = new JSONObject();

                entryJson.accumulate("url", entry.url);

                message.accumulate("entry", entryJson);
                message.accumulate("progress", progress);

                // Progress goes out as a ClientEvent on the EventBus, not through clientBridge.
                EventBus.getDefault().post(new ClientEvent(message));
            }
            catch(Throwable tr) {

                AppLog.logError(4008, tr);
            }
        }
    }

    //endregion

    //region EVENT HANDLERS


    /**
     * PROCESSES ROSTER OFFLINE EVENTS
     */
    public void handleRosterMessage(String verb, JSONObject body) {

        try {

            // Unknown verbs are ignored. A null verb, or a missing "roster" object for initialize,
            // throws and is logged below.
            switch (verb) {

                case ("roster:wipe"):

                    wipeRoster(body);

                    break;
                case ("roster:wipe:all"):

                    wipeAll(body.optString("source", ""));

                    break;
                case ("roster:audit"):

                    sendAudit();

                    break;
                case ("roster:clean"):

                    // Orphaned database entries are cleared first, then unreferenced files on
                    // disk, then shared files.
                    removeOrphanedEntries();

                    purgeStaleFiles();

                    ShareHelper.clearSharedFiles();

                    break;
                case ("roster:flush:all"):

                    flushInvalidRosters();

                    break;
                case ("roster:halt:all"):

                    app.offlineStore.haltAll();

                    break;

                case ("roster:pause:role"):
                case ("roster:resume:role"):

                    app.offlineStore.handleRoleState(verb, body);

                    break;
                case ("roster:request"):

                    fetchRoster(body);

                    break;
                case ("roster:initialize"):

                    JSONObject jsonRoster = body.getJSONObject("roster");
                    initializeRoster(jsonRoster);

                    break;
            }
        }
        catch(Throwable tr) {

            AppLog.logError(4014, tr);
        }
    }

    //endregion
}
