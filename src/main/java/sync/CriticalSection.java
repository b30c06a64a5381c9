/*
 * Runs a unit of work and returns its result as an Object.
 */
package sync;

public interface CriticalSection {
    Object runTransaction();
}
