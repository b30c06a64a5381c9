/*
 * A one-method callback that consumes a value and returns nothing.
 */
package callbacks;

public interface ValueCallback {
    void accept(Object value);
}
