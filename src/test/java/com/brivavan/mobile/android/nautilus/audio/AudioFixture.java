/*
 * Sets up each audio test: an HTTP server on a free loopback port answers from the served map, the
 * map is filled with an openbook for "Tale" and two parts, Activity_Main is built and settled, and
 * then the app, its media service and its player are captured. The helpers write bridge messages
 * with single quotes and send them through Harness, which settles after each one. open(),
 * download() and until() poll conditions while idling the main looper and fail after ten seconds,
 * and advance() moves the looper's clock, which the tests use to drive playback positions. Each
 * test stops the server afterwards.
 */
package com.brivavan.mobile.android.nautilus.audio;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Pair;
import android.view.KeyEvent;

import app.offline.CacheEntry;
import app.offline.EntryState;
import app.playback.PlayerState;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** An audiobook served from 127.0.0.1 (openbook, two 10 s parts) and the app up with Activity_Main. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public abstract class AudioFixture {
    /**
     * Maps request paths to bodies; tests may add, remove or clear entries between requests, and
     * any path that is missing answers 404.
     */
    protected final Map<String, byte[]> served = new HashMap<>();
    protected HttpServer server;
    protected String base;
    protected NautilusApp app;
    protected NautilusMediaLibraryService service;
    protected NautilusPlayer player;
    protected ActivityController<Activity_Main> main;

    @Before
    public void up() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; a 200 declares the exact body length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        server.start();
        // The trailing slash matters: paths are appended to base, and the cover test replaces
        // "/b/" in it.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/b/";
        // Two 10-second spine parts give the title 20 seconds in all, and the table of contents
        // names them One and Two.
        served.put("/b/openbook.json", json("{'baseUrl':'" + base + "','-odread-bank-scope':'s1','rendition-format':'audiobook',"
                + "'title':{'main':'Tale'},'spine':[{'path':'P1.mp3','duration':10},{'path':'P2.mp3','duration':10}],"
                + "'nav':{'toc':[{'path':'P1.mp3','title':'One'},{'path':'P2.mp3','title':'Two'}]}}").getBytes());
        // Each part is 512 zero bytes.
        served.put("/b/P1.mp3", new byte[512]);
        served.put("/b/P2.mp3", new byte[512]);
        // setup() takes the activity through create, start and resume, and settle lets the startup
        // work finish before the app's fields are read.
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        Harness.settle();
        app = NautilusApp.getInstance();
        service = app.mediaService;
        player = service.getPlayer();
    }

    @After
    public void down() throws Exception {
        server.stop(0);
    }

    /**
     * Every single quote becomes a double quote, so values written here must not contain
     * apostrophes.
     */
    protected static String json(String s) { return s.replace('\'', '"'); }

    protected static void send(String name, String fields) throws Exception {
        // fields is empty or starts with a comma; for example send("x", ",'a':1") sends
        // {"dest":"shell","name":"x","a":1}.
        Harness.send(json("{'dest':'shell','name':'" + name + "'" + fields + "}"));
    }

    /** title:info, then bifocal:view:open for the served openbook; the player is left prepared. */
    protected void open() throws Exception {
        send("title:info", ",'id':'t1','title':'Tale','creator':'Ann','format':'audiobook'");
        send("bifocal:view:open", ",'url':'" + base + "','openbookURL':'" + base + "openbook.json'");
        // The player's state is polled rather than read once after the sends.
        until(() -> player.getState() == PlayerState.STATE_PREPARED);
    }

    protected void titles(String list) throws Exception {
        send("title:list:playable", ",'titles':[" + list + "]");
    }

    /**
     * accessTime is the field the browse tree sorts titles by, with the larger value first.
     */
    protected String playable(String id, String title, String creator, long accessTime) {
        return "{'id':'" + id + "','title':'" + title + "','creator':'" + creator + "','format':'audiobook','accessTime':"
                + accessTime + ",'paths':{'openbook':'" + base + "openbook.json'}}";
    }

    /** Downloads the URLs through a roster, as the client asks for offline use. */
    protected void download(String... urls) throws Exception {
        StringBuilder entries = new StringBuilder();
        for (String u : urls) {
            // Entries are joined with commas; each one requests its own URL with GET as
            // audio/mpeg.
            entries.append(entries.length() == 0 ? "" : ",").append("{'url':'").append(u)
                    .append("','mimeType':'audio/mpeg','request':{'url':'").append(u).append("','method':'GET'}}");
        }
        send("roster:initialize", ",'roster':{'id':'r1','version':'1','group':'titles','entries':[" + entries + "]}");
        until(() -> {
            for (String u : urls) {
                // A URL counts as downloaded only when a valid entry exists for it and that
                // entry's state is Complete.
                Pair<?, CacheEntry> entry = app.clientState.findValidEntry(u);
                if (entry == null || entry.second.getState() != EntryState.Complete) return false;
            }
            return true;
        });
    }

    protected void key(int action, int code, boolean notification) throws Exception {
        Intent intent = new Intent(app, BroadcastReceiver_MediaButton.class).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        // The "notification" extra marks the key as coming from the playback notification.
        if (notification) intent.putExtra("notification", "true");
        app.sendBroadcast(intent);
        // The broadcast goes to the media-button receiver, and settle lets the player act on it
        // before the caller asserts.
        Harness.settle();
    }

    /**
     * Runs the main looper's tasks that fall due within ms; for example, after play, advance(3000)
     * moves the position by 3000 at normal speed.
     */
    protected static void advance(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    protected static void until(BooleanSupplier done) throws Exception {
        // The condition is checked before each wait, so one that already holds returns at once;
        // otherwise the loop idles the looper and sleeps 5 ms until the ten-second deadline.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
