/*
 * Maps any value to a ListenableFuture that a caller can listen on.
 */
package futureutil;

import listenable.ListenableFuture;

public interface AsyncFunction {
    ListenableFuture apply(Object value);
}
