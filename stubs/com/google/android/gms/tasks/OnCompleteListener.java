// Stand-in for com.google.android.gms.tasks.OnCompleteListener: called with a Task once it has its outcome.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
