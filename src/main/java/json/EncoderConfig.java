/*
 * Bundles what JsonEncoderContext needs: encoders keyed by exact class, a fallback, and whether
 * null fields are skipped.
 */
package json;

import java.util.Map;

/**
 * The encoders by the class that they write.
 */
public final class EncoderConfig {
    /**
     * Object encoders write named fields inside the braces that the context opens; value encoders
     * write a single bare value.
     */
    public final Map<Class<?>, Encoder> objectEncoders;
    public final Map<Class<?>, Encoder> valueEncoders;
    public final Encoder fallbackEncoder;
    public final boolean ignoreNullValues;

    public EncoderConfig(Map<Class<?>, Encoder> objectEncoders, Map<Class<?>, Encoder> valueEncoders, Encoder fallbackEncoder, boolean ignoreNullValues) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }
}
