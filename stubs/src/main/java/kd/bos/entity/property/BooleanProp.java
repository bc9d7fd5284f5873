// Stand-in for the application platform: check box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object raw) {
        return raw == null ? null : raw instanceof Boolean ? raw : "1".equals(raw.toString()) || "true".equalsIgnoreCase(raw.toString());
    }

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
