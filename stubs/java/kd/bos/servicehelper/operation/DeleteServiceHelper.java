// Stand-in for the host platform's delete operation: deletes matching objects and their entries via the stand-in ORM.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Returns the number of deleted objects. */
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }
}
