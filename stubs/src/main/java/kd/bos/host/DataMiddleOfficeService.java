/*
 * Host stand-in: stands in for the host's DataMiddleOfficeService, the business service that
 * DispatchServiceHelper.invokeBizService calls by method name. Answers are UTF-8 JSON {"data": ...}.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataMiddleOfficeService {

    /** The registry's entities: one {"number", "name"} each. */
    public byte[] getUsableEntities(Map<String, Object> params) {
        List<Map<String, String>> entities = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entity : Registry.section("entities").entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("number", entity.getKey());
            item.put("name", entity.getValue().getAsJsonObject().get("name").getAsString());
            entities.add(item);
        }
        return new Gson().toJson(Collections.singletonMap("data", entities)).getBytes(StandardCharsets.UTF_8);
    }
}
