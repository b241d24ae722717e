/*
 * Stand-in for the host platform's exception helpers.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * The throwable's stack trace, causes included, as text.
     */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
