// Stand-in for the Play services Task (com.google.android.gms.tasks.Task): the outcome of an asynchronous
// call, a result or an Exception. The stand-ins that hand one out know the outcome when they do; complete,
// success and failure listeners are called with it on the main thread (the Activity-scoped forms alike).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final TResult result;
    protected final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    protected static void onMainThread(Runnable listenerCall) {
        MAIN.post(listenerCall);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        onMainThread(() -> listener.onComplete(this));
        return this;
    }

    public TResult getResult() {
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null)
            onMainThread(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null)
            onMainThread(() -> listener.onFailure(exception));
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
