/*
 * Encodes and decodes every request, response and ping body as JSON through one shared Jackson
 * mapper.
 */
package garrato.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * Turns requests and responses into message bodies and back.
 */
public final class TypeSerializer {
    public enum EncodingType {
        JSON
    }

    /**
     * With FAIL_ON_EMPTY_BEANS off, a bean without properties such as VoidHolder encodes as {}
     * instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private TypeSerializer() {
    }

    public static byte[] serialize(Object value) throws IOException {
        return MAPPER.writeValueAsBytes(value);
    }

    public static <T> T deserialize(byte[] body, Class<T> type) throws IOException {
        return MAPPER.readValue(body, type);
    }
}
