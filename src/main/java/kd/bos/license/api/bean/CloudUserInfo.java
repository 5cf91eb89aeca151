/*
 * Mutable bean for one user in a cloud member sync page. SynUserToCloudUtils.assembleParamData
 * reads the status of the page's first element only, and sends the page as disableUserPageData
 * when that status is 0 and as pageData otherwise.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

// One registered user pushed to the cloud member sync; status 0 = disabled user.
public class CloudUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private String number;
    private String userName;
    private String phone;
    private String email;
    /**
     * Defaults to 0, so a new object reads as disabled until setStatus gives it another value. A
     * page that mixes statuses is labelled by its first user alone.
     */
    private int status;

    public CloudUserInfo() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
