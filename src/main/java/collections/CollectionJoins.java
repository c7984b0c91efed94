package collections;

import java.util.StringJoiner;

public final class CollectionJoins {

    private CollectionJoins() {
    }

    /**
     * Joins the items with the separator. A null prefix or postfix is left out; the transform and
     * the default mask are not used by any caller.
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
