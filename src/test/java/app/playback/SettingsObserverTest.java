/*
 * Checks that a change notification for the speaker music volume setting makes the app send an
 * audioproxy:configure message to the bifocal page. The message carries the stream volume as a
 * fraction of its maximum and a playback rate of 1, and an unrelated setting sends no such
 * message.
 */
package app.playback;

import static org.junit.Assert.*;

import android.media.AudioManager;
import android.provider.Settings;

import com.brivavan.mobile.android.nautilus.Harness;
import com.brivavan.mobile.android.nautilus.HostedApp;
import com.brivavan.mobile.android.nautilus.NautilusApp;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class, shadows = Harness.RecordingWebView.class)
public class SettingsObserverTest {
    /**
     * The default EventBus is process-wide, so the app instance is unregistered to keep it from
     * receiving events in later tests.
     */
    @After
    public void down() { EventBus.getDefault().unregister(NautilusApp.getInstance()); }

    @Test
    public void volumeChangeConfiguresBifocalAudio() throws Exception {
        NautilusApp app = NautilusApp.getInstance();
        app.showWebViews();
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Harness.settle();
        // Discards the scripts recorded so far, so only those caused by the notification below are
        // inspected.
        Harness.takeScripts();
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        Harness.settle();
        JSONObject configure = Harness.lastMessage("bifocal", "audioproxy:configure");
        // For example, with a maximum of 15, a volume of 3 gives 0.2.
        assertEquals(3.0 / max, configure.getDouble("volume"), 1e-6);
        assertEquals(1.0, configure.getDouble("playbackRate"), 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("screen_brightness"), null);
        Harness.settle();
        assertNull(Harness.lastMessage("bifocal", "audioproxy:configure"));
    }
}
