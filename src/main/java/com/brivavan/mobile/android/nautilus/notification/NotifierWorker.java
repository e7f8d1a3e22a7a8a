/*
 * WorkManager worker that handles a notification in the background, the same way the messaging
 * service does. The payload string comes from the "notificationData" input key.
 */
package com.brivavan.mobile.android.nautilus.notification;

import messaging.NotificationData;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.brivavan.mobile.android.nautilus.NautilusApp;

public class NotifierWorker extends Worker {
    public NotifierWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
	try {
	    NautilusApp app = NautilusApp.getInstance();
	    String inputData = getInputData().getString("notificationData");
            // A missing input key passes null on to NotificationData.
            NotificationData notification = new NotificationData(inputData);
            app.notificationController.handleNotification(notification);
            return ListenableWorker.Result.success();
        } catch (Throwable t) {
	    // failure() ends the work as failed without a retry, so a throwing notification is not
	    // handled again.
	    return ListenableWorker.Result.failure();
        }
    }
}
