// Stand-in for the application platform: base class of report form plug-ins; the report list calls the query hooks.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** Called after a query; the rules added style the shown rows. */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }
}
