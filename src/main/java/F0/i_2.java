package F0;

/**
 * The app's compiled-in string concatenation of a prefix and a number.
 */
public final class i_2 {

    private i_2() {
    }

    public static String c(int number, String prefix) {
        return prefix + number;
    }
}
