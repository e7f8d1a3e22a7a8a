/*
 * Holds one roster's metadata and its cache entries, parses them from JSON, serializes them back
 * and tells whether every entry has its data file. Entries live in a synchronized list, and each
 * loop over it here runs inside a block synchronized on the list, the same lock EntryDownloader
 * takes when it counts or swaps entries.
 */
package app.offline;

import app.bridge.AppLog;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Roster {
    public String id;
    public String version;
    public String group;
    public String health;
    public List<CacheEntry> entries;
    public String role = "content";
    public int index = -1;

    public Roster() {
        // Iterating a synchronized list still needs the caller to hold its lock, which is why
        // loops synchronize on entries.
        entries = Collections.synchronizedList(new ArrayList());
    }

    /**
     * A parse error is logged and ends parsing; entries added before it are kept.
     */
    public void fromJson(JSONObject packet, boolean isUserRoster) {
        try {
            id = packet.optString("id");
            version = packet.optString("version");
            group = packet.optString("group");
            role = packet.optString("role", "content");
            // Only user rosters keep their stored health; other input starts as pending.
            health = isUserRoster ? packet.optString("health") : "pending";

            if (packet.has("entries")) {
                JSONArray entryList = packet.getJSONArray("entries");

                for (int i = 0; i < entryList.length(); i++) {
                    JSONObject entryData = entryList.getJSONObject(i);

                    CacheEntry entry = new CacheEntry();
                    entry.fromJson(entryData, isUserRoster);
                    entries.add(entry);
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();

            AppLog.logError(2003, ex);
        }
    }
    /**
     * True when the count of entries with a data file equals the list size, so an empty roster
     * counts as complete.
     */
    public boolean isComplete() {
        int completed = 0;

        synchronized (entries) {
            for (CacheEntry entry : entries) {
                if (entry.hasDataFile()) {
                    completed++;
                }
            }
        }
        return completed == entries.size();
    }

    protected JSONObject toJson(boolean isUserRepresentation)  {
        JSONObject packet = new JSONObject();

        try {
            if (isUserRepresentation) {
                // The user form also carries a fixed app version string and passes the flag on to
                // each entry's toJson.
                packet.accumulate("appVersion", "8.0.1");
            }
            packet.accumulate("id", id);
            packet.accumulate("version", version);
            packet.accumulate("group", group);

            packet.accumulate("health", health);
            packet.accumulate("role", role);

            JSONArray entryArray = new JSONArray();

            synchronized (entries) {
                for (CacheEntry entry : entries) {
                    entryArray.put(entry.toJson(isUserRepresentation));
                }
            }
            packet.accumulate("entries", entryArray);

        } catch (Throwable ex) {
            AppLog.logError(2004, ex);
        }
        return packet;
    }

    /**
     * Removes the roster from the offline store through the singleton, deletes each entry's files,
     * then deletes the stored roster by its index.
     */
    public void deleteFiles(NautilusApp app) {
        NautilusApp.getInstance().offlineStore.removeRoster(this);

        if (entries != null) {
            synchronized (entries) {
                for (CacheEntry entry : entries) {
                    entry.deleteFiles(app);
                }
            }
        }
        app.contentStore.deleteRoster(index);
    }
}
