// Stand-in for androidx.core.os.LocaleListCompat: a list of locales.
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public class LocaleListCompat {

    private final LocaleList locales;

    /**
     * Public here; androidx builds through wrap.
     */
    public LocaleListCompat(LocaleList locales) {
        this.locales = locales;
    }

    public Locale get(int index) {
        return locales.get(index);
    }
}
