/*
 * Drives a voucher list for assigning cash flow items to voucher entries. setFilter builds the
 * query from the filter panel, from custom parameters passed in by the opening form (voucher ids,
 * a cash flow item number, common assist values, assist group ids), and from the
 * mainstatus/suppstatus selections that changeCashFlowQF rewrites; it then adds a period id
 * condition derived from the booked date, org and book type filters. Page cache keys link the
 * steps: FLAG_FIRST_COUNT is written on the first search click and ends the use of the caller's
 * parameters, while firstView and firstQueryFormOther steer which book types filterContainerInit
 * offers. The toolbar button checks that one editable voucher is selected, takes a modify mutex on
 * it, opens the cash flow edit form as a modal and refreshes the list when that form returns true.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.CommonAssistListPlugin;
import kd.fi.gl.formplugin.voucher.VoucherList;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;

import org.apache.commons.lang3.ObjectUtils;

public class CashFlowItemList extends CommonAssistListPlugin {
  /**
   * Serves as the toolbar item key registered for clicks and as the close callback action id,
   * which lets closedCallBack recognise the return from the cash flow form.
   */
  public static final String BTN_SET_CASH_FLOW = "barsetcashflow";
  public static final String FORM_ID_CASH_FLOW = "gl_voucher_cashflowedit";
  /**
   * Status values that changeCashFlowQF builds its filter from. Each call resets it first, so
   * nothing carries over between setFilter calls.
   */
  private String[] value = {"0", "a"};
  /**
   * Page cache key that is absent until the first search click. While it is absent, setFilter
   * keeps applying the filters that came in as custom parameters.
   */
  private static final String FLAG_FIRST_COUNT = "flag_first_count";

    private static final Log logger = LogFactory.getLog(CashFlowItemList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows are fetched through VoucherListDataProvider bound to this view instead of the
        // default provider.
        args.setListDataProvider(new VoucherListDataProvider(this.getView()));
    }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    FilterContainer filterContainer = this.getControl("filtercontainerap");
    // Any filter F7 field starting with "org." is limited to the accounting orgs the user may view
    // on gl_voucher.
    filterContainer.addBeforeF7SelectListener(e1 -> {
      String field = e1.getFieldName();
      if (field.startsWith("org.")) {
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        e1.getQfilters().add(new QFilter("id", "in", pkSet));
      }
    });
    // Without this registration itemClick would not receive the cash flow button.
    this.addItemClickListeners(BTN_SET_CASH_FLOW);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    if (StringUtils.equalsIgnoreCase(evt.getItemKey(), BTN_SET_CASH_FLOW)) {
      // canShowCashFlowModal shows its own tip before returning false, so no message is needed
      // here.
      if (!canShowCashFlowModal()) {
        return;
      }

        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Only the first row is used; canShowCashFlowModal has already required every selected row
        // to belong to one voucher.
        Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
        // 单据操作互斥
        StringBuilder msg = new StringBuilder(16);
        // The "modify" mutex is taken before the form opens, so two users cannot edit the same
        // voucher's cash flow at once; on failure msg holds the reason that is shown.
        boolean release = MutexHelper.require("gl_voucher", voucherId, "modify", msg);
        if (release) {
            showCashFlowModal();
        } else {
            this.getView().showErrorNotification(msg.toString());
        }
    }
  }

  @Override
  public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    // On the first load from a designation source, the caller's voucher ids replace every filter
    // built so far.
    if (isCashHyperAndFirst()) {
      Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
      if (map != null && map.size() > 0) {
        // Clearing drops the panel and parent filters, so the list shows exactly the passed
        // vouchers. Example: ids [101,102], num "1001", type "main" gives id in (101,102) and
        // entries.maincfitem in the ids of items numbered 1001.
        e.getQFilters().clear();
        String num = (String) map.get("num");
        JSONArray voucherIds = (JSONArray) map.get("ids");
        String type = (String) map.get("type");
        e.getQFilters().add(new QFilter("id", "in", voucherIds));
        if (StringUtils.isNotEmpty(num)) {
          List<Long> itemIds = getCashflowItemIdByNumber(num);
          // A type other than "main" or "supp" adds no item condition and leaves only the id
          // filter.
          if (type.equals("main")) {
            e.getQFilters().add(new QFilter("entries.maincfitem", "in", itemIds));
          } else if (type.equals("supp")) {
            e.getQFilters().add(new QFilter("entries.suppcfitem", "in", itemIds));
          }
        }
      }
    } else {
      // Outside that first designated load, only vouchers whose billstatus is B or C are listed.
      QFilter qFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        e.getQFilters().add(qFilter);
    }
    String cfitemnumber = (String) getView().getFormShowParameter().getCustomParam("cfitemnumber");
    // Once setFilterFromCashFlowFormRpt has run it writes caniremovecustomparam, so from then on
    // only the absence of FLAG_FIRST_COUNT keeps the report's filters in force until the user
    // searches.
    if (StringUtils.isNotEmpty(cfitemnumber) && (getPageCache().get("caniremovecustomparam") == null || getPageCache().get(FLAG_FIRST_COUNT) == null)) {
      this.setFilterFromCashFlowFormRpt(e);
    }

    // 修改设置现金流量时, 对分录过滤进行处理
    QFilter cashQF = changeCashFlowQF(e);
    //分录是否指定了现金流量项目
    e.getQFilters().add(cashQF);

    //增加会计期间条件(如果有必要)
    addPeriodIdFilterIfPossible(e);

    // 排除来源类型为1的凭证
      QFilter sourcetypeQF = new QFilter("sourcetype", "!=", "1");
      // Vouchers with sourcetype "1" are excluded on every path.
      e.getQFilters().add(sourcetypeQF);

    // The full filter list is logged only when debug tracing is on.
    if (DebugTrace.enable()) {
        logger.info("CashFlowItemList setFilter : " + e.getQFilters().toString());
    }
  }

    /**
     * Scans the assembled filters for period, bookeddate, org and booktype.id, then adds a
     * period.id condition built from them. It returns without change when a period filter already
     * exists, when the start date or book type is missing, or when no period is found.
     */
    private void addPeriodIdFilterIfPossible(SetFilterEvent e) {
        if (CollectionUtils.isEmpty(e.getQFilters())) {
            return;
        }
        Date startDate = null;
        Date endDate = null;
        Long orgId = null, bookTypeId = null;
        for (QFilter qFilter : e.getQFilters()) {
            if (qFilter == null) {
                continue;
            }
            if ("period".equals(qFilter.getProperty())) {
                //已经包含了
                return;
            } else if ("bookeddate".equals(qFilter.getProperty())) {
                //此处按照开始日期肯定小于或等于结束日期来处理,而不用再进一步判断和解析了
                startDate = (Date) qFilter.getValue();
                List<QFilter.QFilterNest> nestFilters = qFilter.getNests(false);
                if (!CollectionUtils.isEmpty(nestFilters)) {
                    if (nestFilters.size() > 1) {
                        logger.warn("非法的日期过滤条件!filter={}", qFilter);
                    }
                    // 找到了所组装的结束日期QFilter内部的实际结束日期
                    endDate = (Date) nestFilters.get(0).getFilter().getValue();
                }
            } else if (orgId == null && "org".equals(qFilter.getProperty())) {
                // The org filter holds either a list or a single Long. A list counts only when it
                // has exactly one id. Example: [10] gives orgId 10, while [10,11] leaves it null,
                // so the period lookup falls back to the path without an org.
                if (qFilter.getValue() instanceof List) {
                    List<Long> orgIds = (List<Long>) qFilter.getValue();
                    if (orgIds.size() == 1) {
                        orgId = orgIds.get(0);
                    }
                } else {
                    orgId = (Long) qFilter.getValue();
                }
            } else if ("booktype.id".equals(qFilter.getProperty())) {
                // From a list of book types only the first id is used, even when several are
                // selected.
                if (qFilter.getValue() instanceof List) {
                    List<Long> bookTypeIds = (List<Long>) qFilter.getValue();
                    if (bookTypeIds.size() > 0) {
                        bookTypeId = bookTypeIds.get(0);
                    }
                } else {
                    bookTypeId = (Long) qFilter.getValue();
                }
            }
        }
        // orgId may stay null here; only the start date and the book type are required.
        if (startDate == null || bookTypeId == null) {
            //startDate、bookTypeId为必要条件
            logger.warn("查询现金流量列表时,参数不能为null!date={},orgId={},bookTypeId={}", startDate, orgId, bookTypeId);
            return;
        }
        Set<Long> periodIds = getPeriodIdByDate(startDate, endDate, orgId, bookTypeId);
        // An empty period set adds no condition rather than a filter that matches nothing.
        if (CollectionUtils.isEmpty(periodIds)) {
            logger.warn("查询期间数据为空!startDate={},endDate={},orgId={},bookTypeId={}", startDate, endDate, orgId, bookTypeId);
            return;
        }
        QFilter periodIdFilter = new QFilter("period.id", "in", periodIds);
        e.getQFilters().add(periodIdFilter);
    }

    /**
     * Without an org (null or 0), periods are found by date alone: a single date through bd_period
     * and a range through GLUtil.getPeriodIdSet. With an org, the account book from AccSysUtil
     * supplies the period type id that narrows both lookups. bookTypeId is used only on that
     * second path.
     */
    private Set<Long> getPeriodIdByDate(Date startDate, Date endDate, Long orgId, Long bookTypeId) {
        Set<Long> periodIds;
        // orgId为null或者orgId为空
        if (orgId == null || orgId == 0L) {
            if (endDate == null) {
                periodIds = getPeriodByDate(startDate);
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate);
            }
        } else {
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (endDate == null) {
                DynamicObjectCollection periodResult = GLUtil.getPeriodByDate(startDate, (String) "id", bookInfo.getPeriodTypeId(), Boolean.TRUE);
                // A null or empty result becomes an empty set; otherwise each row's id is
                // collected.
                periodIds = CollectionUtils.isEmpty(periodResult) ? Collections.EMPTY_SET :
                        periodResult.stream().map(o -> (Long) o.get("id")).collect(Collectors.toSet());
            } else {
                periodIds = GLUtil.getPeriodIdSet(startDate, endDate, bookInfo.getPeriodTypeId(), Boolean.TRUE);
            }
        }
        return periodIds;
    }

    /**
     * Returns every bd_period whose beginDate to enddate range covers the adjusted date, with no
     * period type restriction, so periods of several period types can match one date.
     */
    private static Set<Long> getPeriodByDate(Date date) {
        date = DateUtil.makeDateOnDayEnd(date);
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[] {f, g}, "id desc");
        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * Applies drill-down parameters: common assist values on entries, the cash flow item number,
     * and an assist group condition.
     */
    private void setFilterFromCashFlowFormRpt(SetFilterEvent e) {
    FormShowParameter formShow = getView().getFormShowParameter();
    Map<String, Long> comassists = (Map) formShow.getCustomParam("comassist");
    if (!CollectionUtils.isEmpty(comassists)) {
      for (Map.Entry<String, Long> entry : comassists.entrySet()) {
        // Going through String.valueOf lets any boxed number in the map be compared. Zero or
        // negative values add no filter. Example: {customer:0, project:55} adds only
        // entries.project = 55.
        if (Long.parseLong(String.valueOf(entry.getValue())) > 0) {
          e.getQFilters().add(new QFilter(String.join(".", "entries", entry.getKey()), "=", entry.getValue()));
        }
      }
    }
    String cfitemnumber = (String) getView().getFormShowParameter().getCustomParam("cfitemnumber");
    List<Long> itemList = getCashflowItemIdByNumber(cfitemnumber);
    String type = (String) getView().getFormShowParameter().getCustomParam("type");
    QFilter cfFilter;
    // type "1" selects the main item field; any other value, including null, selects the
    // supplementary item field.
    if ("1".equals(type)) {
        cfFilter = new QFilter("entries.maincfitem", "in", itemList);
    } else {
        cfFilter = new QFilter("entries.suppcfitem", "in", itemList);
    }

    e.getQFilters().add(cfFilter);
    // Recording this switches the guard in setFilter to FLAG_FIRST_COUNT alone.
    this.getPageCache().put("caniremovecustomparam", "no");
    JSONArray assgrp = (JSONArray) formShow.getCustomParam("assgrp");
    // An explicit assgrp takes precedence. Otherwise showinsidecf decides: when it is absent no
    // assist group filter is added, true keeps groups in intassgrp, and false excludes them.
    if (assgrp != null) {
      e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in", assgrp));
    } else {
      Boolean showinsidecf = (Boolean) formShow.getCustomParam("showinsidecf");
      if (showinsidecf == null) {
        return;
      }

      JSONArray intassgrp = (JSONArray) formShow.getCustomParam("intassgrp");
      if (showinsidecf) {
        e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "in", intassgrp));
      } else {
        e.getQFilters().add(new QFilter(String.join(".", "entries", "maincfassgrp"), "not in", intassgrp));
      }
    }
  }

  /**
   * 修改设置现金流量时, 对分录过滤进行处理
   */
  private QFilter changeCashFlowQF(SetFilterEvent e) {
    // Resetting value here makes the default branch exclude {"0","a"} unless a case below replaces
    // it.
    this.value = new String[]{"0", "a"};
    // A ListIterator lets matching filters be removed from the event's own list during the scan.
    ListIterator<QFilter> iterator = e.getQFilters().listIterator();
    String mainQfValue = "";
    String suppQfValue = "";
    while (iterator.hasNext()) {
      QFilter qf = iterator.next();
      // Concatenating with "" turns a null filter value into "null", which matches none of the
      // checks below.
      String value = qf.getValue() + "";
      // 找到主表设置现金流量qf
      if ("mainstatus".equals(qf.getProperty())) {
        // 取值为6或7时记录并将过滤去除
        if ("6".equals(value) || "7".equals(value)) {
          mainQfValue = value;
          iterator.remove();
        }
      // 找到分录设置现金流量qf
      } else if ("suppstatus".equals(qf.getProperty())) {
        if ("4".equals(value) || "5".equals(value)) {
          suppQfValue = value;
          iterator.remove();
        }
      }
    }
    // 判断是否包含
    switch (suppQfValue + mainQfValue) {
      // 分录包含, 主表包含
      case "46":
        // The switch key is the recorded suppstatus value followed by the mainstatus value, each
        // empty when not found. Example: supp 4 and main 6 give "46", supp 5 alone gives "5", and
        // main 7 alone gives "7".
        this.value = new String[]{"1", "2"};
        return new QFilter("mainstatus", "in", this.value);
        // 分录包含, 主表不包含
      case "47":
        return new QFilter("mainstatus", "=", "3");
        // 分录不包含, 主表包含
      case "56":
        this.value = new String[]{"1", "2", "b"};
        return new QFilter("suppstatus", "in", this.value);
        // 分录不包含, 主表不包含
      case "57":
        this.value = new String[]{"3", "c"};
        return new QFilter("suppstatus", "in", this.value);
      case "4":
        return new QFilter("mainstatus", "!=", "0");
      case "5":
        this.value = new String[]{"0", "a"};
        return new QFilter("suppstatus", "not in", this.value);
      case "6":
        this.value = new String[]{"1", "2", "b"};
        // With only a mainstatus selection, a row matches when either status lies in the chosen
        // set.
        return new QFilter("mainstatus", "in", this.value).or(new QFilter("suppstatus", "in", this.value));
      case "7":
        this.value = new String[]{"3", "c"};
        return new QFilter("mainstatus", "in", this.value).or(new QFilter("suppstatus", "in", this.value));
        // 其余情况按当前value排除
      default:
        // Since the recorded values are limited to 4/5 and 6/7, every combination has a case, and
        // this branch runs only when neither status filter was present. It keeps rows where at
        // least one status lies outside {"0","a"}.
        return new QFilter("mainstatus", "not in", this.value)
            .or(new QFilter("suppstatus", "not in", this.value));
    }
  }

  /**
   * True only when the source custom parameter is CashFlowDesignate or MainDesignate and no search
   * click has happened yet.
   */
  private boolean isCashHyperAndFirst() {
    Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
    if (map != null && map.size() > 0) {
      String source = (String) map.get("source");
      if (("CashFlowDesignate".equals(source) || "MainDesignate".equals(source)) && getPageCache().get(FLAG_FIRST_COUNT) == null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);

    //设置过滤器初始值
    Long customFilterOrgId = GLUtil.getCustomFilterId(getView(), "org.id");
    Long loginorg = 0L, customOrg = 0L;
    IPageCache cache = this.getPageCache();
    FormShowParameter formShow = this.getView().getFormShowParameter();
      List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
      for (FilterColumn filterColumn : listFilterColumns) {
          CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
          String fieldName = commFilter.getFieldName();
          switch (fieldName) {
              case "org.name": {
                  List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW);
                  commFilter.setComboItems(comboItems);
                  // An org passed by the caller becomes the default and is remembered as
                  // customOrg.
                  Object org = formShow.getCustomParam("org");
                  if(org != null){
                      commFilter.setDefaultValue(org.toString());
                      customOrg = Long.valueOf(org + "");
                  } else {
                      if (comboItems.size() > 0) {
                          // Combo values are parsed to org ids, and GlFormUtil picks the default
                          // among them; a null result leaves no default.
                          List<Long> orgList = comboItems.stream().mapToLong(x -> Long.parseLong(x.getValue())).boxed().collect(Collectors.toList());
                          Long defOrg = GlFormUtil.getDefaultAcctOrg(orgList);
                          if (defOrg != null) {
                              commFilter.setDefaultValue(defOrg.toString());
                              loginorg = defOrg;
                          }
                      }
                  }
                  break;
              }
              case "bookeddate": {
                  List<Object> bookedDate = (List<Object>) formShow.getCustomParam("bookeddate");
                  if (bookedDate != null) {
                      commFilter.setDefaultValues(bookedDate);
                  }
                  break;
              }
              case "booktype.name": {
                  List<ComboItem> bookTypeCombos;
                  // Book type choices come from, in order: the filter's org; on the first open
                  // with a caller org, that org (set once through firstQueryFormOther); on the
                  // first view, the login org; otherwise all orgs viewable on gl_voucher.
                  // customOrg and loginorg stay 0 unless the org.name column came earlier in this
                  // loop.
                  if (customFilterOrgId != null) {
                      bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId);
                  } else {
                      if (customOrg > 0L && StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                          cache.put("firstQueryFormOther", "true");
                          cache.put("firstView", "true");
                          bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customOrg);
                      } else {
                          if (StringUtils.isEmpty(cache.get("firstView"))) {
                              cache.put("firstView", "true");
                              bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(loginorg);
                          } else {
                              List<Long> orgs = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
                              bookTypeCombos = AccSysUtil.getBookTypeCombo(orgs);
                          }
                      }
                  }
                  commFilter.setComboItems(bookTypeCombos);
                  if (!bookTypeCombos.isEmpty()) {
                      String defBookType = null;
                      List<String> values = bookTypeCombos.stream().map(ComboItem::getValue).collect(Collectors.toList());
                      String cusBookType = (String) formShow.getCustomParam("booktype");
                      // The caller's book type is the default when it appears in the choices.
                      // Otherwise the first choice is used, except on a caller-driven open, where
                      // the default is left null.
                      if (cusBookType != null && values.contains(cusBookType)) {
                          defBookType = cusBookType;
                      } else {
                          if (StringUtils.isEmpty(cache.get("firstQueryFormOther"))) {
                              defBookType = bookTypeCombos.get(0).getValue();
                          }
                      }
                      commFilter.setDefaultValue(defBookType);
                  } else {
                      // Records in the page cache that no book type was available.
                      cache.put("nobooktype", "true");
                  }
                  break;
              }
          }
      }
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    super.billListHyperLinkClick(args);
    HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
    // Clicking an account number opens the subledger report, and the default hyperlink action is
    // cancelled.
    if ("account_number".equals(hyperClick.getFieldName())) {
      this.viewSubledgerRpt(hyperClick);
      args.setCancel(true);
    }
  }

  /**
   * Builds a subledger report filter from the clicked voucher entry: book, book type, the single
   * org, the voucher period as both start and end, and, for the matching entry, currency, account
   * and common assist values. The report opens in a new main tab.
   */
  private void viewSubledgerRpt(HyperLinkClickEvent hyperClick) {
    BillList billList = this.getControl("BillListAp");
    AbstractGrid.GridState entryState = billList.getEntryState();
    int selIndex = this.selIndex(entryState.getSelectedRows(), entryState.getFocusRow());
    // Each selDatas row carries the voucher pk at index 0 and the entry id at index 1. When the
    // focus row is not among the selected rows, the first row is used.
    ArrayList<Object> entryInfo = (ArrayList) ((List) entryState.get("selDatas")).get(selIndex == -1 ? 0 : selIndex);
    DynamicObject voucher = BusinessDataServiceHelper.loadSingle(entryInfo.get(0), EntityMetadataCache.getDataEntityType("gl_voucher"));
    DynamicObjectCollection entries = (DynamicObjectCollection)voucher.get("entries");
    DynamicObject book = voucher.getDynamicObject("book");
    FilterInfo filter = new FilterInfo();
    filter.addFilterItem("book", book);

    long orgID = voucher.getLong("org_id");

    filter.addFilterItem("booktype", voucher.getDynamicObject("booktype"));
    DynamicObjectType orgType = ((DynamicObject)voucher.get("org")).getDynamicObjectType();
    // The "orgs" filter item takes a collection, so the one org is loaded and wrapped in a
    // collection of the org type.
    DynamicObjectCollection orgDyos = new DynamicObjectCollection(orgType, null, Collections.singletonList(BusinessDataServiceHelper.load(new Object[]{orgID}, orgType)[0]));
    filter.addFilterItem("orgs", orgDyos);
    filter.addFilterItem("orgview", (Object)null);
    filter.addFilterItem("periodtype", book.getDynamicObject("periodtype"));
    filter.addFilterItem("startperiod", voucher.getDynamicObject("period"));
    filter.addFilterItem("endperiod", voucher.getDynamicObject("period"));
    filter.addFilterItem("searchtype", "1");

    for(DynamicObject dyo : entries){
      // Ids are compared as strings, whatever type the grid stored the entry id in.
      if(dyo.getString("id").equals(entryInfo.get(1) + "")){
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(dyo.getLong("account.id"), EntityMetadataCache.getDataEntityType("bd_accountview"));
        filter.addFilterItem("currency", dyo.getString("currency.id"));
        filter.addFilterItem("accounttable", account.getDynamicObject("accounttable"));
        filter.addFilterItem("accountlevel", account.getString("level"));
        // showleafaccount is true for accounts below the top level. Example: level 2 gives true
        // and level 1 gives false.
        filter.addFilterItem("showleafaccount", account.getInt("level") > 1);
        filter.addFilterItem("account", account);
        ComAssistTable comAssistTable = ComAssistTable.get(account.getLong("accounttable_id"));
        // Each common assist defined on the account table adds an item keyed by its name, holding
        // the entry's id for that assist field.
        comAssistTable.getCommonAssists().forEach((commonAssist) -> {
          filter.addFilterItem(commonAssist.key, dyo.getLong(GLField.id_(commonAssist.key)));
        });
        if(!CollectionUtils.isEmpty(comAssistTable.getCommonAssists())){
          filter.addFilterItem("showcomassist", "1");
        }
      }
    }

    ReportShowParameter report = new ReportShowParameter();
    report.setFormId("gl_rpt_subledger");
    report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    ReportQueryParam queryParam = new ReportQueryParam();
    queryParam.setFilter(filter);
    report.setQueryParam(queryParam);
    getView().showForm(report);
  }

  /**
   * Returns the last position i where rows[i] equals rowIndex, or -1. Example: rows [3,5,8] with
   * focus 5 gives 1.
   */
  private int selIndex(int[] rows, int rowIndex) {
    int selIndex = -1;

    for(int i = 0; i < rows.length; ++i) {
      if (rowIndex == rows[i]) {
        selIndex = i;
      }
    }
    return selIndex;
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    //多组织时，借贷金额不需要合计
    BillList list = getControl("billlistap");
    // When more than one main org is selected, summaries are turned off for the local debit,
    // credit and both cash flow amount columns.
    List<Long> orgIds = list.getSelectedMainOrgIds();
    if(orgIds != null && orgIds.size() > 1){
      List<IListColumn> columns = list.getBeforeCreateListColumnsArgs().getListColumns();
      for (IListColumn column : columns) {
        if(column.getListFieldKey().equals("debitlocal")) {
          DecimalListColumn c = (DecimalListColumn) column;
          c.setSummary(0);
        }
        if(column.getListFieldKey().equals("creditlocal")) {
          DecimalListColumn c = (DecimalListColumn) column;
          c.setSummary(0);
        }
        if(column.getListFieldKey().equals("maincfamount")) {
          DecimalListColumn c = (DecimalListColumn) column;
          c.setSummary(0);
        }
        if(column.getListFieldKey().equals("suppcfamount")) {
          DecimalListColumn c = (DecimalListColumn) column;
          c.setSummary(0);
        }
      }
    }
  }

  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    super.filterContainerBeforeF7Select(args);
    String field = args.getFieldName();
    IListView view = (IListView) this.getView();
    ControlFilters cfs = view.getControlFilters();
    Map<String, ControlFilter> map = cfs.getFilters();
    // 组织
    if (map.containsKey("org.name")) {
      // Account F7 narrowing applies only when exactly one non-blank org name is in the org
      // filter. The compare type decides whether the org is matched by equality or by like.
      if (field.startsWith("account.")) {
        ControlFilter cf = map.get("org.name");
        String type = cf.getCompareType();
        List<Object> vals = cf.getValue();
        // 仅选中单个组织时过滤
        if (vals.size() == 1 && !"".equals(vals.get(0).toString().trim())) {
          QFilter filter = null;
          if ("110".equals(type) || "111".equals(type)) {
            filter = new QFilter("name", "=", vals.get(0));
          } else if ("59".equals(type)) {
            filter = new QFilter("name", "like", vals.get(0));
          }
          DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {filter});
          if (null != org && field.startsWith("account.")) {
            // 科目基础资料过滤
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
            args.addCustomQFilter(acctFilter);
            // 账簿类型
            ControlFilter booktype = map.get("booktype.name");
            if (null != booktype) {
              List<Object> val = booktype.getValue();
              // 账簿类型.名称=账簿类型f7字段
              QFilter bf = new QFilter("bookstype.name", "=", val.get(0));
              QFilter orgId = new QFilter("org", "=", org.getLong("id"));
              DynamicObject acctbook = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                  new QFilter[] {bf, orgId});
              if (null != acctbook) {
                // 过滤掉非当前核算表科目
                QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable"));
                args.addCustomQFilter(faccttable);
              }
            }
          }
        }

      }
    } else if (field.startsWith("booktype")) {
      // Book type F7 choices are limited to the book types of the orgs in the custom filter.
      List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
      List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
        args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
    } else if (field.startsWith("maincfitem")) {
      args.addCustomQFilter(new QFilter("masterid", "=", "id", true));
    }
  }

  @Override
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    super.filterContainerSearchClick(args);
    // Set before any early return, so any search ends the first-load mode driven by custom
    // parameters.
    getPageCache().put(FLAG_FIRST_COUNT, "false");
    Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
    List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
    if (customFils == null || customFils.size() == 0) {
      return;
    }

    boolean isClear = true;
    // Book type checking needs one org from the custom filter; without it the values are left as
    // entered.
    Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
    if (null == orgId) {
      return;
    }
    List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgId);
    for (Map<String, List<Object>> map : customFils) {
      String fieldName = (String) map.get("FieldName").get(0);
      List<Object> val = map.get("Value");
      if ("booktype.id".equals(fieldName)) {
        // An empty book type value stops the whole scan, leaving later filter entries unchecked.
        if (val.isEmpty() || val.get(0).equals("")) {
          break;
        }
        for (ComboItem ci : comboItems) {
          if (ci.getValue().equals(val.get(0).toString())) {
            isClear = false;
            break;
          }
        }
        if (isClear) {
          // The value list inside args is edited in place. A book type not offered for the org is
          // replaced by the first offered one, or "" when none exist. Example: org 10 offers
          // [201,202] and the user picked 305, so the value becomes 201.
          val.clear();
          if (comboItems.size() > 0) {
            val.add(comboItems.get(0).getValue());
          } else {
            val.add("");
          }
        }
      }
    }
  }

  /**
   * Runs the checks in order, showing a tip and returning false at the first one that fails: a
   * selection exists, all rows share one voucher, the voucher's state allows cash flow changes,
   * the book's cash flow start period is set and is not after the voucher's period, and the
   * voucher is in the current period or the mdifyhiscfitem parameter is on for its org.
   */
  private boolean canShowCashFlowModal() {
    ListSelectedRowCollection selectedRows = getSelectedRows();
    if (getSelectedRows().isEmpty()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选中一行再进行操作。", "CashFlowItemList_1", "fi-gl-formplugin"));
      return false;
    }
    Long voucherId = (Long) selectedRows.get(0).getPrimaryKeyValue();
    // Several selected rows pass when the first and the last share the voucher id, as happens when
    // entries of one voucher are selected.
    if (selectedRows.size() > 1 && !isSameVoucher(voucherId, selectedRows)) {
      this.getView().showTipNotification(
          ResManager.loadKDString("只能选择一张凭证进行操作。", "CashFlowItemList_2", "fi-gl-formplugin"));
      return false;
    }

    DynamicObject voucher = BusinessDataServiceHelper.loadSingleFromCache(voucherId, "gl_voucher");
    Long orgId = (Long) voucher.get("org.id");
    // 判断当前凭证的参数
    if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, voucher.getLong("booktype.id"), voucher.getLong("period.id"), voucher.getString("billstatus"))) {
      this.getView().showTipNotification(
          ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核或者已过账状态凭证不允许修改现金流量。", "CashFlowItemList_7", "fi-gl-formplugin"));
      return false;
    }

    AccountBookInfo accountBookInfo = (AccountBookInfo) AccSysUtil.getBookFromAccSys(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
    // A start period id of 0 means no cash flow start is set. Example: start 5 and voucher period
    // 4 is rejected, while start 5 and period 5 passes.
    if (accountBookInfo.getCashinitPeriodId() == 0
        || accountBookInfo.getCashinitPeriodId() > voucher.getLong("period.id")) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "账簿未设置现金流量启用期间或现金流量启用期间大于凭证所属会计期间，请检查账簿现金流量启用期间是否正确。",
          "CashFlowItemList_6", "fi-gl-formplugin"));
      return false;
    }
    if (!isCurrentPeriod(accountBookInfo, voucher)) {
      // The system parameter defaults to false, so without it vouchers from earlier periods are
      // refused.
      if (orgId != null && SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false)) {
        return true;
      }
      this.getView().showTipNotification(ResManager.loadKDString("非当前期间现金流量，请开启系统参数:修改结账期间现金流量。", "CashFlowItemList_5", "fi-gl-formplugin"));
      return false;
    }

    return true;
  }

    private boolean isCurrentPeriod(AccountBookInfo accountBookInfo, DynamicObject voucher) {
        Long periodId = voucher.getLong("period.id");
        // Period ids are compared numerically. Example: current 12 and voucher 13 counts as
        // current, while voucher 11 does not.
        return periodId >= accountBookInfo.getCurPeriodId();
    }

  private boolean isSameVoucher(Long voucherId, ListSelectedRowCollection selectedRows) {
    return voucherId.equals(selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue());
  }

  private void showCashFlowModal() {
    // The form opens on the selected voucher's pk, and the callback key routes its closing to
    // closedCallBack.
    ListSelectedRow selectedRow = getSelectedRows().get(0);
    BillShowParameter param = new BillShowParameter();
    param.setFormId(FORM_ID_CASH_FLOW);
    param.setCaption(ResManager.loadKDString("设置现金流量", "CashFlowItemList_4", "fi-gl-formplugin"));
    param.setPkId(selectedRow.getPrimaryKeyValue());
    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setCloseCallBack(new CloseCallBack(this, BTN_SET_CASH_FLOW));
    this.getView().showForm(param);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    if (BTN_SET_CASH_FLOW.equals(closedCallBackEvent.getActionId())) {
      // Only a return value of Boolean TRUE refreshes the list; null or any other value leaves it
      // unchanged.
      if (Boolean.TRUE.equals(closedCallBackEvent.getReturnData())) {
        this.getView().invokeOperation("refresh");
      }
    }
  }

  @Override
  protected String getBillEntity() {
    return "gl_voucher";
  }

  @Override
  protected List<Long> getOrgID() {
    // The org filter values are cached as JSON under alluseorg even when they are empty.
    List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), getOrgKey());
    //将查询的所有组织缓存到pageCache，供其它地方使用
    this.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
    // 过滤值为空时取自定义参数中的组织
    if (CollectionUtils.isEmpty(filterValues)) {
      // With no org in the filter, an org passed by the caller is used alone; otherwise the
      // parent's result is used.
      FormShowParameter formShow = getView().getFormShowParameter();
      Object cusOrg = formShow.getCustomParam("org");
      if(ObjectUtils.isNotEmpty(cusOrg)){
        return Collections.singletonList(Long.parseLong(cusOrg.toString()));
      }
    }
    return super.getOrgID();
  }

  @Override
  protected List<Long> getBookTypeID(List<Long> orgIdList) {
    // Mirrors getOrgID for book types: an empty filter falls back to the caller's booktype
    // parameter before the parent lookup.
    List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(),
        getBookTypeKey());
    if (CollectionUtils.isEmpty(filterValues)) {
      FormShowParameter formShow = getView().getFormShowParameter();
      Object cusBookType = formShow.getCustomParam("booktype");
        if (ObjectUtils.isNotEmpty(cusBookType)) {
            return Collections.singletonList(Long.parseLong(cusBookType.toString()));
      }
    }
    return super.getBookTypeID(orgIdList);
  }

  private List<Long> getCashflowItemIdByNumber(String number) {
    // Several cash flow items can share a number, so every matching id is collected. An unknown
    // number gives an empty list.
    Map<Object, DynamicObject> cashflowItems = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", "id", new QFilter[]{new QFilter("number", "=", number)});
    List<Long> itemList = new ArrayList(8);
    for (Map.Entry<Object, DynamicObject> cashflowItem : cashflowItems.entrySet()) {
      itemList.add(cashflowItem.getValue().getLong("id"));
    }
    return itemList;
  }

  @Override
  public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
    // Delegates to a new VoucherList, so column compare types here match those of the voucher
    // list.
    new VoucherList().listColumnCompareTypesSet(args);
  }
}
