/*
 * Rebuilds the home-screen widget from the app's current title and session and pushes the result
 * to every instance of this provider. updateWidget chooses between a placeholder tile and a title
 * view. The title view shows title and creator text, the cover loaded from a URI, a sample banner,
 * and media controls for audiobooks. The media buttons send key events to
 * BroadcastReceiver_MediaButton through PendingIntents that use separate request codes. onUpdate
 * and onReceive both trigger the same full rebuild, and errors are logged rather than thrown.
 */
package com.brivavan.mobile.android.nautilus;

import app.reading.BookSession;

import app.bridge.AppLog;
import app.bridge.Flags;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.brivavan.mobile.android.nautilus.audio.BroadcastReceiver_MediaButton;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

public class NautilusAppWidgetProvider extends AppWidgetProvider {
    private void updateWidget(Context context) {
        try {
            NautilusApp nautilusApp = NautilusApp.getInstance();

            RemoteViews widget = new RemoteViews(nautilusApp.getPackageName(), R.layout.nautilus_appwidget);
            TitleMetadata currentTitle = nautilusApp.currentTitle;

            // Placeholder rules: a null title gives the placeholder, a title with an expired
            // session gives the placeholder, and a title with no session still shows the title
            // view.
            boolean isPlaceholder = false;

            if (currentTitle == null)
                isPlaceholder = true;
            else {
                BookSession bookSession = nautilusApp.currentSession;
                if (bookSession != null)
                    isPlaceholder = bookSession.isExpired();
            }

            Intent mainIntent = new Intent(nautilusApp, Activity_Main.class);
            mainIntent.setAction(Intent.ACTION_VIEW);

            // The "widget" extra is added only when a real title is shown, so placeholder taps
            // open the activity without it.
            if (!isPlaceholder)
                mainIntent.putExtra("widget", "true");

            // Request codes 1 to 4 are distinct because PendingIntents that differ only in extras
            // would otherwise be treated as the same intent; the three media intents share an
            // action and a component.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 1, mainIntent, Flags.getPendingIntentFlags());

            widget.setOnClickPendingIntent(R.id.appwidget_image, pendingMainIntent);
            widget.setOnClickPendingIntent(R.id.widget_textview, pendingMainIntent);

            if (isPlaceholder) {
                widget.setImageViewResource(R.id.appwidget_image, R.drawable.drawable_nautilus_widget_tile);

                widget.setViewVisibility(R.id.audio_controls, View.GONE);

                widget.setTextViewText(R.id.widget_textview, nautilusApp.getString(R.string.ui_string_read));

                widget.setViewVisibility(R.id.sample_banner, View.GONE);
                widget.setOnClickPendingIntent(R.id.widget_textview, pendingMainIntent);
                widget.setInt(R.id.widget_textview, "setMaxLines", 3);
            }
            else
            {
                boolean isAudioBook = currentTitle.isAudiobook();

                widget.setViewVisibility(R.id.audio_controls, isAudioBook ? View.VISIBLE : View.GONE);
                // Audiobooks get a single line of text while the controls are visible, and other
                // titles get up to three lines.
                widget.setInt(R.id.widget_textview, "setMaxLines", isAudioBook ? 1 : 3);

                if(isAudioBook) {
                    Intent intent = new Intent(context, BroadcastReceiver_MediaButton.class);
                    intent.setAction("com.brivavan.mobile.android.dewey.action_media_button");

                    // The key code reflects playback at build time: pause while playing and play
                    // otherwise. The widget must be rebuilt after playback changes for the button
                    // to toggle correctly.
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, nautilusApp.isMediaPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY);
                    // Every key event built here carries this same source value.
                    keyEvent.setSource(99885533);
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

                    PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, 2, intent, Flags.getPendingIntentFlags());
                    widget.setOnClickPendingIntent(R.id.btn_play_pause, pendingButtonIntent);

                    widget.setImageViewResource(R.id.btn_play_pause, nautilusApp.isMediaPlaying() ? R.drawable.btn_pause : R.drawable.btn_play);

                    // Previous and next are clickable only while media is playing; otherwise their
                    // clicks are cleared and they are dimmed to alpha 80 out of 255.
                    if (nautilusApp.isMediaPlaying()) {
                        Intent rewindIntent = new Intent(context, BroadcastReceiver_MediaButton.class);
                        rewindIntent.setAction("com.brivavan.mobile.android.dewey.action_media_button");

                        KeyEvent rewindKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        rewindKeyEvent.setSource(99885533);
                        rewindIntent.putExtra(Intent.EXTRA_KEY_EVENT, rewindKeyEvent);

                        PendingIntent pendingRewindIntent = PendingIntent.getBroadcast(context, 3, rewindIntent, Flags.getPendingIntentFlags());
                        widget.setOnClickPendingIntent(R.id.btn_previous, pendingRewindIntent);
                        widget.setInt(R.id.btn_previous, "setAlpha", 255);

                        Intent ffIntent = new Intent(context, BroadcastReceiver_MediaButton.class);
                        ffIntent.setAction("com.brivavan.mobile.android.dewey.action_media_button");

                        KeyEvent ffKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                        ffKeyEvent.setSource(99885533);
                        ffIntent.putExtra(Intent.EXTRA_KEY_EVENT, ffKeyEvent);

                        PendingIntent pendingFfIntent = PendingIntent.getBroadcast(context, 4, ffIntent, Flags.getPendingIntentFlags());
                        widget.setOnClickPendingIntent(R.id.btn_next, pendingFfIntent);
                        widget.setInt(R.id.btn_next, "setAlpha", 255);
                    } else {
                        widget.setOnClickPendingIntent(R.id.btn_previous, null);
                        widget.setInt(R.id.btn_previous, "setAlpha", 80);

                        widget.setOnClickPendingIntent(R.id.btn_next, null);
                        widget.setInt(R.id.btn_next, "setAlpha", 80);
                    }
                }

                String widgetString;

                if (isAudioBook) {
                    BookSession bookSession = nautilusApp.currentSession;
                    // An audiobook with no session or an unavailable one shows the unavailable
                    // text and logs the session state for diagnosis.
                    if (bookSession == null || !bookSession.isAvailable()) {
                        widgetString = nautilusApp.getString(R.string.ui_string_widget_unavailable);
                        logWidgetFailure(nautilusApp);
                    } else {
                        // Example: title "Title A" and creator "Author B" give "Title A - Author
                        // B", and a null field is printed as "null".
                        widgetString = String.format("%s - %s", currentTitle.title, currentTitle.creator);
                    }
                } else {
                    widgetString = String.format("%s - %s", currentTitle.title, currentTitle.creator);
                }

                widget.setTextViewText(R.id.widget_textview, widgetString);

                try {
                    // A cover URI that cannot be set falls back to the same tile the placeholder
                    // mode uses.
                    widget.setImageViewUri(R.id.appwidget_image, currentTitle.getCoverUri());
                }
                catch (Throwable th) {
                    // fall back to the placeholder tile
                    AppLog.logError(10002, th);
                    widget.setImageViewResource(R.id.appwidget_image, R.drawable.drawable_nautilus_widget_tile);
                }

                widget.setViewVisibility(R.id.sample_banner, currentTitle.sample ? View.VISIBLE : View.GONE);
            }

            // The ComponentName covers this provider class, so all of its widget instances receive
            // the same views in one call.
            ComponentName name  = new ComponentName(NautilusApp.getInstance(), NautilusAppWidgetProvider.class);

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(NautilusApp.getInstance());
            widgetManager.updateAppWidget(name, widget);
        }
        catch(Throwable th) {
            AppLog.logError(10001, th);
        }
    }

    /**
     * Records why an audiobook cannot be opened: with no session, the format is logged as "null"
     * and every other session flag as false.
     */
    private void logWidgetFailure(NautilusApp nautilusApp) {
        try {
            BookSession bookSession = nautilusApp.currentSession;
            Boolean isUrlNull = bookSession == null || bookSession.getBaseUrl() == null;
            String format = bookSession == null ? "null" : bookSession.renditionFormat;
            Boolean expired = bookSession != null && bookSession.isExpired();
            Boolean downloaded = bookSession != null && bookSession.isFromCache();

            // The first value repeats the null-session check so the log states it directly next to
            // the other flags.
            AppLog.log(10003, String.format("Widget title can't be opened. openbook null: %s, url null: %s, format: %s, expired: %s, downloaded: %s, hasConnection: %s",
                    nautilusApp.currentSession == null,
                    isUrlNull,
                    format,
                    expired,
                    downloaded,
                    nautilusApp.isNetworkConnected()));
        } catch(Throwable t) {
            AppLog.logError(10004, t);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rebuilds from app state, so the appWidgetIds passed in do not matter.
        updateWidget(context);
    }

    /**
     * Does not call super, so the base class's per-action dispatch is skipped and any intent
     * delivered here triggers a full rebuild.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        updateWidget(context);
    }
}
