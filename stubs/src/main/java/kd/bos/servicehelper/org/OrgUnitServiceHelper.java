// Stand-in for the application platform: organisation functions from bos_org records.
package kd.bos.servicehelper.org;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** True when the org's orgfunctions (comma-wrapped, e.g. ",01,10,") hold the function. */
    public static boolean checkOrgFunction(Long orgId, String orgFunc) {
        DynamicObject org = orgId == null ? null : DataStore.get("bos_org", orgId);
        String funcs = org == null ? null : org.getString("orgfunctions");
        return funcs != null && ("," + funcs + ",").contains("," + orgFunc + ",");
    }
}
