/*
 * Wraps one EncoderConfig, which is final and set once.
 */
package encoders;

import json.EncoderConfig;

public final class DataEncoder {
    public final EncoderConfig config;

    public DataEncoder(EncoderConfig config) {
        this.config = config;
    }
}
