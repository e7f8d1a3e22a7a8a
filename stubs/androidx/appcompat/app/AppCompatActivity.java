// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity whose action bar can be a
// Toolbar of its layout (setSupportActionBar, getSupportActionBar).
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return (bar == null) ? null : new ActionBar(bar);
    }
}
