/*
 * A value type keyed by backend name and priority, used as a HashMap key in TransportWork.
 */
package runtime;

import java.util.Objects;

/**
 * The backend that a batch of events goes to, and its priority.
 */
public final class TransportContext {
    public final String backendName;
    public final int priority;

    public TransportContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }

    @Override
    public boolean equals(Object other) {
        // Two contexts are equal when both fields match, and hashCode hashes the same two fields,
        // so equal contexts land on the same HashMap key.
        return other instanceof TransportContext && ((TransportContext) other).backendName.equals(backendName) && ((TransportContext) other).priority == priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backendName, priority);
    }
}
