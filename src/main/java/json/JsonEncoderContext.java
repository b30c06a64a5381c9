/*
 * Writes a value graph as JSON onto a Writer through android.util.JsonWriter. add(Object)
 * dispatches by type: null, strings, booleans and numbers are written directly, collections become
 * arrays and maps become objects by recursing through add, and any other object goes to
 * objectEncoders, then valueEncoders, then the fallback. Those encoders call back into add(name,
 * value) or add(value), so a single context serves the whole write. finish must run after the last
 * add to flush the output.
 */
package json;

import android.util.JsonWriter;

import encoding.EncodingException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values as JSON through the encoders registered for their classes.
 */
public final class JsonEncoderContext {
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, Encoder> objectEncoders;
    private final Map<Class<?>, Encoder> valueEncoders;
    private final Encoder fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonEncoderContext(Writer writer, Map<Class<?>, Encoder> objectEncoders, Map<Class<?>, Encoder> valueEncoders, Encoder fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoderContext add(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof String) {
            jsonWriter.value((String) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item);
            }
            jsonWriter.endArray();
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become names through String.valueOf, so a null key is written as the name
                // "null", and a null value is skipped when ignoreNullValues is set.
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            jsonWriter.endObject();
        } else if (objectEncoders.containsKey(value.getClass())) {
            jsonWriter.beginObject();
            objectEncoders.get(value.getClass()).encode(value, this);
            jsonWriter.endObject();
        } else if (valueEncoders.containsKey(value.getClass())) {
            valueEncoders.get(value.getClass()).encode(value, this);
        } else if (fallbackEncoder != null) {
            fallbackEncoder.encode(value, this);
        } else {
            // With no encoder and no fallback this throws, and whatever was written before stays
            // in the writer.
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getName());
        }
        return this;
    }

    /**
     * Adds a named field of the object being written; a null one is skipped when nulls are ignored.
     */
    public JsonEncoderContext add(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        jsonWriter.name(name);
        return add(value);
    }

    /**
     * Flushes without closing, so the Writer stays open.
     */
    public void finish() throws IOException {
        jsonWriter.flush();
    }
}
