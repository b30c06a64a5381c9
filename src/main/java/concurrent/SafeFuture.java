package concurrent;

/**
 * The future of a completer.
 */
public final class SafeFuture extends ResolvableFuture {
    public final Completer completer;

    public SafeFuture(Completer completer) {
        this.completer = completer;
    }
}
