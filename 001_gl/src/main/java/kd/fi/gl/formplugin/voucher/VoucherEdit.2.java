package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin
    implements ClickListener,
    RowClickEventListener,
    HyperLinkClickListener,
    TabSelectListener,
    UploadListener,
    CellClickListener,
    ProgresssListener,
    EntryGridBindDataListener {

  private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
  private static final String[] HEADFIELD = new String[] {
          "account", "attachment", "bizdate", "bookeddate", "description"};

  /**
   * 清除分录的isdap标记及已禁用的币别、计量单位
   */
  private boolean clearDisableData() {
    boolean result = false;
    DynamicObjectCollection voucherEntries = getValueGetter().getVoucherEntries();
    for (DynamicObject voucherEntry : voucherEntries) {
      if (voucherEntry.getBoolean("isdap")) {
        voucherEntry.set("isdap", Boolean.FALSE);
        result = true;
      }
      DynamicObject currencyDynObj = voucherEntry.getDynamicObject("currency");
      if (null != currencyDynObj && !currencyDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
        voucherEntry.set("currency", null);
        result = true;
      }
      DynamicObject unitDynObj = voucherEntry.getDynamicObject("measureunit");
      if (null != unitDynObj && !unitDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
        voucherEntry.set("measureunit", null);
        result = true;
      }
    }
    return result;
  }

  /**
   * Runs when the entry grid binds a set of rows. Each step works only on those rows, addressed by
   * the row index each RowDataEntity carries.
   */
  public void entryGridBindData(EntryGridBindDataEvent e) {
    getAspectPluginProxy().fireOnInit(new InitRowsEventArgs(
        getVoucherEditView(), e.getRows()));
    rateManager.updateEntryRateType(getVoucherEditView(), e.getRows());
    initOriAMO(e.getRows());
    setAssgrpEnable(e.getRows());
    dapDeal(e.getRows());
    setQtyVisible(
        e.getRows().stream().map(RowDataEntity::getDataEntity).collect(Collectors.toList()));
    VoucherEditNoticeUtils.afterEntryGridBindData(
        getView(), getValueGetter().getStatus(), e.getRows(), getCacheManager());
    getReciprocalManager().lockEntry(getView(), getValueGetter(), getCacheManager(), e.getRows());
    // 期末处理来源的凭证，绑定后处理
    String sourceType = getView().getModel().getValue("sourcetype").toString();
    if (VoucherSourceType.fromEndingProcess(sourceType)) {
      afterBindEndingProcessVch(sourceType, getView(),
          e.getRows().stream()
              .map(RowDataEntity::getDataEntity)
              .iterator());
    }
    // 重新生成entries分录行绑定数据
    EntryGrid entryGrid = getControl("entries");
    // Bind values are rebuilt after the steps above so the client gets the values they changed.
    // The event's "rows" data is replaced outright.
    List<List<Object>> rows = e.getRows().stream().map(x -> {
      BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(),
          x.getDataEntity(), x.getRowIndex());
      return entryGrid.getRowBindValue(bindCtx);
    }).collect(Collectors.toList());
    e.getData().put("rows", rows);
    getModel().updateEntryCache(getModel().getEntryEntity("entries"));
    IPageCache cache = getPageCache();
    // Cash-flow totals are recomputed only when no copyline marker is in the page cache.
    // cashAcctCount is dropped first so that count is rebuilt too.
    if (null == cache.get("copyline")) {
      // 重新计算现金、现金等价物发生额
      getPageCache().remove("cashAcctCount");
      dealCFTotal();
    }
    disableViewForCarryOver();
  }

  @Override
  public void afterLoadData(EventObject e) {
    IFormView view = getView();
    view.setVisible(false, "reqtab");
    // Releases the cached state held by the cache manager before the steps below write new page
    // cache entries.
    clearPageCache();
    FormShowParameter form = getView().getFormShowParameter();
    form.getCustomParams().remove("voucheragainst");
    visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
        "quantity", "businessnum", "expiredate", "ratetype");
    IDataModel m = getModel();

    // Stored as the string "true" or "false"; afterBindData writes the same key again.
    if (CashflowLocalSetUtil.isLocalSet((Long) m.getValue("org_id"), (Date) m.getValue("bookeddate"))) {
      getPageCache().put("localSet", "true");
    } else {
      getPageCache().put("localSet", "false");
    }
    String billstatus = m.getDataEntity().getString("billstatus");

    if ("C".equals(billstatus)) {
      /*
       * 已审核状态将提交按钮隐藏
       */
      view.setVisible(false, "submit");
    }

    // 标识初次加载
    IPageCache pageCache = getPageCache();
    // Only presence matters. afterBindData tests for non-null, removes the marker and resets the
    // data-changed flag, so the initial load does not count as an edit.
    pageCache.put("firstLoad", "");
    DynamicObject book = (DynamicObject) m.getValue("book");
    // Without a book or a period, the rest of the load is skipped: period init, rate types,
    // reciprocal locks, field-rule locks and tab setup.
    if (book == null) {
      getView()
              .showTipNotification(ResManager.loadKDString("凭证加载账簿异常，账簿丢失！",
                      "VoucherEdit_19", "fi-gl-formplugin"));
      return;
    }
    DynamicObject curperiod = (DynamicObject) m.getValue("period");
    if (curperiod == null) {
      getView()
              .showTipNotification(ResManager.loadKDString("凭证加载,期间数据已丢失,请检查数据是否异常！",
                      "VoucherEdit_20", "fi-gl-formplugin"));
      return;
    }
    initPeriod(true);
    rateManager.updateEntryRateType(getVoucherEditView());
    initOriAmt();
    updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
    isReciprocal();
    // 按匹配规则禁用来源类型为4的凭证字段
    dapDeal();
    selectCurrenTab();
    // 基础面板折叠及右侧页签控制
    afterLoadDataManage();
    // 补充资料已调整
    suppAjusted();
  }

  private void suppAjusted() {
    if (VoucherUtil.isSuppAdjusted(getModel())) {
      getView().showTipNotification(ResManager.loadKDString("凭证已进行补充资料调整，不允许编辑凭证。",
              "VoucherEdit_72", GLApp.instance.formpluginModule()));
      getView().setEnable(Boolean.FALSE, "advconap");
    }
  }

  private void afterLoadDataManage() {
    // 折叠凭证基础面板
    setBasicPanelCollapsible();
    // Source type "c" hides the whole right panel and skips the tab setup. Status "A" stops after
    // the relation tab, so the notice tab and notice-based entry locks apply only to other
    // statuses.
    if ("c".equals(
        getModel().getValue("sourcetype"))) {
      getVoucherEditRightTabManager().setRightSplitPanelVisiable(false);
      return;
    }
    getVoucherEditRightTabManager().setRelationTabVisiable();
    Object status = getModel().getValue("billstatus");
    if ("A".equals(status)) {
      return;
    }
    getVoucherEditRightTabManager().setNoticeTabVisiable();
    // 按通知单核对状态锁定分录
    VoucherEditNoticeUtils.lockEntryByNoticeCheckStatus(getView(), (String) status, getCacheManager());
    if ("C".equals(status)) {
      getVoucherEditRightTabManager().setRightSplitPanelVisiable();
    }
  }

  /**
   * Number of leading rows treated as rendered. It is the whole collection when neither the grid,
   * the billmodel.splitpage system property nor the MODEL_INIT_LOADSPLITPAGE context variable
   * turns on paging. Otherwise it is the page row count capped at the row count, e.g. page size 50
   * with 12 entries gives 12.
   */
  private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
    String split = System.getProperty("billmodel.splitpage");
    boolean billSplit = getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE") != null && (Boolean) getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE");
    int size;
    if (!grid.isSplitPage() && !Boolean.parseBoolean(split) && !billSplit) {
      size = col.size();
    } else {
      size = grid.getPageRow();
      if (size > col.size()) {
        size = col.size();
      }
    }
    return size;
  }

  private List<String> getEntryField() {
    Map<String, IDataEntityProperty> fields =
            ((EntityType) getModel().getDataEntityType().getAllEntities().get("entries")).getFields();
    //提取entries单据体分录全部字段
    List<String> field = fields.values().stream().map(x -> x.getName()).collect(Collectors.toList());
    return field;
  }

  /**
   * 来源类型为4的非查看、未审核凭证，按匹配规则禁用表头字段，
   * 并禁用isdap分录中规则未放开的字段
   */
  private void dapDeal() {
    IFormView view = getView();
    IDataModel model = getModel();
    if ("4".equals(model.getValue("sourcetype"))
            && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
            && !model.getValue("billstatus").equals("C")) {
      DynamicObject[] rules = getFitRule();
      // The most specific rule wins: app plus bill type first, then app only, then the rule with
      // no app list.
      DynamicObject rule = rules[2];
      if (rule == null) {
        rule = rules[1] == null ? rules[0] : rules[1];
      }
      if (null != rule) {
        DynamicObjectCollection enryField = rule.getDynamicObjectCollection("entryentity");
        /** 抬头固定禁用字段  */
        List<String> head = new ArrayList<String>(Arrays.asList(HEADFIELD));
        /** 单据体所有字段 */
        List<String> entry = new ArrayList<String>(getEntryField());
        /** 增加关键字段 */
        head.add("org");
        head.add("booktype");
        head.add("vouchertype");
        // Each voucherfield named by the rule is removed from both lists, so those fields stay
        // editable. Every other entry field and the fixed head fields get locked.
        if (!enryField.isEmpty()) {
          for (DynamicObject e : enryField) {
            String field = e.getString("voucherfield");
            head.remove(field);
            entry.remove(field);
          }
        }
        // Cached even when empty, so dapDeal(List) can reapply the same row lock when more grid
        // rows bind later without loading the rules again.
        getPageCache().put("entry-field-key", SerializationUtils.toJsonString(entry));
        view.setEnable(false, head.toArray(new String[0]));
        if (!entry.isEmpty()) {
          EntryGrid grid = getView().getControl("entries");
          DynamicObjectCollection col =
                  model.getDataEntity(true).getDynamicObjectCollection("entries");
          // 获取当前分录实际的行数
          int size = getPageSize(col, grid);
          for (int i = 0; i < size; i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            if (obj.getBoolean("isdap")) {
              view.setEnable(false, i, entry.toArray(new String[0]));
            }
            if (null == obj.getDynamicObject("account")) {
              view.setEnable(true, new String[]{"account", "assgrp", "measureunit", "price", "quantity", "currency"});
            }
          }
        }
      }
    }
  }

  private void dapDeal(List<RowDataEntity> rowdata) {
    IFormView view = getView();
    IDataModel model = getModel();
    if ("4".equals(model.getValue("sourcetype"))
            && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
            && !model.getValue("billstatus").equals("C")) {
      // A missing cache entry means dapDeal() found no rule or did not run, so bound rows are left
      // as they are.
      String json = getPageCache().get("entry-field-key");
      if (null != json) {
        List<String> entryField = (List) SerializationUtils.fromJsonString(json, List.class);
        if (!entryField.isEmpty()) {
          for (RowDataEntity row : rowdata) {
            DynamicObject obj = row.getDataEntity();
            int rowIndex = row.getRowIndex();
            if (obj.getBoolean("isdap")) {
              view.setEnable(false, rowIndex, entryField.toArray(new String[0]));
            }
          }
        }
      }
    }
  }

  /**
   * 获取匹配的凭证字段变更规则：[0]不限应用，[1]匹配应用，[2]匹配应用及单据类型
   */
  private DynamicObject[] getFitRule() {
    IDataModel dataModel = getModel();
    //来源系统
    DynamicObject sys = (DynamicObject) dataModel.getValue("sourcesys");
    //来源单据类型
    DynamicObject sysBill = (DynamicObject) dataModel.getValue("sourcebilltype");
    DynamicObject org = (DynamicObject) dataModel.getValue("org");
    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ai_vchchangefield", org.getLong("id"));
    QFilter fenable = new QFilter("enable", "=", "1");
    DynamicObject[] rules = BusinessDataServiceHelper.load(
            "ai_vchchangefield", "id, org, applyapp, applybill, entryentity.voucherfield",
            new QFilter[]{filter, fenable});
    //返回规则
    DynamicObject[] result = new DynamicObject[3];
    // Slots are filled by scanning every enabled rule. [2] returns on the first rule whose apps
    // match the source system and whose bills include the source bill type. [1] and [0] keep the
    // last matching rule seen. A rule whose app matches but whose bill list lacks the bill type
    // fills no slot.
    for (DynamicObject o : rules) {
      //应用系统
      DynamicObjectCollection apps = o.getDynamicObjectCollection("applyapp");
      //单据类型
      DynamicObjectCollection bills = o.getDynamicObjectCollection("applybill");
      if (!apps.isEmpty()) {
        boolean appFit = false;
        for (DynamicObject app : apps) {
          String num = app.getDynamicObject("fbasedataid").getString("number");
          if (sys.getString("number").equals(num)) {
            appFit = true;
            break;
          }
        }
        if (appFit) {
          if (bills.isEmpty()) {
            result[1] = o;
            continue;
          } else {
            for (DynamicObject bill : bills) {
              String billnum = bill.getDynamicObject("fbasedataid").getString("number");
              if (billnum.equals(sysBill.getString("number"))) {
                result[2] = o;
                return result;
              }
            }
          }
        }
      } else {
        result[0] = o;
      }
    }
    return result;
  }

  private void clearPageCache() {
    getCacheManager().releaseCache();
  }

  private void isReciprocal() {
    IPageCache pageCache = getPageCache();
    String status = (String) getModel().getValue("billstatus");
    // Reciprocal locks apply only to vouchers in status "B", and only to entries whose account has
    // accheck set.
    if ("B".equals(status)) {
      Long vchId = getModel().getDataEntity().getLong("id");
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      List<Long> ids = new ArrayList<>(entries.size());
      for (DynamicObject entry : entries) {
        if (entry.getDynamicObject("account").getBoolean("accheck")) {
          ids.add(entry.getLong("id"));
        }
      }
      if (Objects.nonNull(vchId) && !ids.isEmpty()) {
        Set<Long> idset = new HashSet<>();
        QFilter fvchId = new QFilter("voucherid", "=", vchId);
        QFilter fentryId = new QFilter("voucherentry", "in", ids);
        // Entries with a gl_acccurrent record whose status is not "0" count as matched. Their ids
        // go to the page cache as a JSON set.
        QFilter fstatus = new QFilter("status", "!=", "0");
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal",
                "gl_acccurrent", "voucherentry", new QFilter[]{fvchId, fentryId, fstatus}, null)) {
          for (Row row :
                  ds) {
            idset.add(row.getLong("voucherentry"));
          }
        }
        if (!idset.isEmpty()) {
          String jsonIdset = SerializationUtils.toJsonString(idset);
          pageCache.put("isReciprocal_cache", jsonIdset);
          // i follows the order of the entries collection, which is the row index setEnable
          // expects.
          int i = 0;
          IFormView view = getView();
          for (DynamicObject entry : entries) {
            if (idset.contains(entry.getLong("id"))) {
              view.setEnable(false, i, "account", "assgrp", "oriamount", "businessnum", "currency",
                      "creditlocal", "debitlocal", "measureunit", "quantity", "price");
            }
            i++;
          }
          // Once any entry is matched, the business and booked dates are locked as well.
          getView().setEnable(false, "bizdate", "bookeddate");
        }
      }
    }
  }

  /**
   * Applies to status A and B only, over the rows counted by getPageSize. Rows bound later are
   * covered by setAssgrpEnable(List).
   */
  private void setAssgrpEnable() {
    String status = (String) getModel().getValue("billstatus");
    if ("B".equals(status) || "A".equals(status)) {
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      EntryGrid grid = getView().getControl("entries");
      int size = getPageSize(entries, grid);
      for (int i = 0; i < size; i++) {
        DynamicObject account = entries.get(i).getDynamicObject("account");
        if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
          // 科目无核算维度时禁用核算维度
          getView()
              .setEnable(false, i, "entries", "assgrp");
        }
      }
    }
  }

  private void setAssgrpEnable(List<RowDataEntity> rowData) {
    String status = (String) getModel().getValue("billstatus");
    if ("B".equals(status) || "A".equals(status)) {
      for (RowDataEntity row : rowData) {
        DynamicObject entry = row.getDataEntity();
        int index = row.getRowIndex();
        DynamicObject account = entry.getDynamicObject("account");
        if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
          // 科目无核算维度时禁用核算维度
          getView()
              .setEnable(false, index, "entries", "assgrp");
        }
      }
    }
  }

  private void setBookTypeVisable(IDataModel m) {
    DynamicObject org = (DynamicObject) m.getValue("org");
    Map<Long, DynamicObject> map = getBookType(org);
    IFormView view = getView();
    // Book type is hidden only when the org has exactly one book type and its
    // bookstype.accounttype is "1".
    view.setVisible(
        map.size() != 1 || !map.values().iterator().next().getString("bookstype.accounttype")
            .equals("1"),
        "booktype");
  }

  private void hideFlex() {
    String status = (String) getModel().getValue("billstatus");
    getView().setVisible(true, "assgrp");
    if ("C".equals(status)) {
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      boolean isShowFlex = false;
      for (DynamicObject entry : entries) {
        if (entry.get("assgrp") != null) {
          isShowFlex = true;
          break;
        }
      }
      if (!isShowFlex) {
        getView().setVisible(false, "assgrp");
      }
    }
  }

  private void setBasicPanelCollapsible() {
    String status = getValueGetter().getStatus();
    // The panel is collapsible for statuses C and D, for check status "c", or once the voucher is
    // posted.
    boolean collapsible = ("C".equals(status) || "D".equals(status) || "c".equals(
        getValueGetter().getCheckStatus())) || getValueGetter().isPost();
    setCollapsible("basicpanelap", collapsible);
  }

  @Override
  public void afterBindData(EventObject e) {
    IDataModel model = getModel();
    if (CashflowLocalSetUtil.isLocalSet((Long) model.getValue("org_id"), (Date) model.getValue("bookeddate"))) {
      getPageCache().put("localSet", "true");
    } else {
      getPageCache().put("localSet", "false");
    }
    initOriAMO();
    setAssgrpEnable();
    setQtyVisible();
    if (model.getValue("billstatus").equals("A")) {
      setProgressBar();
    }
    boolean ispost = (boolean) model.getValue("ispost");
    getView().setEnable(ispost, new String[]{"bar_view1"});
    IPageCache pageCache = getPageCache();
    // Either marker resets the data-changed flag once, then both are removed, so later rebinds
    // keep real edits marked as changes.
    if (pageCache.get("firstLoad") != null
            || pageCache.get("initbook") != null) {
      pageCache.remove("firstLoad");
      pageCache.remove("initbook");

      model.setDataChanged(false);
    }
    setBookTypeVisable(model);

    // 单据体部分的行聚焦
    EntryGrid eg = getControl("entries");
    // Runs the row-click handling for row 0 and selects it, so the first entry has focus after
    // each bind.
    entryRowClick(new RowClickEvent(eg, 0));
    eg.selectRows(0);
    // 已冲销或作废时显示标识图片
    Image image = getControl("againstdisableimg");
    Boolean hasreverse = (Boolean) model.getValue("hasreverse");
    String status = (String) model.getValue("billstatus");
    Map<String, Object> props = new HashMap<>(1);
    props.put("zIndex", 1);
    // Reversal takes precedence over the void status D. zIndex 1 keeps the marker image on top;
    // otherwise zIndex 0 is set and the image is hidden.
    if (Boolean.TRUE.equals(hasreverse)) {
      image.setUrl("/images/pc/other/cwy_ycx_110_110.png");
      getView().updateControlMetadata("againstdisableimg", props);
    } else if ("D".equals(status)) {
      image.setUrl("/images/pc/other/cwy_zf_110_110.png");
      getView().updateControlMetadata("againstdisableimg", props);
    } else {
      props.put("zIndex", 0);
      getView().setVisible(false, "againstdisableimg");
      getView().updateControlMetadata("againstdisableimg", props);
    }
    // 冲销凭证隐藏分录操作图标
    Boolean isreveses = (Boolean) model.getValue("isreverse");
    if (Boolean.TRUE.equals(isreveses)) {
      Map<String, Object> operateIconMap = new HashMap<>(1);
      operateIconMap.put("hasOperateIcon", false);
      getView().updateControlMetadata("entries", operateIconMap);
    }
    List<QFilter> qFilters = new ArrayList<>(3);
    Long id = Long.parseLong(getModel().getValue("id") + "");
    qFilters.add(new QFilter("billid", "=", id));
    qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
    // Trace image view is enabled only when aef_acelre has a record for this voucher with
    // uploadway other than "3".
    qFilters.add(new QFilter("uploadway", "!=", "3"));
    boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
    getView().setEnable(exsitImage,
        "traceimageview");
    getVoucherEditView().setEpmShowBalanceBtnVisiable();
    // 凭证借方金额本位币合计
    caclSumDebitLocalAmt();

    // 期末处理来源的凭证，绑定后处理
    String sourceType = getView().getModel().getValue("sourcetype").toString();
    if (VoucherSourceType.fromEndingProcess(sourceType)) {
      afterBindEndingProcessVch(sourceType, getView(), getValueGetter().getVoucherEntries().iterator());
    }
    // 是否显示比对按钮
    boolean existsImr = ImrVoucherUtil.existsRelation(getValueGetter().getId());

    getView().setVisible(existsImr, new String[]{"comparevch"});

    // 折叠凭证基础面板
    setBasicPanelCollapsible();

    // 右侧边栏的显示
    SplitContainer splitContainer = getControl("splitcontainerap1");
    // The right split panel is hidden exactly when comparevch is hidden, i.e. when ImrVoucherUtil
    // finds no relation for this voucher.
    splitContainer.hidePanel(SplitDirection.right, !existsImr);
  }

}
