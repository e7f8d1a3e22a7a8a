/*
 * Runs a local HTTP server that serves a book manifest, a possession document and an activity
 * endpoint, then drives BookSession and the app's main handler against it. The serve method
 * records what reaches the server in fields the tests read. possessionHits and the activity list
 * are written on server threads under locks, and the optional hold latch stalls activity replies.
 * The tests check how the manifest becomes spine, table of contents and offsets, and when the
 * remote possession is fetched and its expiry stored. They also check how positions are saved,
 * sent, held back, kept offline under the shell scope and resent.
 */
package app.reading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import app.storage.ScopedRecord;
import app.web.PositionSyncHandler;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class BookSessionTest {
    /**
     * Each entry is the request method, a space and the posted body of one activity request, in
     * arrival order.
     */
    final List<String> activity = new ArrayList<>();
    int possessionHits;
    /**
     * Manifest expiry in milliseconds, an hour ahead by default so a new session counts as
     * unexpired and skips the possession lookup; one test moves it into the past.
     */
    long expDate = System.currentTimeMillis() + 3600_000;
    /**
     * Body served for the possession path; the default empty object carries neither a position nor
     * an expiry.
     */
    String possession = "{}";
    HttpServer server;
    /**
     * When set, each activity request waits on it for up to ten seconds before its reply, keeping
     * that send in flight while a test adds positions.
     */
    CountDownLatch hold;
    String base, url;
    NautilusApp app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port so the
        // manifest's baseUrl points back to this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        url = base + "book/openbook.json";
        app = NautilusApp.getInstance();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Picks the reply by path; any path not matched gets an empty JSON object, and every reply has
     * status 200.
     */
    void serve(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath(), body = "{}";
        if (p.endsWith("openbook.json")) {
            // Two spine items of 100 and 200 seconds, and three table-of-contents entries, one in
            // the first item and two in the second, each with a fragment after the file name.
            body = "{\"baseUrl\":\"" + base + "\",\"expDate\":" + expDate + ",\"-odread-bank-scope\":\"scope1\",\"rendition-format\":\"audiobook\","
                    + "\"title\":{\"main\":\"Tale\"},\"spine\":[{\"path\":\"p1.mp3\",\"duration\":100},{\"path\":\"p2.mp3\",\"duration\":200}],"
                    + "\"nav\":{\"toc\":[{\"path\":\"p1.mp3#5\",\"title\":\"One\"},{\"path\":\"p2.mp3#30\",\"title\":\"Two\"},{\"path\":\"p2.mp3#90\",\"title\":\"Three\"}]}}";
        } else if (p.equals("/_d/possession")) {
            synchronized (this) { possessionHits++; }
            body = possession;
        } else if (p.equals("/_d/activity")) {
            String posted = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (activity) { activity.add(x.getRequestMethod() + " " + posted); }
            // The wait comes before the response is written, so the client's request stays open
            // until the latch opens or ten seconds pass; an interrupt only ends the wait early.
            if (hold != null) try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count of the body, which is what is written next.
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /**
     * Polls the list every 20 ms and fails after 20 seconds if fewer than count requests have
     * arrived. It then reaches the main handler's private executor by reflection and waits up to
     * ten seconds for an empty task submitted to it, so tasks queued there earlier have been taken
     * up before the test reads stored records.
     */
    void awaitActivity(int count) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; activity.size() < count; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Field f = PositionSyncHandler.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(app.mainHandler)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Value stored under key in the first record of the scope, or null when the query finds none.
     */
    String record(String scope, String key) {
        List<ScopedRecord> list = app.contentStore.queryRecords(scope, key);
        return list.isEmpty() ? null : (String) list.get(0).values.get(key);
    }

    @Test
    public void openbookGivesSpineTocAndNavigation() throws Exception {
        BookSession s = new BookSession(url);
        assertEquals("Tale", s.title);
        assertEquals(base, s.getBaseUrl());
        assertEquals(2, s.spine.size());
        assertEquals(1, s.spine.get(1).index);
        // Offsets and the total are in milliseconds: the second item starts after the first's 100
        // seconds (100_000), and the whole book runs 100 + 200 seconds (300_000).
        assertEquals(100_000, s.spine.get(1).offset);
        assertEquals(300_000, s.getTotalDuration());
        assertEquals(1, s.tocEntries.get(2).spinePosition);
        // At 40 s into the second item the latest earlier mark is Two (p2.mp3#30). At 10 s Two has
        // not begun, so One from the first item still applies. 1 s into the first item comes
        // before every mark.
        assertEquals("Two", s.getMarkAt(1, 40_000).title);
        assertEquals("One", s.getMarkAt(1, 10_000).title);
        assertNull(s.getMarkAt(0, 1000));
        assertEquals("p2.mp3", s.getNextHref());
        s.seekToHref(base + "p2.mp3");
        assertEquals(1, s.currentSpineIndex);
        // Adds the current item's 100_000 offset to the 40 passed in.
        assertEquals(100_040, s.toBookPosition(40));
        assertTrue(s.isAudiobook() && !s.isExpired() && s.isAvailable());
        // An unexpired manifest needs no possession request.
        assertEquals(0, possessionHits);
    }

    @Test
    public void expiredPossessionFetchesRemotePositionAndExpiry() throws Exception {
        expDate = System.currentTimeMillis() - 1000;
        // The server sends expiry in seconds; the session must store it under possession:exp in
        // milliseconds, that is expires * 1000.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        possession = "{\"position\":{\"spinePosition\":1,\"componentMilliseconds\":1234,\"timestamp\":2000000000},\"timestamps\":{\"expires\":" + expires + "}}";
        BookSession s = new BookSession(url);
        assertEquals(1, possessionHits);
        assertEquals(1234, s.getSavedPosition().componentMilliseconds);
        assertEquals("scope1", s.getSavedPosition().scope);
        assertEquals(String.valueOf(expires * 1000), record("scope1", "possession:exp"));
        assertFalse(s.isExpired());

        // The stored future expiry is enough for a second session, so the server count stays at 1.
        BookSession again = new BookSession(url);
        assertEquals(1, possessionHits);
        assertTrue(again.isAvailable());

        // With the stored expiry gone and a possession reply that has none, the next session asks
        // the server again and, left with only the past manifest date, is expired and unavailable.
        again.clearPossessionExpiry();
        assertNull(record("scope1", "possession:exp"));
        possession = "{}";
        BookSession lapsed = new BookSession(url);
        assertEquals(2, possessionHits);
        assertTrue(lapsed.isExpired());
        assertFalse(lapsed.isAvailable());
    }

    @Test
    public void recordPositionSavesAndSendsFirstAndClosingAtOnceOthersThrottled() throws Exception {
        BookSession s = new BookSession(url);
        s.currentSpineIndex = 1;
        // A call with the second argument true saves at once and posts to the activity endpoint;
        // awaitActivity waits for that post.
        s.recordPosition(5000, true, false);
        ReadingPosition saved = s.getSavedPosition();
        assertEquals(5000, saved.componentMilliseconds);
        assertEquals(1, saved.spinePosition);
        assertTrue(saved.sessionStartedAt > 0);
        awaitActivity(1);
        assertTrue(activity.get(0).startsWith("POST {"));
        assertTrue(activity.get(0).contains("\"componentMilliseconds\":5000"));

        // With both flags false the saved position stays at 5000. The call with the third flag set
        // saves 7000 and sends the second request, and no pending log remains in the shell scope
        // afterwards.
        s.recordPosition(6000, false, false);
        assertEquals(5000, s.getSavedPosition().componentMilliseconds);
        s.recordPosition(7000, false, true);
        assertEquals(7000, s.getSavedPosition().componentMilliseconds);
        awaitActivity(2);
        assertEquals(2, activity.size());
        assertNull(record("shell", "scope1"));
    }

    @Test
    public void offlineActivityIsStoredAndResentByFlushPending() throws Exception {
        BookSession s = new BookSession(url);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the activity is kept in the shell scope, keyed by the book's
        // scope, instead of being posted.
        shadowOf(cm).setActiveNetworkInfo(null);
        s.recordPosition(5000, true, false);
        String stored = record("shell", "scope1");
        assertTrue(stored, stored.contains("\"componentMilliseconds\":5000"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network and flushing posts the stored log and removes the record.
        app.mainHandler.flushPending(true);
        awaitActivity(1);
        assertTrue(activity.get(0).contains("\"componentMilliseconds\":5000"));
        assertNull(record("shell", "scope1"));
    }

    /**
     * Builds a ReadingPosition in scope1 and hands it straight to the main handler on this thread;
     * arg1 set to 1 marks a forced send.
     */
    void position(long componentMs, long sessionStart, long timestamp, boolean force) {
        Message msg = new Message();
        msg.obj = new ReadingPosition("scope1", base, 0, componentMs, 100_000, 0, 300_000, sessionStart, timestamp);
        msg.arg1 = force ? 1 : 0;
        app.mainHandler.dispatchMessage(msg);
    }

    @Test
    public void activityKeepsEachSessionsLatestAndWhatArrivesWhileALogIsSent() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, two positions share session start 100 and a third is forced with start 0. The
        // stored log must hold 6000 and 7000, the latest of each session, with 5000 replaced.
        position(5000, 100, 101, false);
        position(6000, 100, 102, false);
        position(7000, 0, 103, true);
        String stored = record("shell", "scope1");
        assertTrue(stored, stored.contains("\"componentMilliseconds\":6000") && stored.contains("\"componentMilliseconds\":7000"));

        // 8000 arrives unforced before the network returns. The flush posts the log, and the next
        // forced post must carry 8000, so an unsent position survives the flush.
        position(8000, 0, 104, false);
        shadowOf(cm).setActiveNetworkInfo(online);
        app.mainHandler.flushPending(true);
        awaitActivity(1);
        // Runs whatever is queued on the main looper before the next position is dispatched.
        ShadowLooper.idleMainLooper();
        position(9000, 0, 105, true);
        awaitActivity(2);
        assertTrue(activity.get(1), activity.get(1).contains("\"componentMilliseconds\":8000"));

        // From here the server holds the forced 10000 post open. 11000 arrives during that send,
        // and after release the next forced post must contain it, so a position recorded while a
        // log is in flight is kept.
        hold = new CountDownLatch(1);
        position(10000, 0, 106, true);
        // Polls only the list, because the third request is still held by the server and the
        // executor wait in awaitActivity is not wanted yet.
        for (long end = System.currentTimeMillis() + 10000; activity.size() < 3; Thread.sleep(20)) assertTrue(System.currentTimeMillis() < end);
        position(11000, 0, 107, false);
        hold.countDown();
        awaitActivity(3);
        ShadowLooper.idleMainLooper();
        position(12000, 0, 108, true);
        awaitActivity(4);
        assertTrue(activity.get(3), activity.get(3).contains("\"componentMilliseconds\":11000"));
    }

    @Test
    public void marksAreSortedAndTitledFromTheToc() throws Exception {
        // Three marks are stored out of order under possession:marks; getMarks must sort them by
        // spine item and offset and title each from the table of contents.
        BookSession s = new BookSession(url);
        JSONArray marks = new JSONArray()
                .put(new JSONObject("{\"spinePosition\":1,\"componentMilliseconds\":50000,\"percentageOfBook\":0.5,\"note\":\"n\"}"))
                .put(new JSONObject("{\"spinePosition\":0,\"componentMilliseconds\":2000,\"percentageOfBook\":0.01}"))
                .put(new JSONObject("{\"spinePosition\":1,\"componentMilliseconds\":10000,\"percentageOfBook\":0.3}"));
        ScopedRecord r = new ScopedRecord();
        r.scope = "scope1";
        r.values.put("possession:marks", new JSONObject().put("audiomarks", marks).toString());
        app.contentStore.saveRecord(r);

        List<NavMark> got = s.getMarks();
        assertEquals(3, got.size());
        // 2 s into the first item comes before One at #5, so that mark gets the plain Bookmark
        // title. 10 s into the second item is still before Two and gets One. 50 s gets Two, along
        // with the second item's path and the stored note.
        assertEquals("Bookmark", got.get(0).title);
        assertEquals("One", got.get(1).title);
        assertEquals(10000, got.get(1).componentMilliseconds);
        assertEquals("Two", got.get(2).title);
        assertEquals("p2.mp3", got.get(2).path);
        assertEquals("n", got.get(2).note);
    }
}
