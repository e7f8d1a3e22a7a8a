package executor;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order they were submitted, on the delegate executor.
 */
final class SerialExecutor implements Executor {
    private final Executor sequential;

    SerialExecutor(Executor delegate) {
        this.sequential = MoreExecutors.newSequentialExecutor(delegate);
    }

    @Override
    public void execute(Runnable task) {
        sequential.execute(task);
    }
}
