package app.notification;

import app.bridge.AppLog;
import app.bridge.Flags;
import app.webbridge.BridgeEvent;

import messaging.NotificationData;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications: the permission check the client asks for, pushes shown as system
 * notifications, and their payloads handed on to the client. Messages that the client must not
 * miss wait until it reports environment:ready.
 */
public class NotificationController {
    private static final String CHANNEL_ID = "notifier";

    /**
     * Action of the intent a tapped notification starts; Activity_Main's intent filter names it.
     */
    public final String notificationAction = "com.brivavan.mobile.android.nautilus.NOTIFICATION";

    /**
     * Written by Activity_Main while it checks the permission, reported by finishPermissionCheck.
     */
    public boolean shouldShowRationale = false;

    private final NautilusApp app;
    private final List<JSONObject> pending = new ArrayList<>();

    public NotificationController(NautilusApp app) {
        this.app = app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    app.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * Pushes arrive through Play services.
     */
    public static boolean isSupported() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(NautilusApp.getInstance()) == ConnectionResult.SUCCESS;
    }

    /**
     * The permission check needs an activity, so check and request go on to Activity_Main.
     */
    public void handleNotifierMessage(String name, JSONObject message) {
        switch (name) {
            case "notifier:permission:check":
            case "notifier:permission:request":
                EventBus.getDefault().post(new BridgeEvent(message));
                break;
        }
    }

    public void onEnvironmentReady() {
        synchronized (pending) {
            for (JSONObject message : pending) {
                app.clientBridge.sendMessage(message);
            }
            pending.clear();
        }
    }

    /**
     * Tells the client whether notifications can be shown (on API 33+ that needs the permission).
     */
    public void finishPermissionCheck() {
        try {
            JSONObject message = new JSONObject();
            message.put("name", "notifier:permission");
            message.put("dest", "client");
            message.put("granted", getNotificationManager().areNotificationsEnabled());
            message.put("shouldShowRationale", shouldShowRationale);
            app.clientBridge.sendMessage(message);
        } catch (Throwable t) {
            AppLog.logError(1088, t);
        }
    }

    /**
     * The payload of a tapped notification; null when the intent carried none.
     */
    public void handleNotificationData(String data) {
        try {
            JSONObject message = new JSONObject();
            message.put("name", "notifier:open");
            message.put("dest", "client");
            if (data != null) {
                message.put("data", new JSONObject(data));
            }
            sendWhenReady(message);
        } catch (Throwable t) {
            AppLog.logError(1089, t);
        }
    }

    /**
     * Shows the push as a system notification; a client that is up also gets it at once.
     */
    public void handleNotification(NotificationData notification) throws JSONException {
        showNotification(notification);
        if (app.clientBridge.getReady()) {
            JSONObject message = new JSONObject();
            message.put("name", "notifier:receive");
            message.put("dest", "client");
            message.put("data", notification.content);
            app.clientBridge.sendMessage(message);
        }
    }

    /**
     * The push token changed: the client registers again.
     */
    public void refreshRegistration() {
        try {
            JSONObject message = new JSONObject();
            message.put("name", "notifier:registration");
            message.put("dest", "client");
            sendWhenReady(message);
        } catch (Throwable t) {
            AppLog.logError(1090, t);
        }
    }

    private void sendWhenReady(JSONObject message) {
        synchronized (pending) {
            if (app.clientBridge.getReady()) {
                app.clientBridge.sendMessage(message);
            } else {
                pending.add(message);
            }
        }
    }

    private void showNotification(NotificationData notification) {
        // One id per payload, so each notification keeps its own tap intent.
        int id = notification.data.hashCode();
        Intent intent = new Intent(app, Activity_Main.class);
        intent.setAction(notificationAction);
        intent.putExtra("notificationData", notification.data);
        intent.addFlags(Flags.getActivityIntentFlags());
        PendingIntent tapIntent = PendingIntent.getActivity(app, id, intent, Flags.getPendingIntentFlags());

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, CHANNEL_ID) : new Notification.Builder(app);
        builder.setSmallIcon(R.drawable.ic_logo_icon)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setContentIntent(tapIntent)
                .setAutoCancel(true);
        getNotificationManager().notify(id, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
