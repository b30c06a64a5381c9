/*
 * Bundles a shutdown listener, the camera repository and the executor for camera work; all three
 * are final and set once in the constructor.
 */
package camera;

import cameraimpl.CameraRepository;

import java.util.concurrent.Executor;

public final class CameraRuntime {
    /**
     * A callback with no arguments and no result.
     */
    public interface ShutdownListener {
        void onShutdown();
    }

    public final ShutdownListener shutdownListener;
    public final CameraRepository cameraRepository;
    public final Executor cameraExecutor;

    public CameraRuntime(ShutdownListener shutdownListener, CameraRepository cameraRepository, Executor cameraExecutor) {
        this.shutdownListener = shutdownListener;
        this.cameraRepository = cameraRepository;
        this.cameraExecutor = cameraExecutor;
    }
}
