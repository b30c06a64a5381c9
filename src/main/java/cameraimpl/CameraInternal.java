/*
 * Declares one method, release, which returns a ListenableFuture to listen on.
 */
package cameraimpl;

import listenable.ListenableFuture;

public interface CameraInternal {
    ListenableFuture release();
}
