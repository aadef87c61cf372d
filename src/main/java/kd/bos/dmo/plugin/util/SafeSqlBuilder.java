/*
 * Builds parameterized SELECT and COUNT statements from a StructuredQueryParam: filter values
 * travel as bind parameters, and each name spliced into the SQL text is first checked by
 * validateIdentifier. buildQuery and buildCountQuery validate the table name, then append clauses
 * in a fixed order. Meanwhile appendFilterList, appendSingleFilter, appendLeafFilter and
 * buildInClause walk the filter tree recursively, adding one entry to a shared params list for
 * each '?' they write. Because placeholders and params are appended in lockstep, the returned
 * PreparedSQL keeps them in matching positions.
 */
package kd.bos.dmo.plugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dmo.plugin.model.StructuredQueryParam;

public class SafeSqlBuilder {

    
    /**
     * Identifiers must start with a letter or underscore and then use only letters, digits,
     * underscores or dots, so qualified names like t.col pass while spaces, quotes and parentheses
     * are rejected.
     */
    private static final Pattern VALID_IDENTIFIER = Pattern.compile(
        "^[a-zA-Z_][a-zA-Z0-9_.]*$"
    );
    
    
    /**
     * Full match with case folding, so 'desc' passes while 'DESCENDING' does not.
     */
    private static final Pattern VALID_ORDER_DIRECTION = Pattern.compile(
        "^(ASC|DESC)$",
        Pattern.CASE_INSENSITIVE
    );
    
    
    /**
     * Words that validateIdentifier rejects when they form any whole dot-separated segment of a
     * name.
     */
    private static final Set<String> FORBIDDEN_KEYWORDS = new HashSet<>();
    static {
        String[] keywords = {
            "INSERT", "UPDATE", "DELETE", "DROP", "ALTER", "CREATE",
            "TRUNCATE", "GRANT", "REVOKE", "EXEC", "EXECUTE", "MERGE",
            "CALL", "SHUTDOWN", "UNION", "INTERSECT", "EXCEPT", "INTO",
            "DECLARE", "SET", "WAITFOR", "OPENROWSET", "OPENDATASOURCE",
            "LOAD_FILE", "OUTFILE", "DUMPFILE"
        };
        for (String kw : keywords) {
            // Stored upper case because lookups upper-case the segment before calling contains.
            FORBIDDEN_KEYWORDS.add(kw.toUpperCase());
        }
    }
    
    
    /**
     * The only connectors a filter group may use; the group's logic type is upper-cased before
     * this check, so 'or' is accepted.
     */
    private static final Set<String> VALID_LOGIC_TYPES = new HashSet<>();
    static {
        VALID_LOGIC_TYPES.add("AND");
        VALID_LOGIC_TYPES.add("OR");
    }
    
    
    private SafeSqlBuilder() {
    }
    
    
    /**
     * Assembles SELECT [TOP] columns FROM table [WHERE ...] [ORDER BY ...]. The table name is
     * checked before anything is appended, so a bad name fails without partial SQL. Column, filter
     * and order names are checked as their clauses are built, so an exception can surface from any
     * stage.
     */
    public static PreparedSQL buildQuery(StructuredQueryParam queryParam) {
        validateTableName(queryParam);
        
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        
        sql.append("SELECT ");
        int limit = queryParam.getLimit();
        if (limit > 0) {
            // row limit in "TOP count,offset" form
            sql.append("TOP ").append(limit).append(",0 ");
        }
        // A null or empty column list selects all columns with *.
        buildSelectColumns(sql, queryParam.getColumns());
        
        sql.append(" FROM ");
        sql.append(queryParam.getTableName().trim());
        
        // Fills params in the same order as placeholders appear; ORDER BY binds nothing, so params
        // is complete after this call.
        buildWhereClause(sql, params, queryParam.getFilters());
        
        buildOrderByClause(sql, queryParam.getOrderBy());
        
        // The array holds bind values in placeholder order, e.g. filters a = 1 and b IN (2, 3)
        // give "WHERE a = ? AND b IN (?, ?)" with params [1, 2, 3].
        return new PreparedSQL(sql.toString(), params.toArray());
    }
    
    /**
     * Shares table validation and WHERE building with buildQuery but ignores columns, limit and
     * orderBy, so the count covers every row the filters match.
     */
    public static PreparedSQL buildCountQuery(StructuredQueryParam queryParam) {
        validateTableName(queryParam);
        
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        
        sql.append("SELECT COUNT(*)");
        sql.append(" FROM ");
        sql.append(queryParam.getTableName().trim());
        
        buildWhereClause(sql, params, queryParam.getFilters());
        
        return new PreparedSQL(sql.toString(), params.toArray());
    }
    
    
    /**
     * Public so callers can check names they splice into SQL themselves. Format failures throw
     * IllegalArgumentException and keyword hits throw SecurityException; the message shows the
     * untrimmed input. For example "t.Delete" passes the regex but its segment DELETE is
     * forbidden.
     */
    public static void validateIdentifier(String identifier, String identifierType) {
        if (identifier == null || identifier.trim().isEmpty()) {
            throw new IllegalArgumentException(identifierType + " cannot be empty");
        }
        
        String trimmed = identifier.trim();
        
        if (!VALID_IDENTIFIER.matcher(trimmed).matches()) {
            throw new IllegalArgumentException(
                "Invalid " + identifierType + ": " + identifier +
                ". Only alphanumeric characters, underscores and dots are allowed."
            );
        }
        
        // Each segment is compared as a whole word, so a name like updated_at passes while
        // t.update is rejected.
        String[] parts = trimmed.split("\\.");
        for (String part : parts) {
            if (FORBIDDEN_KEYWORDS.contains(part.toUpperCase())) {
                throw new SecurityException(
                    "Forbidden SQL keyword detected in " + identifierType + ": " + part
                );
            }
        }
    }
    
    
    /**
     * Rejecting a null queryParam here is what lets the public builders call its getters
     * afterwards.
     */
    private static void validateTableName(StructuredQueryParam queryParam) {
        if (queryParam == null) {
            throw new IllegalArgumentException("StructuredQueryParam cannot be null");
        }
        
        validateIdentifier(queryParam.getTableName(), "table name");
    }
    
    
    /**
     * Each column is trimmed before validation and output, so " name " is written as name; a null
     * element fails at trim with a NullPointerException.
     */
    private static void buildSelectColumns(StringBuilder sql, List<String> columns) {
        if (columns == null || columns.isEmpty()) {
            sql.append("*");
            return;
        }
        
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i).trim();
            validateIdentifier(col, "column name");
            
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(col);
        }
    }
    
    
    /**
     * Top-level conditions are always joined with AND; OR is only reachable inside a group
     * condition. Null or empty filters add no WHERE at all.
     */
    private static void buildWhereClause(StringBuilder sql, List<Object> params,
                                         List<StructuredQueryParam.FilterCondition> filters) {
        if (filters == null || filters.isEmpty()) {
            return;
        }
        
        sql.append(" WHERE ");
        appendFilterList(sql, params, filters, "AND");
    }
    
    
    /**
     * The connector is written only between conditions actually emitted, so null entries leave no
     * dangling AND or OR; e.g. [a, null, b] with OR gives "a OR b".
     */
    private static void appendFilterList(StringBuilder sql, List<Object> params,
                                          List<StructuredQueryParam.FilterCondition> filters,
                                          String logicOp) {
        boolean first = true;
        for (StructuredQueryParam.FilterCondition filter : filters) {
            if (filter == null) {
                continue;
            }
            
            if (!first) {
                sql.append(" ").append(logicOp).append(" ");
            }
            first = false;
            
            appendSingleFilter(sql, params, filter);
        }
    }
    
    
    /**
     * Groups recurse into appendFilterList with their own connector inside parentheses, so
     * precedence follows the tree: a top-level list [x, OR-group(y, z)] becomes "x AND (y OR z)".
     */
    private static void appendSingleFilter(StringBuilder sql, List<Object> params,
                                            StructuredQueryParam.FilterCondition filter) {
        if (filter.isGroup()) {
            // A missing logic type defaults to AND.
            String groupLogic = filter.getLogicType() != null ? 
                filter.getLogicType().toUpperCase() : "AND";
            
            if (!VALID_LOGIC_TYPES.contains(groupLogic)) {
                throw new IllegalArgumentException(
                    "Invalid logic type: " + filter.getLogicType() + ". Only AND/OR are allowed."
                );
            }
            
            sql.append("(");
            int groupStart = sql.length();
            appendFilterList(sql, params, filter.getChildren(), groupLogic);
            if (sql.length() == groupStart) {
                // a group of null children only: true under AND, false under OR
                sql.append("AND".equals(groupLogic) ? "1 = 1" : "1 = 0");
            }
            sql.append(")");
        } else {
            appendLeafFilter(sql, params, filter);
        }
    }
    
    
    /**
     * The field name is validated before the null-operator check, so an invalid name is reported
     * first. IS NULL and IS NOT NULL bind nothing, IN and NOT IN bind one parameter per value,
     * every other operator binds exactly one.
     */
    private static void appendLeafFilter(StringBuilder sql, List<Object> params,
                                          StructuredQueryParam.FilterCondition filter) {
        validateIdentifier(filter.getFieldName(), "filter field name");
        
        if (filter.getOperator() == null) {
            throw new IllegalArgumentException(
                "Filter operator cannot be null for field: " + filter.getFieldName()
            );
        }
        
        // Trimmed to match the trimmed form validateIdentifier checked.
        String fieldName = filter.getFieldName().trim();
        StructuredQueryParam.FilterOperator operator = filter.getOperator();
        
        switch (operator) {
            case IS_NULL:
                sql.append(fieldName).append(" IS NULL");
                break;
            case IS_NOT_NULL:
                sql.append(fieldName).append(" IS NOT NULL");
                break;
            case IN:
                buildInClause(sql, params, fieldName, filter.getValue(), false);
                break;
            case NOT_IN:
                buildInClause(sql, params, fieldName, filter.getValue(), true);
                break;
            // The operator's getSql text goes between the field and a single placeholder; the
            // value is bound as-is, even when it is null or a collection.
            default:
                sql.append(fieldName)
                        .append(" ")
                        .append(operator.getSql())
                        .append(" ?");
                params.add(filter.getValue());
                break;
        }
    }
    
    
    private static void buildInClause(StringBuilder sql, List<Object> params,
                                       String fieldName, Object value, boolean negate) {
        // Normalizes value into a collection: a Collection is used directly, an Object[] is copied
        // into a list, and anything else, including null or a primitive array such as int[],
        // becomes a one-element list.
        Collection<?> values = null;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            List<Object> list = new ArrayList<>(arr.length);
            for (Object item : arr) {
                list.add(item);
            }
            values = list;
        } else {
            List<Object> list = new ArrayList<>(1);
            list.add(value);
            values = list;
        }
        
        // an empty value list matches nothing for IN and everything for NOT IN
        if (values.isEmpty()) {
            sql.append(negate ? "1 = 1" : "1 = 0");
            return;
        }
        
        // One placeholder per element, bound in iteration order; e.g. NOT IN with [1, 2] gives "f
        // NOT IN (?, ?)" and params 1, 2.
        sql.append(fieldName).append(negate ? " NOT IN (" : " IN (");
        boolean firstVal = true;
        for (Object v : values) {
            if (!firstVal) {
                sql.append(", ");
            }
            sql.append("?");
            params.add(v);
            firstVal = false;
        }
        sql.append(")");
    }
    
    
    /**
     * Parses a comma-separated list of "field [ASC|DESC]" items; only the first two
     * whitespace-separated tokens of each item are read, so anything after the direction is
     * ignored. For example "name desc, id" becomes " ORDER BY name DESC, id".
     */
    private static void buildOrderByClause(StringBuilder sql, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        
        String[] orderParts = orderBy.split(",");
        boolean first = true;
        for (int i = 0; i < orderParts.length; i++) {
            String part = orderParts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            
            String[] tokens = part.split("\\s+");
            String fieldName = tokens[0];
            
            // The field is validated like any identifier, so expressions and function calls are
            // rejected.
            validateIdentifier(fieldName, "order by field name");
            
            // ORDER BY comes before the first item written, a comma before each later one, so
            // blank items leave no stray comma.
            sql.append(first ? " ORDER BY " : ", ");
            first = false;
            sql.append(fieldName);
            
            if (tokens.length > 1) {
                String direction = tokens[1].trim().toUpperCase();
                if (!VALID_ORDER_DIRECTION.matcher(direction).matches()) {
                    throw new IllegalArgumentException(
                        "Invalid order direction: " + tokens[1] + ". Only ASC or DESC are allowed."
                    );
                }
                // Written upper-cased, so the output is always ASC or DESC.
                sql.append(" ").append(direction);
            }
        }
    }
    
    
    /**
     * Pairs the SQL text holding '?' placeholders with the values to bind to them in order;
     * getParams returns the held array itself, so a caller's changes to it are seen by later
     * readers.
     */
    public static class PreparedSQL {
        private final String sql;
        private final Object[] params;
        
        public PreparedSQL(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
        
        public String getSql() {
            return sql;
        }
        
        public Object[] getParams() {
            return params;
        }
    }
}
