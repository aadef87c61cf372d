/*
 * Stands in for the host platform's AppInfo: the runtime facts of one app (its DB route key).
 */
package kd.bos.entity;

public class AppInfo {

    private final String dbRoute;

    public AppInfo(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
