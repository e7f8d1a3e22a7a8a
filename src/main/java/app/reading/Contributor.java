/*
 * Holds a creator's name and role from JSON: empty when a key is absent, null when the JSON is
 * null.
 */
package app.reading;

import org.json.JSONObject;

public class Contributor {
    public String name;
    public String role;

    public Contributor(JSONObject creatorJson) {
        if (creatorJson != null) {
            this.name = creatorJson.optString("name");
            this.role = creatorJson.optString("role");
        }
    }
}
