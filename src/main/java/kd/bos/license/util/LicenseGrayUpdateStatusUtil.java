/*
 * Ends the granted gray features when the management centre hands out no gray licence any more.
 */
package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.service.cache.LicenseGrayCache;

public class LicenseGrayUpdateStatusUtil {

    private LicenseGrayUpdateStatusUtil() {
    }

    /**
     * Suspends every granted (Success) gray feature, as an update does for the features a new
     * gray licence file no longer carries, then drops the gray caches so they are rebuilt.
     */
    public static void terminateGrayFeature() {
        DB.execute(DBRoute.basedata, "UPDATE t_lic_grayfeature SET fstatus = ? WHERE fstatus = ?",
                new Object[] {GrayLicApplyStatusEnum.Suspend.toString(), GrayLicApplyStatusEnum.Success.toString()});
        LicenseGrayCache.clearAllCache();
    }
}
