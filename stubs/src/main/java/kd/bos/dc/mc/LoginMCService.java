/*
 * Stands in for the host platform's LoginMCService: the databases the management center lists for
 * an account, from the registry's "account" section.
 */
package kd.bos.dc.mc;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.utils.AccountUtils;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<DBObject> getDbInstanceList(String accountId) {
        List<DBObject> objects = new ArrayList<>();
        for (JsonElement element : AccountUtils.account(accountId).getAsJsonArray("dbObjects")) {
            JsonObject object = element.getAsJsonObject();
            objects.add(new DBObject(object.get("number").getAsString(), object.get("name").getAsString()));
        }
        return objects;
    }
}
