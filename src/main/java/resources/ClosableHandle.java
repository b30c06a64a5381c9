/*
 * Declares a single close method with no result.
 */
package resources;

public interface ClosableHandle {
    void close();
}
