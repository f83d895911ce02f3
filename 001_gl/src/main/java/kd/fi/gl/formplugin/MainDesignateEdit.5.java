package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.dataset.TreeNode;

/**
 * Debit and credit entries share one layout: the prefix "debit" or "credit" picks the field
 * family, and any entry key other than "debitentry" is treated as credit.
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {

  private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

  /**
   *  获取当前行上方指定科目级次对应的科目编码
   * @param m dataModel
   * @param prefix 前缀
   * @param curIndex 当前行号
   * @param expectLevel 目标级次
   * @return 科目编码
   */
  private String getAcctNum(IDataModel m, String prefix, int curIndex, int expectLevel) {
    // Walks upward from the row just above curIndex and stops before row 0, so row 0 is never
    // examined; null comes back when no row above has the wanted levelre.
    for (int i = curIndex - 1; i > 0; i--) {
      int level = (int) m.getValue(prefix + "levelre", i);
      if (level == expectLevel) {
        String acctN = ((String) m.getValue(prefix + "account", i)).trim();
        // Account cells hold "number_name"; only the part before the first underscore is kept, so
        // "1002_Bank" gives "1002".
        String acctNum = acctN.split("_")[0];
        return acctNum;
      }
    }
    return null;
  }

  /**
   * 合并收缩
   *
   * @param entry
   *          分录值
   * @param curIndex
   *          当前行
   */
  private void fold(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    int level = (int) model.getValue(prefix + "level", curIndex);
    int count = (int) model.getValue(prefix + "count", curIndex);
    // Rows to remove are this row's count plus the counts of deeper expanded rows directly beneath
    // it.
    count += getDisplayCount(model, curIndex, entry, prefix, level);
    // Deletes from the bottom up so the indexes of rows still to be deleted do not shift; with
    // curIndex 5 and count 2, rows 7 then 6 go.
    for (int i = count + curIndex; i > curIndex; i--) {
      model.deleteEntryRow(entry, i);
    }
    // A zero count marks the row as collapsed.
    model.setValue(prefix + "count", 0, curIndex);
    model.updateCache();
  }

  /**
   * 获取当前行下显示的行数
   *
   * @param model
   *          模型
   * @param curIndex
   *          当前行
   * @param entry
   *          分录
   * @param prefix
   *          前缀
   * @param curLevel
   *          当前等级
   * @return 显示的行数
   */
  private int getDisplayCount(IDataModel model, int curIndex, String entry, String prefix, int curLevel) {
    int size = model.getEntryRowCount(entry);
    int num = 0;
    // Only the unbroken run of deeper-level rows right below counts; the first row at the same or
    // a higher level, or the end of the entry, stops the sum.
    for (int i = curIndex + 1; i < size; i++) {
      if (curLevel < (int) model.getValue(prefix + "level", i)) {
        num += (int) model.getValue(prefix + "count", i);
        continue;
      }
      break;
    }
    return num;
  }

  /**
   * 更新当前行至科目起始行之间各行的金额
   *
   * @param entry
   *          借或贷
   * @param curIndex
   *          当前行
   */
  private void updateAccountAmt(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    // Every row from curIndex up to the start row returned by getAcctIndexS, both included, is
    // recomputed, and each row runs its own query through buildCFItemData.
    int acctIndexS = getAcctIndexS(entry, curIndex, 0);
    // TODO 循环查库
    for (int i = curIndex; i >= acctIndexS; i--) {
      BigDecimal amt = BigDecimal.ZERO;
      Map<String, CashFlowDesignate> stringCashFlowDesignateMap = buildCFItemData(entry, i);
      for (Map.Entry<String, CashFlowDesignate> stringCashFlowDesignateEntry : stringCashFlowDesignateMap.entrySet()) {
        CashFlowDesignate value = stringCashFlowDesignateEntry.getValue();
        amt = amt.add(value.getAmt());
      }
      // The row amount is the sum over all of its items; an empty map sets zero.
      model.setValue(prefix + "amount", amt, i);
    }
  }

  /**
   * 根据不同的分录和当前行 展示相应的现金流量表的详细信息
   *
   * @param entry
   *          分录
   * @param curIndex
   *          当前行
   */
  private void showCashFlowItem(String entry, int curIndex) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    // 现金流量项目注意分先后，所以使用的是Map<String, CashFlowDesignate>
    Map<String, CashFlowDesignate> map = buildCFItemData(entry, curIndex);

    // "2" is the same type that buildCFItem stamps on each item it builds.
    updateModel(entry, prefix, model, curIndex, map, "2");
  }

  /**
   * 主表现金流量数据创建
   *
   * @param entry
   *          entry key value
   * @param curIndex
   *          当前行值
   * @return map 返回主表现金流创建数据
   */
  private Map<String, CashFlowDesignate> buildCFItemData(String entry, int curIndex) {
    // 主表现金流量类型:2
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String infoKey = (String) model.getValue(prefix + "info", curIndex);
    Set<Long> ids = getCacheVoucherIds(infoKey);
    FilterContext filterContext = getFilterContextFromPageCache();
    QFilter qfilter = filterContext.getqFilter();
    QFilter idQFilter = new QFilter("id", "in", ids);
    DataSet ds = null;
    String selectedFields =
        "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
    try {
      // Voucher ids cached for this row are combined with the page's main filter.
      idQFilter.and(qfilter);
      ds = getInitDataSet(idQFilter, selectedFields, false);
      // 过滤不需要生成现金流量项目的记录：已注销的且没有记录主表现金流量项目
      ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
      // 根据科目过滤某些分录
      String acct = (String) model.getValue(prefix + "account", curIndex);
      // The uncash row skips the account filter, so every remaining entry is counted.
      if (!getUncash().equals(acct)) {
        String acctnumber = ((String) model.getValue(prefix + "account", curIndex)).split("_")[0];
        acctnumber = acctnumber.trim();
        DataSet dataSet = getDataSetByNumber(acctnumber);
        Set<String> result = new HashSet<>();
        getLeafAccount(dataSet, result, "number");
        // This expression is applied only when leaf accounts are found; with none, no account
        // filter is added.
        String exp = "number=" + "'" + acctnumber + "'";
        if (result.size() > 0) {
          // Leaf numbers are quoted into an in-list, e.g. {"100201","100202"} gives number in (
          // '100201','100202' ).
          exp = "number in ( " + "\'" + String.join("\',\'", result) + "\'" + " ) ";
          ds = ds.filter(exp);
        }
      }

      if (entry.equals("debitentry")) {
        // 未指定主表现金流量项目时，借方取 贷-借，贷方取 借-贷
        ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
      } else {
        ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
      }
      map = buildCFItem(ds);

    } finally {
      // The data set is closed even when the query or grouping throws; buildCFItem has already
      // read every row by then.
      if (null != ds) {
        ds.close();
      }
    }
    return map;
  }

  /**
   * 获取辅助项的金额
   * 
   * @param ds
   *          数据集
   * @param assgrpField
   *          辅助项字段
   * @param assgrptype
   *          entrytype标志
   * @return 计算结果map<assgrp,cfItem>
   */
  private Map<String, CashFlowDesignate> buildAssgrpItem(DataSet ds, String assgrpField, String assgrptype) {

    // 辅助项类型：3
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    List<Long> assgrpId = new ArrayList<>(16);

    for (Row row : ds) {
      // 获取单条辅助项id
      String key = row.getLong(assgrpField) != 0L ? row.getString(assgrpField) : getNonassgrp();
      CashFlowDesignate cf = null;
      if (map.get(key) == null) {
        if (!getNonassgrp().equals(key)) {
          assgrpId.add(Long.valueOf(key));
        }
        // 第一个辅助项的现金流量项目金额：辅助项id的借方金额或贷方金额
        Set<Long> set = new HashSet<>(16);
        set.add(row.getLong("id"));
        cf = new CashFlowDesignate();
        map.put(key, cf);
        cf.setAmt(row.getBigDecimal("amt"));
        cf.setName(key);
        cf.setEntryIds(set);
      } else {
        cf = map.get(key);
        cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
        cf.getEntryIds().add(row.getLong("id"));
      }
    }
    // 更新名称
    DynamicObjectCollection col = QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter[] {new QFilter("id", "in", assgrpId)});
    Map<String, String> newName = new HashMap<>(col.size());
    for (DynamicObject obj : col) {
      StringBuilder itemsStr = new StringBuilder();
      JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
      for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
        QFilter q = new QFilter("flexfield", "=", entry.getKey());
        Map<Object, DynamicObject> asstacttypes =
            BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "number,valuetype,valuesource,assistanttype", new QFilter[] {q});
        if (asstacttypes.isEmpty()) {
          continue;
        } else if (asstacttypes.size() > 1) {
          // Two dimension types with the same flexfield stop the whole build with an error.
          throw new KDBizException(String.format("%1$s%2$s%3$s",
              ResManager.loadKDString("核算维度数据异常,flexfield = ", "MainDesignateEdit_14", "fi-gl-formplugin", new Object[0]), entry.getKey(),
              ResManager.loadKDString(" 重复", "MainDesignateEdit_15", "fi-gl-formplugin", new Object[0])));
        }
        DynamicObject asstacttype = asstacttypes.values().iterator().next();
        if ("1".equals(asstacttype.getString("valuetype")) || "3".equals(asstacttype.getString("valuetype"))) {
          String flexName = asstacttype.getString("name");
          String formid = asstacttype.getString("valuesource.id");
          // 自由核算项或者自有的基础资料类型
          if (formid == null) {
            // With no value source the stored value itself is printed after the dimension name.
            itemsStr.append(flexName).append(':').append(entry.getValue()).append(" \n");
          } else {
            DynamicObject valueDyn = BusinessDataServiceHelper.loadSingle(entry.getValue(), formid, "number,name");
            itemsStr.append(flexName).append(':').append(valueDyn.getString("name")).append(" \n");
          }
        }
        if ("2".equals(asstacttype.getString("valuetype"))) {
          DynamicObject assistantdata = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), "bos_assistantdata_detail", "number,name");
          itemsStr.append(asstacttype.getString("name")).append(':').append(assistantdata.getString("name")).append(" \n");
        }
        // Written after each dimension, so the last write holds every "name:value \n" line of the
        // group.
        newName.put(obj.getString("id"), itemsStr.toString());
      }
    }
    // 找到名称的辅助项类型为 assgrptype_辅助项id，其余为 assgrptype_0
    for (Map.Entry<String, CashFlowDesignate> c : map.entrySet()) {
      String key = c.getKey();
      CashFlowDesignate value = c.getValue();
      // Groups found in gl_assist get type assgrptype_id and a readable name; the non-assist
      // bucket and ids with no record get assgrptype_0 and keep their key as name.
      if (newName.get(key) != null) {
        value.setName(newName.get(key));
        value.setType(assgrptype + "_" + key);
      } else {
        value.setType(assgrptype + "_" + 0);
      }
    }
    return map;
  }

  /**
   * 获取主表现金流量项目的金额
   *
   * @param ds
   *          数据集
   * @return 计算结果map<cfitem编码_名称,cfItem>
   */
  private Map<String, CashFlowDesignate> buildCFItem(DataSet ds) {
    // 主表现金流量类型:2
    Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
    // Cash flow items are loaded once per call and looked up per row.
    Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
    for (Row row : ds) {
      Long maincfitemId = row.getLong("maincfitem");

      String key;
      if (maincfitemId != 0L) {
        // 键由现金流量项目的编码和名称组成
        DynamicObject cfItem = cfItemMap.get(maincfitemId);
        // A row pointing at an item absent from the loaded set aborts the build.
        if (cfItem == null) {
          throw new KDBizException("cfItem is null , maincfitemId: " + maincfitemId);
        }
        String maincfnumber = cfItem.getString("number");
        String maincfname = cfItem.getString("name");
        // Items are keyed by "number_name", so rows of items sharing both number and name merge
        // into one entry.
        key = maincfnumber + "_" + maincfname;
      } else {
        key = getUnhandle();
      }

      CashFlowDesignate cf = null;
      // LinkedHashMap keeps items in the order they first appear in the data set.
      if (map.get(key) == null) {
        // 第一个现金流量项目金额：本位币借方金额或者本位币贷方金额
        Set<Long> set = new HashSet<>(16);
        set.add(row.getLong("id"));
        cf = new CashFlowDesignate();
        map.put(key, cf);
        cf.setAmt(row.getBigDecimal("amt"));
        cf.setName(key);
        cf.setEntryIds(set);
        cf.setType("2");
      } else {
        cf = map.get(key);
        cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
        cf.getEntryIds().add(row.getLong("id"));
      }
    }
    return map;
  }


  /**
   * 根据不同的分录和当前行 展示相应的明细信息
   *
   * @param entry 分录
   */
  private void showAcct(String entry) {
    IDataModel model = getModel();
    int index = model.getEntryCurrentRowIndex(entry);
    showAcct(entry, index);
  }

  /**
   * 根据当前行展示相关数据 用于编辑态展开的方法
   *
   * @param entry
   *          分录
   * @param index
   *          当前行
   */
  private void showAcct(String entry, int index) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String cftype = (String) model.getValue(prefix + "cftype", index);
    Map<String, CashFlowDesignate> map = buildAcctCFitemData(entry, index);
    if (DebugTrace.enable()) {
      logger.info("[T_preset]buildAcctCFitemData_map.size:{}, map:{}", map.size(), map);
    }
    updateModel(entry, prefix, model, index, map, cftype);
  }

  /**
   * 明细科目现金流量数据创建
   * 
   * @param entry
   *          分录
   * @param index
   *          行索引
   * @return 计算结果
   */
  private Map<String, CashFlowDesignate> buildAcctCFitemData(String entry, int index) {
    String prefix = entry.equals("debitentry") ? "debit" : "credit";
    IDataModel model = getModel();
    String infoKey = (String) model.getValue(prefix + "info", index);
    String acct = (String) model.getValue(prefix + "account", index);
    Map<String, CashFlowDesignate> map = null;
    String cftype = (String) model.getValue(prefix + "cftype", index);
    int level = (int) model.getValue(prefix + "levelre", index);
    String type = (String) model.getValue(prefix + "type", index);
    FilterContext filterContext = getFilterContextFromPageCache();
    QFilter qfilter = filterContext.getqFilter();
    Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
    QFilter idQFilter = new QFilter("id", "in", cacheVoucherIds);
    // 将主条件+凭证id放入查询中过滤
    idQFilter.and(qfilter);

    logger.info("[T_preset]cacheVoucherIds.size: {}, buildAcctCFitemData_qfilter: {}", cacheVoucherIds.size(), filterToString(idQFilter));

    String selectFields =
        "id,mainstatus,entries.id entryid,entries.account account,entries.entrydc entrydc,entries.account.number number,entries.account.name name,entries.account.masterid,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
    // cftype "1" selects the cash-account path and is also passed to getInitDataSet.
    boolean isCashAccount = "1".equals(cftype.trim());
    DataSet ds = getInitDataSet(idQFilter, selectFields, isCashAccount);
    // 如果是现金科目，需要查出现金流量项目
    if ("1".equals(cftype.trim())) {
      // Rows are ordered by voucher id, then by the side's local amount descending, before
      // buildCashAcctMap reads them.
      String amtfield = prefix + "local  desc";
      ds = ds.orderBy(new String[] {"id", amtfield});
      map = buildCashAcctMap(ds, prefix);
      if (level > 1 && "1".equals(type)) {
        // TODO 判断map中是不是含有非当前明细节点的
        Set<String> leafAccount = new HashSet<>(8);
        getLeafAccount(getDataSetByNumber(acct.split("_")[0]), leafAccount, "id");
        map.entrySet().stream().filter(e -> leafAccount.contains(e));
      }
    }
    // 非现金科目，按主表现金流量项目和科目过滤
    else {
      if (!getUncash().equals(acct)) {
        acct = acct.trim();
        // The unhandled row keeps only entries with no main cash flow item.
        if (acct.equals(getUnhandle())) {
          ds = ds.filter("maincfitem = 0");
        } else if ("1".equals(type)) {
          int levelre = (int) model.getValue(prefix + "levelre", index);
          // At levelre 3 the entries are also limited to the cash flow item of the row found by
          // getCFItemeIndex.
          if (3 == levelre) {
            // 找到上方对应的现金流量项目行
            int cfItemeIndex = getCFItemeIndex(entry, index);
            String cfIteme = (String) model.getValue(prefix + "account", cfItemeIndex);
            if (cfIteme.equals(getUnhandle())) {
              ds = ds.filter("maincfitem = 0");
            } else {
              String maincfnumber = cfIteme.split("_")[0];
              String maincfIdExp = createMaincfIdExp(maincfnumber);
              ds = ds.filter(maincfIdExp);
            }
          }

          Set<String> result = new HashSet<>();
          getLeafAccount(getDataSetByNumber(acct.split("_")[0]), result, "number");
          if (result.size() > 0) {
            ds = ds.filter("number in ( " + "\'" + String.join("\',\'", result) + "\'" + " ) ");
          }
        } else if ("2".equals(type)) {
          // For a type "2" row the account cell holds the item's "number_name"; every item id with
          // that number is matched.
          String maincfnumber = acct.split("_")[0];
          String maincfIdExp = createMaincfIdExp(maincfnumber);
          ds = ds.filter(maincfIdExp);
        }
      }

      // 过滤不需要生成现金流量项目的记录：已注销的且没有记录主表现金流量项目
      ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
      if (prefix.equals("debit")) {
        // 未指定主表现金流量项目时，借方取 贷-借，贷方取 借-贷
        ds = ds.addField("case when maincfitem != 0 " + "then maincfamount else creditlocal - debitlocal end", "amt");
      } else {
        ds = ds.addField("case when maincfitem != 0 " + "then maincfamount else debitlocal - creditlocal end", "amt");
      }
      map = buildUnCashAcctMap(ds, prefix);
    }
    // "cftype" has no underscore, so computeCashFlowAccount rolls up to level 1.
    if ("2".equals(type)) {
      map = computeCashFlowAccount("cftype", map);
    } else {
      map = computeCashFlowAccount(acct, map);
    }
    return map;
  }

  /**
   * 根据现金流量项目编码查出其id，生成过滤表达式
   * @param maincfnumber 现金流项目number
   * @return maincfitem 的过滤表达式
   */
  private String createMaincfIdExp(String maincfnumber) {
    Set<Long> cfItemIdSet = getCFItemIdByNumber(maincfnumber);
    Set<String> cfItemIds = cfItemIdSet.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
    if (DebugTrace.enable()) {
      logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, cfItemIds: {}", maincfnumber, cfItemIds);
    }
    // An unknown number stops with an error instead of building an empty in-list.
    if (cfItemIds.size() == 0) {
      throw new KDBizException("cfItemIds is empty, maincfnumber: " + maincfnumber);
    }

    // For ids {11, 12} this gives " maincfitem in ( 11,12 ) "; id order follows the set and is not
    // fixed.
    String exp = " maincfitem in ( " + String.join(",", cfItemIds) + " ) ";
    if (DebugTrace.enable()) {
      logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, exp: {}", maincfnumber, exp);
    }
    return exp;
  }

  /**
   * 根据number拿到cfitem id
   * @param maincfnumber 现金流项目number
   * @return 编码相同的现金流量项目id
   */
  private Set<Long> getCFItemIdByNumber(String maincfnumber) {
    Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
    if (DebugTrace.enable()) {
      logger.info("[T_preset]getCFItemIdByNumber, maincfnumber: {}, exp: {}", maincfnumber, cfItemMap.size());
    }

    Set<Long> cfItemIds = new HashSet<>(1);

    // Several items may share a number; all of their ids are returned.
    for (DynamicObject cfItem : cfItemMap.values()) {
      String number = cfItem.getString("number");
      if (maincfnumber.equals(number)) {
        Long itemId = cfItem.getLong("id");
        cfItemIds.add(itemId);
      }
    }

    return cfItemIds;
  }

  private Map<String, CashFlowDesignate> computeCashFlowAccount(String acct, Map<String, CashFlowDesignate> map) {
    long computeCashFlowAccountStart = System.currentTimeMillis();

    Map<Object, TreeNode> accIdMap = getAccountMap();
    Map<String, CashFlowDesignate> newMap = new LinkedHashMap<>();
    String[] s = acct.split("_");

    // 计算出目标层级, 主要用于后续找parent层级
    int level = 0;
    // Map keys must parse as account ids. The target level is one below the level of the first
    // key's ancestor whose number equals the part before the underscore; for "1002_Bank" at level
    // 1, entries roll up to level 2.
    if (s.length != 1) {
      for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
        Long id = Long.valueOf(entry.getKey());
        TreeNode node = accIdMap.get(id);
        TreeNode nodeL = getNodeByLevel(node, s[0]);
        if (null == nodeL) {
          continue;
        }
        level = (int) nodeL.getPropValue("level") + 1;
        break;
      }
    } else {
      level = 1; // 默认层级为1
    }

    if (DebugTrace.enable()) {
      logger.info("[T_preset]print cashFlowDesignate map keySet: " + map.keySet());
    }

    for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
      Long id = Long.valueOf(entry.getKey());
      TreeNode node = accIdMap.get(id);
      // TODO 此方法会多次遍历, 可设置缓存记忆避免
      node = getNodeByLevel(node, level);
      if (node == null) {
        logger.info(String.format("getNodeByLevel() return null! node=%s,level=%s", node, level));
        continue;
      }
      CashFlowDesignate value = entry.getValue();
      // The item name is replaced by the ancestor's "number_name".
      String name = node.getPropValue("number") + "_" + node.getPropValue("name");
      value.setName(name);
      value.setLevel(((int) node.getPropValue("level")) + "");

      // Grouping by master id merges entries that roll up to the same account; the first value is
      // kept and the entry ids and amounts of later ones are added into it.
      String idKey = node.getMasterId() + "";
      newMap.compute(idKey, (k, v) -> {
        if (v == null) {
          return value;
        }
        Set<Long> entryIds = v.getEntryIds();
        entryIds.addAll(value.getEntryIds());
        v.setAmt(v.getAmt().add(value.getAmt()));
        return v;
      });
    }

    if (DebugTrace.enable()) {
      logger.info("[T_preset]print cashFlowDesignate newmap keySet: " + newMap.keySet());
    }

    long computeCashFlowAccountEnd = System.currentTimeMillis();
    logger.info("[T_preset]computeCashFlowAccount_cost: {} ms", computeCashFlowAccountEnd - computeCashFlowAccountStart);

    return newMap;
  }

  private TreeNode getNodeByLevel(TreeNode node, String acct) {
    String number = (String) node.getPropValue("number");
    // Matches on account number, checking the node itself before its parents; null when no
    // ancestor matches.
    if (number.equals(acct)) {
      return node;
    } else {
      if (null != node.getParent()) {
        return getNodeByLevel(node.getParent(), acct);
      } else {
        return null;
      }
    }
  }

  private TreeNode getNodeByLevel(TreeNode node, int level) {
    if (node == null) {
      return null;
    }
    int nodeLevel = (int) node.getPropValue("level");
    if (nodeLevel == level) {
      return node;
    } else if (nodeLevel > level) {
      return getNodeByLevel(node.getParent(), level);
    } else {
      return null;
    }
  }

  private TreeNode getParentNode(TreeNode node) {
    if (null != node.getParent()) {
      // Returns the root of the node's chain, or the node itself when it has no parent.
      return getParentNode(node.getParent());
    } else {
      return node;
    }
  }

  private String getTopAcct(Long acctId) {
    Map<Object, TreeNode> accIdMap = getAccountMap();
    TreeNode nodeCur = accIdMap.get(acctId);
    TreeNode node = getParentNode(nodeCur);
    // The number of the top-level account above acctId.
    return (String) node.getPropValue("number");
  }

}
