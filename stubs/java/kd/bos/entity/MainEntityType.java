// Stand-in for the host platform's main entity type: the DynamicObjectType of an entity's header table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String table, String pk, boolean stringPk) {
        super(name, table, pk, null, stringPk);
    }
}
