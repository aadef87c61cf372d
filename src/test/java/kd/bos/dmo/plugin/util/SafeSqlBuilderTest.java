/*
 * Checks that SafeSqlBuilder turns a StructuredQueryParam, read from a plain map by fromMap, into
 * SQL with ? placeholders and a separate parameter array in placeholder order. A filter is either
 * a leaf condition or a group whose children join under an AND or OR logicType, and operators may
 * be spelled in several ways and cases. The tests also cover the count query and empty IN lists.
 * They check that bad names, sort directions, logic types and operators are refused with an
 * exception.
 */
package kd.bos.dmo.plugin.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dmo.plugin.model.StructuredQueryParam;

class SafeSqlBuilderTest {

    /**
     * Builds one leaf condition with the three keys that fromMap reads for a filter.
     */
    private static Map<String, Object> filter(String field, String op, Object value) {
        Map<String, Object> f = new HashMap<>();
        f.put("fieldName", field);
        f.put("operator", op);
        f.put("value", value);
        return f;
    }

    private static Map<String, Object> query(Object filters) {
        Map<String, Object> params = new HashMap<>();
        // Padded with spaces on purpose: every expected SQL string shows the table name trimmed.
        params.put("tableName", " sales_order ");
        params.put("filters", filters);
        return params;
    }

    @Test
    void buildsSelectWithGroupsInLikeNullOrderAndLimit() {
        Map<String, Object> orGroup = new HashMap<>();
        orGroup.put("logicType", "or");
        orGroup.put("children", Arrays.asList(filter("customer", "include", "%Acme%"), filter("remark", "isnull", null)));
        Map<String, Object> params = query(Arrays.asList(filter("amount", "gte", 100),
            filter("billno", "IN", Arrays.asList("SO1", "SO2")), orGroup));
        // The empty entry between the commas is dropped and the others are trimmed, which gives
        // id, billno.
        params.put("columns", " id, ,billno ");
        params.put("orderBy", "amount desc, id");
        params.put("limit", "5");

        SafeSqlBuilder.PreparedSQL sql = SafeSqlBuilder.buildQuery(StructuredQueryParam.fromMap(params));

        // Top-level filters join with AND and the OR group is wrapped in parentheses. isnull adds
        // no parameter, so four values fill four placeholders.
        assertEquals("SELECT TOP 5,0 id, billno FROM sales_order WHERE amount >= ? AND billno IN (?, ?)"
            + " AND (customer LIKE ? OR remark IS NULL) ORDER BY amount DESC, id", sql.getSql());
        assertArrayEquals(new Object[] {100, "SO1", "SO2", "%Acme%"}, sql.getParams());
    }

    @Test
    void nestsGroupsAndWritesNotInIsNotNullAndScalarIn() {
        Map<String, Object> andGroup = new HashMap<>();
        andGroup.put("logicType", "and");
        andGroup.put("children", Arrays.asList(filter("qty", "not in", Arrays.asList(1, 2)),
            filter("remark", "not_null", null)));
        Map<String, Object> orGroup = new HashMap<>();
        orGroup.put("logicType", "OR");
        // A group may hold another group, and the scalar 7 under in is treated as a one-element
        // list, which gives IN (?).
        orGroup.put("children", Arrays.asList(andGroup, filter("id", "in", 7)));

        SafeSqlBuilder.PreparedSQL sql = SafeSqlBuilder.buildQuery(
            StructuredQueryParam.fromMap(query(Collections.singletonList(orGroup))));

        assertEquals("SELECT * FROM sales_order WHERE ((qty NOT IN (?, ?) AND remark IS NOT NULL) OR id IN (?))",
            sql.getSql());
        assertArrayEquals(new Object[] {1, 2, 7}, sql.getParams());

        // a group of null children only is neutral for its connector
        StructuredQueryParam param = StructuredQueryParam.fromMap(query(Collections.singletonList(filter("id", "=", 1))));
        for (String logic : Arrays.asList("OR", "AND")) {
            StructuredQueryParam.FilterCondition nullsOnly = new StructuredQueryParam.FilterCondition();
            nullsOnly.setLogicType(logic);
            nullsOnly.setChildren(Collections.singletonList(null));
            param.getFilters().add(nullsOnly);
        }
        // The groups render in the order they were added: the OR group first as (1 = 0), then the
        // AND group as (1 = 1).
        assertEquals("SELECT * FROM sales_order WHERE id = ? AND (1 = 0) AND (1 = 1)", SafeSqlBuilder.buildQuery(param).getSql());
    }

    @Test
    void countQueryKeepsOnlyTableAndFilters() {
        Map<String, Object> params = query(Collections.singletonList(filter("qty", "<>", 3)));
        params.put("columns", Arrays.asList("id"));
        params.put("orderBy", "id");
        params.put("limit", 10);

        // columns, orderBy and limit are all set, yet none of them may reach the count SQL.
        SafeSqlBuilder.PreparedSQL sql = SafeSqlBuilder.buildCountQuery(StructuredQueryParam.fromMap(params));

        // The operator <> is written as != in the SQL.
        assertEquals("SELECT COUNT(*) FROM sales_order WHERE qty != ?", sql.getSql());
        assertArrayEquals(new Object[] {3}, sql.getParams());
    }

    @Test
    void emptyInListMatchesNothingAndEmptyNotInEverything() {
        // An empty list and an empty array are both accepted as IN values.
        List<Object> filters = Arrays.asList(filter("id", "in", Collections.emptyList()),
            filter("id", "not in", new Object[0]));
        SafeSqlBuilder.PreparedSQL sql = SafeSqlBuilder.buildQuery(StructuredQueryParam.fromMap(query(filters)));
        // An empty IN becomes the false constant 1 = 0 and an empty NOT IN the true constant 1 =
        // 1, and neither adds a placeholder.
        assertEquals("SELECT * FROM sales_order WHERE 1 = 0 AND 1 = 1", sql.getSql());
        assertEquals(0, sql.getParams().length);
    }

    @Test
    void rejectsUnsafeNamesKeywordsDirectionsAndLogic() {
        Map<String, Object> badTable = query(null);
        badTable.put("tableName", "sales_order; drop table x");
        assertThrows(IllegalArgumentException.class,
            () -> SafeSqlBuilder.buildQuery(StructuredQueryParam.fromMap(badTable)));

        // validateIdentifier throws SecurityException, not IllegalArgumentException, for t.Delete,
        // which carries the keyword delete. updated_at passes even though it begins with update.
        assertThrows(SecurityException.class, () -> SafeSqlBuilder.validateIdentifier("t.Delete", "column name"));
        SafeSqlBuilder.validateIdentifier("updated_at", "column name");

        Map<String, Object> badOrder = query(null);
        // desc is accepted and written as DESC, but descending is refused.
        badOrder.put("orderBy", "id descending");
        assertThrows(IllegalArgumentException.class,
            () -> SafeSqlBuilder.buildQuery(StructuredQueryParam.fromMap(badOrder)));

        Map<String, Object> xorGroup = new HashMap<>();
        // Only and or or, in any case, is accepted as a logicType.
        xorGroup.put("logicType", "xor");
        xorGroup.put("children", Collections.singletonList(filter("id", "=", 1)));
        assertThrows(IllegalArgumentException.class, () -> SafeSqlBuilder.buildQuery(
            StructuredQueryParam.fromMap(query(Collections.singletonList(xorGroup)))));

        Map<String, Object> noOperator = filter("id", "=", 1);
        noOperator.remove("operator");
        assertThrows(IllegalArgumentException.class, () -> SafeSqlBuilder.buildQuery(
            StructuredQueryParam.fromMap(query(Collections.singletonList(noOperator)))));
    }

    @Test
    void fromMapRejectsMissingTableAndUnknownOperatorAndReadsBadLimitAsZero() {
        // tableName is required, and between is not a known operator.
        assertThrows(IllegalArgumentException.class, () -> StructuredQueryParam.fromMap(new HashMap<>()));
        assertThrows(IllegalArgumentException.class,
            () -> StructuredQueryParam.fromMap(query(Collections.singletonList(filter("id", "between", 1)))));
        Map<String, Object> params = query(null);
        // A limit that does not parse as a number reads as 0 instead of failing.
        params.put("limit", "abc");
        assertEquals(0, StructuredQueryParam.fromMap(params).getLimit());
    }
}
