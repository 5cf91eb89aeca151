package kd.bos.license.config;

// Integer helpers of the toy RSA: plain power, and 4-digit hex of a value kept as a signed short.
final class Utils {
    private Utils() {
    }

    static int power(int base, int exp) {
        int r = 1;
        for (int i = 0; i < exp; i++) {
            r *= base;
        }
        return r;
    }

    static char[] intToHex(int value) {
        return String.format("%04x", value & 0xFFFF).toCharArray();
    }

    static int hexToInt(byte[] hex) {
        return (short) Integer.parseInt(new String(hex, java.nio.charset.StandardCharsets.US_ASCII), 16);
    }
}
