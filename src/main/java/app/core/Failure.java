package app.core;

import functions.ValueCheck;

/**
 * A failed check: it has no value and stays failed under further filters.
 */
public final class Failure extends base.Check {

    public final Object value;
    public final String message;
    public final Fallback fallback;
    public final int mode;

    public Failure(Object value, String message, Fallback fallback, int mode) {
        this.value = value;
        this.message = message;
        this.fallback = fallback;
        this.mode = mode;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public base.Check filter(String message, ValueCheck check) {
        return this;
    }
}
