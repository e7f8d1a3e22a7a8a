/*
 * Represents a table-of-contents entry or a bookmark: a spine position, a millisecond offset
 * within that item, a title, a path and an optional note. The JSON constructor reads the path and
 * title and splits a time suffix off the path. The no-argument constructor leaves the fields for
 * the caller to fill.
 */
package app.reading;

import org.json.JSONObject;

public class NavMark {
    public long componentMilliseconds = 0;
    public double bookPercentage = 0.0d;
    public int spinePosition;
    public String title;
    public String path;
    public String note;

    public NavMark(JSONObject tocJson) {
        if (tocJson != null) {
            this.path = tocJson.optString("path");
            this.title = tocJson.optString("title");
            // a path may carry a time offset in seconds after '#'
            if (this.path.contains("#")) {
                String[] parts = this.path.split("#");
                this.path = parts[0];
                if (parts.length > 1) {
                    try {
                        // For example, "ch1.mp3#12.5" gives path ch1.mp3 and 12500 ms. An
                        // unparsable or missing suffix leaves 0.
                        double seconds = Double.valueOf(parts[1]).doubleValue();
                        this.componentMilliseconds = (long) (1000.0d * seconds);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    public NavMark() {
    }
}
