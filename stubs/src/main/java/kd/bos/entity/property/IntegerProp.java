// Stand-in for the application platform: integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object raw) {
        return raw == null ? null : raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
