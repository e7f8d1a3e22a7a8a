/*
 * Drives the web view clients of the main activity under Robolectric, with Harness recording what
 * each web view loads and which scripts reach it. Each test starts a fresh activity, settles
 * pending work and takes the startup scripts. It then calls client callbacks directly with proxy
 * requests and checks started activities, dialogs, loaded pages and messages posted to the pages.
 * Cases cover links that leave the view, the certificate error dialog, retries after load errors,
 * and queued messages surviving an error.
 */
package app.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class ReaderWebViewClientTest {
    private NautilusApp app;
    private ActivityController<Activity_Main> main;

    @Before
    public void up() throws Exception {
        app = NautilusApp.getInstance();
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        // Settles and then takes the scripts sent during startup, so later lookups only see what
        // the test caused.
        Harness.settle();
        Harness.takeScripts();
    }

    @After
    public void down() {
        // Moves the activity back down its lifecycle in order.
        main.pause().stop().destroy();
    }

    /**
     * A proxy that answers only getUrl and isForMainFrame; every other method returns null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    @Test
    public void linksLeavingTheViewGoToTheSystem() throws Exception {
        WebView client = Harness.view(main.get(), R.id.containerClient);
        WebViewClient links = shadowOf(client).getWebViewClient();
        // The first link stays in the view: the method returns false and nothing is started.
        assertFalse(links.shouldOverrideUrlLoading(client, request("http://127.0.0.1:8080/shelf", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A mail link, given through the string overload, is handed to the system as an
        // ACTION_VIEW intent with the same data.
        assertTrue(links.shouldOverrideUrlLoading(client, "mailto:help@example.org"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());
        // A link to another host is also opened outside, and after settling the client page is
        // told that URL was handled.
        assertTrue(links.shouldOverrideUrlLoading(client, request("https://other.example/page", true)));
        assertEquals("https://other.example/page", shadowOf(app).getNextStartedActivity().getDataString());
        Harness.settle();
        assertEquals("https://other.example/page", Harness.lastMessage("client", "nav:url:handled").getString("url"));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void sslErrorDialogShowsTheCertificateThenContinuesOrGoesBack() throws Exception {
        WebView client = Harness.view(main.get(), R.id.containerClient);
        WebViewClient pages = shadowOf(client).getWebViewClient();
        // A certificate with a subject common name, an issuer with common name and organisation,
        // and one day of validity.
        SslCertificate cert = new SslCertificate("CN=shop.example", "CN=Test CA, O=Test Org", new Date(0), new Date(86_400_000L));
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        pages.onReceivedSslError(client, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://shop.example/"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the message for the error type, the site, the subject name, the issuer
        // as organisation with its common name in brackets, and the validity range.
        assertEquals(app.getString(R.string.ssl_untrusted), text(dialog, R.id.ssl_message));
        assertEquals("Site: https://shop.example/", text(dialog, R.id.ssl_host));
        assertEquals("Issued to: shop.example", text(dialog, R.id.ssl_common_name));
        assertEquals("Issued by: Test Org (Test CA)", text(dialog, R.id.ssl_issuer));
        assertEquals("Valid: 1970-01-01T00:00:00Z - 1970-01-02T00:00:00Z", text(dialog, R.id.ssl_dates));
        // Positive calls proceed and negative calls cancel on the handler, recorded in that order.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        pages.onReceivedSslError(client, handler, new SslError(SslError.SSL_EXPIRED, cert, "https://shop.example/"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.settle();
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void loadErrorsRetryThenReportFailure() throws Exception {
        WebView bifocal = Harness.view(main.get(), R.id.containerBifocal);
        WebViewClient client = shadowOf(bifocal).getWebViewClient();
        String url = "http://127.0.0.1:8080/book";
        WebResourceResponse gone = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null);
        bifocal.loadUrl(url);
        // An error on a sub-resource rather than the main frame loads no error page.
        client.onReceivedHttpError(bifocal, request(url + "/error.png", false), gone);
        assertNull(shadowOf(bifocal).getLastLoadData());
        JSONObject failure = null;
        for (int i = 1; i <= 4; i++) {
            assertNull(failure);
            // Loading about:blank first means the later last-URL check shows whether the retry
            // reloaded the book.
            bifocal.loadUrl("about:blank");
            client.onReceivedHttpError(bifocal, request(url, true), gone);
            // The error page is loaded as base64 data and must show the retrying title.
            String page = new String(Base64.decode(shadowOf(bifocal).getLastLoadData().data, Base64.DEFAULT));
            assertTrue(page.contains(app.getString(R.string.retrying_title)));
            // Two seconds of main-looper time let the delayed retry run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Harness.settle();
            // The first three errors reload the URL; the fourth leaves the blank page and posts a
            // failure, which the loop checks was absent on earlier rounds.
            assertEquals(i <= 3 ? url : "about:blank", shadowOf(bifocal).getLastLoadedUrl());
            failure = Harness.lastMessage("client", "bifocal:view:failure");
        }
        // The failure carries the HTTP status and the failed URL.
        assertEquals(503, failure.getInt("httpStatusCode"));
        assertEquals(url, failure.getString("url"));
    }

    @Test
    public void loadErrorKeepsQueuedMessages() throws Exception {
        WebView bifocal = Harness.view(main.get(), R.id.containerBifocal);
        // A message is queued for the client before the main-frame error; after settling it must
        // still arrive.
        app.clientBridge.clientToShellAsJSON("{dest:'client',name:'page:note'}");
        shadowOf(bifocal).getWebViewClient().onReceivedHttpError(bifocal, request("about:blank", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        Harness.settle();
        assertNotNull(Harness.lastMessage("client", "page:note"));
    }
}
