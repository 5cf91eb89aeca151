/*
 * Read access to the licence modules (entity lic_module / t_lic_module with the multilanguage
 * name in t_lic_module_l). Both maps are kept per node in LicenseModuleLocalCache until it is
 * cleared; an empty table is not cached. Callers get their own copy.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.servicehelper.QueryServiceHelper;

public class LicenseModuleUtil {

    private LicenseModuleUtil() {
    }

    /**
     * Module number to module name.
     */
    public static Map<String, String> getAllLicenseModuleName() {
        Map<String, String> numToName = LicenseModuleLocalCache.getNumToName();
        if (numToName == null) {
            numToName = new HashMap<>(1024);
            for (DynamicObject row : QueryServiceHelper.query("lic_module", "number, name", null)) {
                numToName.put(row.getString("number"), row.getString("name"));
            }
            if (!numToName.isEmpty()) {
                LicenseModuleLocalCache.putNumToName(numToName);
            }
        }
        return new HashMap<>(numToName);
    }

    /**
     * Module number to module id as a string (the same read as snapshot restore uses).
     */
    public static Map<String, String> getAllLicenseModuleNumToId() {
        Map<String, String> numToId = LicenseModuleLocalCache.getNumToId();
        if (numToId == null) {
            numToId = LicenseSnapshotEngine.getModuleNumberIdMap();
            if (!numToId.isEmpty()) {
                LicenseModuleLocalCache.putNumToId(numToId);
            }
        }
        return new HashMap<>(numToId);
    }
}
