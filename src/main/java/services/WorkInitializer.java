package services;

import persistence.EventStore;

import transport.TransportWork;

/**
 * Schedules the upload of every stored transport context.
 */
public final class WorkInitializer {
    public final EventStore store;
    public final TransportWork scheduler;

    public WorkInitializer(EventStore store, TransportWork scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
