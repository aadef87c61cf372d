/*
 * Builds and runs ORM queries over a business entity for a list of selected fields, and turns
 * flex-field JSON into FlexFieldDetail objects. A query goes from queryEntity or
 * queryEntityByQFilter into getQueryListParameter. That step builds the comma-separated select
 * list, groups multi-select base-data fields by table, maps entry keys to primary-key field names
 * and rewrites a where string into QFilters. Then queryDataSet or queryDataSetByPage runs the main
 * query inside a "qing" thread-read scope and left-joins one dataset per multi-select table, each
 * built by queryMulBasedata or queryMulBasedataByPage. On the flex path, each JSON key is resolved
 * to a FlexProperty and base-data values are loaded through the cache; failed key_value pairs are
 * recorded in a set the caller owns, so later calls can skip them.
 */
package kd.bos.dmo.plugin.entity;

import com.kingdee.bos.qing.common.trace.TraceSpan;
import com.kingdee.bos.qing.common.trace.TracerUtil;
import com.kingdee.bos.qing.util.DateUtils;
import com.kingdee.bos.qing.util.LogUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinHint;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dmo.plugin.entity.util.DatasetUtil;
import kd.bos.dmo.plugin.exception.ParseDateException;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.DbTypes;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.QueryListParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.qing.FlexBaseDataProp;
import kd.bos.entity.qing.FlexField;
import kd.bos.entity.qing.FlexFieldDetail;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.JSONUtils;

/**
 * Holds static methods only; nothing is shared between calls except the arguments callers pass in,
 * such as the invalid flex set.
 */
public class EntityServiceHelper {

    /**
     * Parses flexJsonValue as a JSON object of flex key to value. Each enabled property is added
     * to a new FlexFieldDetail: as base data when getFlexBaseDataType returns a prop, otherwise as
     * text. invalidBaseFlexDatas is both read and written, so a set reused across calls lets
     * earlier failures suppress later loads of the same pair.
     */
    public static FlexFieldDetail convertToFlexDetail(FlexField flexField, String flexJsonValue,
                                                      Set<String> invalidBaseFlexDatas) throws IOException {
        FlexFieldDetail flexFieldDetail = new FlexFieldDetail(flexField, flexJsonValue);
        Map<String, Object> keyValues = JSONUtils.cast(flexJsonValue, Map.class, new Class[]{String.class, Object.class});

        for (Map.Entry<String, Object> entry : keyValues.entrySet()) {

            // 根据flex字段的key查询flex字段的属性配置信息
            FlexProperty flexProperty = flexField.getFlexProp(entry.getKey());
            // Keys the flex field has no property for, and properties whose enable value is "0",
            // add nothing to the result.
            if (null != flexProperty && !"0".equals(flexProperty.getEnable())) {

                // valueStr forms the "key_value" marker, so 100 and "100" produce the same marker.
                String valueStr = String.valueOf(entry.getValue());
                FlexBaseDataProp baseDataFlexProp = getFlexBaseDataType(flexProperty);
                if (null != baseDataFlexProp) {

                    // Example: key "f1" with value 100 gives "f1_100"; if an earlier call flagged
                    // that pair, it is skipped here before any cache lookup.
                    if (invalidBaseFlexDatas.contains(entry.getKey() + "_" + valueStr)) {
                        continue;
                    }

                    // A new FlexBaseDataProp is built for every key, so setting its DynamicObject
                    // below does not affect other keys.
                    DynamicObject dynamicObject = getDynamicObjectForBaseDataProp(entry.getValue(), baseDataFlexProp);
                    // A failed or empty lookup drops this key without a trace in the result;
                    // getDynamicObjectForBaseDataProp has already logged any exception.
                    if (null == dynamicObject) {
                        continue;
                    }

                    // 设置为查询回来的基础资料值
                    baseDataFlexProp.setDynamicObject(dynamicObject);

                    // 校验基础资料是否有效
                    if (!baseDataFlexProp.checkValid()) {
                        // The invalid prop is still added to this detail below; only later calls
                        // that share this set skip the pair.
                        invalidBaseFlexDatas.add(entry.getKey() + "_" + valueStr);
                        LogUtil.warn("invalid flex base data prop: " + entry.getKey() + ":" + valueStr);
                    }

                    flexFieldDetail.addBaseFlexData(baseDataFlexProp);
                } else {
                    // Text values are stored as String.valueOf, so a JSON null becomes the text
                    // "null".
                    flexFieldDetail.addTextFlexPropData(flexProperty, String.valueOf(entry.getValue()));
                }

            }
        }

        return flexFieldDetail;
    }

    /**
     * Only value types "1" and "2" count as base data; any other string is text. The value type
     * must not be null, because equals is called on it.
     */
    private static boolean isTextValueType(FlexProperty flexProperty) {
        return !flexProperty.getValueType().equals("1") && !flexProperty.getValueType().equals("2");
    }

    /**
     * Loads the base-data row whose primary key equals baseDataValue, selecting only the
     * sub-properties the prop supports, through the cached loader. The cache result is keyed by
     * Object, so convert turns its keys into strings. That lets the lookup by
     * String.valueOf(baseDataValue) match whether the key came back as 100L or "100". Any
     * exception is logged and yields null.
     */
    private static DynamicObject getDynamicObjectForBaseDataProp(Object baseDataValue,
                                                                 FlexBaseDataProp baseDataFlexProp) {
        try {

            String selectProperties = baseDataFlexProp.getSupportedSubPropertysAsString();
            QFilter[] filters = new QFilter[1];
            // A single equality filter on the prop's primary key, so at most the rows with that
            // key are loaded.
            filters[0] = new QFilter(baseDataFlexProp.getPrimaryKey(), "=", baseDataValue);

            Map<String, DynamicObject> flexBaseObjs = convert(BusinessDataServiceHelper
                    .loadFromCache(baseDataFlexProp.getEntityName(), selectProperties, filters));
            return flexBaseObjs.get(String.valueOf(baseDataValue));

        } catch (Exception e) {
            LogUtil.warn("get flex field base data object faild," + e.getMessage());
        }

        return null;
    }

    /**
     * Rekeys the map by String.valueOf of each key. Two source keys with the same string form
     * collapse into one, and the last one iterated wins.
     */
    private static Map<String, DynamicObject> convert(Map<Object, DynamicObject> source) {

        // Sized to the source up front, since the output has at most as many entries as the input.
        Map<String, DynamicObject> result = new HashMap<>(source.size());

        for (Map.Entry<Object, DynamicObject> entry : source.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        return result;
    }

    /**
     * Returns null for text value types. Type "2" reads from the fixed bos_assistantdata_detail
     * entity; any other base-data type reads from the entity named in the property's value source.
     * The metadata is cast to BasedataEntityType, so a value source naming a non-base-data entity
     * fails with ClassCastException.
     */
    public static FlexBaseDataProp getFlexBaseDataType(FlexProperty flexProperty) {
        if (isTextValueType(flexProperty)) {
            return null;
        }

        // The empty default is always replaced by one of the two branches below.
        String entityName = "";
        if (flexProperty.getValueType().equals("2")) {
            entityName = "bos_assistantdata_detail";
        } else {
            // 基础资料
            entityName = flexProperty.getValueSource();
        }

        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityName);

        return new FlexBaseDataProp(flexProperty, entityType);
    }

    /**
     * @param cloudEntityParam:     获取当前环境的变量
     * @param selectedFields:       上游参数当前选中的字段
     * @param filterStr:            select Sql,实际使用中只有where条件
     */
    public static DataSet queryEntity(CloudEntityParam cloudEntityParam,
                                      List<EntityField> selectedFields, String filterStr, int topRows, MainEntityType dataEntityType) {
        // Top-N variant: the where string is parsed by getQueryListParameter into the parameter's
        // filters, and topRows caps both the main query and every multi-select query.
        QueryListParameter queryListParameter = getQueryListParameter(cloudEntityParam, selectedFields, filterStr
                , topRows, dataEntityType);
        // When filterStr is empty, convertEnumKeyToValue never sets filters, so these are whatever
        // QueryListParameter holds on its own.
        QFilter[] qFilters = queryListParameter.getFilters();
        return queryDataSet(cloudEntityParam, queryListParameter, qFilters);

    }

    /**
     * @param cloudEntityParam:     获取当前环境的变量
     * @param selectedFields:       上游参数当前选中的字段
     * @param filterStr:            select Sql,实际使用中只有where条件
     */
    public static DataSet queryEntity(CloudEntityParam cloudEntityParam,
                                      List<EntityField> selectedFields, String filterStr, MainEntityType dataEntityType,
                                      int from, int length) {
        // Paged variant: from and length replace topRows, and the same offsets are passed to every
        // multi-select query.
        QueryListParameter queryListParameter = getQueryListParameter(cloudEntityParam, selectedFields, filterStr
                , dataEntityType, from, length);
        QFilter[] qFilters = queryListParameter.getFilters();
        return queryDataSetByPage(cloudEntityParam, queryListParameter, qFilters);

    }

    /**
     * @param cloudEntityParam:     获取当前环境的变量
     * @param selectedFields:       上游参数当前选中的字段
     * @param filter:               server表达式　组合结构
     */
    public static DataSet queryEntityByQFilter(CloudEntityParam cloudEntityParam,
                                               List<EntityField> selectedFields, QFilter filter, int topRows, MainEntityType dataEntityType) {
        // Passing null as filterStr means convertEnumKeyToValue does nothing. Field names in
        // filter are therefore not rewritten to full names, enum texts are not mapped and date
        // strings are not converted, so the caller must supply filters already in stored form.
        QueryListParameter queryListParameter = getQueryListParameter(cloudEntityParam, selectedFields, null
                , topRows, dataEntityType);
        // filter must not be null; its array replaces whatever filters the parameter holds.
        QFilter[] qFilters = filter.toArray();
        return queryDataSet(cloudEntityParam, queryListParameter, qFilters);
    }

    /**
     * @param cloudEntityParam:     获取当前环境的变量
     * @param selectedFields:       上游参数当前选中的字段
     * @param filter:               server表达式　组合结构
     */
    public static DataSet queryEntityByQFilter(CloudEntityParam cloudEntityParam,
                                               List<EntityField> selectedFields, QFilter filter, MainEntityType dataEntityType,
                                               int from, int length) {
        // Paged form of queryEntityByQFilter; filters get the same treatment, with from and length
        // taken from the arguments.
        QueryListParameter queryListParameter = getQueryListParameter(cloudEntityParam, selectedFields, null
                , dataEntityType, from, length);
        QFilter[] qFilters = filter.toArray();
        return queryDataSetByPage(cloudEntityParam, queryListParameter, qFilters);
    }

    /**
     * Each call builds a fresh ORM with a cost threshold of 500 and, when one is given, the route
     * key. It runs the main query, then left-joins one reduced dataset per non-empty multi-select
     * table on that table's primary key. The read scope and the trace span are always closed in
     * finally, even when a query throws.
     */
    private static DataSet queryDataSet(CloudEntityParam cloudEntityParam, QueryListParameter queryListParameter, QFilter[] qFilters) {
        ORM orm = new ORMImpl();
        orm.optimization().setRoleOnCostThreshold(500);

        // Without a route key, the ORM keeps its default routing.
        if (cloudEntityParam.getQueryRouteKey() != null) {
            orm.hint().setQueryRouteKey(cloudEntityParam.getQueryRouteKey());
        }
        LogUtil.info("before orm.queryDataSet beginThreadRead start (without filter), set QueryRouteKey:" + cloudEntityParam.getQueryRouteKey());
        TraceSpan traceSpan = null;
        DataSet dataSet = null;
        try {

            traceSpan = TracerUtil.create(ResManager.loadKDString("调用ORM获取dataSet", "getDataSetFromORM", "bos-dmo-plugin", new Object[0]));
            traceSpan.addClassMethodAttribute("kd.bos.mservice.qing.data.util.QingServiceHelper.queryDataSet");

            // The read scope opens inside try, so the finally block's endThreadReadWrite runs even
            // if tracing setup failed first. All queries and joins below run inside it.
            DB.beginThreadRead("qing");
            String selectFields = queryListParameter.getSelectFields();
            // The serialized filters are only used for the log line below.
            StringBuilder qFiltersBuilder = new StringBuilder();
            if (qFilters != null) {
                for (QFilter qFilter : qFilters) {
                    qFiltersBuilder.append(qFilter.toSerializedString());
                }
            }

            LogUtil.info("orm.queryDataSet beginThreadRead start: \nselectFields: " + selectFields + "\n\nqFilters: " + qFiltersBuilder + "\n\ntopQuery: " + queryListParameter.getTop() + "\n\n");
            Map<String, List<String>> mulBasedataSelectFieldMap = queryListParameter.getMulBasedataSelectFieldMap();
            dataSet = orm.queryDataSet(queryListParameter.getAlgoKey(),
                    queryListParameter.getEntityName(),
                    selectFields,
                    qFilters, queryListParameter.getOrderBys(),
                    queryListParameter.getTop(), WithEntityEntryDistinctable.get());

            // Multi-select fields never reach selectFields, because getQueryListParameter puts
            // them only in this map. These joins are the only way their columns enter the result.
            if (!mulBasedataSelectFieldMap.isEmpty()) {
                List<String> allMultiFields = new ArrayList<>(10);
                Iterator<Map.Entry<String, List<String>>> iterator = mulBasedataSelectFieldMap.entrySet().iterator();
                JoinHint hint = new JoinHint();
                hint.setUseMerge(true);

                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    String entityName = entry.getKey();
                    List<String> multiSelectFieldList = entry.getValue();
                    if (CollectionUtils.isEmpty(multiSelectFieldList)) {
                        continue;
                    }

                    // 多选基础资料主键id
                    String priKey = queryListParameter.getEntityNamePkMap().get(entityName);
                    // The same filters, order and top as the main query are reused, so the
                    // multi-select rows are limited the same way as the main rows.
                    DataSet multiDataset = queryMulBasedata(orm, queryListParameter,
                            Arrays.asList(qFilters), priKey, multiSelectFieldList);
                    LogUtil.info("orm queryMulBasedata beginThreadRead end.");
                    // JOIN多列dataSet
                    // The left side keeps the columns of the tables joined before; the right side
                    // gives only this table's columns.
                    List<String> leftFields = new ArrayList<>(Arrays.asList(StringUtils.split(queryListParameter.getSelectFields(), ",")));
                    leftFields.addAll(allMultiFields);
                    String[] selectFieldsArr = leftFields.toArray(new String[0]);
                    allMultiFields.addAll(multiSelectFieldList);
                    String[] mulBasedataSelectFieldArr = new String[multiSelectFieldList.size()];
                    mulBasedataSelectFieldArr = multiSelectFieldList.toArray(mulBasedataSelectFieldArr);
                    // A left join keeps main rows that have no multi-select values; those rows get
                    // nulls in the joined columns. The merge hint is set once and reused for every
                    // table.
                    dataSet = dataSet.leftJoin(multiDataset, hint)
                            .on(priKey, priKey)
                            .select(selectFieldsArr, mulBasedataSelectFieldArr)
                            .finish();
                }
            }
            LogUtil.info("orm.queryDataSet beginThreadRead end.");

        } finally {
            DB.endThreadReadWrite();
            TracerUtil.close(traceSpan);
        }
        return dataSet;
    }

    /**
     * Same flow as queryDataSet, but the main query uses the parameter's from and length instead
     * of top, and each multi-select query reads all the rows that the filters match.
     */
    private static DataSet queryDataSetByPage(CloudEntityParam cloudEntityParam,
                                              QueryListParameter queryListParameter,
                                              QFilter[] qFilters) {
        ORM orm = new ORMImpl();
        orm.optimization().setRoleOnCostThreshold(500);

        if (cloudEntityParam.getQueryRouteKey() != null) {
            orm.hint().setQueryRouteKey(cloudEntityParam.getQueryRouteKey());
        }
        LogUtil.info("before orm.queryDataSet beginThreadRead start (without filter), set QueryRouteKey:" + cloudEntityParam.getQueryRouteKey());
        TraceSpan traceSpan = null;
        DataSet dataSet = null;
        try {

            traceSpan = TracerUtil.create(ResManager.loadKDString("调用ORM获取dataSet", "getDataSetFromORM", "bos-dmo-plugin", new Object[0]));
            traceSpan.addClassMethodAttribute("kd.bos.mservice.qing.data.util.QingServiceHelper.queryDataSet");

            // The scope opens before any query and is closed in finally, as in queryDataSet.
            DB.beginThreadRead("qing");
            String selectFields = queryListParameter.getSelectFields();
            StringBuilder qFiltersBuilder = new StringBuilder();
            if (qFilters != null) {
                for (QFilter qFilter : qFilters) {
                    qFiltersBuilder.append(qFilter.toSerializedString());
                }
            }

            LogUtil.info("orm.queryDataSet beginThreadRead start: \nselectFields: " + selectFields + "\n\nqFilters: " + qFiltersBuilder + "\n\ntopQuery: " + queryListParameter.getTop() + "\n\n");
            Map<String, List<String>> mulBasedataSelectFieldMap = queryListParameter.getMulBasedataSelectFieldMap();
            // The paged overload takes from and length in place of top; the top value appears only
            // in the log line above.
            dataSet = orm.queryDataSet(queryListParameter.getAlgoKey(),
                    queryListParameter.getEntityName(),
                    selectFields,
                    qFilters, queryListParameter.getOrderBys(),
                    queryListParameter.getFrom(),
                    queryListParameter.getLength(),
                    WithEntityEntryDistinctable.get());

            if (!mulBasedataSelectFieldMap.isEmpty()) {
                List<String> allMultiFields = new ArrayList<>(10);
                Iterator<Map.Entry<String, List<String>>> iterator = mulBasedataSelectFieldMap.entrySet().iterator();
                JoinHint hint = new JoinHint();
                hint.setUseMerge(true);

                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    String entityName = entry.getKey();
                    List<String> multiSelectFieldList = entry.getValue();
                    if (CollectionUtils.isEmpty(multiSelectFieldList)) {
                        continue;
                    }

                    // 多选基础资料主键id
                    String priKey = queryListParameter.getEntityNamePkMap().get(entityName);
                    // queryMulBasedataByPage reads each multi-select field unpaged.
                    DataSet multiDataset = queryMulBasedataByPage(orm, queryListParameter,
                            Arrays.asList(qFilters), priKey, multiSelectFieldList);
                    LogUtil.info("orm queryMulBasedata beginThreadRead end.");
                    // JOIN多列dataSet
                    // The left side keeps the columns of the tables joined before; the right side
                    // gives only this table's columns.
                    List<String> leftFields = new ArrayList<>(Arrays.asList(StringUtils.split(queryListParameter.getSelectFields(), ",")));
                    leftFields.addAll(allMultiFields);
                    String[] selectFieldsArr = leftFields.toArray(new String[0]);
                    allMultiFields.addAll(multiSelectFieldList);
                    String[] mulBasedataSelectFieldArr = new String[multiSelectFieldList.size()];
                    mulBasedataSelectFieldArr = multiSelectFieldList.toArray(mulBasedataSelectFieldArr);
                    // Left join on the entry primary key, so every row of the page survives even
                    // without multi-select values.
                    dataSet = dataSet.leftJoin(multiDataset, hint)
                            .on(priKey, priKey)
                            .select(selectFieldsArr, mulBasedataSelectFieldArr)
                            .finish();
                }
            }
            LogUtil.info("orm.queryDataSet beginThreadRead end.");

        } finally {
            DB.endThreadReadWrite();
            TracerUtil.close(traceSpan);
        }
        return dataSet;
    }

    /**
     * Builds the query parameter for a top-N query. A random algo key is created, entry primary
     * keys are mapped, selected fields are deduplicated by full name and sorted into the plain
     * select string or the multi-select groups, and a reverse enum map is built. The filter string
     * is converted last, because it needs those maps.
     */
    public static QueryListParameter getQueryListParameter(CloudEntityParam cloudEntityParam,
                                                           List<EntityField> selectedFields, String filterStr, int topRows, MainEntityType dataEntityType) {
        String appId = cloudEntityParam.getAppId();
        String entityNumber = cloudEntityParam.getEntityNumber();
        // A dash-free random UUID gives a 32-character key that is new for every call.
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        // 拼接select Fields字符串
        StringBuilder selectFields = new StringBuilder();
        Set<String> uniqueFields = new HashSet<>(16);
        List<String> allSelectedFields = new ArrayList<>(10);
        Map<String, List<String>> mulSelectedFieldMap = new HashMap<>(16);

        List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
        Map<String, String> entityNamePkMap = new HashMap<>(16);

        // Entries marked DBIgnore get no primary-key mapping, so a multi-select field on such an
        // entry would find no priKey.
        for (EntryEntityDto entryEntityDto : entryEntityDtos) {
            // 跳过标记为DBIgnore的分录
            if (entryEntityDto.isDBIgnore()) {
                continue;
            }
            String parentKey = entryEntityDto.getParentKey();
            String pkFieldName = entryEntityDto.getPkFieldName();
            if (pkFieldName != null && !pkFieldName.isEmpty()) {
                if (parentKey == null || parentKey.isEmpty()) {
                    // Top-level entries drop everything up to the first dot: for example,
                    // "entryentity.id" becomes "id". A name without a dot is kept whole, since
                    // indexOf returns -1 and substring starts at 0. Nested entries keep the full
                    // name.
                    pkFieldName = pkFieldName.substring(pkFieldName.indexOf('.') + 1, pkFieldName.length());
                }
                entityNamePkMap.put(entryEntityDto.getKey(), pkFieldName);
            }
        }

        Map<String, Map<String, String>> enumFieldMap = new HashMap<>(16);

        // Keyed by short field name and filled before the duplicate check, so every field
        // registers. A later field with the same short name replaces an earlier one.
        Map<String, EntityField> fieldNameFullNameMap = new HashMap<>(16);
        for (EntityField entityField : selectedFields) {
            String fullFieldName = entityField.getFullFieldName();
            fieldNameFullNameMap.put(entityField.getFieldName(), entityField);

            // The first field with a given full name wins; later duplicates add nothing to the
            // select string, the groups or the enum map.
            if (uniqueFields.contains(fullFieldName)) {
                continue;
            }

            uniqueFields.add(fullFieldName);

            if (!entityField.isMulBaseData()) {
                // Large text fields are selected under their own large-text name, while
                // allSelectedFields below still records the plain full name.
                if (entityField.isLargeTextField()) {//大字段
                    selectFields.append(entityField.getLargeTextFullName()).append(',');
                } else {
                    selectFields.append(fullFieldName).append(',');
                }

            } else {
                // Multi-select fields are grouped per table, so each table is queried once and
                // joined once later.
                if (mulSelectedFieldMap.get(entityField.getTableName()) == null) {
                    mulSelectedFieldMap.put(entityField.getTableName(), new ArrayList<>(10));
                }
                mulSelectedFieldMap.get(entityField.getTableName()).add(fullFieldName);
            }
            allSelectedFields.add(fullFieldName);


            if (entityField.getEnumItemMap() != null && !entityField.getEnumItemMap().isEmpty()) {
                // The enum map is reversed, from locale display text to stored key, so a filter
                // can be written with the shown text. If two items share a display text, the last
                // one iterated wins.
                enumFieldMap.put(entityField.getFullFieldName(), new HashMap<>(16));
                Iterator<Map.Entry<String, LocaleString>> enumIterator = entityField.getEnumItemMap().entrySet().iterator();
                while (enumIterator.hasNext()) {
                    Map.Entry<String, LocaleString> enumEntry = enumIterator.next();
                    enumFieldMap.get(entityField.getFullFieldName()).put(enumEntry.getValue().getLocaleValue(), enumEntry.getKey());
                }
            }
        }

        // Drops the trailing comma: "a,b," becomes "a,b", and an empty builder stays empty.
        int newLength = selectFields.length() > 0 ? selectFields.length() - 1 : 0;
        selectFields.setLength(newLength);

        QueryListParameter queryListParameter = new QueryListParameter(algoKey
                , appId
                , new TimeService()
                , new UserService()
                , entityNumber
                , selectFields.toString()
                , topRows);
        // Org isolation is always switched on for these queries.
        queryListParameter.setIsolationOrg(true);
        queryListParameter.setMulBasedataSelectFieldMap(mulSelectedFieldMap);
        queryListParameter.setAllSelectFields(allSelectedFields.toArray(new String[0]));
        queryListParameter.setEntityNamePkMap(entityNamePkMap);
        //支持枚举key -> value
        convertEnumKeyToValue(filterStr, enumFieldMap, fieldNameFullNameMap, queryListParameter);
        return queryListParameter;
    }

    /**
     * Paged twin of the method above. The steps are the same; only from and length are passed to
     * QueryListParameter in place of topRows.
     */
    public static QueryListParameter getQueryListParameter(CloudEntityParam cloudEntityParam, List<EntityField> selectedFields, String filterStr,
                                                           MainEntityType dataEntityType, int from, int length) {
        String appId = cloudEntityParam.getAppId();
        String entityNumber = cloudEntityParam.getEntityNumber();
        // A new 32-character key for every call, as in the top-N variant.
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        // 拼接select Fields字符串
        StringBuilder selectFields = new StringBuilder();
        Set<String> uniqueFields = new HashSet<>(16);
        List<String> allSelectedFields = new ArrayList<>(10);
        Map<String, List<String>> mulSelectedFieldMap = new HashMap<>(16);

        List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
        Map<String, String> entityNamePkMap = new HashMap<>(16);

        for (EntryEntityDto entryEntityDto : entryEntityDtos) {
            // 跳过标记为DBIgnore的分录
            if (entryEntityDto.isDBIgnore()) {
                continue;
            }
            String parentKey = entryEntityDto.getParentKey();
            String pkFieldName = entryEntityDto.getPkFieldName();
            if (pkFieldName != null && !pkFieldName.isEmpty()) {
                if (parentKey == null || parentKey.isEmpty()) {
                    // Same rule as above: "entryentity.id" on a top-level entry becomes "id".
                    pkFieldName = pkFieldName.substring(pkFieldName.indexOf('.') + 1, pkFieldName.length());
                }
                entityNamePkMap.put(entryEntityDto.getKey(), pkFieldName);
            }
        }

        Map<String, Map<String, String>> enumFieldMap = new HashMap<>(16);

        Map<String, EntityField> fieldNameFullNameMap = new HashMap<>(16);
        for (EntityField entityField : selectedFields) {
            String fullFieldName = entityField.getFullFieldName();
            fieldNameFullNameMap.put(entityField.getFieldName(), entityField);

            // Deduplication by full name; the first occurrence wins.
            if (uniqueFields.contains(fullFieldName)) {
                continue;
            }

            uniqueFields.add(fullFieldName);

            if (!entityField.isMulBaseData()) {
                if (entityField.isLargeTextField()) {//大字段
                    selectFields.append(entityField.getLargeTextFullName()).append(',');
                } else {
                    selectFields.append(fullFieldName).append(',');
                }

            } else {
                if (mulSelectedFieldMap.get(entityField.getTableName()) == null) {
                    mulSelectedFieldMap.put(entityField.getTableName(), new ArrayList<>(10));
                }
                mulSelectedFieldMap.get(entityField.getTableName()).add(fullFieldName);
            }
            allSelectedFields.add(fullFieldName);


            if (entityField.getEnumItemMap() != null && !entityField.getEnumItemMap().isEmpty()) {
                enumFieldMap.put(entityField.getFullFieldName(), new HashMap<>(16));
                Iterator<Map.Entry<String, LocaleString>> enumIterator = entityField.getEnumItemMap().entrySet().iterator();
                while (enumIterator.hasNext()) {
                    Map.Entry<String, LocaleString> enumEntry = enumIterator.next();
                    // Display text maps to enum key, so filter values written as shown text become
                    // stored keys.
                    enumFieldMap.get(entityField.getFullFieldName()).put(enumEntry.getValue().getLocaleValue(), enumEntry.getKey());
                }
            }
        }

        // Removes the single trailing comma left by the loop.
        int newLength = selectFields.length() > 0 ? selectFields.length() - 1 : 0;
        selectFields.setLength(newLength);

        QueryListParameter queryListParameter = new QueryListParameter(algoKey
                , appId
                , new TimeService()
                , new UserService()
                , entityNumber
                , selectFields.toString()
                , from
                , length);
        queryListParameter.setIsolationOrg(true);
        queryListParameter.setMulBasedataSelectFieldMap(mulSelectedFieldMap);
        queryListParameter.setAllSelectFields(allSelectedFields.toArray(new String[0]));
        queryListParameter.setEntityNamePkMap(entityNamePkMap);
        //支持枚举key -> value
        convertEnumKeyToValue(filterStr, enumFieldMap, fieldNameFullNameMap, queryListParameter);
        return queryListParameter;
    }

    /**
     * Parses the where string into QFilters. Each top-level filter, and each nest returned by
     * getNests(true), gets three rewrites: the property name becomes the full field name, enum
     * display text becomes its key, and date-type values become dates. The property name is read
     * before renaming, so each lookup uses the name as written in filterStr.
     */
    private static void convertEnumKeyToValue(String filterStr, Map<String, Map<String, String>> enumFieldMap, Map<String, EntityField> fieldNameFullNameMap, QueryListParameter queryListParameter) {
        if (StringUtils.isNotEmpty(filterStr)) {
            String whereSql = filterStr.trim();
            // Only a lowercase "where" prefix is removed: "where a = 1" becomes " a = 1". Any
            // other casing is passed to QFilter.of unchanged.
            if (whereSql.startsWith("where")) {
                // 只去掉开头的where关键字
                whereSql = whereSql.substring("where".length());
            }

            // A ParseDateException from the date conversion below stops the whole conversion; no
            // filters are set in that case.
            QFilter[] qFilters = QFilter.of(whereSql).toArray();
            for (QFilter qFilter : qFilters) {
                String propertyName = qFilter.getProperty();
                setFieldNameToFullName(fieldNameFullNameMap, qFilter, propertyName);
                setEnumNameToValue(enumFieldMap, qFilter, propertyName);
                convertValueToDataType(fieldNameFullNameMap, qFilter, propertyName);
                // Nested filters get the same three rewrites as their parent.
                List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(true);
                if (!CollectionUtils.isEmpty(qFilterNests)) {
                    for (QFilter.QFilterNest qFilterNest : qFilterNests) {
                        QFilter otherQFilter = qFilterNest.getFilter();
                        String propertyNestName = otherQFilter.getProperty();
                        setFieldNameToFullName(fieldNameFullNameMap, otherQFilter, propertyNestName);
                        setEnumNameToValue(enumFieldMap, otherQFilter, propertyNestName);
                        convertValueToDataType(fieldNameFullNameMap, otherQFilter, propertyNestName);
                    }
                }
            }
            // Filters are replaced only on this path; an empty filterStr leaves the parameter
            // untouched.
            queryListParameter.setFilters(qFilters);
        }
    }

    /**
     * The field is looked up by the property name as written in the filter, keyed by short field
     * name. For the five date and time types, a value longer than 10 characters is parsed with
     * stringToDateTime; one of 10 or fewer is parsed with stringToDate. Fields of other types keep
     * their value.
     */
    private static void convertValueToDataType(Map<String, EntityField> fieldNameFullNameMap, QFilter qFilter, String propertyName) {
        // 根据字段类型转化对应的值类型
        EntityField entityField = fieldNameFullNameMap.get(propertyName);
        if (entityField == null) {
            return;
        }

        if (entityField.getFieldType().equals(DbTypes.DATE.name())
                || entityField.getFieldType().equals(DbTypes.TIME.name())
                || entityField.getFieldType().equals(DbTypes.TIMESTAMP.name())
                || entityField.getFieldType().equals(DbTypes.TIME_WITH_TIMEZONE.name())
                || entityField.getFieldType().equals(DbTypes.TIMESTAMP_WITH_TIMEZONE.name())) {
            Object oldValue = qFilter.getValue();
            // A null value, as in an is-null filter, is left alone.
            if (oldValue == null) {
                return;
            }
            try {
                String oldValueStr = oldValue.toString();
                if (oldValueStr.length() > 10) {
                    qFilter.__setValue(DateUtils.stringToDateTime(oldValueStr));
                } else {
                    qFilter.__setValue(DateUtils.stringToDate(oldValueStr));
                }
            } catch (ParseException e) {
                // A parse failure becomes ParseDateException carrying the raw value, so the caller
                // sees which text was rejected.
                throw new ParseDateException(oldValue.toString(), e);
            }

        }
    }

    /**
     * The map is keyed by full field name, so only a filter whose property matches a full name is
     * converted. Text with no enum match keeps its original value.
     */
    private static void setEnumNameToValue(Map<String, Map<String, String>> enumFieldMap, QFilter qFilter, String propertyName) {
        if (enumFieldMap.get(propertyName) != null && qFilter.getValue() != null) {
            String value = enumFieldMap.get(propertyName).get(qFilter.getValue().toString());
            if (value != null) {
                qFilter.__setValue(value);
            }
        }
    }

    /**
     * Replaces the filter's property with the full field name, looked up by short name. An unknown
     * name, or a field with a null full name, leaves the property as it was.
     */
    private static void setFieldNameToFullName(Map<String, EntityField> fieldNameFullNameMap, QFilter qFilter, String propertyName) {
        EntityField entityField = fieldNameFullNameMap.get(propertyName);
        if (entityField == null) {
            return;
        }
        String fullFieldName = entityField.getFullFieldName();
        if (fullFieldName != null) {
            qFilter.__setProperty(fullFieldName);
        }
    }

    // 查询多选基础资料, 将这部分数据的dataSet返回，用于JOIN原表格dataSet
    public static DataSet queryMulBasedata(ORM orm,
                                           QueryListParameter queryListParameter,
                                           List<QFilter> qFilters,
                                           String priKey,
                                           List<String> multiSelectFieldList) {
        List<DataSet> dataSets = new ArrayList<>(10);
        for (String multiField : multiSelectFieldList) {
            // Example: priKey "id" with field "tags.name" selects "id,tags.name".
            String singleFieldName = priKey + "," + multiField;
            LogUtil.info("orm queryMulBasedata beginThreadRead start: \nselectFields: " + singleFieldName + "\n\n");
            DataSet multiDataset = orm.queryDataSet(queryListParameter.getAlgoKey(),
                    queryListParameter.getEntityName(),
                    singleFieldName,
                    qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys(), queryListParameter.getTop());
            DataSet mergeOneDataset = DatasetUtil.reduceMultiBasedata(multiDataset, priKey);
            dataSets.add(mergeOneDataset);
        }

        DataSet resultDataset = dataSets.get(0);
        for (int i = 1; i < dataSets.size(); i++) {
            // Column names pass through a HashSet, so their order in the joined result does not
            // follow selection order.
            Set<String> singleSelectFieldList = new HashSet<>(Arrays.asList(resultDataset.getRowMeta().getFieldNames()));
            // Index 1 is the field after priKey, matching the order in singleFieldName; the right
            // side contributes only that column.
            String[] fieldName = {dataSets.get(i).getRowMeta().getFieldName(1)};
            resultDataset = resultDataset.fullJoin(dataSets.get(i))
                    .on(priKey, priKey)
                    .select(singleSelectFieldList.toArray(new String[0]), fieldName)
                    .finish();
        }

        return resultDataset;
    }

    // 分页查询时查询多选基础资料（不分页）, 将这部分数据的dataSet返回，用于JOIN原表格dataSet
    public static DataSet queryMulBasedataByPage(ORM orm,
                                                 QueryListParameter queryListParameter,
                                                 List<QFilter> qFilters,
                                                 String priKey,
                                                 List<String> multiSelectFieldList) {
        List<DataSet> dataSets = new ArrayList<>(10);
        for (String multiField : multiSelectFieldList) {
            // Selects the primary key together with one multi-select field, such as
            // "id,tags.name".
            String singleFieldName = priKey + "," + multiField;
            LogUtil.info("orm queryMulBasedata beginThreadRead start: \nselectFields: " + singleFieldName + "\n\n");
            // Not paged: the page's records may hold any keys of this table, so every row the
            // filters match is read, and the left join keeps those of the page.
            DataSet multiDataset = orm.queryDataSet(queryListParameter.getAlgoKey(),
                    queryListParameter.getEntityName(),
                    singleFieldName,
                    qFilters.toArray(new QFilter[0]), queryListParameter.getOrderBys(), -1);
            DataSet mergeOneDataset = DatasetUtil.reduceMultiBasedata(multiDataset, priKey);
            dataSets.add(mergeOneDataset);
        }

        DataSet resultDataset = dataSets.get(0);
        for (int i = 1; i < dataSets.size(); i++) {
            // The left columns are collected into a HashSet, so their order does not follow
            // selection order.
            Set<String> singleSelectFieldList = new HashSet<>(Arrays.asList(resultDataset.getRowMeta().getFieldNames()));
            // Takes the second column of the reduced dataset, the multi-select field after priKey.
            String[] fieldName = {dataSets.get(i).getRowMeta().getFieldName(1)};
            resultDataset = resultDataset.fullJoin(dataSets.get(i))
                    .on(priKey, priKey)
                    .select(singleSelectFieldList.toArray(new String[0]), fieldName)
                    .finish();
        }

        return resultDataset;
    }

    /**
     * Resolves the key to a FlexProperty and delegates. The key must resolve to a property,
     * because a null one fails in isTextValueType.
     */
    public static FlexBaseDataProp getFlexBaseDataType(String flexBaseDataKey) {
        FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexBaseDataKey);
        return getFlexBaseDataType(flexProperty);
    }
}
