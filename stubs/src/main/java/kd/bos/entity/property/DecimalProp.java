// Stand-in for the application platform: decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object raw) {
        return raw == null ? null : raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }
}
