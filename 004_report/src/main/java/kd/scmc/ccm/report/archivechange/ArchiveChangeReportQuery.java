/*
 * Query class for the archive change report; getQueryParam returns the parent's parameter
 * unchanged.
 */
package kd.scmc.ccm.report.archivechange;

import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

/**
 * 档案调整分析报表
 */
public class ArchiveChangeReportQuery extends AbstractReportQuery {

	@Override
	public ReportQueryParam getQueryParam() {
		return super.getQueryParam();
	}
}
