// Stand-in for the application platform: a collection of data entities (entry rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    /**
     * This stub drops the item type; the platform's collection keeps it.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.parent = parent;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject && row.getParent() == null) {
            row.setParent((DynamicObject) parent);
        }
        return super.add(row);
    }
}
