/*
 * Closes a stream or disconnects an HTTP connection from cleanup code; a null argument does
 * nothing, and any Throwable from the call, unchecked ones included, is swallowed.
 */
package app.bridge;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * Null-safe helpers for finally blocks; failures are ignored.
 */
public abstract class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }
}
