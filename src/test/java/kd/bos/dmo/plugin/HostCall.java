package kd.bos.dmo.plugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.kingdee.bos.qing.common.rpc.codec.compression.CompressionFactory;
import com.kingdee.bos.qing.common.rpc.codec.compression.CompressionType;
import com.kingdee.bos.qing.common.rpc.codec.serialization.SerializationFactory;
import com.kingdee.bos.qing.common.rpc.codec.serialization.SerializationType;
import com.kingdee.bos.qing.datasource.model.dmo.DmoRowDatas;

import kd.bos.host.HostExample;

/**
 * Starts the host example once per test JVM, on a free port with page files under target/, and
 * calls it over HTTP as a client would.
 */
public final class HostCall {

    public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** Headers of user 1: admin with data-center rights, on the registry's account. */
    public static final String[] ADMIN = {"X-User-Id", "1", "X-Org-Id", "1", "X-Account-Id", "dmo_account"};

    private static String base;

    private HostCall() {
    }

    private static synchronized String base() throws Exception {
        if (base == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("dmo.host.port", String.valueOf(port));
            System.setProperty("QingAnalysis.TempDir", new File("target/qing").getAbsolutePath());
            HostExample.start();
            base = "http://127.0.0.1:" + port;
        }
        return base;
    }

    /** POSTs the JSON body with the given header name/value pairs and answers the response text. */
    public static String post(String path, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** POSTs as user 1 and reads the JSON answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(String path, String body) throws Exception {
        return GSON.fromJson(post(path, body, ADMIN), Map.class);
    }

    /** Decodes the rows of one page's bytes (base64 in the JSON answer). */
    public static List<Object[]> pageRows(Object base64) throws Exception {
        byte[] bytes = Base64.getDecoder().decode((String) base64);
        DmoRowDatas rows = (DmoRowDatas) SerializationFactory.createSerialization(SerializationType.KRYO.getType())
            .getDeserializeInput(CompressionFactory.getCompression(CompressionType.LZ4.getType())
                .createInput(new ByteArrayInputStream(bytes)))
            .readObject();
        return rows.getDatas();
    }
}
