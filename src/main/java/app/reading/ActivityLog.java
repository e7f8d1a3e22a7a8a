/*
 * Collects reading positions in order and serializes them as an activity payload with device
 * environment data. addPosition appends each new position or replaces the last one, depending on
 * whether both belong to one condensed session. toJson wraps the list with a device id and
 * timezone offset, and lowers each entry's condensing count as it writes it. The getters read
 * endpoint and scope from the first entry and spine position and component time from the last,
 * returning null or 0 when the log is empty.
 */
package app.reading;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityLog {
    private final String activityEndpoint = "_d/activity";
    /**
     * Ordered oldest first: the first entry supplies the endpoint base and scope, the last one the
     * latest spine position and component time. The JSON constructor replaces this list with the
     * Gson result.
     */
    private List<ReadingPosition> entries = new ArrayList();

    public String getActivityEndpoint() {
        if (this.entries.isEmpty()) {
            return null;
        }
        // The endpoint is the first entry's baseUrl with _d/activity appended, so a baseUrl ending
        // in a slash gives that path plus _d/activity.
        return this.entries.get(0).baseUrl + "_d/activity";
    }

    public String getScope() {
        if (this.entries.isEmpty()) {
            return null;
        }
        return this.entries.get(0).scope;
    }

    public long getLastComponentMilliseconds() {
        if (this.entries.isEmpty()) {
            return 0L;
        }
        return this.entries.get(this.entries.size() - 1).componentMilliseconds;
    }

    /**
     * Returns null when the log is empty. fullyCondensed is passed to each entry's toJson as its
     * withScope argument, so it decides whether every entry carries scope and baseUrl.
     */
    public JSONObject toJson(boolean fullyCondensed) {
        JSONObject json = null;
        try {
            if (!this.entries.isEmpty()) {
                json = new JSONObject();
                JSONObject environment = new JSONObject();
                environment.accumulate("deviceId", NautilusApp.getInstance().getSentryChip());
                TimeZone tz = TimeZone.getDefault();
                // getOffset gives milliseconds at the current instant, daylight saving included;
                // dividing by 1000 gives seconds, e.g. 7200000 ms becomes 7200, and a zone west of
                // UTC gives a negative value.
                environment.accumulate("timezoneOffset", Integer.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000));
                json.accumulate("environment", environment);
                JSONArray entryArray = new JSONArray();
                Iterator<ReadingPosition> it = this.entries.iterator();
                while (it.hasNext()) {
                    ReadingPosition position = it.next();
                    // Serializing changes state: each positive condensing count drops by one per
                    // call. An entry written once with count 1 has count 0 afterwards, is written
                    // next time without a condensing key, and makes addPosition append rather than
                    // replace the following position.
                    if (position.condensingCount > 0) {
                        position.condensingCount--;
                    }
                    entryArray.put(position.toJson(fullyCondensed));
                }
                JSONObject activities = new JSONObject();
                activities.accumulate("position", entryArray);
                json.accumulate("activities", activities);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return json;
    }

    public int getLastSpinePosition() {
        if (this.entries.isEmpty()) {
            return 0;
        }
        return this.entries.get(this.entries.size() - 1).spinePosition;
    }

    /**
     * A position whose timestamp equals the last entry's is dropped. Otherwise it is appended, or
     * it replaces the last entry when both it and that entry carry positive condensing counts.
     */
    public void addPosition(ReadingPosition position) {
        if (this.entries.isEmpty()) {
            this.entries.add(position);
            return;
        }
        ReadingPosition last = this.entries.get(this.entries.size() - 1);
        // Timestamps from BookSession.recordPosition are whole seconds, so a second position
        // within the same second is discarded.
        if (last.timestamp != position.timestamp) {
            // consecutive positions of one session are condensed into the last entry
            if (position.sessionStartedAt > 0 && last.sessionStartedAt == position.sessionStartedAt) {
                // For example, a last count of 0 with a matching session gives count 1, and that
                // position is appended. The next matching one gets count 2 and replaces it. A zero
                // or differing session start gives count 0, and that position is appended.
                position.condensingCount = last.condensingCount + 1;
            }
            if (last.condensingCount == 0 || position.condensingCount == 0) {
                this.entries.add(position);
            } else {
                this.entries.set(this.entries.size() - 1, position);
            }
        }
    }

    public ActivityLog() {
    }

    /**
     * Any missing key or parse failure is swallowed and leaves the empty list, as does a null
     * json; otherwise Gson sets each entry's fields by name from the position array.
     */
    public ActivityLog(JSONObject json) {
        if (json != null) {
            try {
                JSONArray posArray = json.getJSONObject("activities").getJSONArray("position");
                this.entries = new Gson().fromJson(posArray.toString(), new TypeToken<List<ReadingPosition>>() {
                }.getType());
            } catch (Throwable e) {
            }
        }
    }
}
