/*
 * Builds and remembers, per instance, a map from source account master IDs to target account view
 * IDs for one source org, source account table, target org, target account table and day. It loads
 * enabled per-account mapping records of the source table that are visible to the source org. From
 * those records it keeps the entries whose goal account lies in the target table. It then resolves
 * the goal account numbers to enabled leaf account views of the target org that are valid on the
 * use date. The cache is a plain HashMap with no eviction and lives as long as the instance.
 */
package kd.fi.gl.synvoucher;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.DateUtils;

/**
 * 同步凭证时使用的科目缓存
 * 
 * @描述：按源核算主体、源科目表、目标核算主体、目标科目表和使用日期缓存源科目到目标科目视图的映射。
 * 
 */
public class AccountMapCache {

  /**
   * The key is the concatenated IDs plus the day string. The value maps source masterid to target
   * view id and may be empty.
   */
  private final Map<String, Map<Long, Long>> cache = new HashMap<>(4);

  /**
   * 得到目标科目视图缓存
   * 
   * @param srcOrgID
   *          源核算主体ID
   * @param srcAcctTableID
   *          源科目表ID
   * @param destOrgID
   *          目标核算主体ID
   * @param destAcctTableID
   *          目标科目表ID
   * @param useDate
   *          使用日期
   * @return 源科目masterid与目标科目视图id的映射
   */
  public Map<Long, Long> getAccountMap(long srcOrgID,
      long srcAcctTableID, long destOrgID, long destAcctTableID, Date useDate) {
    String useDateStr = DateUtils.formatString(useDate, "yyyy-MM-dd");
    // The key drops the time of day, so calls on the same day with different times reuse the map
    // built from the first call's useDate. For example, IDs 1, 2, 3 and 4 give "1234" followed by
    // the formatted day.
    String key = "" + srcOrgID + srcAcctTableID + destOrgID + destAcctTableID
        + useDateStr;

    if (cache.containsKey(key)) {// 已缓存则直接返回
      // A hit returns the same map instance that was cached, so a caller that changes it changes
      // what later calls receive.
      return cache.get(key);
    }

    Map<Long, Long> result = new HashMap<>(32);

    // When the source and target tables are the same, no lookup runs and an empty map is cached
    // and returned.
    if (srcAcctTableID != destAcctTableID) {
      // 构造科目映射表过滤器
      QFilter amFilter = BaseDataServiceHelper
          .getBaseDataFilter("bd_accountmapping", srcOrgID);
      QFilter srcFilter = new QFilter("srcacttable", "=", srcAcctTableID);
      QFilter typeFilter = new QFilter("mappingtype", "=", '0');// 按每科目映射
      // 查询科目映射表并获取源科目表映射目标科目表的科目映射表数据
      DynamicObject[] acMappings = BusinessDataServiceHelper.load(
          "bd_accountmapping",
          "id,goalacttable.id,mappinginfoentry.id,"
              + "mappinginfoentry.goalact,mappinginfoentry.goalact.id,"
              + "mappinginfoentry.goalact.number,mappinginfoentry.goalact.accounttable.id,"
              + "mappinginfoentry.srcact,mappinginfoentry.srcact.id,mappinginfoentry.srcact.masterid",
          new QFilter[] { amFilter, srcFilter, typeFilter, new QFilter("enable", "=", Boolean.TRUE) });

      for (DynamicObject dyo : acMappings) {
        DynamicObjectCollection destTables = dyo
            .getDynamicObjectCollection("goalacttable");
        boolean destTableExt = false;

        for (DynamicObject destTable : destTables) {
          // goalacttable is a multi-select, and a mapping record counts only if one of its
          // selected target tables is destAcctTableID.
          if (destTable.getLong("fbasedataid_id") == destAcctTableID) {
            destTableExt = true;
            break;
          }
        }

        if (destTableExt) {// 通过映射表找到对应目标科目表的映射数据才有效
          // 解析得到映射的前后科目编码的映射
          DynamicObjectCollection entries = dyo
              .getDynamicObjectCollection("mappinginfoentry");
          Map<Long, String> numMap = new HashMap<>(32);// 源科目masterid-目标科目编码

          for (DynamicObject entry : entries) {
            if (entry
                .getLong("goalact.accounttable.id") == destAcctTableID) {// 有效数据
              // A source masterid that appears twice keeps the last goal number read. Across
              // mapping records, later records overwrite earlier ones in result.
              numMap.put(entry.getLong("srcact.masterid"),
                  entry.getString("goalact.number"));
            }
          }

          // 用过滤器在指定核算组织下获取有效的目标科目视图的id
          QFilter[] filters = new QFilter[7];
          filters[0] = new QFilter("number", "in", numMap.values());
          filters[1] = new QFilter("accounttable", "=", destAcctTableID);
          filters[2] = new QFilter("enable", "=", Boolean.TRUE);
          filters[3] = new QFilter("isleaf", "=", Boolean.TRUE);
          filters[4] = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", destOrgID);
          filters[5] = new QFilter("startdate", "<=", useDate);
          filters[6] = new QFilter("enddate", ">=", useDate);
          Map<Object, DynamicObject> accountviews = BusinessDataServiceHelper
              .loadFromCache("bd_accountview", "id,number", filters);

          Map<String, Long> destAvs = new HashMap<>(16);

          for (DynamicObject destav : accountviews.values()) {
            destAvs.put(destav.getString("number"), destav.getLong("id"));
          }

          // 给源科目id与科目视图映射
          for (Map.Entry<Long, String> me : numMap.entrySet()) {
            // If no valid view matched the number, destAvs.get yields null, so the key is still
            // present with a null value.
            result.put(me.getKey(), destAvs.get(me.getValue()));
          }
        }
      }
    }

    cache.put(key, result);
    return result;
  }

}
