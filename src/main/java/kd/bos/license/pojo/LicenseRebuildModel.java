/*
 * Serializable holder of a set of group ids, null until setGroupIds is called; the setter keeps
 * the caller's set itself.
 */
package kd.bos.license.pojo;

import java.io.Serializable;
import java.util.Set;

public class LicenseRebuildModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<Long> groupIds;

    public LicenseRebuildModel() {
    }

    public Set<Long> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Set<Long> groupIds) {
        this.groupIds = groupIds;
    }
}
