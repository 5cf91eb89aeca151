// Stand-in for the host platform's upgrade service: hooks run before and after an app's upgrade SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
	default UpgradeResult beforeExecuteSqlWithResult(String dbVersion, String buildNumber, String dbRouteKey, String sqlFile) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}

	default UpgradeResult afterExecuteSqlWithResult(String dbVersion, String buildNumber, String dbRouteKey, String sqlFile) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}
}
