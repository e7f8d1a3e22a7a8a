/*
 * Robolectric tests for shell-bound bridge messages and the diagnostics around them: the log file
 * and its size limit, the crash handler, email and share intents, store links, client error
 * reporting, the speech proxy, passkey failures, asset loading and formatting. Several tests post
 * a JSON message with Harness.send and then inspect the started intent, the log file, a toast or
 * the reply read through Harness.lastMessage. up() clears the log before each test, and an
 * activity built through main() is torn down after the test.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class BridgeJobsTest {
    private NautilusApp app;
    private File log;
    /**
     * Set only by main(); down() tears the activity down only when a test built it.
     */
    private ActivityController<Activity_Main> main;

    @Before
    public void up() {
        app = NautilusApp.getInstance();
        AppLog.clearLogFile();
        // The file AppLog writes to; the assertions read it directly.
        log = new File(app.getFilesDir(), "dewey.log");
    }

    @After
    public void down() {
        if (main != null) main.pause().stop().destroy();
    }

    private Activity_Main main() throws Exception {
        // Builds the activity and takes it through setup, lets pending work run, then takes the
        // scripts recorded so far, so later checks see only what the test itself triggers.
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        Harness.settle();
        Harness.takeScripts();
        return main.get();
    }

    private String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath())); }

    /**
     * Checks that the intent is a chooser and returns the intent it wraps, which holds the real
     * type and extras.
     */
    private Intent sent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Each entry is an ISO UTC timestamp, a tab, a numeric code, a tab and the text, followed by a
     * blank line. The first entry is the start header, with code 0.
     */
    @Test
    public void logLinesAndTruncation() throws Exception {
        AppLog.log(5, "hello");
        AppLog.logError(6, new IllegalStateException("bad"));
        String text = read(log);
        String time = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\t";
        assertTrue(text.matches("(?s)" + time + "0\tLog start; v8\\.0\\.1; .*"));
        assertTrue(text.matches("(?s).*\n\n" + time + "5\thello\n\n" + time + "6\tjava.lang.IllegalStateException\tbad\n\n"));
        // Pads the file to one byte under 1 MiB (1,048,575 bytes). An entry written while the file
        // is below 1 MiB is appended, and earlier lines are kept even though the file now passes
        // the limit. An entry written when the file is exactly 1 MiB replaces the whole file.
        byte[] pad = new byte[(int) (1024 * 1024 - 1 - log.length())];
        java.util.Arrays.fill(pad, (byte) 'x');
        Files.write(log.toPath(), pad, java.nio.file.StandardOpenOption.APPEND);
        AppLog.log(8, "kept");
        assertTrue(read(log).contains("\t5\thello") && read(log).endsWith("\t8\tkept\n\n"));
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(log, "rw")) { file.setLength(1024 * 1024); }
        AppLog.log(9, "fresh");
        assertTrue(read(log).matches(time + "9\tfresh\n\n"));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new java.util.ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
            app.onCreate();
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(read(log).contains("\t900\tjava.lang.IllegalStateException\tboom"));
            assertEquals(Collections.singletonList(crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void emailLogAndEmailMessage() throws Exception {
        AppLog.log(5, "hello");
        Harness.send("{dest:'shell',name:'diagnostics:log:email',toAddress:'me@x.example',subject:'Subj',body:'Hi'}");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // NEW_TASK is needed because the chooser is started from the application context, not from
        // an activity.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(app.getString(R.string.share_feedback), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = sent(chooser);
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[] {"me@x.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subj", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi\n\n[Device Information]\nModel: "));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.getString(R.string.share_file_authority) + "/shared/log.txt", uri.toString());
        String attached;
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) { attached = new String(in.readAllBytes()); }
        assertTrue(attached.contains("Installer: ") && attached.contains("\t5\thello"));
        Harness.send("{dest:'shell',name:'diagnostics:log:email'}");
        send = sent(shadowOf(app).getNextStartedActivity());
        assertArrayEquals(new String[] {app.getString(R.string.dewey_log_report_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Android log report  ["));
        // With the log file gone there is nothing to attach, so no activity starts and a toast
        // says the logs are empty.
        assertTrue(log.delete());
        Harness.send("{dest:'shell',name:'diagnostics:log:email'}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_logs_empty), ShadowToast.getTextOfLatestToast());
        // The feedback message uses 'to' rather than 'toAddress', keeps the body unchanged and
        // attaches no file.
        Harness.send("{dest:'shell',name:'email:feedback',to:'a@x.example',subject:'S',body:'B'}");
        chooser = shadowOf(app).getNextStartedActivity();
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        send = sent(chooser);
        assertArrayEquals(new String[] {"a@x.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void navShare() throws Exception {
        Activity_Main main = main();
        Harness.send("{dest:'shell',name:'nav:share:text',title:'T',text:'Words'}");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("T", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", sent(chooser).getType());
        assertEquals("Words", sent(chooser).getStringExtra(Intent.EXTRA_TEXT));
        Harness.send("{dest:'shell',name:'nav:share:url',title:'Book',subtitle:'Vol 1',url:'https://x.example/b'}");
        chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Book - Vol 1", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("https://x.example/b", sent(chooser).getStringExtra(Intent.EXTRA_TEXT));
        String data = Base64.encodeToString("hello file".getBytes(), Base64.NO_WRAP);
        Harness.send("{dest:'shell',name:'nav:share:file',title:'Doc',filename:'n.txt',data:'" + data + "'}");
        Intent send = sent(shadowOf(main).getNextStartedActivity());
        assertEquals("text/plain", send.getType());
        assertEquals("content://" + app.getString(R.string.share_file_authority) + "/shared/n.txt",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.sharing_folder_name));
        assertEquals("hello file", read(new File(folder, "n.txt")));
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // A filename containing '../' leads to no chooser and no queued download, even though data
        // and a URL are both given.
        Harness.send("{dest:'shell',name:'nav:share:file',filename:'../x.txt',url:'http://127.0.0.1:1/x.txt',data:'" + data + "'}");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // An image given by URL is queued with the download manager, with its destination in the
        // sharing folder under the given filename.
        Harness.send("{dest:'shell',name:'nav:share:image',title:'Pic',filename:'d.png',url:'http://127.0.0.1:1/d.png'}");
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.fromFile(new File(folder, "d.png")), shadowOf(request).getDestination());
        assertEquals("http://127.0.0.1:1/d.png", shadowOf(request).getUri().toString());
    }

    @Test
    public void storeRateAndReview() throws Exception {
        Activity_Main main = main();
        Harness.send("{dest:'shell',name:'feedback:store:rate'}");
        Harness.send("{dest:'shell',name:'feedback:store:review'}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("nautilus").stream().anyMatch(l -> l.msg.equals("In-app review flow completed.")));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registering a resolver for a market search URI is enough for the rate handler to pick
        // that component.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
        Harness.send("{dest:'shell',name:'feedback:store:rate'}");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals("com.android.vending.Store", market.getComponent().getClassName());
    }

    @Test
    public void clientErrorIsRecordedWithTheCrashReporter() throws Exception {
        // The crash reporter's private 'recorded' list is read by reflection. Counting from its
        // size before the message isolates this test's entry.
        Field field = FirebaseCrashlytics.class.getDeclaredField("recorded");
        field.setAccessible(true);
        List<?> recorded = (List<?>) field.get(FirebaseCrashlytics.getInstance());
        int before = recorded.size();
        Harness.send("{dest:'shell',name:'diagnostics:client:error',error:{code:7,message:'bad'}}");
        assertEquals(before + 1, recorded.size());
        // The recorded throwable's message is the error object as JSON text.
        JSONObject error = new JSONObject(((Throwable) recorded.get(before)).getMessage());
        assertEquals(7, error.getInt("code"));
        assertEquals("bad", error.getString("message"));
        // A message without an error object records nothing, so the count stays at before + 1.
        Harness.send("{dest:'shell',name:'diagnostics:client:error'}");
        assertEquals(before + 1, recorded.size());
    }

    @Test
    public void speechProxy() throws Exception {
        main();
        ShadowTextToSpeech.addVoice(new Voice("local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("net", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet()));
        Harness.send("{dest:'shell',name:'speechproxy:parameters',source:'bifocal'}");
        // The parameters reply waits for engine init, so the init listener is fired by hand with
        // SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Harness.settle();
        JSONObject p = Harness.lastMessage("bifocal", "speechproxy:parameters");
        assertEquals(1, p.getJSONArray("voices").length());
        assertEquals("local", p.getJSONArray("voices").getJSONObject(0).getString("name"));
        assertEquals(0.1, p.getJSONObject("rate").getDouble("min"), 0);
        assertEquals(4.0, p.getJSONObject("pitch").getDouble("max"), 0);
        Harness.send("{dest:'shell',name:'speechproxy:speak',text:'Hello',rate:1.5,volume:0.5,voice:{name:'local'}}");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hello", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        assertEquals("local", tts.getCurrentVoice().getName());
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
        java.util.List<String> said = Harness.takeScripts();
        assertTrue(said.toString().contains("\"speechproxy:start\"") && said.toString().contains("\"speechproxy:end\""));
        assertTrue(said.stream().allMatch(x -> x.startsWith("bifocal <- ")));
        // onRangeStart with start 4 and end 9 becomes a boundary message with charIndex 4 and
        // charLength 9 - 4 = 5.
        tts.getUtteranceProgressListener().onRangeStart("bifocal", 4, 9, 0);
        Harness.settle();
        JSONObject boundary = Harness.lastMessage("bifocal", "speechproxy:boundary");
        assertEquals(4, boundary.getInt("charIndex"));
        assertEquals(5, boundary.getInt("charLength"));
        Harness.send("{dest:'shell',name:'speechproxy:cancel'}");
        assertTrue(tts.isStopped());
        // A failed init (ERROR, which is -1) is reported as an error message and logged with code
        // 11008.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        Harness.settle();
        assertNotNull(Harness.lastMessage("bifocal", "speechproxy:error"));
        assertTrue(read(log).contains("\t11008\tTTS init failed: -1"));
    }

    @Test
    public void passkeysFailWithoutProvider() throws Exception {
        main();
        Harness.send("{dest:'shell',name:'ui:passkey:register',webauthnRequest:{challenge:'c'}}");
        assertTrue(Harness.lastMessage("client", "ui:passkey:failure").getString("reason").contains("no credential provider"));
        Harness.send("{dest:'shell',name:'ui:passkey:authenticate',webauthnRequest:{challenge:'c'}}");
        assertTrue(Harness.lastMessage("client", "ui:passkey:failure").getString("reason").contains("no credential provider"));
        Harness.send("{dest:'shell',name:'ui:passkey:register'}");
        assertTrue(Harness.lastMessage("client", "ui:passkey:failure").getString("reason").contains("webauthnRequest"));
    }

    @Test
    public void assetsAndFormats() throws Exception {
        String html = StringAssetLoader.loadAsset("retrying.html");
        assertTrue(html.startsWith("<!DOCTYPE html>\n<html>\n<head>\n"));
        assertTrue(html.contains("<title>" + app.getString(R.string.retrying_title) + "</title>"));
        assertTrue(html.contains("background: #ffffff;") && html.contains("color: #212121;"));
        assertFalse(html.contains("@string/") || html.contains("@color/"));
        assertNull(StringAssetLoader.loadAsset("missing.html"));
        assertEquals("0", TimeFormats.formatFileSize(0));
        assertEquals("1,023 B", TimeFormats.formatFileSize(1023));
        assertEquals("1.5 KB", TimeFormats.formatFileSize(1536));
        assertEquals("2 MB", TimeFormats.formatFileSize(2 * 1024 * 1024));
        assertEquals("33%", TimeFormats.formatPercent(1, 3));
        assertEquals("100%", TimeFormats.formatPercent(0, 0));
        assertEquals("1970-01-01T00:00:00Z", TimeFormats.formatIsoDateTime(new Date(0)));
        assertEquals("2020-02-29", TimeFormats.formatDate(2020, 1, 29));
    }
}
