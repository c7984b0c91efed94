/*
 * Adapts an Enumeration to an Iterator by forwarding hasNext and next; remove keeps Iterator's
 * default, which throws UnsupportedOperationException.
 */
package collections;

import java.util.Enumeration;
import java.util.Iterator;

public final class EnumerationIterator<T> implements Iterator<T> {

    private final Enumeration<T> enumeration;

    public EnumerationIterator(Enumeration<T> enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public boolean hasNext() {
        return this.enumeration.hasMoreElements();
    }

    @Override
    public T next() {
        return this.enumeration.nextElement();
    }
}
