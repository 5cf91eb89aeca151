/*
 * A scheduled task that only syncs the MC account sign when either the MC/system database sign
 * check or the license scheme reset check returns true; otherwise it runs the full license
 * initialisation.
 */
package kd.bos.license.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.license.util.LicenseInitializeUtil;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 此定时任务用于同步当前组织标记
 *
 */
public class LicenseSyncMcSignTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if(LicenseInitializeUtil.checkMCAndSysDbSign() || LicenseInitializeUtil.checkResetLicenseSchemeResult()){
            LicenseInitializeUtil.syncMCAccountSign();
        }else{
             LicenseInitializeUtil.initialize();
        }
    }
}
