/*
 * Pairs an executor with a volatile flag, so RepeatingRequestCheck sees writes made on other
 * threads.
 */
package camera2;

import java.util.concurrent.Executor;

public final class CameraSession {
    public final Executor executor;
    public volatile boolean hasRepeatingRequest;

    public CameraSession(Executor executor) {
        this.executor = executor;
    }
}
