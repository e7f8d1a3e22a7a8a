// Stand-in for the minified media3 PlaybackException (T.H_2): a message, a cause and an error code.
package T;

public class H_2 extends Exception {
    public final int errorCode;

    public H_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
