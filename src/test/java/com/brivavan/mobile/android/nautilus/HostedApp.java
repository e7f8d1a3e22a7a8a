package com.brivavan.mobile.android.nautilus;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Field;

import app.bridge.Preferences;

import com.brivavan.mobile.android.nautilus.audio.NautilusMediaLibraryService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The real NautilusApp as the system hosts it: binding the media service hands back the service's own binder, as
 * Android does (Robolectric alone answers a bind with a null binder), and each app starts as in a new process.
 */
public class HostedApp extends NautilusApp {
    @Override
    public void onCreate() {
        freshProcess();
        ServiceController<NautilusMediaLibraryService> service = Robolectric.buildService(NautilusMediaLibraryService.class);
        IBinder binder = service.get().onBind(new Intent(this, NautilusMediaLibraryService.class));
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, NautilusMediaLibraryService.class), binder);
        super.onCreate();
        service.create();
    }

    /**
     * Each app starts as in a new process: on an event bus of its own (the last test's app and activities stay off it)
     * and with its preferences read again from its own files.
     */
    private static void freshProcess() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field prefs = Preferences.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
