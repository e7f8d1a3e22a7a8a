// Stand-in for androidx.fragment.app.FragmentActivity: an Activity that hosts fragments. Its layout inflater
// creates the fragments of <fragment> tags, and it hands its lifecycle and saved state on to its fragments.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class FragmentActivity extends Activity {

    private final FragmentManager fragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments.restore(getLastNonConfigurationInstance());
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name))
            return super.onCreateView(parent, name, context, attrs);
        return fragments.inflate(parent, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatchStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.dispatchStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment state is kept only in the fragment objects and is not written to outState,
        // unlike androidx, so it does not survive process death.
        fragments.dispatchSave();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return fragments.retain();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchDestroy();
    }
}
