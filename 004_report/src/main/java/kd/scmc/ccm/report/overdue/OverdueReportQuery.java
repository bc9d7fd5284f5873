/*
 * Query class for the overdue summary report; getQueryParam returns the parent's parameters
 * unchanged.
 */
package kd.scmc.ccm.report.overdue;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * 逾期汇总表，报表查询类
 */

public class OverdueReportQuery extends AbstractReportQuery {
    @Override
    public ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

}
