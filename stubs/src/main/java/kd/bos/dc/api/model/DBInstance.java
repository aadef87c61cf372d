/*
 * Stands in for the host platform's DBInstance: one database of an account (instance, route key, type).
 */
package kd.bos.dc.api.model;

public class DBInstance {

    private final String dbInstance;
    private final String routeKey;
    private final String dbtype;

    public DBInstance(String dbInstance, String routeKey, String dbtype) {
        this.dbInstance = dbInstance;
        this.routeKey = routeKey;
        this.dbtype = dbtype;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDbtype() {
        return dbtype;
    }
}
