/*
 * Stands in for the host platform's file-system output stream: a buffered stream over the file.
 */
package com.kingdee.bos.qing.filesystem.stream;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class QingOutputStream extends BufferedOutputStream {

    public QingOutputStream(OutputStream out) {
        super(out);
    }
}
