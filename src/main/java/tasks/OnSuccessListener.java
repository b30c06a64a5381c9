/*
 * A callback handed one result value through dispatch.
 */
package tasks;

public interface OnSuccessListener {
    void dispatch(Object value);
}
