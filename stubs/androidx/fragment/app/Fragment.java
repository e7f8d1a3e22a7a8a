// Stand-in for androidx.fragment.app.Fragment (members under the minified names the app's fragments use):
// a piece of an activity whose view comes from t0 and which follows its activity's lifecycle.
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

    // onCreateView
    public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onViewStateRestored
    public void P0(Bundle savedInstanceState) {
    }

    // onStart
    public void M0() {
    }

    // onResume
    public void K0() {
    }

    // onPause
    public void F0() {
    }

    // onStop
    public void N0() {
    }

    // called when a transaction hides or shows the fragment
    public void onHiddenChanged(boolean hidden) {
    }

    // onSaveInstanceState
    public void L0(Bundle outState) {
    }

    // onDestroyView
    public void w0() {
    }

    // getActivity
    public final FragmentActivity k() {
        return activity;
    }

    // getString
    public final String T(int resId) {
        return activity.getString(resId);
    }

    // getId: the id of the <fragment> tag or of the container it was added to
    public final int C() {
        return id;
    }

    // setRetainInstance: the instance outlives its activity's recreation
    public void B1(boolean retain) {
        retained = retain;
    }

    // isVisible
    public final boolean h0() {
        return added && !hidden && view != null && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    // isHidden
    public final boolean a0() {
        return hidden;
    }
}
