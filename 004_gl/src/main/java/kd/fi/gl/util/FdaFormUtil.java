/*
 * Period helpers over bd_period records that find related periods of the same period type. They
 * return the last or first period of the current period's year, the period with the same number a
 * given count of years earlier, and the preceding period. A separate helper rounds amounts
 * half-up.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FdaFormUtil {

	/**
	 * Returns the fully loaded period with the highest periodnumber in the same year and type as
	 * the given one. It takes the first row of a descending query limited to numbers at or above
	 * the current one, and returns null for a null id or when nothing matches.
	 */
	public static DynamicObject getCurYearMaxPeriod(Object curPeriodId) {
		if (curPeriodId == null)
			return null;

		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", ">=", currPeriod.get("periodnumber"));

		QFilter pfilter = filterYear.and(filterNum);
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter },
				"periodnumber desc");
		if (cols.size() > 0)
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		return null;
	}

	/**
	 * Mirror of getCurYearMaxPeriod: the query sorts ascending over numbers at or below the
	 * current one, so the first row is the lowest-numbered period of that year.
	 */
	public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
		if (curPeriodId == null)
			return null;

		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));

		QFilter pfilter = filterYear.and(filterNum);
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] { filterType, pfilter },
				"periodnumber");
		if (cols.size() > 0)
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
		return null;
	}

	/**
	 * Null passes through unchanged; otherwise the value is rounded half-up, so 2.345 at scale 2
	 * gives 2.35 and 2.344 gives 2.34.
	 */
	public static BigDecimal setScale(BigDecimal val, int scale) {

		if (val == null)
			return val;

		return val.setScale(scale, RoundingMode.HALF_UP);

	}

	/**
	 * Finds the period of the same type and number beforeValue years earlier. With beforeValue 1
	 * it returns the same number in the prior year, and with 0 the current period itself. It
	 * returns a query row rather than a loaded object, or null when either the id or the target is
	 * not found.
	 */
	public static DynamicObject getSamePeriodOfYear(long curperiodID, int beforeValue) {
		DynamicObject result = null;
		String entityName = "bd_period";
		String Selector = "id,name,periodtype,periodyear,periodnumber,begindate,enddate";
        // 查询当前期间的类型、年度、期号等
		DynamicObject[] taskObjs = BusinessDataServiceHelper.load(entityName, Selector,
				new QFilter[] { new QFilter("id", "=", curperiodID) });
		if (taskObjs == null || taskObjs.length == 0)
			return result;
		DynamicObject curPeriod = taskObjs[0];
		QFilter filterType2 = new QFilter("periodtype", "=", curPeriod.get("periodtype_id"));
		QFilter filterYear2 = new QFilter("periodyear", "=", curPeriod.getInt("periodyear") - beforeValue);
		QFilter filterNum2 = new QFilter("periodnumber", "=", curPeriod.getInt("periodnumber"));
		DynamicObjectCollection cols = QueryServiceHelper.query("gl.glutil.samePeriodOfYear", entityName, Selector,
				new QFilter[] { filterType2, filterYear2, filterNum2 }, null);
		// When several rows match, only the first is kept.
		if (cols.size() > 0)
			result = (DynamicObject) cols.get(0);
		return result;
	}
	
	/**
	 * 获得上期
	 * 
	 * @param curPeriodId 基准期间ID
	 */
	public static DynamicObject getPreviousPeriod(Object curPeriodId) {
		if (curPeriodId == null)
			return null;
		// Any failure while loading or querying is swallowed and yields null, the same as when no
		// earlier period exists.
		try {
			
			String entityName = "bd_period";
			String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
			
			DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);
			
			Object periodtypeid = currPeriod.get("periodtype_id");
			
			// Previous means the largest id below the current one within the same type, so the
			// result follows period order only as long as ids rise with that order.
			QFilter filterDate = new QFilter("id", "<", curPeriodId);
			QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
			DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
					 new QFilter[] { filterDate,filterType}, "id desc",1);
			if(coll == null || coll.isEmpty())
				return null;
			
			return (DynamicObject) coll.get(0);
			
		} catch (Exception e) {
			//返回null即可
		}
		return null;
	}


}
