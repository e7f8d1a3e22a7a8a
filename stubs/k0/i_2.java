// Stand-in for the minified media3 LoadErrorHandlingPolicy (k0.i_2).
package k0;

public interface i_2 {
}
