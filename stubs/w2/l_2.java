// Stand-in for the Play Task under the name the store review calls use (w2.l_2): addOnCompleteListener c,
// getResult m, isSuccessful q, on top of the Task stand-in.
package w2;

import tasks.Task;

public class l_2<TResult> extends Task<TResult> {

    public interface OnCompleteListener<TResult> {
        void onComplete(l_2<TResult> task);
    }

    public l_2(TResult result, Exception exception) {
        super(result, exception);
    }

    public l_2<TResult> c(OnCompleteListener<TResult> listener) {
        onMainThread(() -> listener.onComplete(this));
        return this;
    }

    public TResult m() {
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public boolean q() {
        return exception == null;
    }
}
