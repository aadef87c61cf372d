/*
 * Stands in for the host platform's object serialization over streams.
 */
package com.kingdee.bos.qing.common.rpc.codec.serialization;

import java.io.InputStream;
import java.io.OutputStream;

import com.kingdee.bos.qing.common.rpc.codec.serialization.inbound.ObjectInput;
import com.kingdee.bos.qing.common.rpc.codec.serialization.outbound.ObjectOutput;

public interface QRpcSerialization {

    ObjectOutput getSerializeOutput(OutputStream out);

    ObjectInput getDeserializeInput(InputStream in);
}
