package y0;

import java.util.AbstractList;

/**
 * Read-only list of an enum's entries, in declaration order.
 */
public final class a_2 extends AbstractList<Object> {

    private final Object[] entries;

    public a_2(Object[] entries) {
        this.entries = entries;
    }

    @Override
    public Object get(int index) {
        return this.entries[index];
    }

    @Override
    public int size() {
        return this.entries.length;
    }
}
