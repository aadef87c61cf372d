/*
 * Stands in for the host platform's stream compression codec.
 */
package com.kingdee.bos.qing.common.rpc.codec.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Compression {

    OutputStream createOutput(OutputStream out) throws IOException;

    /** Reads what createOutput wrote, also when the writer was flushed but not yet closed. */
    InputStream createInput(InputStream in) throws IOException;
}
