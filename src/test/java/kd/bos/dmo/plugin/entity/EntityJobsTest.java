package kd.bos.dmo.plugin.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dmo.plugin.HostCall;

/** Entity preview (top rows and by page) and entity stream, on the sample bill dmo_demo_bill. */
class EntityJobsTest {

    static final String PREVIEW = "/api/DmoEntityGetPreviewDataPlugin";
    static final String STREAM = "/servlet/DmoEntityGetStreamDataPlugin";
    static final String[] USER4 = {"X-User-Id", "4", "X-Org-Id", "1", "X-Account-Id", "dmo_account"};
    static final String[] USER2 = {"X-User-Id", "2", "X-Org-Id", "1", "X-Account-Id", "dmo_account"};
    static final String BILL = "\"entityPath\":\"1001\\u00012001\\u0001dmo_demo_bill\"";
    static final String BOTH = ",\"entryEntityNames\":\"[\\\"dmo_demo_bill\\\",\\\"entryentity\\\"]\"";
    static final String MAIN = ",\"entryEntityNames\":\"[\\\"dmo_demo_bill\\\"]\"";
    static final String REMARK_1001 = "\"Steel plates and bolts for the January order, delivered in two lots.\"";

    /** Epoch milliseconds of a sample date-time in the JVM's zone, as the database hands it over. */
    static long ms(String dateTime) {
        return Timestamp.valueOf(dateTime).getTime();
    }

    /** Row of entry 2001: FK, entry PK, PK, bill fields, qty, materials joined, colors named, flex as text. */
    static String row2001(boolean withRemark) {
        return "[\"1001\",\"2001\",\"1001\",\"DB-001\",\"Acme Ltd\",1200.00," + ms("2024-01-05 09:30:00") + ",\"A\","
            + (withRemark ? REMARK_1001 + "," : "") + "10.0000,\"螺栓,钢板\",\"红色,绿色\",\"物料:M001 钢板;批号:B2401\"]";
    }

    static JsonObject post(String path, String body, String... headers) throws Exception {
        return JsonParser.parseString(HostCall.post(path, "{" + BILL + body + "}",
            headers.length == 0 ? HostCall.ADMIN : headers)).getAsJsonObject();
    }

    /** The JSON of each server-sent event: "error:" before the data of an error event. */
    static List<String> events(String body, String... headers) throws Exception {
        List<String> events = new ArrayList<>();
        for (String frame : HostCall.post(STREAM, "{" + BILL + body + "}", headers.length == 0 ? HostCall.ADMIN : headers)
            .split("\n\n")) {
            events.add(frame.replace("event: error\ndata: ", "error:").replace("data: ", ""));
        }
        return events;
    }

    static String field(String name, String type, String table, String comment) {
        return "{\\\"fieldName\\\":\\\"" + name + "\\\",\\\"fullFieldName\\\":\\\"" + name + "\\\",\\\"fieldType\\\":\\\""
            + type + "\\\",\\\"tableName\\\":\\\"" + table + "\\\"" + (comment == null ? "" : ",\\\"comment\\\":\\\"" + comment + "\\\"") + "}";
    }

    /** selectFields as the field metadata gives them: remark, colors, amount, entry PK, materials, flex. */
    static final String SELECT = ",\"selectFields\":\"[" + String.join(",", field("remark", "LONGVARCHAR", "dmo_demo_bill", null),
        field("entryentity.colors", "VARCHAR", "entryentity", null), field("amount", "DECIMAL", "dmo_demo_bill", null),
        field("entryentity.id", "VARCHAR", "entryentity", "PK"), field("entryentity.materials.name", "VARCHAR", "entryentity", null),
        field("entryentity.auxprop", "VARCHAR", "entryentity", null)) + "]\"";

    @Test
    void previewGivesTopRowsOfEveryReadableField() throws Exception {
        JsonObject answer = post(PREVIEW, BOTH);
        assertEquals("success", answer.get("message").getAsString());
        JsonArray rows = answer.getAsJsonObject("data").getAsJsonArray("rows");
        assertEquals(7, rows.size());
        assertEquals(row2001(true), rows.get(0).toString());
        assertEquals("[\"1002\",\"2004\",\"1002\",\"DB-002\",\"Globex\",560.50," + ms("2024-02-10 14:00:00")
            + ",\"B\",\"Second demo bill.\",20.0000,\"旧垫片,钢板\",\"红色,绿色,蓝色\",\"物料:M003 旧垫片\"]", rows.get(3).toString());
        assertEquals("[\"1003\",\"2007\",\"1003\",\"DB-003\",\"Initech\",89.90," + ms("2024-03-15 08:15:00")
            + ",\"C\",null,3.0000,null,\"红色\",null]", rows.get(6).toString());
        // a base-data entity: its key once, then every field to the last (enable)
        JsonArray materials = JsonParser.parseString(HostCall.post(PREVIEW, "{\"entityPath\":\"1001\\u00012001\\u0001dmo_material\""
            + ",\"entryEntityNames\":\"[\\\"dmo_material\\\"]\"}", HostCall.ADMIN)).getAsJsonObject()
            .getAsJsonObject("data").getAsJsonArray("rows");
        assertEquals("[\"3003\",\"M003\",\"旧垫片\",\"0\"]", materials.get(2).toString());
    }

    @Test
    void previewCountsFiltersAndKeepsReadableSelection() throws Exception {
        // combo text 已提交 is the key B: bill 1002 with its two entries, counted past topRows
        JsonObject count = post(PREVIEW, BOTH + ",\"onlyCountData\":\"true\",\"topRows\":\"1\",\"filterStr\":\"where status = '已提交' and bizdate >= '2024-02-01'\"");
        assertEquals(2, count.get("data").getAsInt());
        // user 4 may not read remark: it leaves the selection, the rest keep their order
        JsonObject selected = post(PREVIEW, BOTH + SELECT + ",\"topRows\":\"2\"", USER4);
        assertEquals("[[\"红色,绿色\",1200.00,\"2001\",\"螺栓,钢板\",\"物料:M001 钢板;批号:B2401\"],"
            + "[\"蓝色\",1200.00,\"2002\",\"螺栓\",\"批号:B2402\"]]", selected.getAsJsonObject("data").get("rows").toString());
        JsonObject badDate = post(PREVIEW, BOTH + ",\"filterStr\":\"where bizdate >= '2024/02/01'\"");
        assertFalse(badDate.get("success").getAsBoolean());
        assertEquals("3010003", badDate.get("errorCode").getAsString());
        assertEquals("日期解析异常'2024/02/01'，仅支持'yyyy-MM-dd'和'yyyy-MM-dd HH:mm:ss'的日期格式",
            badDate.get("message").getAsString());
        // a user who is not an admin gets no rows
        assertEquals("{\"success\":false,\"message\":\"用户无权限\"}", post(PREVIEW, BOTH, USER2).toString());
        // routeKey picks the database: the ods route holds no bill view
        assertEquals("3010003", post(PREVIEW, BOTH + ",\"routeKey\":\"dmo_ods\"").get("errorCode").getAsString());
    }

    @Test
    void previewByPageGivesRowsFromOffsetInSelectionOrder() throws Exception {
        String filter = kd.bos.orm.query.QFilter.of("amount > 100").toSerializedString().replace("\"", "\\\"");
        JsonObject answer = post(PREVIEW, BOTH + SELECT + ",\"queryByPage\":true,\"from\":2,\"length\":2,\"filterStr\":\"" + filter + "\"");
        // entries of bills over 100 (1001, 1002) are 2001..2005; from 2 for 2 gives 2003 and 2004
        assertEquals("[[" + REMARK_1001 + ",null,1200.00,\"2003\",null,null],"
            + "[\"Second demo bill.\",\"红色,绿色,蓝色\",560.50,\"2004\",\"旧垫片,钢板\",\"物料:M003 旧垫片\"]]",
            answer.get("data").toString());
        // a name the entity does not have comes back empty, the others keep their places
        JsonObject unknown = post(PREVIEW, MAIN + ",\"queryByPage\":true,\"from\":0,\"length\":1,\"selectFields\":\"[" + String.join(",",
            field("billno", "VARCHAR", "dmo_demo_bill", null), field("nosuch", "VARCHAR", "dmo_demo_bill", null),
            field("amount", "DECIMAL", "dmo_demo_bill", null)) + "]\"");
        assertEquals("[[\"DB-001\",null,1200.00]]", unknown.get("data").toString());
    }

    @Test
    void streamSendsBatchesThenFinished() throws Exception {
        String old = System.getProperty("qing.dw.stream.extract.batch.size");
        System.setProperty("qing.dw.stream.extract.batch.size", "2");
        List<String> events;
        try {
            events = events(BOTH + ",\"topRows\":3");
        } finally {
            if (old == null) {
                System.clearProperty("qing.dw.stream.extract.batch.size");
            } else {
                System.setProperty("qing.dw.stream.extract.batch.size", old);
            }
        }
        String row2002 = "[\"1001\",\"2002\",\"1001\",\"DB-001\",\"Acme Ltd\",1200.00," + ms("2024-01-05 09:30:00") + ",\"A\","
            + REMARK_1001 + ",5.5000,\"螺栓\",\"蓝色\",\"批号:B2402\"]";
        String row2003 = "[\"1001\",\"2003\",\"1001\",\"DB-001\",\"Acme Ltd\",1200.00," + ms("2024-01-05 09:30:00") + ",\"A\","
            + REMARK_1001 + ",1.0000,null,null,null]";
        assertEquals(Arrays.asList(
            "{\"success\":true,\"message\":\"success\",\"data\":[" + row2001(true) + "," + row2002 + "]}",
            "{\"success\":true,\"message\":\"success\",\"data\":[" + row2003 + "]}",
            "{\"success\":true,\"message\":\"finished\",\"data\":[]}"), events);
    }

    @Test
    void streamRefusesAndKeepsReadableSelection() throws Exception {
        assertEquals(Arrays.asList("error:{\"success\":false,\"message\":\"用户无权限访问该应用数据，请联系管理员授权菜单权限\","
            + "\"errorCode\":\"3010005\"}"), events(BOTH, USER2));
        assertEquals(Arrays.asList("error:{\"success\":false,\"message\":\"entityPath or entryEntityNames is missing\","
            + "\"errorCode\":\"3010000\"}"), events(""));
        // main table only: of remark, colors, amount, entry PK, materials, flex user 4 keeps amount alone
        assertEquals(Arrays.asList("{\"success\":true,\"message\":\"success\",\"data\":[[89.90],[560.50],[1200.00]]}",
            "{\"success\":true,\"message\":\"finished\",\"data\":[]}"), events(MAIN + SELECT, USER4));
    }
}
