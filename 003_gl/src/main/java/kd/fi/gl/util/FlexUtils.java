/*
 * Supports the general ledger's auxiliary accounting data. It resolves FlexProperty metadata by
 * flex field name from one local-cache map, which is loaded all at once from flex type 2. It
 * builds FlexEntireData from field values and saves it through FlexService, returning the saved
 * ids. It expands tree or organisation filter values to their descendants. It also clones
 * balance-like or voucher entity metadata and adds one joined assist property per flex field, so
 * report queries can filter and select assist values. The report helpers read the filter's flex
 * items through loadAssistFilterInfo and then resolve their properties through
 * batchGetFlexProperty.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.flex.FlexService;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 辅助核算工具类
 */
public class FlexUtils {
	/**
	 * Table alias and DB route key given to the lazily built MainEntityType that every single
	 * FlexService save in this class writes through.
	 */
	public static final String T_GL_ASSIST = "T_GL_ASSIST";
	public static final String GL = "gl";
	/**
	 * Flex type id used both to load every cached FlexProperty and for batch saves, so the cache
	 * and the saves refer to the same flex type.
	 */
	private static final int ASSIST_FLEX_TYPE_ID = 2;
	/**
	 * Entity ids whose metadata is cloned as the joined type: the text entity for manual assists
	 * with no value source, the other for every other assist.
	 */
	private static final String ASSIST_DB = "gl_assist_bd";
	private static final String ASSIST_TXT = "gl_assist_txt";
	private static final String ASSIST_TYPE = "bd_asstacttype";
	/**
	 * Name prefixes for the added properties: assgrp_ on the balance entity, vassgrp_ on voucher
	 * entries; the voucher path prefix lets filters reach the property placed on the entries
	 * entity.
	 */
	private static final String VASSGRP_ALIAS_PREFIX = "vassgrp_";
	public static final String BOS_FORMMETA = "bos_formmeta";
	public static final String INHERIT_PATH = "inheritpath";
	public static final String BASE_TREE_TPL = "b0d31cea000001ac";
	private static final String ASSGRP_ALIAS_PREFIX = "assgrp_";
	private static final String VOUCHER_ASSIST_ORM_PREFIX = "entries.vassgrp_";

	/**
	 * 特殊实体主数据，不需要根据汇报核算类别明细获取 名单如下
	 */
	public static final List<String> specialEntity = new ArrayList(2);
	/**
	 * Pairs each special organisation entity id with another entity id; filled in the static block
	 * right after specialEntity.
	 */
	public static final Map<String, String> specialEntityMap = new HashMap(2, 1.0F);

	static {
		// Both collections are filled once at class load and are public and mutable, so callers
		// share and can change them.
		specialEntity.add("bos_org");
		specialEntity.add("bos_adminorg");
		specialEntityMap.put("bos_org", "bos_org_structure");
		specialEntityMap.put("bos_adminorg", "bos_adminorg_structure");
	}

	/**
	 * 判断生成的辅助核算属性是否是树形,生成所有 明细
	 * @param flexProperty 辅助核算属性
	 * @return 不需要明细
	 */
	public static boolean isNoneDetailAssgrp(FlexProperty flexProperty) {
		// Empty value source (a manual assist) returns false before any metadata lookup; special
		// entities are checked before the tree test, so they skip the metadata lookup that the
		// tree test needs.
		String valuesource = flexProperty.getValueSource();
		if (StringUtils.isEmpty(valuesource)) {
			return false;
		}
		if (specialEntity.contains(valuesource)) {
			return true;
		}
		if (isNormalTreeEntity(valuesource)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断主数据是否普通的树形结构
	 *
	 * @param entityId 主数据ID
	 * @return 是否树形
	 */
	public static boolean isNormalTreeEntity(String entityId) {
		// Treated as a tree only when both a parent and an isleaf property exist with a non-blank
		// alias, that is, when both are mapped to stored columns.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		return isPropExist(parent) && isPropExist(isleaf);
	}

	private static boolean isPropExist(DynamicProperty property) {
		// A property with a blank alias is treated as absent, even when it is declared on the
		// entity.
		return property != null && !StringUtils.isBlank(property.getAlias());
	}

	/**
	 * 树形下直接获取Leaf为True的ID
	 *
	 * @param idSet           主属性id集合
	 * @param entityName      主属性
	 * @param isIncludeParent 是否包含父级
	 * @return 所有ID
	 */
	public static Set<Object> getAllLeafIdSet(Set<Object> idSet, String entityName, boolean isIncludeParent) {
		// Walks down one level per call: children of idSet go to the result if they are leaves,
		// non-leaf children are collected and expanded recursively. Example with A having children
		// B (non-leaf) and C (leaf), and B having leaf D: with isIncludeParent the result is
		// {A,B,C,D}, without it {C,D}. An input id that is itself a leaf appears only when
		// isIncludeParent is true.
		Set<Object> allSet = new HashSet<>(64);
		if (isIncludeParent) {
			// 包含父级则将本数据原始集合加入
			allSet.addAll(idSet);
		}
		// Zero ids are removed from the caller's own set, after they were already copied into the
		// result when isIncludeParent is true, so they drop out only of the child query.
		Iterator<Object> idSetIterator = idSet.iterator();
		// 移除可能存在的ID为0的数据
		while (idSetIterator.hasNext()) {
			Object value = idSetIterator.next();
			if (value instanceof Long && (Long) value == 0L) {
				idSetIterator.remove();
				continue;
			}
			if (value instanceof Integer && (Integer) value == 0) {
				idSetIterator.remove();
			}
		}
		Set<Object> parentSet = new HashSet<>(16);

		// The DataSet is closed by try-with-resources before recursing, so each level holds at
		// most one open query.
		try (DataSet ds = QueryServiceHelper
				.queryDataSet("getAllLeafIdSet", entityName, "id, isleaf", new QFilter("parent", "in", idSet).toArray(), null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				if (!row.getBoolean("isleaf")) {
					// 非叶子节点
					parentSet.add(row.get("id"));
					if (isIncludeParent) {
						allSet.add(row.get("id"));
					}
				} else {
					// 叶子节点直接赋值
					allSet.add(row.get("id"));
				}
			}
		}
		// Recursion ends at a level whose children are all leaves or which has no children.
		if (!parentSet.isEmpty()) {
			allSet.addAll(getAllLeafIdSet(parentSet, entityName, isIncludeParent));
		}
		return allSet;
	}

	/**
	 * 保存单个辅助核算数据
	 *
	 * @param flexFieldToValue {'assgrp_XXX':Object}
	 * @return fid
	 */
	public static long saveFlexData(Map<String, Object> flexFieldToValue) {
		// Saves the values as given, without converting business ids to master ids.
		return saveFlexData(flexFieldToValue, Boolean.FALSE);
	}

	/**
	 * 批量获取辅助核算属性
	 *
	 * @param flexFields assgrp_XXX
	 * @return key:flexField val:flexProperty
	 */
	public static Map<String, FlexProperty> batchGetFlexProperty(String... flexFields) {
		// Duplicate field names collapse here, and the result holds each known field once.
		Set<String> flexFieldSet = Arrays.stream(flexFields).collect(Collectors.toSet());

		// 优先从缓存获取
		Map<String, FlexProperty> flexPropMap = LocalCacheHelper
				.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
		// Cache miss loads everything; a cache that lacks any requested field triggers a forced
		// reload under the class lock. A field still unknown after reloading is simply absent from
		// the result, and every later request for it forces another reload.
		if (null == flexPropMap) {
			// 全量加载
			flexPropMap = loadAllAssistTypeToCache(false);
		} else if (!flexPropMap.keySet().containsAll(flexFieldSet)) {
			// Same monitor as the static synchronized loader, so the nested call re-enters the
			// lock; the cache is re-read here because another thread may have reloaded it while
			// this one waited.
			synchronized (FlexUtils.class) {
				flexPropMap = LocalCacheHelper
						.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
				if (null == flexPropMap || !flexPropMap.keySet().containsAll(flexFieldSet)) {
					flexPropMap = loadAllAssistTypeToCache(true);
				}
			}
		}
		// 过滤
		return flexPropMap.entrySet().stream().filter(x -> flexFieldSet.contains(x.getKey()))
				.collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
	}

	/**
	 * 全量加载辅助核算属性
	 * @param isForce 是否强制刷新缓存
	 * @return 辅助核算属性Map
	 */
	private synchronized static Map<String, FlexProperty> loadAllAssistTypeToCache(boolean isForce) {
		// Without force, the cache is checked again inside the lock so concurrent first callers
		// load once. Collectors.toMap throws IllegalStateException if two properties share a flex
		// field.
		Map<String, FlexProperty> flexPropMap;
		if (isForce) {
			List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
			flexPropMap = allFlexProperties.stream().collect(Collectors.toMap(x -> x.getFlexField(), x -> x));
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), flexPropMap);
		} else {
			flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
			if (null == flexPropMap) {
				List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
				flexPropMap = allFlexProperties.stream().collect(Collectors.toMap(x -> x.getFlexField(), x -> x));
				LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), flexPropMap);
			}
		}
		return flexPropMap;
	}

	/**
	 * 批量获取辅助核算属性
	 *
	 * @param propertyIds 属性ID
	 * @return key:id,val:flexProperty
	 */
	public static Map<Long, FlexProperty> batchGetFlexProperty(List<Long> propertyIds) {
		// Keyed by property id; Collectors.toMap throws IllegalStateException on duplicate ids.
		// Not served from the local cache.
		return FlexEntityMetaUtils.getFlexProperty(propertyIds).stream()
				.collect(Collectors.toMap(FlexProperty::getId, x -> x));
	}

	/**
	 * 批量获取辅助核算字段
	 *
	 * @param propertyIds 属性ID
	 * @return key:id,val:flexField
	 */
	public static Map<Long, String> batchGetFlexFields(List<Long> propertyIds) {
		// Reuses the id lookup and keeps only each property's flex field.
		return batchGetFlexProperty(propertyIds).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getFlexField()));
	}

	/**
	 * 批量获取辅助项对应的主数据
	 *
	 * @param flexFields Array {assgrp_XXX}
	 * @return key:flexField val:valueSourc
	 */
	public static Map<String, String> batchGetFlexEntity(String... flexFields) {
		Map<String, FlexProperty> flexPropertyMap = batchGetFlexProperty(flexFields);
		return flexPropertyMap.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getValueSource()));
	}

	/**
	 * 获取flexField对应的主数据
	 *
	 * @param flexField assgrp_XXX
	 * @return valueSourc
	 */
	public static String getEntity(String flexField) {
		// An unknown flex field yields an empty string rather than null.
		return batchGetFlexEntity(flexField).getOrDefault(flexField, "");
	}

	/**
	 * 获取flexField对应的辅助核算属性
	 *
	 * @param flexField assgrp_XXX
	 * @return FlexProperty
	 */
	public static FlexProperty getFlexProperty(String flexField) {
		// Returns null for a flex field that has no property, even after the forced reload.
		return batchGetFlexProperty(flexField).get(flexField);
	}

	/**
	 * 获取所有的辅助核算属性
	 *
	 * @return 全部辅助核算项
	 */
	public static List<FlexProperty> getAllFlexType() {
		// Unlike batchGetFlexProperty, a cache that already exists is used as is, with no
		// completeness check; the returned list is a fresh copy of the values.
		Map<String, FlexProperty> flexPropMap = LocalCacheHelper
				.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
		if (null == flexPropMap) {
			// 全量加载
			flexPropMap = loadAllAssistTypeToCache(false);
		}
		return new ArrayList<>(flexPropMap.values());
	}

	/**
	 * 保存辅助核算数据，空Map返回0
	 *
	 * @param flexPropValueMap key:辅助核算属性,val:值
	 * @param isReLoadMasterId 是否重新加载MasterId
	 * @return fid
	 */
	public static long saveFlexDataByProperty(Map<FlexProperty, Object> flexPropValueMap, boolean isReLoadMasterId) {
		// A null map throws NullPointerException; an empty map returns 0 without calling
		// FlexService.
		Objects.requireNonNull(flexPropValueMap);
		if (flexPropValueMap.isEmpty()) {
			return 0;
		}
		return saveSingleFlexData(buildFlexEntireDataByProperty(flexPropValueMap, isReLoadMasterId));
	}

	/**
	 * 构建实体数据
	 *
	 * @param flexPropValueMap 辅助核算属性和值
	 * @param isReLoadMasterId 是否重新加载MasterId
	 * @return FlexEntireData
	 */
	public static FlexEntireData buildFlexEntireDataByProperty(Map<FlexProperty, Object> flexPropValueMap,
			boolean isReLoadMasterId) {
		// All FlexData are created as inner objects of the same FlexEntireData that is returned.
		// Null values are skipped. Value type "3" is kept and stored as text. Other values, when
		// isReLoadMasterId is set, are replaced by their master id, and a value whose master id is
		// not positive is dropped. If every value is dropped, the result holds an empty list.
		List<FlexData> flexDataList = new ArrayList<>(flexPropValueMap.size());
		FlexEntireData flexEntireData = new FlexEntireData();
		flexPropValueMap.forEach((flexProperty, value) -> {
			if (null != value) {
				boolean isTxtType = "3".equals(flexProperty.getValueType());
				if (!isTxtType && isReLoadMasterId) {
					// 核算项,由业务id获得主数据id
					long masterId = MasterBaseDataUtils.reloadMasterId(flexProperty.getValueSource(), value);
					if (masterId > 0) {
						flexDataList.add(createSinlgeFlexData(flexEntireData, flexProperty, masterId));
					}
				} else {
					flexDataList.add(createSinlgeFlexData(flexEntireData, flexProperty, value));
				}
			}
		});
		flexEntireData.setFlexDatas(flexDataList);
		return flexEntireData;
	}

	/**
	 * 构建FlexEntireData，跟上面的区别是按辅助核算字段名取属性
	 *
	 * @param flexFieldToValue 辅助项和值Map
	 * @param isReLoadMasterId 是否重取MasterId
	 * @return FlexEntireData
	 */
	public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
		// Fields with no known property are dropped before building; if two fields resolve to the
		// same property, the merge keeps the later value.
		Map<String, FlexProperty> flexPropertyMap = batchGetFlexProperty(flexFieldToValue.keySet().toArray(new String[0]));
		Map<FlexProperty, Object> flexPropValueMap = flexFieldToValue.entrySet().stream()
				.filter(x -> flexPropertyMap.containsKey(x.getKey()))
				.collect(Collectors.toMap(x -> flexPropertyMap.get(x.getKey()), Map.Entry::getValue, (oldVal, newVal) -> newVal));
		return buildFlexEntireDataByProperty(flexPropValueMap, isReLoadMasterId);
	}

	/**
	 * 保存单个辅助核算数据
	 *  @param flexFieldToValue {'assgrp_XXX':Object}
	 * @param isReLoadMasterId 是否重新获取主键ID
	 * @return fid
	 */
	public static long saveFlexData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
		// Null map throws NullPointerException; an empty map returns 0 without saving.
		Objects.requireNonNull(flexFieldToValue);
		if (flexFieldToValue.isEmpty()) {
			return 0;
		}
		return saveSingleFlexData(buildFlexEntireData(flexFieldToValue,isReLoadMasterId));
	}

	/**
	 * Built once on first save and then shared by every later single save.
	 */
	private static MainEntityType MAIN_ENTITY_TYPE=null;

	/**
	 * 获取辅助主表实体
	 * @return 主表实体
	 */
	private static MainEntityType getMainEntityType(){
		if(null == MAIN_ENTITY_TYPE){
			MAIN_ENTITY_TYPE = new MainEntityType();
			MAIN_ENTITY_TYPE.setAlias(T_GL_ASSIST);
			MAIN_ENTITY_TYPE.setDBRouteKey(GL);
		}
		return MAIN_ENTITY_TYPE;
	}

	/**
	 * 保存单个实体
	 *  @param flexEntireData 辅助核算实体
	 * @return fid
	 */
	private static Long saveSingleFlexData(FlexEntireData flexEntireData){
		// Returns the id that FlexService gives back for the saved combination.
		return FlexService.saveFlexData(getMainEntityType(), flexEntireData);
	}

	/**
	 * 批量保存辅助核算，按各辅助项的值做组合后逐个保存
	 *
	 * @param flexFieldToValues key:flexField,val:值列表
	 * @param isReLoadMasterId  否重新加载MasterId
	 * @return fids
	 */
	public static List<Long> batchSaveFlexData(Map<String, List<Object>> flexFieldToValues, boolean isReLoadMasterId) {
		// Saves one assist record per combination of the fields' values. Fields with no property
		// or no values are removed from the caller's map, and converted master ids are written
		// back into it. Example: A=[a1,a2], B=[b1,b2,b3] gives six saves in the order
		// [a1,b1],[a2,b1],[a1,b2],[a2,b2],[a1,b3],[a2,b3], and one id each in that order. If every
		// field is removed, nothing is saved and the list is empty.
		Objects.requireNonNull(flexFieldToValues);
		if (flexFieldToValues.isEmpty()) {
			return Collections.emptyList();
		}
		// Serves only as the outer instance needed to create FlexData; each combination is saved
		// in its own new FlexEntireData.
		FlexEntireData tempFlexEntireData = new FlexEntireData();
		List<List<FlexData>> flexDataList = new ArrayList<>(10);
		Iterator<Map.Entry<String, List<Object>>> iterator = flexFieldToValues.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<Object>> next = iterator.next();
			String flexField = next.getKey();
			FlexProperty flexProperty = getFlexProperty(flexField);
			if (null == flexProperty) {
				iterator.remove();
				continue;
			}
			List<Object> values = next.getValue();
			if (values == null || values.isEmpty()) {
				iterator.remove();
				continue;
			}
			if (isReLoadMasterId) {
				// 核算项,由业务id获得主数据id
				Map<Object, Long> masterIds = MasterBaseDataUtils.batchGetMasterIds(flexProperty.getValueSource(), values.toArray());
				if (!masterIds.isEmpty()) {
					// Values with no master id in the lookup keep their original value rather than
					// being dropped.
					values = values.stream().map(x -> masterIds.get(x) == null ? x : masterIds.get(x)).collect(Collectors.toList());
					next.setValue(values);
				}
			}
			// The first kept field seeds one single-element combination per value.
			if (flexDataList.isEmpty()) {
				for (Object value : values) {
					List<FlexData> flexDatas = new ArrayList<>(values.size());
					FlexData flexData = createSinlgeFlexData(tempFlexEntireData, flexProperty, value);
					flexDatas.add(flexData);
					flexDataList.add(flexDatas);
				}
			} else {
				// Each later field multiplies the combinations: values form the outer loop,
				// existing combinations the inner one, and each combination is copied before the
				// new element is appended.
				List<List<FlexData>> tempFlexDataList = new ArrayList<>();
				for (Object value : values) {
					for (List<FlexData> flexDatas : flexDataList) {
						FlexData flexData = createSinlgeFlexData(tempFlexEntireData, flexProperty, value);
						List<FlexData> tempFlexDatas = new ArrayList<>(10);
						tempFlexDatas.addAll(flexDatas);
						tempFlexDatas.add(flexData);
						tempFlexDataList.add(tempFlexDatas);
					}
				}
				if (!tempFlexDataList.isEmpty()) {
					flexDataList.clear();
					flexDataList.addAll(tempFlexDataList);
				}
			}
		}
		return flexDataList.stream().map(x -> {
			FlexEntireData flexEntireData = new FlexEntireData();
			flexEntireData.setFlexDatas(x);
			return saveSingleFlexData(flexEntireData);
		}).collect(Collectors.toList());
	}

	/**
	 * 批量保存核算项数据
	 *
	 * @param flexEntireDataList 核算项实体数据
	 * @return fids
	 */
	public static List<Long> batchSaveFlexData(List<FlexEntireData> flexEntireDataList) {
		// Ids are read back from each FlexEntireData after the service call, in the order of the
		// input list.
		FlexService.batchSaveFlexData(ASSIST_FLEX_TYPE_ID, flexEntireDataList);
		return BDUtil.extractToList(flexEntireDataList, FlexEntireData::getId);
	}

	private static FlexData createSinlgeFlexData(FlexEntireData flexEntireData,
												 FlexProperty flexProperty,
												 Object value) {
		// Value type "3" is stored as STRING; every other value type is stored as LONG.
		FlexData flexData = flexEntireData.new FlexData(flexProperty, value);
		FlexEntireData.FlexFieldDataType flexFieldDataType;
		if ("3".equals(flexProperty.getValueType())) {
			flexFieldDataType = FlexEntireData.FlexFieldDataType.STRING;
		} else {
			flexFieldDataType = FlexEntireData.FlexFieldDataType.LONG;
		}
		flexData.setDbType(flexFieldDataType);
		return flexData;
	}

	/**
	 * 核算类别-值实体构建
	 */
	public static class AssistFilterEntry {
		/**
		 * Carries one flex filter item: its flex field, its selected values (empty means no
		 * restriction) and its resolved property, which is null when the field is unknown.
		 */
		public AssistFilterEntry(String property, Set<Object> filterVals, FlexProperty flexProperty) {
			this.property = property;
			this.filterVals = filterVals;
			this.flexProperty = flexProperty;
		}

		/**
		 * 是否手工核算项
		 *
		 * @return 无主数据来源时为手工核算项
		 */
		public boolean isManualAssist() {
			// An assist with no value source counts as manual and is joined through the text
			// entity.
			return StringUtils.isEmpty(flexProperty.getValueSource());
		}

		public String getProperty() {
			return property;
		}

		public Set<Object> getFilterVals() {
			return filterVals;
		}

		private String property; //核算类别
		/**
		 * This empty set is replaced by the constructor argument, since field initializers run
		 * before the constructor body.
		 */
		private Set<Object> filterVals = new HashSet<>(8); //核算类别对应值的筛选框信息
		private FlexProperty flexProperty;//辅助核算属性

		public FlexProperty getFlexProperty() {
			return flexProperty;
		}
	}


	/**
	 * 获取核算项列表,供查询使用
	 * @param reportQueryParam 查询参数
	 * @return 辅助核算过滤信息列表
	 */
	public static Collection<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam reportQueryParam) {
		// Looked up through ThreadCache with reportQueryParam as the key and loadAssistFilterInfo
		// as the loader; the WithoutCache variants call the loader directly every time.
		return ThreadCache.get(reportQueryParam, () -> loadAssistFilterInfo(reportQueryParam),true);
	}

	/**
	 * 获取过滤条件中各核算类别及其筛选值，供join时过滤
	 *
	 * @param reportQueryParam 报表查询参数
	 * @return 辅助核算过滤信息列表
	 */
	private static Collection<AssistFilterEntry> loadAssistFilterInfo(ReportQueryParam reportQueryParam) {
		// 获取所有辅助核算数据中选择的核算项(属性-多值)
		FilterInfo reportFilter = reportQueryParam.getFilter();
		// The entries follow the order of the filter items. A filter with no flex items returns
		// the immutable empty set.
		List<String> props = reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
		if (props.isEmpty()) return Collections.EMPTY_SET;
		// Each item value is cast to Set, so a non-Set value throws ClassCastException; a repeated
		// prop name makes Collectors.toMap throw IllegalStateException.
		Map<String, Set<Object>> propValues = reportFilter.getFlexFilterItems().stream()
				.collect(Collectors.toMap(FilterItemInfo::getPropName, x -> (Set) x.getValue()));
		Map<String, FlexProperty> propInfos = batchGetFlexProperty(propValues.keySet().toArray(new String[0]));
		return props.stream().map(k -> new AssistFilterEntry(k, propValues.get(k), propInfos.get(k)))
				.collect(Collectors.toList());
	}

	/**
	 * 获取核算项列表并通过分组拼成属性
	 *
	 * @param reportQueryParam 查询参数
	 * @return 核算项对应的实体,格式为Map<assgrp,(assgrp,核算项名称,主数据ID)>
	 */
	public static Map<String, Triple<String, String, String>> buildFlexValueSourceMap(ReportQueryParam reportQueryParam) {
		// Uses the uncached loader. Value type "1" maps to the property's value source, "2" to the
		// assistant data detail entity, and any other type to a null entity id. Keys are flex
		// fields, and each Triple holds the field, the localized property name and the entity id.
		Map<String, Triple<String, String, String>> flexMap = new HashMap<>(8);
		Collection<AssistFilterEntry> assistFilterEntries = loadAssistFilterInfo(reportQueryParam);
		for (AssistFilterEntry assistFilterEntry : assistFilterEntries) {
			FlexProperty flexProperty = assistFilterEntry.getFlexProperty();
			String valType = flexProperty.getValueType();
			String entityId = null;
			switch (valType) {
				case "1":
					entityId = flexProperty.getValueSource();
					break;
				case "2":
					entityId = "bos_assistantdata_detail";
					break;
				default:
					break;
			}
			String flexField = flexProperty.getFlexField();
			flexMap.put(flexField, Triple.of(flexField, flexProperty.getName()
							.getLocaleValue(), entityId));
		}
		return flexMap;
	}

	/**
	 * 动态调整余额表的 实体增加辅助核算实体对象
	 *
	 * @param reportQueryParam 报表查询参数
	 * @param balanceLikeEntity 余额表实体id
	 * @return（修改后的余额表实体的对象，过滤的qfilter列表，所需要查询表体的用逗号分割的列）
	 */
	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(ReportQueryParam reportQueryParam,
																									 String balanceLikeEntity, boolean isUseFlexPropAsAlias) {
		// Reads the filter entries through the thread cache; the next method builds the same
		// result from a fresh load.
		return buildDynamicORMAssistOnBalance(buildAssistFilterInfo(reportQueryParam), balanceLikeEntity, isUseFlexPropAsAlias);
	}


	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalanceWithoutCache(ReportQueryParam reportQueryParam,
																												 String balanceLikeEntity, boolean isUseFlexPropAsAlias) {
		return buildDynamicORMAssistOnBalance(loadAssistFilterInfo(reportQueryParam), balanceLikeEntity, isUseFlexPropAsAlias);
	}

	/**
	 * 增强ORM通用能力，指定核算属性集合构造QueryBuilder对象
	 * @param flexFields 指定核算字段
	 * @param balanceLikeEntity 余额表类实体id
	 * @param isUseFlexPropAsAlias 是否使用flexprop作为别名
	 * @return（修改后的余额表实体的对象，过滤的qfilter列表，查询列）
	 */
	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(List<String> flexFields,
                                                                                                     String balanceLikeEntity, boolean isUseFlexPropAsAlias) {
		// Every entry gets an empty value set, so each requested field becomes a left join with no
		// value restriction.
		Map<String, FlexProperty> propInfos = batchGetFlexProperty(flexFields.toArray(new String[0]));
		Collection<AssistFilterEntry> assistFilterItems =
				flexFields.stream().map(k -> new AssistFilterEntry(k, new HashSet<>(0), propInfos.get(k))).collect(Collectors.toList());
		return buildDynamicORMAssistOnBalance(assistFilterItems, balanceLikeEntity, isUseFlexPropAsAlias);
	}

	/**
	 * The entity is cloned so that added properties do not change the metadata held by
	 * EntityMetadataCache. For each entry, a BasedataProp named assgrp_<field> with column
	 * fassgrpid is added, pointing at a cloned assist type whose id maps to fid.
	 */
	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(Collection<AssistFilterEntry> assistFilterItems,
																									 String balanceLikeEntity, boolean isUseFlexPropAsAlias) {
		try {
			MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType(balanceLikeEntity).clone();
			List<QFilter> qFilters = new ArrayList<>(assistFilterItems.size());
			List<String> selectFields = new ArrayList<>(assistFilterItems.size());
			int index = 0; //sqlserver不支持重复别名
			for (final AssistFilterEntry entry : assistFilterItems) {
				DynamicObjectType type = entry.isManualAssist() ? (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone()
						: (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
				BasedataProp prop = new BasedataProp();
				prop.setAlias("fassgrpid");
				prop.setName(FlexUtils.ASSGRP_ALIAS_PREFIX + entry.getProperty());
				prop.setComplexType(type);
				((LongProp) type.getProperties().get("id")).setAlias("fid");
				balEntity.addProperty(prop);

				String flexField = FlexUtils.ASSGRP_ALIAS_PREFIX + entry.getProperty();
				// Selected values add two filters, for asstype equal to the field and assval among
				// the values, which keep only rows having a matching assist value. No values adds
				// a left join on the assist's hg column, restricted to this asstype.
				if (!entry.getFilterVals().isEmpty()) {
					qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getProperty()));
					qFilters.add(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
				} else {
					//核算类别不限时，按核算类别左连接
					qFilters.add(QFilter.join(flexField, flexField + ".hg", new QFilter(flexField + ".asstype", "=", entry.getProperty()), ORMHint.JoinHint.LEFT,false));
				}
				// Column aliases are either the flex field itself or assval, assval1, assval2 and
				// so on. Example: two entries without flex aliases select "assgrp_X.assval assval"
				// and "assgrp_Y.assval assval1".
				if (isUseFlexPropAsAlias) {
					selectFields.add(String.format("%s.assval %s", flexField, entry.getProperty()));
				} else {
					selectFields.add(String.format("%s.assval assval%s", flexField, index == 0 ? "" : index));
				}
				index++;
			}
			return Triple.of(balEntity, qFilters, selectFields);
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}

	}

	/**
	 * 动态调整凭证的 实体增加辅助核算实体对象
	 *
	 * @param reportQueryParam 报表查询参数
	 * @return（修改后的凭证实体的对象，过滤的qfilter列表，所需要查询表体的用逗号分割的列）
	 */
	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(ReportQueryParam reportQueryParam) {
		// Uses the uncached loader with numbered assval aliases.
		return buildDynamicORMAssistOnVoucher(reportQueryParam, false);
	}

	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(ReportQueryParam reportQueryParam, boolean isUseFlexPropAsAlias) {
		Collection<AssistFilterEntry> assistFilterItems = loadAssistFilterInfo(reportQueryParam);
		return buildDynamicORMAssistOnVoucher(assistFilterItems, isUseFlexPropAsAlias);
	}

	/**
	 * 动态调整凭证的 实体增加辅助核算实体对象
	 *
	 * @param assistFilterItems 凭证类核算项
	 * @return（修改后的凭证实体的对象，过滤的qfilter列表，所需要查询表体的用逗号分割的列）
	 */
	public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(
			Collection<AssistFilterEntry> assistFilterItems
			, boolean isUseFlexPropAsAlias) {
		try {
			// Same steps as the balance builder, but the property is added to the cloned voucher's
			// entries entity, and filter and select paths start with entries.vassgrp_ so they
			// resolve through that entry.
			MainEntityType voucherEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_voucher").clone();
			EntityType entriesType = voucherEntity.getAllEntities().get("entries");
            List<QFilter> qFilters = new ArrayList<>(assistFilterItems.size());
			List<String> selectFields = new ArrayList<>(assistFilterItems.size());
			int index = 0; //sqlserver不支持重复别名
			for (final AssistFilterEntry entry : assistFilterItems) {
				DynamicObjectType type = entry.isManualAssist() ? (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone()
						: (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
				BasedataProp prop = new BasedataProp();
				prop.setAlias("fassgrpid");
				prop.setName(VASSGRP_ALIAS_PREFIX + entry.getProperty());
				prop.setComplexType(type);
				((LongProp) type.getProperties().get("id")).setAlias("fid");
				entriesType.addProperty(prop);

				String flexField = FlexUtils.VOUCHER_ASSIST_ORM_PREFIX + entry.getProperty();
				if (!entry.getFilterVals().isEmpty()) {
					qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getProperty()));
					qFilters.add(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
				} else {
					//核算类别不限时，按核算类别左连接
					qFilters.add(QFilter.join(flexField, flexField + ".hg", new QFilter(flexField + ".asstype", "=", entry.getProperty()), ORMHint.JoinHint.LEFT,false));
				}
                if (isUseFlexPropAsAlias) {
					selectFields.add(String.format("%s.assval %s", flexField, entry.getProperty()));
				} else {
					selectFields.add(String.format("%s.assval assval%s", flexField, index == 0 ? "" : index));
				}
				index++;
			}
			return Triple.of(voucherEntity, qFilters, selectFields);
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}

	}

	//辅助核算名称、值类型集合
	public static List<Tuple<String, String>> buildAssTypenameList(ReportQueryParam reportQueryParam) {
		// Pairs each filter entry's localized name with its entity id, chosen as in
		// buildFlexValueSourceMap. When the property has display settings, the nested
		// disp.dispprop value appends columns: "1" adds ",number", "3" adds ",name,number", and
		// anything else leaves the id alone. Example: dispprop "3" on entity "bd_x" gives
		// "bd_x,name,number".
		List<Tuple<String, String>> assTypenameList = new ArrayList();
		Collection<AssistFilterEntry> assistFilterEntries = loadAssistFilterInfo(reportQueryParam);
		for (AssistFilterEntry assistFilterEntry : assistFilterEntries) {
			FlexProperty flexProperty = assistFilterEntry.getFlexProperty();
			String valType = flexProperty.getValueType();
			String entityId = null;
			switch (valType) {
				case "1":
					entityId = flexProperty.getValueSource();
					break;
				case "2":
					entityId = "bos_assistantdata_detail";
					break;
				default:
					break;
			}
			String disprops = flexProperty.getDisplayProp();
			String flexName = flexProperty.getName()
					.getLocaleValue();
			if (StringUtils.isNotEmpty(disprops)) {
				String dispProp = JSONObject.parseObject(disprops)
						.getJSONObject("disp")
						.getString("dispprop");
				if ("1".equals(dispProp)) {
					assTypenameList.add(new Tuple(flexName, entityId + ",number"));
				} else if ("3".equals(dispProp)) {
					assTypenameList.add(new Tuple(flexName, entityId + ",name,number"));
				} else {
					assTypenameList.add(new Tuple(flexName, entityId));
				}
			} else {
				assTypenameList.add(new Tuple(flexName, entityId));
			}
		}
		return assTypenameList;
	}

	/**
	 * 重新设置高级过滤器核算项，查询所有应过滤的核算项
	 * @param filterInfo 过滤器
	 * @param isLink 是否联查
	 * 处理条件:1.属性不是手工录入辅助项,2.主数据为组织类型或普通树形
	 */
	public static void preInitFlexItem(FilterInfo filterInfo,boolean isLink) {
		// Only items with a non-empty value whose property is an organisation or tree assist are
		// rewritten in place; all other items keep their values.
		List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
		List<String> propNames = new ArrayList<>(flexFilterItems.size());
		flexFilterItems.stream().forEach(x -> {
			propNames.add(x.getPropName());
		});
		Map<String, FlexProperty> flexProps = FlexUtils.batchGetFlexProperty(propNames.toArray(new String[]{}));
		// The limit comes from a system property that defaults to 5000; a non-numeric setting
		// makes parseInt throw NumberFormatException.
		int detailLimit = Integer
				.parseInt(AppHelper.getSystemProperty("fi.gl.report.assistdetail.limit", "5000"));
		flexFilterItems.stream().forEach(x -> {
			String propName = x.getPropName();
			FlexProperty flexProperty = flexProps.get(propName);
			String entityName = flexProperty.getValueSource();
			if (FlexUtils.isNoneDetailAssgrp(flexProperty) && CollectionUtils.isNotEmpty((Collection<?>) x.getValue())) {
				if (FlexUtils.specialEntity.contains(entityName)) {
					//组织需特殊处理
					String orgFunc = SubsiDiaryHelper.getOrgViewId("1", entityName, propName);
					Long orgFuncId = orgFunc == null ? 1L : Long.parseLong(orgFunc);
					List<Long> orgIds = new ArrayList<>(16);
					((Collection<?>) x.getValue()).stream().forEach(id -> {
						orgIds.add(Long.valueOf(id.toString()));
					});
					List<Long> orglist = OrgServiceHelper.getAllSubordinateOrgs(orgFuncId, orgIds, true);
					// An empty subordinate list leaves the item's original values in place.
					if (CollectionUtils.isNotEmpty(orglist)) {
						Set<Object> orgIdSet = new HashSet<>(orglist);
						//联查时若orglist的数量大于配置参数的值，则只取前N个
						if(orglist.size() > detailLimit && isLink){
							orgIdSet = orglist.stream().limit(detailLimit).collect(Collectors.toSet());
						}
						x.setValue(orgIdSet);
					}
				} else {
					// The value must be a HashSet here; getAllLeafIdSet also removes zero ids from
					// this same set.
					Set<Object> flexValueSet = (HashSet<Object>) x.getValue();
					Set<Object> allLeafValueSet = getAllLeafIdSet(flexValueSet, entityName, true);
					// For trees the kept N ids follow the result set's iteration order, which the
					// HashSet does not fix.
					if(allLeafValueSet.size() > detailLimit && isLink){
						allLeafValueSet = allLeafValueSet.stream().limit(detailLimit).collect(Collectors.toSet());
					}
					x.setValue(allLeafValueSet);
				}
			}
		});
	}

}
