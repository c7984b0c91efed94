/*
 * Holds a major.minor.patch version with an optional pre-release tag. Ordering goes through a
 * lazily built BigInteger sort key. Equality and hashing look only at the three numbers, so two
 * versions that differ only in pre-release are equal.
 */
package app.core;

import checks.NullChecks;

import lambdas.IndexedLambda;

import text.StringChecks;

import java.math.BigInteger;

import runtime.LazyValue;

public final class SemanticVersion implements Comparable {

    /**
     * Version 0.1.0 with an empty pre-release tag, built once in the static initializer.
     */
    public static final SemanticVersion MINOR_ONE;

    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;
    // lazily computed BigInteger used for ordering
    public final LazyValue sortKey;

    static {
        MINOR_ONE = new SemanticVersion(0, 1, 0, "");
    }

    public SemanticVersion(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        // The sort key is not computed here: LazyValue holds the IndexedLambda and defers
        // evaluation until getValue is called, as compareTo does.
        this.sortKey = new LazyValue(new IndexedLambda(4, this));
    }

    @Override
    public final int compareTo(Object obj) {
        SemanticVersion other = (SemanticVersion)obj;
        NullChecks.checkParameterNotNull("other", other);
        BigInteger bigInteger = (BigInteger)this.sortKey.getValue();
        NullChecks.checkValueNotNull("<get-bigInteger>(...)", bigInteger);
        BigInteger otherBigInteger = (BigInteger)other.sortKey.getValue();
        NullChecks.checkValueNotNull("<get-bigInteger>(...)", otherBigInteger);
        return bigInteger.compareTo(otherBigInteger);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof SemanticVersion)) {
            return false;
        }
        SemanticVersion other = (SemanticVersion)obj;
        if (this.major == other.major) {
            if (this.minor == other.minor) {
                if (this.patch == other.patch) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        // Example: 1.2.3 hashes to ((1+527)*31+2)*31+3 = 507473.
        return ((this.major + 527) * 31 + this.minor) * 31 + this.patch;
    }

    public final String toString() {
        String preRelease;
        // A blank tag adds nothing. With "beta", version 1.2.3 prints as 1.2.3-beta; with "" or
        // only spaces it prints as 1.2.3.
        if (StringChecks.isBlank(this.preRelease)) {
            preRelease = "";
        } else {
            preRelease = "-" + this.preRelease;
        }
        return this.major + "." + this.minor + "." + this.patch + preRelease;
    }
}
