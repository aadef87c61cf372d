package kd.bos.dmo.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dmo.plugin.entity.util.DataConvertUtil;
import kd.bos.dmo.plugin.util.DmoCacheUtil;
import kd.bos.dmo.plugin.util.DmoFileReadWriteUtil;
import kd.bos.dmo.plugin.util.PageDataCacheUtil;
import kd.bos.orm.query.QFilter;

/** Asynchronous extraction (data center and entity) and fetching its pages. */
class ExtractionJobsTest {

    private static final String PAGES = "/api/DmoGetPageDataPlugin";
    private static final String DEMO_BILL = "\"entityPath\":\"1001\\u00012001\\u0001dmo_demo_bill\"";
    private static final File TEMP = new File("target/qing/QingTemp");

    /** The starters read the cap when they are first used, which is in this class. */
    @BeforeAll
    static void capPageSize() {
        System.setProperty("dmo.qing.dw.bizEntity.maxPageSize", "3");
    }

    @AfterAll
    static void clearCap() {
        System.clearProperty("dmo.qing.dw.bizEntity.maxPageSize");
    }

    @Test
    void dbCenterExtractionWritesPagesThatDecodeBackToTheRows() throws Exception {
        String dataId = (String) HostCall.call("/api/DmoDBCenterAsyncExtractDataPlugin",
            "{\"appNumber\":\"dmo_app\",\"tableName\":\"sales_order\",\"orderBy\":\"id\",\"pageSize\":5}").get("data");
        File folder = new File(TEMP, dataId);
        List<List<Object>> rows = new ArrayList<>();
        byte[] lastPage = null;
        for (int index = 1; index <= 3; index++) {
            lastPage = Base64.getDecoder().decode((String) page(PAGES, dataId, index).get("data"));
            List<Object[]> pageRows = HostCall.pageRows(Base64.getEncoder().encodeToString(lastPage));
            assertEquals(index < 3 ? 3 : 1, pageRows.size()); // pageSize 5 capped at 3
            pageRows.forEach(row -> rows.add(Arrays.asList(row)));
            assertFalse(new File(folder, "P" + (index - 1)).exists()); // read page n removes page n-1
        }
        assertEquals(Arrays.asList(
            order("1", "SO-0001", "华东贸易有限公司", "1250.00", "10", "2024-01-05 09:30:00", true, "首单"),
            order("2", "SO-0002", "Northwind Traders", "980.50", "4", "2024-01-12 14:05:00", false, null),
            order("3", "SO-0003", "西南电子科技", "15600.00", "120", "2024-02-01 10:00:00", true, "年度框架协议"),
            order("4", "SO-0004", "Northwind Traders", "45.90", "1", "2024-02-14 16:45:30", true, null),
            order("5", "SO-0005", "北方机械制造厂", "7320.25", "35", "2024-03-03 08:15:00", false, "待信用审核"),
            order("6", "SO-0006", "华东贸易有限公司", "2210.00", "18", "2024-03-20 11:20:00", true, "urgent"),
            order("7", "SO-0007", "Contoso Ltd", "399.99", "3", "2024-04-02 13:00:00", false, null)), rows);
        // on disk a page is its 4-byte length, then the compressed rows the fetcher answers
        assertArrayEquals(ByteBuffer.allocate(4 + lastPage.length).put(DataConvertUtil.intToBytes(lastPage.length))
            .put(lastPage).array(), Files.readAllBytes(new File(folder, "P3").toPath()));
        assertEquals("3", cache(PageDataCacheUtil.recentConsumedPageIndexKey(dataId)));

        Map<String, Object> end = page(PAGES, dataId, 4);
        assertEquals(Arrays.asList(true, "4010005", null), Arrays.asList(end.get("success"), end.get("message"), end.get("data")));
        assertFalse(folder.exists());
        assertEquals("SUCCEED", cache(PageDataCacheUtil.dataIdCacheKey(dataId)));
    }

    @Test
    void controllerDbCenterExtractionOfNoRowsAndOfAMissingTable() throws Exception {
        Map<String, Object> started = HostCall.call("/dmo/startExtractDBCenterData", "{\"appNumber\":\"dmo_app\","
            + "\"tableName\":\"sales_order\",\"filters\":[{\"fieldName\":\"amount\",\"operator\":\"GT\",\"value\":100000}]}");
        assertEquals(true, started.get("status"));
        Map<String, Object> none = page("/dmo/getDataByPageIndex", (String) started.get("data"), 1);
        assertEquals(Arrays.asList(true, "4010005", null), Arrays.asList(none.get("status"), none.get("message"), none.get("data")));

        String failedId = (String) HostCall.call("/dmo/startExtractDBCenterData",
            "{\"appNumber\":\"dmo_app\",\"tableName\":\"no_such_table\"}").get("data");
        Map<String, Object> failed = page("/dmo/getDataByPageIndex", failedId, 1);
        assertEquals(Arrays.asList(false, "4010001"), Arrays.asList(failed.get("status"), failed.get("errorCode")));
        assertTrue(((String) failed.get("message"))
            .startsWith("org.postgresql.util.PSQLException: ERROR: relation \"no_such_table\" does not exist"));
    }

    @Test
    void entityExtractionOfSelectedFieldsWithSerializedFilter() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("entityPath", "1001\u00012001\u0001dmo_demo_bill");
        body.put("entryEntityNames", "[\"dmo_demo_bill\"]");
        body.put("selectFields", "[{\"fieldName\":\"id\",\"fullFieldName\":\"id\",\"fieldType\":\"VARCHAR\",\"comment\":\"PK\"},"
            + "{\"fieldName\":\"billno\",\"fullFieldName\":\"billno\",\"fieldType\":\"VARCHAR\"},"
            + "{\"fieldName\":\"nosuch\",\"fullFieldName\":\"nosuch\",\"fieldType\":\"VARCHAR\"}," // no such field: null
            + "{\"fieldName\":\"amount\",\"fullFieldName\":\"amount\",\"fieldType\":\"DECIMAL\"}]");
        body.put("filterStr", new QFilter("amount", ">", 500).toSerializedString());
        String dataId = (String) HostCall.call("/api/DmoEntityAsyncFullExtractDataPlugin", HostCall.GSON.toJson(body)).get("data");

        assertEquals(Arrays.asList(Arrays.asList(
            Arrays.asList("1001", "DB-001", null, new BigDecimal("1200.00")),
            Arrays.asList("1002", "DB-002", null, new BigDecimal("560.50")))), pages(PAGES, dataId, "success"));
    }

    @Test
    void controllerEntityExtractionOfAllFieldsOfBillAndEntries() throws Exception {
        Map<String, Object> started = HostCall.call("/dmo/startExtractEntityData",
            "{" + DEMO_BILL + ",\"entryEntityNames\":\"[\\\"dmo_demo_bill\\\",\\\"entryentity\\\"]\",\"pageSize\":10}");
        List<List<List<Object>>> pages = pages("/dmo/getDataByPageIndex", (String) started.get("data"), "status");

        // columns: entry FK, entry PK, bill PK, billno, customer, amount, bizdate, status, remark, qty,
        // materials, colors, auxiliary property; pageSize 10 capped at 3
        String remark1 = "Steel plates and bolts for the January order, delivered in two lots.";
        assertEquals(Arrays.asList(Arrays.asList(
                bill("1001", "2001", "DB-001", "Acme Ltd", "1200.00", "2024-01-05 09:30:00", "A", remark1,
                    "10.0000", "螺栓,钢板", "红色,绿色", "物料:M001 钢板;批号:B2401"),
                bill("1001", "2002", "DB-001", "Acme Ltd", "1200.00", "2024-01-05 09:30:00", "A", remark1,
                    "5.5000", "螺栓", "蓝色", "批号:B2402"),
                bill("1001", "2003", "DB-001", "Acme Ltd", "1200.00", "2024-01-05 09:30:00", "A", remark1,
                    "1.0000", null, null, null)),
            Arrays.asList(
                bill("1002", "2004", "DB-002", "Globex", "560.50", "2024-02-10 14:00:00", "B", "Second demo bill.",
                    "20.0000", "旧垫片,钢板", "红色,绿色,蓝色", "物料:M003 旧垫片"),
                bill("1002", "2005", "DB-002", "Globex", "560.50", "2024-02-10 14:00:00", "B", "Second demo bill.",
                    "2.0000", "螺栓", "绿色", "物料:M002 螺栓;批号:B2403"),
                bill("1003", "2006", "DB-003", "Initech", "89.90", "2024-03-15 08:15:00", "C", null,
                    "7.0000", "钢板", null, "物料:M001 钢板")),
            Arrays.asList(
                bill("1003", "2007", "DB-003", "Initech", "89.90", "2024-03-15 08:15:00", "C", null,
                    "3.0000", null, "红色", null))), pages);
    }

    @Test
    void pageFetcherRefusesBadRequestsAndUnknownIds() throws Exception {
        String dataId = UUID.randomUUID().toString();
        assertAnswer(HostCall.call(PAGES, "{\"pageIndex\":1}"), "3010000", "data fetch id is missing");
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + dataId + "\"}"), "3010000", "page index is missing");
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"../" + dataId + "\",\"pageIndex\":1}"), "3010000",
            "invalid dataId format: path traversal characters are not allowed");
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + dataId + "\",\"pageIndex\":1}"), "4010003",
            "can not found current data extract state");

        Map<String, Object> interrupted = HostCall.call(PAGES, "{\"dataId\":\"" + dataId + "\",\"interrupted\":false,\"pageIndex\":1}");
        assertEquals(Arrays.asList(true, "interrupted succeed"), Arrays.asList(interrupted.get("success"), interrupted.get("message")));
        assertEquals("true", cache(PageDataCacheUtil.dataInterruptedCacheKey(dataId)));
        assertNull(cache(PageDataCacheUtil.recentConsumedPageIndexKey(dataId))); // no page was read
    }

    @Test
    void pageFetcherAnswersByExtractStateAndPageFile() throws Exception {
        String running = UUID.randomUUID().toString();
        put(PageDataCacheUtil.dataIdCacheKey(running), "RUNNING");
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + running + "\",\"pageIndex\":1}"), "4010004", "not ready");

        // the writer is at page 5 but page 3 never comes: the fetcher gives up after 5 s
        put(PageDataCacheUtil.currentWritingPageIndexKey(running), "5");
        long before = System.currentTimeMillis();
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + running + "\",\"pageIndex\":3}"), "4010004", "not ready");
        assertTrue(System.currentTimeMillis() - before >= 5000);

        String failed = UUID.randomUUID().toString();
        put(PageDataCacheUtil.dataIdCacheKey(failed), "FAILED");
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + failed + "\",\"pageIndex\":1}"), "4010001",
            "unknown error,please check log");

        // a page that cannot be read (here a folder named P1)
        String broken = UUID.randomUUID().toString();
        assertTrue(new File(TEMP, broken + "/P1").mkdirs());
        assertAnswer(HostCall.call(PAGES, "{\"dataId\":\"" + broken + "\",\"pageIndex\":1}"), "4010002", "page file not found");
        // nor can a page be written whose final name is taken by that folder
        assertThrows(IOException.class, () -> DmoFileReadWriteUtil.flushToPageFile(new File(TEMP, broken).getPath(), 1,
            Collections.singletonList(new Object[] {"1"})));
    }

    /** Asks one page, again while the worker has not written it yet, as a client does. */
    private static Map<String, Object> page(String path, String dataId, int index) throws Exception {
        for (int attempt = 0; ; attempt++) {
            Map<String, Object> answer = HostCall.call(path, "{\"dataId\":\"" + dataId + "\",\"pageIndex\":" + index + "}");
            if (!"4010004".equals(answer.get("errorCode")) || attempt == 50) {
                return answer;
            }
            Thread.sleep(100);
        }
    }

    /** The rows of every page, asked in order until the end of data. */
    private static List<List<List<Object>>> pages(String path, String dataId, String successKey) throws Exception {
        List<List<List<Object>>> pages = new ArrayList<>();
        for (int index = 1; ; index++) {
            Map<String, Object> answer = page(path, dataId, index);
            assertEquals(true, answer.get(successKey), String.valueOf(answer));
            if (answer.get("data") == null) {
                assertEquals("4010005", answer.get("message"));
                assertFalse(new File(TEMP, dataId).exists());
                return pages;
            }
            List<List<Object>> rows = new ArrayList<>();
            HostCall.pageRows(answer.get("data")).forEach(row -> rows.add(Arrays.asList(row)));
            pages.add(rows);
        }
    }

    private static void assertAnswer(Map<String, Object> answer, String errorCode, String message) {
        assertEquals(Arrays.asList(false, errorCode, message),
            Arrays.asList(answer.get("success"), answer.get("errorCode"), answer.get("message")));
    }

    private static String cache(String key) {
        return DmoCacheUtil.getDmoCacheImpl().getValue(key);
    }

    private static void put(String key, String value) {
        DmoCacheUtil.getDmoCacheImpl().set(key, value, 1, TimeUnit.MINUTES);
    }

    private static List<Object> order(String id, String billno, String customer, String amount, String qty,
                                      String createdAt, boolean approved, String remark) {
        return Arrays.asList(id, billno, customer, new BigDecimal(amount), qty, Timestamp.valueOf(createdAt), approved, remark);
    }

    private static List<Object> bill(String id, String entryId, String billno, String customer, String amount,
                                     String bizdate, String status, String remark, String qty, String materials,
                                     String colors, String auxprop) {
        return Arrays.asList(id, entryId, id, billno, customer, new BigDecimal(amount), Timestamp.valueOf(bizdate).getTime(),
            status, remark, new BigDecimal(qty), materials, colors, auxprop);
    }
}
