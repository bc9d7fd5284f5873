package kd.scmc.ccm.business.analysesum;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期报表的逾期单据查询: the bills of AnalyseSumOverdueBillQueryHelper, in the overdue report's columns.
 */
public class OverdueQueryHelper {

    /**
     * Columns: the selectors, role0, role1, ... (the bill's role values in the scheme's role order, master ids for
     * non-bigint fields of base data with a master id), calculateDate, calculateAmt (when the strategy names an
     * amount), billcurrency (when the entity config names a currency field), billno, and entryseq when a role field
     * lies in an entry.
     */
    public DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
            BillStrategy billStrategy, List<String> selectors) {
        // The scheme's own dimension gives the roles; the dimension argument is not passed on.
        return AnalyseSumOverdueBillQueryHelper.query(scheme, dimensionValues, billStrategy, selectors, true);
    }
}
