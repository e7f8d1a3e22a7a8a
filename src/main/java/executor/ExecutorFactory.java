/*
 * Wraps a delegate executor in a SerialExecutor, returned as a plain Executor.
 */
package executor;

import java.util.concurrent.Executor;

public abstract class ExecutorFactory {
    public static Executor serialExecutor(Executor delegate) {
        return new SerialExecutor(delegate);
    }
}
