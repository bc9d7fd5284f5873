// Stand-in for the application platform: a property of a dynamic entity type; subclasses give the field kinds.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Java type of the field's values. */
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** Value of a new object for this field. */
    public Object getDefaultValue() {
        return null;
    }

    /** Converts a plain (JSON) value to the field's Java type. */
    public Object convert(Object raw) {
        return raw;
    }

    @Override
    public DynamicProperty clone() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name;
    }
}
