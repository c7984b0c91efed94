package lambdas;

import app.core.SemanticVersion;

import java.math.BigInteger;
import java.util.function.Supplier;

/**
 * The app's compiled-in lambdas, chosen by index.
 */
public final class IndexedLambda implements Supplier<Object> {

    private final int index;
    private final Object captured;

    public IndexedLambda(int index, Object captured) {
        this.index = index;
        this.captured = captured;
    }

    @Override
    public Object get() {
        switch (this.index) {
            case 4: {
                // Sort key of a version: major, then minor, then patch, 32 bits each.
                SemanticVersion version = (SemanticVersion) this.captured;
                return BigInteger.valueOf(version.major).shiftLeft(32)
                        .or(BigInteger.valueOf(version.minor)).shiftLeft(32)
                        .or(BigInteger.valueOf(version.patch));
            }
            default:
                throw new IllegalStateException("Unknown lambda " + this.index);
        }
    }
}
