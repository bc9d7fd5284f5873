/*
 * Builds a Dimension from a ccm_dimension row, making each entry row a Role indexed by its
 * position. A null or zero id skips the lookup and, like an id with no row, gives a roleless
 * dimension that still carries that id.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * Reads a credit dimension (ccm_dimension) with its roles in entry order. An unknown id gives a
 * dimension without roles.
 */
public class DimensionReader {

    public Dimension getDimension(Long dimensionId) {
        List<Role> roles = new ArrayList<>();
        DynamicObject dimension = dimensionId == null || dimensionId == 0L ? null
                : BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension");
        if (dimension == null) {
            return new Dimension(dimensionId, roles);
        }
        for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
            // Reading roles.size() before the add numbers roles 0, 1, 2 and so on, so the first
            // entry becomes role0.
            roles.add(new Role(row.getString("roletype"), row.getString("rolename"), row.getString("basedatatype"),
                    roles.size()));
        }
        return new Dimension(dimensionId, roles);
    }
}
