// Stand-in for the application platform: permission checks from bos_org records (no sign-in: one user).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** The enabled orgs without nopermission; all-org permission when no enabled org has it set. */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = true;
        for (DynamicObject org : DataStore.rows("bos_org")) {
            if ("1".equals(org.getString("enable"))) {
                if (org.getBoolean("nopermission")) {
                    all = false;
                } else {
                    orgs.add((Long) org.getPkValue());
                }
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
