/*
 * Implements the licence service interface, answering most calls from the LicenseCache and
 * LicenseCacheMrg caches or from SQL on the base route over licence, group and user tables. Writes
 * go to t_lic_assignlog as one batch, to the application log through LogServiceHelper, and to the
 * cached upload-progress JSON, which updateUploadRegUserProgress reads, overwrites and writes
 * back. getProductVersion builds on getProductInfo, which builds on getProductInfos, so all three
 * treat the licence row with the lowest fid as first. The class holds no state besides its logger.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * The module's licence service: each answer comes from the module's caches and tables.
 */
public class LicenseServiceImpl implements ILicenseService {
    private static final Log log = LogFactory.getLog(LicenseServiceImpl.class);

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        // Null or empty input returns before any id is generated, so an empty batch never reaches
        // the database.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(logs.size());
        for (LicenseAssignLog l : logs) {
            // Each row gets a fresh global id; the array order must match the insert's column
            // list, and the status is stored as the text "1" or "0".
            params.add(new Object[]{DB.genGlobalLongId(), l.getOpTime(), l.getOperatorId(), l.getUserId(),
                    l.getOpDescription(), l.getSource(), l.getOpType(), l.getGroupId(), l.isStatus() ? "1" : "0"});
        }
        DB.executeBatch(DBRoute.base, "insert into t_lic_assignlog (fid, foptime, foperatorid, fuserid, fopdescription, "
                + "fsource, foptype, fgroupid, fstatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
    }

    @Override
    public LicenseConfig getLicenseConfig() {
        return LicenseConfigHelper.getLicenseConfigImpl();
    }

    @Override
    public String getLicenseConfig(String fileName) {
        return LicenseConfigHelper.getLicenseConfig(fileName);
    }

    @Override
    public void addLog(String opName, String message) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID("bos");
        info.setBizObjID("lic_license");
        info.setOpName(opName);
        info.setOpDescription(message);
        LogServiceHelper.addLog(info);
    }

    @Override
    public SyncLicenseProgressInfo getUploadRegUserProgress() {
        String progress = LicenseCache.getUploadRegUserProgress();
        // A missing cache entry yields a fresh default object rather than null, so
        // updateUploadRegUserProgress can always set fields on the result.
        return progress == null ? new SyncLicenseProgressInfo()
                : SerializationUtils.fromJsonString(progress, SyncLicenseProgressInfo.class);
    }

    @Override
    public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean inUpdate, boolean inDownload) {
        // Reading first means that any progress fields not set below keep their cached values; the
        // seven passed in are overwritten.
        SyncLicenseProgressInfo info = getUploadRegUserProgress();
        info.setInSync(inSync);
        info.setHasSyncNum(hasSyncNum);
        info.setSyncTotal(syncTotal);
        info.setUpdateSuccess(updateSuccess);
        info.setDownloadSuccess(downloadSuccess);
        info.setInUpdate(inUpdate);
        info.setInDownload(inDownload);
        LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(info));
    }

    /** "true" for a public tenant, as the licence update caches it per tenant; "false" otherwise. */
    @Override
    public String getPubTenantType() {
        // The key includes the current tenant id, so each tenant has its own entry; for tenant t
        // the lookup is key "tenant_type_t", field "tenant_type".
        String type = LicenseCacheMrg.getCache("tenant_type_" + RequestContext.get().getTenantId(), "tenant_type");
        return type == null ? Boolean.FALSE.toString() : type;
    }

    @Override
    public int getModeType() {
        return LicenseCache.getModelType();
    }

    @Override
    public int getTotalNumber(Long groupId) {
        Integer total = LicenseCache.getGroupTotal().get(groupId);
        // Groups missing from the cached totals map count as 0 instead of failing on unboxing.
        return total == null ? 0 : total;
    }

    @Override
    public String getProductVersion() {
        // With no licence rows, getProductInfo returns an empty map, the lookup yields null, and
        // the result is the empty string.
        String version = (String) getProductInfo().get("productversion");
        return version == null ? "" : version;
    }

    @Override
    public List<Map<String, Object>> getProductInfos() {
        // The left join keeps licence rows without a matching t_lic_isvprod row, whose productTag
        // is then null; ordering by fid fixes which row counts as first.
        return DB.query(DBRoute.base, "select l.fproductversion, l.fprodid, l.fsoftwarecode, p.fproducttag from t_lic_license l"
                + " left join t_lic_isvprod p on p.fid = l.fprodid order by l.fid", rs -> {
            List<Map<String, Object>> infos = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> info = new HashMap<>(4);
                info.put("productversion", rs.getString("fproductversion"));
                info.put("prodid", rs.getString("fprodid"));
                info.put("softwareCode", rs.getString("fsoftwarecode"));
                info.put("productTag", rs.getString("fproducttag"));
                infos.add(info);
            }
            return infos;
        });
    }

    @Override
    public Map<String, Object> getProductInfo() {
        List<Map<String, Object>> infos = getProductInfos();
        return infos.isEmpty() ? new HashMap<>(0) : infos.get(0);
    }

    /** Users holding a seat, with their enable state, as the cloud member sync sends them. */
    @Override
    public List<CloudUserInfo> getCloudUserInfo() {
        // distinct collapses a user in several groups into one entry; only assignments with sync
        // status "1" count, and users without a t_sec_user_u row get a null userName.
        return DB.query(DBRoute.base, "select distinct u.fid, u.fnumber, u.fphone, u.femail, u.fenable, uu.fusername"
                + " from t_lic_userlicensegroup ug inner join t_sec_user u on u.fid = ug.fuserid"
                + " left join t_sec_user_u uu on uu.fid = u.fid where ug.fsyncstatus = ? order by u.fid", new Object[]{"1"}, rs -> {
            List<CloudUserInfo> users = new ArrayList<>();
            while (rs.next()) {
                CloudUserInfo user = new CloudUserInfo();
                user.setUserId(rs.getLong("fid"));
                user.setNumber(rs.getString("fnumber"));
                user.setUserName(rs.getString("fusername"));
                user.setPhone(rs.getString("fphone"));
                user.setEmail(rs.getString("femail"));
                // Enable text "1" becomes status 1; any other value, null included, becomes 0.
                user.setStatus("1".equals(rs.getString("fenable")) ? 1 : 0);
                users.add(user);
            }
            return users;
        });
    }

    @Override
    public void addUsers2LicGroupDif(Set<Long> userIds) {
        // Only logs the ids; no cache or table changes.
        log.info("license group changed for users: {}", userIds);
    }

    @Override
    public Set<LicenseControlPolicy> getLicControlPolicy() {
        return EnumSet.of(LicenseControlPolicy.MODULE);
    }

    /** Whether the licence holds the group of this number in force today. */
    @Override
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        // One timestamp serves as both bounds, so a detail counts only if it began at or before
        // now and ends at or after now.
        Date now = new Date();
        // An empty result set gives 0, so an unknown group number yields hasLicense false; any
        // positive count, such as 2, yields true.
        Integer count = DB.query(DBRoute.base, "select count(1) c from t_lic_licensedetail d inner join t_lic_group g"
                + " on g.fid = d.fgroupid where g.fnumber = ? and d.fbegindate <= ? and d.fenddate >= ?",
                new Object[]{groupNumber, now, now}, rs -> rs.next() ? rs.getInt("c") : 0);
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(count > 0);
        return result;
    }

    @Override
    public String checkAppInLicenseCtrl(String appId) {
        return LicenseCache.checkAppInLicenseCtrl(appId);
    }
}
