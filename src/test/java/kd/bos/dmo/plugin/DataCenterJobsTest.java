/*
 * Checks the data-center jobs end to end by posting JSON bodies to the host example and comparing
 * each answer with expected text. call sends every request with the HostCall.ADMIN headers plus
 * any extra ones and parses the answer into a map. data asserts success and hands back the data
 * member, while failure, pick and tree flatten answers into single strings, so one assertEquals
 * covers a whole result. Tests that change a system property put the old value back in finally, so
 * later tests run with the settings they expect.
 */
package kd.bos.dmo.plugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Registry;

/** The data-center jobs, called over HTTP through the host example, on the sample data of host.json and datacenter.sql. */
class DataCenterJobsTest {

    /**
     * The extra headers are copied in after the ADMIN ones, so with n ADMIN entries the caller's
     * headers start at index n of the combined array.
     */
    private static Map<String, Object> call(String path, String body, String... headers) throws Exception {
        String[] all = new String[HostCall.ADMIN.length + headers.length];
        System.arraycopy(HostCall.ADMIN, 0, all, 0, HostCall.ADMIN.length);
        System.arraycopy(headers, 0, all, HostCall.ADMIN.length, headers.length);
        @SuppressWarnings("unchecked")
        Map<String, Object> answer = HostCall.GSON.fromJson(HostCall.post(path, body, all), Map.class);
        return answer;
    }

    /** success, errorCode and message of a failed answer. */
    private static String failure(Map<String, Object> answer) {
        // For an unknown app this gives "false 2010011 app metadata does not exist: no_such_app";
        // a member the answer lacks prints as "null", as in "false null 用户无权限".
        return answer.get("success") + " " + answer.get("errorCode") + " " + answer.get("message");
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(Map<String, Object> answer) {
        // Only a success member equal to Boolean true passes, and the answer's message becomes the
        // assertion text, so a failed call shows why it failed.
        assertEquals(true, answer.get("success"), String.valueOf(answer.get("message")));
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        return (T) answer.get("data");
    }

    /** The given keys of each map, "/"-joined, one entry per map. */
    private static List<String> pick(List<Map<String, Object>> maps, String... keys) {
        List<String> picked = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            StringBuilder entry = new StringBuilder();
            for (String key : keys) {
                // The slash goes in front of every value except the first. For example, keys name
                // and type on {name: id, type: -5} give "id/-5", and a key the map lacks adds
                // "null".
                entry.append(entry.length() == 0 ? "" : "/").append(map.get(key));
            }
            picked.add(entry.toString());
        }
        return picked;
    }

    /** Each cloud as "id number:" then its apps with the given keys. */
    @SuppressWarnings("unchecked")
    private static String tree(Map<String, Object> root, String... appKeys) {
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> cloud : (List<Map<String, Object>>) root.get("children")) {
            // A cloud without a number prints "null", so the runtime tree's first cloud starts
            // with "1001 null:". Every cloud, the last one included, ends with "; ".
            text.append(cloud.get("id")).append(' ').append(cloud.get("number")).append(':');
            for (String app : pick((List<Map<String, Object>>) cloud.get("children"), appKeys)) {
                text.append(' ').append(app);
            }
            text.append("; ");
        }
        return text.toString();
    }

    @Test
    void appTreeIsTheRuntimeTreeWithRouteKeysOrEveryCloudFromDesignTime() throws Exception {
        // With an empty body the runtime tree comes back: clouds without numbers, holding deployed
        // apps with their route keys only.
        Map<String, Object> runtime = data(call("/api/DmoGetAppTreePlugin", "{}"));
        assertEquals("rootNode", runtime.get("id"));
        // only deployed apps; fin_report_app is not
        assertEquals("1001 null: 2001/dmo_app/dmo 2002/ods_app/dmo_ods; 1002 null: 2003/fin_app/dmo; ",
            tree(runtime, "id", "number", "routeKey"));

        // showFullApp switches to the full tree. Here the root is typed "root", and each app also
        // carries its isv, deployStatus, description and isExpand.
        Map<String, Object> full = data(call("/api/DmoGetAppTreePlugin", "{\"showFullApp\":true}"));
        assertEquals("root", full.get("type"));
        assertEquals("1001 DMO_CLOUD: 2001/dmo_app/kingdee/2/销售订单等业务数据/true/null"
                + " 2002/ods_app/kingdee/2/贴源层客户数据/false/null;"
                + " 1002 FIN_CLOUD: 2003/fin_app/null/2/null/true/null 2004/fin_report_app/dmo_isv/0/未部署的应用/true/null; ",
            tree(full, "id", "number", "isv", "deployStatus", "description", "isExpand", "routeKey"));
    }

    @Test
    void dbInstancesOfTheAccountOrTheDatabaseOfOneApp() throws Exception {
        List<Map<String, Object>> instances = data(call("/api/DmoGetDBInstanceListPlugin", "{}"));
        List<String> picked = pick(instances, "dbType", "dbInstance", "routeKey", "dbName");
        // The entries are sorted by their text, so the check does not depend on the order in which
        // the service lists instances.
        picked.sort(null);
        // The expected instance string is built from the dmo.db.host and dmo.db.port settings, so
        // it matches whatever database the host uses.
        String instance = Registry.setting("${dmo.db.host:127.0.0.1}:${dmo.db.port:5432}");
        // one entry per instance and type; route keys are gathered per instance string, so the
        // Greenplum entry gets "dmo" (dmo_sys has no name and comes first)
        assertEquals(asList("Greenplum/" + instance + "/dmo/数据中心主库", "PostgreSQL/" + instance + "/dmo/数据中心主库"),
            picked);

        // The expected database name follows the dmo.db.name property and falls back to "dmo",
        // just as the instance string does.
        String database = System.getProperty("dmo.db.name", "dmo");
        // With DataCloud and appNumber the answer is a single object for that app's database
        // rather than a list of instances.
        assertEquals("{\"routeKey\":\"dmo_ods\",\"dbType\":\"POSTGRES\",\"dbName\":\"" + database + "\"}",
            data(call("/api/DmoGetDBInstanceListPlugin", "{\"DataCloud\":true,\"appNumber\":\"ods_app\"}")));
    }

    @Test
    void fieldMetaDataOfATableOrAppNotExisted() throws Exception {
        List<Map<String, Object>> fields = data(call("/api/DmoGetFieldMetaDataPlugin",
            "{\"appNumber\":\"ods_app\",\"tableName\":\"customer\"}"));
        // Each column is shown as name, type code, type name and nullability, in table order.
        assertEquals(asList("id/-5/int8/false", "name/12/varchar/false", "city/12/varchar/true",
            "joined_on/91/date/true"), pick(fields, "name", "type", "typeName", "nullable"));

        Map<String, Object> unknown = call("/api/DmoGetFieldMetaDataPlugin",
            "{\"appNumber\":\"no_such_app\",\"tableName\":\"customer\"}");
        // An unknown app is refused with an error code and a message that names it, not with an
        // empty list.
        assertEquals("false 2010011 app metadata does not exist: no_such_app", failure(unknown));
    }

    @Test
    void usableEntitiesAreTheAppTablesOrTheServiceAnswer() throws Exception {
        // With DataCloud true the answer is the plain table names of the app.
        assertEquals(asList("customer"), data(call("/api/DmoGetUsableEntitiesPlugin",
            "{\"DataCloud\":true,\"appNumber\":\"ods_app\"}")));
        List<Map<String, Object>> entities = data(call("/api/DmoGetUsableEntitiesPlugin", "{\"DataCloud\":false}"));
        // With DataCloud false the answer is a list of entity objects, each with a number and a
        // name.
        assertEquals(asList("dmo_demo_bill/演示单据", "dmo_material/物料"), pick(entities, "number", "name"));
    }

    @Test
    void previewRowsCountRouteKeyAndRejectedIdentifier() throws Exception {
        // customer IN (...) -> 1, 2, 4, 6; remark IS NULL OR LIKE %urg% -> 2, 4, 6; by amount desc, top 2
        String filters = "\"filters\":[{\"fieldName\":\"customer\",\"operator\":\"IN\","
            + "\"value\":[\"Northwind Traders\",\"华东贸易有限公司\"]},{\"logicType\":\"or\",\"children\":["
            + "{\"fieldName\":\"remark\",\"operator\":\"IS NULL\"},{\"fieldName\":\"remark\",\"operator\":\"LIKE\",\"value\":\"%urg%\"}]}]";
        // Of the three matching rows, the two with the largest amounts come back, holding only the
        // requested columns and in that order.
        assertEquals(asList(asList(6L, "SO-0006", 2210.0, "2024-03-20 11:20:00", true),
                asList(2L, "SO-0002", 980.5, "2024-01-12 14:05:00", false)),
            data(call("/api/DmoGetPreviewDataPlugin", "{\"appNumber\":\"dmo_app\",\"tableName\":\"sales_order\","
                + "\"columns\":[\"id\",\"billno\",\"amount\",\"created_at\",\"approved\"]," + filters
                + ",\"orderBy\":\"amount desc\",\"limit\":2}")));

        // the count ignores the limit: 3 rows match
        assertEquals("3", data(call("/api/DmoGetPreviewDataPlugin", "{\"appNumber\":\"dmo_app\","
            + "\"tableName\":\"sales_order\",\"countData\":true,\"limit\":1," + filters + "}")));

        // The database here is picked by routeKey instead of appNumber. The columns are a
        // comma-separated string, and the lower-case operator "isnull" is accepted.
        assertEquals(asList(asList(4L, "Contoso Ltd", "2023-02-28 00:00:00")),
            data(call("/api/DmoGetPreviewDataPlugin", "{\"routeKey\":\"dmo_ods\",\"tableName\":\"customer\","
                + "\"columns\":\"id,name,joined_on\",\"filters\":[{\"fieldName\":\"city\",\"operator\":\"isnull\"}]}")));

        Map<String, Object> rejected = call("/api/DmoGetPreviewDataPlugin",
            "{\"appNumber\":\"dmo_app\",\"tableName\":\"sales_order\",\"columns\":[\"id\",\"t.delete\"]}");
        // The part of "t.delete" after the dot is checked, and the answer names the keyword that
        // was refused.
        assertEquals("false 2010008 Forbidden SQL keyword detected in column name: delete", failure(rejected));
    }

    @Test
    void streamSendsBatchesOfTheConfiguredSizeThenFinished() throws Exception {
        String old = System.getProperty("qing.dw.stream.extract.batch.size");
        // A batch size of 3 makes the seven sales_order rows arrive as batches of 3, 3 and 1.
        System.setProperty("qing.dw.stream.extract.batch.size", "3");
        String events;
        try {
            events = HostCall.post("/servlet/DmoDBCenterGetStreamDataPlugin", "{\"appNumber\":\"dmo_app\","
                + "\"tableName\":\"sales_order\",\"columns\":\"id,amount,qty,approved,created_at\",\"orderBy\":\"id\"}",
                HostCall.ADMIN);
        } finally {
            if (old == null) {
                System.clearProperty("qing.dw.stream.extract.batch.size");
            } else {
                System.setProperty("qing.dw.stream.extract.batch.size", old);
            }
        }
        List<Integer> sizes = new ArrayList<>();
        List<Object> messages = new ArrayList<>();
        List<Object> first = null;
        // Events are separated by a blank line. Each one here is a single "data: " line whose JSON
        // is an answer of the same shape as the API answers.
        for (String event : events.split("\n\n")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> answer = HostCall.GSON.fromJson(event.substring("data: ".length()), Map.class);
            List<List<Object>> rows = data(answer);
            // Only the first row of the first batch is kept, for the value-format check below.
            first = first == null ? rows.get(0) : first;
            sizes.add(rows.size());
            messages.add(answer.get("message"));
        }
        // After the last data batch comes an empty batch with the message "finished", which marks
        // the end of the stream.
        assertEquals(asList(3, 3, 1, 0), sizes);
        assertEquals(asList("success", "success", "success", "finished"), messages);
        // integers as text, decimals as numbers, booleans, timestamps as the host's JSON writes dates
        assertEquals(asList("1", 1250.0, "10", true, "2024-01-05 09:30:00"), first);

        // A bad filter ends the stream with a single "error" event, whose data is a failed answer
        // carrying the error code.
        assertEquals("event: error\ndata: {\"success\":false,\"message\":\"Unsupported filter operator: between\","
                + "\"errorCode\":\"3010002\"}\n\n",
            HostCall.post("/servlet/DmoDBCenterGetStreamDataPlugin", "{\"appNumber\":\"dmo_app\",\"tableName\":"
                + "\"sales_order\",\"filters\":[{\"fieldName\":\"id\",\"operator\":\"between\",\"value\":1}]}",
                HostCall.ADMIN));
    }

    @Test
    void requestsAreRefusedForThirdAppNonAdminOrMissingPermission() throws Exception {
        String path = "/api/DmoGetFieldMetaDataPlugin";
        String body = "{\"appNumber\":\"ods_app\",\"tableName\":\"customer\"}";
        String notAllowed = "false 2010001 第三方应用无访问权限，请联系管理员配置白名单";
        // App 200 is known but not allowed, app 999 is not recognised at all, and app 100 passes.
        assertEquals(notAllowed, failure(call(path, body, "X-Api3rdApp-Id", "200")));
        assertEquals("false 2010001 无法识别第三方应用信息", failure(call(path, body, "X-Api3rdApp-Id", "999")));
        data(call(path, body, "X-Api3rdApp-Id", "100"));
        String old = System.getProperty("qing.dc.allowed.appids");
        // Setting an allow list lets app 200 through; the value has spaces around its names.
        System.setProperty("qing.dc.allowed.appids", "SOME_APP, OTHER_APP ");
        try {
            data(call(path, body, "X-Api3rdApp-Id", "200"));
        } finally {
            if (old == null) {
                System.clearProperty("qing.dc.allowed.appids");
            } else {
                System.setProperty("qing.dc.allowed.appids", old);
            }
        }
        // Once the property is restored, the stream refuses app 200 again and answers with an
        // error event instead.
        assertEquals("event: error\ndata: {\"success\":false,\"message\":\"第三方应用无访问权限，请联系管理员配置白名单\","
                + "\"errorCode\":\"2010001\"}\n\n", HostCall.post("/servlet/DmoDBCenterGetStreamDataPlugin",
            "{\"appNumber\":\"dmo_app\",\"tableName\":\"sales_order\"}", "X-User-Id", "1", "X-Api3rdApp-Id", "200"));

        // user 2 is no admin, user 3 is an admin without the data-center permission
        assertEquals("false null 用户无权限", failure(call(path, body, "X-User-Id", "2")));
        // An admin who lacks the data-center permission gets error code 2010001, while a non-admin
        // gets an answer with no errorCode member.
        assertEquals("false 2010001 该用户没有数据中心权限，请联系管理员添加权限", failure(call(path, body, "X-User-Id", "3")));
        // the stream refuses them the same way
        String stream = "{\"appNumber\":\"dmo_app\",\"tableName\":\"sales_order\"}";
        // The stream's error event for a non-admin likewise has no errorCode member.
        assertEquals("event: error\ndata: {\"success\":false,\"message\":\"用户无权限\"}\n\n",
            HostCall.post("/servlet/DmoDBCenterGetStreamDataPlugin", stream, "X-User-Id", "2"));
        assertEquals("event: error\ndata: {\"success\":false,\"message\":\"该用户没有数据中心权限，请联系管理员添加权限\","
            + "\"errorCode\":\"2010001\"}\n\n", HostCall.post("/servlet/DmoDBCenterGetStreamDataPlugin", stream, "X-User-Id", "3"));
    }
}
