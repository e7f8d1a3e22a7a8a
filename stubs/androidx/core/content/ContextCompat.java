// Stand-in for androidx.core.content.ContextCompat: receiver registration with export flags and permission
// checks, answered by the context.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33)
            return context.registerReceiver(receiver, filter, flags);
        // Flags are ignored below API 33; androidx then guards not-exported receivers with an
        // app-only permission.
        return context.registerReceiver(receiver, filter);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
