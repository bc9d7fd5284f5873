// Stand-in for the application platform: common filter grid; each column is a map with "fieldName".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
