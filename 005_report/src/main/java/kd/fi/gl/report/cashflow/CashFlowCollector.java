/*
 * Accumulates cash-flow rows into in-memory summary schemas, then turns them into the finished
 * cash-flow report DataSet. Rows arrive through putData and collect. collectIt finds each row's
 * cash-flow item node in cfMasterIdMap. A type "1" item feeds the leaf schema, each ancestor
 * within the requested item level, and the total schema; any other type feeds the parent schema
 * from the node itself upward. finish reads everything accumulated so far, so it has to run after
 * all rows are collected. It merges leaf and parent data, joins item attributes from
 * gl_cashflowitem, adds subtotal rows, and appends closing rows built from the total schema and
 * from the account balances in accountSumSchema.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.GLUtil;

public class CashFlowCollector implements ICollector {
  private final static Log logger = LogFactory.getLog(CashFlowCollector.class);
  public static final String ORDER_S = "\u3001";

  /**
   * 现金流核算项目分组汇总模型
   */
  private final SumSchema sumSchema; // 汇总模型

  /**
   * 现金流量项目masterid，对应树节点
   */
  private final Map<Object, TreeNode> cfMasterIdMap;

  /**
   * 输出行元数据
   */
  private final RowMeta rowMeta;

  /**
   * 查询参数
   */
  private final CashFlowQueryParam qpRpt;

  /**
   * cfitem index
   */
  private int cfitemIndex;

  /**
   * assgrp index
   */
  private int assgrpIndex;

  /**
   * Names of common-assist fields; checkComassist looks each one up in rowMeta and tests the row's
   * value at that index.
   */
  private Set<String> comassists;

  /**
   * 现金流项目masterid,是否允许辅助核算
   */
  Map<Long, Boolean> masterIsassistMap;

  /*
   * 处理现金流量表的过程中出现的错误信息
   */
  private Map<String, String> errorMap = new HashMap<>();

  /**
   * Row layout used in finish() to turn the account schema's leaf data into the account balance
   * DataSet.
   */
  private RowMeta outPutAccountRowMeta;

  /**
   * 科目余额汇总模型
   */
  private final SumSchema accountSumSchema;

  /**
   * 科目树节点
   */
  private Map<Object, TreeNode> accIdMap;

  /**
   * The param must carry a CashFlowQueryParam, or the cast fails. Building the collector also runs
   * a gl_cashflowitem query to fill masterIsassistMap. The field indexes are resolved once here
   * and used for every incoming row.
   */
  public CashFlowCollector(CollectorParam param, RowMeta accRowMeta, SumSchema accountSumSchema, Set<String> comassistSet) {
    cfMasterIdMap = param.getAccMasterIdMap();
    this.rowMeta = param.getRowMeta();
    this.outPutAccountRowMeta = accRowMeta;
    this.accountSumSchema = accountSumSchema;
    this.sumSchema = param.getSumSchema();
    this.qpRpt = (CashFlowQueryParam) param.getParam();
    this.cfitemIndex = this.rowMeta.getFieldIndex("cfitem", false);
    this.assgrpIndex = this.rowMeta.getFieldIndex("assgrp", false);
    this.masterIsassistMap = getCashMasteridToIsassist(qpRpt.getPorg());
    this.comassists = comassistSet;
  }

  /**
   * Each source row is passed, together with this collector, to cashFlowOutPut; rows reach
   * collectIt only through collect.
   */
  public void putData(DataSet dataSource, OutPutFunction cashFlowOutPut) {
    for (Row row : dataSource) {
      cashFlowOutPut.output(row, this);
    }
  }

  @Override
  public void collect(Object[] data) {
    collectIt(data);
  }

  @Override
  public void addSelector(ISelector selector) {

  }

  /**
   * 处理collectIt输入行，直接遍历
   *
   * @param value 输入行
   */
  private void collectIt(Object[] value) {
    TreeNode treeNode;
    // The row's cfitem value is a cash-flow item master id, and the tree node is looked up by it.
    treeNode = cfMasterIdMap.get(value[cfitemIndex]); // 获取现金流量项目节点
    if (treeNode == null) {
      // An unknown master id stops the whole collection with a business exception. The log records
      // the ids that are known, or null when the map is empty.
      logger.error(
          String.format("现金流量数据异常!masterid=%s,keySet not exist=%s", value[cfitemIndex], CollectionUtils.isEmpty(cfMasterIdMap) ? null : cfMasterIdMap.keySet()));
      throw new KDBizException("cashflowitem masterid not exist: " + value[cfitemIndex]);
    }
    String type = (String) treeNode.getPropValue("type");
    // The node must carry a type property, because equals is called on it directly.
    if (type.equals("1")) { // type为1的项目，插入叶子及其所有父级项目
      outPutLeafData(value);// 插入叶子项目
      outPutParentData(value, treeNode);// 插入父级项目
      String direction = (String) treeNode.getPropValue("direction");
      // For direction "o" the total schema gets a negated clone of every sum column, while leaf
      // and parent outputs keep the row's own sign. For example, an outflow amount of 100 adds
      // -100 to the total. Cloning leaves value itself unchanged.
      if ("o".equals(direction)) {
        Object[] clone = value.clone();
        for (int sumIndex : sumSchema.getTotalDataSchema().getSumIndex()) {
          clone[sumIndex] = ((BigDecimal) clone[sumIndex]).negate();
        }
        sumSchema.getTotalDataSchema().outPutData(clone);
      } else {
        sumSchema.getTotalDataSchema().outPutData(value);
      }
    } else { // 其他类型从当前节点起插入父级数据
      // Rows of other types never reach the leaf or total schema. They go to the parent schema
      // under their own master id first, then under each ancestor's.
      outPutSuppData(value, treeNode);
    }
  }

  /**
   * 获取现金流量项目masterid对应是否启用辅助核算的map
   *
   * @param porgId 组织id
   * @return Class<Long> cashflowitem的masterid，Class<Boolean>cashflowitem是否启用辅助核算
   */
  private Map<Long, Boolean> getCashMasteridToIsassist(Long porgId) {
    // Only items visible to porgId under the base-data filter are loaded. An empty result gives an
    // empty map, and a repeated masterid keeps the last row's flag.
    Map<Long, Boolean> masterIsassistMap = new HashMap<Long, Boolean>(16);
    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", porgId);
    DynamicObjectCollection cashflowitems = QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist", new QFilter[] {baseDataFilter});
    if (cashflowitems == null || cashflowitems.size() == 0) {
      return masterIsassistMap;
    }
    for (DynamicObject dyn : cashflowitems) {
      masterIsassistMap.put(dyn.getLong("masterid"), dyn.getBoolean("isassist"));
    }
    return masterIsassistMap;
  }

  /**
   * 输出叶子现金流量项目数据及其维度汇总
   *
   * @param value 输入行
   */
  private void outPutLeafData(Object[] value) {
    // A leaf deeper than the queried item level is left out of the leaf and dimension schemas. Its
    // ancestors are still handled by outPutParentData.
    if (!filterCfitemLevel(value)) {
      return;
    }
    DataSchema leafDataSchema = sumSchema.getLeafDataSchema();
    leafDataSchema.outPutData(value, x -> {
      // With assist display on, the lambda returns true only if the row's assgrp is nonzero, the
      // item allows assist accounting, or a common-assist field is set. A missing map entry counts
      // as false. Here assgrp must be a non-null Long. With assist display off, it always returns
      // true.
      if (qpRpt.isShowAssist()) {
        Boolean hasAss = masterIsassistMap.get(value[cfitemIndex]);
        if (hasAss == null) {
          hasAss = Boolean.FALSE;
        }
        return ((Long) value[assgrpIndex] != 0L || hasAss || checkComassist(value));
      } else {
        return Boolean.TRUE;
      }
    }, true);

    // Every dimension schema above the leaf schema gets the same row through the getParent chain.
    outPutDimData(leafDataSchema.getParent(), value);
  }

  /**
   * 从当前节点起插入父级数据
   *
   * @param value 输入行
   */
  private void outPutSuppData(Object[] value, TreeNode treeNode) {
    outPutParentDataHelper(value, treeNode, treeNode);
  }


  /**
   * 插入父级项目
   *
   * @param value 输入值
   */
  private void outPutParentData(Object[] value, TreeNode treeNode) {
    // Starts at the parent because the node itself was already written to the leaf schema.
    outPutParentDataHelper(value, treeNode.getParent(), treeNode);
  }

  /**
   * 递归插入父级项目
   *
   * @param value      输入值
   * @param parentNode 父级项目节点
   * @param leafNode   叶子项目节点
   */
  private void outPutParentDataHelper(Object[] value, TreeNode parentNode, TreeNode leafNode) {
    // Recursion stops above the root, so its depth matches the item tree's depth.
    if (parentNode == null) {
      return;
    }
    // 父级项目层级是否满足条件
    if (filterCfitemLevel(parentNode)) {
      DataSchema parentDataSchema = sumSchema.getParentDataSchema();// 得到父级DataSchema 汇总器
      Object masterId = parentNode.getMasterId();
      // Each ancestor gets its own copy carrying its master id, so the caller's value is never
      // overwritten.
      Object[] parentValue = value.clone();
      parentValue[cfitemIndex] = masterId;
      // 方向是否相反，相反则取负值
      String leafDirect = (String) leafNode.getPropValue("direction");
      String parentDirect = (String) parentNode.getPropValue("direction");
      // The sign flips only when the leaf, not the immediate child, has direction "o" and this
      // ancestor's direction differs. For example, a leaf "o" with 50 under an ancestor "i" gives
      // -50, and under an ancestor "o" gives +50. When called from outPutSuppData the first node
      // is its own leaf, so it never flips.
      if ("o".equals(leafDirect) && !leafDirect.equals(parentDirect)) {
        // 重新赋值金额
        int[] sumIndex = parentDataSchema.getSumIndex();
        for (int index : sumIndex) {
          parentValue[index] = ((BigDecimal) parentValue[index]).negate();
        }
      }
      parentDataSchema.outPutData(parentValue);
      outPutDimData(parentDataSchema.getParent(), parentValue);
    }
    outPutParentDataHelper(value, parentNode.getParent(), leafNode);
  }

  /**
   * 输出维度信息汇总值
   */
  private void outPutDimData(DataSchema schema, Object[] value) {
    // Walks the schema's getParent chain and writes the row to each schema until null.
    if (schema == null) {
      return;
    }
    schema.outPutData(value);
    outPutDimData(schema.getParent(), value);
  }

  /**
   * 判断现金流量项目层级
   *
   * @param value 输入值
   * @return true 如果当前的值满足过滤条件
   */
  private boolean filterCfitemLevel(Object[] value) {
    // 当前现金流量层级
    TreeNode treeNode = cfMasterIdMap.get(value[cfitemIndex]);// 由输入行的value[cfitemIndex]得到所在树节点
    // Expects the node to exist, which collectIt has already checked, and expects level to be an
    // Integer.
    return (((Integer) treeNode.getPropValue("level")).intValue() <= qpRpt.getItemLevel());
  }

  /**
   * 判断节点层级是否不超过查询的项目级次
   *
   * @param node 项目节点
   * @return true 如果通过
   */
  private boolean filterCfitemLevel(TreeNode node) {
    return (((Integer) node.getPropValue("level")).intValue() <= qpRpt.getItemLevel());
  }

  /**
   * 输出collect内存累加值
   *
   * @return DataSet
   */
  @Override
  public DataSet finish() {

    logger.info("finish---create");

    // The account schema's leaf rows become the account balance DataSet used by getNetAmount.
    final Collection<Object[]> values = accountSumSchema.getLeafDataSchema().getData().values();

    // 科目余额表
    DataSet accBalance =
        Algo.create(this.getClass().getName()).createDataSet(values.iterator(), outPutAccountRowMeta);

    // 完成
    DataSet finish = finish(accBalance);
    logger.info("finish--end");
    long currency = qpRpt.getCurrency();
    // Adds a constant currencyid column, built from the query currency as a long literal
    // expression.
    finish = finish.addField(currency + "L ", "currencyid");
    return finish;
  }

  private DataSet finish(DataSet accountBalance) {
    logger.info("finish start--putAll");
    Map<GroupKey, Object[]> allData = new HashMap<>();
    // 合并叶子节点和父亲节点一起进行处理
    putAll(allData, sumSchema.getLeafDataSchema());
    putAll(allData, sumSchema.getParentDataSchema());
    logger.info("putAll allDataSize" + allData.size());
    List<Object[]> sort = sort(allData);
    // Rows enter the DataSet in ascending order of their group key's first id.
    DataSet leafDataSet = Algo.create(this.getClass().getName()).createDataSet(sort.iterator(), rowMeta);
    logger.info("addCashFlowInfo");
    // The right join keeps every item within the level limit, including items with no collected
    // data.
    leafDataSet = addCashFlowInfo(leafDataSet, false);

    if (qpRpt.isNoZeroAmount()) {
      // Rows of type 2 and 4 always survive. Other rows need a nonzero, non-null amount or
      // yearamount.
      leafDataSet = leafDataSet.filter("type='2' or type='4' or (amount!=0 and amount!=null) or (yearamount!=0 and yearamount!=null)");
    }

    logger.info("gainSecondLevelSet+gainFirstLevelSet");
    // Subtotal rows are taken from the non-leaf rows before clearData empties their amounts, so
    // the totals appear only on the derived rows.
    DataSet secondLevelSet = gainSecondLevelSet(leafDataSet);
    DataSet firstLevelSet = gainFirstLevelSet(leafDataSet);
    leafDataSet = clearData(leafDataSet).union(secondLevelSet).union(firstLevelSet);

    logger.info("getNetAmount");
    DataSet netAmount = getNetAmount(accountBalance);
    logger.info("orderBy");

    // Rows are ordered by type, then longnumber, then orgid and assgrp when those are shown. The
    // longnumber literals set in getNetAmount and in the subtotal rows fix where those rows land.
    return leafDataSet.union(netAmount).orderBy(getOrder());
  }

  // 非叶子节点的金额列清空
  private DataSet clearData(DataSet ds) {
    List<String> dataSetCols = GLUtil.getDataSetCols(ds);
    List<String> sel = new ArrayList<>();
    for (String col : dataSetCols) {
      if ("amount".equalsIgnoreCase(col) || "yearamount".equalsIgnoreCase(col)) {
        // Builds "case when isleaf = false then null else amount end as amount", and the same for
        // yearamount. Every other column passes through unchanged.
        String s = "case when isleaf = false then null else " + col + " end as " + col + "";
        sel.add(s);
      } else {
        sel.add(col);
      }
    }
    return ds.select(sel.toArray(new String[0]));
  }

  private DataSet getNetAmount(DataSet accountBalance) {
    // 获取全部数据
    DataSchema totalDataSchema = sumSchema.getTotalDataSchema();
    Map<GroupKey, Object[]> data = totalDataSchema.getData();
    // With no total data, one all-null row under an empty key is put into the schema's own map.
    // That way each closing-row select below still yields one row.
    if (data.size() == 0) {
      Object[] obj = new Object[rowMeta.getFieldCount()];
      data.put(new GroupKey(new Object[0]), obj);
    }
    DataSet total = Algo.create(this.getClass().getName()).createDataSet(data.values().iterator(), rowMeta);
    // 获取信息
    total = addCashFlowInfo(total, true);
    // 格式转换
    List<String> cols = GLUtil.getDataSetCols(total);
    List<String> sel = new ArrayList<>();
    for (String col : cols) {
      // Column names are lowercased only in this loop. The later loops compare with
      // equalsIgnoreCase instead.
      col = col.toLowerCase(Locale.ENGLISH);
      if ("longnumber".equals(col)) {
        sel.add("'\u3001' longnumber");
      } else if ("name".equals(col)) {
        // The localized text gets "'" as its first argument and "' NAME" as its second. The result
        // is a quoted string literal aliased as NAME.
        sel.add(String.format(ResManager.loadKDString("%1$s现金及现金等价物净增加额%2$s", "CashFlowCollector_0", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("level".equals(col)) {
        sel.add("1 LEVEL");
      } else if ("type".equals(col)) {
        sel.add("'2' TYPE");
      } else {
        if ("amount".equals(col) || "yearamount".equals(col)) {
          sel.add(col);
        } else {
          // Only amount and yearamount keep their totals; every other column becomes null.
          sel.add("null " + col);
        }
      }
    }
    DataSet netAmount = total.select(sel.toArray(new String[0]));
    // 现金及现金等价物的期初余额和期末余额
    DataSet beginSet = accountBalance.copy().filter("iscash=true or isbank=true or iscasheq=true");
    // sumDataSet collapses the filtered balances into a single summed row.
    DynamicObjectCollection accBalance = sumDataSet(beginSet);
    BigDecimal beginlocal = BigDecimal.ZERO;// 本期期初余额
    BigDecimal endlocal = BigDecimal.ZERO;// 本期期末余额
    BigDecimal yearlocal = BigDecimal.ZERO;// 本年累计数

    for (DynamicObject dyn : accBalance) {
      beginlocal = beginlocal.add(dyn.getBigDecimal("beginlocal"));
      endlocal = endlocal.add(dyn.getBigDecimal("endlocal"));
      yearlocal = yearlocal.add(dyn.getBigDecimal("yearlocal"));
    }
    // The yearamount of the begin row is endlocal minus yearlocal. For example, 800 minus 300
    // gives 500.
    yearlocal = endlocal.subtract(yearlocal);

    // 格式转换为期初现金及现金等价物余额
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.{' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s加：期初现金及现金等价物余额%2$s", "CashFlowCollector_1", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(beginlocal + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(yearlocal + " yearamount");
      } else if ("level".equalsIgnoreCase(col)) {
        sel.add("2 LEVEL");
      } else if ("type".equalsIgnoreCase(col)) {
        sel.add("'2' TYPE");
      } else {
        sel.add("null " + col);
      }
    }
    // Built from netAmount, so it has the same columns and one row per netAmount row.
    DataSet cashAllBegin = netAmount.select(sel.toArray(new String[0]));

    // 合计表
    DataSet cashAllEnd = netAmount.union(cashAllBegin).select(new String[] {"amount", "yearamount"}).groupBy(null).sum("amount").sum("yearamount").finish();
    // 期末现金及现金等价物，合计
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001\u3001' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s期末现金及现金等价物余额%2$s", "CashFlowCollector_2", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col) || "yearamount".equalsIgnoreCase(col)) {
        sel.add(col);
      } else if ("level".equalsIgnoreCase(col)) {
        sel.add("1 LEVEL");
      } else if ("type".equalsIgnoreCase(col)) {
        sel.add("'2' TYPE");
      } else {
        sel.add("null " + col);
      }
    }
    cashAllEnd = cashAllEnd.select(sel.toArray(new String[0]));
    // 现金层的期初余额和期末余额
    DataSet endSet = accountBalance.copy().filter("iscash=true or isbank=true");
    DynamicObjectCollection endBalance = sumDataSet(endSet);
    BigDecimal bdCashBegin = BigDecimal.ZERO;// 期初
    BigDecimal bdCashEnd = BigDecimal.ZERO;// 期末
    BigDecimal bdCashYear = BigDecimal.ZERO;// 本年累计数
    for (DynamicObject dyn : endBalance) {
      bdCashBegin = bdCashBegin.add(dyn.getBigDecimal("beginlocal"));
      bdCashEnd = bdCashEnd.add(dyn.getBigDecimal("endlocal"));
      bdCashYear = bdCashYear.add(dyn.getBigDecimal("yearlocal"));
    }
    // 现金的期末余额
    sel = new ArrayList<>();
    // When the query starts from the initial period, the begin balance is used instead of the end
    // balance. The choice applies to both amount and yearamount.
    BigDecimal bdCashAmount = qpRpt.isQueryFromInit() ? bdCashBegin : bdCashEnd;
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.{1' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s现金的期末余额%2$s", "CashFlowCollector_3", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(bdCashAmount + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(bdCashAmount + " yearamount");
      } else if ("level".equalsIgnoreCase(col)) {
        sel.add("2 LEVEL");
      } else if ("type".equalsIgnoreCase(col)) {
        sel.add("'4' TYPE");
      } else {
        // Columns not rebuilt here keep cashAllEnd's values, which are the literals and nulls set
        // just above.
        sel.add(col);
      }
    }
    DataSet cashEnd = cashAllEnd.select(sel.toArray(new String[0]));
    // 减：现金的期初余额
    sel = new ArrayList<>();
    // The year column of the cash begin row is the cash end balance minus the summed yearlocal.
    BigDecimal cashYear = bdCashEnd.subtract(bdCashYear);
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.{2' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s减：现金的期初余额%2$s", "CashFlowCollector_4", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(bdCashBegin + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(cashYear + " yearamount");
      } else {
        sel.add(col);
      }
    }
    // Selected from cashEnd, so it inherits that row's level 2 and type '4'.
    DataSet cashBegin = cashEnd.select(sel.toArray(new String[0]));
    // 现金等价物
    DataSet endEqSet = accountBalance.copy().filter("iscasheq=true");
    DynamicObjectCollection endEqBalance = sumDataSet(endEqSet);
    BigDecimal bdCashEQBegin = BigDecimal.ZERO;// 期初
    BigDecimal bdCashEQEnd = BigDecimal.ZERO;// 期末
    BigDecimal bdCashEQYear = BigDecimal.ZERO;// 本年累计数
    for (DynamicObject dyn : endEqBalance) {
      bdCashEQBegin = bdCashEQBegin.add(dyn.getBigDecimal("beginlocal"));
      bdCashEQEnd = bdCashEQEnd.add(dyn.getBigDecimal("endlocal"));
      bdCashEQYear = bdCashEQYear.add(dyn.getBigDecimal("yearlocal"));
    }
    // 现金等价物期末余额
    BigDecimal bdCashEQAmount = qpRpt.isQueryFromInit() ? bdCashEQBegin : bdCashEQEnd;
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.{3' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s加：现金等价物的期末余额%2$s", "CashFlowCollector_5", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(bdCashEQAmount + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(bdCashEQAmount + " yearamount");
      } else {
        sel.add(col);
      }
    }
    // Also selected from cashEnd, taking its level and type and replacing only longnumber, name
    // and the amounts.
    DataSet cashEQEnd = cashEnd.select(sel.toArray(new String[0]));
    // 减：现金等价物的期初余额
    BigDecimal cashEqYear = bdCashEQEnd.subtract(bdCashEQYear);
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.{4' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s减：现金等价物的期初余额%2$s", "CashFlowCollector_6", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(bdCashEQBegin + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(cashEqYear + " yearamount");
      } else {
        sel.add(col);
      }
    }
    DataSet cashEQBegin = cashEnd.select(sel.toArray(new String[0]));

    // 现金及现金等价物净变动
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s现金及现金等价物净变动情况：%2$s", "CashFlowCollector_7", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("level".equalsIgnoreCase(col)) {
        sel.add("1 LEVEL");
      } else if ("type".equalsIgnoreCase(col)) {
        sel.add("'4' TYPE");
      } else {
        sel.add("null " + col);
      }
    }
    // A heading row: amount and yearamount are null, with level 1 and type '4'.
    DataSet cashNet = cashEnd.select(sel.toArray(new String[0]));
    // 计算净额
    BigDecimal bdNetCash = bdCashEnd.subtract(bdCashBegin).add(bdCashEQEnd).subtract(bdCashEQBegin);
    BigDecimal bdNetCashYear = bdCashAmount.subtract(cashYear).add(bdCashEQAmount).subtract(cashEqYear);
    sel = new ArrayList<>();
    for (String col : cols) {
      if ("longnumber".equalsIgnoreCase(col)) {
        sel.add("'\u3001.\u3001' longnumber");
      } else if ("name".equalsIgnoreCase(col)) {
        sel.add(String.format(ResManager.loadKDString("%1$s现金及现金等价物净增加额%2$s", "CashFlowCollector_0", "fi-gl-report", new Object[0]), "'", "' NAME"));
      } else if ("amount".equalsIgnoreCase(col)) {
        sel.add(bdNetCash + " amount");
      } else if ("yearamount".equalsIgnoreCase(col)) {
        sel.add(bdNetCashYear + " yearamount");
      } else {
        sel.add(col);
      }
    }
    DataSet cashNetSum = cashEnd.select(sel.toArray(new String[0]));
    // 合并
    return netAmount.union(cashAllBegin).union(cashAllEnd).union(cashEnd).union(cashBegin).union(cashEQEnd).union(cashEQBegin).union(cashNet).union(cashNetSum);
  }

  private DynamicObjectCollection sumDataSet(DataSet ds) {
    // groupBy(null) sums the whole set into one row of beginlocal, endlocal and yearlocal.
    ds = ds.select(new String[] {"beginlocal", "endlocal", "yearlocal"}).groupBy(null).sum("beginlocal").sum("endlocal").sum("yearlocal").finish();
    return ORM.create().toPlainDynamicObjectCollection(ds);
  }

  private String[] getOrder() {
    List<String> orderList = new ArrayList<>();
    orderList.add("type");
    orderList.add("longnumber");
    if (qpRpt.isShowOrg()) {
      orderList.add("orgid");
    }
    if (qpRpt.isShowAssist()) {
      orderList.add("assgrp");
    }
    return orderList.toArray(new String[0]);
  }

  private DataSet gainFirstLevelSet(DataSet dataSet) {
    // Each non-leaf level 1 item of type '1' gets an extra level 2 row. Its name has the
    // CashFlowCollector_8 suffix, and its longnumber extends the source's, so under the longnumber
    // ordering it follows its source row.
    DataSet result = dataSet.filter("level = 1 and type = '1' and isleaf = false");
    List<String> sel = new ArrayList<>();
    for (String col : GLUtil.getDataSetCols(result)) {
      if ("name".equalsIgnoreCase(col)) {
        String s = String.format(ResManager.loadKDString("%1$s净额%2$s", "CashFlowCollector_8", "fi-gl-report", new Object[0]), "name + '", "' NAME");
        sel.add(s);
      } else if ("longnumber".equalsIgnoreCase(col)) {
        String s = "longnumber + '@\u3001' longnumber";
        sel.add(s);
      } else if ("level".equalsIgnoreCase(col)) {
        String s = "2 LEVEL";
        sel.add(s);
      } else {
        sel.add(col);
      }
    }
    return result.select(sel.toArray(new String[0]));
  }

  private DataSet gainSecondLevelSet(DataSet dataSet) {
    DataSet result = dataSet.filter("level <> 1 and isleaf = false");
    List<String> sel = new ArrayList<>();

    for (String col : GLUtil.getDataSetCols(result)) {
      if ("name".equalsIgnoreCase(col)) {
        // The two localized fragments form one expression: case type when '3' then the fixed
        // label, else name plus the CashFlowCollector_10 suffix.
        String s = String.format(ResManager.loadKDString("%1$s经营活动产生的现金流量净额%2$s", "CashFlowCollector_9", "fi-gl-report", new Object[0]), "case type when '3' then '", "' else name + '");
        s += String.format(ResManager.loadKDString("小计%s", "CashFlowCollector_10", "fi-gl-report", new Object[0]), "' end as NAME");
        sel.add(s);
      } else if ("longnumber".equalsIgnoreCase(col)) {
        String s = "longnumber + '@\u3001' longnumber";
        sel.add(s);
      } else {
        sel.add(col);
      }
    }
    result = result.select(sel.toArray(new String[0]));
    // Only type '1' rows and a single type '3' schedule item survive. top(1) takes whichever such
    // row comes first, and other types are dropped.
    DataSet type1 = result.filter("type = '1'");
    DataSet type3 = result.filter("type = '3' and isscheduleitem = true").top(1);
    result = type1.union(type3);
    return result;
  }

  private DataSet addCashFlowInfo(DataSet ds, boolean isTotal) {
    DataSet selAllAcctSet = getSelAllCashFlowSet();
    // The left join is used for the total rows, and the right join keeps all items for the detail
    // rows. Columns of ds come first, followed by the listed item attributes.
    JoinType joinType = isTotal ? JoinType.LEFT : JoinType.RIGHT;
    return ds.join(selAllAcctSet, joinType).on("cfitem", "masterid")
        .select(GLUtil.getDataSetCols(ds).toArray(new String[0]), new String[] {"cfitemid", "number", "name", "level", "isleaf", "type", "direction", "parent", "isprefit",
            "isscheduleitem", "longnumber"})
        .finish();
  }

  private DataSet getSelAllCashFlowSet() {
    long parentOrg = qpRpt.getPorg();
    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", parentOrg);
    // Uses the same level limit as filterCfitemLevel, so joined items match the collected levels.
    QFilter levelFilter = new QFilter("level", "<=", qpRpt.getItemLevel());
    return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".cfitem", "gl_cashflowitem",
        "id cfitemid,longnumber,number,name,level,isleaf,type,parent,direction,isdealactivity,isexchangerate,isprefit,masterid,isscheduleitem",
        new QFilter[] {baseDataFilter, levelFilter}, null);
  }

  private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
    if (dataSchema != null) {
      // The first occurrence of a key stores the schema's array as it is; later occurrences are
      // merged through sum.
      Map<GroupKey, Object[]> schemaData = dataSchema.getData();
      for (Map.Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
        data.compute(groupKeyEntry.getKey(), (k, v) -> {
          if (v == null) {
            return groupKeyEntry.getValue();
          }
          // 数据汇总
          return dataSchema.sum(v, groupKeyEntry.getValue());
        });
      }
      // Repeats for each schema up the getParent chain until null.
      putAll(data, dataSchema.getParent());
    }
  }

  private List<Object[]> sort(Map<GroupKey, Object[]> data) {
    return data.entrySet().stream().sorted((e1, e2) -> {
      Object[] k1 = e1.getKey().getIds();
      Object[] k2 = e2.getKey().getIds();
      // The first id of every group key must be an Integer; rows are ordered by it, smallest
      // first.
      return ((Integer) k1[0]).intValue() - ((Integer) k2[0]).intValue();
    }).map(Map.Entry::getValue).collect(Collectors.toList());
  }

  public Map<String, String> getErrorMap() {
    return errorMap;
  }

  public SumSchema getAccountSumSchema() {
    return accountSumSchema;
  }

  public RowMeta getOutPutAccountRowMeta() {
    return outPutAccountRowMeta;
  }

  public Map<Object, TreeNode> getAccIdMap() {
    return accIdMap;
  }

  public void setAccIdMap(Map<Object, TreeNode> accIdMap) {
    this.accIdMap = accIdMap;
  }

  private boolean checkComassist(Object[] value) {
    // Only used when common-assist display is on. A field counts when its index is inside the row
    // and its value is a nonzero Long.
    if (qpRpt.isShowComassist()) {
      for (String comassist : comassists) {
        int index = rowMeta.getFieldIndex(comassist, false);
        if (value.length > index && value[index] != null && (Long) value[index] != 0) {
          return true;
        }
      }
    }
    return false;
  }
}
