/*
 * Stands in for the host platform's Account: a data-center account and its database instances.
 */
package kd.bos.dc.api.model;

import java.util.List;

public class Account {

    private final List<DBInstance> dbInstances;

    public Account(List<DBInstance> dbInstances) {
        this.dbInstances = dbInstances;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstances;
    }
}
