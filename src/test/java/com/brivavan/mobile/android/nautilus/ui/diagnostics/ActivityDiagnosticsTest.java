/*
 * Opens the diagnostics screen the way the main activity launches it, from a diagnostics:show
 * message, and drives its list rows by their visible titles. Helpers read each row's first text
 * line as its title, click parts of a row, confirm the latest alert dialog and seed a two-entry
 * roster into the app's content store. Each test then checks the store, files, cookies, toasts,
 * started intents or the main activity's WebView.
 */
package com.brivavan.mobile.android.nautilus.ui.diagnostics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import app.bridge.AppLog;
import app.offline.CacheEntry;
import app.offline.Roster;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class ActivityDiagnosticsTest {
    private NautilusApp app;
    private ActivityController<Activity_Main> controller;
    private Activity_Main main;
    private Activity_Diagnostics screen;

    @Before
    public void up() throws Exception {
        app = NautilusApp.getInstance();
        // The log is cleared before the main activity starts, so log checks see only this test's
        // lines.
        AppLog.clearLogFile();
        controller = Robolectric.buildActivity(Activity_Main.class).setup();
        main = controller.get();
        Harness.send("{dest:'shell',name:'diagnostics:show'}");
        // The intent the main activity started is reused, so the screen gets the same extras it
        // would get in the app.
        Intent shown = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Activity_Diagnostics.class, shown).setup().get();
        Harness.settle();
        Harness.takeScripts();
    }

    @After
    public void down() {
        controller.pause().stop().destroy();
    }

    private String s(int id) { return app.getString(id); }

    private ViewGroup rows() { return screen.findViewById(R.id.rv); }

    private String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles are the first text line of each row, in row order, which is the order the menu
        // test compares.
        for (int i = 0; i < rows().getChildCount(); i++) titles.add(text(rows().getChildAt(i), R.id.listview_item_2_line_text_row1));
        return titles;
    }

    /**
     * A title that is not listed gives index -1, for which getChildAt returns null.
     */
    private View row(String title) { return rows().getChildAt(titles().indexOf(title)); }

    private void click(String title, int part) throws Exception {
        row(title).findViewById(part).performClick();
        Harness.settle();
    }

    private void pick(String title) throws Exception { click(title, R.id.listview_item_2_line_text_container); }

    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
    }

    /**
     * Seeds a roster of two 2048-byte entries but writes a data file only for the first. It
     * therefore reads as half complete: one of two entries, with 4 KB listed in total.
     */
    private Roster roster(String group) throws Exception {
        Roster r = new Roster();
        r.group = group; r.id = "r1"; r.version = "3"; r.health = "good";
        r.entries = new ArrayList<>();
        for (String name : new String[] {"a", "b"}) {
            CacheEntry e = new CacheEntry();
            e.url = "https://x.example/books/" + name + ".json?v=1";
            e.signature = name + name + "0123456789abcdef";
            e.bytes = 2048;
            r.entries.add(e);
        }
        app.contentStore.saveRoster(r);
        Files.write(r.entries.get(0).getDataFile().toPath(), new byte[] {1});
        return r;
    }

    @Test
    public void menuRowsAndDebugToggle() throws Exception {
        assertEquals(Arrays.asList(s(R.string.diagnostics_menu_test_audio), s(R.string.home_menu_reset_diagnostics),
                s(R.string.home_menu_reset_settings), s(R.string.home_menu_sync), s(R.string.home_menu_refresh_shelf),
                s(R.string.home_menu_clear_cache), s(R.string.diagnostics_menu_clear_log),
                s(R.string.diagnostics_menu_start_debug_mode)), titles());
        // The second line of the clear-cache row shows a size in KB with one decimal.
        assertTrue(text(row(s(R.string.home_menu_clear_cache)), R.id.listview_item_2_line_text_row2).matches("\\(\\d+\\.\\d KB\\)"));
        // Picking the debug row toggles debug mode, and its title swaps between start and stop to
        // match.
        pick(s(R.string.diagnostics_menu_start_debug_mode));
        assertTrue(app.mediaService.isDebugMode());
        pick(s(R.string.diagnostics_menu_stop_debug_mode));
        assertFalse(app.mediaService.isDebugMode());
        assertTrue(titles().contains(s(R.string.diagnostics_menu_start_debug_mode)));
        pick(s(R.string.home_menu_refresh_shelf));
        assertNotNull(Harness.lastMessage("client", "shelf:refresh"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(s(R.string.home_menu_refresh_shelf)));
    }

    @Test
    public void resetsAndRestart() throws Exception {
        // Confirming reset settings is expected to clear the WebView cookies.
        CookieManager.getInstance().setCookie("https://x.example", "a=b");
        pick(s(R.string.home_menu_reset_settings));
        confirm();
        assertNull(CookieManager.getInstance().getCookie("https://x.example"));
        roster("dewey");
        // Reset diagnostics removes every stored roster; the unfiltered query coming back empty
        // proves it.
        pick(s(R.string.home_menu_reset_diagnostics));
        confirm();
        assertTrue(app.contentStore.queryRosters(null, null, null, false).isEmpty());
        Roster client = roster("client");
        // The client WebView is the first child of the web container; loading a blank page first
        // makes the later load of the shell address observable.
        WebView view = (WebView) ((ViewGroup) main.findViewById(R.id.containerClient).findViewById(R.id.web_container)).getChildAt(0);
        view.loadUrl("about:blank");
        // Sync drops the client roster, reloads the client view at the shell address and closes
        // the diagnostics screen.
        pick(s(R.string.home_menu_sync));
        confirm();
        assertNull(app.contentStore.getRosterByKey(client.index));
        assertEquals(s(R.string.shell_url), shadowOf(view).getLastLoadedUrl());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearAndEmailTheLog() throws Exception {
        AppLog.log(7, "before clear");
        pick(s(R.string.diagnostics_menu_clear_log));
        confirm();
        File log = new File(app.getFilesDir(), "dewey.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertFalse(text.contains("before clear"));
        assertTrue(text.contains("Log cleared by diagnostics screen"));
        // The row titled as clear cache sends the log: it starts a chooser whose wrapped intent
        // carries the log file as its stream.
        pick(s(R.string.home_menu_clear_cache));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        // With the log file gone, the same row starts nothing and shows the no-logs toast instead.
        assertTrue(log.delete());
        pick(s(R.string.home_menu_clear_cache));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(s(R.string.diagnostics_toast_no_logs_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rosterAndEntryLists() throws Exception {
        Roster r = roster("dewey");
        File data = r.entries.get(0).getDataFile();
        pick(s(R.string.diagnostics_menu_test_audio));
        assertEquals(s(R.string.select_roster), screen.getTitle().toString());
        // The second line reads health, percent of entries with data, and total size: 1 of 2
        // entries gives 50%, and 2 × 2048 bytes gives 4 KB.
        assertEquals("good\t\t50%\t\t4 KB", text(row("dewey:r1"), R.id.listview_item_2_line_text_row2));
        pick("dewey:r1");
        assertEquals(s(R.string.select_entry), screen.getTitle().toString());
        // Entry rows are titled by URL path without host or query, under a group header row that
        // shows no first button.
        assertEquals(Arrays.asList("dewey", "/books/a.json", "/books/b.json"), titles());
        assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.imageview_listview_item_icon_button1).getVisibility());
        assertEquals("Complete -- 2 KB", text(row("/books/a.json"), R.id.listview_item_2_line_text_row2));
        // The first button on an entry deletes its data file and leaves the entry listed as Empty;
        // the second button deletes the entry itself.
        click("/books/a.json", R.id.imageview_listview_item_icon_button1);
        confirm();
        assertFalse(data.exists());
        assertEquals("Empty -- 2 KB", text(row("/books/a.json"), R.id.listview_item_2_line_text_row2));
        click("/books/b.json", R.id.imageview_listview_item_icon_button2);
        confirm();
        assertEquals(Arrays.asList("dewey", "/books/a.json"), titles());
        assertEquals(1, app.contentStore.getEntries(r.index).size());
        screen.onBackPressed();
        assertEquals(s(R.string.select_roster), screen.getTitle().toString());
        // The data file is written again so the roster-level first button has a file to delete;
        // the second button then deletes the roster and empties the list.
        Files.write(data.toPath(), new byte[] {1});
        click("dewey:r1", R.id.imageview_listview_item_icon_button1);
        confirm();
        assertFalse(data.exists());
        click("dewey:r1", R.id.imageview_listview_item_icon_button2);
        confirm();
        assertEquals(0, rows().getChildCount());
        assertNull(app.contentStore.getRosterByKey(r.index));
    }

    @Test
    public void backUpAndExit() throws Exception {
        pick(s(R.string.diagnostics_menu_test_audio));
        // Home from the roster list goes back to the menu instead of closing the screen; back from
        // the menu does close it.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(s(R.string.diagnostics), screen.getTitle().toString());
        assertTrue(titles().contains(s(R.string.home_menu_sync)));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // A screen built without the launching intent still closes through the exit menu item.
        Activity_Diagnostics other = Robolectric.buildActivity(Activity_Diagnostics.class).setup().get();
        shadowOf(other).clickMenuItem(R.id.menu_exit);
        assertTrue(other.isFinishing());
    }
}
