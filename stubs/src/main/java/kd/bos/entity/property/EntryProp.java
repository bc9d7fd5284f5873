// Stand-in for the application platform: entry (row collection) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    /** The type of the entry rows. */
    public EntityType _collectionItemPropertyType;

    public EntryProp(String name, EntityType rowType) {
        super(name);
        this._collectionItemPropertyType = rowType;
    }

    @Override
    public EntryProp clone() {
        EntryProp p = (EntryProp) super.clone();
        try {
            p._collectionItemPropertyType = (EntityType) _collectionItemPropertyType.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
