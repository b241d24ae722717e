/*
 * Stand-in for the host platform's quiet close helper.
 */
package kd.bos.algo.util.io;

public class IOUtils {

    /** Closes each non-null item, ignoring what a close throws. */
    public static void closeAllQuietly(AutoCloseable... items) {
        for (AutoCloseable item : items) {
            try {
                if (item != null) {
                    item.close();
                }
            } catch (Exception e) {
                // quiet by contract
            }
        }
    }
}
