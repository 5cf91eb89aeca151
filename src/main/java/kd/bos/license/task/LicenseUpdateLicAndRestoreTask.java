/*
 * A scheduled task that downloads the latest license and then restores the trial snapshot. With a
 * null or empty parameter map it always runs. With parameters, it runs only when t_lic_license has
 * a row whose fprodinstcode equals the prodinstCode parameter. downloadAndRestoreLicense catches
 * and logs every exception, so no failure in it reaches the scheduler.
 */
package kd.bos.license.task;

import java.sql.ResultSet;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.log4j.Logger;

/**
 * 创建下载和恢复license的后台任务，只针对试用版进行更新和恢复操作
 *
 */
public class LicenseUpdateLicAndRestoreTask extends AbstractTask{
    private static Logger logger = Logger.getLogger(LicenseUpdateLicAndRestoreTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (null == map ||  map.isEmpty()){
            //无参直接下载并恢复licnese
            downloadAndRestoreLicense();
        }else{
            Object prodinstCode = map.get("prodinstCode");
            // String.valueOf turns a missing prodinstCode into the text "null". ResultSet::next
            // yields true only when at least one row matches.
            if(DB.query(DBRoute.base, "select fid from t_lic_license where fprodinstcode = ? ", new Object[] { String.valueOf(prodinstCode) }, ResultSet::next)){
                //仅针对需要更新的环境进行更新和恢复操作
                downloadAndRestoreLicense();
            }else {
                logger.info("curr License is not need Update.");
            }
        }
    }

    private void downloadAndRestoreLicense(){
        // 重新获取最新的license信息
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        LicenseSyncLog synclog = new LicenseSyncLog();
        // The sync log is given a fresh global id before it is passed to the download call.
        synclog.setPkId(DB.genGlobalLongId());
        try{
            updateLicGroupUser.downloadAndUpdateLicUser(false,synclog);
            // 判断是否需要进行备封操作（特殊场景下不封备）,如果是测试验收授权文件则备封
            boolean isTestLic = (boolean)ThreadCache.get(String.format("%s_%s", "testLicType" , RequestContext.get().getAccountId()), ()-> false );

            if(!LicenseUpdateUtil.isNeedShowUpdateWindows() || isTestLic){
                // license信息更新后的恢复
                if(isTestLic && !LicenseUpdateUtil.isBlankLicense() && LicenseUpdateUtil.isBlankSnapshot()){
                    LicenseSnapshotEngine.backUp();
                }
                boolean isFb = LicenseSnapshotEngine.restoreTrial(null, true);
                if(!isFb){
                    // A failed restore is turned into an exception, which the catch below only
                    // logs.
                    throw new KDException("LicenseUdateLicAndRestoreTask.restoreLic error.");
                }
            }
        }catch (Exception ex){
            logger.error("LicenseUdateLicAndRestoreTask.execute,error.",ex);
        }
    }
}
