package app.inject;

final class Checks {
    private Checks() {}

    /** Throws NullPointerException when the reference is null, else returns it. */
    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
