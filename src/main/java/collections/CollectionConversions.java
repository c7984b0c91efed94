package collections;

import java.util.ArrayList;
import java.util.List;

public final class CollectionConversions {

    private CollectionConversions() {
    }

    /**
     * A new list holding the values in iteration order.
     */
    public static <T> List<T> toList(Iterable<? extends T> values) {
        List<T> list = new ArrayList<>();
        for (T value : values) {
            list.add(value);
        }
        return list;
    }
}
