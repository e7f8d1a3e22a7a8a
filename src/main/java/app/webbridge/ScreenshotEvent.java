package app.webbridge;

import org.json.JSONObject;

/**
 * A "screenshot-state:*" message (and environment:ready), posted only while something subscribes
 * to it.
 */
public class ScreenshotEvent
{
    private final JSONObject content;

    public ScreenshotEvent(JSONObject content) { this.content = content; }

    public JSONObject getContent() { return content; }
}
