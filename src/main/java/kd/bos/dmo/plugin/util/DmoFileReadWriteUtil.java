/*
 * File helpers for sync jobs: writing an object as pretty-printed JSON, copying a UTF-8 text
 * stream to a file line by line, and writing result pages under a per-dataId folder.
 * createPageFileRoot builds that folder path from a validated dataId. flushToPageFile then writes
 * each page as a length-prefixed, LZ4-compressed Kryo blob to P<index>.tmp, and renames it to
 * P<index> when complete or deletes it on failure. JSON and text write errors surface as
 * DmoSyncDBCenterException with a specific error code, while page writes report IOException.
 */
package kd.bos.dmo.plugin.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kingdee.bos.qing.common.rpc.codec.compression.Compression;
import com.kingdee.bos.qing.common.rpc.codec.compression.CompressionFactory;
import com.kingdee.bos.qing.common.rpc.codec.compression.CompressionType;
import com.kingdee.bos.qing.common.rpc.codec.serialization.QRpcSerialization;
import com.kingdee.bos.qing.common.rpc.codec.serialization.SerializationFactory;
import com.kingdee.bos.qing.common.rpc.codec.serialization.SerializationType;
import com.kingdee.bos.qing.common.rpc.codec.serialization.outbound.ObjectOutput;
import com.kingdee.bos.qing.datasource.model.dmo.DmoRowDatas;
import com.kingdee.bos.qing.filesystem.manager.localimpl.LocalQingFileWriter;
import com.kingdee.bos.qing.filesystem.stream.QingOutputStream;
import com.kingdee.bos.qing.util.CloseUtil;
import com.kingdee.bos.qing.util.FileUtil;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DmoFileReadWriteUtil {
    /**
     * Read once at class load from a system property with a fixed fallback, so later changes to
     * the property do not affect it.
     */
    public static final String PAGE_FILE_BASE_DIR = SystemPropertyUtil.getString("QingAnalysis.TempDir", "/var/data/QingStorage");

    private static Log logger = LogFactory.getLog(DmoFileReadWriteUtil.class);

    private DmoFileReadWriteUtil() {

    }

    public static void writeJson(String jsonPath, Object content) {
        // Gson serializes content with indentation; FileWriter creates the file at jsonPath or
        // overwrites an existing one.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Writer writer = null;
        try {
            writer = new FileWriter(jsonPath);
            gson.toJson(content, writer);
            writer.flush();
            writer.close();

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Any IO failure is logged and rethrown as WRITE_JOB_JSON_ERROR, with the original
            // exception kept as the cause.
            throw DmoSyncDBCenterException.asDmoSyncDBCenterException(DmoSyncDBCenterErrorCode.WRITE_JOB_JSON_ERROR,
                    DmoSyncDBCenterErrorCode.WRITE_JOB_JSON_ERROR.getDescription(), e);
        } finally {
            CloseUtil.close(writer);
        }
    }

    public static void writeFile(String filePath, InputStream inputStream) {
        // Lines are decoded and re-encoded as UTF-8. readLine drops each original line terminator
        // and newLine writes the platform separator, so line endings in the output follow the
        // platform rather than the source.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        BufferedWriter bw = null;
        String line = null;
        try {
            // Files.newBufferedWriter creates the file or truncates an existing one. A missing
            // parent directory makes it fail, which surfaces as WRITE_LOG_FILE_ERROR.
            Path path = Paths.get(filePath);
            logger.info("path is {}", path);
            // Create a BufferedWriter object pointing to the system log file
            bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8);

            while ((line = br.readLine()) != null) {
                bw.write(line);
                bw.newLine();
            }
            br.close();

            bw.flush();
            bw.close();
        } catch (IOException e) {
            CloseUtil.close(inputStream, bw);
            logger.error(e.getMessage(), e);
            throw DmoSyncDBCenterException.asDmoSyncDBCenterException(DmoSyncDBCenterErrorCode.WRITE_LOG_FILE_ERROR,
                    DmoSyncDBCenterErrorCode.WRITE_LOG_FILE_ERROR.getDescription(), e);
        } finally {
            CloseUtil.close(bw);
        }
    }

    public static String createPageFileRoot(String dataId) {
        // Only letters, digits and hyphens pass, so separators and dots cannot appear in dataId;
        // for example, "a1-b2" resolves to a folder named a1-b2 inside the temp subfolder.
        if (dataId == null || !dataId.matches("^[a-zA-Z0-9\\-]+$")) {
            throw new IllegalArgumentException("invalid dataId: contains illegal characters");
        }

        String baseTempDir = PAGE_FILE_BASE_DIR + File.separator + "QingTemp";
        Path resolved = Paths.get(baseTempDir, dataId).normalize();
        // Both paths are normalized and the prefix is compared, so the result must lie inside the
        // temp subfolder independently of the pattern check. The method only builds the path and
        // never creates the directory.
        if (!resolved.startsWith(Paths.get(baseTempDir).normalize())) {
            throw new IllegalArgumentException("invalid dataId: path traversal detected");
        }
        return resolved.toString();
    }

    public static void flushToPageFile(String fileRootPath, int pageIndex, List<Object[]> rowDatas) throws IOException {
        // Pages are named by index: index 3 is written as P3.tmp and becomes P3 after a successful
        // write.
        String fileName = "P" + pageIndex + ".tmp";
        String fileFullPath = fileRootPath + File.separator + fileName;
        LocalQingFileWriter localQingFileWriter = new LocalQingFileWriter(null, null, fileFullPath);
        QingOutputStream qingOutputStream = localQingFileWriter.getOutputStream();

        DmoRowDatas dmoRowDatas = new DmoRowDatas();
        dmoRowDatas.setDatas(rowDatas);

        // Heap buffer that starts at 10 KB and grows as the serialized page is written into it; it
        // is released in finally.
        ByteBuf bodyBuff = Unpooled.buffer(10 * 1024);
        ByteBufOutputStream outputStream = new ByteBufOutputStream(bodyBuff);
        OutputStream outputWithCompress = null;
        Compression compression = CompressionFactory.getCompression(CompressionType.LZ4.getType());
        ObjectOutput output = null;
        boolean succeed = false;
        try {
            // Data flows from the Kryo serializer through the LZ4 compressor into the in-memory
            // buffer, so the bytes written to disk are the compressed, serialized DmoRowDatas.
            outputWithCompress = compression.createOutput(outputStream);
            QRpcSerialization rpcSerialization = SerializationFactory.createSerialization(SerializationType.KRYO.getType());
            output = rpcSerialization.getSerializeOutput(outputWithCompress);

            output.writeObject(dmoRowDatas);
            output.flush();

            byte[] byteValues = new byte[bodyBuff.readableBytes()];
            // Copying from index 0 of the backing array works because nothing has been read from
            // the buffer, so its readable bytes start there.
            System.arraycopy(bodyBuff.array(), 0, byteValues, 0, byteValues.length);

            // write data length first
            qingOutputStream.write(kd.bos.dmo.plugin.entity.util.DataConvertUtil.intToBytes(byteValues.length));
            qingOutputStream.write(byteValues);

            // The length prefix comes before the payload, so a reader can tell how many bytes
            // belong to the page.
            qingOutputStream.flush();
            succeed = true;
        } catch (Exception e) {
            // Non-IO failures, such as serialization errors, are wrapped so callers handle a
            // single IOException type.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException("flush row data error", e);
            }
        } finally {
            if (null != output) {
                output.close();
            }
            // Cleanup runs on both paths. The temp file is renamed only when succeed was set after
            // the final flush, so a page receives its final name only once it has been fully
            // written.
            bodyBuff.release();

            CloseUtil.close(outputWithCompress);
            CloseUtil.close(qingOutputStream);
            if (!succeed) {
                // 写失败删除.tmp页文件
                FileUtil.deleteFile(fileFullPath);
            } else {
                // rename file
                tryRenameFile(fileRootPath, pageIndex, fileFullPath);
            }
        }
    }

    private static void tryRenameFile(String fileRootPath, int pageIndex, String fileFullPath) throws IOException {
        try {
            // The rename target is the temp path without the .tmp suffix. Errors here are
            // converted to IOException as in flushToPageFile, and the written page is not deleted.
            String fileFinalName = fileRootPath + File.separator + "P" + pageIndex;
            File newFile = FileUtil.newFile(fileFinalName);
            if (!FileUtil.newFile(fileFullPath).renameTo(newFile)) {
                throw new IOException("flush row data error when rename page file " + fileFullPath);
            }
        } catch (Exception e) {
            // 文件重命名失败不回退
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException("flush row data error when rename page file", e);
            }
        }
    }
}
