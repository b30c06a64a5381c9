/*
 * Parses the backend's JSON reply into its one field, nextRequestWaitMillis.
 */
package logmodel;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

/**
 * The backend's answer to an upload.
 */
public final class LogResponse {
    public final long nextRequestWaitMillis;

    private LogResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    /**
     * Reads the answer's JSON; a missing nextRequestWaitMillis is 0.
     */
    public static LogResponse fromJson(Reader reader) throws IOException {
        // The JsonReader is never closed, so the Reader stays open for the caller.
        JsonReader json = new JsonReader(reader);
        long nextRequestWaitMillis = 0;
        // beginObject throws if the top-level value is not a JSON object.
        json.beginObject();
        while (json.hasNext()) {
            // Unknown fields are skipped with skipValue, so extra fields do not break parsing; if
            // the key repeats, the last value wins.
            if (json.nextName().equals("nextRequestWaitMillis")) {
                nextRequestWaitMillis = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return new LogResponse(nextRequestWaitMillis);
    }
}
