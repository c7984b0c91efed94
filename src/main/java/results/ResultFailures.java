/*
 * Wraps a thrown exception in a new ResultFailure, returned as Object.
 */
package results;

import runtime.ResultFailure;

public final class ResultFailures {

    private ResultFailures() {
    }

    public static Object createFailure(Throwable exception) {
        return new ResultFailure(exception);
    }
}
