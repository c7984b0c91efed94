/*
 * Takes value then name, and hands them to NullChecks reversed.
 */
package checks;

public final class RuntimeHelpers {

    private RuntimeHelpers() {
    }

    public static void checkParameter(Object value, String name) {
        NullChecks.checkParameterNotNull(name, value);
    }
}
