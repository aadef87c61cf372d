/*
 * Stands in for the host platform's BizCloudServiceHelp: the business clouds of the registry's "clouds".
 */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Registry;

public class BizCloudServiceHelp {

    private BizCloudServiceHelp() {
    }

    /** One row (id, name, number) per cloud. */
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection();
        for (JsonElement element : Registry.list("clouds")) {
            JsonObject cloud = element.getAsJsonObject();
            Map<String, Object> row = new HashMap<>();
            for (String key : new String[] {"id", "name", "number"}) {
                row.put(key, cloud.get(key).getAsString());
            }
            clouds.add(new DynamicObject(row));
        }
        return clouds;
    }
}
