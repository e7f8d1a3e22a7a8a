package app.webbridge;

import org.json.JSONObject;

/**
 * A message for the page in one of the web views; NautilusApp subscribes to each kind and runs
 * getScript() in its view.
 */
public abstract class WebViewEvent
{
    private final JSONObject message;

    protected WebViewEvent(JSONObject message) { this.message = message; }

    /** The message's "dest", or "" when it has none. */
    public String getDestination() { return message.optString("dest"); }

    /** JavaScript that hands the message to the page's receiver, window.shellToClient. */
    public String getScript() { return "window.shellToClient(" + message.toString() + ");"; }
}
