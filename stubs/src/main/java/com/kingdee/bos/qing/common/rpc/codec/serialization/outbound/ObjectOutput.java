/*
 * Stands in for the host platform's object writer.
 */
package com.kingdee.bos.qing.common.rpc.codec.serialization.outbound;

import java.io.IOException;

public interface ObjectOutput {

    void writeObject(Object value) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
