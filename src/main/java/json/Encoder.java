package json;

import java.io.IOException;

public interface Encoder {
    /**
     * Writes the value through the context: an object encoder adds its named fields, a value
     * encoder one value.
     */
    void encode(Object value, JsonEncoderContext context) throws IOException;
}
