/*
 * Contract for a two-way byte transformation: encrypt and decrypt byte arrays.
 */
package kd.bos.license.config;

public interface CryptoAlgorithm {
    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
}
