package com.brivavan.mobile.android.nautilus.notification;

import messaging.NotificationData;

import app.bridge.AppLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Map;

public class NautilusMessagingService extends FirebaseMessagingService {
    @Override
    public void q() {
        super.q();
    }

    @Override
    public void r(RemoteMessage remoteMessage) {
        super.r(remoteMessage);
        try {
	    Map src = remoteMessage.e();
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
    public void s(String arg0) {
        super.s(arg0);
    }

    @Override
    public void t(String topic) {
        super.t(topic);
    	NautilusApp.getInstance().settingsStore.refreshRegistration();
    }

    @Override
    public void u(String str, Exception e) {
        super.u(str, e);
    }
}
