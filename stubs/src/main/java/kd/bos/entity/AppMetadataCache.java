/*
 * Stands in for the host platform's AppMetadataCache: looks apps up by number in the registry's "apps".
 */
package kd.bos.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Registry;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** @throws KDException with code bos.appMetaDataNotExist when no app has this number */
    public static AppInfo getAppInfo(String appNumber) {
        for (JsonElement app : Registry.list("apps")) {
            JsonObject object = app.getAsJsonObject();
            if (object.get("number").getAsString().equals(appNumber)) {
                return new AppInfo(object.get("dbRoute").getAsString());
            }
        }
        throw new KDException(new ErrorCode("bos.appMetaDataNotExist"), "app metadata does not exist: " + appNumber);
    }
}
