// Stand-in for Picasso (com.squareup.picasso.Picasso): get() gives the shared instance and load()
// a RequestCreator that fetches and decodes the image; LoadedFrom says where an image came from.
package com.squareup.picasso;

import android.app.Application;
import android.content.Context;

public class Picasso {
    private static volatile Picasso singleton;

    final Context context;

    Picasso(Context context) { this.context = context; }

    public static Picasso get() {
        if (singleton == null) {
            synchronized (Picasso.class) {
                if (singleton == null) {
                    singleton = new Picasso(currentApplication());
                }
            }
        }
        return singleton;
    }

    public RequestCreator load(String path) { return new RequestCreator(this, path); }

    // The application context, as the library's own start-up provider would hand it over.
    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable ex) {
            return null;
        }
    }

    public enum LoadedFrom {
        DISK
    }
}
