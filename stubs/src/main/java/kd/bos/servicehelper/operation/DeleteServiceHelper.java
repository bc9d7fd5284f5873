// Stand-in for the application platform: deleting data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.data.DataStore;

public class DeleteServiceHelper {
    /** Deletes the objects of those ids; returns how many there were. */
    public static int delete(String entityName, Object[] ids) {
        int n = 0;
        for (Object id : ids) {
            if (DataStore.delete(entityName, id)) {
                n++;
            }
        }
        return n;
    }
}
