/*
 * A callback handed the Exception of a failed task.
 */
package tasks;

public interface OnFailureListener {
    void onTaskFailure(Exception e);
}
