// Stand-in for the minified Guava SettableFuture (com.google.common.util.concurrent.w_2), not generic
// as the code uses it; it hands on to Guava's AbstractFuture.
package com.google.common.util.concurrent;

public final class w_2 extends AbstractFuture<Object> {
    // set
    public boolean D(Object value) { return set(value); }
}
