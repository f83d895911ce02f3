/*
 * Turns a list of query rows into a DynamicObjectCollection of the given type, and fills
 * multi-select basedata properties from their own link tables. getDynamicObjectCollection first
 * finds the header, entry and sub-entry key columns in the row metadata and stores their positions
 * in the pkIndex fields. It then gathers the key values of every row, runs one MulBaseDataQuery
 * per multi-select property, and builds one object per row. setPropertyValue reads those shared
 * index fields, so getDynamicObjectCollection must run before any object is built.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 数据集映射
 */
public class DataSetMapper {

	/**
	 * Column layout of every row in rowList; each row value is read by position i, matching
	 * getField(i).
	 */
	private RowMeta rowMeta;

	/**
	 * Target type; a row column becomes a property value only when dt has a property of the same
	 * name.
	 */
	private DynamicObjectType dt;

	/**行集*/
	private List<Row> rowList = new ArrayList<>();

	/**存储数据库中的主键，一级分录主键，二级分录主键*/
	private List<ListField> pkFields = new ArrayList<>();

	/**主实体类*/
	private MainEntityType mainEntityType;

	/**
	 * 初始化
	 */
	DataSetMapper(MainEntityType mainEntityType, DynamicObjectType dt, RowMeta rowMeta, List<Row> rowList, List<ListField> pkFields) {
		this.mainEntityType = mainEntityType;
		this.dt = dt;
		this.rowMeta = rowMeta;
		// The list references are stored, not copied, and rowList is iterated twice below, so it
		// must allow repeated iteration.
		this.rowList = rowList;
		this.pkFields = pkFields;
	}

	/**主键索引*/
	private int pkIndex = -1;

	/**一级分录主键*/
	private int entryPkIndex = -1;

	/**二级分录主键*/
	private int subEntryPkIndex = -1;

	/**
	 * 映射工作,把行集数据映射成动态对象集合
	 *
	 * @return 实体对象集合
	 */
	DynamicObjectCollection getDynamicObjectCollection(){
		// size decides how many key names are looked for; with two pkFields only the header and
		// entry keys are matched, and subEntryPkIndex stays -1.
		int size = pkFields.size();
		int n = rowMeta.getFieldCount();
		List<MulBasedataProp> mulBasedataProps = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// The else-if chain lets one column fill at most one key index; for example, metadata
			// [id, billno, entry.id] with key names [id, entry.id] gives pkIndex 0 and
			// entryPkIndex 2.
			if (rowMeta.getField(i).getName().equals(pkFields.get(0).getFieldName())) {
				pkIndex = i;
			} else if (size >= 2 && rowMeta.getField(i).getName().equals(pkFields.get(1).getFieldName())) {
				entryPkIndex = i;
			} else if (size >= 3 && rowMeta.getField(i).getName().equals(pkFields.get(2).getFieldName())) {
				subEntryPkIndex = i;
			}
			// Every column, key or not, is also checked for a multi-select basedata property, so
			// each such property found gets its own query later.
			DynamicProperty property = dt.getProperty(rowMeta.getField(i).getName());
			if (property instanceof MulBasedataProp) {
				mulBasedataProps.add((MulBasedataProp) property);
			}
		}
		return createDynamicObjectCollection(pkIndex, entryPkIndex, subEntryPkIndex, mulBasedataProps);
	}

	/**
	 * 创建动态对象集合
	 *
	 * @param pkIndex
	 *            主键索引
	 * @param entryPkIndex
	 *            一级分录主键索引
	 * @param subEntryPkIndex
	 *            二级分录主键索引
	 * @param mulBasedataProps
	 *            多选基础资料属性
	 * @return 实体集合
	 */
	private DynamicObjectCollection createDynamicObjectCollection(int pkIndex, int entryPkIndex, int subEntryPkIndex,
																  List<MulBasedataProp> mulBasedataProps) {

		// Key values are collected row by row, duplicates included; a header id that repeats
		// across flattened entry rows is harmless in the IN query.
		List<Object> pkList = new ArrayList<>();
		List<Object> entryPkList = new ArrayList<>();
		List<Object> subEntryPkList = new ArrayList<>();
		Iterator<Row> iterator = this.rowList.iterator();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			// An index of -1 means the key column was not found; that list then stays empty, and
			// MulBaseDataQuery returns no data for it without querying.
			if (pkIndex > -1) {
				pkList.add(row.get(pkIndex));
			}

			if (entryPkIndex > -1) {
				entryPkList.add(row.get(entryPkIndex));
			}

			if (subEntryPkIndex > -1) {
				subEntryPkList.add(row.get(subEntryPkIndex));
			}
		}

		//获取所有的多属性
		Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap = new HashMap<>();
		// Results are keyed by the property object itself, and setPropertyValue looks them up by
		// the same property.
		for (MulBasedataProp mulBasedataProp : mulBasedataProps) {
			buildMulBasedataDataMap(pkList, entryPkList, subEntryPkList, mulBasedataDataMap, mulBasedataProp);
		}

		return createDynamicObjectCollection(mulBasedataDataMap);
	}

	/**
	 * Picks the key column and key list that match where the property lives: header fields use FID
	 * with header ids, entry fields use FENTRYID with entry ids, and sub-entry fields use
	 * FDETAILID with sub-entry ids.
	 */
	private void buildMulBasedataDataMap(List<Object> pkList, List<Object> entryPkList, List<Object> subEntryPkList, Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap, MulBasedataProp mulBasedataProp) {
		IDataEntityType complexType = mulBasedataProp.getComplexType();
		// Decides whether MulBaseDataQuery reads the key columns as long or as string; this type
		// must match the row's key values for the equals test in getPkList to succeed.
		boolean isPkLongType = complexType.getPrimaryKey() instanceof LongProp;
		// 如果没有子集就传本单id，有就传子集id
		FilterField filterField = FilterField.create(mainEntityType, mulBasedataProp.getName());
		MulBaseDataQueryInfo mulBaseDataQueryInfo;
		if (filterField == null || !(filterField.getFieldProp().getParent() instanceof EntryType)) {
			// 表头多基础资料
			// 表头多基础资料在对应的多属性表，外键是 本单id
			mulBaseDataQueryInfo =  new MulBaseDataQueryInfo(complexType.getDBRouteKey(), mulBasedataProp.getAlias(),
					"FID", isPkLongType, pkList);
		} else {
			// 表体多基础资料
			// 表体多基础资料在对应的多属性表，外键是 分录id
			boolean isSubEntry = filterField.getFieldProp().getParent() instanceof SubEntryType;
			mulBaseDataQueryInfo = new MulBaseDataQueryInfo(complexType.getDBRouteKey(), mulBasedataProp.getAlias(),
					isSubEntry ? "FDETAILID" : "FENTRYID", isPkLongType, isSubEntry ? subEntryPkList : entryPkList);
		}
		// The table is the property's alias and the route key comes from its complex type, so the
		// query goes to the database that holds that table.
		mulBasedataDataMap.put(mulBasedataProp, MulBaseDataQuery.getMulBaseData(mulBaseDataQueryInfo));
	}

	/**
	 * Second pass over rowList: each row becomes one DynamicObject, with columns written by
	 * position.
	 */
	private DynamicObjectCollection createDynamicObjectCollection(Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap) {
		int n = rowMeta.getFieldCount();

		Iterator<Row> iterator = this.rowList.iterator();

		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
		ret.beginInit();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			DynamicObject obj = new DynamicObject(this.dt);

			for (int i = 0; i < n; i++) {
				setPropertyValue(row, obj, i, mulBasedataDataMap);
			}
			ret.add(obj);
		}
		ret.endInit();

		// setPropertyValue writes only ids for single basedata properties, so this one batch call
		// over the whole collection is what the referenced objects are left to.
		BusinessDataReader.loadRefence(ret.toArray(new DynamicObject[ret.size()]), this.dt);

		return ret;
	}

	/**
	 * Columns with no matching property in dt are skipped.
	 */
	private void setPropertyValue(Row row, DynamicObject obj, int i, Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap) {
		IDataEntityProperty property = dt.getProperty(rowMeta.getField(i).getName());
		if (property == null) {
			return;
		}
		// 多选基础资料
		if (property instanceof MulBasedataProp) {
			List<MulBaseData> mulBaseDatas = mulBasedataDataMap.get(property);
			MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
			FilterField filterField = FilterField.create(mainEntityType, mulBasedataProp.getName());

			Object pkValue;
			// 默认取本单id
			int thisPkIndex = pkIndex;
			// 是子分录字段返回子分录id
			// 是主分录字段返回主分录id
			if (filterField != null && filterField.getFieldProp().getParent() instanceof SubEntryType) {
				thisPkIndex = subEntryPkIndex;
			} else if (filterField != null && filterField.getFieldProp().getParent() instanceof EntryType) {
				thisPkIndex = entryPkIndex;
			}

			// The key read here is chosen by the same FilterField test used in
			// buildMulBasedataDataMap, so header, entry and sub-entry properties are each matched
			// against the same kind of key their query was filtered on.
			pkValue = row.get(thisPkIndex);

			// Keeps only the basedata ids linked to this row's key; see getPkList.
			Object[] fBaseIds = getPkList(pkValue, mulBaseDatas);
			//缓存中加载出的动态对象（基础资料）
			Map<Object, DynamicObject> refBaseDynObj =
					BusinessDataReader.loadFromCache(fBaseIds, (DynamicObjectType) mulBasedataProp.getRefBaseProp().getComplexType());
			mulBasedataProp.setValueFast(obj, getMulBasedataPropValue(mulBasedataProp, refBaseDynObj));
		} else {
			if(property instanceof BasedataProp) {
				// For single basedata the row holds only the id, so the value goes to the id
				// property and the referenced object is left for loadRefence.
				property = ((BasedataProp)property).getRefIdProp();
			}
			property.setValueFast(obj, row.get(i));
		}
	}

	/**
	 * Builds one item per loaded basedata object, holding the object in fbasedataid and its key in
	 * fbasedataid_id; ids missing from the cache result produce no item, and the order follows the
	 * map's iteration.
	 */
	private DynamicObjectCollection getMulBasedataPropValue(MulBasedataProp mulBasedataProp, Map<Object, DynamicObject> refBaseDynObj) {
		DynamicObjectCollection objs = new DynamicObjectCollection(mulBasedataProp.getDynamicCollectionItemPropertyType(), null);
		for (Map.Entry<Object, DynamicObject> entry : refBaseDynObj.entrySet()) {
			DynamicObject bsdObj = entry.getValue();
			DynamicObject newObj = new DynamicObject(mulBasedataProp.getDynamicCollectionItemPropertyType());
			newObj.set("fbasedataid", bsdObj);
			newObj.set("fbasedataid_id", entry.getKey());
			objs.add(newObj);
		}
		return objs;
	}

	/**
	 * Linear scan: pkValue 100 with links (fid 100, base 7), (fid 100, base 8) and (fid 101, base
	 * 9) returns [7, 8]; pkValue must be non-null and of the same type as the fid values.
	 */
	private Object[] getPkList(Object pkValue, List<MulBaseData> mulBaseDatas){
		List<Object> pkList = new ArrayList<>();
		for (MulBaseData mulBaseData : mulBaseDatas) {
			if (pkValue.equals(mulBaseData.getFid())) {
				pkList.add(mulBaseData.getfBaseDataId());
			}
		}
		return pkList.toArray(new Object[0]);
	}
}
