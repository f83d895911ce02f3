/*
 * Backs a report of exchange-adjustment rates and totals, taking it from filter setup through
 * rounding, drill-down and export. registerListener limits the account picker to accounts flagged
 * for currency change and routes hyperlink clicks to a sub-ledger report, the subsidiary ledger
 * with flex filters, or a voucher. afterCreateNewData fills the currency combo with every currency
 * plus an all-currency entry and hides the total area; beforeQuery shows it again. processRowData
 * rounds each row's two rates to the rate precision of its currency. afterQuery reads the revenue,
 * loss and total figures from the report cache under the current request id. preProcessExportData
 * appends them as three extra rows.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class AdjustVoucherRptFormPlugin extends AbstractReportFormPlugin {

  /**
   * Combo value meaning every currency; compared with the currency filter string, which otherwise
   * holds a currency id or "basecurrency".
   */
  private static final String ALL_CURRENCY = "allcurrency";

  private static final String CURRENCY = "currency";

  private static final String VOUCHER_NUMBER = "vouchernumber";

  private static final String ASSGRP_FIELD = "assgrp";

  /**
   * These keys name the model fields of the total area and also form the suffix of the cache keys
   * read in afterQuery.
   */
  private static final String TOTAL_REVENUE = "total_revenue";
  private static final String TOTAL_LOSS = "total_loss";
  private static final String TOTAL = "total";

  private static final String REPORTLISTAP = "reportlistap";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit account = getControl("account");
    account.addBeforeF7SelectListener(evt -> {
      ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
      // Only accounts whose ischangecurrency flag is "1" can be picked in the account filter.
      QFilter qf = new QFilter("ischangecurrency", "=", "1");
      param.getListFilterParameter().getQFilters().add(qf);
    });

    ReportList control = this.getControl(REPORTLISTAP);
    control.addHyperClickListener(evt -> {
      // The clicked row is found from the list's current entry row index, not from the click event
      // itself.
      int rowIndex = this.getModel().getEntryCurrentRowIndex(REPORTLISTAP);
      DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
      String name = evt.getFieldName();
      FilterInfo curinfo = this.getQueryParam().getFilter();
      DynamicObject acct = rowData.getDynamicObject("accountid");
      // Every clickable row must carry an accountid, because its masterid is read before the
      // column is checked.
      long masterid = acct.getLong("masterid");
      switch (name) {
        case "accountid":
          // 科目跳转过去的账户报表
          FilterItemInfo fi = (FilterItemInfo) curinfo.getFilterItem("account");
          // This writes into the live FilterInfo of the current query, so the account filter shown
          // on this form changes as well.
          fi.setValue(masterid);
          new NavToSubLedgerRpt.SLBuilder(this.getQueryParam(), this.getView()).accountId(masterid)
              .build().apply();
          break;
        // 核算项组合
        case ASSGRP_FIELD:
          DynamicObject item = rowData.getDynamicObject(ASSGRP_FIELD);
          FilterItemInfo fi2 = (FilterItemInfo) curinfo.getFilterItem("account");
          fi2.setValue(masterid);
          String value = item.getString("value");
          // The value is a JSON object from flex field key to item id; e.g. {"f1":100} becomes the
          // filter f1 in {100}.
          Map<String, Long> itemmap = (Map<String, Long>) JSONObject.parse(value);
          List<FilterItemInfo> flexfilters = new ArrayList<>(itemmap.size());

          for (Map.Entry<String, Long> itemkey : itemmap.entrySet()) {
            // The value goes through String.valueOf because fastjson parses small numbers as
            // Integer, so a direct Long cast could fail.
            Long id = Long.parseLong(String.valueOf(itemkey.getValue()));
            Set<Long> ids = new HashSet<>();
            ids.add(id);
            flexfilters.add(new FilterItemInfo(itemkey.getKey(), ids, "in"));
          }
          curinfo.setFlexFilterItems(flexfilters);
          // The subsidiary ledger gets no searchtype item; navToRpt adds it only for
          // gl_rpt_subledger.
          navToRpt(this.getQueryParam().getFilter(), "gl_rpt_subsidiaryledger");
          break;
        // 凭证编号跳转至凭证详情
        case VOUCHER_NUMBER:
          long vid = rowData.getLong("vid");
          // 无凭证 id 的行不跳转
          if (vid != 0) {
            navToVoucher(vid);
          }
          break;
        default:
          break;
      }
    });

  }

  private void navToRpt(FilterInfo curinfo, String formid) {
    ReportShowParameter report = new ReportShowParameter();
    report.setFormId(formid);
    report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    ReportQueryParam queryParam = new ReportQueryParam();
    // Only the sub-ledger form receives searchtype "1"; the item is added to the FilterInfo that
    // was passed in.
    if ("gl_rpt_subledger".equals(formid)) {
      curinfo.addFilterItem("searchtype", "1");
    }
    queryParam.setFilter(curinfo);
    report.setQueryParam(queryParam);
    this.getView().showForm(report);
  }

  private void navToVoucher(long vid) {
    VoucherUtil.hyperVoucher(vid, this.getView());
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    initCurrency();
    this.getView().setEnable(false, "accountlevel");
    this.getView().setVisible(false, "accountlevel");
    // 首次打开报表的时候，设置汇总区不可见
    setDisplayTotal(false);
  }

  @Override
  public void beforeQuery(ReportQueryParam queryParam) {
    super.beforeQuery(queryParam);
    // 查询报表前设置汇总区可见
    setDisplayTotal(true);
  }

  /*
   * 查询报表后从缓存读取汇总金额
   */
  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    // The cache keys are scoped by request id, e.g.
    // "AdjustVoucherRptFormPlugin_total_revenue_<requestId>", so each cached value must be a
    // numeric string or new BigDecimal throws.
    String id = RequestContext.get().getRequestId();
    String totalRevenue = new DistributeCache(CacheModule.report)
        .get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_" + TOTAL_REVENUE, id));
    getModel().setValue(TOTAL_REVENUE, new BigDecimal(totalRevenue));
    String totalLoss = new DistributeCache(CacheModule.report)
        .get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_" + TOTAL_LOSS, id));
    getModel().setValue(TOTAL_LOSS, new BigDecimal(totalLoss));
    String total = new DistributeCache(CacheModule.report)
        .get(String.format("%s_%s", "AdjustVoucherRptFormPlugin_" + TOTAL, id));
    getModel().setValue(TOTAL, new BigDecimal(total));
  }

  @Override
  public void processRowData(String gridPK, DynamicObjectCollection rowData,
      ReportQueryParam queryParam) {
    super.processRowData(gridPK, rowData, queryParam);

    /*
     * 核算组织、账簿类型、币别、截止日期
     */
    FilterInfo filterInfo = queryParam.getFilter();
    long orgId = filterInfo.getLong("org");
    long bookTypeId = filterInfo.getLong("booktype");
    String currency = filterInfo.getString("currency");
    long basecurrencyId = 0;
    long exchangeTableID = 0;
    // The end period must be set, because its end date is the date used to look up rate precision.
    DynamicObject endPeriodDyn = (DynamicObject) getModel().getValue("endperiod");
    Date endDate = endPeriodDyn.getDate("enddate");

    // Without a currency, org and book type, the base currency and the exchange table stay 0 and
    // precision is looked up against those zeros.
    if (currency != null && orgId != 0 && bookTypeId != 0) {
      AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
      basecurrencyId = bookInfo.getBaseCurrencyId();
      exchangeTableID = bookInfo.getExrateTableId();
    }
    // This map caches precision by currency id; id 0 and the base currency are preset to 1 so they
    // are never looked up.
    Map<Long, Integer> oIdToPMap = new HashMap<>();
    oIdToPMap.put(0L, 1);
    oIdToPMap.put(basecurrencyId, 1);

    // 为所有币别的时候，特殊处理
    boolean isAllCurrency = ALL_CURRENCY.equals(currency);
    if (isAllCurrency) {
      // 按每行的原币币别取汇率精度
      for (DynamicObject row : rowData) {
        long rowCurrencyId = row.getLong("forcur_id");
        if (oIdToPMap.get(rowCurrencyId) == null) {
          getPrecision(exchangeTableID, basecurrencyId, rowCurrencyId, endDate, oIdToPMap);
        }
        // If the map has no entry, rates keep 8 decimals.
        int precision =
            oIdToPMap.get(rowCurrencyId) == null ? 8 : oIdToPMap.get(rowCurrencyId).intValue();

        BigDecimal beforeRate = row.getBigDecimal("beforeadjustrate");
        // With HALF_UP at precision 4, 6.123456 becomes 6.1235.
        row.set("beforeadjustrate", beforeRate.setScale(precision, BigDecimal.ROUND_HALF_UP));
        row.set("adjustrate", row.getBigDecimal("adjustrate").setScale(precision,
            BigDecimal.ROUND_HALF_UP));
      }
    } else {
      // 不是所有币别
      long currencyId = basecurrencyId;
      // "basecurrency" resolves to the book's base currency; any other value must be a numeric id
      // or parseLong throws.
      if (!"basecurrency".equals(currency)) {
        currencyId = Long.parseLong(currency);
      }
      if (oIdToPMap.get(currencyId) == null) {
        getPrecision(exchangeTableID, basecurrencyId, currencyId, endDate, oIdToPMap);
      }
      int precision =
          oIdToPMap.get(currencyId) == null ? 8 : oIdToPMap.get(currencyId).intValue();
      for (DynamicObject row : rowData) {
        BigDecimal beforeRate = row.getBigDecimal("beforeadjustrate");
        row.set("beforeadjustrate", beforeRate.setScale(precision, BigDecimal.ROUND_HALF_UP));
        row.set("adjustrate", row.getBigDecimal("adjustrate").setScale(precision,
            BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  /**
   * Looks up the rate precision for one currency against the base currency on the end date and
   * stores it, so each currency is queried once per call of processRowData.
   */
  private void getPrecision(long exchangeTableID, long basecurrencyId, long currencyId,
      Date endDate, Map<Long, Integer> oIdToPMap) {
    int precision =
        GLUtil.getRatePrecision(exchangeTableID, currencyId, basecurrencyId, endDate);
    oIdToPMap.put(currencyId, precision);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // Only the first change in the set is checked, and clearing a field leaves the currency as it
    // is.
    Object value = e.getChangeSet()[0].getNewValue();
    if (value == null) {
      return;
    }
    if ("org".equals(propertyName) || "booktype".equals(propertyName)) {
      // Changing the org or the book type resets the currency filter to all currencies.
      getModel().setValue(CURRENCY, ALL_CURRENCY);
    }
  }

  private void initCurrency() {
    ComboEdit currency = (ComboEdit) this.getControl(CURRENCY);
    currency.setComboItems(getCurrencyItems()); // 所有币别已添加
    getModel().setValue(CURRENCY, ALL_CURRENCY);
  }

  private static LocaleString getALL_CURRENCY() {
    return new LocaleString(
        ResManager.loadKDString("所有币别", "AdjustVoucherRptFormPlugin_0", "fi-gl-formplugin"));
  }

  /**
   * Combo values are currency ids as strings, in query order, with the all-currency item last.
   */
  private List<ComboItem> getCurrencyItems() {
    List<ComboItem> currColl = new ArrayList<>();

    DynamicObjectCollection coll =
        QueryServiceHelper.query("bd_currency", "id, name", null);
    for (DynamicObject obj : coll) {
      ComboItem item = new ComboItem();
      item.setValue(obj.getString("id"));
      item.setCaption(new LocaleString(obj.getString("name")));
      currColl.add(item);
    }

    ComboItem allCur = new ComboItem();
    allCur.setValue(ALL_CURRENCY);
    allCur.setCaption(getALL_CURRENCY());
    currColl.add(allCur);
    return currColl;
  }


  @Override
  public void afterCreateColumn(CreateColumnEvent event) {
    super.afterCreateColumn(event);

    // 获取所有列
    List<AbstractReportColumn> columns = event.getColumns();
    for (AbstractReportColumn column : columns) {
      // 判断是否是通用列
      if (column instanceof ReportColumn) {
        ReportColumn col = (ReportColumn) column;
        String key = col.getFieldKey();
        // The foreign-currency column is shown only when the query filter asks for all currencies.
        if (key.equals("forcur")
            && ALL_CURRENCY.equals(this.getQueryParam().getFilter().getValue(CURRENCY))) {
          col.setHide(false);
        }

      }
    }
  }

  private void setDisplayTotal(boolean isDisplay) {
    this.getView().setVisible(isDisplay, new String[] {"totallap"});/* 汇总区 */
  }

  @Override
  public void preProcessExportData(List<AbstractReportColumn> exportColumns,
      DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
    super.preProcessExportData(exportColumns, data, numberFormatProvider);

    // An empty export gets no total rows.
    if (data.isEmpty()) {
      return;
    }
    String revenue = ResManager.loadKDString("收益合计：", "AdjustVoucherRptFormPlugin_1", "fi-gl-formplugin");
    String loss = ResManager.loadKDString("损失合计：", "AdjustVoucherRptFormPlugin_2", "fi-gl-formplugin");
    String total = ResManager.loadKDString("调汇金额合计：", "AdjustVoucherRptFormPlugin_3", "fi-gl-formplugin");

    // Each extra row puts its label in the name column and its amount, rounded HALF_UP to 4
    // decimals, in the voucher number column.
    DynamicObject row1 = new DynamicObject(data.getDynamicObjectType());
    DynamicObject row2 = new DynamicObject(data.getDynamicObjectType());
    DynamicObject row3 = new DynamicObject(data.getDynamicObjectType());
    row1.set("name", revenue); 
    row1.set(VOUCHER_NUMBER,
        ((BigDecimal) this.getModel().getValue(TOTAL_REVENUE)).setScale(4, RoundingMode.HALF_UP));
    row2.set("name", loss);
    row2.set(VOUCHER_NUMBER,
        ((BigDecimal) this.getModel().getValue(TOTAL_LOSS)).setScale(4, RoundingMode.HALF_UP));
    row3.set("name", total);
    row3.set(VOUCHER_NUMBER,
        ((BigDecimal) this.getModel().getValue(TOTAL)).setScale(4, RoundingMode.HALF_UP));
    data.add(row1);
    data.add(row2);
    data.add(row3);
  }
}
