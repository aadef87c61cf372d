/*
 * Lookup table from the platform's DBType values to upper-case database type names, filled once by
 * a static initializer when the class loads. Looking up a DBType that is not put here returns
 * null, so callers must handle a missing name. The YasDB entry maps to a name spelled differently
 * from its constant.
 */
package kd.bos.dmo.plugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;

public class DBAdapterUtil {

    private DBAdapterUtil() {
    }
    public static final Map<DBType, String> dbTypeConverter = new HashMap<>();
    static {
        dbTypeConverter.put(DBType.MySQL, "MYSQL");
        dbTypeConverter.put(DBType.SQLServer, "SQL_SERVER");
        dbTypeConverter.put(DBType.Oracle, "ORACLE");
        dbTypeConverter.put(DBType.PostgreSQL, "POSTGRES");
        dbTypeConverter.put(DBType.HANA, "HANA");
        dbTypeConverter.put(DBType.TiDB, "TIDB");
        dbTypeConverter.put(DBType.DM, "DM");
        dbTypeConverter.put(DBType.Greenplum, "GREENPLUM");
        dbTypeConverter.put(DBType.GaussDB, "GAUSSDB");
        dbTypeConverter.put(DBType.KingBase, "KINGBASE");
        dbTypeConverter.put(DBType.Vastbase, "VASTBASE");
        dbTypeConverter.put(DBType.TDSQL, "TDSQL");
        dbTypeConverter.put(DBType.YasDB, "YASHANDB");
        dbTypeConverter.put(DBType.OceanBase_Oracle, "OCEANBASE_ORACLE");
        dbTypeConverter.put(DBType.ClickHouse, "CLICKHOUSE");
        dbTypeConverter.put(DBType.Gbase, "GBASE");
    }

}
