// Stand-in for media3's Consumer (minified W.h_2): takes one value.
package W;

public interface h_2 {
    void a(Object value);
}
