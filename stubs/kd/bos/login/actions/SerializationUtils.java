/*
 * Stand-in for the host platform's second JSON serialization entry; hands on to the one in
 * kd.bos.dataentity.serialization.
 */
package kd.bos.login.actions;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }
}
