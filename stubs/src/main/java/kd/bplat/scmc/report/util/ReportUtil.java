// Stand-in for the application platform: report helpers.
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public final class ReportUtil {
    private ReportUtil() {
    }

    /** The values of a (multi-select) combo field: ",a,b," or "a,b," or null; a mutable set. */
    public static Set<String> parseCombColVal(IDataModel model, String comboFieldKey) {
        Set<String> vals = new LinkedHashSet<>();
        Object v = model.getProperty(comboFieldKey) == null ? null : model.getValue(comboFieldKey);
        if (v != null) {
            for (String s : v.toString().split(",")) {
                if (!s.isBlank()) {
                    vals.add(s.trim());
                }
            }
        }
        return vals;
    }
}
