/*
 * Gray feature schemes known to this account (t_lic_grayfeaturescheme), by number. Kept per node
 * in GrayFeatureLocalCache, which is cleared when schemes are imported again; an empty table is
 * not cached.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.LocalCache.GrayFeatureLocalCache;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;

public class LicenseGrayFeatureUtil {

    private LicenseGrayFeatureUtil() {
    }

    /**
     * Scheme number to scheme (its id) for every stored scheme; a number the control list
     * names but no scheme carries is not a valid feature.
     */
    public static Map<String, GrayFeatureScheme> getAllFeatureNumberInfos() {
        Map<String, GrayFeatureScheme> schemes = GrayFeatureLocalCache.get();
        if (schemes != null) {
            return schemes;
        }
        schemes = new HashMap<>(16);
        for (Map.Entry<String, Long> entry : LicenseGrayConfigHelper.getSchemeIdMap().entrySet()) {
            GrayFeatureScheme scheme = new GrayFeatureScheme();
            scheme.setId(entry.getValue());
            schemes.put(entry.getKey(), scheme);
        }
        if (!schemes.isEmpty()) {
            GrayFeatureLocalCache.put(schemes);
        }
        return schemes;
    }
}
