/*
 * Provides RSA signing and encryption plus digest helpers, all as static methods with no shared
 * state. Keys arrive as Base64 strings: parsePrivateKey reads PKCS#8 and parsePublicKey reads
 * X.509. sign and verify use MD5withRSA over UTF-8 bytes. The four encrypt/decrypt entry points
 * each parse one key and hand it to encrypt or decrypt, which work through the data in fixed-size
 * chunks. getKeyPair creates 2048-bit pairs, whose encodings getPrivateKey and getPublicKey render
 * as lowercase hex.
 */
package kd.bos.license.config;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RSAUtil
{
  private static final int ENCRYPT_BLOCK_SIZE = 117;
  private static final int DECRYPT_BLOCK_SIZE = 128;
  private static final String ALGORITHM = "RSA";
  private static final String SIGN_ALGORITHM = "MD5withRSA";

  /**
   * Signs the UTF-8 bytes of the first argument with the Base64 PKCS#8 private key given second,
   * and returns the signature as Base64.
   */
  public static String sign(String paramString1, String paramString2)
    throws Exception
  {
    Signature localSignature = Signature.getInstance("MD5withRSA");
    localSignature.initSign((PrivateKey)parsePrivateKey(paramString2));
    localSignature.update(paramString1.getBytes("UTF-8"));
    return Base64.encodeBase64String(localSignature.sign());
  }

  /**
   * Checks the Base64 signature in the third argument against the UTF-8 bytes of the first, using
   * the Base64 X.509 public key in the second; a mismatch returns false, while a key that cannot
   * be parsed throws.
   */
  public static boolean verify(String paramString1, String paramString2, String paramString3)
    throws Exception
  {
    Signature localSignature = Signature.getInstance("MD5withRSA");
    localSignature.initVerify((PublicKey)parsePublicKey(paramString2));
    localSignature.update(paramString1.getBytes("UTF-8"));
    return localSignature.verify(Base64.decodeBase64(paramString3.getBytes("UTF-8")));
  }

  /**
   * Public-key encryption, reversed by privateDecrypt with the matching private key.
   */
  @Deprecated
  public static String publicEncrypt(String paramString1, String paramString2)
    throws Exception
  {
    return encrypt(paramString1, parsePublicKey(paramString2));
  }

  @Deprecated
  public static String privateDecrypt(String paramString1, String paramString2)
    throws Exception
  {
    return decrypt(paramString1, parsePrivateKey(paramString2));
  }

  /**
   * Private-key encryption, reversed by publicDecrypt with the matching public key.
   */
  @Deprecated
  public static String privateEncrypt(String paramString1, String paramString2)
    throws Exception
  {
    return encrypt(paramString1, parsePrivateKey(paramString2));
  }

  @Deprecated
  public static String publicDecrypt(String paramString1, String paramString2)
    throws Exception
  {
    return decrypt(paramString1, parsePublicKey(paramString2));
  }

  // Encrypts the UTF-8 bytes in blocks of 117 bytes and returns the Base64 of the joined output.
  private static String encrypt(String paramString, Key paramKey)
    throws Exception
  {
    Cipher localCipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
    // Mode 1 is Cipher.ENCRYPT_MODE.
    localCipher.init(1, paramKey);
    // i is the total byte count and j is the offset of the next chunk.
    int i = paramString.getBytes("UTF-8").length;
    int j = 0;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();Throwable localObject1 = null;
    try { int k = 0;
      // Example: 300 bytes are processed as chunks of 117, 117 and 66 at offsets 0, 117 and 234; k
      // then reaches 3, j becomes 351 and the loop stops. An empty string skips the loop and
      // yields an empty result.
      while (i - j > 0) {
        byte[] arrayOfByte;
        if (i - j > 117)
          arrayOfByte = localCipher.doFinal(paramString.getBytes("UTF-8"), j, 117);
        else {
          arrayOfByte = localCipher.doFinal(paramString.getBytes("UTF-8"), j, i - j);
        }
        localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);

        k++; j = 117 * k;
      }
      // The ciphertext blocks of all chunks are concatenated before encoding, so decrypt must
      // split them at the same block length.
      return Base64.encodeBase64String(localByteArrayOutputStream.toByteArray());
    }
    catch (Throwable localThrowable2)
    {
      // Keeping the throwable means a failure from close is attached as suppressed instead of
      // replacing the original error.
      localObject1 = localThrowable2; throw localThrowable2;
    }
    finally {
      if (localByteArrayOutputStream != null)
        if (localObject1 != null)
          try { localByteArrayOutputStream.close(); } catch (Throwable localThrowable3) { localObject1.addSuppressed(localThrowable3); }  else
          localByteArrayOutputStream.close(); 
    }
  }

  // Decodes the Base64 input and decrypts it in blocks of 128 bytes.
  private static String decrypt(String paramString, Key paramKey)
    throws Exception
  {
    Cipher localCipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
    // Mode 2 is Cipher.DECRYPT_MODE.
    localCipher.init(2, paramKey);

    byte[] arrayOfByte1 = Base64.decodeBase64(paramString);
    int i = arrayOfByte1.length;
    int j = 0;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();Throwable localObject1 = null;
    try { int k = 0;
      // Example: 256 decoded bytes split into two 128-byte chunks at offsets 0 and 128; each chunk
      // must be one whole ciphertext block, or doFinal throws.
      while (i - j > 0) {
        byte[] arrayOfByte2;
        if (i - j > 128)
          arrayOfByte2 = localCipher.doFinal(arrayOfByte1, j, 128);
        else {
          arrayOfByte2 = localCipher.doFinal(arrayOfByte1, j, i - j);
        }
        localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);

        k++; j = 128 * k;
      }
      byte[] arrayOfByte3 = localByteArrayOutputStream.toByteArray();
      // Decoded as UTF-8, matching how encrypt took its bytes.
      return new String(arrayOfByte3, "UTF-8");
    }
    catch (Throwable localThrowable2)
    {
      localObject1 = localThrowable2; throw localThrowable2;
    }
    finally {
      if (localByteArrayOutputStream != null)
        if (localObject1 != null)
          try { localByteArrayOutputStream.close(); } catch (Throwable localThrowable3) { localObject1.addSuppressed(localThrowable3); }  else
          localByteArrayOutputStream.close(); 
    }
  }

  /**
   * Renders each byte as two lowercase hex digits; a null array gives an empty string.
   */
  private static String bytesToHex(byte[] paramArrayOfByte)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    String str = "0";
    for (int i = 0; (paramArrayOfByte != null) && (i < paramArrayOfByte.length); i++) {
      // Example: byte 0x0A masks to 10, giving "a", which the zero prefix turns into "0a".
      String s = Integer.toHexString(paramArrayOfByte[i] & 0xFF);
      if (s.length() == 1) {
        localStringBuilder.append(str);
      }
      localStringBuilder.append(s);
    }
    return localStringBuilder.toString();
  }

  public static KeyPair getKeyPair()
    throws Exception
  {
    KeyPairGenerator localKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
    localKeyPairGenerator.initialize(2048);
    return localKeyPairGenerator.generateKeyPair();
  }

  /**
   * Hex of the key's getEncoded() bytes, not Base64.
   */
  public static String getPrivateKey(KeyPair paramKeyPair)
  {
    return bytesToHex(paramKeyPair.getPrivate().getEncoded());
  }

  public static String getPublicKey(KeyPair paramKeyPair) {
    return bytesToHex(paramKeyPair.getPublic().getEncoded());
  }

  private static Key parsePrivateKey(String paramString)
    throws Exception
  {
    KeyFactory localKeyFactory = KeyFactory.getInstance("RSA");
    // Expects Base64 of a PKCS#8 DER encoding; a bad encoding makes generatePrivate throw.
    byte[] arrayOfByte = Base64.decodeBase64(paramString.getBytes("UTF-8"));
    PKCS8EncodedKeySpec localPKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(arrayOfByte);
    return localKeyFactory.generatePrivate(localPKCS8EncodedKeySpec);
  }

  /**
   * Always uses MD5 and returns the raw 16-byte digest.
   */
  public static byte[] createChecksum(String paramString)
    throws Exception
  {
    MessageDigest localMessageDigest = MessageDigest.getInstance(new String(new char[] { 'M', 'D', '5' }));
    // Takes the bytes in the platform default charset and passes length() as the byte count.
    localMessageDigest.update(paramString.getBytes(), 0, paramString.length());
    byte[] arrayOfByte = localMessageDigest.digest();
    return arrayOfByte;
  }

  public static byte[] createChecksum(String paramString1, String paramString2) throws Exception
  {
    // The algorithm name goes straight to MessageDigest, so an unknown name throws
    // NoSuchAlgorithmException.
    MessageDigest localMessageDigest = MessageDigest.getInstance(paramString2);
    localMessageDigest.update(paramString1.getBytes(), 0, paramString1.length());
    byte[] arrayOfByte = localMessageDigest.digest();
    return arrayOfByte;
  }

  public static String getMD5Checksum(String paramString) {
    StringBuilder localStringBuilder = new StringBuilder();
    try {
      byte[] arrayOfByte = createChecksum(paramString, new String(new char[] { 'M', 'D', '5' }));
      // Adding 256 gives a three-digit hex value, and substring(1) drops its leading 1; for
      // example 0x05 becomes 261, then "105", then "05", so every byte gives two digits.
      for (int i = 0; i < arrayOfByte.length; i++)
        localStringBuilder.append(Integer.toString((arrayOfByte[i] & 0xFF) + 256, 16).substring(1));
    }
    catch (Exception localException) {
    }
    // Any exception is swallowed, and the method returns whatever was built, normally an empty
    // string.
    return localStringBuilder.toString();
  }

  public static String getSHA256Checksum(String paramString) {
    StringBuilder localStringBuilder = new StringBuilder();
    try {
      // Same hex scheme as getMD5Checksum; a SHA-256 digest gives 64 characters.
      byte[] arrayOfByte = createChecksum(paramString, new String(new char[] { 'S', 'H', 'A', '2', '5', '6' }));
      for (int i = 0; i < arrayOfByte.length; i++)
        localStringBuilder.append(Integer.toString((arrayOfByte[i] & 0xFF) + 256, 16).substring(1));
    }
    catch (Exception localException) {
    }
    return localStringBuilder.toString();
  }

  private static Key parsePublicKey(String paramString) throws Exception
  {
    KeyFactory localKeyFactory = KeyFactory.getInstance("RSA");
    // Expects Base64 of an X.509 SubjectPublicKeyInfo encoding.
    byte[] arrayOfByte = Base64.decodeBase64(paramString.getBytes("UTF-8"));
    X509EncodedKeySpec localX509EncodedKeySpec = new X509EncodedKeySpec(arrayOfByte);
    return localKeyFactory.generatePublic(localX509EncodedKeySpec);
  }
}
