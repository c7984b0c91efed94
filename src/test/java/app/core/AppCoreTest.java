/*
 * Unit tests for how SemanticVersion orders, compares and prints, and for how a CheckedValue's
 * filter keeps or fails it.
 */
package app.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** Versions and checked values. */
public class AppCoreTest {

    @Test
    public void versionsOrderByMajorThenMinorThenPatch() {
        // Minor compares as a number, not as text: 10 is above 9, even though "10" sorts before
        // "9" as a string.
        assertTrue(new SemanticVersion(1, 10, 0, "").compareTo(new SemanticVersion(1, 9, 9, "")) > 0);
        // A higher major wins whatever the minor and patch are.
        assertTrue(new SemanticVersion(2, 0, 0, "").compareTo(new SemanticVersion(1, 99, 99, "")) > 0);
        assertTrue(new SemanticVersion(1, 2, 3, "").compareTo(new SemanticVersion(1, 2, 4, "")) < 0);
    }

    @Test
    public void versionEqualityIgnoresThePreRelease() {
        SemanticVersion beta = new SemanticVersion(1, 2, 3, "beta");
        // A pre-release of one space counts as blank, so it prints with no suffix.
        SemanticVersion release = new SemanticVersion(1, 2, 3, " ");
        assertEquals(release, beta);
        // Both hashes match, as equal objects must.
        assertEquals(507473, beta.hashCode());
        assertEquals(507473, release.hashCode());
        assertEquals("1.2.3-beta", beta.toString());
        assertEquals("1.2.3", release.toString());
        assertNotEquals(release, new SemanticVersion(1, 2, 4, ""));
    }

    @Test
    public void filterKeepsAPassingValueAndFailsForGood() {
        CheckedValue checked = new CheckedValue("window", 0, null);
        // A passing test returns the very same instance, not a copy.
        assertSame(checked, checked.filter("never", value -> value.equals("window")));
        // A failing test yields a Failure with no value. Later filters return that same Failure,
        // even ones that would pass.
        base.Check failed = checked.filter("must be empty", value -> false);
        assertTrue(failed instanceof Failure);
        assertNull(failed.getValue());
        assertSame(failed, failed.filter("anything", value -> true));
    }
}
