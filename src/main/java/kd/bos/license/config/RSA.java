/*
 * Provides package-private static helpers for a byte-wise modular exponentiation and for building
 * a key string. encrypt raises each byte to ENCRYPT_EXPONENT modulo MODULUS and writes the value
 * as four hex characters. decrypt reads each four-character group back and raises it to
 * DECRYPT_EXPONENT. pkey assembles a string from KEY_CHARS and PKEY_SEED. The private constructor
 * prevents instances.
 */
package kd.bos.license.config;

class RSA
{
  private static final int DECRYPT_EXPONENT = 407;
  private static final int ENCRYPT_EXPONENT = 6143;
  private static final int MODULUS = 5611;
  private static final String PKEY_SEED = "PLACEHOLDER-PRIVATE-KEY-SEED";
  private static final String[] KEY_CHARS = { "K", "E", "Y", "_", "P", "L", "A", "C", "E", "H", "O", "L", "D", "E", "R" };

  private RSA() {
  }

  // 计算 number^power mod 5611，偶数次幂时结果恒为 1
  private static int modPow(int number, int power)
  {
    int i = 0;
    int j = 0;
    int result;
    if (power % 2 == 0) {
      result = 1;
      i = 1;
      while (i <= power / 2) {
        j = Utils.power(number, 2) % 5611;
        i++;
      }
    } else {
      // For an odd power 2k+1, the loop multiplies the starting value by Utils.power(number, 2)
      // mod 5611 k times. With the power 6143, k is 3071.
      result = number;
      i = 1;
      while (i <= power / 2) {
        j = Utils.power(number, 2) % 5611;
        result = j * result % 5611;
        i++;
      }
    }
    return result;
  }

  // 每个字节加密后以4位十六进制字符输出
  private static byte[] encryptBytes(byte[] original) {
    if (original == null)
      return new byte[0];
    int originalLen = original.length;

    // Output is exactly four times the input length; for example, 3 bytes give 12. Only the first
    // four characters from Utils.intToHex are kept.
    byte[] source = new byte[originalLen * 4];

    for (int i = 0; i < original.length; i++)
    {
      int power = modPow(original[i], 6143);
      char[] chars = Utils.intToHex(power);
      source[(i * 4)] = (byte)chars[0];
      source[(i * 4 + 1)] = (byte)chars[1];
      source[(i * 4 + 2)] = (byte)chars[2];
      source[(i * 4 + 3)] = (byte)chars[3];
    }
    return source;
  }

  private static byte[] decryptBytes(byte[] src) {
    if (src == null)
      return new byte[0];
    // Input must come in whole four-byte groups. Otherwise a java.lang.Error is thrown, which
    // catch (Exception) blocks do not catch.
    if (src.length % 4 != 0) {
      throw new Error("Source is uncorrect!");
    }
    byte[] result = new byte[src.length / 4];
    for (int i = 0; i < result.length; i++)
    {
      int t = Utils.hexToInt(new byte[] { src[(i * 4)], src[(i * 4 + 1)], src[(i * 4 + 2)], src[(i * 4 + 3)] });
      // Each group is parsed by Utils.hexToInt, raised to 407 mod 5611, and narrowed to a byte.
      result[i] = (byte)modPow(t, 407);
    }
    return result;
  }

  static byte[] encrypt(byte[] source) {
    return encryptBytes(source);
  }

  static byte[] decrypt(byte[] source) {
    return decryptBytes(source);
  }

  static String pkey() {
    return buildPkey();
  }

  private static String buildPkey() {
    StringBuilder sb = new StringBuilder();
    // Each pass appends one entry of KEY_CHARS and then the seed character at the same index. The
    // loop runs KEY_CHARS.length times, so seed characters past that index are never used.
    for (int i = 0; i < KEY_CHARS.length; i++) {
      sb.append(KEY_CHARS[(i % KEY_CHARS.length)]);
      if (i < "PLACEHOLDER-PRIVATE-KEY-SEED".length()) {
        sb.append("PLACEHOLDER-PRIVATE-KEY-SEED".charAt(i));
      }
    }

    return sb.toString();
  }
}
