package app.nativebridge;

import android.view.Surface;

/**
 * Releases the surface once the camera reports that it is done with it.
 */
public final class SurfaceResultListener implements Runnable {
    public final int kind;
    public final Surface surface;

    public SurfaceResultListener(int kind, Surface surface) {
        this.kind = kind;
        this.surface = surface;
    }

    @Override
    public void run() {
        surface.release();
    }
}
