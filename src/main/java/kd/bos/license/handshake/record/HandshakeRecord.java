/*
 * Logs each handshake call as a row in T_Lic_HandshakeRecord holding the request body, the HTTP
 * status, the response body and any error text. Each save also submits a background purge of old
 * rows under a fixed task name. The instance fields and accessors form a plain holder that save
 * does not use. The two handshake clients call save from both their success path and their failure
 * path.
 */
package kd.bos.license.handshake.record;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 握手记录
 */
public class HandshakeRecord{

    private static final Log log = LogFactory.getLog(HandshakeRecord.class);

    private Long id;
    private Date time;
    private String requestBody;
    private int status;
    private String responseBody;
    private String errorMsg;

    private static final String insertSql = "insert into T_Lic_HandshakeRecord (fid,ftime,frequestBody,fstatus,freponseBody,ferror) values (?,?,?,?,?,?)";
    private static final String deleteExpiredSql = "delete from T_Lic_HandshakeRecord where DATEDIFF(FTime,CURTIME())>15552000";

    public HandshakeRecord() {
    }

    /**
     * Leaves id null; only the static save assigns ids, and it does so for database rows, not for
     * this object.
     */
    public HandshakeRecord(Date time, String requestBody,  int status, String responseBody, String errorMsg) {
        this.time = time;
        this.requestBody = requestBody;
        this.status = status;
        this.responseBody = responseBody;
        this.errorMsg = errorMsg;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Always returns true when it returns; an insert failure propagates as an exception. status is
     * -1 when the caller never received a response.
     */
    public static boolean save(String requestBody, int status, String responseBody, String errorMsg) {
        long id = DB.genLongId("T_Lic_HandshakeRecord");
        Date time = TimeServiceHelper.now();
        // 后台清理过期数据
        ThreadPools.executeOnce("clearHandshakeRecord",()->{
            try {
                DB.execute(DBRoute.base, deleteExpiredSql);
            }catch (Exception e) {
                log.error("清理许可握手记录失败",e);
            }
        },"secm");
        // The insert runs on the caller's thread after the purge is submitted, so it does not wait
        // for the purge.
        DB.execute(DBRoute.base, insertSql,new Object[]{id,time,requestBody,status,responseBody,errorMsg});
        return true;
    }
}
