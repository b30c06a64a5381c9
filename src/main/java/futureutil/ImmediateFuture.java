package futureutil;

import listenable.ListenableFuture;

public final class ImmediateFuture {
    // Already resolved with null: each listener runs at once on its executor.
    public static final ListenableFuture NULL_FUTURE = (listener, executor) -> executor.execute(listener);

    private ImmediateFuture() {
    }
}
