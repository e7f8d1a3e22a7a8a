/*
 * Checked exception that carries only a message string.
 */
package app.bridge;

public class AppException extends Exception {
    public AppException(String msg) {
        super(msg);
    }
}
