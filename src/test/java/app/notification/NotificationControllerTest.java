/*
 * Drives notification handling in an app hosted by Robolectric. Whether the Play Services package
 * is present decides which capabilities are advertised. Permission checks and requests go from
 * shell messages to replies on the client channel. Pushes that arrive through the messaging
 * service become shown notifications, and their tap intents come back into the main activity.
 * Messages for the client, such as tap opens and token registration, are held until the page
 * reports environment:ready. A WorkManager worker is checked to show a notification from its input
 * data, or to fail when it has none.
 */
package app.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.notification.NautilusMessagingService;
import com.brivavan.mobile.android.nautilus.notification.NotifierWorker;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class NotificationControllerTest {
    private static final String PUSH = "{\"title\":\"New issue\",\"body\":\"Read it\",\"id\":7}";
    private NautilusApp app;
    private NotificationManager manager;
    /**
     * Only start sets this. Tests that never launch the activity leave it null, which down checks.
     */
    private ActivityController<Activity_Main> main;

    @Before
    public void up() {
        app = NautilusApp.getInstance();
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void down() {
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Launches the main activity, settles the harness and discards the scripts recorded during
     * startup. Later lastMessage checks then see only replies caused by the test.
     */
    private void start(Intent intent) throws Exception {
        main = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        Harness.settle();
        Harness.takeScripts();
    }

    /**
     * Registers an enabled package under the Google Play services name in the shadow package
     * manager. In the next test this is what turns the notifier and passkey capabilities on.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void capabilitiesFollowPlayServices() throws Exception {
        JSONObject caps = new JSONObject(app.clientBridge.capabilities());
        // Without that package, all three flags are false.
        assertFalse(caps.getBoolean("notifier:receive") || caps.getBoolean("notifier:list") || caps.getBoolean("ui:passkey"));
        installPlayServices();
        caps = new JSONObject(app.clientBridge.capabilities());
        assertTrue(caps.getBoolean("notifier:receive") && caps.getBoolean("notifier:list") && caps.getBoolean("ui:passkey"));
    }

    @Test
    public void permissionCheckAndRequest() throws Exception {
        start(null);
        Harness.send("{dest:'shell',name:'notifier:permission:check'}");
        JSONObject reply = Harness.lastMessage("client", "notifier:permission");
        assertTrue(reply.getBoolean("granted"));
        assertFalse(reply.getBoolean("shouldShowRationale"));
        installPlayServices();
        // Rationale is forced on only now. The second check must report it while no permission
        // request has been made yet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        Harness.send("{dest:'shell',name:'notifier:permission:check'}");
        assertTrue(Harness.lastMessage("client", "notifier:permission").getBoolean("shouldShowRationale"));
        assertNull(shadowOf(main.get()).getLastRequestedPermission());
        // With notifications disabled, the request goes to a system permission request instead of
        // being answered at once, so there is no reply yet.
        shadowOf(manager).setNotificationsEnabled(false);
        Harness.send("{dest:'shell',name:'notifier:permission:request'}");
        assertNull(Harness.lastMessage("client", "notifier:permission"));
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The denial is fed back through the activity callback, and only then does a
        // notifier:permission reply reach the client.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Harness.settle();
        reply = Harness.lastMessage("client", "notifier:permission");
        assertFalse(reply.getBoolean("granted"));
        assertFalse(reply.getBoolean("shouldShowRationale"));
    }

    @Test
    public void pushShowsNotificationWhoseTapOpens() throws Exception {
        start(null);
        // The page must report ready first, or messages to the client are held back, as the
        // tap-and-token test shows.
        Harness.send("{dest:'shell',name:'environment:ready'}");
        NautilusMessagingService service = Robolectric.setupService(NautilusMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", PUSH)));
        Harness.settle();
        assertEquals("New issue", Harness.lastMessage("client", "notifier:receive").getJSONObject("data").getString("title"));
        // A data payload that is not JSON, and a message with no data at all, add no notification,
        // so the count stays at one.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", "not json")));
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap()));
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New issue", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read it", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent of the content PendingIntent carries the raw push JSON unchanged under
        // notificationData.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity_Main.class.getName(), tap.getComponent().getClassName());
        assertEquals(PUSH, tap.getStringExtra("notificationData"));
        main.newIntent(tap);
        Harness.settle();
        assertEquals(7, Harness.lastMessage("client", "notifier:open").getJSONObject("data").getInt("id"));
        // An intent with the same action but no extra still produces notifier:open, just without a
        // data field.
        main.newIntent(new Intent(tap.getAction()));
        Harness.settle();
        assertFalse(Harness.lastMessage("client", "notifier:open").has("data"));
    }

    @Test
    public void tapAndTokenWaitForEnvironmentReady() throws Exception {
        // The activity starts from a tap intent, and a new token arrives before the page is ready.
        start(new Intent(app.notificationController.notificationAction).putExtra("notificationData", PUSH));
        Robolectric.setupService(NautilusMessagingService.class).onNewToken("token");
        Harness.settle();
        // Nothing notifier-related may reach the page yet; both are held.
        assertFalse(Harness.takeScripts().toString().contains("notifier:"));
        Harness.send("{dest:'shell',name:'environment:ready'}");
        String sent = Harness.takeScripts().toString();
        // After ready, the held open (with id 7) and the registration are both delivered.
        assertTrue(sent.contains("\"notifier:open\"") && sent.contains("\"id\":7") && sent.contains("\"notifier:registration\""));
    }

    @Test
    public void workerShowsItsInputOrFails() {
        // Given the push JSON as input data, the worker succeeds and posts one notification.
        NotifierWorker worker = new NotifierWorker(app, new WorkerParameters(new Data(Collections.singletonMap("notificationData", PUSH))));
        assertSame(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(1, shadowOf(manager).size());
        // Empty input fails and posts nothing, so the count stays at one.
        worker = new NotifierWorker(app, new WorkerParameters(new Data(Collections.emptyMap())));
        assertSame(ListenableWorker.Result.failure(), worker.doWork());
        assertEquals(1, shadowOf(manager).size());
    }
}
