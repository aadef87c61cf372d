/*
 * Host stand-in: the host platform's database access. Creates and loads the sample database once
 * per JVM, and opens JDBC connections for the routes of the registry's "dbRoutes".
 */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.google.gson.JsonObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

public final class HostDb {

    private static final String SERVER = "jdbc:postgresql://${dmo.db.host:127.0.0.1}:${dmo.db.port:5432}/";
    private static final String USER = "${dmo.db.user:postgres}";
    private static final String[] SCRIPTS = {"sql/datacenter.sql", "sql/entity.sql"};

    private static boolean loaded;

    private HostDb() {
    }

    /**
     * Creates the database (setting dmo.db.name) when it does not exist and runs the SQL scripts on
     * it in one transaction (dropping it again when they fail). An advisory lock keeps two JVMs from
     * loading it at once.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        String name = Registry.setting("${dmo.db.name:dmo}");
        String user = Registry.setting(USER);
        try (Connection admin = DriverManager.getConnection(Registry.setting(SERVER) + "postgres", user, null);
             Statement statement = admin.createStatement()) {
            statement.execute("SELECT pg_advisory_lock(hashtext('dmo.HostDb'))");
            try {
                boolean exists;
                try (PreparedStatement query = admin.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
                    query.setString(1, name);
                    try (ResultSet rs = query.executeQuery()) {
                        exists = rs.next();
                    }
                }
                if (!exists) {
                    String quoted = "\"" + name.replace("\"", "\"\"") + "\"";
                    statement.execute("CREATE DATABASE " + quoted);
                    try {
                        load(DriverManager.getConnection(Registry.setting(SERVER) + name, user, null));
                    } catch (SQLException | IOException e) {
                        // no half-loaded database: the next start loads it again
                        statement.execute("DROP DATABASE " + quoted);
                        throw e;
                    }
                }
            } finally {
                statement.execute("SELECT pg_advisory_unlock(hashtext('dmo.HostDb'))");
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("cannot load the database " + name + ": " + e.getMessage(), e);
        }
        loaded = true;
    }

    private static void load(Connection connection) throws SQLException, IOException {
        try (Connection c = connection; Statement statement = c.createStatement()) {
            c.setAutoCommit(false);
            for (String script : SCRIPTS) {
                try (InputStream in = HostDb.class.getClassLoader().getResourceAsStream(script)) {
                    if (in == null) {
                        continue;
                    }
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                    statement.execute(new String(text.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            c.commit();
        }
    }

    /**
     * A new connection for a route of "dbRoutes" (null or unknown key: "defaultRoute"), its
     * search_path set to the route's schema; read-only inside a DB thread read scope.
     */
    public static Connection connection(String routeKey) throws SQLException {
        ensureLoaded();
        JsonObject routes = Registry.section("dbRoutes");
        JsonObject route = routeKey != null && routes.has(routeKey) ? routes.getAsJsonObject(routeKey)
            : routes.getAsJsonObject(Registry.root().get("defaultRoute").getAsString());
        Connection connection = DriverManager.getConnection(Registry.setting(route.get("url").getAsString()),
            Registry.setting(route.get("user").getAsString()), null);
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT set_config('search_path', ?, false), set_config('default_transaction_read_only', ?, false)")) {
            statement.setString(1, route.get("schema").getAsString());
            statement.setString(2, DB.isThreadRead() ? "on" : "off");
            statement.execute();
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    /** The rows of a result set as a DataSet, its fields named by names or, when null, by the column labels. */
    public static DataSet dataSet(String algoKey, ResultSet resultSet, List<String> names) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Field[] fields = new Field[meta.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names == null ? meta.getColumnLabel(i + 1) : names.get(i), new DataType(meta.getColumnType(i + 1)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        while (resultSet.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = resultSet.getObject(i + 1);
            }
            builder.append(row);
        }
        return builder.build();
    }
}
