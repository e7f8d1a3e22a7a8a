// Stand-in for androidx.fragment.app.FragmentManager: keeps an activity's fragments, puts their views in their
// containers, carries out committed transactions and moves the fragments through the activity's lifecycle.
package androidx.fragment.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    static final int CREATED = 0, STARTED = 1, RESUMED = 2;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = CREATED;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /**
     * Returns nothing here; androidx returns whether any transaction ran.
     */
    public void executePendingTransactions() {
        while (!pending.isEmpty()) {
            FragmentTransaction transaction = pending.remove(0);
            for (FragmentTransaction.Op op : transaction.ops)
                execute(op);
        }
    }

    public Fragment findFragmentById(int id) {
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (fragments.get(i).id == id)
                return fragments.get(i);
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (tag != null && tag.equals(fragments.get(i).tag))
                return fragments.get(i);
        return null;
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        handler.post(this::executePendingTransactions);
    }

    private void execute(FragmentTransaction.Op op) {
        Fragment f = op.fragment;
        switch (op.cmd) {
            case FragmentTransaction.ADD:
                f.id = op.containerId;
                f.tag = op.tag;
                fragments.remove(f);
                fragments.add(f);
                createView(f, activity.findViewById(op.containerId), true);
                if (f.view != null && !f.hidden)
                    animate(f.view, op.enterAnim, null);
                break;
            case FragmentTransaction.HIDE:
                if (!f.hidden) {
                    f.hidden = true;
                    if (f.view != null)
                        animate(f.view, op.exitAnim, () -> {
                            if (f.hidden)
                                f.view.setVisibility(View.GONE);
                        });
                    f.onHiddenChanged(true);
                }
                break;
            case FragmentTransaction.SHOW:
                if (f.hidden) {
                    f.hidden = false;
                    if (f.view != null) {
                        f.view.setVisibility(View.VISIBLE);
                        animate(f.view, op.enterAnim, null);
                    }
                    f.onHiddenChanged(false);
                }
                break;
        }
    }

    /**
     * A view-animation resource makes loadAnimator throw and counts as no animation, where
     * androidx plays both Animation and Animator resources.
     */
    private void animate(View view, int animRes, Runnable end) {
        Animator animator = null;
        if (animRes != 0) {
            try {
                animator = AnimatorInflater.loadAnimator(activity, animRes);
            } catch (RuntimeException notAnAnimator) {
                animator = null;
            }
        }
        if (animator == null) {
            if (end != null)
                end.run();
            return;
        }
        animator.setTarget(view);
        if (end != null)
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
        animator.start();
    }

    // Makes the fragment's view through its onCreateView and, when asked, puts it in the container; then brings the
    // fragment to the activity's current state.
    private void createView(Fragment f, View container, boolean addToContainer) {
        ViewGroup parent = (container instanceof ViewGroup) ? (ViewGroup) container : null;
        f.activity = activity;
        f.added = true;
        f.view = f.onCreateView(activity.getLayoutInflater(), parent, f.savedState);
        f.viewCreated = true;
        if (f.view != null) {
            if (f.hidden)
                f.view.setVisibility(View.GONE);
            if (addToContainer && parent != null)
                parent.addView(f.view);
        }
        f.onViewStateRestored(f.savedState);
        f.savedState = null;
        if (state >= STARTED)
            f.onStart();
        if (state >= RESUMED)
            f.onResume();
    }

    // A <fragment android:name=... android:id=...> tag of an inflated layout: the fragment (a retained one
    // from before a recreation, or a new instance) makes its view, which the inflater puts in the parent.
    View inflate(View parent, AttributeSet attrs) {
        String className = attrs.getAttributeValue(ANDROID_NS, "name");
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        String tag = attrs.getAttributeValue(ANDROID_NS, "tag");
        // Without an id, only the tag is looked up; androidx also tries the tag when the id finds
        // nothing, then the container's id.
        Fragment f = (id != View.NO_ID) ? findFragmentById(id) : findFragmentByTag(tag);
        if (f == null) {
            try {
                // Only android:name is read; androidx also accepts the class attribute for the
                // fragment's class name.
                f = (Fragment) Class.forName(className, true, activity.getClassLoader()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot instantiate fragment " + className, e);
            }
            fragments.add(f);
        }
        f.id = id;
        f.tag = tag;
        createView(f, parent, false);
        if (f.view != null && id != View.NO_ID)
            f.view.setId(id);
        return f.view;
    }

    // Retained fragments handed over from the activity instance before a recreation.
    void restore(Object retained) {
        if (retained instanceof List)
            for (Object f : (List<?>) retained)
                fragments.add((Fragment) f);
    }

    /**
     * Only retained fragments cross a recreation here; androidx also restores non-retained added
     * fragments from saved state as new instances.
     */
    List<Fragment> retain() {
        List<Fragment> retained = new ArrayList<>();
        for (Fragment f : fragments)
            if (f.retained)
                retained.add(f);
        return retained;
    }

    void dispatchStart() {
        if (state == STARTED)
            return;
        state = STARTED;
        for (Fragment f : new ArrayList<>(fragments)) {
            if (!f.viewCreated)
                createView(f, activity.findViewById(f.id), true);
            else
                f.onStart();
        }
    }

    void dispatchResume() {
        if (state == RESUMED)
            return;
        state = RESUMED;
        for (Fragment f : new ArrayList<>(fragments))
            f.onResume();
    }

    void dispatchPause() {
        state = STARTED;
        for (Fragment f : new ArrayList<>(fragments))
            f.onPause();
    }

    void dispatchStop() {
        state = CREATED;
        for (Fragment f : new ArrayList<>(fragments))
            f.onStop();
    }

    void dispatchSave() {
        for (Fragment f : new ArrayList<>(fragments)) {
            Bundle outState = new Bundle();
            f.onSaveInstanceState(outState);
            f.savedState = outState;
        }
    }

    void dispatchDestroy() {
        for (Fragment f : new ArrayList<>(fragments)) {
            if (f.viewCreated)
                f.onDestroyView();
            if (f.view != null && f.view.getParent() instanceof ViewGroup)
                ((ViewGroup) f.view.getParent()).removeView(f.view);
            f.view = null;
            f.viewCreated = false;
            f.activity = null;
        }
        fragments.clear();
        pending.clear();
    }
}
