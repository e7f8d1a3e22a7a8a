package app.webbridge;

import org.json.JSONObject;

/**
 * An "audioproxy:*" message for the media service, which subscribes to it.
 */
public class AudioEvent
{
    private final JSONObject content;

    public AudioEvent(JSONObject content) { this.content = content; }

    public JSONObject getContent() { return content; }
}
