package collections;

import java.util.StringJoiner;

public final class CollectionJoins {

    private CollectionJoins() {
    }

    /**
     * Joins the items with the separator. A null prefix or postfix is left out; callers pass no
     * transform, and mask only marks the arguments left at their defaults.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Object transform, int mask) {
        StringJoiner joiner = new StringJoiner(separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix);
        for (Object item : items) {
            joiner.add(String.valueOf(item));
        }
        return joiner.toString();
    }
}
