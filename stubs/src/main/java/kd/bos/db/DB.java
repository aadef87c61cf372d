/*
 * Stands in for the host platform's DB: runs the platform SQL dialect on the route's PostgreSQL
 * database over JDBC (through HostDb) and reads table metadata.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.host.HostDb;

public class DB {

    /** "SELECT TOP count,offset rest" of the platform dialect. */
    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final ThreadLocal<String> THREAD_READ = new ThreadLocal<>();

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) throws SQLException {
        Matcher top = TOP.matcher(sql);
        if (top.matches()) {
            sql = "SELECT " + top.group(3) + " LIMIT " + top.group(1) + " OFFSET " + top.group(2);
        }
        try (Connection connection = HostDb.connection(route.getRouteKey());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object value = params[i];
                statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return HostDb.dataSet(algoKey, resultSet, null);
            }
        }
    }

    /** The columns of a table in the route's schema. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) throws SQLException {
        List<FieldInfo> fields = new ArrayList<>();
        try (Connection connection = HostDb.connection(route.getRouteKey());
             ResultSet columns = connection.getMetaData().getColumns(null, connection.getSchema(), table, null)) {
            while (columns.next()) {
                fields.add(new FieldInfo(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"),
                    columns.getString("TYPE_NAME"), columns.getInt("COLUMN_SIZE"), columns.getInt("DECIMAL_DIGITS"),
                    columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
            }
        }
        return fields;
    }

    /** The tables and views of the route's schema. */
    public static List<String> getTables(DBRoute route) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Connection connection = HostDb.connection(route.getRouteKey());
             ResultSet rs = connection.getMetaData().getTables(null, connection.getSchema(), "%",
                 new String[] {"TABLE", "VIEW"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    public static DBType getDBType(DBRoute route) {
        String product;
        try (Connection connection = HostDb.connection(route.getRouteKey())) {
            product = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (DBType type : DBType.values()) {
            if (product.replace(" ", "").toLowerCase().contains(type.name().toLowerCase())) {
                return type;
            }
        }
        throw new IllegalStateException("unknown database product: " + product);
    }

    public static String getDatabaseName(DBRoute route) {
        try (Connection connection = HostDb.connection(route.getRouteKey())) {
            return connection.getCatalog();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Opens this thread's read scope: connections opened in it refuse writes. */
    public static void beginThreadRead(String scope) {
        THREAD_READ.set(scope);
    }

    public static void endThreadReadWrite() {
        THREAD_READ.remove();
    }

    /** Whether this thread is inside a read scope (HostDb asks). */
    public static boolean isThreadRead() {
        return THREAD_READ.get() != null;
    }
}
