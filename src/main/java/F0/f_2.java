package F0;

/**
 * Marker type of a default-arguments call; it is never created.
 */
public final class f_2 {

    private f_2() {
    }
}
