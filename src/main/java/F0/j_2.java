package F0;

import java.util.Objects;

/**
 * The app's compiled-in null checks and null-safe equality.
 */
public final class j_2 {

    private j_2() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * Throws when an expression that must not be null gave null.
     */
    public static void d(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * Throws when a parameter that must not be null is null.
     */
    public static void e(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
