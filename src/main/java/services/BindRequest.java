package services;

import concurrent.ResolvableFuture;

/**
 * A request to a bound service; completion resolves once it is handled.
 */
public final class BindRequest {
    public final ResolvableFuture completion = new ResolvableFuture();
}
