// Stand-in for androidx.work.ListenableWorker: a unit of background work with its input data and its Result
// (success or failure).
package androidx.work;

import android.content.Context;

/**
 * Keeps only the input data; the context is dropped, where the library keeps it for
 * getApplicationContext.
 */
public abstract class ListenableWorker {

    private final WorkerParameters parameters;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        parameters = workerParams;
    }

    public final Data getInputData() {
        return parameters.inputData;
    }

    public static final class Result {

        private static final Result SUCCESS = new Result("success");
        private static final Result FAILURE = new Result("failure");

        private final String outcome;

        private Result(String outcome) {
            this.outcome = outcome;
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
            return FAILURE;
        }

        @Override
        public String toString() {
            return outcome;
        }
    }
}
