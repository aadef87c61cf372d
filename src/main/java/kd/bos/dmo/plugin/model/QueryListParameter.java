/*
 * Carries what one list query on an entity needs: the algo key, app id, time and user services,
 * and select fields. It also holds filters, ordering, and either a top row count or a from/length
 * window. Maps hold multi-select base data fields and entity primary keys. The constructor chosen
 * decides the row limit mode, since the other mode's fields stay zero; filters, ordering, field
 * lists and maps are filled in afterwards through setters.
 */
package kd.bos.dmo.plugin.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class QueryListParameter {
    /**
     * 标识
     */
    private String algoKey;
    /**
     * 是否采用组织隔离
     */
    private boolean isIsolationOrg;

    /**
     * 数据所属appId
     */
    private String appId;
    /**
     * 时间服务
     */
    private ITimeService timeService = new TimeService();
    /**
     * 用户服务
     */
    private IUserService userService = new UserService();

    /**
     * 实体名
     */
    private String entityName;
    /**
     * key为实体名，value为实体的字段名
     */
    private Map<String, List<String>> mulBasedataSelectFieldMap = new LinkedHashMap<>(16);
    /**
     * 实体的查询字段集合
     */
    String selectFields;
    /**
     * 所有的查询字段
     */
    private String[] allSelectFields;
    /**
     * 过滤条件
     */
    private QFilter[] filters = new QFilter[0];
    /**
     * 排序
     */
    private String orderBys = "";
    /**
     * 查询行数
     */
    private int top;

    /**
     * 索引
     */
    private int from;
    /**
     * 长度
     */
    private int length;

    /**
     * 实体对应的主键
     */
    private Map<String, String> entityNamePkMap = new HashMap<>(16);

    /**
     * Maps an entity name to its primary key and starts as an empty HashMap per instance.
     */
    public Map<String, String> getEntityNamePkMap() {
        return entityNamePkMap;
    }

    public void setEntityNamePkMap(Map<String, String> entityNamePkMap) {
        this.entityNamePkMap = entityNamePkMap;
    }

    public boolean isIsolationOrg() {
        return isIsolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        isIsolationOrg = isolationOrg;
    }

    /**
     * Defaults to an empty array, so an unfiltered query still gets a non-null array unless
     * setFilters passes null.
     */
    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * Empty string until setOrderBys is called.
     */
    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getAppId() {
        return appId;
    }

    public ITimeService getTimeService() {
        return timeService;
    }

    public IUserService getUserService() {
        return userService;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    /**
     * Null until setAllSelectFields is called, since no constructor fills it.
     */
    public String[] getAllSelectFields() {
        return allSelectFields;
    }

    public void setAllSelectFields(String[] allSelectFields) {
        this.allSelectFields = allSelectFields;
    }

    /**
     * A LinkedHashMap by default, so entity names iterate in the order they were added.
     */
    public Map<String, List<String>> getMulBasedataSelectFieldMap() {
        return mulBasedataSelectFieldMap;
    }

    public void setMulBasedataSelectFieldMap(Map<String, List<String>> mulBasedataSelectFieldMap) {
        this.mulBasedataSelectFieldMap = mulBasedataSelectFieldMap;
    }

    /**
     * Zero when the from/length constructor was used.
     */
    public int getTop() {
        return top;
    }

    /**
     * Both from and length are zero when the top constructor was used.
     */
    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public QueryListParameter(String algoKey, String appId, ITimeService timeService, IUserService userService,
                              String entityName, String selectFields, int top){

        this.algoKey = algoKey;
        this.appId = appId;
        // Replaces the default TimeService and UserService created by the field initializers,
        // storing whatever is passed, null included.
        this.timeService = timeService;
        this.userService = userService;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.top = top;
    }

    /**
     * Window form: from and length are set, and top stays zero.
     */
    public QueryListParameter(String algoKey, String appId, ITimeService timeService,
                              IUserService userService, String entityName, String selectFields,
                              int from, int length){
        this.algoKey = algoKey;
        this.appId = appId;
        this.timeService = timeService;
        this.userService = userService;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.from = from;
        this.length = length;
    }
}
