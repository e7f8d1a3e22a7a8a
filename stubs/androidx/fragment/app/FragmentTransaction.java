// Stand-in for androidx.fragment.app.FragmentTransaction (add b, hide l, show q, setCustomAnimations n,
// commit f): a list of operations that the FragmentManager carries out after commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    static final int ADD = 1, HIDE = 2, SHOW = 3;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;
        final String tag;
        final int enterAnim;
        final int exitAnim;

        Op(int cmd, Fragment fragment, int containerId, String tag, int enterAnim, int exitAnim) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }
    }

    private final FragmentManager manager;
    final List<Op> ops = new ArrayList<>();
    private int enterAnim;
    private int exitAnim;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    // add
    public FragmentTransaction b(int containerViewId, Fragment fragment, String tag) {
        ops.add(new Op(ADD, fragment, containerViewId, tag, enterAnim, exitAnim));
        return this;
    }

    // hide
    public FragmentTransaction l(Fragment fragment) {
        ops.add(new Op(HIDE, fragment, 0, null, enterAnim, exitAnim));
        return this;
    }

    // show
    public FragmentTransaction q(Fragment fragment) {
        ops.add(new Op(SHOW, fragment, 0, null, enterAnim, exitAnim));
        return this;
    }

    // setCustomAnimations: animator resources for the operations that follow
    public FragmentTransaction n(int enter, int exit) {
        enterAnim = enter;
        exitAnim = exit;
        return this;
    }

    // commit: queued, carried out on the main thread (or at once by FragmentManager.d0)
    public void f() {
        manager.enqueue(this);
    }
}
