/*
 * Stands in for the host platform's DBType: the database kinds the platform knows.
 */
package kd.bos.db;

public enum DBType {
    MySQL, SQLServer, Oracle, PostgreSQL, HANA, TiDB, DM, Greenplum, GaussDB, KingBase, Vastbase, TDSQL, YasDB,
    OceanBase_Oracle, ClickHouse, Gbase
}
