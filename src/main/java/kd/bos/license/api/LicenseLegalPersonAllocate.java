/*
 * Exposes a POST endpoint that sets how many licenses of a license group a legal-person company
 * may use, keeping one lic_legalassign record per company and group. The public method validates
 * the input and checks that the current user is an admin. saveLegalPersonAssignment then loads
 * every assignment of the group, compares their sum with the group's total from
 * LicenseServiceHelper, and creates or updates the company's record.
 */
package kd.bos.license.api;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description：法人公司许可分配API
 */
@ApiController(value = "bos", desc = "法人公司许可分配API")
@ApiMapping(value = "/license")
public class LicenseLegalPersonAllocate implements Serializable {
    private static final Log LOG = LogFactory.getLog(LicenseLegalPersonAllocate.class);
    // 法人公司许可分配实体id
    private static final String LEGAL_ASSIGN_ENTITY = "lic_legalassign";

    @ApiPostMapping(value = "/legalPersonAllocate", desc = "法人公司许可分配API")
    public CustomApiResult<Boolean> legalPersonAllocate(
            @ApiParam(value = "法人公司ID", required = true) final Long legalPersonId,
            @ApiParam(value = "许可分组ID", required = true) final Long groupId,
            @ApiParam(value = "分配数量", required = true) final int allocateCount) {
        // Zero is an accepted count; only a negative count or a missing id is rejected, before any
        // permission check or data access.
        if (legalPersonId == null || groupId == null || allocateCount < 0) {
            return CustomApiResult.fail("",
                    ResManager.loadKDString("法人公司许可分配信息有误。", "LicenseLegalPersonAllocate_0", "bos-license-business"));
        }
        final long currUserId = RequestContext.get().getCurrUserId();
        if(!PermissionServiceHelper.isAdminUser(currUserId, "10")){
            LOG.debug("当前用户没有法人公司许可分配的权限，当前用户ID："+currUserId);
            return CustomApiResult.fail("",
                ResManager.loadKDString("当前用户没有法人公司许可分配的权限，请联系管理员。", "LicenseLegalPersonAllocate_1", "bos-license-business"));
        }
        return saveLegalPersonAssignment(legalPersonId, groupId, allocateCount);
    }

    private CustomApiResult saveLegalPersonAssignment(final Long legalPersonId, final Long groupId,
        final int allocateCount) {
        // 1、判断已分配的总数是否大于许可组下的总数，若大于，则提示。
        final DynamicObject[] objects =
            BusinessDataServiceHelper.load(LEGAL_ASSIGN_ENTITY, "org, assignednum, usednum",
                new QFilter("group", "=", groupId).toArray());
        final int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
        // The group is examined further when it already has assignments or when the request alone
        // fits the total; a request above the total in a group with no assignments is rejected
        // here with message _2.
        if (objects != null && objects.length != 0 || allocateCount <= totalNumber) {
            DynamicObject object = null;
            int otherAssignedNum = 0;
            // Splits the group's records into the target company's own record, whose amount will
            // be replaced, and the sum assigned to every other company.
            for (final DynamicObject item : objects) {
                if (legalPersonId.equals(item.getLong("org_id"))) {
                    object = item;
                } else {
                    otherAssignedNum += item.getInt("assignednum");
                }
            }
            // Example: the total is 100 and other companies hold 30 and 40, so 70; a request of 30
            // reaches exactly 100 and passes, while 31 fails with message _4.
            if (allocateCount + otherAssignedNum <= totalNumber) {
                // 2、已使用数量是否大于设定的分配数量，若大于，则提示，否则更新。
                if (object == null) {
                    // A company with no record yet gets a new one linked to the company and the
                    // group, starting with nothing used.
                    object = BusinessDataServiceHelper.newDynamicObject(LEGAL_ASSIGN_ENTITY);
                    object.set("org", legalPersonId);
                    object.set("group", groupId);
                    object.set("usednum", 0);
                } else {
                    // An existing allocation cannot drop below what is already used: with 12 used,
                    // a request of 10 fails and nothing is saved.
                    if (object.getInt("usednum") > allocateCount) {
                        return CustomApiResult.fail("",
                                ResManager.loadKDString("“已使用许可数”大于“分配许可数”,保存失败。", "LicenseLegalPersonAllocate_3", "bos-license-business"));
                    }
                }
                object.set("assignednum", allocateCount);
                SaveServiceHelper.save(new DynamicObject[] {object});
                return CustomApiResult.success(Boolean.TRUE);
            } else {
                return CustomApiResult.fail("", ResManager.loadKDString("设置的“分配许可数”大于当前分组的许可数量，保存失败。", "LicenseLegalPersonAllocate_4",
                    "bos-license-business"));
            }
        } else {
            return CustomApiResult.fail("", ResManager.loadKDString("设置的“分配许可数”大于当前分组的许可数量，保存失败。", "LicenseLegalPersonAllocate_2",
                "bos-license-business"));
        }
    }
}
