package logmodel;

import java.util.List;

/**
 * The upload body: the log requests that it carries.
 */
public final class BatchedLogRequest {
    public final List<Object> logRequests;

    public BatchedLogRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
