/*
 * Runs offline roster jobs end to end against a local JDK HttpServer whose handler shapes each
 * reply by path. By path it serves rosters.json, openbook.json and possession bodies, 404s,
 * transfers that are cut or stalled, and 416 on ranged retries. Tests send shell messages through
 * the harness, then poll the client-bound scripts it records, parse each into JSON and keep it in
 * seen, until the expected message names appear. Stored entries are then checked on disk, where
 * the bytes must differ from what was served, and through ReaderWebViewClient, which must return
 * the original bytes. Hit counts and recorded Range headers show when a download resumes, restarts
 * or is skipped.
 */
package app.offline;

import static org.junit.Assert.*;

import static com.brivavan.mobile.android.nautilus.Harness.send;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.reading.BookSession;
import app.web.ReaderWebViewClient;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class RosterJobsTest {
    /**
     * Each body cycles through seven consecutive byte values starting at the given character. Both
     * lengths exceed the 2500-byte split used for cut and slow replies.
     */
    static final byte[] TEXT = fill(3000, 'a'), AUDIO = fill(5000, 'm');
    /**
     * Requests per path. The handler threads update it, hence the concurrent map.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Path plus Range header of every ranged request, guarded by synchronizing on the list itself.
     */
    final List<String> ranges = new ArrayList<>();
    /**
     * Holds /slow replies halfway. The halt test and stop release it, so no handler thread stays
     * blocked.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Client messages parsed so far; await removes the ones it returns.
     */
    final List<JSONObject> seen = new ArrayList<>();
    HttpServer server;
    String base;
    NautilusApp app;

    static byte[] fill(int n, char c) {
        byte[] b = new byte[n];
        // For example, fill(3000, 'a') gives 97, 98, ... 103, then 97 again at index 7.
        for (int i = 0; i < n; i++) b[i] = (byte) (c + i % 7);
        return b;
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a stalled /slow reply wait without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Robolectric.buildActivity(Activity_Main.class).setup();
        Harness.settle();
        app = NautilusApp.getInstance();
        // Drops the scripts produced while the activity started up.
        Harness.takeScripts();
    }

    @After
    public void stop() {
        gate.countDown();
        server.stop(0);
    }

    void serve(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
        // n is this path's request count, including the current request.
        int n = hits.merge(p, 1, Integer::sum);
        byte[] body = p.endsWith(".mp3") ? AUDIO : p.endsWith("rosters.json") ? "[{\"id\":\"r1\"}]".getBytes() : TEXT;
        if (p.endsWith("openbook.json")) body = ("{\"baseUrl\":\"" + base + "/\",\"-odread-bank-scope\":\"scope1\",\"rendition-format\":\"audiobook\","
                + "\"title\":{\"main\":\"Tale\"},\"spine\":[{\"path\":\"a.js\",\"duration\":3}]}").getBytes();
        if (p.endsWith("possession")) body = "{\"timestamps\":{\"expires\":2000000000}}".getBytes();
        x.getResponseHeaders().add("ETag", "\"" + p.replaceAll("\\W", "") + "sig\"");
        x.getResponseHeaders().add("Content-Type", p.endsWith(".mp3") ? "audio/mpeg" : p.endsWith(".json") ? "application/json" : "text/javascript");
        if (range != null) synchronized (ranges) { ranges.add(p + " " + range); }
        if (p.startsWith("/missing")) {
            x.sendResponseHeaders(404, -1);
        } else if (p.startsWith("/cut") && range == null && n == 1 || p.startsWith("/slow")) {
            // A length of 0 makes HttpServer send a chunked body, so the headers do not tell the
            // client how much to expect.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(body, 0, 2500);
            x.getResponseBody().flush();
            // Throwing after 2500 bytes drops the connection mid-body, so the client has to resume
            // with bytes=2500-.
            if (p.startsWith("/cut")) throw new IOException("cut");
            try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            x.getResponseBody().write(body, 2500, body.length - 2500);
        } else if (range != null && p.contains("416")) {
            x.sendResponseHeaders(416, -1);
        } else if (range != null) {
            // Keeping only the digits turns "bytes=2500-" into 2500. For the 3000-byte text body
            // that gives Content-Range bytes 2500-2999/3000 and a 500-byte body.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            x.sendResponseHeaders(206, body.length - from);
            x.getResponseBody().write(body, from, body.length - from);
        } else {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        }
        x.close();
    }

    /**
     * Builds a roster:initialize shell message. Each entry declares 100 bytes and a GET request
     * with an Accept header, and the storage test expects exactly that 100.
     */
    String roster(String id, String version, String role, String... paths) throws Exception {
        JSONArray entries = new JSONArray();
        for (String p : paths) {
            entries.put(new JSONObject().put("url", base + p).put("bytes", 100)
                    .put("request", new JSONObject().put("url", base + p).put("method", "GET").put("headers", new JSONObject().put("Accept", new JSONArray().put("*/*")))));
        }
        JSONObject roster = new JSONObject().put("id", id).put("version", version).put("group", "client").put("role", role).put("entries", entries);
        return new JSONObject().put("name", "roster:initialize").put("dest", "shell").put("roster", roster).toString();
    }

    void collect() throws Exception {
        // Idling the main looper first lets posted callbacks emit their scripts before the scripts
        // are taken.
        ShadowLooper.idleMainLooper();
        for (String s : Harness.takeScripts()) {
            // Only client-bound scripts count. Their JSON argument sits between the first '(' and
            // the last ')'.
            if (s.startsWith("client <- ")) seen.add(new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))));
        }
    }

    List<JSONObject> all(String name) throws Exception {
        collect();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : seen) if (m.optString("name").equals(name)) found.add(m);
        return found;
    }

    Set<String> urls(String name) throws Exception {
        Set<String> found = new HashSet<>();
        for (JSONObject m : all(name)) found.add(m.getJSONObject("entry").getString("url"));
        return found;
    }

    JSONObject await(String name) throws Exception {
        // Polls every 20 ms for up to 20 s, and fails with the message name if nothing arrives.
        for (long end = System.currentTimeMillis() + 20000; all(name).isEmpty(); Thread.sleep(20)) {
            assertTrue("no " + name, System.currentTimeMillis() < end);
        }
        List<JSONObject> found = all(name);
        // Removing what was found means a later await for the same name waits for a new message.
        // The latest match is returned.
        seen.removeAll(found);
        return found.get(found.size() - 1);
    }

    void awaitGone(File file) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; file.exists(); Thread.sleep(20)) {
            assertTrue("still " + file, System.currentTimeMillis() < end);
        }
    }

    CacheEntry entry(String path) {
        // Null when the content store holds no entry for the URL; otherwise the first match.
        List<CacheEntry> list = app.contentStore.getEntriesForUrl(base + path);
        return list.isEmpty() ? null : list.get(0);
    }

    WebResourceResponse served(String path) {
        Uri url = Uri.parse(base + path);
        // The proxy answers only getUrl; every other method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? url : null);
        return new ReaderWebViewClient(app).shouldInterceptRequest(null, request);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 700 bytes at a time until end of stream. The result is compared byte for byte with
        // the plain bodies.
        byte[] buf = new byte[700];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void requestAnswersWithStatusHeadersAndRosters() throws Exception {
        send("{\"name\":\"roster:request\",\"dest\":\"shell\",\"url\":\"" + base + "/rosters.json\"}");
        JSONObject m = await("roster:response");
        assertEquals(base + "/rosters.json", m.getString("url"));
        assertEquals(200, m.getJSONObject("response").getInt("status"));
        // HttpServer rewrites header names to a leading capital with the rest in lowercase, hence
        // Content-type.
        assertEquals("application/json", m.getJSONObject("response").getJSONObject("headers").getJSONArray("Content-type").getString(0));
        assertEquals("r1", m.getJSONArray("rosters").getJSONObject(0).getString("id"));
    }

    @Test
    public void initializeDownloadsEncryptedAndServesDecrypted() throws Exception {
        send(roster("c1", "1", "content", "/a.js", "/b.mp3"));
        JSONObject fin = await("roster:finalize");
        assertEquals("valid", fin.getJSONObject("roster").getString("health"));
        assertEquals("c1 1 valid true", app.clientState.describeClientRoster());
        Set<String> both = new HashSet<>(Arrays.asList(base + "/a.js", base + "/b.mp3"));
        assertEquals(both, urls("roster:entry:response"));
        assertFalse(all("roster:entry:progress").isEmpty());
        // The stored data files must not equal the plain bodies, yet serving returns the plain
        // bodies intact.
        assertFalse(Arrays.equals(TEXT, Files.readAllBytes(entry("/a.js").getDataFile().toPath())));
        assertFalse(Arrays.equals(AUDIO, Files.readAllBytes(entry("/b.mp3").getDataFile().toPath())));
        WebResourceResponse r = served("/a.js");
        assertEquals("text/javascript", r.getMimeType());
        assertEquals(200, r.getStatusCode());
        assertArrayEquals(TEXT, read(r.getData()));
        assertArrayEquals(AUDIO, read(served("/b.mp3").getData()));
        // A URL with no stored entry is not intercepted.
        assertNull(served("/other.js"));
        Roster restored = new Roster();
        // Converting the stored roster to JSON and back with fromJson must keep readable streams,
        // the MIME type and both sets of headers.
        restored.fromJson(app.contentStore.queryRosters("c1", null, null, true).get(0).toJson(true), true);
        assertArrayEquals(TEXT, read(restored.entries.get(0).openStream()));
        assertArrayEquals(AUDIO, read(restored.entries.get(1).openStream()));
        assertEquals("text/javascript", restored.entries.get(0).mimeType);
        assertEquals(entry("/a.js").getResponseHeaders(), restored.entries.get(0).getResponseHeaders());
        assertEquals(entry("/a.js").requestHeaders, restored.entries.get(0).requestHeaders);

        seen.clear();
        send(roster("c1", "1", "content", "/a.js", "/b.mp3"));
        assertEquals("c1", await("roster:finalize").getJSONObject("roster").getString("id"));
        assertEquals(both, urls("roster:entry:response"));
        // Sending the same id and version again still reports both entries, but makes no new
        // request for /a.js.
        assertEquals(1, (int) hits.get("/a.js"));
        File a = entry("/a.js").getDataFile();
        // A directory in place of the data file leaves nothing readable, so serving declines.
        assertTrue(a.delete() && a.mkdir());
        assertNull(served("/a.js"));
    }

    @Test
    public void downloadedOpenbookOpensOfflineAndWipeClearsItsExpiry() throws Exception {
        send(roster("b1", "1", "content", "/book/openbook.json", "/a.js"));
        await("roster:finalize");
        // The possession expiry of 2000000000 seconds is stored in milliseconds under the book's
        // scope.
        assertEquals("2000000000000", app.contentStore.queryRecords("scope1", "possession:exp").get(0).values.get("possession:exp"));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the session must still open from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        BookSession s = new BookSession(base + "/book/openbook.json");
        assertEquals("Tale", s.title);
        assertTrue(s.isFromCache() && s.isAvailable());

        shadowOf(cm).setActiveNetworkInfo(online);
        send("{\"name\":\"roster:wipe\",\"dest\":\"shell\",\"roster\":{\"id\":\"b1\",\"version\":\"1\"}}");
        // Wiping the roster also clears that expiry record.
        assertTrue(app.contentStore.queryRecords("scope1", "possession:exp").isEmpty());
    }

    @Test
    public void auditInvalidatesIncompleteRosterWhoseEntriesAreNoLongerServedAndFlushRemovesIt() throws Exception {
        send(roster("c1", "1", "content", "/a.js", "/b.mp3"));
        await("roster:finalize");
        File a = entry("/a.js").getDataFile();
        // Removing one entry's data leaves the roster incomplete.
        assertTrue(entry("/b.mp3").getDataFile().delete());
        send("{\"name\":\"roster:audit\",\"dest\":\"shell\"}");
        assertEquals("invalid", await("roster:audit").getJSONArray("rosters").getJSONObject(0).getString("health"));
        // Audit keeps the other file on disk but stops serving it.
        assertTrue(a.exists());
        assertNull(served("/a.js"));

        // Flush deletes that file, its entry and the roster rows.
        send("{\"name\":\"roster:flush:all\",\"dest\":\"shell\"}");
        assertFalse(a.exists());
        assertNull(entry("/a.js"));
        assertTrue(app.contentStore.queryRosters(null, null, null, false).isEmpty());
    }

    @Test
    public void wipeAndWipeAllRemoveFilesAndRows() throws Exception {
        send(roster("c1", "1", "content", "/a.js"));
        await("roster:finalize");
        send(roster("c2", "1", "content", "/b.mp3"));
        await("roster:finalize");
        File a = entry("/a.js").getDataFile(), b = entry("/b.mp3").getDataFile();

        send("{\"name\":\"roster:wipe\",\"dest\":\"shell\",\"roster\":{\"id\":\"c1\",\"version\":\"1\"}}");
        assertFalse(a.exists());
        assertNull(entry("/a.js"));
        assertTrue(app.contentStore.queryRosters("c1", null, null, false).isEmpty());
        // Wiping c1 leaves c2's file in place.
        assertTrue(b.exists());

        send("{\"name\":\"roster:wipe:all\",\"dest\":\"shell\",\"source\":\"test\"}");
        assertFalse(b.exists());
        assertNull(entry("/b.mp3"));
        assertTrue(app.contentStore.queryRosters(null, null, null, false).isEmpty());
    }

    @Test
    public void cleanRemovesOrphanedEntriesAndStrayFilesButKeepsPendingFiles() throws Exception {
        send(roster("c1", "1", "content", "/a.js"));
        await("roster:finalize");
        send(roster("c2", "1", "content", "/b.mp3"));
        await("roster:finalize");
        File a = entry("/a.js").getDataFile(), b = entry("/b.mp3").getDataFile();
        // A pending file named after the live c2 entry's signature and variant must survive. The
        // zz0-1 file matches no entry.
        File pending = new File(b.getParentFile(), entry("/b.mp3").signature + "-" + entry("/b.mp3").variant + ".x1");
        File stray = new File(b.getParentFile(), "zz0-1.x1");
        assertTrue(pending.createNewFile() && stray.createNewFile());
        // Deleting c1's roster row directly leaves its entry orphaned for clean to find.
        app.contentStore.deleteRoster(app.contentStore.queryRosters("c1", null, null, false).get(0).index);

        send("{\"name\":\"roster:clean\",\"dest\":\"shell\"}");
        assertFalse(a.exists());
        assertNull(entry("/a.js"));
        assertFalse(stray.exists());
        assertTrue(b.exists() && pending.exists());
    }

    @Test
    public void haltAllStopsRunningDownloadAndDropsItsPendingFile() throws Exception {
        // Called directly on the bridge rather than through send. The loop then waits until the
        // entry has a signature and its pending file exists, meaning the download is under way.
        app.clientBridge.clientToShellAsJSON(roster("c1", "1", "content", "/slow.js"));
        for (long end = System.currentTimeMillis() + 20000; entry("/slow.js") == null || entry("/slow.js").signature == null || !entry("/slow.js").getPendingFile().exists(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        CacheEntry slow = entry("/slow.js");
        app.clientBridge.clientToShellAsJSON("{\"name\":\"roster:halt:all\",\"dest\":\"shell\"}");
        // Waits until the store reports the variant inactive after the halt.
        for (long end = System.currentTimeMillis() + 20000; app.offlineStore.isActive(slow.variant); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Releasing the stalled reply lets the handler finish. The pending file must still go
        // away, and no data file may appear.
        gate.countDown();
        awaitGone(slow.getPendingFile());
        assertFalse(slow.hasDataFile());
    }

    @Test
    public void pausedRoleIsHeldUntilResumed() throws Exception {
        send("{\"name\":\"roster:pause:role\",\"dest\":\"shell\",\"role\":\"media\"}");
        send(roster("m1", "1", "media", "/b.mp3"));
        // The entry is registered as active even though its role is paused.
        assertTrue(app.offlineStore.isActive(entry("/b.mp3").variant));
        Harness.activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // On cellular, resuming without cellular allowed keeps media blocked. Allowing cellular
        // lets the roster finish.
        send("{\"name\":\"roster:resume:role\",\"dest\":\"shell\",\"role\":\"media\",\"cellular\":false}");
        assertTrue(app.offlineStore.isRoleBlocked("media"));
        send("{\"name\":\"roster:resume:role\",\"dest\":\"shell\",\"role\":\"media\",\"cellular\":true}");
        assertEquals("m1", await("roster:finalize").getJSONObject("roster").getString("id"));
        assertTrue(entry("/b.mp3").hasDataFile());
    }

    @Test
    public void resumedDownloadsAppendWholeWithCtrAndCbcAndRestartAfter416() throws Exception {
        // Each path is cut at 2500 bytes on its first fetch. /cut.js and /cut.mp3 resume with a
        // ranged request, while /cut416.js is refused with 416 and fetched again from the start.
        send(roster("c1", "1", "content", "/cut.js", "/cut.mp3", "/cut416.js"));
        await("roster:finalize");
        assertArrayEquals(TEXT, read(served("/cut.js").getData()));
        WebResourceResponse resumed = served("/cut.mp3");
        // Even though it was fetched in two parts, the audio is served as a single full response.
        assertEquals(200, resumed.getStatusCode());
        assertNull(resumed.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(AUDIO, read(resumed.getData()));
        assertArrayEquals(TEXT, read(served("/cut416.js").getData()));
        assertTrue(ranges.containsAll(Arrays.asList("/cut.js bytes=2500-", "/cut.mp3 bytes=2500-", "/cut416.js bytes=2500-")));
        assertEquals(3, (int) hits.get("/cut416.js"));
        // The pause gives any late duplicate entry responses time to arrive before the count of
        // exactly three is checked.
        Thread.sleep(500);
        assertEquals(3, all("roster:entry:response").size());
    }

    @Test
    public void httpErrorAndStorageShortfallAreReported() throws Exception {
        send(roster("c1", "1", "content", "/missing.js"));
        JSONObject r = await("roster:entry:response");
        assertEquals(404, r.getJSONObject("response").getInt("status"));
        assertEquals(base + "/missing.js", r.getJSONObject("entry").getString("url"));

        // Points the roster manager's private responseDir at a directory that was never created,
        // so storage cannot take the roster.
        Field dir = RosterManager.class.getDeclaredField("responseDir");
        dir.setAccessible(true);
        dir.set(app.clientState, new File(app.getFilesDir(), "unmounted"));
        send(roster("c2", "1", "content", "/a.js"));
        JSONObject e = await("roster:error:storage");
        // The shortfall equals the one entry's declared 100 bytes.
        assertEquals(100, e.getLong("bytes"));
        assertEquals("c2", e.getJSONObject("roster").getString("id"));
        // The entry is then reported with status 0, and the server never sees a request for /a.js.
        assertEquals(0, await("roster:entry:response").getJSONObject("response").getInt("status"));
        assertNull(hits.get("/a.js"));
    }
}
