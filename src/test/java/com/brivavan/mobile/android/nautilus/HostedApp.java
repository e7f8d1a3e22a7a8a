package com.brivavan.mobile.android.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The real NautilusApp as the system hosts it: binding the media service hands back the service's own binder, as
 * Android does (Robolectric alone answers a bind with a null binder).
 */
public class HostedApp extends NautilusApp {
    @Override
    public void onCreate() {
        ServiceController<NautilusMediaLibraryService> service = Robolectric.buildService(NautilusMediaLibraryService.class);
        IBinder binder = service.get().onBind(new Intent(this, NautilusMediaLibraryService.class));
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, NautilusMediaLibraryService.class), binder);
        super.onCreate();
        service.create();
    }
}
