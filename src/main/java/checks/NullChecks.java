package checks;

import F0.j_2;

public final class NullChecks {

    private NullChecks() {
    }

    public static void checkParameterNotNull(String name, Object value) {
        j_2.e(name, value);
    }

    public static void checkValueNotNull(String expression, Object value) {
        j_2.d(expression, value);
    }
}
