/*
 * A boxed-Boolean test on a value, passed to Check.filter.
 */
package functions;

public interface ValueCheck {

    Boolean test(Object value);
}
