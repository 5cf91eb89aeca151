// Stand-in for the host platform's business data service: loads whole objects through the stand-in ORM (no cache).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Every property of the entity is loaded whatever the select list names. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.load(entityName, filters, orderBy);
    }

    /** Objects keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(entityName, filters, null)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = ORM.load(entityName, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /** A new empty object of the entity, without an id. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(ORM.type(entityName));
    }

    public static void removeCache(DynamicObjectType type) {
    }
}
