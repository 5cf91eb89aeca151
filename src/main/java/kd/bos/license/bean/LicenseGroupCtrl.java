/*
 * Serializable holder of three mutable sets, two of group ids and one of module strings, each
 * created empty at construction; callers add to them through the getters, since no setters exist.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LicenseGroupCtrl implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<Long> curVersionGroups = new HashSet<>();
    private Set<Long> latestVersionGroups = new HashSet<>();
    private Set<String> modules = new HashSet<>();

    public LicenseGroupCtrl() {
    }

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }

    public Set<String> getModules() {
        return modules;
    }
}
