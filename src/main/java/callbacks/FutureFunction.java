/*
 * A one-method function that maps any value to another object.
 */
package callbacks;

public interface FutureFunction {
    Object invoke(Object value);
}
