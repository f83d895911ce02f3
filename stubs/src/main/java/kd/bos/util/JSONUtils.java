// Stand-in for the host platform: JSONUtils, written from its callers.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON text to and from objects (fastjson). */
public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
