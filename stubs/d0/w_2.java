// Stand-in for the minified media3 DrmSessionManagerProvider (d0.w_2).
package d0;

public interface w_2 {
}
