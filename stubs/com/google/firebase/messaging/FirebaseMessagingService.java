// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: the Service whose callbacks a push
// client calls (q = onDeletedMessages, r = onMessageReceived, s = onMessageSent, t = onNewToken,
// u = onSendError); they do nothing until a subclass overrides them. Nothing is bound to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void q() {
    }

    public void r(RemoteMessage message) {
    }

    public void s(String messageId) {
    }

    public void t(String token) {
    }

    public void u(String messageId, Exception exception) {
    }
}
