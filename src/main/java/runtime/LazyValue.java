/*
 * Because getValue is synchronized, concurrent first callers run the initializer only once. The
 * value counts as computed even when it is null.
 */
package runtime;

import java.util.function.Supplier;

/**
 * A value computed once, on the first getValue().
 */
public final class LazyValue {

    private Supplier<Object> initializer;
    private Object value;

    public LazyValue(Supplier<Object> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object getValue() {
        if (this.initializer != null) {
            this.value = this.initializer.get();
            // Clearing the supplier marks the value done and releases it; if get throws, this line
            // is skipped and the next call tries again.
            this.initializer = null;
        }
        return this.value;
    }
}
