// Stand-in for the application platform: multi base data field: rows with fbasedataid (the object) and fbasedataid_id (its id).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new LongProp("pkid"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.addProperty(new LongProp("fbasedataid_id"));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public MulBasedataProp clone() {
        MulBasedataProp p = (MulBasedataProp) super.clone();
        try {
            p.itemType = (DynamicObjectType) itemType.clone();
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
