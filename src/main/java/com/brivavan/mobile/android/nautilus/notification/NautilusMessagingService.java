/*
 * Firebase messaging entry point: an incoming message's "data" entry is wrapped in
 * NotificationData and handed to the app's notificationController. A new token makes that
 * controller refresh its registration. Any failure while handling a message is logged under code
 * 1086; the other callbacks only defer to the base class.
 */
package com.brivavan.mobile.android.nautilus.notification;

import messaging.NotificationData;

import app.bridge.AppLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Map;

public class NautilusMessagingService extends FirebaseMessagingService {
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
	    Map<String, String> data = remoteMessage.getData();
	    // A message with no "data" key is dropped without any log.
	    String notificationData = data.containsKey("data") ? data.get("data") : null;
            if (notificationData != null) {
        	NotificationData notification = new NotificationData(notificationData);
            	NautilusApp.getInstance().notificationController.handleNotification(notification);
            }
	} catch (Throwable t) {
		AppLog.logError(1086, t);
	} 
    }

    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    	// A rotated token invalidates the old registration, so the controller is asked to register
    	// again.
    	NautilusApp.getInstance().notificationController.refreshRegistration();
    }

    @Override
    public void onSendError(String messageId, Exception e) {
        super.onSendError(messageId, e);
    }
}
