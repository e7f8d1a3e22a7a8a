// Stand-in for androidx.appcompat.app.ActionBar: hands the home/up display flags on to the platform action bar.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    // setDisplayHomeAsUpEnabled
    public void s(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    // setDisplayShowHomeEnabled
    public void t(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    // setHomeButtonEnabled
    public void u(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }
}
