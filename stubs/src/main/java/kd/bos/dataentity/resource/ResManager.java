/*
 * Stand-in for the Kingdee Cosmic platform: returns the given text (formatted when arguments are given).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The resource id and project are ignored in this stub, unlike the platform, which looks up
     * the text by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
