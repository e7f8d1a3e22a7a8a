/*
 * Drives reading and audio playback from end to end as the page and the system would: each test
 * sends bridge messages, moves the looper clock and checks the player, the scripts sent to the
 * client and bifocal web views, the notification and the media session's resumption and browse
 * tree. Two position readings are used: getComponentPosition is measured within the current part,
 * and getCurrentPosition across the whole title, so 2000 ms into P2 reads 12000. Status is read
 * back by revealing the bifocal view and taking the audioproxy:status message it receives. Restart
 * is simulated by destroying the service and running the app's onCreate again.
 */
package com.brivavan.mobile.android.nautilus.audio;

import static app.playback.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaSession;

import app.bridge.Preferences;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.R;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;
import com.google.common.util.concurrent.SettableFuture;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class AudioPlaybackTest extends AudioFixture {

    private void audio(String verb, String fields) throws Exception { send("audioproxy:" + verb, fields); }

    private JSONObject status() throws Exception {
        send("bifocal:view:reveal", "");
        // lastMessage also takes and drops every script recorded earlier, so only messages sent
        // after this call are seen later.
        return Harness.lastMessage("bifocal", "audioproxy:status");
    }

    private static boolean said(String script, String view, String name) {
        // This matches only a shellToClient call whose JSON begins with the name field, prefixed
        // with the view label that RecordingWebView writes.
        return script.contains(view + " <- window.shellToClient({\"name\":\"" + name + "\"");
    }

    @Test
    public void bifocalViewLoadsTheBookAndSwapsWithTheClient() throws Exception {
        open();
        assertEquals(base, shadowOf(Harness.view(main.get(), R.id.containerBifocal)).getLastLoadedUrl());
        assertEquals(base, app.currentSession.getBaseUrl());
        // Drops the scripts from open() so that only the reveal's messages are checked.
        Harness.takeScripts();
        send("bifocal:view:reveal", "");
        String script = String.join("\n", Harness.takeScripts());
        // A reveal sends background to the client and foreground to the bifocal view, and the
        // client container becomes INVISIBLE rather than GONE.
        assertTrue(said(script, "client", "client:view:background") && said(script, "bifocal", "bifocal:view:foreground"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.containerBifocal).getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.containerClient).getVisibility());
        send("bifocal:view:conceal", "");
        script = String.join("\n", Harness.takeScripts());
        assertTrue(said(script, "client", "client:view:foreground") && said(script, "bifocal", "bifocal:view:background"));
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.containerBifocal).getVisibility());
        send("client:dimensions", "");
        // The bifocal view receives the client:dimensions message, with a width in it.
        assertTrue(Harness.lastMessage("bifocal", "client:dimensions").has("width"));
    }

    @Test
    public void failedOpenbookIsReportedAndNothingLoads() throws Exception {
        open();
        // The server answers 404 for the gone/ openbook; the client is told with the openbook URL,
        // the bifocal view keeps the earlier book and the player is stopped.
        send("bifocal:view:open", ",'url':'" + base + "gone/','openbookURL':'" + base + "gone/openbook.json'");
        assertEquals(base + "gone/openbook.json", Harness.lastMessage("client", "bifocal:view:failure").getString("url"));
        assertEquals(base, shadowOf(Harness.view(main.get(), R.id.containerBifocal)).getLastLoadedUrl());
        assertEquals(STATE_STOPPED, player.getState());
    }

    @Test
    public void bookLoadsBeforeTheServiceIsBoundAndWithoutATitle() throws Exception {
        // Clearing mediaService stands for an unbound service; the open binds it again, and it is
        // the same instance as before.
        app.mediaService = null;
        send("title:info", ",'id':'t1','title':'Tale','creator':'Ann','format':'audiobook'");
        send("bifocal:view:open", ",'url':'" + base + "','openbookURL':'" + base + "openbook.json'");
        assertEquals(base, shadowOf(Harness.view(main.get(), R.id.containerBifocal)).getLastLoadedUrl());
        assertSame(service, app.mediaService);
        // This openbook has no title and no baseUrl and a single part, and the bifocal view still
        // loads its url.
        served.put("/b/untitled.json", json("{'-odread-bank-scope':'s2','rendition-format':'audiobook','spine':[{'path':'P1.mp3','duration':10}]}").getBytes());
        send("bifocal:view:open", ",'url':'" + base + "u/','openbookURL':'" + base + "untitled.json'");
        assertEquals(base + "u/", shadowOf(Harness.view(main.get(), R.id.containerBifocal)).getLastLoadedUrl());
    }

    @Test
    public void restartPreparesTheLastTitleAtItsPosition() throws Exception {
        open();
        audio("play", "");
        advance(3000);
        audio("stop", "");
        // the process ends, and starts again on the files it left
        service.onDestroy();
        app.currentTitle = null;
        app.currentSession = null;
        // onCreate goes through HostedApp again, which drops the event bus and the cached
        // preferences and binds a fresh service, so the new player must be read from
        // app.mediaService.
        app.onCreate();
        Harness.settle();
        NautilusPlayer restarted = app.mediaService.getPlayer();
        until(() -> restarted.getState() == STATE_PREPARED);
        assertEquals("P1.mp3", restarted.getMediaName());
        // 3000 is the position reached by advance(3000) before the stop.
        assertEquals(3000, restarted.getComponentPosition());
    }

    @Test
    public void readerOpensPlaysPausesAndSeeks() throws Exception {
        open();
        assertEquals("P1.mp3", player.getMediaName());
        // Advancing while only prepared leaves the position at 0.
        advance(2000);
        JSONObject s = status();
        assertFalse(s.getBoolean("playing"));
        assertTrue(s.getBoolean("prepared"));
        assertEquals(0, s.getLong("position"));

        audio("play", "");
        advance(3000);
        s = status();
        assertTrue(s.getBoolean("playing"));
        assertEquals(3000, s.getLong("position"));
        // The duration covers the whole title: two 10-second parts make 20000.
        assertEquals(20000, s.getLong("duration"));

        audio("pause", "");
        advance(2000);
        assertEquals(STATE_PAUSED, player.getState());
        // The 2-second advance after the pause leaves the position at 3000.
        assertEquals(3000, player.getCurrentPosition());

        audio("seek", ",'href':'P1.mp3','position':7000");
        assertEquals(7000, player.getComponentPosition());
        // A negative position is clamped to 0.
        audio("seek", ",'href':'P1.mp3','position':-500");
        assertEquals(0, player.getComponentPosition());
        audio("seek", ",'href':'P2.mp3','position':2000");
        until(() -> player.getState() == STATE_PREPARED && "P2.mp3".equals(player.getMediaName()));
        // 10000 for all of P1 plus 2000 into P2 gives a title position of 12000.
        assertEquals(12000, player.getCurrentPosition());
    }

    @Test
    public void speedIsStoredAppliedAndVerified() throws Exception {
        open();
        audio("play", "");
        assertEquals(1, player.getTrackSelectionParameters().audioOffloadPreferences.audioOffloadMode);
        audio("options", ",'playbackRate':1.5");
        // The rate is stored in the preferences as well as applied to the player.
        assertEquals(1.5f, Preferences.getRate(app), 0f);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        long before = player.getComponentPosition();
        advance(2000);
        // At speed 1.5, 2000 ms of looper time moves the audio 3000 ms.
        assertEquals(before + 3000, player.getComponentPosition());
        assertEquals(1.5, status().getDouble("playbackRate"), 0);
    }

    @Test
    public void sleepTimerPausesAtPositionAndAfterDelay() throws Exception {
        open();
        audio("play", "");
        // The player stops at position 2000: at 1000 it is still playing, and once the clock has
        // run 3000 it has passed the mark and paused.
        audio("options", ",'sleepAtPosition':2000");
        advance(1000);
        assertEquals(STATE_STARTED, player.getState());
        advance(2000);
        until(() -> player.getState() == STATE_PAUSED);

        audio("play", "");
        // The pause comes after a 50 ms delay; until keeps idling the looper until it happens.
        audio("options", ",'sleepMilliseconds':50");
        until(() -> player.getState() == STATE_PAUSED);
    }

    @Test
    public void endOfFilePlaysNextThenEndsTitle() throws Exception {
        open();
        audio("play", "");
        // A 1-second advance from 9000 reaches the end of the 10-second P1, and playback continues
        // into P2 at title position 10000.
        audio("seek", ",'href':'P1.mp3','position':9000");
        advance(1000);
        until(() -> player.getState() == STATE_STARTED && "P2.mp3".equals(player.getMediaName()));
        assertEquals(10000, player.getCurrentPosition());

        audio("seek", ",'href':'P2.mp3','position':9500");
        // 9500 plus 1000 passes the end of the last part, so the title ends: the player stops and
        // the bifocal view gets audioproxy:ended.
        advance(1000);
        Harness.settle();
        assertEquals(STATE_STOPPED, player.getState());
        assertNotNull(Harness.lastMessage("bifocal", "audioproxy:ended"));
    }

    @Test
    public void unreadableFileReportsError() throws Exception {
        open();
        // With P2 gone the server answers 404, and the seek to it leaves the player in the error
        // state and sends audioproxy:error to the bifocal view.
        served.remove("/b/P2.mp3");
        audio("seek", ",'href':'P2.mp3','position':0");
        until(() -> player.getState() == STATE_ERROR);
        Harness.settle();
        assertNotNull(Harness.lastMessage("bifocal", "audioproxy:error"));
    }

    @Test
    public void mediaButtonsPlayPauseSkipAndStop() throws Exception {
        open();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, false);
        assertEquals(STATE_STARTED, player.getState());
        // With 2000 ms jumps and 1000 played, next moves to 3000 and previous moves back to 1000.
        audio("options", ",'jumpMilliseconds':2000");
        advance(1000);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, false);
        assertEquals(3000, player.getComponentPosition());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, false);
        assertEquals(1000, player.getComponentPosition());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, false);
        assertEquals(STATE_PAUSED, player.getState());
        // Only ACTION_DOWN acts; a key-up for PLAY leaves the player paused.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, false);
        assertEquals(STATE_PAUSED, player.getState());

        app.mediaService = null;
        // With no service bound, the key is held as pending, the service is bound again and the
        // key is then applied, which clears the pending event.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, false);
        assertSame(service, app.mediaService);
        assertNull(app.pendingKeyEvent);
        assertEquals(STATE_STARTED, player.getState());

        // An eject from the notification stops the player, and the next play resumes at the 1000
        // that was kept.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_EJECT, true);
        assertEquals(STATE_STOPPED, player.getState());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, false);
        until(() -> player.getState() == STATE_STARTED);
        assertEquals(1000, player.getComponentPosition());
    }

    @Test
    public void interruptionRewindsAndTitleChangePauses() throws Exception {
        open();
        audio("play", "");
        advance(5000);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss at 5000 followed by 3000 ms of clock and then a gain leaves the player
        // playing at 3000.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        advance(3000);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Harness.settle();
        assertEquals(STATE_STARTED, player.getState());
        assertEquals(3000, player.getComponentPosition());

        // title:info for a different title id pauses playback.
        send("title:info", ",'id':'t2','title':'Other','format':'audiobook','cover':'c2'");
        assertEquals(STATE_PAUSED, player.getState());
    }

    @Test
    public void notificationShowsTitleAndChapterAndItsDismissStops() throws Exception {
        open();
        audio("play", "");
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The title comes from the openbook, and the text is the table-of-contents title of the
        // part being played (P1 is One).
        assertEquals("Tale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("One", n.extras.getString(Notification.EXTRA_TEXT));
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Activity_Main.class.getName(), content.getComponent().getClassName());
        assertTrue(content.hasExtra("notification"));
        // Dismissing the notification fires its delete intent, which stops the player.
        n.deleteIntent.send();
        Harness.settle();
        assertEquals(STATE_STOPPED, player.getState());
    }

    @Test
    public void stopSavesPositionAndResumptionPreparesIt() throws Exception {
        open();
        audio("play", "");
        // Seeking to 2000 in P2 and playing 1000 more means the stop saves P2 at 3000.
        audio("seek", ",'href':'P2.mp3','position':2000");
        until(() -> player.getState() == STATE_STARTED && "P2.mp3".equals(player.getMediaName()));
        advance(1000);
        audio("stop", "");
        assertEquals(STATE_STOPPED, player.getState());

        titles(playable("t1", "Tale", "Ann", 1));
        // Resumption needs the playable list sent just before; it returns one item for t1 and
        // prepares the player at the saved part and position.
        SettableFuture<Object> future = service.onPlaybackResumption(service.getSession());
        List<MediaItem> items = ((MediaSession.MediaItemsWithStartPosition) future.get(5, TimeUnit.SECONDS)).mediaItems;
        assertEquals(1, items.size());
        assertEquals("RESUME|0|t1", items.get(0).mediaId);
        until(() -> player.getState() == STATE_PREPARED);
        assertEquals("P2.mp3", player.getMediaName());
        assertEquals(3000, player.getComponentPosition());

        // An empty title:info, with the session's title id set to the unknown "zz", leaves nothing
        // to resume, so the future is cancelled and get throws CancellationException.
        send("title:info", "");
        Bundle extras = new Bundle();
        extras.putString(NautilusMediaLibraryService.titleIdKey, "zz");
        service.getSession().setSessionExtras(extras);
        try {
            service.onPlaybackResumption(service.getSession()).get(5, TimeUnit.SECONDS);
            fail("nothing to resume");
        } catch (CancellationException expected) { }
    }

    @Test
    public void browseTreeWaitsForTitlesSortsAndLooksUpItems() throws Exception {
        send("title:info", ",'id':'t1','title':'Tale','creator':'Ann','format':'audiobook'");
        SettableFuture<Object> root = service.onGetChildren(NautilusMediaLibraryService.ROOT_ID);
        // The root's children wait for the title list, so the future is still open until
        // title:list:playable arrives.
        assertFalse(root.isDone());
        titles(playable("t1", "Tale", "Ann", 1000) + "," + playable("t2", "Other", "Bob", 2000));
        List<?> top = (List<?>) root.get(5, TimeUnit.SECONDS);
        // Titles are sorted by accessTime with the larger first, so t2 (2000) comes before t1
        // (1000).
        assertEquals("RESUME|0|t2", ((MediaItem) top.get(0)).mediaId);
        assertEquals("RESUME|0|t1", ((MediaItem) top.get(1)).mediaId);

        // A title's children are its table-of-contents chapters, and index 1 is the second, Two.
        List<?> nav = (List<?>) service.onGetChildren("RESUME|0|t1").get();
        assertEquals(2, nav.size());
        assertEquals("Two", ((MediaItem) nav.get(1)).mediaMetadata.title);
        MediaItem chapter = (MediaItem) service.onGetItem("CHAPTER|1|t1").get();
        assertEquals("CHAPTER|1|t1", chapter.mediaId);
        // An unknown title id yields null rather than an item.
        assertNull(service.onGetItem("RESUME|0|zz").get());

        // Chapter 1 maps to P2; once t1 plays, it comes first in the root again even though its
        // accessTime is lower.
        player.setMediaItem(chapter);
        player.prepare();
        until(() -> player.getState() == STATE_STARTED && "P2.mp3".equals(player.getMediaName()));
        assertEquals("RESUME|0|t1", ((MediaItem) ((List<?>) service.onGetChildren(NautilusMediaLibraryService.ROOT_ID).get()).get(0)).mediaId);
    }

    @Test
    public void downloadedTitlePlaysOffline() throws Exception {
        download(base + "openbook.json", base + "P1.mp3", base + "P2.mp3");
        served.clear();
        // With the server emptied and no active network, open() and play must read the openbook
        // and the parts from the offline store.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        open();
        audio("play", "");
        advance(1000);
        assertEquals(STATE_STARTED, player.getState());
        assertEquals(1000, player.getComponentPosition());
    }

    @Test
    public void playFromSearchStartsMatchingTitleAtRemotePosition() throws Exception {
        // The remote position names spine index 1 (P2) at 4000 ms, with a timestamp in seconds
        // taken from the current time.
        served.put("/b/_d/possession", json("{'position':{'spinePosition':1,'componentMilliseconds':4000,'timestamp':"
                + System.currentTimeMillis() / 1000 + "}}").getBytes());
        titles(playable("t2", "Other", "Bob", 2000) + "," + playable("t1", "Tale", "Ann", 1000));
        // The query "ann" matches t1's creator "Ann" even though the case differs, although t2 is
        // listed first.
        main.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "ann"));
        until(() -> player.getState() == STATE_STARTED);
        assertEquals("t1", app.currentTitle.titleId);
        assertEquals("P2.mp3", player.getMediaName());
        assertEquals(4000, player.getComponentPosition());
    }
}
