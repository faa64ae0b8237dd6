/*
 * Converts between JSON text and Java objects with a fresh Jackson ObjectMapper on each call. Both
 * directions print any error and pass it on to the caller.
 */
package jp.elbeza.cap.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class JsonUtils {

    public static Map<String, Object> parseJsonMap(String jsonBody) throws IOException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Lets string values contain raw control characters such as unescaped tabs or
            // newlines, which strict JSON rejects.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            return mapper.readValue(jsonBody, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static String toJson(Object val) {
        ObjectMapper mapper = null;
        JsonGenerator generator = null;
        StringWriter sw = null;
        try {
            mapper = new ObjectMapper();
            sw = new StringWriter();
            generator = mapper.getFactory().createGenerator(sw);
            mapper.writeValue(generator, val);
            // The generator buffers its output, so it must be flushed before the writer's text is
            // read, or the result could be cut short.
            generator.flush();
            sw.flush();
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyRethrow(e);
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast does no check,
        // so the original exception, even a checked one, escapes without a throws clause. The
        // method never returns.
        throw (T) thrown;
    }

}
