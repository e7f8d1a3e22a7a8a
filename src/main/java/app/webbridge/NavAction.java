package app.webbridge;

import org.json.JSONObject;

/**
 * A "nav:*" message handed on to Activity_Main: its name and the whole message as payload.
 */
public class NavAction
{
    private final JSONObject payload;

    public NavAction(JSONObject payload) { this.payload = payload; }

    /** The message's "name", or "" when it has none. */
    public String getAction() { return payload.optString("name"); }

    public JSONObject getPayload() { return payload; }
}
