// Stand-in for the host platform's query service: flat rows keyed by the select strings, through the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** One row per main row, or per entry row when entry properties are selected. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.queryRows(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.queryRows(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
