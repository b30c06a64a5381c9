package transport;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import logmodel.BatchedLogRequest;

import runtime.TransportContext;

/**
 * An upload: where the batch goes, with which key, and the batch.
 */
public final class TransportWork {
    public final URL url;
    public final String apiKey;
    public final BatchedLogRequest body;
    public final Map<TransportContext, Integer> scheduledAttempts = new HashMap<>();

    public TransportWork(URL url, String apiKey, BatchedLogRequest body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
    }

    /**
     * Stand-in for the job scheduler that would run the uploads, which is not in this program: it
     * only keeps each context's scheduled attempt. Unless forced, a scheduled context stays as it is.
     */
    public synchronized void schedule(TransportContext context, int attempt, boolean force) {
        if (force || !scheduledAttempts.containsKey(context)) {
            scheduledAttempts.put(context, attempt);
        }
    }
}
