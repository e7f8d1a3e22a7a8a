package executor;

import java.util.concurrent.Executor;

public abstract class ExecutorFactory {
    public static Executor serialExecutor(Executor log) {
        return new SerialExecutor(log);
    }
}
