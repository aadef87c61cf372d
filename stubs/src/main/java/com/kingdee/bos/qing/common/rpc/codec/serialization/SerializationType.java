/*
 * Stands in for the host platform's serialization kinds, each with its codec byte.
 */
package com.kingdee.bos.qing.common.rpc.codec.serialization;

public enum SerializationType {
    KRYO((byte) 1);

    private final byte type;

    SerializationType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
