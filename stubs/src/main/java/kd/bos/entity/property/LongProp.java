// Stand-in for the application platform: long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object raw) {
        return raw == null ? null : raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
