package app.webbridge;

import org.json.JSONObject;

/**
 * A message for the page in the main (client) web view. NautilusApp subscribes to it and runs
 * getScript() in that view.
 */
public class ClientEvent
{
    private final JSONObject message;

    public ClientEvent(JSONObject message) { this.message = message; }

    /** The message's "dest", or "" when it has none. */
    public String getDestination() { return message.optString("dest"); }

    /** JavaScript that hands the message to the page's receiver, window.shellToClient. */
    public String getScript() { return "window.shellToClient(" + message.toString() + ");"; }
}
