package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Maps the check type of a bill's credit scheme to the quota fields of the bill that belong to it:
 * amount quotas (KZFW001, KZFW006, KZFW010), credit days (KZFW002), quantity quotas with their
 * unit (KZFW003). With no scheme or check type every quota field counts as associated.
 */
public class BillFieldAssociatedCheckTypeMapper {

    private static final List<String> ALL_FIELDS = List.of("quota_amount", "quota_days", "quota_qty",
            "measureunit_qty");

    private static final Map<String, List<String>> FIELDS_BY_CHECKTYPE = Map.of(
            "KZFW001", List.of("quota_amount"),
            "KZFW006", List.of("quota_amount"),
            "KZFW010", List.of("quota_amount"),
            "KZFW002", List.of("quota_days"),
            "KZFW003", List.of("quota_qty", "measureunit_qty"));

    private final List<String> associatedFields;

    public BillFieldAssociatedCheckTypeMapper(DynamicObject billDataEntity) {
        DynamicObject scheme = billDataEntity == null ? null : billDataEntity.getDynamicObject("scheme");
        DynamicObject checkType = scheme == null ? null : scheme.getDynamicObject("checktype");
        // With no bill, no scheme or no check type, all four fields are associated and none is
        // unassociated.
        if (checkType == null) {
            associatedFields = ALL_FIELDS;
        } else {
            // An unknown check type number associates no field, so all four are reported as
            // unassociated.
            associatedFields = FIELDS_BY_CHECKTYPE.getOrDefault(checkType.getString("number"), List.of());
        }
    }

    public List<String> getAssociatedFieldList() {
        return associatedFields;
    }

    public List<String> getNoAssociatedFieldList() {
        // This copies ALL_FIELDS first, because the shared List.of constant cannot be modified.
        List<String> fields = new ArrayList<>(ALL_FIELDS);
        fields.removeAll(associatedFields);
        return fields;
    }
}
