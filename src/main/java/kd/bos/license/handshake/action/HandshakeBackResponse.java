/*
 * Bean for the reply to HandshakeBackRequest. It holds errcode, English and Chinese descriptions,
 * a success flag and a single DataResponse with actionId, an Integer success and a message. Unlike
 * HandshakeResponse, data here is one object, not a list.
 */
package kd.bos.license.handshake.action;

public class HandshakeBackResponse {
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int errcode;
    private String description;
    private String descriptionCn;
    private DataResponse data;
    private Boolean success;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The accessor pair is named description_cn, so the bean property is description_cn even
     * though the field is descriptionCn.
     */
    public String getDescription_cn() {
        return descriptionCn;
    }

    public void setDescription_cn(String description_cn) {
        this.descriptionCn = description_cn;
    }

    public DataResponse getData() {
        return data;
    }

    public void setData(DataResponse dataResponse) {
        this.data = dataResponse;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public static class DataResponse {
        private String actionId;
        /**
         * Integer here, unlike the Boolean success on the outer response.
         */
        private Integer success;
        private String message;
        public String getActionId() {
            return actionId;
        }

        public void setActionId(String actionId) {
            this.actionId = actionId;
        }

        public Integer getSuccess() {
            return success;
        }

        public void setSuccess(Integer success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
