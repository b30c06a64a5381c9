/*
 * Holds a read timeout and the DataEncoder whose EncoderConfig picks the JSON encoders; both are
 * final and set once.
 */
package cct;

import encoders.DataEncoder;

/**
 * Sends log batches over HTTP.
 */
public final class CctBackend {
    public final int readTimeout;
    public final DataEncoder dataEncoder;

    public CctBackend(int readTimeout, DataEncoder dataEncoder) {
        this.readTimeout = readTimeout;
        this.dataEncoder = dataEncoder;
    }
}
