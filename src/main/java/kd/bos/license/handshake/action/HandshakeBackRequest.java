/*
 * Bean for a request with an actionId and a list of Data entries. Each entry carries sn,
 * secretVersion, nonce, timestamp and sign, plus a nested DataObject with license nonce, core-info
 * sign, device id, license creation date, data-center ids and dealMethod. secret is marked
 * JsonIgnore on both its field and getter, so it stays in memory and is left out of Jackson
 * output. There are no JsonProperty annotations, so JSON names follow the bean property names. Two
 * overloaded setters normalise loosely typed input: one for secretVersion and one for
 * licCreateDate.
 */
package kd.bos.license.handshake.action;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.servicehelper.TimeServiceHelper;

public class HandshakeBackRequest {

    private String actionId;
    private List<Data> data;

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
        private String sn;
        /**
         * Set only through setSecret; Jackson skips it when writing this object.
         */
        @JsonIgnore
        private String secret;
        private Integer secretVersion;
        private String nonce;
        private Long timestamp;
        private String sign;
        private DataObject dataObject;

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
         * Parses text into secretVersion, with -1 standing for unparsable input: "3" gives 3,
         * while "v3" or null both give -1, because Integer.parseInt throws NumberFormatException
         * for either.
         */
        public void setSecretVersion(String secretVersion) {
            try{
                this.secretVersion = Integer.parseInt(secretVersion);
            }catch (NumberFormatException e){
                this.secretVersion = -1;
            }
        }

        public String getNonce() {
            return nonce;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public DataObject getDataObject() {
            return dataObject;
        }

        public void setDataObject(DataObject dataObject) {
            this.dataObject = dataObject;
        }

        /**
         * Shape of the nested payload. It differs from HandshakeRequest.Data.DataObject in
         * carrying dealMethod where that class has type.
         */
        public static class DataObject {
            private String licenseNonce;
            private String coreInfoSign;
            private String deviceId;
            private String licCreateDate;
            private List<String> dataCenterIds;
            private Integer dealMethod;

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
             * Converts a Date to text in the system time zone given by TimeServiceHelper, using
             * pattern yyyy-MM-dd HH:mm:ss. Epoch millisecond 0 in a UTC+8 zone gives "1970-01-01
             * 08:00:00", and a null Date gives the empty string rather than null.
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

            public Integer getDealMethod() {
                return dealMethod;
            }

            public void setDealMethod(Integer dealMethod) {
                this.dealMethod = dealMethod;
            }
        }
    }

}
