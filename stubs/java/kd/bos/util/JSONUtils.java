// Stand-in for the host platform's JSON helper: Jackson binding of a JSON text to a class.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return MAPPER.readValue(json, clazz);
    }
}
