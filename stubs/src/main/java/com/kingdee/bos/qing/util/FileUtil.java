/*
 * Stands in for the host platform's FileUtil: plain java.io file operations.
 */
package com.kingdee.bos.qing.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class FileUtil {

    private FileUtil() {
    }

    public static File newFile(String path) {
        return new File(path);
    }

    public static FileInputStream newFileInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    /** Deletes a file or an empty folder; false when nothing was deleted. */
    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /** Removes the folder with everything inside it. */
    public static void clearDir(String dir) {
        deleteTree(new File(dir));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
