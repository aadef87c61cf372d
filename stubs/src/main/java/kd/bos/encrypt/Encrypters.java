/*
 * Stands in for the host platform's decryption of stored secrets. There is no real secret and no
 * key here, so decode gives its input back unchanged.
 */
package kd.bos.encrypt;

public final class Encrypters {

    private Encrypters() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
