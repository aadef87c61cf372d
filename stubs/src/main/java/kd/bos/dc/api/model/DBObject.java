/*
 * Stands in for the host platform's DBObject: a database known to the login service (number = route key, name).
 */
package kd.bos.dc.api.model;

public class DBObject {

    private final String number;
    private final String name;

    public DBObject(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
