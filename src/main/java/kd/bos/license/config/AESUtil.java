/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key read from EncryptUtil under the
 * name LicenseAESSecret. The ciphertext is one uppercase hex string holding a random 12-byte IV,
 * the encrypted bytes and a 16-byte authentication tag. Each public method first tries the
 * NoPadding transformation and falls back to the PKCS5 one when the result is blank. The private
 * workers log any failure and return null, so a caller gets null only when both attempts fail.
 */
package kd.bos.license.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.util.EncryptUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.binary.Hex;

// GCM模式，添加了随机生成初始向量 的 AES 解密和加密
public class AESUtil {

    private static final Log LOG = LogFactory.getLog(AESUtil.class);
    /**
     * 加密算法
     */
    private static final String ALGORITHM = "AES";
    /**
     * 加密模式，PKCS5 对于128位分组来说就是 PKCS7，而 PKCS7 是 PKCS5 的超集
     */
    private static final String TRANSFORMATION_PKCS5 = "AES/GCM/PKCS5Padding";
    /**
     * Every public method tries this transformation first; TRANSFORMATION_PKCS5 is used only when
     * this attempt yields a blank result.
     */
    private static final String TRANSFORMATION_NO_PADDING = "AES/GCM/NoPadding";

    /**
     * 使用随机生成初始向量（IV）的方式
     *
     * @param original 原文
     * @return 密文
     */
    public static String encrypt(String original) {
        if (StringUtils.isBlank(original)) {
            return "";
        }
        String evntStr = encryptWithTransformation(original,TRANSFORMATION_NO_PADDING);
        // A failed attempt returns null, which counts as blank here, so the PKCS5 transformation
        // is tried next.
        if(StringUtils.isBlank(evntStr)){
            evntStr = encryptWithTransformation(original,TRANSFORMATION_PKCS5);
        }
        return evntStr;
    }

    private static String encryptWithTransformation(String original,String transformation){
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec secretKey = getSecretKeySpec();
            // Initialising without parameters lets the provider pick a fresh random IV, so
            // encrypting the same text twice gives different output.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] randomIV = cipher.getIV();
            assert randomIV.length == 12;

            byte[] originalBytes = original.getBytes(StandardCharsets.UTF_8);
            byte[] ivOriginalBytes = cipher.doFinal(originalBytes);
            assert ivOriginalBytes.length == originalBytes.length + 16;

            // Layout is IV(12) | ciphertext | tag(16). Example: "abc" is 3 UTF-8 bytes, doFinal
            // returns 19, the buffer is 31 bytes and the result is 62 hex characters.
            byte[] ivCiphertextTag = new byte[originalBytes.length + 12 + 16];
            System.arraycopy(randomIV, 0, ivCiphertextTag, 0, 12);
            System.arraycopy(ivOriginalBytes, 0, ivCiphertextTag, 12, ivOriginalBytes.length);

            return new String(Hex.encodeHex(ivCiphertextTag)).toUpperCase();
        }catch (Exception e) {
            // Errors become null so that the public method can fall back to the other
            // transformation.
            LOG.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * 使用随机生成初始向量（IV）的方式
     *
     * @param ciphertext 密文
     * @return 原文
     */
    public static String decrypt(String ciphertext) {
        if (StringUtils.isBlank(ciphertext)) {
            return "";
        }
        String evntStr = decryptWithTransformation(ciphertext,TRANSFORMATION_NO_PADDING);
        if(StringUtils.isBlank(evntStr)){
            evntStr = decryptWithTransformation(ciphertext,TRANSFORMATION_PKCS5);
        }
        return evntStr;
    }

    private static String decryptWithTransformation(String ciphertext,String transformation){
        try{
            byte[] ivCiphertextTag = Hex.decodeHex(ciphertext.toCharArray());
            // 至少要有IV和TAG，至少12 + 16
            if (ivCiphertextTag.length < 28) {
                throw new IllegalArgumentException();
            }
            // The first 12 bytes are the IV, and the tag length is 128 bits, matching what
            // encryption produced.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivCiphertextTag, 0, 12);

            //得到cipher对象
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec secretKey = getSecretKeySpec();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
            // GCM checks the trailing tag, so a wrong key or altered text throws and ends in null.
            // Example: 62 hex characters give 31 bytes, 19 go to doFinal, and 3 plaintext bytes
            // come back.
            byte[] originalBytes = cipher.doFinal(ivCiphertextTag, 12, ivCiphertextTag.length - 12);

            String en_tw = new String(originalBytes, StandardCharsets.UTF_8);
            // U+FFFD shows up when the bytes are not valid UTF-8, or when the plaintext itself
            // held that character. In that case the bytes are decoded again with the platform
            // default charset.
            if (!en_tw.contains("\uFFFD")) {
                return en_tw;
            } else {
                return new String(originalBytes);
            }
        }catch (Exception e) {
            LOG.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * 使用随机生成初始向量（IV）的方式
     *  (有时情况下，不想用转码方式，这时可指定使用其他的转码方式)
     * @param ciphertext 密文
     * @param charset  自定义解码字符集  null 时，使用默认解码字符集
     * @return 原文，异常返回null
     */
    public static String decrypt(String ciphertext, Charset charset) {
        // A null charset behaves exactly like decrypt(String), including its U+FFFD fallback.
        if (charset == null)
            return decrypt(ciphertext) ;

        if (StringUtils.isBlank(ciphertext)) {
            return "";
        }

        String evntStr = decryptWithCharset(ciphertext,TRANSFORMATION_NO_PADDING,charset);
        if(StringUtils.isBlank(evntStr)){
            evntStr = decryptWithCharset(ciphertext,TRANSFORMATION_PKCS5,charset);
        }
        return evntStr;
    }

    /**
     * Follows the same steps as decryptWithTransformation, but decodes only with the given charset
     * and does no replacement-character check.
     */
    private static String decryptWithCharset(String ciphertext,String transformation,Charset charset){
        try{
            byte[] ivCiphertextTag = Hex.decodeHex(ciphertext.toCharArray());
            // 至少要有IV和TAG，至少12 + 16
            if (ivCiphertextTag.length < 28) {
                throw new IllegalArgumentException();
            }
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivCiphertextTag, 0, 12);

            //得到cipher对象
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec secretKey = getSecretKeySpec();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

            byte[] originalBytes = cipher.doFinal(ivCiphertextTag, 12, ivCiphertextTag.length - 12);

            return new String(originalBytes, charset);
        }catch (Exception e) {
            LOG.error(e.getMessage(),e);
            return null;
        }
    }

    private static String getSecretKey() {
        String secretKey = EncryptUtil.getKey("LicenseAESSecret");
        if (kd.bos.util.StringUtils.isNotEmpty(secretKey)) {
            return secretKey;
        }
        return "";
    }

    /**
     * The key is fetched again on every call. AES accepts only 16, 24 or 32 key bytes, so any
     * other length makes cipher.init throw and the caller return null.
     */
    private static SecretKeySpec getSecretKeySpec() {
        return new SecretKeySpec(getSecretKey().getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

}
