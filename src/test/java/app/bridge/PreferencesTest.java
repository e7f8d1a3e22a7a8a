/*
 * Robolectric tests of Preferences against a local HTTP server that answers every path with a
 * minimal ebook manifest titled 'Essays'. This lets a book session or title metadata load the
 * openbook URL. The tests cover the reading rate kept apart by session, the stored app version
 * after an upgrade, and the storage of title metadata and the book URL.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import app.reading.BookSession;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class PreferencesTest {
    HttpServer server;
    String openbook;
    NautilusApp app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and the openbook URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "{\"rendition-format\":\"ebook\",\"title\":{\"main\":\"Essays\"},\"spine\":[]}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        openbook = "http://127.0.0.1:" + server.getAddress().getPort() + "/e/openbook.json";
        app = NautilusApp.getInstance();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void rateIsKeptApartForReadalongSessions() {
        app.currentSession = null;
        Preferences.setRate(app, 1.5f);
        app.currentSession = new BookSession(openbook);
        assertEquals(1.0f, Preferences.getRate(app), 0);
        Preferences.setRate(app, 2.0f);
        assertEquals(2.0f, Preferences.getRate(app), 0);
        app.currentSession = null;
        assertEquals(1.5f, Preferences.getRate(app), 0);
    }

    @Test
    public void upgradeOfflineRecordsTheVersionOnlyOnceOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Preferences.setVersion(app, 117000L);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.onCreate();
        assertEquals(117000L, (long) Preferences.getVersion(app));
        shadowOf(cm).setActiveNetworkInfo(online);
        app.onCreate();
        assertNotEquals(117000L, (long) Preferences.getVersion(app));
    }

    @Test
    public void titleMetadataSurvivesPreferencesAndParcel() throws Exception {
        JSONObject json = new JSONObject().put("id", "t1").put("title", "Essays").put("creator", "Ann").put("format", "ebook")
                .put("cover", "http://127.0.0.1/c.jpg").put("duration", 42).put("sample", true)
                .put("paths", new JSONObject().put("open", "http://127.0.0.1/open").put("openbook", openbook));
        Preferences.setTitleMetadata(app, new TitleMetadata(json));
        TitleMetadata back = Preferences.getTitleMetadata(app);
        assertEquals("t1", back.titleId);
        assertEquals("Ann", back.creator);
        assertEquals(42, back.duration);
        assertTrue(back.sample);
        assertEquals("http://127.0.0.1/open", back.openPath);
        assertEquals(openbook, back.openbookPath);
        assertEquals("Essays", back.openBook.title);

        Parcel parcel = Parcel.obtain();
        back.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TitleMetadata unparcelled = TitleMetadata.CREATOR.createFromParcel(parcel);
        assertEquals(openbook, unparcelled.openbookPath);
        assertEquals("Essays", unparcelled.title);

        // The stored book URL loses its query string, and clearing the metadata clears the book
        // URL too.
        Preferences.setBookUrl(app, openbook + "?x=1");
        assertEquals(openbook, Preferences.getBookUrl(app));
        Preferences.setTitleMetadata(app, null);
        assertNull(Preferences.getTitleMetadata(app));
        assertNull(Preferences.getBookUrl(app));
    }
}
