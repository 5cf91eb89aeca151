/*
 * Supplies the signing and checking routines for the handshake and gateway calls. Handshake
 * requests are signed with a SHA-256 hex digest of pipe-joined fields led by the app secret, and
 * gateway headers are signed with a Base64 HmacSHA256. Handshake responses are checked with an RSA
 * public key, and the AES-GCM secret returned by the gateway is decrypted here. Field order and
 * null handling in each signed string must match what the peer computes, or the signatures will
 * not match.
 */
package kd.bos.license.handshake.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.SortedMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.handshake.action.HandshakeBackRequest;
import kd.bos.license.handshake.action.HandshakeRequest;
import kd.bos.license.handshake.action.HandshakeResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class CryptoUtil {

    private static final Log log = LogFactory.getLog(CryptoUtil.class);

    private static final String SHA256_ALGORITHM = "SHA-256";
    private static final String RSA_SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * 生成握手验签
     */
    public static String generateSignForHandshake(String appSecret, String sn, Long timestamp, String nonce,
        HandshakeRequest.Data.DataObject dataParams) {
        // Field order is fixed:
        // appSecret|sn|timestamp|nonce|licenseNonce|coreInfoSign|deviceId|licCreateDate|dataCenterIds|type.
        // Lists become ["a","b"] or an empty string. A null licenseNonce or coreInfoSign becomes empty, but a null
        // deviceId, licCreateDate, type or timestamp is appended as the text "null".
        StringBuilder signDataBuilder = new StringBuilder();
        signDataBuilder
            .append(appSecret)
            .append("|").append(sn)
            .append("|").append(timestamp)
            .append("|").append(nonce)
            .append("|").append(toStringOrEmpty(dataParams.getLicenseNonce()))
            .append("|").append(toStringOrEmpty(dataParams.getCoreInfoSign()))
            .append("|").append(dataParams.getDeviceId())
            .append("|").append(dataParams.getLicCreateDate())
            .append("|").append(joinJsonArray(dataParams.getDataCenterIds()))
            .append("|").append(dataParams.getType());

        return Sha256Encode(signDataBuilder.toString());
    }

    /**
     * 生成握手回调验签
     */
    public static String generateSignForHandshakeBack(String appSecret, String sn, Long timestamp, String nonce,
        HandshakeBackRequest.Data.DataObject dataParams) {
        // Same layout as the handshake signature, except that the last field is dealMethod instead
        // of type.
        StringBuilder signDataBuilder = new StringBuilder();
        signDataBuilder
            .append(appSecret)
            .append("|").append(sn)
            .append("|").append(timestamp)
            .append("|").append(nonce)
            .append("|").append(toStringOrEmpty(dataParams.getLicenseNonce()))
            .append("|").append(toStringOrEmpty(dataParams.getCoreInfoSign()))
            .append("|").append(dataParams.getDeviceId())
            .append("|").append(dataParams.getLicCreateDate())
            .append("|").append(joinJsonArray(dataParams.getDataCenterIds()))
            .append("|").append(dataParams.getDealMethod());

        return Sha256Encode(signDataBuilder.toString());
    }

    /**
     * 生成API网关请求签名：以appSecret对时间戳、随机数及参数值做HmacSHA256
     */
    public static String generateSignForAPIGateway(String appSecret, String timestamp, String nonce,
        SortedMap<String, String> params) {
        // The signed text is the timestamp, then the nonce, then each non-empty value in key
        // order; keys are not included. Example: timestamp "1000", nonce "ab" and params {a="x",
        // b=""} sign "1000abx".
        StringBuilder sb = new StringBuilder();
        sb.append(timestamp).append(nonce);
        if (MapUtils.isNotEmpty(params)) {
            params.forEach((k, v) -> {
                if (StringUtils.isNotEmpty(v)) {
                    byte[] values = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(v);
                    int vlen = values.length;
                    // Each value is limited to its first 100 UTF-8 bytes before it is appended.
                    String truncatedValue = new String(values, 0, Math.min(vlen, 100), StandardCharsets.UTF_8);
                    sb.append(truncatedValue);
                }
            });
        }
        byte[] secretBinary = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(appSecret);
        byte[] signBinary = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(sb.toString());
        // Returns Base64 of the raw HMAC bytes, keyed by the UTF-8 bytes of appSecret.
        return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretBinary).hmac(signBinary));
    }

    /**
     * SHA256摘要实现
     *
     * @throws RuntimeException 当算法不可用时抛出
     */
    public static String Sha256Encode(String content) {
        // Returns 64 lowercase hex characters. A missing algorithm becomes a RuntimeException
        // carrying a localized message.
        try {
            MessageDigest md = MessageDigest.getInstance(SHA256_ALGORITHM);
            byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA256签名生成失败", e);
            throw new RuntimeException(
                ResManager.loadKDString("签名算法初始化失败", "CryptoUtil_0", "bos-license-business",
                    new Object[0]), e);
        }
    }

    /**
     * 解密字节
     * 字节长度需要大于16
     */
    public static String decryptGCM(String secret, String encryptedText) throws Exception {
        // The decoded input is a 16-byte IV followed by ciphertext with its 128-bit tag; fewer
        // than 16 bytes fails with a negative array size. The key is secret.getBytes() in the
        // platform default charset, so it must come to 16, 24 or 32 bytes. A wrong key or altered
        // data throws from doFinal instead of returning text.
        byte[] combined = java.util.Base64.getDecoder().decode(encryptedText);
        byte[] iv = new byte[16];
        byte[] encryptedBytes = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, encryptedBytes, 0, encryptedBytes.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        javax.crypto.SecretKey secretKey = new SecretKeySpec(secret.getBytes(), "AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encryptedBytes), "utf-8");
    }

    /**
     * RSA公钥验证DataResponse的签名
     *
     * @param publicKeyBase64 Base64编码的RSA公钥
     * @param dataResponse    包含待验证签名和数据的响应VO对象
     * @return 验证结果，true表示验签成功，false表示验签失败
     */
    public static boolean verifyRSASign(String publicKeyBase64,
        HandshakeResponse.DataResponse dataResponse) {
        try {
            // A null dataObject throws inside the try and is reported as a failed check.
            HandshakeResponse.DataResponse.DataObjectResponse dataObject = dataResponse.getDataObject();
            StringBuilder signDataBuilder = new StringBuilder();
            // The verified text is sn|nonce|code|message|markTime|lastDate|nextHandShakeTime.
            // Optional fields become empty when null, while code is appended as is.
            signDataBuilder
                .append(dataResponse.getSn())
                .append("|")
                .append(dataResponse.getNonce())
                .append("|")
                .append(dataObject.getCode())
                .append("|")
                .append(toStringOrEmpty(dataObject.getMessage()))
                .append("|")
                .append(toStringOrEmpty(dataObject.getMarkTime()))
                .append("|")
                .append(toStringOrEmpty(dataObject.getLastDate()))
                .append("|")
                .append(toStringOrEmpty(dataObject.getNextHandShakeTime()));
            String signData = signDataBuilder.toString();
            // The key is Base64 of an X.509 SubjectPublicKeyInfo encoding, and the signature is
            // also Base64. Any decoding, key or verification error is logged and returns false
            // rather than throwing.
            byte[] keyBytes = java.util.Base64.getDecoder().decode(publicKeyBase64);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance(RSA_SIGN_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(signData.getBytes(StandardCharsets.UTF_8));
            byte[] sign = java.util.Base64.getDecoder().decode(dataResponse.getSign());
            return signature.verify(sign);
        } catch (Exception e) {
            log.error("RSA验签失败", e);
            return false;
        }
    }

    /**
     * 将列表转换为 Json 数组
     */
    private static String joinJsonArray(List<String> list) {
        // Null or empty gives an empty string, not "[]". Elements are quoted but not escaped, so
        // [a, b] becomes ["a","b"], and a null element becomes "null" in quotes.
        if (list == null || list.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append("\"").append(list.get(i)).append("\"");
            if (i < list.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 安全的 null 转换
     */
    private static String toStringOrEmpty(Object obj) {
        return obj == null
            ? ""
            : obj.toString();
    }

}
