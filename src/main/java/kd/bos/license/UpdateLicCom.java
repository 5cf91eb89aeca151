/*
 * Marks license-group assignments that cannot be applied as failed and records why.
 * checkAssignData either takes a caller-supplied error list or builds one. To build it, it loads
 * users, reads assignment rows whose sync status is '1' or '2', fills each row with user and group
 * details, and rejects rows in special groups or rows whose users are disabled or forbidden.
 * updateAssignStatus then writes one failed detail log per user into the shared LicenseSyncLog and
 * sets the failed rows' sync status to '3'. Outside test mode it also hands assign logs to
 * ILicenseService. The test flag switches the row query and the update to the trial table.
 */
package kd.bos.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.User;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

public class UpdateLicCom {

    private static Log log = LogFactory.getLog(UpdateLicCom.class);

    /**
     * Shared sync log. updateAssignStatus appends failure detail entries to its log list and
     * stamps its primary key into each failed row's fsynclogid.
     */
    private LicenseSyncLog syncLog = new LicenseSyncLog();

    /**
     * Rows to mark as failed. Null means checkAssignData must compute them. A non-null list
     * supplied by a constructor or setter is persisted as is, without any query or check.
     */
    private List<UserLicenseGroup> errorData = null;

    /**
     * Ids of the users whose details are loaded for the rows. When it is empty, checkAssignData
     * fills it from assignment rows with sync status '1' or '2'.
     */
    private Set<Long> assignUserIds = new HashSet(16);

    private boolean publicFlag = false;

    private boolean ctrlAmount = false;

    private boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();

    /**
     * When true, checkAssignData targets the trial table and updateAssignStatus skips sending
     * assign logs to the license service.
     */
    private boolean test = false;

    /**
     * Copied unchanged into every detail log written by updateAssignStatus.
     */
    private String logType = "3";

    /**
     * Operation text for detail logs. updateAssignStatus substitutes a localized default when it
     * is blank.
     */
    private String operation;
    /**
     * Table read for assignment rows and updated for failures. checkAssignData replaces it with
     * the trial table when test is set.
     */
    private String tableName = "t_lic_userlicensegroup";

    public UpdateLicCom() {
    }

    public UpdateLicCom(LicenseSyncLog licenseSyncLog, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode, boolean isTest) {
        this.syncLog = licenseSyncLog;
        this.publicFlag = isPublic;
        this.ctrlAmount = isCtrlAmount;
        this.highAvailabilityMode = isHighAvailabilityMode;
        this.test = isTest;
    }

    public UpdateLicCom(List<UserLicenseGroup> errorData, LicenseSyncLog licenseSyncLog, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode, boolean isTest) {
        this.errorData = errorData;
        this.syncLog = licenseSyncLog;
        this.publicFlag = isPublic;
        this.ctrlAmount = isCtrlAmount;
        this.highAvailabilityMode = isHighAvailabilityMode;
        this.test = isTest;
    }

    public LicenseSyncLog getLicenseSyncLog() {
        return this.syncLog;
    }

    public void setLicenseSyncLog(LicenseSyncLog licenseSyncLog) {
        this.syncLog = licenseSyncLog;
    }

    public List<UserLicenseGroup> getErrorData() {
        return this.errorData;
    }

    public void setErrorData(List<UserLicenseGroup> errorData) {
        this.errorData = errorData;
    }

    public Set<Long> getAssignUserIds() {
        return this.assignUserIds;
    }

    public void setAssignUserIds(Set<Long> assignUserIds) {
        this.assignUserIds = assignUserIds;
    }

    public boolean isPublic() {
        return this.publicFlag;
    }

    public void setPublic(boolean aPublic) {
        this.publicFlag = aPublic;
    }

    public boolean isCtrlAmount() {
        return this.ctrlAmount;
    }

    public void setCtrlAmount(boolean ctrlAmount) {
        this.ctrlAmount = ctrlAmount;
    }

    public boolean isHighAvailabilityMode() {
        return this.highAvailabilityMode;
    }

    public void setHighAvailabilityMode(boolean highAvailabilityMode) {
        this.highAvailabilityMode = highAvailabilityMode;
    }

    public boolean isTest() {
        return this.test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getLogType() {
        return this.logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    /**
     * Leaves syncLog at its default new instance and test at false. Only the error list, user ids
     * and flags are taken from the arguments.
     */
    public UpdateLicCom(List<UserLicenseGroup> errorData, Set<Long> assignUserIds, List<Object> assignGroupIds, boolean isPublic, boolean isCtrlAmount, boolean isHighAvailabilityMode) {
        this.errorData = errorData;
        this.assignUserIds = assignUserIds;
        this.publicFlag = isPublic;
        this.ctrlAmount = isCtrlAmount;
        this.highAvailabilityMode = isHighAvailabilityMode;
    }

    /**
     * Order matters: the table switch must happen before any SQL is built, and the sync log is
     * initialised before updateAssignStatus appends to its logs. Example: with errorData null and
     * no user ids, the ids are read from the database. If none exist, the method returns before
     * updateAssignStatus and leaves errorData an empty list.
     */
    public void checkAssignData() {
        if (this.test) {
            this.tableName = "t_lic_userlicgroup_trial";
        }
        LicenseUpdateUtil.initLicenseSyncLog(this.syncLog);
        this.syncLog.getLogs();
        // A caller-supplied error list skips every check and goes straight to persistence.
        if (null != this.errorData) {
            updateAssignStatus();
            return;
        }
        this.errorData = new ArrayList(16);
        if (CollectionUtils.isEmpty(this.assignUserIds)) {
            // Collects the ids of users that own pending rows, so their details can be loaded in
            // one call.
            DB.query(DBRoute.base, "select fuserid userId, fgroupid groupId from t_lic_userlicensegroup where fsyncstatus in ('1','2')", rs -> {
                while (rs.next()) {
                    this.assignUserIds.add(rs.getLong("userId"));
                }
                return null;
            });
        }
        // Nothing is pending, so the method returns without persisting anything.
        if (CollectionUtils.isEmpty(this.assignUserIds)) {
            return;
        }
        List<User> userList = UserUtil.getUserListBySet(this.assignUserIds);
        // Indexes users by id so each row can look up its owner directly.
        Map<Long, User> userMap = new HashMap<>(userList.size());
        for (User user : userList) {
            userMap.put(user.getUserId(), user);
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid userGroupId,fuserid userId,fgroupid groupId,fsyncstatus status from ", new Object[0]);
        sb.append(this.tableName, new Object[0]);
        sb.append(" where fsyncstatus in ('1','2')", new Object[0]);
        // Try-with-resources closes the DataSet even when mapping a row throws.
        try (DataSet dataSet = DB.queryDataSet("queryAssignGroupUser", DBRoute.base, sb)) {
            // The keys of this map are compared with group ids as strings in rejectSpecialGroup.
            Map specialGroup = LicenseGroupUtil.getLicenseGroup("2");
            Map allGroupIdAndName = LicenseGroupUtil.getAllGroupIdAndName(null);
            List<UserLicenseGroup> userLicenseGroups = new ArrayList<>(16);
            String uniqueField = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                if (null != row) {
                    UserLicenseGroup userLicenseGroup = new UserLicenseGroup();
                    userLicenseGroup.setId(row.getLong("userGroupId"));
                    Long groupId = row.getLong("groupId");
                    Long userId = row.getLong("userId");
                    // Rows without a user id are dropped and never checked.
                    if (null != userId) {
                        User user2 = userMap.get(userId);
                        // A user missing from userMap gets a blank User, so the row carries that
                        // object's default name, contact and status values.
                        if (null == user2) {
                            user2 = new User();
                        }
                        userLicenseGroup.setUserId(userId);
                        userLicenseGroup.setUserName(user2.getUserName());
                        userLicenseGroup.setUserPhone(user2.getPhone());
                        userLicenseGroup.setUserEmail(user2.getEmail());
                        userLicenseGroup.setUserEnable(user2.isEnable());
                        userLicenseGroup.setUserFoebidden(user2.isForbidden());
                        userLicenseGroup.setGroupId(groupId);
                        // Looks up the name by the row's Long group id. A group unknown to the
                        // lookup leaves the name null.
                        userLicenseGroup.setGroupName((String) allGroupIdAndName.get(groupId));
                        userLicenseGroups.add(userLicenseGroup);
                    }
                }
            }
            Iterator<UserLicenseGroup> it2 = userLicenseGroups.iterator();
            // Rows that pass every check stay out of errorData and are never updated.
            while (true) {
                if (it2.hasNext()) {
                    UserLicenseGroup userLicenseGroup2 = it2.next();
                    // each group is recorded as an error by the first check that rejects it
                    if (rejectSpecialGroup(userLicenseGroup2, specialGroup.keySet()) || rejectDisabledUser(userLicenseGroup2) || rejectForbiddenUser(userLicenseGroup2)) {
                        continue;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed. Rows rejected before the failure are still
            // persisted by the call below.
            log.error("checkAssignData error.", e);
        }
        updateAssignStatus();
    }

    /**
     * Adds the row, with a localized message naming the group, when its group id as text is a
     * special-group key. It returns the result of add, which is true for the ArrayList built in
     * checkAssignData, so a match stops the remaining checks.
     */
    private boolean rejectSpecialGroup(UserLicenseGroup userLicenseGroup, Set<String> specialGroupSet) {
        if (null == userLicenseGroup || CollectionUtils.isEmpty(specialGroupSet)) {
            return false;
        }
        if (specialGroupSet.contains(userLicenseGroup.getGroupId().toString())) {
            return this.errorData.add(withMessage(userLicenseGroup, ResManager.loadKDString("%s为特性分组，无需分配。", "UserLicGroupUtil_10", "bos-license-business", new Object[]{userLicenseGroup.getGroupName()})));
        }
        return false;
    }

    /**
     * Rejects the row when isUserEnable is false, recording a localized message about the person's
     * disabled status.
     */
    private boolean rejectDisabledUser(UserLicenseGroup userLicenseGroup) {
        if (null == userLicenseGroup) {
            return false;
        }
        if (!userLicenseGroup.isUserEnable()) {
            return this.errorData.add(withMessage(userLicenseGroup, ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business", new Object[0])));
        }
        return false;
    }

    /**
     * Rejects the row when isUserFoebidden is true, recording a localized message about the user's
     * disabled status.
     */
    private boolean rejectForbiddenUser(UserLicenseGroup userLicenseGroup) {
        if (null == userLicenseGroup) {
            return false;
        }
        if (userLicenseGroup.isUserFoebidden()) {
            return this.errorData.add(withMessage(userLicenseGroup, ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business", new Object[0])));
        }
        return false;
    }

    private boolean rejectMissingField(UserLicenseGroup userLicenseGroup, String field) {
        if (null == userLicenseGroup || StringUtils.isBlank(field)) {
            return false;
        }
        if (("username".equals(field) && StringUtils.isBlank(userLicenseGroup.getUserName())) || (("email".equals(field) && StringUtils.isBlank(userLicenseGroup.getUserEmail())) || ("phone".equals(field) && StringUtils.isBlank(userLicenseGroup.getUserPhone())))) {
            return this.errorData.add(withMessage(userLicenseGroup, String.format(ResManager.loadKDString("用户的%1$s为空。", "LicenseSnapshotEngine_28", "bos-license-business", new Object[0]), field)));
        }
        return false;
    }

    /**
     * Sets the message on the same object and returns it, so the error list holds the original row
     * rather than a copy. A null row passes through unchanged.
     */
    private UserLicenseGroup withMessage(UserLicenseGroup userLicenseGroup, String message) {
        if (null == userLicenseGroup) {
            return userLicenseGroup;
        }
        userLicenseGroup.setMessage(message);
        return userLicenseGroup;
    }

    private void closeDataSet(DataSet dataSet) {
        if (null == dataSet) {
            return;
        }
        dataSet.close();
    }

    /**
     * Persists failures. Example: errors for user 7 in groups A and B, and for user 9 in group C,
     * give two detail logs (the first row's message per user), three assign logs and three row ids
     * in the update. An empty or null error list writes nothing.
     */
    private void updateAssignStatus() {
        if (CollectionUtils.isEmpty(this.errorData)) {
            return;
        }
        if (StringUtils.isBlank(this.operation)) {
            this.operation = ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0", "bos-license-business", new Object[0]);
        }
        List<LicenseAssignLog> assignLogs = new ArrayList<>(10);
        List<LicenseSyncDetailLog> logs = this.syncLog.getLogs();
        // The current request user is passed to every assign log built below.
        Long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> userIdSet = new HashSet<>(16);
        List<Object> failIds = new ArrayList<>(16);
        for (UserLicenseGroup assignGroup : this.errorData) {
            failIds.add(assignGroup.getId());
            Long userId = assignGroup.getUserId();
            // add returns false for a repeated user, so only the first row per user produces a
            // detail log.
            if (userIdSet.add(userId)) {
                LicenseSyncDetailLog syncDetailLog = new LicenseSyncDetailLog();
                syncDetailLog.setUser(assignGroup.getUserName());
                syncDetailLog.setPhone(assignGroup.getUserPhone());
                syncDetailLog.setEmail(assignGroup.getUserEmail());
                syncDetailLog.setLogType(this.logType);
                syncDetailLog.setOperation(this.operation);
                syncDetailLog.setReason(assignGroup.getMessage());
                syncDetailLog.setDescription(assignGroup.getMessage());
                syncDetailLog.setSuccess(false);
                logs.add(syncDetailLog);
            }
            // One assign log is built per errored row, so repeats of the same user are kept here.
            assignLogs.add(new LicenseAssignLog(assignGroup.getAssigntime(), currUserId, userId, assignGroup.getMessage(), 0, 1, assignGroup.getGroupId(), true));
        }
        SqlBuilder sb = new SqlBuilder();
        Long syncLogId = this.syncLog.getPkId();
        sb.append("update ", new Object[0]).append(this.tableName, new Object[0]);
        // Failed rows get sync status '3', status '0', a fresh assign time and the current sync
        // log id.
        sb.append(" set fsyncstatus = '3',fstatus = '0',fassigntime = now(),fsynclogid = ", new Object[0]).append(String.valueOf(syncLogId), new Object[0]);
        // failIds holds the id of every errored row, including several rows of the same user.
        sb.append(" where ", new Object[0]).appendIn("fid", failIds);
        DB.execute(DBRoute.base, sb);
        // Test runs update the trial table but send no assign logs to the license service.
        if (!this.test) {
            ILicenseService delegate = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
            delegate.addAssignLogs(assignLogs);
        }
    }
}
