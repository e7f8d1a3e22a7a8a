// Stand-in for androidx.fragment.app.Fragment: a piece of an activity whose view comes from onCreateView and
// which follows its activity's lifecycle.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    FragmentActivity activity;
    int id;
    String tag;
    boolean added;
    boolean hidden;
    boolean retained;
    boolean viewCreated;
    View view;
    Bundle savedState;

    public Fragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    // called when a transaction hides or shows the fragment
    public void onHiddenChanged(boolean hidden) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final String getString(int resId) {
        return activity.getString(resId);
    }

    // the id of the <fragment> tag or of the container it was added to
    public final int getId() {
        return id;
    }

    // the instance outlives its activity's recreation
    public void setRetainInstance(boolean retain) {
        retained = retain;
    }

    public final boolean isVisible() {
        return added && !hidden && view != null && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    public final boolean isHidden() {
        return hidden;
    }
}
