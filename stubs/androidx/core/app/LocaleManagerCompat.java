// Stand-in for androidx.core.app.LocaleManagerCompat: getSystemLocales, the locales of the system
// configuration (not the app's own).
package androidx.core.app;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.LocaleListCompat;

public class LocaleManagerCompat {

    public static LocaleListCompat getSystemLocales(Context context) {
        return new LocaleListCompat(Resources.getSystem().getConfiguration().getLocales());
    }
}
