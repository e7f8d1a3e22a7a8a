/*
 * Tests the home-screen widget and the cover-image content provider against the audiobook that
 * AudioFixture serves. The WidgetHost shadow turns a provider-wide update into per-widget updates,
 * so getViewFor shows what the app last pushed. The first test checks the widget with no title
 * open, after open() and after taps on its play/pause button, and it fetches the views again after
 * each change. The second test reads covers through the content resolver for a served PNG, a null
 * URL and a URL that answers 404, and then reads one again after the PNG has been downloaded and
 * the server emptied.
 */
package com.brivavan.mobile.android.nautilus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.bridge.BitmapLoader;
import app.playback.PlayerState;

import com.brivavan.mobile.android.nautilus.audio.AudioFixture;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * WidgetHost is added beside the recording web view so that updates the app sends by provider
 * ComponentName reach the widget created here.
 */
@Config(shadows = {Harness.RecordingWebView.class, WidgetCoverTest.WidgetHost.class})
public class WidgetCoverTest extends AudioFixture {

    /** The widget host applies an update for a provider to each of its widgets, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider and hands the same RemoteViews to the
            // id-based overload.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void widgetShowsTitleAndItsButtonsDriveThePlayer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates exactly one widget for the app's provider with the widget layout, so element 0
        // is its only id.
        int id = widgets.createWidgets(NautilusAppWidgetProvider.class, R.layout.nautilus_appwidget, 1)[0];
        View view = widgets.getViewFor(id);
        // With no title open, the text is the "read" string and the audio controls are hidden.
        assertEquals(app.getString(R.string.ui_string_read), ((TextView) view.findViewById(R.id.widget_textview)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.audio_controls).getVisibility());

        open();
        // settle lets the app push the widget update that follows open() before the views are read
        // again.
        Harness.settle();
        view = widgets.getViewFor(id);
        // The text joins the title and the creator from the title:info message in open() with " -
        // ".
        assertEquals("Tale - Ann", ((TextView) view.findViewById(R.id.widget_textview)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.audio_controls).getVisibility());
        // While the player is only prepared, the next button is dimmed to alpha 80; once playback
        // starts it is back to 255.
        assertEquals(80, ((ImageView) view.findViewById(R.id.btn_next)).getImageAlpha());
        view.findViewById(R.id.appwidget_image).performClick();
        // Tapping the cover starts an activity whose "widget" extra is the string "true", and the
        // app-level shadow records it.
        assertEquals("true", shadowOf(app).getNextStartedActivity().getStringExtra("widget"));

        // The same button toggles playback: this first tap starts the player, and the tap further
        // down pauses it.
        view.findViewById(R.id.btn_play_pause).performClick();
        Harness.settle();
        assertEquals(PlayerState.STATE_STARTED, player.getState());
        // The views are fetched again because an update replaces the views held for the id.
        view = widgets.getViewFor(id);
        assertEquals(255, ((ImageView) view.findViewById(R.id.btn_next)).getImageAlpha());
        view.findViewById(R.id.btn_play_pause).performClick();
        Harness.settle();
        assertEquals(PlayerState.STATE_PAUSED, player.getState());
    }

    @Test
    public void coverProviderGivesFetchedImageOrPlaceholder() throws Exception {
        // A 40 by 60 solid red PNG is served at /cover.png, outside the book's /b/ path.
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        served.put("/cover.png", png.toByteArray());
        String url = base.replace("/b/", "/cover.png");

        Bitmap cover = cover(url);
        // The provider returns 500 by 500 whatever the source size, so the centre pixel (250, 250)
        // is sampled.
        assertEquals(500, cover.getWidth());
        assertEquals(500, cover.getHeight());
        assertEquals(Color.RED, cover.getPixel(250, 250));

        // A null URL and a URL the server answers with 404 ("/gone.png") both give the same
        // placeholder, and it is not red at the centre.
        Bitmap placeholder = cover(null);
        assertNotEquals(Color.RED, placeholder.getPixel(250, 250));
        assertTrue(placeholder.sameAs(cover(url.replace("cover", "gone"))));

        // Once the roster download completes and the server is emptied, red can only come from the
        // offline copy.
        download(url);
        served.clear();
        assertEquals(Color.RED, cover(url).getPixel(250, 250));
    }

    private Bitmap cover(String url) throws Exception {
        // Runs on a pool thread and waits at most 10 seconds, so a read that never ends fails with
        // a TimeoutException.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                    app.getContentResolver().openFileDescriptor(BitmapLoader.buildResourceUri(url), "r"))) {
                // Waits up to 5 seconds for each of the provider's copy threads to end, so
                // decoding reads a stream that has been fully written.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof ImageContentProvider.StreamCopyThread) t.join(5000);
                }
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so they are wrapped, and get()
                // rethrows them wrapped in an ExecutionException.
                throw new RuntimeException(e);
            }
        }).get(10, TimeUnit.SECONDS);
    }
}
