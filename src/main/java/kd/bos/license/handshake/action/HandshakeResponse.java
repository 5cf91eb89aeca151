/*
 * Jackson bean for the handshake reply, with JSON names fixed by JsonProperty. Top-level errcode,
 * description, description_cn and success wrap a list of DataResponse entries. Each entry echoes
 * actionId, sn, nonce and sign, and holds a DataObjectResponse with code, message, markTime,
 * lastDate and nextHandShakeTime. All numeric fields are boxed types, so a value absent from the
 * JSON stays null and can be told apart from zero.
 */
package kd.bos.license.handshake.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class HandshakeResponse {

    @JsonProperty("errcode")
    private Integer errcode;

    @JsonProperty("description")
    private String description;

    /**
     * Maps the JSON key description_cn onto this field; the accessors here use the camel-case
     * name, unlike HandshakeBackResponse.
     */
    @JsonProperty("description_cn")
    private String descriptionCn;

    @JsonProperty("data")
    private List<DataResponse> data;

    /**
     * Not taken by the four-argument constructor, so it stays null unless set or read from JSON.
     */
    @JsonProperty("success")
    private Boolean success;

    public HandshakeResponse(){}

    /**
     * Builds a reply without the success flag; data is stored as the given list reference.
     */
    public HandshakeResponse(Integer errcode, String description, String descriptionCn, List<DataResponse> data){
        this.errcode = errcode;
        this.description = description;
        this.descriptionCn = descriptionCn;
        this.data = data;
    }

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionCn() {
        return descriptionCn;
    }

    public void setDescriptionCn(String descriptionCn) {
        this.descriptionCn = descriptionCn;
    }

    public List<DataResponse> getData() {
        return data;
    }

    public void setData(List<DataResponse> dataResponse) {
        this.data = dataResponse;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public static class DataResponse {

        @JsonProperty("actionId")
        private String actionId;

        @JsonProperty("sn")
        private String sn;

        @JsonProperty("nonce")
        private String nonce;

        @JsonProperty("sign")
        private String sign;

        @JsonProperty("dataObject")
        private DataObjectResponse dataObject;

        public DataResponse(){}

        /**
         * Sets every field of one entry; dataObject may be null and is stored as given.
         */
        public DataResponse(String actionId, String sn, String nonce, String sign, DataObjectResponse dataObject){
            this.actionId = actionId;
            this.sn = sn;
            this.nonce = nonce;
            this.sign = sign;
            this.dataObject = dataObject;
        }

        public String getActionId() {
            return actionId;
        }

        public void setActionId(String actionId) {
            this.actionId = actionId;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getNonce() {
            return nonce;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public DataObjectResponse getDataObject() {
            return dataObject;
        }

        public void setDataObject(DataObjectResponse dataObject) {
            this.dataObject = dataObject;
        }

        public static class DataObjectResponse {
            @JsonProperty("code")
            private Integer code;

            @JsonProperty("message")
            private String message;

            /**
             * markTime is kept as text, while lastDate and nextHandShakeTime below are Long
             * values.
             */
            @JsonProperty("markTime")
            private String markTime;

            @JsonProperty("lastDate")
            private Long lastDate;

            @JsonProperty("nextHandShakeTime")
            private Long nextHandShakeTime;

            public DataObjectResponse(){}

            /**
             * Sets all five payload fields in declaration order; no value is checked or converted.
             */
            public DataObjectResponse(Integer code, String message, String markTime, Long lastDate, Long nextHandShakeTime){
                this.code = code;
                this.message = message;
                this.markTime = markTime;
                this.lastDate = lastDate;
                this.nextHandShakeTime = nextHandShakeTime;
            }

            public Integer getCode() {
                return code;
            }

            public void setCode(Integer code) {
                this.code = code;
            }

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public String getMarkTime() {
                return markTime;
            }

            public void setMarkTime(String markTime) {
                this.markTime = markTime;
            }

            public Long getLastDate() {
                return lastDate;
            }

            public void setLastDate(Long lastDate) {
                this.lastDate = lastDate;
            }

            public Long getNextHandShakeTime() {
                return nextHandShakeTime;
            }

            public void setNextHandShakeTime(Long nextHandShakeTime) {
                this.nextHandShakeTime = nextHandShakeTime;
            }
        }
    }
}
