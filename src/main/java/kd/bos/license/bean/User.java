/*
 * A bos_user row as the licence module sees it: enable = person enabled, forbidden = user
 * forbidden.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/**
 * Plain serializable bean; each field starts null or false and is filled through setters, and
 * getFieldNumData is its only logic.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed Long, null until setUserId is called.
     */
    private Long userId;
    private String name;
    private String number;
    private String userName;
    private String phone;
    private String email;
    /**
     * Both flags are primitives, so a user read without them set counts as not enabled and not
     * forbidden.
     */
    private boolean enable;
    private boolean forbidden;

    public User() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    // Value of the unique login field named by fieldNum ("email", "username", otherwise the phone).
    public String getFieldNumData(String fieldNum) {
        // The match is exact and case-sensitive, so "Email" falls through to the phone branch.
        if ("email".equals(fieldNum)) {
            return email;
        }
        // Any other value, null included, returns the phone; for example, getFieldNumData("phone")
        // and getFieldNumData(null) both return the phone field.
        return "username".equals(fieldNum) ? userName : phone;
    }
}
