package app.common.util.text;

import java.io.File;

/**
 * String helpers shared by the app's file and id code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The path of dir followed directly by subPath (subPath starts with "/"). */
    public static String filePath(File dir, String subPath) {
        return dir + subPath;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String join(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }
}
