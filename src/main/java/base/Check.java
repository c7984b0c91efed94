package base;

import functions.ValueCheck;

import java.io.Closeable;

/**
 * A value under checks: filter gives this check while the value passes, or a failed one.
 */
public abstract class Check {

    public abstract Object getValue();

    public abstract Check filter(String message, ValueCheck check);

    /**
     * Closes the closeable; when cause is set, a failure while closing is added to it as
     * suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
