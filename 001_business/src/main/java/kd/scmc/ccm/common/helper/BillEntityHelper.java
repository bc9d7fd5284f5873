package kd.scmc.ccm.common.helper;

import java.util.List;

public class BillEntityHelper {

    /**
     * Every role field key a bill can carry, in role order.
     */
    public static List<String> getAllRoleFields() {
        // There are always four keys, matching role0..role3 and roletype0..roletype3 in
        // ARCHIVE_FIELDS. The list is immutable.
        return List.of("role0", "role1", "role2", "role3");
    }
}
