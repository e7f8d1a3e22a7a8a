/*
 * Receives media-button broadcasts, takes the KeyEvent out of the intent and passes it to the
 * app's media service. When the service is not bound yet, the event is parked on the app instance
 * as pendingKeyEvent and binding is started instead. Before that, an eject key from an intent
 * carrying a "notification" extra is logged as a dismissed notification. Any exception is logged
 * under code 1087.
 */
package com.brivavan.mobile.android.nautilus.audio;

import app.bridge.AppLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brivavan.mobile.android.nautilus.NautilusApp;

public class BroadcastReceiver_MediaButton extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// handle hardware keypress and redirect to mediaService
    			if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
    				final KeyEvent keyEvent = intent.getParcelableExtra (Intent.EXTRA_KEY_EVENT);
				if (keyEvent != null) {
            				// cancel the broadcast
            				if (isOrderedBroadcast()) {
            				    // Aborting keeps lower-priority receivers from also acting on the
            				    // key; only ordered broadcasts can be aborted, hence the check.
            				    abortBroadcast();
            				}
            				
            				// Logging failures are swallowed here so they can never stop the key
            				// from being delivered below.
            				try {
            				    // report eject key events that come from the notification
        				    if (intent.hasExtra("notification")) {
        					    int keyCode = keyEvent.getKeyCode();
        					    if (keyCode == KeyEvent.KEYCODE_MEDIA_EJECT)
        						AppLog.logNotificationDismissed();
        				    }		
	            			} catch (Throwable t) { }
	
		            	    // if app not ready, trigger service bind
            		    	    if (NautilusApp.getInstance().mediaService == null) {
	                		// Only one event is held: a second press before binding completes
	                		// overwrites the first.
	                		NautilusApp.getInstance().pendingKeyEvent = keyEvent;
	                		NautilusApp.getInstance().bindMediaService();
            		    	    } else {
                			NautilusApp.getInstance().mediaService.onMediaKeyEvent(keyEvent);
            		    	    }
        		        }
        		}
        	} catch (Exception e) {
        		AppLog.logError(1087, e);
        	}
	}

}
