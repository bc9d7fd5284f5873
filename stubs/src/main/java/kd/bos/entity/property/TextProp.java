// Stand-in for the application platform: text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object raw) {
        return raw == null ? null : raw.toString();
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
