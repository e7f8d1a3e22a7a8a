/*
 * Wraps a Provider so that its get runs only once, using double-checked locking on value; after
 * that, the delegate reference is dropped.
 */
package app.inject;

import providers.Provider;

public class MemoizedProvider implements Provider {
    /**
     * A private sentinel marks the empty state, so a null result is cached as well. If
     * delegate.get() throws, the sentinel stays and the next call tries again.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value = UNINITIALIZED;
    private volatile Provider delegate;

    public MemoizedProvider(Provider delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get() {
        Object localValue = value;
        if (localValue == UNINITIALIZED) {
            synchronized (this) {
                localValue = value;
                if (localValue == UNINITIALIZED) {
                    value = localValue = delegate.get();
                    delegate = null;
                }
            }
        }
        return localValue;
    }
}
