/*
 * Adapts a Java Iterable to the libbox StringIterator interface. The values are converted to a
 * list once, so the size and contents stay fixed while iterating.
 */
package com.galvofen.galvofen_app.tunnel;

import checks.NullChecks;

import collections.CollectionConversions;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

/**
 * StringIterator backed by a list copy of the given values.
 */
public final class GalvoFenStringIterator implements StringIterator {

    private final List<String> items;
    private final Iterator<String> iterator;

    public GalvoFenStringIterator(Iterable<String> values) {
        NullChecks.checkParameterNotNull("values", values);
        this.items = CollectionConversions.toList(values);
        this.iterator = this.items.iterator();
    }

    @Override
    public int len() {
        return this.items.size();
    }

    @Override
    public String next() {
        // Single pass with no reset; calling next past the end throws NoSuchElementException from
        // the list iterator.
        return this.iterator.next();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }
}
