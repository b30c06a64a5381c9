package concurrent;

/**
 * Resolves its future; the tag names what the future waits for.
 */
public final class Completer {
    public Object tag;
    public ResolvableFuture future;
    public ResolvableFuture cancellationFuture;

    public boolean set(Object value) {
        return future.trySetResult(value);
    }

    public boolean setException(Throwable throwable) {
        return future.setException(throwable);
    }
}
