package app.webbridge;

import org.json.JSONObject;

/**
 * A message for the page in the main (client) web view.
 */
public class ClientEvent extends WebViewEvent
{
    public ClientEvent(JSONObject message) { super(message); }
}
