// Stand-in for the application platform: multilingual text (one locale kept).
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** Takes the zh_CN text of a locale map, else its first value. */
    public static LocaleString fromMap(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return new LocaleString();
        }
        Object v = map.containsKey("zh_CN") ? map.get("zh_CN") : map.values().iterator().next();
        return new LocaleString(v == null ? null : v.toString());
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
