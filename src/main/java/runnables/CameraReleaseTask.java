/*
 * Removes a released camera from the repository's releasing set under the repository's lock. When
 * the set becomes empty, it resolves the deinit completer and clears both deinit fields.
 */
package runnables;

import cameraimpl.CameraInternal;
import cameraimpl.CameraRepository;

/**
 * Runs when a camera's release is done; the last one resolves the repository's deinit.
 */
public final class CameraReleaseTask implements Runnable {
    public final int kind;
    private final CameraRepository repository;
    private final CameraInternal camera;

    public CameraReleaseTask(int kind, CameraRepository repository, CameraInternal camera) {
        this.kind = kind;
        this.repository = repository;
        this.camera = camera;
    }

    @Override
    public void run() {
        synchronized (repository.lock) {
            repository.releasingCameras.remove(camera);
            // Only the removal that empties the set resolves the completer. Clearing both fields
            // after set() leaves the repository with no deinit in progress.
            if (repository.releasingCameras.isEmpty()) {
                repository.deinitCompleter.set(null);
                repository.deinitCompleter = null;
                repository.deinitFuture = null;
            }
        }
    }
}
