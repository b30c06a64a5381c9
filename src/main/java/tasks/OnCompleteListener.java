/*
 * A callback handed the completed Task to inspect.
 */
package tasks;

public interface OnCompleteListener {
    void onTaskComplete(Task task);
}
