/*
 * Holds any objects, null included, in insertion order. The first size slots of the two arrays
 * hold the values and their hashes. Both add and contains scan linearly, so each costs time in
 * proportion to the size.
 */
package sets;

import arrays.EmptyArrays;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * A set kept in two parallel arrays: each value's hash and the value.
 */
public final class HashedArraySet extends AbstractSet<Object> {

    public int[] hashes = EmptyArrays.INTS;
    public Object[] values = EmptyArrays.OBJECTS;
    private int size;

    @Override
    public boolean add(Object value) {
        int hash = Objects.hashCode(value);
        // The int hash is compared before equals, so most non-matching slots are passed over
        // without calling equals.
        for (int i = 0; i < this.size; i++) {
            if (this.hashes[i] == hash && Objects.equals(this.values[i], value)) {
                return false;
            }
        }
        if (this.size == this.values.length) {
            // Grows to 4 on the first add, then doubles: 4, 8, 16.
            int capacity = Math.max(4, this.size * 2);
            this.hashes = Arrays.copyOf(this.hashes, capacity);
            this.values = Arrays.copyOf(this.values, capacity);
        }
        this.hashes[this.size] = hash;
        this.values[this.size++] = value;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        // Only the used slots are seen, in insertion order; trailing unused slots are cut off.
        return Arrays.asList(this.values).subList(0, this.size).iterator();
    }

    @Override
    public int size() {
        return this.size;
    }
}
