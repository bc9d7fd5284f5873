/*
 * Query class for the analysis detail report; `getQueryParam` returns the inherited query
 * parameters unchanged.
 */
package kd.scmc.ccm.report.analysedetail;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * 分析明细表报表查询处理类
 */
public class AnalyseDetailReportQuery extends AbstractReportQuery{
	
	@Override
	public ReportQueryParam getQueryParam() {
		return super.getQueryParam();
	}
}
