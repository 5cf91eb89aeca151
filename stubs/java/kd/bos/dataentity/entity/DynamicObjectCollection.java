// Stand-in for the host platform's object list: query rows, loaded objects or the live rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The type of the rows, used to create new entry rows. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
