/*
 * Carries one license group's quota record (product, code, id, total and used counts, validity
 * window, group type, entry id) with a success flag and message, and turns it into a result map.
 * The constructors set the starting state: the message-only one marks failure, the nine-argument
 * one is the only one that marks success, and the others leave success at its false default.
 * validate() can only lower success, never raise it. toResult() runs validate() first, so calling
 * it can change the object's flag and message.
 */
package kd.bos.license.pojo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class FeatureGroupInfo {

    public FeatureGroupInfo() {
    }

    /**
     * Failure result: success is cleared and the message kept, so validate() and toResult() pass
     * it through unchanged.
     */
    public FeatureGroupInfo(String msg) {
        this.success = false;
        this.msg = msg;
    }

    /**
     * Partial record for counting. Success keeps its false default, so validate() returns false at
     * once and toResult() yields success false with a null message.
     */
    public FeatureGroupInfo(String productNo, Long groupId, int assignedCount) {
        this.productNo = productNo;
        this.groupId = groupId;
        this.assignedCount = assignedCount;
    }

    /**
     * Full record, and the only constructor that sets success to true, which validate() then
     * checks against the type and the required fields.
     */
    public FeatureGroupInfo(String productNo, String groupCode, Long groupId, Integer totalCount, Integer assignedCount, Timestamp beginDate, Timestamp endDate, String type, Long entryId) {
        this.productNo = productNo;
        this.groupCode = groupCode;
        this.groupId = groupId;
        this.totalCount = totalCount;
        this.assignedCount = assignedCount;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.type = type;
        this.entryId = entryId;
        this.success = true;
    }

    /**
     * 产品代码
     */
    private String productNo;

    /**
     * 代码
     */
    private String groupCode;

    /**
     * 分组ID
     */
    private Long groupId;

    /**
     * 分配数量
     */
    private Integer totalCount;

    /**
     * 已用数量
     */
    private Integer assignedCount;

    /**
     * 生效日期
     */
    private Timestamp beginDate;

    /**
     * 过期日期
     */
    private Timestamp endDate;

    /**
     * 分组类型
     */
    private String type;

    private Long entryId;

    /**
     * False by default; only the nine-argument constructor or setSuccess makes it true, and
     * validate() only ever sets it to false.
     */
    private boolean success;

    private String msg;

    public String getProductNo() {
        return this.productNo;
    }

    public void setProductNo(String productNo) {
        this.productNo = productNo;
    }

    public String getGroupCode() {
        return this.groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public Long getGroupId() {
        return this.groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Integer getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getAssignedCount() {
        return this.assignedCount;
    }

    public void setAssignedCount(Integer assignedCount) {
        this.assignedCount = assignedCount;
    }

    public Timestamp getBeginDate() {
        return this.beginDate;
    }

    public void setBeginDate(Timestamp beginDate) {
        this.beginDate = beginDate;
    }

    public Timestamp getEndDate() {
        return this.endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * True only when type is exactly "2". A null type gives false rather than an exception,
     * because the constant is the receiver of equals.
     */
    public boolean isFeature() {
        return "2".equals(this.type);
    }

    /**
     * Returns false straight away if success is already false, keeping the existing message. The
     * two checks below are not chained, so a record that is both non-feature and incomplete ends
     * with the incomplete-group message, since the later assignment overwrites the first.
     */
    public boolean validate() {
        if (!this.success) {
            return false;
        }
        if (!isFeature()) {
            this.success = false;
            this.msg = ResManager.loadKDString("非特性类分组禁止扣减数量。", "FeatureGroupInfo_0", "bos-license-business", new Object[0]);
        }
        // groupId and groupCode are not required here. For example, a type "2" record with every
        // listed field set but groupCode null still passes.
        if (StringUtils.isEmpty(this.productNo) || this.entryId == null || this.beginDate == null || this.endDate == null || this.totalCount == null || this.assignedCount == null) {
            this.success = false;
            this.msg = ResManager.loadKDString("分组信息不完整。", "FeatureGroupInfo_1", "bos-license-business", new Object[0]);
        }
        return this.success;
    }

    public Map<String, Object> toResult() {
        // Called for its side effect on success and msg; the branch below reads the field, not the
        // return value.
        this.validate();
        Map<String, Object> result = new HashMap<>(8);
        // A success map holds the nine data fields and no success or msg keys; a failure map holds
        // only those two keys.
        if (this.success) {
            result.put("productNo", productNo);
            result.put("entryId", entryId);
            result.put("beginDate", beginDate);
            result.put("endDate", endDate);
            result.put("totalCount", totalCount);
            result.put("assignedCount", assignedCount);
            result.put("type", type);
            result.put("groupId", groupId);
            result.put("groupCode", groupCode);
        } else {
            result.put("success", this.success);
            result.put("msg", this.msg);
        }
        return result;
    }
}
