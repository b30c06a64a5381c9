/*
 * A result holder: isSuccessful tells whether getResult or getException applies.
 */
package tasks;

public interface Task {
    boolean isSuccessful();

    Object getResult();

    Exception getException();
}
