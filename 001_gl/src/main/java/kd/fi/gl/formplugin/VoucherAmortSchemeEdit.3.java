package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

  /**
   * True except during rollBackValue.
   */
  private boolean isDataChanged = true;
  /**
   * Turns a fraction into a percentage.
   */
  private BigDecimal oneHundred = new BigDecimal(100);

  /**
   * 分录目标金额变化
   *
   * @param changeData
   */
  private void destAmountChange(ChangeData changeData) {
    // 当前选中行
    int rowIndex = changeData.getRowIndex();
    // 是否自定义摊销期间
    boolean isCustomAmortStyle = AmortStyle.isCustome((String) getModel().getValue("amortstyle"));
    IDataModel model = this.getModel();
    DynamicObjectCollection destEntryEntry = model.getEntryEntity("destaccounts");
    // 编辑最后一行时，清除分录本位币手动输入标志
    if (rowIndex + 1 == model.getEntryRowCount("destaccounts")) {
      this.putDestTypeCash(null);
    }

    // 获取选中行的分摊类型
    Object destTypeObj = model.getValue("desttype", rowIndex);
    String destTypeValue = VoucherAmortConstant.DestType.RATIO.getValue();
    // 如果是分摊类型比例或用户手动编辑本位币，则不重新分摊
    if (destTypeValue.equals(destTypeObj) || "true".equals(this.getDestTypeCash())) {
      return;
    }
    // 行变化后原币金额
    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
    // 本期摊销金额--》本位币
    BigDecimal amortAmtOnCurPeriod = getAmortAmtOnCurPeriod(isCustomAmortStyle);
    // 拿到汇率
    BigDecimal changedRowExchangeRatio = this.getRatio(rowIndex);
    // A row without a rate is treated as rate 1, so local equals original.
    if (null == changedRowExchangeRatio) {
      changedRowExchangeRatio = BigDecimal.ONE;
    }
    // 当前行原币
    BigDecimal changedRowOriAmt = newValue;
    // 当前行本位币
    BigDecimal changedRowLocalAmt =
        changedRowOriAmt.multiply(changedRowExchangeRatio).setScale(4, RoundingMode.HALF_UP);
    // Ratio is the row's local amount over this period's amortization amount, rounded to 4 places
    // and then scaled to a percentage, e.g. 250 / 1000 = 0.2500, times 100 gives 25.00, then
    // multiplied by getCof(). A zero period amount gives a zero ratio instead of a division error.
    BigDecimal changedRowRatio =
        amortAmtOnCurPeriod.compareTo(BigDecimal.ZERO) == 0
            ? BigDecimal.ZERO
            : changedRowLocalAmt
                .divide(amortAmtOnCurPeriod, 4, RoundingMode.HALF_UP)
                .multiply(this.oneHundred)
                .multiply(getCof());

    DynamicObject changedRow = (DynamicObject) destEntryEntry.get(rowIndex);
    // 各行本位币合计（当前行取新的本位币金额）
    BigDecimal transInAmountInTotal =
            destEntryEntry.stream()
                    .map(
                            transInRow -> {
                              // The entry row still holds its old destlocal at this point, so the
                              // edited row is matched by identity and the new local amount is used
                              // in its place.
                              if (changedRow == transInRow) {
                                return changedRowLocalAmt;
                              } else {
                                return transInRow.getBigDecimal("destlocal");
                              }
                            })
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

    // 初始化模式下赋值，不触发值变更事件
    model.beginInit();
    // 更新当前行的分摊比例
    model.setValue("destratio", changedRowRatio, rowIndex);
    model.setValue("destlocal", changedRowLocalAmt, rowIndex);
    model.endInit();

    getView().updateView("destratio", rowIndex);
    getView().updateView("destlocal", rowIndex);
  }

  /**
   * Without a custom style the header period amount is used. With a custom style it is the camount
   * of the first custom row whose isgenvoucher is "0". If no row qualifies, or there are none, it
   * returns zero.
   */
  private BigDecimal getAmortAmtOnCurPeriod(boolean isCustomAmortStyle) {
    if (!isCustomAmortStyle) {
      return (BigDecimal) getModel().getValue("periodamortamount");
    }

    // 自定义摊销期间
    for (DynamicObject row : getModel().getEntryEntity("custompolicies")) {
      if (row.getString("isgenvoucher").equals("0")) {
        return row.getBigDecimal("camount");
      }
    }
    return BigDecimal.ZERO;
  }

  /**
   * 计划类型显示等值处理
   *
   * @param index
   * @param clearAmt
   */
  private void plantype(int index, boolean clearAmt) {
    if (clearAmt) {
      getModel().setValue("planamount", BigDecimal.ZERO, index);
    }
    boolean isEnable = false;
    PlanType value = getPlanType(index);
    switch (value) {
      case FIXED:
        isEnable = true;
        getView().setEnable(java.lang.Boolean.TRUE, index, new String[] {"rate"});
        break;
      case ENDLOCAL:
        getBalanceAmount(index);
        getView().setEnable(java.lang.Boolean.FALSE, index, new String[] {"rate"});
        break;
      case VOUCHER:
        Object account = getModel().getValue("targetaccount", index);
        if (null != account) {
          showVoucherList(index);
        }
        getView().setEnable(java.lang.Boolean.FALSE, index, new String[] {"rate"});
        break;
    }

    targetAmountEnable(isEnable, index);
  }

  private void targetAmountEnable(boolean value, int index) {
    getView().setEnable(java.lang.Boolean.valueOf(value), index, new String[] {"planamount"});
  }

  /**
   * 取末本位额
   *
   * @param index
   */
  private void getBalanceAmount(int index) {
    //初始时移除明细分录数据
    removeDetailEntry(index);
    //取当前分录数据
    IDataModel model = this.getModel();

    DynamicObject dyAccount = (DynamicObject) model.getValue("targetaccount", index);
    // Without a target account the details stay cleared and the amounts are left untouched.
    if (dyAccount == null) {
      return;
    }

    //获取启用的辅助核算键
    List<String> comAssistFieldKeyList =
            this.getComAssistFieldKeys().stream().filter(key -> !key.endsWith("dest")).collect(Collectors.toList());
    HashMap<String, String> fieldKeyToFilterPropertyMap = new HashMap<>(8);
    for (String fieldKey : comAssistFieldKeyList) {
      fieldKeyToFilterPropertyMap.put(fieldKey, this.getComAssistKeyByFieldKey(fieldKey));
    }

    List<QFilter> comAssistFilters = this.getComAssistFilters(fieldKeyToFilterPropertyMap, index);
    QueryParam param = this.getQueryParam(dyAccount.getLong("id"), (Long) this.getModel().getValue("targetcurrency_id", index));

    GlFormUtil.getAssgrpsByRowid((String)model.getValue("targetrowid", index), this.getPageCache()).ifPresent(param::setAssGrpIds);
    param.getCustomFilter().addAll(comAssistFilters);

    Long orgIds = (Long) model.getValue("org_id");
    Long bookTypeId = (Long) model.getValue("accountbooks_id");
    long accountTableId = getAccountTableId(orgIds, bookTypeId);
    // Begin and end are the same period, so only the current period's closing balance is read.
    long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgIds, bookTypeId);
    Long endPeriodId = beginPeriodId;
    String plandirection = model.getValue("plandirection", index).toString();
    StringBuilder selector = new StringBuilder("account,assgrp,endfor,endlocal");
    // One extra balance column is selected for each detailcomassist field on the entity, numbered
    // from 1.
    long comAssistCount =
            model.getDataEntityType().getAllFields().keySet().stream().filter(k -> k.startsWith("detailcomassist")).count();
    for (int i = 1; i <= comAssistCount; i++) {
      selector.append(",").append(CommonAssistUtil.getComassistField(i));
    }

    try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance(
                    selector.toString(),
                    new Long[]{orgIds},
                    bookTypeId,
                    accountTableId,
                    beginPeriodId,
                    endPeriodId,
                    param)) {
      Iterator<Row> irow = dt.iterator();
      BigDecimal totalOri = BigDecimal.ZERO;
      BigDecimal totalLoc = BigDecimal.ZERO;
      if (irow.hasNext()) {
        while (irow.hasNext()) {
          Row next = irow.next();
          BigDecimal endfor = next.getBigDecimal("endfor");
          BigDecimal endlocal = next.getBigDecimal("endlocal");
          // Direction "1" flips the sign of both amounts before they are stored and summed.
          if (StringUtils.equals("1", plandirection)) {
            endfor = endfor.negate();
            endlocal = endlocal.negate();
          }
          Map<Integer, Long> comAssistMap = new HashMap<>(8);
          for (int i = 1; i <= comAssistCount; i++) {
            comAssistMap.put(i, next.getLong(CommonAssistUtil.getComassistField(i)));
          }
          createDetailEntry(index, next.getLong("account"), next.getLong("assgrp"), endfor, endlocal, comAssistMap);
          totalOri = totalOri.add(endfor);
          totalLoc = totalLoc.add(endlocal);
        }
        model.setValue("planamount", totalOri, index);
        model.setValue("targetlocal", totalLoc, index);
        // Rate is local over original to 4 places, e.g. 1300 / 200 = 6.5000. It is null when the
        // original total is zero.
        BigDecimal rate = totalOri.compareTo(BigDecimal.ZERO) == 0 ? null : totalLoc.divide(totalOri, 4, RoundingMode.HALF_UP);
        model.setValue("rate", rate, index);
      }else{
        // The tip is shown at most once per thread, so a batch of rows with no balance raises a
        // single notification.
        Object showTip = ThreadCache.get("getBalanceAmount_showTip");
        if(null == showTip){
          getView().showTipNotification(ResManager.loadKDString("该维度组合下没有期末余额，请重新选择。", "VoucherAmortSchemeEdit_72", "fi-gl-formplugin"));
          ThreadCache.put("getBalanceAmount_showTip", "true");
        }
        model.setValue("planamount", BigDecimal.ZERO, index);
        model.setValue("targetlocal", BigDecimal.ZERO, index);
      }
    }
  }

  /**
   * 根据组织和账簿类型id查询科目表
   *
   * @param orgId       组织id
   * @param bookTypeId  账簿类型id
   * @return accounttableId  科目表id
   */
  private long getAccountTableId(long orgId, long bookTypeId) {
    QFilter orgFilter = new QFilter("org.id", "=", orgId);
    QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
    long accounttableId = 0;

    try (DataSet set =
        QueryServiceHelper.queryDataSet(
            "BalanceService",
            "gl_accountbook",
            "accounttable.id accounttableId",
            new QFilter[] {orgFilter, bookFilter},
            null)) {
      Iterator<Row> it = set.iterator();
      if (it.hasNext()) {
        Row row = it.next();
        accounttableId = row.getLong("accounttableId");
      }
    }
    return accounttableId;
  }

  /**
   * Opens a multi-select voucher list limited to the account's masterid, the org, the book type
   * and the row's dimensions, excluding bill statuses A and D. The result comes back through the
   * "plantype" close callback. The account must be non-null, and the caller checks this.
   */
  private void showVoucherList(int index) {
    DynamicObject dyObj = (DynamicObject) getModel().getValue("targetaccount", index);
    Long masterId = dyObj.getLong("masterid");
    ListShowParameter list =
        ShowFormHelper.createShowListForm("gl_voucherlistf7", true, 2, true);

    //增加对维度的过滤
    QFBuilder qfBuilder = new QFBuilder();
    qfBuilder
        .add("entries.account.masterid", "=", masterId)
        .add("org", "=", getModel().getValue("org_id"))
        .add("booktype", "=", getModel().getValue("accountbooks_id"))
        .add("billstatus", "not in", Arrays.asList("A", "D"));

    GlFormUtil.getAssgrpsByRowid((String)getModel().getValue("targetrowid", index), this.getPageCache()).ifPresent(ids -> qfBuilder.add("entries.assgrp.id", "in", ids));

    //获取启用的维度
    List<String> comAssistFieldKeyList =
            this.getComAssistFieldKeys().stream().filter(key -> !key.endsWith("dest")).collect(Collectors.toList());
    HashMap<String, String> fieldKeyToFilterPropertyMap = new HashMap<>(8);
    for (String fieldKey : comAssistFieldKeyList) {
      fieldKeyToFilterPropertyMap.put(fieldKey, "entries." + this.getComAssistKeyByFieldKey(fieldKey));
    }

    List<QFilter> comAssistFilters = this.getComAssistFilters(fieldKeyToFilterPropertyMap, index);
    list.getListFilterParameter().getQFilters().addAll(comAssistFilters);

    list.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
    list.setCloseCallBack(new CloseCallBack(this, "plantype"));
    getView().showForm(list);
  }

  /** 计划期间字段变化处理 */
  private void dateRangeChangeEvent(String fieldKey, ChangeData changeData) {
    Date dateBegin = (Date) getModel().getValue("begindate");
    Date dateEnd = (Date) getModel().getValue("enddate");
    AccountBookInfo bookInfo = getBookByOrg();
    if (dateBegin == null || dateEnd == null || bookInfo == null) {
      return;
    }

    Object amortStatus = getModel().getValue("status");
    DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
    if (startPeriod == null) {
      this.rollBackValue(
          "begindate",
          null,
          ResManager.loadKDString("请先选择开始期间", "VoucherAmortSchemeEdit_4", "fi-gl-formplugin"));
      return;
    }

    DynamicObjectCollection policies = this.getModel().getDataEntity(true).getDynamicObjectCollection("policies");
    Date lastEndDate = null;
    // lastEndDate comes from the period PeriodUtil returns for the start period and the number of
    // policy rows. It stays null when there are no policies, which disables the end-date check
    // below.
    if (CollectionUtils.isNotEmpty(policies)) {
      DynamicObject row = PeriodUtil.getFuturePeriod(startPeriod.getLong("id"), policies.size(), false);
      if (row == null) {
        this.rollBackValue(
            fieldKey,
            changeData.getOldValue(),
            ResManager.loadKDString("期间数据存在错误，请联系管理员。", "VoucherAmortSchemeEdit_83", "fi-gl-formplugin"));
        return;
      }

      lastEndDate = row.getDate("enddate");
    }

    switch (fieldKey) {
      case "begindate":
        Date newValue = (Date) changeData.getNewValue();
        Date maxDate = startPeriod.getDate("enddate");
        if (newValue != null && maxDate != null && newValue.compareTo(maxDate) > 0) {
          this.rollBackValue(
              fieldKey,
              changeData.getOldValue(),
              ResManager.loadKDString(
                  "开始日期不能大于开始期间的结束日期",
                  "VoucherAmortSchemeEdit_5",
                  "fi-gl-formplugin"));
          return;
        }
        if ("2".equals(amortStatus)) {
          this.rollBackValue(
              fieldKey,
              changeData.getOldValue(),
              ResManager.loadKDString("进行中的方案不允许修改开始日期。", "VoucherAmortSchemeEdit_81", "fi-gl-formplugin"));
          return;
        }
        break;
      case "enddate":
        // 进行中的方案，结束日期不能小于或等于已摊销期间最大的结束日期
        if ("2".equals(amortStatus)) {
          Date newDate = (Date) changeData.getNewValue();
          if (newDate != null && lastEndDate != null && newDate.compareTo(lastEndDate) <= 0) {
            this.rollBackValue(
                fieldKey,
                changeData.getOldValue(),
                ResManager.loadKDString(
                    "结束日期不能小于或等于已摊销最大期间的结束日期。",
                    "VoucherAmortSchemeEdit_82",
                    "fi-gl-formplugin"));
            return;
          }
        }
        break;
    }

    // Used only to print the year of the end date in the tip.
    SimpleDateFormat format = new SimpleDateFormat("yyyy");
    DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
    if (endPeriod == null) {
      getView()
          .showTipNotification(
              String.format(
                  ResManager.loadKDString(
                      "请前往基础资料定义%s年的会计期间",
                      "VoucherAmortSchemeEdit_7",
                      "fi-gl-formplugin"),
                  format.format(dateEnd)));
      return;
    }
    Long startPeriodId = startPeriod.getLong("id");
    Long endPeriodId = endPeriod.getLong("id");

    // Within one period, planperiod is the covered share of that period, e.g. 10 days of a 31-day
    // period gives about 0.3226.
    if (startPeriodId.equals(endPeriodId)) {
      long totalDays = this.diffDays(startPeriod.getDate("begindate"), startPeriod.getDate("enddate"));
      long rangeDays = this.diffDays(dateBegin, dateEnd);
      Double totalPeriod = totalDays == 0 ? 0 : Double.parseDouble(String.valueOf(rangeDays)) / Double.parseDouble(String.valueOf(totalDays));
      getModel().setValue("planperiod", totalPeriod);
    } else {
      List<Long> periodIds = VoucherAmortSchemeUtils.getPeriodIds(startPeriodId, endPeriodId);
      // 开始结束期间为不同的两个期间
      long beginTotalDays = this.diffDays(startPeriod.getDate("begindate"),startPeriod.getDate("enddate"));
      long beginRangeDays = this.diffDays(dateBegin, startPeriod.getDate("enddate"));

      Double beginTotalPeriod = beginTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(beginRangeDays)) / Double.parseDouble(String.valueOf(beginTotalDays));
      long endTotalDays = this.diffDays(endPeriod.getDate("begindate"), endPeriod.getDate("enddate"));
      long endRangeDays = this.diffDays(endPeriod.getDate("begindate"), dateEnd);
      Double endTotalPeriod = endTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(endRangeDays)) / Double.parseDouble(String.valueOf(endTotalDays));

      // The partial first period, plus the partial last period, plus periodIds.size() - 2 whole
      // periods, minus amortperiod. For example, 16/31 + 14/31 + 1 ≈ 1.9677, before amortperiod is
      // subtracted.
      BigDecimal result = BigDecimal.valueOf(beginTotalPeriod + endTotalPeriod + (periodIds.size() - 2)).subtract((BigDecimal)getModel().getValue("amortperiod"));
      getModel().setValue("planperiod", result);
    }
  }
  /**
   * Counts both end days: the same date gives 1, and the 1st to the 31st gives 31. Partial days
   * are truncated.
   */
  private long diffDays(Date dtBegin, Date dtEnd) {
    // 将相差的毫秒数转换成天数,向下取整,含首尾两天
    return (dtEnd.getTime() - dtBegin.getTime()) / 1000 / 3600 / 24 + 1;
  }

  /**
   * 日期验证错误，值回滚
   *
   * @param key
   * @param value
   * @param message
   */
  private void rollBackValue(String key, Object value, String message) {
    getView().showTipNotification(message);
    isDataChanged = false;
    getModel().setValue(key, value);
    isDataChanged = true;
  }

  /**
   * Sets one entry field without raising change events, then refreshes it on the view.
   */
  private void initModelValue(String key, Object value, int index) {
    getModel().beginInit();
    getModel().setValue(key, value, index);
    getModel().endInit();
    getView().updateView(key, index);
  }
}
