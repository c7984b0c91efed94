/*
 * Builds a failed result by handing the exception to ResultFailures.createFailure.
 */
package results;

public final class Results {

    private Results() {
    }

    public static Object failure(Throwable exception) {
        return ResultFailures.createFailure(exception);
    }
}
