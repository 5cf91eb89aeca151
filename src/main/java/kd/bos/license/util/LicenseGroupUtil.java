/*
 * Read access to the licence groups (entity lic_group: id, number, multilanguage name, type '1'
 * user-count or '2' feature/special). All groups are read once and kept per node in
 * LicenseGroupLocalCache, keyed by the id as a string; clearing that cache makes the next call
 * read lic_group again. An empty table is not cached. Every method returns a new map, filtered
 * by type when a type code is given (null means all groups).
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.bean.LicenseGroupType;
import kd.bos.servicehelper.QueryServiceHelper;

public class LicenseGroupUtil {

    private LicenseGroupUtil() {
    }

    /**
     * Group id to group number.
     */
    public static Map<Long, String> getAllGroupIdAndNumber() {
        Map<Long, String> result = new HashMap<>(64);
        getAllGroups().values().forEach(g -> result.put(g.getId(), g.getNumber()));
        return result;
    }

    /**
     * Group id to group name for groups of the given type ("2" feature groups), all when null.
     */
    public static Map<Long, String> getAllGroupIdAndName(String type) {
        Map<Long, String> result = new HashMap<>(64);
        getAllGroups().values().stream().filter(g -> isType(g, type)).forEach(g -> result.put(g.getId(), g.getName()));
        return result;
    }

    /**
     * Group id as a string to group name for groups of the given type, all when null.
     */
    public static Map<String, String> getLicenseGroup(String type) {
        Map<String, String> result = new HashMap<>(64);
        getAllGroups().forEach((id, g) -> {
            if (isType(g, type)) {
                result.put(id, g.getName());
            }
        });
        return result;
    }

    /**
     * Group number to group id as a string.
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        Map<String, String> result = new HashMap<>(64);
        getAllGroups().forEach((id, g) -> result.put(g.getNumber(), id));
        return result;
    }

    /**
     * Group number (the moduleName of a licence) to group name for groups of the given type, all
     * when null.
     */
    public static Map<String, String> getLicenseNumAndGroupInfo(String type) {
        Map<String, String> result = new HashMap<>(64);
        getAllGroups().values().stream().filter(g -> isType(g, type)).forEach(g -> result.put(g.getNumber(), g.getName()));
        return result;
    }

    /**
     * Group id as a string to group info, for those of the given ids that exist.
     */
    public static Map<String, LicenseGroupInfo> getLicenseGroupInfos(List<String> ids) {
        Map<String, LicenseGroupInfo> all = getAllGroups();
        Map<String, LicenseGroupInfo> result = new HashMap<>(ids.size());
        for (String id : ids) {
            LicenseGroupInfo info = all.get(id);
            if (info != null) {
                result.put(id, info);
            }
        }
        return result;
    }

    private static boolean isType(LicenseGroupInfo group, String type) {
        return type == null || type.equals(group.getType().getCode());
    }

    private static Map<String, LicenseGroupInfo> getAllGroups() {
        Map<String, LicenseGroupInfo> groups = LicenseGroupLocalCache.get();
        if (groups != null) {
            return groups;
        }
        groups = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("lic_group", "id, number, name, type", null)) {
            LicenseGroupInfo info = new LicenseGroupInfo();
            info.setId(row.getLong("id"));
            info.setNumber(row.getString("number"));
            info.setName(row.getString("name"));
            info.setType(LicenseGroupType.fromCode(row.getString("type")));
            groups.put(String.valueOf(info.getId()), info);
        }
        if (!groups.isEmpty()) {
            LicenseGroupLocalCache.put(groups);
        }
        return groups;
    }
}
