package app.webbridge;

import org.json.JSONObject;

/**
 * A message for the page in the background (bifocal) web view.
 */
public class BifocalEvent extends WebViewEvent
{
    public BifocalEvent(JSONObject message) { super(message); }
}
