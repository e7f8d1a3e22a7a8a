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
	    Map src = remoteMessage.getData();
	    String notificationData = src.containsKey("data") ? (String)src.get("data") : null;
            if (notificationData != null) {
        	NotificationData notification = new NotificationData(notificationData);
            	NautilusApp.getInstance().settingsStore.handleNotification(notification);
            }
	} catch (Throwable t) {
		AppLog.logError(1086, t);
	} 
    }

    @Override
    public void onMessageSent(String arg0) {
        super.onMessageSent(arg0);
    }

    @Override
    public void onNewToken(String topic) {
        super.onNewToken(topic);
    	NautilusApp.getInstance().settingsStore.refreshRegistration();
    }

    @Override
    public void onSendError(String str, Exception e) {
        super.onSendError(str, e);
    }
}
