/*
 * Stands in for the host platform's ORM query hints: the DB route key queries run on (null: the
 * default route).
 */
package kd.bos.orm;

public class ORMHint {

    private String queryRouteKey;

    public void setQueryRouteKey(String queryRouteKey) {
        this.queryRouteKey = queryRouteKey;
    }

    public String getQueryRouteKey() {
        return queryRouteKey;
    }
}
