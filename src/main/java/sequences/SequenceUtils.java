package sequences;

import java.util.Iterator;

public final class SequenceUtils {

    private SequenceUtils() {
    }

    /**
     * A sequence over the iterator; it can be walked once.
     */
    public static <T> Iterable<T> fromIterator(Iterator<T> iterator) {
        return () -> iterator;
    }
}
