/*
 * Holds an entity reference as one path string: cloud id, app id and entity number joined by
 * SPLIT_CHAR. It also carries entry entity names and a query route key, and round-trips through
 * JSON via JsonUtil. The static helpers build or split such paths, and the instance getters apply
 * them to entityPath.
 */
package kd.bos.dmo.plugin.model;

import com.kingdee.bos.qing.util.JsonUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CloudEntityParam {

    public static final char SPLIT_CHAR = 1;

    private String entityPath;

    private List<String> entryEntityNames;

    private String queryRouteKey;

    public CloudEntityParam() {}

    public CloudEntityParam(String entityPath, List<String> entryEntityNames) {
        this.entityPath = entityPath;
        this.entryEntityNames = entryEntityNames;
    }

    public CloudEntityParam(String entityPath, List<String> entryEntityNames, String queryRouteKey) {
        this.entityPath = entityPath;
        this.entryEntityNames = entryEntityNames;
        this.queryRouteKey = queryRouteKey;
    }
    
    public String getEntityPath() {
        return entityPath;
    }

    public String getCloudId() {
        return getCloudId(this.entityPath);
    }

    public String getAppId() {
        return getAppId(this.entityPath);
    }

    public String getEntityNumber() {
        return getEntityNumber(this.entityPath);
    }
    
    public String encodeToJsonString() {
        return JsonUtil.encodeToString(this);
    }
    
    /**
     * StringUtils.split skips empty tokens, so two separators in a row still yield consecutive
     * parts. A path with fewer than three parts makes the index lookups in these helpers throw
     * ArrayIndexOutOfBoundsException.
     */
    public static String getCloudId(String nodePath) {
        String[] nodePaths = StringUtils.split(nodePath, SPLIT_CHAR);
        return nodePaths[0];
    }

    public static String getAppId(String nodePath) {
        String[] nodePaths = StringUtils.split(nodePath, SPLIT_CHAR);
        return nodePaths[1];
    }

    public static String getEntityNumber(String nodePath) {
        String[] nodePaths = StringUtils.split(nodePath, SPLIT_CHAR);
        return nodePaths[2];
    }

    public String getQueryRouteKey() {
        return queryRouteKey;
    }

    public List<String> getEntryEntityNames() {
        return entryEntityNames;
    }

    public void setEntryEntityNames(List<String> entryEntityNames) {
        this.entryEntityNames = entryEntityNames;
    }

    /**
     * For [c, a, e] this joins the three with SPLIT_CHAR, and getAppId on the result returns "a".
     */
    public static String createEntityPath(List<String> nodePaths){
        return StringUtils.join(nodePaths, SPLIT_CHAR);
    }
    
    public static CloudEntityParam decodeFromJson(String jsonString) {
        return JsonUtil.decodeFromString(jsonString, CloudEntityParam.class);
    }
}
