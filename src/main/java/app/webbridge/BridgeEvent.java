package app.webbridge;

import org.json.JSONObject;

/**
 * A shell message handed on to Activity_Main, which acts on it by its "name".
 */
public class BridgeEvent
{
    private final JSONObject content;

    public BridgeEvent(JSONObject content) { this.content = content; }

    public JSONObject getContent() { return content; }
}
