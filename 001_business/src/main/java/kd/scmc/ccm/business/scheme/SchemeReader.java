/*
 * Loads one ccm_scheme row by id, resolves its dimension through DimensionReader and loads the
 * ccm_billstrategy row behind each entry, then wraps all three in a CreditScheme. An id with no
 * row throws a KDBizException that names the id.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.setting.DimensionReader;

/**
 * Reads a credit scheme by id with its dimension and its bill strategies (entry rows in order).
 */
public class SchemeReader {

    public CreditScheme getScheme(Long schemeId) {
        DynamicObject raw = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_scheme");
        if (raw == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("信控方案%s不存在。", "SchemeReader_0",
                    "scmc-ccm-business"), schemeId));
        }
        DynamicObject dimension = raw.getDynamicObject("dimension");
        // A scheme without a dimension passes null on, and DimensionReader then gives a dimension
        // with no roles.
        Long dimensionId = dimension == null ? null : (Long) dimension.getPkValue();
        List<BillStrategy> strategies = new ArrayList<>();
        for (DynamicObject row : raw.getDynamicObjectCollection("entry")) {
            DynamicObject strategy = row.getDynamicObject("billstrategy");
            // Entry rows with an empty strategy reference are skipped, so the list keeps entry
            // order but can be shorter than the entry.
            if (strategy != null) {
                strategies.add(new BillStrategy(
                        BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(), "ccm_billstrategy")));
            }
        }
        return new CreditScheme(raw, new DimensionReader().getDimension(dimensionId), strategies);
    }
}
