/*
 * Builds column metadata for an entity's analysis dataset and converts fetched rows into typed
 * values. getEntityRowMetaData widens the requested entry entities to include all their ancestors,
 * emits FK and PK key columns for each kept entry, then appends the analysis fields that pass the
 * user's field-permission rules. createEntityRowMeta and the two createEntityField overloads turn
 * an AnalysisField into column descriptions, flagging flex, multi-basedata, admin-division,
 * item-class, multi-combo and large-text fields. flushDataToMap and the convertRowDataType
 * overloads later read a Row by each selected field's name and convert the value by its type. One
 * aliasRepeatTimeMap is passed to NameUtil.getPureName for every alias computed in a single
 * metadata build.
 */
package kd.bos.dmo.plugin.entity.util;

import com.kingdee.bos.qing.util.CollectionUtils;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.NameUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.DbTypes;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.dmo.plugin.model.QingDataType;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.entity.qing.Field;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * EntityTool
 */
public class EntityUtil {

	/**
	 * Indexes entries by key. If two entries share a key, the later one overwrites the earlier.
	 * The capacity is sized from the list, so a null list throws NullPointerException.
	 */
	public static Map<String, EntryEntityDto> getEntryMap(List<EntryEntityDto> entryEntityDtos) {
		Map<String, EntryEntityDto> entryEntityDtoMap = new HashMap<>(entryEntityDtos.size());
		for (EntryEntityDto entryEntityDto: entryEntityDtos) {
			entryEntityDtoMap.put(entryEntityDto.getKey(), entryEntityDto);
		}
		return entryEntityDtoMap;
	}

	public static EntityRowMetaData createEntityRowMeta(Map<String, Integer> aliasRepeatTimeMap,
			AnalysisField filterField) {

		// The source property decides nullability, length and precision, while the handled field
		// property decides the database type.
		IDataEntityProperty fieldProp=filterField.getSrcFieldProp();

		EntityField rowMetaData = new EntityField();

		rowMetaData.setFieldName(filterField.getFullFieldName());
		rowMetaData.setFullFieldName(filterField.getFullFieldName());

		// This cast requires getFieldProp to implement IFieldHandle, or it throws
		// ClassCastException. A null result from DbTypes.get falls back to VARCHAR below.
		DbTypes dbTypes = DbTypes.get(((IFieldHandle) filterField.getFieldProp()).getDbType());
		Field field = filterField.buildField();

		if (field.getName() != null) {
			String aliasName = NameUtil.getPureName(field.getName().getLocaleValue(), aliasRepeatTimeMap);
			rowMetaData.setAlias(aliasName);
		}

		if (dbTypes != null) {
			rowMetaData.setFieldType(dbTypes.name());
		} else {
			rowMetaData.setFieldType(DbTypes.VARCHAR.name());
		}

		if (field.getName() != null) {
			rowMetaData.setComment(field.getName().getLocaleValue());
		}

		rowMetaData.setNullable(fieldProp.isEnableNull());

		// A TextProp whose max length is 0 gets 255. For example, a max length of 0 gives 255 and
		// a max length of 100 gives 100.
		int defaultLength=255;
		if (fieldProp instanceof TextProp) {
			int maxLenth=((TextProp) fieldProp).getMaxLenth();
			if(maxLenth==0) {
				rowMetaData.setLength(defaultLength);
			}
			else {
				rowMetaData.setLength(maxLenth);
			}
			
			rowMetaData.setLargeTextField(fieldProp instanceof LargeTextProp);
			rowMetaData.setUnPushDownField(fieldProp instanceof LargeTextProp);
		}
		else if (fieldProp instanceof DecimalProp) {
			rowMetaData.setPrecision(((DecimalProp) fieldProp).getPrecision());
			rowMetaData.setScale(((DecimalProp) fieldProp).getScale());
		}

		// Runs after the type was set above and overrides it. Flex, multi-basedata, item-class,
		// multi-combo and admin-division fields always become VARCHAR, whatever database type
		// their handle reports.
		if (filterField.getSrcFieldProp() instanceof FlexProp
				|| filterField.getSrcFieldProp() instanceof MulBasedataProp
				|| filterField.getSrcFieldProp() instanceof ItemClassProp
				|| filterField.getSrcFieldProp() instanceof MulComboProp
				|| filterField.getSrcFieldProp() instanceof AdminDivisionProp) {
			rowMetaData.setFieldType(DbTypes.VARCHAR.name());
		}

		// The entity key becomes the table name, which getEntityRowMetaData also checks against
		// its set of kept entries.
		rowMetaData.setTableName(filterField.getEntityKey());

		return rowMetaData;
	}

	/**
	 * Starts from a copy built out of the row metadata. A null analysisField returns that copy
	 * with no flags set. The flags set here later make convertRowDataType read composite fields as
	 * plain strings.
	 */
	public static EntityField createEntityField(AnalysisField analysisField, EntityRowMetaData rowMetaData) {
		EntityField entityField= EntityField.createField(rowMetaData);

		if(analysisField==null) {
			return entityField;
		}

		Field field = analysisField.buildField();
		if (field.getCustomInfo("MulBaseData") != null) {
			entityField.setMulBaseData(true);
		}

		entityField.setOrmSupported(field.isSupportOrm());

		// The flex, admin-division, item-class and multi-combo flags need isAnalysis to be true.
		// The large-text flag below does not.
		if(analysisField.isAnalysis() && analysisField.getSrcFieldProp() != null && analysisField.getSrcFieldProp() instanceof FlexProp) {
			entityField.setFlexField(true);
		}

		entityField.setAnalysisField(analysisField);

		if(analysisField.isAnalysis() && analysisField.getSrcFieldProp() != null && analysisField.getSrcFieldProp() instanceof AdminDivisionProp) {
			entityField.setAdminDivision(true);
		}

		if(analysisField.isAnalysis() && analysisField.getSrcFieldProp() != null && analysisField.getSrcFieldProp() instanceof ItemClassProp) {
			entityField.setItemClass(true);
		}

		if(analysisField.isAnalysis() && analysisField.getSrcFieldProp() != null && analysisField.getSrcFieldProp() instanceof MulComboProp) {
			entityField.setMulCombo(true);
		}

		if(analysisField.getSrcFieldProp() != null && analysisField.getSrcFieldProp() instanceof LargeTextProp) {
			entityField.setLargeTextField(true);
			entityField.setUnPushDownField(true);
		}

		// Maps each combo value to its display name. If a value repeats, the last name wins.
		if(CollectionUtils.isNotEmpty(analysisField.getComboItems())) {
			Map<String,LocaleString> enumItemMap=new HashMap<>(16);
			List<ValueMapItem> comboItems= analysisField.getComboItems();
			for ( ValueMapItem valueMapItem:comboItems) {
				enumItemMap.put(valueMapItem.getValue(), valueMapItem.getName());
			}

			entityField.setEnumItemMap(enumItemMap);
		}


		
		return entityField;
	}
	
	/**
	 * Recursively adds the name and every ancestor until it reaches an empty parent key. For
	 * example, entry2 under entry1 under a main entity with an empty parent key yields {entry2,
	 * entry1, main}. A name missing from the map, or a null parent key, throws
	 * NullPointerException.
	 */
	private static void fillParentDtoName(Set<String> fullEntryEntityNames,
			Map<String, EntryEntityDto> entryEntityDtoMap, String currentDtoName) {
		fullEntryEntityNames.add(currentDtoName);
		EntryEntityDto entryEntityDto = entryEntityDtoMap.get(currentDtoName);
		String parentKey = entryEntityDto.getParentKey();
		if (parentKey.isEmpty()) {
			return;
		} else {
			fillParentDtoName(fullEntryEntityNames, entryEntityDtoMap, parentKey);
		}
	}

	public static List<EntityRowMetaData> getEntityRowMetaData(long userId, CloudEntityParam entityAssociateName
			, MainEntityType dataEntityType
			, List<EntryEntityDto> entryEntityDtos
			, List<AnalysisField> analysisFieldList) {
		String entityPath = entityAssociateName.getEntityPath();
		List<String> entryEntityNames = entityAssociateName.getEntryEntityNames();
		String appId = CloudEntityParam.getAppId(entityPath);
		List<EntityRowMetaData> fieldList = new ArrayList<>(10);
		
		Map<String, EntryEntityDto> entryEntityDtoMap = getEntryMap(entryEntityDtos);
		
		// Holds the requested entries plus their ancestors. Only these tables contribute key and
		// field columns.
		Set<String> fullEntryEntityNames = new HashSet<>();
		for (String entryEntityName : entryEntityNames) {
			fillParentDtoName(fullEntryEntityNames, entryEntityDtoMap, entryEntityName);
		}

		Iterator<Map.Entry<String, EntryEntityDto>> iterator = entryEntityDtoMap.entrySet().iterator();
		Map<String, Integer> aliasRepeatTimeMap = new HashMap<>(16);
		
		Set<String> pkKeys = new HashSet<>(16);
		// HashMap iteration order is unspecified, so the order of key columns does not follow the
		// order of entryEntityDtos.
		while (iterator.hasNext()) {
			Map.Entry<String, EntryEntityDto> entryEntityDtoEntry = iterator.next();
			EntryEntityDto currentEntryEntityDto = entryEntityDtoEntry.getValue();
			
			if(currentEntryEntityDto.isDBIgnore()) {
				continue;
			}
			
			if (!fullEntryEntityNames.contains(entryEntityDtoEntry.getKey()))
				continue;
			String parentKey = currentEntryEntityDto.getParentKey();
			EntryEntityDto parentEntityDto = entryEntityDtoMap.get(parentKey);
			// When the parent is also kept, the child table first gets an FK column named from the
			// parent's key, then its own PK column.
			if (parentEntityDto != null) {
				if (fullEntryEntityNames.contains(parentKey)) {
					addPkField(pkKeys,fieldList, aliasRepeatTimeMap, parentEntityDto, currentEntryEntityDto.getKey(),
							parentKey, true);
				}
			}

			addPkField(pkKeys,fieldList, aliasRepeatTimeMap, currentEntryEntityDto, currentEntryEntityDto.getKey(),
					parentKey, false);
		}

		FieldControlRule fieldControlRule = PermissionServiceHelper
				.getFieldRulesSum(userId, appId, dataEntityType.getName());
		// A null rule means no restriction, so it becomes an empty set.
		Set<String> canNotReadFields = null == fieldControlRule ? new HashSet<>() : fieldControlRule.getCanNotReadFields();
		// Only PK-commented columns are collected, not FK ones. An analysis field whose full name
		// matches a PK is skipped so the key is not emitted twice.
		Set<String> pkFullNameSet=collectPKName(fieldList);
		for (AnalysisField filterField : analysisFieldList) {

			if (pkFullNameSet.contains(filterField.getFullFieldName())) {
				continue;
			}

			// A referenced field is hidden if its "source.field" path is denied.
			if (filterField.getRefEntityId() != null
					&& !checkBaseDataFieldPropReadable(filterField.getSrcFieldProp(), filterField.getFieldProp(), canNotReadFields)) {
				continue;
			}

			// The field is also hidden when the source property's name is denied. This needs
			// getSrcFieldProp to be non-null.
			if (canNotReadFields.contains(filterField.getSrcFieldProp().getName())) {
				continue;
			}

			// Keeps only analysis fields and large-text fields.
			if (!(filterField.isAnalysis() || (filterField.getSrcFieldProp() instanceof LargeTextProp))) {
				continue;
			}

			if (!fullEntryEntityNames.contains(filterField.getEntityKey())) {
				continue;
			}

			fieldList.add(createEntityRowMeta(aliasRepeatTimeMap, filterField));

		}

		return fieldList;
	}

	/**
	 * Uses the comment "PK" that addPkField writes, so FK columns are excluded.
	 */
	private static Set<String> collectPKName(List<EntityRowMetaData> fieldList) {

		Set<String> pkFieldName=new HashSet<>();
		for( EntityRowMetaData entityRowMetaData:fieldList) {
			if("PK".equals(entityRowMetaData.getComment())) {
				pkFieldName.add(entityRowMetaData.getFieldName());
			}
		}

		return  pkFieldName;
	}

	/**
	 * 检查基础资料字段控制列表
	 * 
	 * @param srcFieldProp     源字段信息
	 * @param fieldProp        字段信息
	 * @param cannotReadFields 不允许读取的字段
	 * @return true:可读取，false:不可读取
	 */
	private static boolean checkBaseDataFieldPropReadable(IDataEntityProperty srcFieldProp,
			IDataEntityProperty fieldProp, Set<String> cannotReadFields) {
		// For example, a source named customer with a field named name is checked as
		// "customer.name". The field counts as readable when either property is null or the set is
		// empty.
		if (srcFieldProp != null && fieldProp != null) {
			String fieldName = srcFieldProp.getName() + "." + fieldProp.getName();
			if (CollectionUtils.isNotEmpty(cannotReadFields)) {
				return !cannotReadFields.contains(fieldName);
			}
		}
		return true;
	}

	/**
	 * A referenced field needs both its source and target properties to support analysis. A direct
	 * field needs only its own property.
	 */
	public static boolean isSupportQingAnalysisField(AnalysisField analysisField) {
		if (null != analysisField.getRefEntityId()) {
			IDataEntityProperty srcFieldProp = analysisField.getSrcFieldProp();
			IDataEntityProperty fieldProp = analysisField.getFieldProp();
			return checkFieldPropSupportQingAnalysis(srcFieldProp) && checkFieldPropSupportQingAnalysis(fieldProp);
		}
		return checkFieldPropSupportQingAnalysis(analysisField.getFieldProp());
	}

	/**
	 * A property that is not an IFieldHandle is treated as supported.
	 */
	private static boolean checkFieldPropSupportQingAnalysis(IDataEntityProperty fieldProp) {
		if (fieldProp instanceof IFieldHandle) {
			return ((IFieldHandle) fieldProp).isSupportQingAnalysis();
		}
		return true;
	}

	/**
	 * Unlike the other overload, this one sets only names, alias, type, the multi-basedata flag and
	 * the analysis field. It sets no flex, large-text or enum data.
	 */
	public static EntityField createEntityField(Map<String, Integer> aliasRepeats, AnalysisField analysisField) {

		Field field = analysisField.buildField();

		EntityField entityField = new EntityField();
		entityField.setFullFieldName(analysisField.getFullFieldName());
		entityField.setFieldName(analysisField.getFullFieldName());
		int dbType = ((IFieldHandle) analysisField.getFieldProp()).getDbType();
		entityField.setFieldType(DbTypes.getName(dbType));
		if (field.getName() != null) {
			entityField.setAlias(NameUtil.getPureName(field.getName().getLocaleValue(), aliasRepeats));
		}
		if (field.getCustomInfo("MulBaseData") != null) {
			entityField.setMulBaseData(true);
		}

		entityField.setAnalysisField(analysisField);
		return entityField;
	}

	private static void addPkField(Set<String> pkKeys, List<EntityRowMetaData> fieldList,
			Map<String, Integer> aliasRepeatTimeMap, EntryEntityDto entryEntityDto, String entityKeyName,
			String parentEntityKeyName, boolean isParentKey) {
		// Every name is recorded in pkKeys, including null or empty ones.
		String pkFieldName = entryEntityDto.getPkFieldName();
		pkKeys.add(pkFieldName);
		if (pkFieldName != null && !pkFieldName.isEmpty()) {
			// A main table (null or empty parent key) drops everything up to the first dot, so
			// "t.fid" becomes "fid". A name with no dot gives index -1 + 1 = 0 and stays whole.
			if (entryEntityDto.getParentKey() == null || entryEntityDto.getParentKey().isEmpty()) {
				// 主表的主键直接取字段值
				pkFieldName = pkFieldName.substring(pkFieldName.indexOf('.') + 1);
			}
		}

		EntityRowMetaData rowMetaData = new EntityRowMetaData();

		String alias = entryEntityDto.getName().getLocaleValue();

		rowMetaData.setFieldName(pkFieldName);
		rowMetaData.setFullFieldName(pkFieldName);
		rowMetaData.setFieldType(DbTypes.VARCHAR.name());
		// The comment "FK" or "PK" is what collectPKName reads. The alias is the entity's
		// localized name with that suffix appended.
		if (isParentKey) {
			alias = alias + "FK";
			rowMetaData.setComment("FK");
		} else {
			alias = alias + "PK";
			rowMetaData.setComment("PK");
		}
		rowMetaData.setAlias(alias);
		rowMetaData.setNullable(false);
		rowMetaData.setTableName(entityKeyName);
		fieldList.add(rowMetaData);
	}

	/**
	 * 将row中的数据根据返回字段列表，将数据转换为拷贝行所需要的数据格式
	 * @param selectedFields 返回字段列表
	 * @param rowMeta  源行原数据
	 * @param rowData  源行数据
	 * @param colCount   输入字段个数
	 * @param dataMap    目标数据行
	 */
	public static void flushDataToMap(List<EntityField> selectedFields, RowMeta rowMeta, Row rowData,
			int colCount, Map<String, Object> dataMap) {
		// Reads the first colCount selected fields. A colCount larger than the list throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < colCount; i++) {
			EntityField entityField = selectedFields.get(i);
			String fullFieldName = entityField.getFullFieldName();
			// A large-text value is looked up by its large-text name but stored under its full
			// field name.
			if(entityField.isLargeTextField()) {
				fullFieldName = entityField.getLargeTextFullName();
			}
			
			// Columns absent from the row metadata are skipped, so the map then has no key for
			// that field.
			if (rowMeta.getField(fullFieldName, false)==null) {
				continue;
			}
			dataMap.put(entityField.getFullFieldName(), convertRowDataType(entityField, rowMeta, rowData));
		}
	}

	/**
	 * 根据字段类型转换实体字段值的数据类型
	 */
	public static Object convertRowDataType(EntityField entityField, RowMeta rowMeta, Row rowData) {
		
		// Composite fields and large-text fields bypass type conversion and are returned as
		// strings.
		if(entityField.isLargeTextField()) {
			return rowData.getString(entityField.getLargeTextFullName());
		}
		String srcAlias = entityField.getFullFieldName();
		if (entityField.isFlexField()
			|| entityField.isMulBaseData()
			|| entityField.isMulCombo()
			|| entityField.isAdminDivision()
			|| entityField.isItemClass()) {
			return rowData.getString(srcAlias);
		}

		// The field type is a DbTypes constant name, whose QingDataType decides the conversion. Any
		// other name makes valueOf throw IllegalArgumentException, outside the other overload's try
		// block.
		QingDataType qingDataType = DbTypes.valueOf(entityField.getFieldType()).getQingDataType();
		return convertRowDataType(qingDataType, srcAlias, rowData);
	}

	/**
	 * 将当前行指定列的值转换为对应的数据类型
	 * 
	 * @param dataType    对应的字段类型
	 * @param columnName  列名
	 * @param currentRow  当前行
	 * @return 转换后的值，出错时为null
	 */
	public static Object convertRowDataType(QingDataType dataType, String columnName, Row currentRow) {
		Object value=null;

		try {

			// A null dataType makes the switch throw NullPointerException inside the try, so the
			// method logs it and returns null.
			switch (dataType) {
			case NUMBER:
				value = currentRow.getBigDecimal(columnName);
				break;
			case INT:
				value = currentRow.getLong(columnName);
				break;
			case DATETIME:
				Timestamp timestamp = currentRow.getTimestamp(columnName);
				if (null == timestamp) {
					value = null;
				}
				else {
					// Zeroing the nanos also clears the milliseconds, so 12:00:00.750 becomes
					// epoch millis ending in 000. This changes the Timestamp object the row
					// returned.
					timestamp.setNanos(0);
					value = timestamp.getTime();
				}
				break;
			case DATE:
				Date currentRowDate = currentRow.getDate(columnName);
				if (null == currentRowDate) {
					value = null;
				}
				else {
					// A date becomes epoch milliseconds, and a null date stays null.
					value = currentRowDate.getTime();
				}

				break;
			case BOOLEAN:
				value = currentRow.getBoolean(columnName);
				break;
			default:
				value = currentRow.get(columnName);

				// A Boolean becomes "1" or "0". Any other value is read again as a string.
				if (value instanceof Boolean) {
					value = ((Boolean) value) ? "1" : "0";
				}
				else {
					value = currentRow.getString(columnName);
				}

				break;
			}
		}
		catch (Exception e) {
			// On any failure the error is logged with the column name, and the method returns
			// whatever value held. That is usually null, but in the default branch it is the raw
			// value if getString failed after get succeeded.
			LogUtil.error("convertRowDataType error : " + columnName, e);
		}
		return value;
	}

}
