/*
 * A one-shot future: the first trySetResult or setException wins, and each later call returns
 * false. Listeners added before that are queued and run when it resolves; those added afterwards
 * are dispatched at once. Each listener is wrapped so that it runs on its own executor.
 */
package concurrent;

import listenable.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A future that is resolved once, with a value or an exception.
 */
public class ResolvableFuture implements ListenableFuture {
    /**
     * Holds only the wrapped tasks that are still waiting; it is emptied when the future resolves.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private Object value;
    private Throwable exception;

    public boolean trySetResult(Object result) {
        return resolve(result, null);
    }

    public boolean setException(Throwable throwable) {
        return resolve(null, throwable);
    }

    private boolean resolve(Object result, Throwable throwable) {
        List<Runnable> pending;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            value = result;
            exception = throwable;
            // The listeners are copied under the lock and run after leaving it, so
            // executor.execute is never called while this future's monitor is held.
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : pending) {
            listener.run();
        }
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized Object getResult() {
        return value;
    }

    /**
     * Null after a successful resolve, just as getResult is null after a failure.
     */
    public synchronized Throwable getException() {
        return exception;
    }
}
