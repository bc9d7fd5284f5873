// Stand-in for the application platform: base data field: holds the referenced object, stored by id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private EntityType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Entity number of the record referenced from this object. */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }

    public void setComplexType(EntityType complexType) {
        this.complexType = complexType;
        if (complexType != null) {
            this.baseEntityId = complexType.getName();
        }
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** Ids are kept as Long (numbers) or String; a given object stays as it is. */
    @Override
    public Object convert(Object raw) {
        if (raw instanceof Number) {
            return ((Number) raw).longValue();
        }
        return raw instanceof String && ((String) raw).isEmpty() ? null : raw;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
