/*
 * Holds a table query description (table name, optional column list, a tree of filters, order text
 * and a row limit) and builds it from a loosely typed map such as parsed JSON. fromMap reads each
 * key leniently: columns may be a list or comma-separated text, and limit may be a number or digit
 * text. It hands each filter map to parseFilterCondition, which recurses into groups that carry
 * logicType and children. Leaf filters resolve their operator text through
 * FilterOperator.fromString, so one unknown operator makes the whole parse throw. getSql then
 * exposes the SQL keyword text of each operator.
 */
package kd.bos.dmo.plugin.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 结构化查询参数模型
 * 用于承载带筛选条件的数据查询参数。
 */
public class StructuredQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 表名（必填） */
    private String tableName;

    /** 指定参与查询的字段列表（可选） */
    private List<String> columns;

    /** 筛选条件列表（可空） */
    private List<FilterCondition> filters;

    /**
     * 排序字段（可空）
     * 格式示例："created_at DESC, id ASC"
     */
    private String orderBy;

    /** 返回数量上限 */
    private int limit;

    // ========== Getter / Setter ==========

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<FilterCondition> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterCondition> filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    // ========== 解析逻辑 ==========

    /**
     * 从 Map 参数中解析为 StructuredQueryParam
     *
     * 输入格式示例：
     * {
     *   "tableName": "T_SALES_ORDER",
     *   "columns": ["id", "name"],
     *   "filters": [
     *     {"fieldName": "status", "operator": "=", "value": "ACTIVE"},
     *     {"fieldName": "amount", "operator": ">", "value": 100}
     *   ],
     *   "orderBy": "created_at DESC",
     *   "limit": 5000
     * }
     */
    @SuppressWarnings("unchecked")
    public static StructuredQueryParam fromMap(Map<String, Object> params) {
        // Absent keys leave the matching field at its default: null for columns, filters and
        // orderBy, and 0 for limit. params itself must not be null, since get is called on it
        // directly.
        StructuredQueryParam queryParam = new StructuredQueryParam();

        // tableName（必填）
        Object tableNameObj = params.get("tableName");
        // Only a missing or null tableName is rejected; a blank value passes and is stored as the
        // empty string after trim.
        if (tableNameObj == null) {
            throw new IllegalArgumentException("tableName is required in structured query params");
        }
        queryParam.setTableName(tableNameObj.toString().trim());

        // columns（可选）：支持字符串列表（JSON 数组）或逗号分隔字符串
        Object columnsObj = params.get("columns");
        // Each list element is converted with toString and trimmed. Nulls are dropped but blank
        // elements are kept, so ["id", null, " "] yields ["id", ""].
        if (columnsObj instanceof List) {
            List<String> cols = new ArrayList<String>();
            for (Object col : (List<?>) columnsObj) {
                if (col != null) {
                    cols.add(col.toString().trim());
                }
            }
            queryParam.setColumns(cols);
        } else if (columnsObj instanceof String) {
            // Comma text is split and blank pieces are skipped, so " id, ,name " yields ["id",
            // "name"]; an all-blank string leaves columns null rather than empty.
            String colStr = ((String) columnsObj).trim();
            if (!colStr.isEmpty()) {
                List<String> cols = new ArrayList<String>();
                for (String col : colStr.split(",")) {
                    String trimmed = col.trim();
                    if (!trimmed.isEmpty()) {
                        cols.add(trimmed);
                    }
                }
                queryParam.setColumns(cols);
            }
        }

        // filters（可空）
        Object filtersObj = params.get("filters");
        // Non-map entries in the filter list are skipped without error. A filters value that is
        // not a list leaves filters null, while an empty list gives an empty, non-null list.
        if (filtersObj instanceof List) {
            List<FilterCondition> filterList = new ArrayList<FilterCondition>();
            for (Object filterItem : (List<?>) filtersObj) {
                if (filterItem instanceof Map) {
                    // An IllegalArgumentException from operator parsing propagates from here, so
                    // one bad entry aborts the whole fromMap call.
                    FilterCondition condition = parseFilterCondition((Map<String, Object>) filterItem);
                    filterList.add(condition);
                }
            }
            queryParam.setFilters(filterList);
        }

        // orderBy（可空）
        Object orderByObj = params.get("orderBy");
        // Any non-null value is accepted through toString and stored verbatim after trimming; a
        // blank value leaves orderBy null.
        if (orderByObj != null) {
            String orderByStr = orderByObj.toString().trim();
            if (!orderByStr.isEmpty()) {
                queryParam.setOrderBy(orderByStr);
            }
        }

        // limit（可空）
        Object limitObj = params.get("limit");
        // Numeric values are truncated by intValue, so 5000.9 becomes 5000. Unparseable text such
        // as "abc" falls back to 0, the same value an absent limit leaves.
        if (limitObj instanceof Number) {
            queryParam.setLimit(((Number) limitObj).intValue());
        } else if (limitObj instanceof String) {
            try {
                queryParam.setLimit(Integer.parseInt(((String) limitObj).trim()));
            } catch (NumberFormatException e) {
                queryParam.setLimit(0);
            }
        }

        return queryParam;
    }

    /**
     * 解析单个筛选条件（FilterCondition）
     */
    public static FilterCondition parseFilterConditionFromMap(Map<String, Object> filterMap) {
        // Public entry for parsing a single filter outside fromMap; it applies the same recursion
        // and operator rules.
        return parseFilterCondition(filterMap);
    }

    @SuppressWarnings("unchecked")
    private static FilterCondition parseFilterCondition(Map<String, Object> filterMap) {
        // A map counts as a group only when logicType is non-null and children is a list.
        // Otherwise it is parsed as a leaf, and any logicType or children keys are ignored.
        FilterCondition condition = new FilterCondition();

        // 支持递归组：logicType + children
        Object logicTypeObj = filterMap.get("logicType");
        Object childrenObj = filterMap.get("children");
        if (logicTypeObj != null && childrenObj instanceof List) {
            // logicType is upper-cased but not checked against AND or OR, so "or" becomes "OR" and
            // any other text is stored as given.
            condition.setLogicType(logicTypeObj.toString().trim().toUpperCase());
            List<FilterCondition> children = new ArrayList<FilterCondition>();
            for (Object child : (List<?>) childrenObj) {
                if (child instanceof Map) {
                    // Children recurse through this same method, so groups may nest to any depth.
                    // Non-map children are skipped, which can leave a group whose children list is
                    // empty; isGroup then reports that node as a leaf.
                    children.add(parseFilterCondition((Map<String, Object>) child));
                }
            }
            condition.setChildren(children);
        } else {
            // 普通字段过滤
            Object fieldNameObj = filterMap.get("fieldName");
            if (fieldNameObj != null) {
                // A missing fieldName or operator leaves that field null rather than throwing;
                // only an operator that is present but unrecognised throws, via fromString.
                condition.setFieldName(fieldNameObj.toString().trim());
            }

            Object operatorObj = filterMap.get("operator");
            if (operatorObj != null) {
                condition.setOperator(FilterOperator.fromString(operatorObj.toString().trim()));
            }

            Object valueObj = filterMap.get("value");
            // value is kept as the raw object (string, number, list or null) with no conversion,
            // so its shape must suit whichever operator it is used with.
            condition.setValue(valueObj);
        }

        return condition;
    }

    /**
     * 判断给定参数是否为结构化查询格式
     * 结构化查询的特征：包含 tableName 字段，而非 sql 字段
     */
    @Deprecated
    public static boolean isStructuredQuery(Map<String, Object> params) {
        // True only for a non-null map that has a tableName key and no sql key. A tableName key
        // mapped to null still counts here, although fromMap would reject it.
        return params != null
                && params.containsKey("tableName")
                && !params.containsKey("sql");
    }

    /**
     * 筛选条件模型
     */
    public static class FilterCondition implements Serializable {

        private static final long serialVersionUID = 1L;

        /** 字段名 */
        private String fieldName;

        /** 运算符 */
        private FilterOperator operator;

        /** 比较值 */
        private Object value;

        // ========== 扩展字段：支持递归组/OR/AND ==========
        /** 逻辑类型：AND/OR。为空表示普通叶子条件。 */
        private String logicType;

        /** 子条件（逻辑节点）。为空/空列表表示叶子条件。 */
        private List<FilterCondition> children;

        /**
         * Grouping is judged by children alone, so a node with logicType set but a null or empty
         * children list reads as a leaf.
         */
        public boolean isGroup() {
            return children != null && !children.isEmpty();
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public FilterOperator getOperator() {
            return operator;
        }

        public void setOperator(FilterOperator operator) {
            this.operator = operator;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogicType() {
            return logicType;
        }

        public void setLogicType(String logicType) {
            this.logicType = logicType;
        }

        public List<FilterCondition> getChildren() {
            return children;
        }

        public void setChildren(List<FilterCondition> children) {
            this.children = children;
        }
    }

    /**
     * 筛选运算符枚举
     */
    public enum FilterOperator {
        /**
         * Each constant carries the SQL keyword text returned by getSql; in SQL, IS_NULL and
         * IS_NOT_NULL take no comparison value.
         */
        EQ("="),
        NEQ("!="),
        GT(">"),
        LT("<"),
        GTE(">="),
        LTE("<="),
        LIKE("LIKE"),
        NOT_LIKE("NOT LIKE"),
        IN("IN"),
        NOT_IN("NOT IN"),
        IS_NULL("IS NULL"),
        IS_NOT_NULL("IS NOT NULL");

        private final String sql;

        FilterOperator(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }

        /**
         * 根据字符串匹配运算符
         * 支持：=/EQ, !=/NEQ, >/GT, </LT, >=/GTE, <=/LTE, LIKE/INCLUDE, IN, IS NULL
         */
        public static FilterOperator fromString(String op) {
            if (op == null || op.trim().isEmpty()) {
                throw new IllegalArgumentException("Operator cannot be null or empty");
            }
            // Matching is case-insensitive after trimming, so " gte " resolves to GTE. Inner
            // spacing still matters, so "IS  NULL" with two spaces is rejected.
            String normalized = op.trim().toUpperCase();
            switch (normalized) {
                case "=":
                case "EQ":
                case "EQUAL":
                    return EQ;
                case "!=": case "<>": case "NEQ": case "NOT_EQUAL":
                    return NEQ;
                case ">":
                case "GT":
                case "GREATER":
                    return GT;
                case "<":
                case "LT":
                case "LESS":
                    return LT;
                case ">=": case "GTE": case "GREATER_EQUAL":
                    return GTE;
                case "<=": case "LTE": case "LESS_EQUAL":
                    return LTE;
                // INCLUDE, START_WITH and END_WITH all collapse to LIKE, so the returned operator
                // no longer records which of them was asked for.
                case "LIKE":  case "INCLUDE": case "START_WITH": case "END_WITH":
                    return LIKE;
                case "NOT LIKE": case "NOT_LIKE": case "NOTLIKE": case "NOT_INCLUDE":
                    return NOT_LIKE;
                case "IN":
                    return IN;
                case "NOT IN": case "NOT_IN": case "NOTIN":
                    return NOT_IN;
                // The bare word NULL is accepted as IS_NULL, and NOT_NULL is accepted as
                // IS_NOT_NULL.
                case "IS NULL": case "IS_NULL": case "ISNULL": case "NULL":
                    return IS_NULL;
                case "IS NOT NULL": case "IS_NOT_NULL": case "ISNOTNULL": case "NOT_NULL":
                    return IS_NOT_NULL;
                default:
                    throw new IllegalArgumentException("Unsupported filter operator: " + op);
            }
        }
    }
}
