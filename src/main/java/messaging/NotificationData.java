package messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push payload: the JSON text that a push message carries under "data", or a worker's input.
 * The text is kept as it came, because a tapped notification hands it back to Activity_Main as
 * the "notificationData" extra.
 */
public class NotificationData {
    public final String data;
    public final JSONObject content;
    public final String title;
    public final String body;

    public NotificationData(String data) throws JSONException {
        this.data = data;
        content = new JSONObject(data);
        title = content.optString("title");
        body = content.optString("body");
    }
}
