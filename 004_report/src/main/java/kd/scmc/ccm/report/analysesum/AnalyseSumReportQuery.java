/*
 * Query class for the credit analysis summary report; getQueryParam returns the parent's parameter
 * unchanged.
 */
package kd.scmc.ccm.report.analysesum;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * 信控管理_信用分析汇总表重写AbstractReportQuery
 */
public class AnalyseSumReportQuery extends AbstractReportQuery {

    @Override
    public ReportQueryParam getQueryParam() {

        return super.getQueryParam();
    }
}
