// Stand-in for the application platform: the context of one report query, shared by the data handle's hooks.
package kd.bplat.scmc.report.core;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {
    private final Map<String, Object> params;
    private final ReportConf reportConf;
    private final Set<String> showKeyCols;
    private final Set<String> sumKeyCols;
    private final Set<String> sumKeyCols4Count = new LinkedHashSet<>();
    private final Set<String> showQtyCols;

    public ReportDataCtx(Map<String, Object> params, ReportConf reportConf, Set<String> showKeyCols,
            Set<String> sumKeyCols, Set<String> showQtyCols) {
        this.params = params;
        this.reportConf = reportConf;
        this.showKeyCols = new LinkedHashSet<>(showKeyCols);
        this.sumKeyCols = new LinkedHashSet<>(sumKeyCols);
        this.showQtyCols = new LinkedHashSet<>(showQtyCols);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    /** The key columns the rows are grouped by. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /** The key columns of the subtotal rows. */
    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    /** The key columns whose distinct values a subtotal row counts. */
    public Set<String> getSumKeyCols4Count() {
        return sumKeyCols4Count;
    }

    /** The quantity columns chosen for display. */
    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }
}
