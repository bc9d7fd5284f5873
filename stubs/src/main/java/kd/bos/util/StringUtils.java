// Stand-in for the application platform: string tests.
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
