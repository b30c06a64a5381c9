package concurrent;

public interface Resolver {
    /**
     * Starts the work that resolves the completer; returns the completer's tag.
     */
    Object attachCompleter(Completer completer);
}
