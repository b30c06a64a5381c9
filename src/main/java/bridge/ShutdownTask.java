package bridge;

import camera.CameraRuntime;

import concurrent.Completer;

/**
 * Runs once the cameras are deinitialized and resolves the shutdown completer.
 */
public final class ShutdownTask implements Runnable {
    public final int kind;
    public final CameraRuntime runtime;
    private final Completer completer;

    public ShutdownTask(int kind, CameraRuntime runtime, Completer completer) {
        this.kind = kind;
        this.runtime = runtime;
        this.completer = completer;
    }

    @Override
    public void run() {
        completer.set(null);
    }
}
