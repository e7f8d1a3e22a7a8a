/*
 * Sends JSON messages into the shell bridge through Harness and checks how they are routed to the
 * client and bifocal pages or handled in the shell. Harness.send plays a page's outgoing message,
 * Harness.lastMessage finds the last recorded message of a name for a target, and takeScripts
 * collects what the recorded web views ran. The shell-handled messages cover capabilities, stored
 * scopes, platform traits, held navigation events, network state, shortcuts, settings screens,
 * dictionary lookup and haptics. Several of them are checked through the intents the app starts.
 */
package app.webbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.NetworkCapabilities;
import android.os.Vibrator;
import android.provider.Settings;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.brivavan.mobile.android.nautilus.ui.diagnostics.Activity_Diagnostics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class ShellBridgeTest {
    private NautilusApp app;
    private ActivityController<Activity_Main> main;

    @Before
    public void up() throws Exception {
        app = NautilusApp.getInstance();
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        Harness.settle();
        // Takes the startup scripts so each test sees only its own.
        Harness.takeScripts();
    }

    @After
    public void down() {
        main.pause().stop().destroy();
    }

    /**
     * Pops the next activity the app started; returns null when there is none.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    private static void send(String json) throws Exception { Harness.send(json); }

    @Test
    public void capabilitiesAndEnvironment() throws Exception {
        JSONObject caps = new JSONObject(app.clientBridge.capabilities());
        assertTrue(caps.getBoolean("ui:datepicker"));
        // The platform-settings capability lists five entries.
        assertEquals(5, caps.getJSONArray("diagnostics:platform-settings").length());
        assertTrue(caps.getJSONObject("audio:speech-synthesis").getBoolean("supported"));
        assertTrue(caps.has("notifier:receive") && caps.has("ui:passkey"));
        assertEquals("production", app.clientBridge.environment());
    }

    @Test
    public void routesByDest() throws Exception {
        // Messages for client and bifocal are passed on; a message with an unknown dest is
        // dropped.
        send("{dest:'client',name:'a:b',n:1}");
        send("{dest:'bifocal',name:'c:d',n:2}");
        send("{dest:'nowhere',name:'e:f'}");
        assertEquals(1, Harness.lastMessage("client", "a:b").getInt("n"));
        send("{dest:'bifocal',name:'c:d',n:2}");
        assertEquals(2, Harness.lastMessage("bifocal", "c:d").getInt("n"));
        // No recorded script mentions the event sent to the unknown dest.
        for (String s : Harness.takeScripts()) assertFalse(s.contains("e:f"));
        send("{dest:'client',name:'x:y'}");
        // Each script is recorded as the target's name, an arrow and a call to
        // window.shellToClient with the message.
        assertTrue(Harness.takeScripts().get(0).startsWith("client <- window.shellToClient({"));
    }

    @Test
    public void bankWriteReadWipe() throws Exception {
        // Writes one key in scope s1, then reads s1 and an unknown scope: s1 holds k with v, and
        // the unknown scope comes back as an empty object.
        send("{dest:'shell',name:'bank:write',scope:'s1',key:'k',value:'v'}");
        send("{dest:'shell',name:'bank:read',source:'client',scopes:['s1','none']}");
        JSONObject read = Harness.lastMessage("client", "bank:read");
        assertEquals("v", read.getJSONObject("scopes").getJSONObject("s1").getString("k"));
        assertEquals(0, read.getJSONObject("scopes").getJSONObject("none").length());
        // A read that names no scopes gets no reply.
        send("{dest:'shell',name:'bank:read',source:'client'}");
        assertNull(Harness.lastMessage("client", "bank:read"));
        // After wiping all, s1 reads back empty, and the reply goes to the source named in the
        // read.
        send("{dest:'shell',name:'bank:wipe:all'}");
        send("{dest:'shell',name:'bank:read',source:'bifocal',scopes:['s1']}");
        assertEquals(0, Harness.lastMessage("bifocal", "bank:read").getJSONObject("scopes").getJSONObject("s1").length());
    }

    @Test
    public void platformTraitsWithoutActivityGoToSourceOnly() throws Exception {
        // With the activity paused and stopped, traits go only to the source, report the Android
        // platform and leave out displayAreas.
        main.pause().stop();
        Harness.takeScripts();
        send("{dest:'shell',name:'platform:traits',source:'bifocal'}");
        JSONObject traits = Harness.lastMessage("bifocal", "platform:traits");
        assertEquals("Android", traits.getJSONObject("device").getString("platform"));
        assertFalse(traits.has("displayAreas"));
        send("{dest:'shell',name:'platform:traits',source:'bifocal'}");
        assertNull(Harness.lastMessage("client", "platform:traits"));
    }

    @Test
    public void readyFlushesLastHeldEventAndSubscribes() throws Exception {
        // Two intents arrive before the page reports ready, a search and then a view link, and
        // neither produces a nav script. environment:ready then sends only the later one, as
        // nav:go with the link's path, plus a subscription to playable titles.
        main.newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "whales"));
        main.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://link.example.invalid/title/9")));
        Harness.settle();
        assertTrue(Harness.takeScripts().stream().noneMatch(s -> s.contains("nav:")));
        send("{dest:'shell',name:'environment:ready'}");
        List<String> sent = Harness.takeScripts();
        assertTrue(sent.stream().noneMatch(s -> s.contains("nav:search")));
        assertTrue(sent.stream().anyMatch(s -> s.contains("{\"name\":\"nav:go\",\"dest\":\"client\",\"path\":\"\\/title\\/9\"}")));
        assertTrue(sent.stream().anyMatch(s -> s.contains("{\"name\":\"title:list:playable\",\"subscribe\":true,\"dest\":\"client\"}")));
        // Once the page is ready, a search intent reaches the client at once with its query.
        main.newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "whales"));
        Harness.settle();
        assertEquals("whales", Harness.lastMessage("client", "nav:search").getString("query"));
    }

    @Test
    public void networkInfo() throws Exception {
        // An active Wi-Fi network reports reachable with connection wifi. Once it has the captive
        // portal capability, it reports unreachable and the connection field is left out.
        NetworkCapabilities wifi = Harness.activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        send("{dest:'shell',name:'network:info'}");
        JSONObject info = Harness.lastMessage("client", "network:info");
        assertTrue(info.getBoolean("reachable"));
        assertEquals("wifi", info.getString("connection"));
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        send("{dest:'shell',name:'network:info'}");
        info = Harness.lastMessage("client", "network:info");
        assertFalse(info.getBoolean("reachable"));
        assertFalse(info.has("connection"));
    }

    @Test
    public void shortcutsOpenTheirNavEvent() throws Exception {
        // The shortcut without a title is dropped, leaving one that opens the main activity with
        // ACTION_VIEW; after ready, opening its intent sends nav:search to the client.
        send("{dest:'shell',name:'nav:shortcuts',shortcuts:[{title:'Find',type:'nav:search'},{type:'nav:x'}]}");
        List<ShortcutInfo> list = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, list.size());
        Intent intent = list.get(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Activity_Main.class.getName(), intent.getComponent().getClassName());
        send("{dest:'shell',name:'environment:ready'}");
        main.newIntent(intent);
        Harness.settle();
        assertNotNull(Harness.lastMessage("client", "nav:search"));
    }

    @Test
    public void diagnosticsShowAndSettings() throws Exception {
        // diagnostics:show starts the diagnostics screen in a new task.
        send("{dest:'shell',name:'diagnostics:show'}");
        Intent shown = started();
        assertEquals(Activity_Diagnostics.class.getName(), shown.getComponent().getClassName());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The settings value picks the screen. network opens the internet connectivity panel,
        // app-notifications opens the app's notification settings for this package, and no value
        // opens the app details page for this package's URI.
        send("{dest:'shell',name:'diagnostics:platform-settings',settings:'network'}");
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started().getAction());
        send("{dest:'shell',name:'diagnostics:platform-settings',settings:'app-notifications'}");
        Intent notif = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        assertEquals(app.getPackageName(), notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        send("{dest:'shell',name:'diagnostics:platform-settings'}");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void dictionaryDefine() throws Exception {
        // A phrase is offered to text-processing apps through a chooser wrapping
        // ACTION_PROCESS_TEXT, and the source page is told to dismiss its dictionary UI; with no
        // phrase nothing is started.
        send("{dest:'shell',name:'ui:dictionary:define',phrase:'kelp',source:'bifocal'}");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent query = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_PROCESS_TEXT, query.getAction());
        assertEquals("kelp", query.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertNotNull(Harness.lastMessage("bifocal", "ui:dictionary:dismiss"));
        send("{dest:'shell',name:'ui:dictionary:define',source:'bifocal'}");
        assertNull(started());
    }

    @Test
    public void hapticPattern() throws Exception {
        // The warning pattern is off 0 ms, on 25, off 120, on 100, in the platform's alternating
        // vibrate timing format.
        send("{dest:'shell',name:'haptic:notify:warning'}");
        assertArrayEquals(new long[]{0, 25, 120, 100}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    }
}
