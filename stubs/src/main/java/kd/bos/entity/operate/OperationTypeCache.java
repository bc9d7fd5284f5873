// Stand-in for the application platform: operation types.
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPS = Set.of("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");

    /** True for operations that change the stored data (save, submit, audit, ...), not for form actions. */
    public static boolean isEntityOperation(String opType) {
        return opType != null && ENTITY_OPS.contains(opType);
    }
}
