/*
 * Checked error type that carries only a message and extends Throwable directly.
 */
package app.bridge;

public class ConfigException extends Throwable {
    public ConfigException(String message) {
        super(message);
    }
}
