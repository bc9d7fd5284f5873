// Stand-in for the application platform: permitted organisations from bos_org records (no sign-in: one user).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgViewServiceHelper {
    /**
     * The enabled orgs of that view type (org function) the user may use: bos_org records with
     * enable "1", the function in orgfunctions and nopermission not set. Maps with "id", "number", "name".
     */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNumber, String orgViewType) {
        List<Map<String, String>> list = new ArrayList<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            if ("1".equals(org.getString("enable")) && !org.getBoolean("nopermission")
                    && OrgUnitServiceHelper.checkOrgFunction((Long) org.getPkValue(), orgViewType)) {
                Map<String, String> m = new HashMap<>();
                m.put("id", String.valueOf(org.getPkValue()));
                m.put("number", org.getString("number"));
                m.put("name", org.getString("name"));
                list.add(m);
            }
        }
        return list;
    }
}
