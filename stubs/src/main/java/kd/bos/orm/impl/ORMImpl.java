/*
 * Stands in for the host platform's ORM implementation. An entity reads from the table or view
 * that its registry entry ("entities" in host.json, key "table") names, or from the table of the
 * entity's own name when it has no entry; every column is named by its ORM field path. Queries run
 * over JDBC on the hinted route key or the default route (HostDb), filters become a WHERE clause
 * with bound values, and the rows come back as an algo DataSet whose fields are named exactly as
 * selected. As in the host, top/from/length count entity rows: multi-select base-data values, which
 * repeat an entity row once a value in the table, do not add rows; and without an order the rows
 * come by the entity's key columns (deepest entry first), then by the selected columns.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonObject;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.host.HostDb;
import kd.bos.host.Registry;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.ORMOptimization;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORMImpl implements ORM {

    private final ORMOptimization optimization = new ORMOptimization();
    private final ORMHint hint = new ORMHint();

    @Override
    public ORMOptimization optimization() {
        return optimization;
    }

    @Override
    public ORMHint hint() {
        return hint;
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        return query(algoKey, entityName, selectFields, filters, orderBys, 0, top, false);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length) {
        return query(algoKey, entityName, selectFields, filters, orderBys, from, length, false);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, WithEntityEntryDistinctable distinct) {
        return query(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinct != null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length, WithEntityEntryDistinctable distinct) {
        return query(algoKey, entityName, selectFields, filters, orderBys, from, length, distinct != null);
    }

    private DataSet query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                          String orderBys, int from, int length, boolean distinct) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<String> keys = new ArrayList<>();
        List<String> rowColumns = new ArrayList<>(fields);
        JsonObject def = entities() == null ? null : entities().getAsJsonObject(entityName);
        if (def != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            List<EntryEntityDto> entries = EntityTypeUtil.getEntryEntities(type);
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (fields.contains(entries.get(i).getPkFieldName())) {
                    keys.add(QFilter.quote(entries.get(i).getPkFieldName()));
                }
            }
            for (AnalysisField field : EntityTypeUtil.getInstance().getAnalysisField(type)) {
                if (field.getSrcFieldProp() instanceof MulBasedataProp) {
                    rowColumns.remove(field.getFullFieldName());
                }
            }
        }
        StringBuilder columns = new StringBuilder();
        List<String> order = new ArrayList<>(keys);
        for (String field : fields) {
            columns.append(columns.length() == 0 ? "" : ", ").append(QFilter.quote(field));
            order.add(QFilter.quote(field));
        }
        List<String> rowOrder = new ArrayList<>(keys);
        for (String field : rowColumns) {
            rowOrder.add(QFilter.quote(field));
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            order.add(0, orderBy(orderBys));
            rowOrder.add(0, orderBy(orderBys));
        }
        String table = QFilter.quote(def != null && def.has("table") ? def.get("table").getAsString() : entityName);
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.append(where.length() == 0 ? " WHERE (" : " AND (").append(filter.toWhereSql(params)).append(')');
            }
        }
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ").append(columns);
        if (rowColumns.size() == fields.size() || (from <= 0 && length <= 0)) {
            sql.append(" FROM ").append(table).append(where).append(" ORDER BY ").append(String.join(", ", order));
            sql.append(length > 0 ? " LIMIT " + length : "").append(from > 0 ? " OFFSET " + from : "");
        } else {
            sql.append(" FROM (SELECT *, dense_rank() OVER (ORDER BY ").append(String.join(", ", rowOrder))
                .append(") AS \"_row\" FROM ").append(table).append(where).append(") q WHERE \"_row\" > ")
                .append(Math.max(from, 0)).append(length > 0 ? " AND \"_row\" <= " + (Math.max(from, 0) + length) : "")
                .append(" ORDER BY ").append(String.join(", ", order));
        }
        try (Connection connection = HostDb.connection(hint.getQueryRouteKey());
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                Object value = params.get(i);
                if (value instanceof String) {
                    // Sent untyped, so the database reads '2024-01-05' or '10' as the column's type.
                    statement.setObject(i + 1, value, Types.OTHER);
                } else if (value instanceof Date && !(value instanceof java.sql.Date)) {
                    statement.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
                } else {
                    statement.setObject(i + 1, value);
                }
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return HostDb.dataSet(algoKey, resultSet, fields);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("ORM query of " + entityName + " failed: " + sql, e);
        }
    }

    /** "billno desc, amount" gives "billno" DESC, "amount". */
    private static String orderBy(String orderBys) {
        StringBuilder sql = new StringBuilder();
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            sql.append(sql.length() == 0 ? "" : ", ").append(QFilter.quote(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                sql.append(" DESC");
            }
        }
        return sql.toString();
    }

    private static JsonObject entities() {
        return Registry.section("entities");
    }
}
