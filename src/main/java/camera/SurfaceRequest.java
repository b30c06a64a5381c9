package camera;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;

/**
 * The camera's request for a surface of the given resolution to draw into.
 */
public final class SurfaceRequest {
    public final Size resolution;
    public Surface surface;
    private Executor executor;
    private Runnable listener;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public void provideSurface(Surface surface, Executor executor, Runnable listener) {
        this.surface = surface;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * The camera is done with the surface: the listener is told on its executor.
     */
    public void surfaceDone() {
        executor.execute(listener);
    }
}
