/*
 * Stands in for the host platform's BizAppServiceHelp: the clouds and apps of the registry's
 * "clouds" and "apps" (each app names its cloud, DB route, whether it is deployed, and its
 * design-time keys).
 */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Registry;
import kd.bos.metadata.devportal.AppMetadata;

public class BizAppServiceHelp {

    private static final String[] DESIGN_TIME_KEYS = {"id", "number", "name", "description", "isv", "type",
        "deploystatus"};

    private BizAppServiceHelp() {
    }

    /**
     * The runtime tree: a root whose children are the clouds and whose grandchildren are the
     * deployed apps (data "root", "cloud", "app"). The plug-in narrows nothing: the first three
     * arguments are always null here, and the level is "app".
     */
    public static Object getRuntimeSubsysTree(String cloudId, String appId, String bizUnitId, String level) {
        TreeNode root = node("rootNode", "rootNode", "", "root");
        for (DynamicObject cloud : BizCloudServiceHelp.getAllBizClouds()) {
            TreeNode cloudNode = node(cloud.getString("id"), cloud.getString("name"), root.getId(), "cloud");
            for (JsonObject app : apps(cloudNode.getId())) {
                if (app.get("deployed").getAsBoolean()) {
                    cloudNode.getChildren().add(node(app.get("id").getAsString(), app.get("name").getAsString(),
                        cloudNode.getId(), "app"));
                }
            }
            root.getChildren().add(cloudNode);
        }
        return root;
    }

    /** @throws KDException when there is no cloud with this id */
    public static List<AppMetadata> getAllAppMetadatasByCloudID(String cloudId) {
        List<AppMetadata> metadatas = new ArrayList<>();
        for (JsonObject app : apps(cloudId)) {
            metadatas.add(new AppMetadata(app.get("id").getAsString(), app.get("number").getAsString(),
                app.get("dbRoute").getAsString()));
        }
        return metadatas;
    }

    /** Each app's design-time keys that it has, as a JSON object text. */
    public static List<String> getAppsDesigntimeInfo(String cloudId) {
        List<String> infos = new ArrayList<>();
        for (JsonObject app : apps(cloudId)) {
            JsonObject info = new JsonObject();
            for (String key : DESIGN_TIME_KEYS) {
                if (app.has(key)) {
                    info.add(key, app.get(key));
                }
            }
            infos.add(info.toString());
        }
        return infos;
    }

    private static List<JsonObject> apps(String cloudId) {
        boolean known = false;
        for (JsonElement cloud : Registry.list("clouds")) {
            known |= cloud.getAsJsonObject().get("id").getAsString().equals(cloudId);
        }
        if (!known) {
            throw new KDException(new ErrorCode("bos.bizCloudNotExist"), "business cloud does not exist: " + cloudId);
        }
        List<JsonObject> apps = new ArrayList<>();
        for (JsonElement app : Registry.list("apps")) {
            if (app.getAsJsonObject().get("cloud").getAsString().equals(cloudId)) {
                apps.add(app.getAsJsonObject());
            }
        }
        return apps;
    }

    private static TreeNode node(String id, String text, String parentId, String data) {
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setText(text);
        node.setParentid(parentId);
        node.setData(data);
        return node;
    }
}
