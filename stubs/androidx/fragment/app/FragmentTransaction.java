// Stand-in for androidx.fragment.app.FragmentTransaction: a list of operations that the FragmentManager
// carries out after commit.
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

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(new Op(ADD, fragment, containerViewId, tag, enterAnim, exitAnim));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Op(HIDE, fragment, 0, null, enterAnim, exitAnim));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(SHOW, fragment, 0, null, enterAnim, exitAnim));
        return this;
    }

    // animator resources for the operations that follow
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        enterAnim = enter;
        exitAnim = exit;
        return this;
    }

    // queued, carried out on the main thread (or at once by FragmentManager.executePendingTransactions)
    public void commit() {
        // Unlike the AndroidX class, this commit returns no int and does not throw on a second
        // commit of the same transaction; it only hands the transaction to the manager.
        manager.enqueue(this);
    }
}
