// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message with its data map.
// There is no push service here: a message is what a test hands to the messaging service.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
