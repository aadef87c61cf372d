/*
 * Stands in for the host platform's writer of a file in the local file system. The host's file
 * context and file type arguments are not needed here: the path says where the file goes.
 */
package com.kingdee.bos.qing.filesystem.manager.localimpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.kingdee.bos.qing.filesystem.stream.QingOutputStream;

public class LocalQingFileWriter {

    private final File file;

    public LocalQingFileWriter(Object fileContext, Object fileType, String filePath) {
        this.file = new File(filePath);
    }

    /** Creates the file's folder when missing, then the file (truncating an existing one). */
    public QingOutputStream getOutputStream() throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("cannot create folder " + folder);
        }
        return new QingOutputStream(new FileOutputStream(file));
    }
}
