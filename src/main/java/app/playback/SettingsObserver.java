/*
 * Reacts to changes reported for observed settings URIs by forwarding them to the client bridge. A
 * URI whose text contains "volume" triggers audio reconfiguration, and the display-inversion
 * accessibility setting triggers a "platform:traits" message addressed to the shell.
 */
package app.playback;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.Locale;

import org.json.JSONObject;

/**
 * OBJECT: Inspects system settings for changes which may impact the JS UI
 * 
 */
public class SettingsObserver extends ContentObserver
{
    /** reference to the application singleton */
    NautilusApp app;

    /** Constructs a content observer */
    public SettingsObserver( NautilusApp app, Handler handler )
    {
        super( handler );
        this.app = app;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange( boolean selfChange, Uri uri )
    {
        super.onChange( selfChange, uri );

        // Lowercasing with Locale.US keeps the substring tests independent of the device locale.
        String path = uri.toString().toLowerCase( Locale.US );
        // The volume test runs first, so a URI matching both substrings only reconfigures audio.
        if ( path.contains( "volume" ) )
        {
            app.clientBridge.configureAudio();
        }
        else if ( path.contains( "accessibility_display_inversion_enabled" ) )
        {
            // Any failure while building or sending the message is caught and ignored, so onChange
            // returns normally.
            try
            {
                JSONObject data = new JSONObject();
                data.accumulate( "name", "platform:traits" );
                data.accumulate( "dest", "shell" );
                app.clientBridge.sendMessage( data );
            }
            catch ( Throwable t )
            {
            }
        }
    }
}
