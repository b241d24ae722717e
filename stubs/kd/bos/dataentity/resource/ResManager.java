/*
 * Stand-in for the host platform's resource manager: there are no resource bundles, so the text
 * given is the text used.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text, formatted with String.format only when at least one argument is given.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
