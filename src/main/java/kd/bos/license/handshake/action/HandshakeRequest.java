/*
 * Jackson bean for the outgoing handshake request: actionId plus a list of Data entries, each
 * signed with sn, secretVersion, timestamp, nonce and sign, and a nested DataObject describing the
 * license and device. JSON names are pinned with JsonProperty. secret and rsaSecret are marked
 * JsonIgnore on both field and getter, so they stay in memory and are never serialized. The
 * all-arguments constructors cover only the serialized fields, so either secret must be set
 * through its setter. Two overloaded setters normalise input: secretVersion from text and
 * licCreateDate from a Date.
 */
package kd.bos.license.handshake.action;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.TimeServiceHelper;

public class HandshakeRequest {

    /**
     * Defaults to "handshake", so both constructors build a handshake request unless setActionId
     * replaces it.
     */
    @JsonProperty("actionId")
    private String actionId = "handshake";

    @JsonProperty("data")
    private List<Data> data;

    public HandshakeRequest(){}

    /**
     * Stores the given list reference itself; later changes to that list show up in the request.
     */
    public HandshakeRequest(List<Data> data){
        this.data = data;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    public static class Data {

        @JsonProperty("sn")
        private String sn;

        @JsonIgnore
        private String secret;

        @JsonProperty("secretVersion")
        private Integer secretVersion;

        @JsonProperty("timestamp")
        private Long timestamp;

        @JsonProperty("nonce")
        private String nonce;

        @JsonProperty("sign")
        private String sign;

        /**
         * Like secret, held only in memory and excluded from JSON; neither constructor sets it.
         */
        @JsonIgnore
        private String rsaSecret;

        @JsonProperty("dataObject")
        private DataObject dataObject;

        public Data(){}

        /**
         * Sets every serialized field; secret and rsaSecret stay null until their setters are
         * called.
         */
        public Data(String sn, Integer secretVersion, Long timestamp, String nonce, String sign, DataObject dataObject){
            this.sn = sn;
            this.secretVersion = secretVersion;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.sign = sign;
            this.dataObject = dataObject;

        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        @JsonIgnore
        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public Integer getSecretVersion() {
            return secretVersion;
        }

        public void setSecretVersion(Integer secretVersion) {
            this.secretVersion = secretVersion;
        }

        /**
         * Text overload: "2" gives 2, while non-numeric text or null gives -1, because
         * Integer.parseInt throws NumberFormatException for both.
         */
        public void setSecretVersion(String secretVersion) {
            try{
                this.secretVersion = Integer.parseInt(secretVersion);
            }catch (NumberFormatException e){
                this.secretVersion = -1;
            }
        }
        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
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

        @JsonIgnore
        public String getRsaSecret() {
            return rsaSecret;
        }

        public void setRsaSecret(String rsaSecret) {
            this.rsaSecret = rsaSecret;
        }

        public DataObject getDataObject() {
            return dataObject;
        }

        public void setDataObject(DataObject dataObject) {
            this.dataObject = dataObject;
        }

        public static class DataObject {

            @JsonProperty("licenseNonce")
            private String licenseNonce;

            @JsonProperty("coreInfoSign")
            private String coreInfoSign;

            @JsonProperty("deviceId")
            private String deviceId;

            @JsonProperty("licCreateDate")
            private String licCreateDate;

            @JsonProperty("dataCenterIds")
            private List<String> dataCenterIds;

            /**
             * Serialized as "type"; the matching field in HandshakeBackRequest's payload is
             * dealMethod.
             */
            @JsonProperty("type")
            private Integer type;

            public DataObject(){}

            public DataObject(String licenseNonce, String coreInfoSign, String deviceId, String licCreateDate, List<String> dataCenterIds, Integer type){
                this.licenseNonce = licenseNonce;
                this.coreInfoSign = coreInfoSign;
                this.deviceId = deviceId;
                this.licCreateDate = licCreateDate;
                this.dataCenterIds = dataCenterIds;
                this.type = type;
            }

            public String getLicenseNonce() {
                return licenseNonce;
            }

            public void setLicenseNonce(String licenseNonce) {
                this.licenseNonce = licenseNonce;
            }

            public String getCoreInfoSign() {
                return coreInfoSign;
            }

            public void setCoreInfoSign(String coreInfoSign) {
                this.coreInfoSign = coreInfoSign;
            }

            public String getDeviceId() {
                return deviceId;
            }

            public void setDeviceId(String deviceId) {
                this.deviceId = deviceId;
            }

            public String getLicCreateDate() {
                return licCreateDate;
            }

            public void setLicCreateDate(String licCreateDate) {
                this.licCreateDate = licCreateDate;
            }

            /**
             * Formats the Date in the system time zone from TimeServiceHelper as yyyy-MM-dd
             * HH:mm:ss, e.g. epoch 0 under UTC+8 gives "1970-01-01 08:00:00". A null Date stores
             * the empty string, not null.
             */
            public void setLicCreateDate(Date licCreateDate) {
                if(licCreateDate == null){
                    this.licCreateDate = "";
                } else {
                    this.licCreateDate = Instant.ofEpochMilli(licCreateDate.getTime())
                            .atZone(TimeServiceHelper.getSysTimeZone().getTimeZone().toZoneId())
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                }
            }

            public List<String> getDataCenterIds() {
                return dataCenterIds;
            }

            public void setDataCenterIds(List<String> dataCenterIds) {
                this.dataCenterIds = dataCenterIds;
            }

            public Integer getType() {
                return type;
            }

            public void setType(Integer type) {
                this.type = type;
            }
        }
    }
}
