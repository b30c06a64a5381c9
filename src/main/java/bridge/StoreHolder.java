/*
 * Holds one EventStore reference, final and set once in the constructor.
 */
package bridge;

import persistence.EventStore;

public final class StoreHolder {
    public final EventStore store;

    public StoreHolder(EventStore store) {
        this.store = store;
    }
}
