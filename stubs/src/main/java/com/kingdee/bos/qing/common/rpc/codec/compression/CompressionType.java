/*
 * Stands in for the host platform's compression kinds, each with its codec byte.
 */
package com.kingdee.bos.qing.common.rpc.codec.compression;

public enum CompressionType {
    LZ4((byte) 1);

    private final byte type;

    CompressionType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
