package kd.scmc.ccm.business.scheme;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * A scheme is usable when it is audited (status C) and enabled (enable 1), and when the
 * registration of every bill entity it has a strategy for maps each role of its dimension to a
 * bill field.
 */
public class SchemeValidator {

    public CheckResult validate(CreditScheme scheme) {
        // The result starts as success. The first failing check overwrites it and returns, so at
        // most one message is reported.
        CheckResult result = new CheckResult(scheme, null);
        result.setSuccess(true);
        String name = scheme.getRawScheme().getString("name");
        // Both fields are compared as strings, so any other value, null included, counts as not
        // audited or not enabled.
        if (!"C".equals(scheme.getRawScheme().getString("status"))
                || !"1".equals(scheme.getRawScheme().getString("enable"))) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("信控方案：%s未审核或未启用。", "SchemeValidator_0",
                    "scmc-ccm-business"), name));
            return result;
        }
        CreditServiceFacade facade = new CreditServiceFacade();
        for (BillStrategy strategy : scheme.getBillStrategies()) {
            // An unregistered bill entity throws from getConfig rather than failing the result.
            EntityConfig config = facade.getConfig(strategy.getEntityKey());
            for (Role role : scheme.getDimension().getRoles()) {
                // Roles are matched by element. A dimension without roles passes every strategy.
                if (config.getField(role.getElement()) == null) {
                    result.setSuccess(false);
                    result.setMessage(String.format(ResManager.loadKDString(
                            "信控方案：%1$s中单据%2$s未配置维度角色%3$s的字段映射。", "SchemeValidator_1", "scmc-ccm-business"),
                            name, strategy.getEntityKey(), role.getRoleName()));
                    return result;
                }
            }
        }
        return result;
    }
}
