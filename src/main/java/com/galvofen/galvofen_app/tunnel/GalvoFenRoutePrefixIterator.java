/*
 * Passes libbox an empty route-prefix sequence: hasNext is false from the start, and next throws
 * NoSuchElementException if it is called anyway.
 */
package com.galvofen.galvofen_app.tunnel;

import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;

import java.util.NoSuchElementException;

// Iterator that supplies no route prefixes.
public final class GalvoFenRoutePrefixIterator implements RoutePrefixIterator {

    @Override
    public RoutePrefix next() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        return false;
    }
}
