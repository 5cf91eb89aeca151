/*
 * Splits a list of cloud users into pages of at most 100 and hands each page to the subclass's
 * doPaging, then checks the returned result string. For each page, execPage checks the result's
 * shape and error code, then polls the sync result under the returned key. When a page is
 * accepted, it updates the upload progress and caches the key. exec gathers per-page results into
 * a description string and reports it, together with the running synced-user count, in a map keyed
 * by RESULT and CONT_COUNT. syncedCount is an instance field that is never reset, so it keeps
 * adding up across calls on the same handler.
 */
package kd.bos.license;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.ExceptionUtils;

public abstract class PagingExecuteHandler {
    public static final String RESULT = "result";
    public static final String CONT_COUNT = "count";
    public static final String ERRCODE = "errcode";
    public static final String DESCRIPTION = "description";

    private static Log log = LogFactory.getLog(PagingExecuteHandler.class);

    // 控制台的产品实例编号
    private String productInstanceID = null;
    /**
     * Adds up the sizes of pages whose first result had error code 0; it is read into CONT_COUNT
     * by every exec call on this instance.
     */
    private int syncedCount = 0;

    public String getProductInstanceID() {
        return productInstanceID;
    }

    public void setProductInstanceID(String productInstanceID) {
        this.productInstanceID = productInstanceID;
    }

    public final Map<String, String> exec(List<CloudUserInfo> pagingData) {
        return this.exec(pagingData, true);
    }

    /**
     * Requires a non-null list, because size() is read before any check. Lists of 100 or fewer run
     * as one page numbered 1. Larger lists run as pages numbered from 0. Any KDException from a
     * page stops the loop and skips the final log and return.
     */
    public final Map<String, String> exec(List<CloudUserInfo> pagingData, boolean isSchedulerOpen) {

        // 同步日志
        StringBuilder sb = new StringBuilder();
        StringBuilder returnDes = new StringBuilder();
        // The log keeps the full input size, the handler class name and the start time; exec
        // writes it once at the end.
        sb.append(" [ProductInstanceID] : ").append(productInstanceID).append('\n').append(" [exec operate is] : ")
            .append(this.getClass().getName()).append('\n').append(" [exec start time] : ")
            .append(this.formatTime(new Date())).append('\n').append(" [operate data is] : ")
            .append(pagingData.size()).append('\n');

        if (100 < pagingData.size()) {

            // Branch is entered only when size is greater than 100, so the later pageSize <= size
            // test is always true here.
            int pageSize = 100;
            int pageNum = 0;

            int size = pagingData.size();
            // Ceiling division: 250 users gives 250 / 100 = 2, and the remainder of 50 raises it
            // to 3 pages.
            int forCount = size / pageSize;
            if (pageSize <= size) {
                if (0 < size % pageSize) {
                    forCount += 1;
                }
            }

            for (int index = 0; index < forCount; index++) {
                // 计算分页
                int start = index * pageSize;
                int end = (index + 1) * pageSize;
                // The last page is clamped to the list end, so for 250 users the pages are
                // [0,100), [100,200) and [200,250).
                if (end > size) {
                    end = size;
                }
                List<CloudUserInfo> pageData =
                    pagingData.subList(start, end);
                long pageStartTime = System.currentTimeMillis();
                String pageRet = execPage(sb, pageNum, pageData, pageStartTime, isSchedulerOpen);

                // In the multi-page branch, per-page error code and description go into the
                // returned text, not into the log builder.
                returnDes.append(pageRet).append(' ').append(" [execute page  : ").append(pageNum).append(" ]")
                    .append(" [execute result errorcode ] : ")
                    .append(SynUserToCloudUtils.getReturnErrcode(pageRet)).append('\n')
                    .append(" [execute result des ] : ")
                    .append(SynUserToCloudUtils.getReturnDes(pageRet)).append('\n');
                pageNum++;
            }
        } else {
            int pageNum = 1;

            long pageStartTime = System.currentTimeMillis();
            String pageRet = execPage(sb, pageNum, pagingData, pageStartTime, isSchedulerOpen);
            returnDes.append(pageRet).append(' ');

            // With a single page, the error code and description go into the log instead of the
            // returned text.
            sb.append(" [execute result errorcode ] : ").append(SynUserToCloudUtils.getReturnErrcode(pageRet))
                .append('\n');
            sb.append(" [execute result des ] : ").append(SynUserToCloudUtils.getReturnDes(pageRet)).append('\n');
        }
        sb.append(" [exec end time] :").append(this.formatTime(new Date()));
        log.info("PagingExecuteHandler.exec:pagingData={},result={}",
            SynUserToCloudUtils.convertToJsonString(pagingData), sb.toString());
        Map<String, String> ret = new HashMap<String, String>();
        ret.put(RESULT, returnDes.toString());
        ret.put(CONT_COUNT, String.valueOf(syncedCount));
        return ret;
    }

    /**
     * Runs one page directly with progress updates enabled, always passing true for
     * isSchedulerOpen.
     */
    public String retryExecSync(StringBuilder sb, int pageNum, List<CloudUserInfo> pageData, long pageStartTime) {
        return execPage(sb, pageNum, pageData, pageStartTime, true);
    }

    /**
     * doPaging is called before the empty check, so a null or empty page still reaches the
     * subclass and its raw result is returned unchecked. A non-empty page must pass the shape
     * check, error-code checks and sync-key lookup, each of which throws KDException. Then the
     * page is polled until it is accepted or rejected.
     */
    private String execPage(StringBuilder sb, int pageNum, List<CloudUserInfo> pageData, long pageStartTime,
        boolean isSchedulerOpen) {
        String logStr;
        String execResult = this.doPaging(pageData);
        if (pageData != null && !pageData.isEmpty()) {
            if (!isValidResult(execResult)) {
                logStr = "无法访问企业平台，请检查网络设置。";
                throw new KDException(
                    new ErrorCode("404", ResManager.loadKDString(logStr, "PagingExecuteHandler_0",
                        "bos-license-business", new Object[0])));
            }
            int errorCode = SynUserToCloudUtils.getErrorCode(execResult);
            // The code 4006 from the first result is thrown as-is, using the server's own
            // description.
            if (4006 == errorCode) {
                logStr = errorCode + "";
                throw new KDException(new ErrorCode(logStr, SynUserToCloudUtils.getReturnDes(execResult)));
            }
            if (1534 == errorCode || 500 == errorCode) {
                logStr = "网络繁忙，请稍后再试。";
                throw new KDException(
                    new ErrorCode(errorCode + "",
                        ResManager.loadKDString(logStr, "PagingExecuteHandler_1", "bos-license-business", new Object[0])));
            }
            // The key names the sync job to poll; a blank key is reported with the same 404
            // message as a malformed result.
            String key = SynUserToCloudUtils.getSyncResultKey(execResult);
            if (StringUtils.isBlank(key)) {
                logStr = "无法访问企业平台，请检查网络设置。";
                throw new KDException(new ErrorCode("404", ResManager.loadKDString(logStr, "PagingExecuteHandler_0",
                    "bos-license-business", new Object[0])));
            }

            // 轮询同步结果，最多重试两次
            int stat = 0;
            String errcode = SynUserToCloudUtils
                .getReturnErrcode(SynUserToCloudUtils.getSynResult(key));
            // Ends on "0", "500" or "4006", or after two one-second waits; each wait re-reads the
            // sync result, so there are at most three reads in all.
            while (true) {
                boolean cond1 = !"0".equals(errcode);
                if (!cond1) {
                    break;
                }
                cond1 = !"500".equals(errcode);
                boolean cond2 = !"4006".equals(errcode);

                if (!cond1 || !cond2 || stat >= 2) {
                    break;
                }

                try {
                    ++stat;
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    // An interrupted or failed sleep is only logged; the loop still re-reads the
                    // result.
                    log.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                }

                errcode = SynUserToCloudUtils
                    .getReturnErrcode(SynUserToCloudUtils.getSynResult(key));
            }

            // A page is accepted only when the last code is "0" or "4006" (which is thrown below).
            // For example, codes "1" then "0" and "1", "1", "0" are both accepted, while three
            // other codes in a row fall through to the busy error below.
            if ("0".equals(errcode) || "4006".equals(errcode)) {
                if ("4006".equals(errcode)) {
                    throw new KDException(new ErrorCode(errcode, SynUserToCloudUtils.getReturnDes(execResult)));
                }
                // Counts are based on the first result's code, not the polled one.
                if (0 == errorCode) {
                    syncedCount += pageData.size();
                }
                sb.append(" [retry execute page  : ").append(pageNum).append(" ]").append("\n");
                // 更新补偿注册用户数
                if (isSchedulerOpen) {
                    SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
                    // The last flag marks completion when this page brings the synced number up to
                    // the total. For example, 900 already synced plus 100 in this page equals a
                    // total of 1000, so it is passed as true.
                    if (progress.getHasSyncNum() + pageData.size() == progress.getSyncTotal()) {
                        LicenseServiceHelper
                            .updateUploadRegUserProgress(
                                true,
                                progress.getHasSyncNum()
                                    + pageData.size(),
                                progress.getSyncTotal(), false,
                                false, false, true);
                    } else {
                        LicenseServiceHelper
                            .updateUploadRegUserProgress(
                                true,
                                progress.getHasSyncNum()
                                    + pageData.size(),
                                progress.getSyncTotal(), false,
                                false, false, false);
                    }
                }
                SynUserToCloudUtils.addSyncResultKeyToCacheByExecString(execResult);
                return execResult;
            }
            logStr = "网络繁忙，请稍后再试。";
            throw new KDException(new ErrorCode(errcode,
                ResManager.loadKDString(logStr, "PagingExecuteHandler_1", "bos-license-business", new Object[0])));
        }
        else {
            log.debug("PagingExecuteHandler.retryExecSync : pageData is null");
            return execResult;
        }

    }

    /**
     * Any exception while parsing counts as invalid. The parsed map must hold both ERRCODE and
     * DESCRIPTION.
     */
    private boolean isValidResult(String execResult) {
        try {
            Map<String, String> map = SynUserToCloudUtils.paraseExecResult(execResult);
            if (map == null || !map.containsKey(ERRCODE) || !map.containsKey(DESCRIPTION)) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Package-private hook: a subclass turns one page into the result string that the
     * SynUserToCloudUtils parsers read.
     */
    abstract String doPaging(List<CloudUserInfo> pagingData);

    private String formatTime(Date date) {
        return SynUserToCloudUtils.formatDateToString(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Picks "disableUserPageData" when the first user's status is 0, and "pageData" otherwise,
     * including for null or empty input.
     */
    private String getDataName(List<CloudUserInfo> pageData) {
        String data = "pageData";
        if (null != pageData && pageData.size() > 0) {
            if (0 == pageData.get(0).getStatus()) {
                data = "disableUserPageData";
            }
        }

        return data;
    }
}
