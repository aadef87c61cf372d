/*
 * Stands in for the host platform's object reader, the counterpart of ObjectOutput.
 */
package com.kingdee.bos.qing.common.rpc.codec.serialization.inbound;

import java.io.IOException;

public interface ObjectInput {

    Object readObject() throws IOException;
}
