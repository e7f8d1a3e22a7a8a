package app.inject;

import providers.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ProviderSet implements Provider {
    private volatile Set<Object> resolved = null;
    private volatile Set<Provider> providers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    ProviderSet(Collection<Provider> providers) {
        this.providers.addAll(providers);
    }

    static ProviderSet fromProviders(Collection<Provider> providers) {
        // The cast requires a Set; any other Collection throws ClassCastException.
        return new ProviderSet((Set<Provider>) providers);
    }

    /**
     * Runs only from get(). The set is filled before it is assigned, so no other thread sees it
     * half-filled. Equal values from different providers collapse into one element.
     */
    private synchronized void resolve() {
        Set<Object> values = Collections.newSetFromMap(new ConcurrentHashMap<>());
        for (Provider provider : providers) {
            values.add(provider.get());
        }
        resolved = values;
        // From here on, addProvider() resolves new providers immediately instead of collecting
        // them.
        providers = null;

    }

    synchronized void addProvider(Provider newProvider) {
        // Before the first get(), providers are only collected. After it, each new one is resolved
        // straight into the set.
        if (this.resolved == null) {
            this.providers.add(newProvider);
        } else {
            resolved.add(newProvider.get());
        }
    }

    @Override
    public Set<Object> get() {
        if (resolved == null) { // read volatile
            synchronized (this) {
                if (resolved == null) { // check again after acquiring lock
                    resolve();
                }
            }
        }
        // A read-only view, so values added later by addProvider() still show through it.
        return Collections.unmodifiableSet(resolved);
    }
}
