package kd.bos.dmo.plugin.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dmo.plugin.entity.util.EntityUtil;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.dmo.plugin.model.QueryListParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.orm.query.QFilter;

/** Rules under the entity jobs: row metadata of an entity and the rewriting of a where string. */
class EntityRulesTest {

    static final MainEntityType BILL = EntityMetadataCache.getDataEntityType("dmo_demo_bill");
    static final List<AnalysisField> FIELDS = EntityTypeUtil.getInstance().getAnalysisField(BILL);

    static List<EntityRowMetaData> rowMeta(long userId, String... entries) {
        return EntityUtil.getEntityRowMetaData(userId, new CloudEntityParam("1001\u00012001\u0001dmo_demo_bill",
            Arrays.asList(entries)), BILL, EntityTypeUtil.getEntryEntities(BILL), FIELDS);
    }

    static List<String> describe(List<EntityRowMetaData> fields) {
        List<String> texts = new ArrayList<>();
        for (EntityRowMetaData field : fields) {
            texts.add(field.getFullFieldName() + ":" + field.getComment() + ":" + field.getFieldType() + ":" + field.getTableName());
        }
        return texts;
    }

    @Test
    void rowMetaDataTakesAncestorsKeysAndReadableFields() {
        // the entry brings its main table; user 4 may not read remark
        assertEquals(Arrays.asList("id:FK:VARCHAR:entryentity", "entryentity.id:PK:VARCHAR:entryentity",
            "id:PK:VARCHAR:dmo_demo_bill", "billno:单据编号:VARCHAR:dmo_demo_bill", "customer:客户:VARCHAR:dmo_demo_bill",
            "amount:金额:DECIMAL:dmo_demo_bill", "bizdate:业务日期:TIMESTAMP:dmo_demo_bill", "status:单据状态:VARCHAR:dmo_demo_bill",
            "entryentity.qty:数量:DECIMAL:entryentity", "entryentity.materials.name:物料(多选):VARCHAR:entryentity",
            "entryentity.colors:颜色:VARCHAR:entryentity", "entryentity.auxprop:辅助属性:VARCHAR:entryentity"),
            describe(rowMeta(4, "entryentity")));
        // main table alone: its key only, no entry field; remark (large text, not for analysis) kept for user 1
        assertEquals(Arrays.asList("id:PK:VARCHAR:dmo_demo_bill", "billno:单据编号:VARCHAR:dmo_demo_bill",
            "customer:客户:VARCHAR:dmo_demo_bill", "amount:金额:DECIMAL:dmo_demo_bill", "bizdate:业务日期:TIMESTAMP:dmo_demo_bill",
            "status:单据状态:VARCHAR:dmo_demo_bill", "remark:备注:LONGVARCHAR:dmo_demo_bill"), describe(rowMeta(1, "dmo_demo_bill")));
    }

    @Test
    void whereStringGetsFullNamesComboKeysAndDates() {
        List<EntityField> selected = new ArrayList<>();
        for (EntityRowMetaData meta : rowMeta(1, "dmo_demo_bill", "entryentity")) {
            // as the jobs do: keys without an analysis field, the others with theirs
            boolean key = "PK".equals(meta.getComment()) || "FK".equals(meta.getComment());
            selected.add(EntityUtil.createEntityField(key ? null : FIELDS.stream()
                .filter(f -> f.getFullFieldName().equals(meta.getFullFieldName())).findFirst().get(), meta));
        }
        // as a host names an entry field: short name qty, full name entryentity.qty
        selected.stream().filter(f -> "entryentity.qty".equals(f.getFullFieldName())).forEach(f -> f.setFieldName("qty"));
        QueryListParameter parameter = EntityServiceHelper.getQueryListParameter(new CloudEntityParam(
            "1001\u00012001\u0001dmo_demo_bill", Arrays.asList("dmo_demo_bill", "entryentity")), selected,
            "where qty > 5 and status = '已审核' or (bizdate < '2024-03-01' and bizdate >= '2024-01-05 09:30:00')", 10, BILL);

        assertEquals("id,entryentity.id,billno,customer,amount,bizdate,status,remark_tag,entryentity.qty,entryentity.colors,"
            + "entryentity.auxprop", parameter.getSelectFields());
        assertEquals("{entryentity=[entryentity.materials.name]}", parameter.getMulBasedataSelectFieldMap().toString());
        QFilter filter = parameter.getFilters()[0];
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        assertEquals(Arrays.asList("entryentity.qty", 5L, "status", "C"), Arrays.asList(filter.getProperty(),
            filter.getValue(), nests.get(0).getFilter().getProperty(), nests.get(0).getFilter().getValue()));
        Object day = nests.get(1).getFilter().getValue();
        Object dateTime = nests.get(2).getFilter().getValue();
        assertTrue(day instanceof Date && dateTime instanceof Date);
        assertEquals(Timestamp.valueOf("2024-03-01 00:00:00").getTime(), ((Date) day).getTime());
        assertEquals(Timestamp.valueOf("2024-01-05 09:30:00").getTime(), ((Date) dateTime).getTime());
    }
}
