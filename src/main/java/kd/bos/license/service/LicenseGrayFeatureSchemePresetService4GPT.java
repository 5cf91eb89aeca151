/*
 * After the upgrade SQL runs, asks the basedata service ILicenseGrayService to parse the bundled
 * gray-control config file. Any exception becomes a failed UpgradeResult carrying its message
 * instead of being thrown.
 */
package kd.bos.license.service;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class LicenseGrayFeatureSchemePresetService4GPT implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		try {
			DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService",
					"parseLicenseGrayControlFile", new Object[] { "/licenseGrayControl_cosmic.config" });
			upgradeResult.setSuccess(true);
		} catch (Exception e) {
			upgradeResult.setErrorInfo(e.getMessage());
			upgradeResult.setSuccess(false);
		}
		return upgradeResult;
	}

}
