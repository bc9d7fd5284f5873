/*
 * One static emptiness test that treats null and empty strings, collections, maps and arrays
 * alike.
 */
package kd.scmc.ccm.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /**
     * True for null and for an empty string, collection, map or array.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, such as a number, is never empty; arrays are checked through
        // reflection so primitive arrays such as int[0] count too.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
