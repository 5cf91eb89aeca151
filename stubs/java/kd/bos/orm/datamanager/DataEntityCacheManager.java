// Stand-in for the host platform's entity cache manager: the stand-in ORM caches nothing, so eviction does nothing.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
