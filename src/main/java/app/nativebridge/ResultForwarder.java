/*
 * A callback that takes one value of any type and returns nothing.
 */
package app.nativebridge;

public interface ResultForwarder {
    void forward(Object value);
}
