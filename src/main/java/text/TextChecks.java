package text;

import L0.l_2;

public final class TextChecks {

    private TextChecks() {
    }

    public static boolean isBlank(String text) {
        return l_2.U(text);
    }
}
