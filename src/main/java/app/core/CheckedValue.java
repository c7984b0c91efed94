/*
 * Wraps a non-null value together with a verification mode and a fallback. filter returns this
 * same wrapper when the predicate accepts the value; otherwise it returns a Failure that carries
 * the value, the message, the fallback and the mode.
 */
package app.core;

import checks.NullChecks;
import checks.RuntimeHelpers;

import functions.ValueCheck;

public final class CheckedValue extends base.Check {

    public final Object value;
    public final int mode;
    public final Fallback fallback;

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final base.Check filter(String message, ValueCheck function) {
        return function.test(this.value) ? this : new Failure(this.value, message, this.fallback, this.mode);
    }

    public CheckedValue(Object value, int verificationMode, Fallback fallback) {
        NullChecks.checkParameterNotNull("value", value);
        RuntimeHelpers.checkParameter(verificationMode, "verificationMode");
        this.value = value;
        this.mode = verificationMode;
        this.fallback = fallback;
    }
}
