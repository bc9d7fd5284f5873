// Stand-in for the application platform: item class field: a base data field whose entity is named by another field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        // The type field sits on the row or, for entry rows, on the bill header.
        for (DynamicObject o = owner; o != null; o = o.getParent()) {
            if (o.getDataEntityType().getProperty(typePropName) != null) {
                return o.getString(typePropName);
            }
        }
        return null;
    }
}
