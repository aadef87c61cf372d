/*
 * Writes server-sent events. setupSSEResponse sets the event-stream headers; sendSSEData writes
 * one "data:" frame and flushes it so the client sees it at once; sendError writes an "error"
 * event. A text with line breaks becomes one "data:" line per line, as the event-stream format
 * requires. sendError is called from catch blocks, so it logs a failed write instead of throwing.
 */
package kd.bos.dmo.plugin.util;

import com.kingdee.bos.qing.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class StreamResponseUtil {

    private StreamResponseUtil() {
    }

    public static void setupSSEResponse(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
    }

    public static void sendSSEData(OutputStream outputStream, String data) throws IOException {
        writeFrame(outputStream, "data: " + data.replace("\n", "\ndata: ") + "\n\n");
    }

    public static void sendError(OutputStream outputStream, String message) {
        try {
            writeFrame(outputStream, "event: error\ndata: " + String.valueOf(message).replace("\n", "\ndata: ") + "\n\n");
        } catch (IOException e) {
            LogUtil.error("send sse error failed: " + e.getMessage(), e);
        }
    }

    private static void writeFrame(OutputStream outputStream, String frame) throws IOException {
        outputStream.write(frame.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }
}
