/*
 * One shared empty map: AbstractMap answers every lookup from an entry set that is always empty,
 * and its put throws UnsupportedOperationException.
 */
package collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public final class EmptyReadOnlyMap extends AbstractMap<Object, Object> implements Serializable {

    public static final EmptyReadOnlyMap INSTANCE = new EmptyReadOnlyMap();

    private EmptyReadOnlyMap() {
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
