package app.reading;

import org.json.JSONObject;

/**
 * One component of the openbook spine. Durations and offsets are in milliseconds; the openbook
 * gives the duration in seconds, as the table of contents gives its offsets.
 */
public class SpineItem {
    public String href;
    public String path;
    public int index;
    public long duration;
    public long offset;

    public SpineItem(JSONObject spineJson) {
        if (spineJson != null) {
            this.path = spineJson.optString("path");
            this.href = spineJson.optString("href", this.path);
            this.duration = (long) (1000.0d * spineJson.optDouble("duration", 0.0d));
        }
    }
}
