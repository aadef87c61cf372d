/*
 * Stands in for the host platform's AccountUtils: the account of the registry's "account" section.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Registry;

public class AccountUtils {

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        List<DBInstance> instances = new ArrayList<>();
        for (JsonElement element : account(accountId).getAsJsonArray("dbInstances")) {
            JsonObject instance = element.getAsJsonObject();
            instances.add(new DBInstance(Registry.setting(instance.get("instance").getAsString()),
                instance.get("routeKey").getAsString(), instance.get("dbtype").getAsString()));
        }
        return new Account(instances);
    }

    /** The registry account; a request without an account id gets it too. */
    public static JsonObject account(String accountId) {
        JsonObject account = Registry.section("account");
        if (accountId != null && !accountId.equals(account.get("id").getAsString())) {
            throw new KDException(new ErrorCode("bos.accountNotExist"), "account does not exist: " + accountId);
        }
        return account;
    }
}
