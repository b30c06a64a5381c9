/*
 * A callback handed an error message string.
 */
package results;

public interface ErrorCallback {
    void onError(String message);
}
