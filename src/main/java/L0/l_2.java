package L0;

/**
 * The app's compiled-in text checks.
 */
public final class l_2 {

    private l_2() {
    }

    /**
     * True when the text is empty or holds only whitespace or space characters.
     */
    public static boolean U(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }
}
