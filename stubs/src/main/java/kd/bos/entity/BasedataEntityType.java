/*
 * Stands in for the host platform's base-data entity metadata ("basedata": true in the registry).
 */
package kd.bos.entity;

import com.google.gson.JsonObject;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String number, JsonObject def) {
        super(number, def);
    }
}
