// Stand-in for the application platform: saving data entities to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    /** Stores the objects; new objects and entry rows get their ids set. Returns the objects. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DataStore.save(o);
        }
        return objects;
    }
}
