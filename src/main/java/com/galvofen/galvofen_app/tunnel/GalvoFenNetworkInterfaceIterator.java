/*
 * Serves interfaces through libbox's NetworkInterfaceIterator. The constructor null-checks the
 * input and copies it into a new list in iteration order, so later changes to the source are not
 * seen. Both next and hasNext forward to one iterator over that copy, which can be walked only
 * once.
 */
package com.galvofen.galvofen_app.tunnel;

import checks.NullChecks;

import collections.CollectionConversions;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/**
 * NetworkInterfaceIterator backed by a list copy of the given interfaces.
 */
public final class GalvoFenNetworkInterfaceIterator implements NetworkInterfaceIterator {

    private final Iterator<NetworkInterface> iterator;

    public GalvoFenNetworkInterfaceIterator(Iterable<NetworkInterface> values) {
        NullChecks.checkParameterNotNull("values", values);
        List<NetworkInterface> items = CollectionConversions.toList(values);
        this.iterator = items.iterator();
    }

    @Override
    public NetworkInterface next() {
        return this.iterator.next();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }
}
