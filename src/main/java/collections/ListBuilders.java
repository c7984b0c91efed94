/*
 * Wraps an array as a fixed-size list that writes through to it.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ListBuilders {

    private ListBuilders() {
    }

    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
