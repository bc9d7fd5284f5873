// Stand-in for the application platform: the filter panel values of a report query and its QFilters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values;
    private List<QFilter> qFilters = new ArrayList<>();
    private final Map<String, List<QFilter>> commFilters = new HashMap<>();

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    /** The filter value as text (base data: its id), null when unset. */
    public String getString(String fieldKey) {
        Object v = values.get(fieldKey);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    /** The page filters that the report form plug-in set. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The common filter of a filter grid (by its entity key); empty when none was set. */
    public List<QFilter> getCommFilter(String key) {
        return commFilters.computeIfAbsent(key, k -> new ArrayList<>());
    }
}
