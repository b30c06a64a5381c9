/*
 * A callback handed an ErrorInfo that describes the failure.
 */
package camera;

public interface ErrorListener {
    void onFailure(ErrorInfo error);
}
