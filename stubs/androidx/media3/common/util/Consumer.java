// Stand-in for media3's androidx.media3.common.util.Consumer, not generic as the code uses it: takes
// one value.
package androidx.media3.common.util;

public interface Consumer {
    void accept(Object value);
}
