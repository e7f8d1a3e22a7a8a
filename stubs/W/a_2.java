// Stand-in for media3's Assertions (minified W.a_2): argument, state and null checks.
package W;

public final class a_2 {
    private a_2() {}

    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void b(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void h(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static <T> T j(T reference) {
        if (reference == null) {
            throw new IllegalStateException();
        }
        return reference;
    }

    public static <T> T f(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
