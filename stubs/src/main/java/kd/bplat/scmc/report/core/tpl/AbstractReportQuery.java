// Stand-in for the application platform: the data-side plug-in of a report; holds the query parameters.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportQuery {
    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
