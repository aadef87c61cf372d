/*
 * Converts between an int and its 4 bytes, most significant byte first (big-endian) both ways.
 * Page files start with the payload length written this way.
 */
package kd.bos.dmo.plugin.entity.util;

public class DataConvertUtil {

    private DataConvertUtil() {
    }

    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Reads the 4 bytes from offset on; for example {0, 0, 1, 0} gives 256.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
            | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }
}
