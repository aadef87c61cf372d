/*
 * Stands in for the host platform's PermissionServiceHelper: answers from the registry's "users"
 * (keyed by user id: admin flag, granted permission items per entity, unreadable fields per entity).
 */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.host.Registry;
import kd.bos.permission.api.FieldControlRule;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        JsonObject user = user(userId);
        return user.has("admin") && user.get("admin").getAsBoolean();
    }

    /** 1 when the user holds the permission item on the entity, else 0 (orgs are not told apart here). */
    public static int checkPermission(long userId, long orgId, String app, String entity, String permItem) {
        JsonArray items = array(user(userId), "permissions", entity);
        return items != null && items.contains(new JsonPrimitive(permItem)) ? 1 : 0;
    }

    /** The fields of the entity the user may not read, or null when none are denied. */
    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityName) {
        JsonArray fields = array(user(userId), "unreadableFields", entityName);
        if (fields == null) {
            return null;
        }
        Set<String> names = new HashSet<>();
        for (JsonElement field : fields) {
            names.add(field.getAsString());
        }
        return new FieldControlRule(names);
    }

    private static JsonObject user(long userId) {
        JsonObject user = Registry.section("users").getAsJsonObject(String.valueOf(userId));
        return user == null ? new JsonObject() : user;
    }

    private static JsonArray array(JsonObject user, String section, String key) {
        JsonObject map = user.getAsJsonObject(section);
        return map == null || key == null ? null : map.getAsJsonArray(key);
    }
}
