/*
 * Stand-in for the host platform's JSON serialization; hands on to fastjson.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
