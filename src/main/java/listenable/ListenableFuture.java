package listenable;

import java.util.concurrent.Executor;

public interface ListenableFuture {
    /**
     * Runs the listener on the executor once the future is resolved.
     */
    void addListener(Runnable listener, Executor executor);
}
