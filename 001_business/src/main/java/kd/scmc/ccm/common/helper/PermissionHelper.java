package kd.scmc.ccm.common.helper;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Answers which organisations the current user may use a form in.
 */
public class PermissionHelper {

    /**
     * The orgs where the user holds the permission item permItemId on the form entityNumber of
     * the app appId, and whether that covers every org.
     */
    public static HasPermOrgResult getAllPermOrgs(String entityNumber, String appId, String permItemId) {
        // The service takes the app id first and the form number second, the reverse of this
        // method's parameters.
        return PermissionServiceHelper.getAllPermOrgs(appId, entityNumber, permItemId);
    }
}
