package util;

import java.util.concurrent.Executor;

public final class CameraExecutors {
    private CameraExecutors() {
    }

    /**
     * Runs each task on the calling thread.
     */
    public static Executor directExecutor() {
        return Runnable::run;
    }
}
