/*
 * Stands in for the host platform's large text property; its full text is read from the column
 * <fullName>_tag.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class LargeTextProp extends TextProp {

    public LargeTextProp(JsonObject def) {
        super(def);
    }
}
