// Stand-in for the host platform's save operation: inserts or updates objects and their entries via the stand-in ORM.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    /** Returns the saved objects, each with its id set. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return ORM.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
    }
}
