/*
 * Declares opening a session from a URI and options; both nested types are empty.
 */
package app.loader;

public interface Loader {
    public interface Options {
    }

    public interface Session {
    }

    Session openSession(String uri, Options options);
}
