/*
 * Mutable snapshot of the progress, with a getter and setter for every field. The no-arg
 * constructor leaves the counts at 0, the flags false and the messages null.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

// Progress of "upload registered users, download licence, update licence"; JSON in the shared cache.
public class SyncLicenseProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Users uploaded so far, read against syncTotal; for example, 40 of 200 is 20 percent. Nothing
     * here keeps hasSyncNum at or below syncTotal, or keeps syncTotal above 0 before a percentage
     * is taken.
     */
    private int hasSyncNum;
    private int syncTotal;
    /**
     * Each stage has an in-progress flag and a success flag. A success flag defaults to false, so
     * on its own it cannot tell a stage that is running from one that never ran; read it together
     * with the matching in-flag.
     */
    private boolean updateSuccess;
    private boolean downloadSuccess;
    private boolean inSync;
    private boolean inDownload;
    private boolean inUpdate;
    /**
     * Neither message is among the parameters of updateUploadRegUserProgress, so the messages are
     * set only through these setters.
     */
    private String downloadMsg;
    private String updateMsg;

    public SyncLicenseProgressInfo() {
    }

    public int getHasSyncNum() {
        return hasSyncNum;
    }

    public void setHasSyncNum(int hasSyncNum) {
        this.hasSyncNum = hasSyncNum;
    }

    public int getSyncTotal() {
        return syncTotal;
    }

    public void setSyncTotal(int syncTotal) {
        this.syncTotal = syncTotal;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean inSync) {
        this.inSync = inSync;
    }

    public boolean isInDownload() {
        return inDownload;
    }

    public void setInDownload(boolean inDownload) {
        this.inDownload = inDownload;
    }

    public boolean isInUpdate() {
        return inUpdate;
    }

    public void setInUpdate(boolean inUpdate) {
        this.inUpdate = inUpdate;
    }

    public String getDownloadMsg() {
        return downloadMsg;
    }

    public void setDownloadMsg(String downloadMsg) {
        this.downloadMsg = downloadMsg;
    }

    public String getUpdateMsg() {
        return updateMsg;
    }

    public void setUpdateMsg(String updateMsg) {
        this.updateMsg = updateMsg;
    }
}
