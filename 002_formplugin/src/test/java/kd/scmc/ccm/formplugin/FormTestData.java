/*
 * Gives form tests one seeded data set, clearing the store first so every test starts from the
 * same records, and turns fastjson-parsed import rows into plain HashMap and ArrayList trees with
 * string keys.
 */
package kd.scmc.ccm.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.data.DataStore;

/** Seeds the shared test records and turns JSON import rows into the plain maps and lists an import delivers. */
final class FormTestData {

    static void seed() {
        DataStore.clear();
        DataStore.seedResource("formdata.json");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(String json) {
        return (List<Map<String, Object>>) plain(JSON.parse(json));
    }

    /**
     * Recurses through nested maps and lists and copies each key as its string value; any other
     * value, including null, is returned unchanged.
     */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
