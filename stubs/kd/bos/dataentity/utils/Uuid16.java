/*
 * Stand-in for the host platform's short id maker: random 16-character ids.
 */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
