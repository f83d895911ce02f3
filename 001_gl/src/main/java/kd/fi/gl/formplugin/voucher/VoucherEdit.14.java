package kd.fi.gl.formplugin.voucher;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FlexEdit;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
         HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
         EntryGridBindDataListener {
    private static final String[] ENTRYFIELD = new String[] { "edescription", "account", "assgrp", "expiredate",
             "maincfitem", "maincfassgrp", "suppcfitem", "quantity", "measureunit",
             "price", "currency", "localrate", "oriamount", "debitori", "creditori", "debitlocal", "creditlocal" };

    private void autoBalanceAfterAcctChanged(DynamicObject dyn, int index) {
        if (dyn == null) {
            return;
        }
        DynamicObject argsSetting = this.getVoucherArgsSetting();
        boolean isAutoBalance = argsSetting.getBoolean("isautobalance");
        if (!isAutoBalance) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entries");
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;

        for (int i = 0; i < entryEntity.size(); i++) {
            if (i == index) {
                continue;
            }

            DynamicObject dyn1 = (DynamicObject)entryEntity.get(i);
            debitAmount = debitAmount.add(dyn1.getBigDecimal("debitlocal"));
            creditAmount = creditAmount.add(dyn1.getBigDecimal("creditlocal"));
        }

        // The other rows' totals are balanced onto this row. Example: the others hold debit 100
        // and credit 40, so this row gets credit 60. If they already balance, credit is set to
        // zero. The opposite side of this row is not touched.
        if (debitAmount.compareTo(creditAmount) >= 0) {
            this.getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), index);
        } else {
            this.getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), index);
        }
    }

    private void showVoucherOptions() {
        Object orgObj = this.getModel().getValue("org");
        if (orgObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息",
                      "VoucherEdit_1", "fi-gl-formplugin", new Object[0]));
            return;
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("gl_voucheroptions");

        DynamicObject org = (DynamicObject)orgObj;
        DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
        param.setCustomParam("orgId", org.getPkValue());
        // The creator must be set, because its key is passed to the options form.
        param.setCustomParam("userId", creator.getPkValue());
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        String relationTab = "relationtab";
        if (relationTab.equals(key)) {
            String relationTabCacheKey = "first_" + "relationtab";
            // The relation view is built only the first time the tab is selected. The flag in the
            // cache manager stops it being rebuilt on later switches.
            if (!Boolean.TRUE.toString().equals(this.getCacheManager().get(relationTabCacheKey))) {
                this.getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
                this.getVoucherEditRightTabManager().showRelationView();
            }
        }
    }

    private void setQtyVisible() {
        this.setQtyVisible(this.getModel().getEntryEntity("entries"));
    }

    /**
     * Source type "2" always hides the quantity columns. Otherwise they show if any row with an
     * account has account.isqty set. For status "C" they are also hidden when no row has a measure
     * unit, a non-zero price or a non-zero quantity. The loop stops once both answers are known.
     */
    private void setQtyVisible(List<DynamicObject> entries) {
        IDataModel model = this.getModel();
        if (!model.getValue("sourcetype").equals("2")) {
            boolean isShowQty = false; // 数量显示
            boolean flag = true; // 数量隐藏
            String status = model.getValue("billstatus") != null ? (String)model.getValue("billstatus") : "";
            for (DynamicObject dyo : entries) {
                if (dyo.get("account") != null && isShowQty == false) {
                    isShowQty = dyo.getBoolean("account.isqty");
                }
                if (flag && status.equals("C")) {
                    if (dyo.get("measureunit") != null
                              || dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0
                              || dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0) {
                        flag = false;
                    }
                }
                if (isShowQty && !flag) {
                    break;
                }
            }
            this.getView().setVisible(isShowQty, new String[] { "measureunit", "price", "quantity" });
            if (status.equals("C") && flag) {
                this.getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
            }
        } else {
            this.getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
        }

    }

    /**
     * Per-row values are kept as a JSON map in the page cache, keyed by row index string. -1 means
     * nothing was recorded for that key.
     */
    private int getChangeField(String index) {
        IPageCache cache = this.getPageCache();
        String str = (String)cache.get("changefield");
        if (str == null) {
            return -1;
        } else {
            Map<String, Integer> map = (Map)SerializationUtils.fromJsonString(str, Map.class);
            if (map.get(index) == null) {
                return -1;
            } else {
                return map.get(index) == null ? -1 : map.get(index);
            }
        }
    }

    private void setChangeField(String index, int field) {
        IPageCache cache = this.getPageCache();
        String str = (String)cache.get("changefield");
        if (str == null) {
            Map<String, Integer> changefiedMap = new HashMap();
            changefiedMap.put(index, field);
            String mapStr = SerializationUtils.toJsonString(changefiedMap);
            cache.put("changefield", mapStr);
        } else {
            Map<String, Integer> changefiedMap = (Map)SerializationUtils.fromJsonString(str, Map.class);
            changefiedMap.put(index, field);
            String mapStr = (String)SerializationUtils.toJsonString(changefiedMap);
            cache.put("changefield", mapStr);
        }
    }

    public void cellClick(CellClickEvent evt) {
        // 将摘要按钮的可操作状态联动至表格摘要单元格
        String key = evt.getFieldKey();
        // The fill button is enabled only while a description cell is selected.
        getView().setEnable("edescription".equals(key), "fillentry");
    }

    public void cellDoubleClick(CellClickEvent evt) {
    }

    private void clearBizNumRecord(int index) {
        this.getModel().setValue("biznumrecord", Integer.valueOf(0), index);
    }

    public void onProgress(ProgressEvent event) {
        IPageCache cache = this.getPageCache();
        // The auto-save setting is read once and stored as "true" or "false". Every later progress
        // tick reuses it and saves again while it is on.
        if (cache.get("autosave") != null) {
            if (cache.get("autosaveargs") == null) {
                DynamicObject argsSetting = this.getVoucherArgsSetting();
                boolean isAutoSave = argsSetting.getBoolean("autosave");
                cache.put("autosaveargs", String.valueOf(isAutoSave));

                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            } else {
                String args = cache.get("autosaveargs");
                boolean isAutoSave = Boolean.parseBoolean(args);
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            }
        }
    }

    /**
     * Each setting is read once per page and kept in the page cache as a string. Later calls parse
     * the cached value instead of reading the settings again.
     */
    private boolean rateBizdate() {
        IPageCache pageCache = this.getPageCache();
        String rateSource = pageCache.get("rateBizdate");
        if (rateSource == null) {
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean rateBizdate = argsSetting.getBoolean("ratebybizdate");
            pageCache.put("rateBizdate", String.valueOf(rateBizdate));
            return rateBizdate;
        } else {
            return Boolean.parseBoolean(rateSource);
        }
    }

    private boolean updateRate() {
        IPageCache pageCache = this.getPageCache();
        String updateRate = pageCache.get("updateRate");
        if (updateRate == null) {
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean ifUpdateRate = argsSetting.getBoolean("updaterate");
            pageCache.put("updateRate", String.valueOf(ifUpdateRate));
            return ifUpdateRate;
        } else {
            return Boolean.parseBoolean(updateRate);
        }
    }

    private void autoMoveDown() {
        DynamicObject argsSetting = this.getVoucherArgsSetting();
        boolean isAutoMovedown = argsSetting.getBoolean("isautomovedown");
        if (isAutoMovedown) {
            this.getView().invokeOperation("next");
        }
    }

    private Date getSystemTime() {
        Date now = new Date();

        // 取用户时区的当前时间，按系统时区重新解析后截取到日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
        try {
            String str = format.format(now);
            format.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
            now = format.parse(str);
        } catch (ParseException e) {
        }

        return formatDate(now);
    }

    private boolean checkDateAccountable(Date bookDate) {
        IDataModel m = getModel();
        // Both org and booktype must be set before this is called.
        Long orgId = (Long)((DynamicObject)m.getValue("org")).getPkValue();
        DynamicObject bookType = (DynamicObject)m.getValue("booktype");
        return AccSysUtil.checkDateAccountable(orgId, (Long)bookType.getPkValue(), bookDate);
    }

    /**
     * The time of day is cut back to midnight in the JVM default time zone. Fields 11 to 14 are
     * Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
     */
    private Date formatDate(Date bookDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(bookDate);
        c.set(11, 0);
        c.set(12, 0);
        c.set(13, 0);
        c.set(14, 0);
        return c.getTime();
    }

    private boolean isCopy() {
        return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
    }

    private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
        // Both period ends are inclusive.
        return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
    }

    private void setAccountFlexValue(int rowIndex, Object pkValue) {
        this.getModel().setValue("assgrp", pkValue, rowIndex);
        // The flex control is updated as well as the model so the displayed assist group matches
        // the stored value.
        FlexEdit flexEdit = (FlexEdit)this.getView().getControl("assgrp");
        flexEdit.setFlexModelValue(pkValue, rowIndex);
    }

    private void clearCashflow() {
        IDataModel model = this.getModel();

        String status = (String)model.getValue("billstatus");
        // 已审核的凭证，则不允许清除现金流量
        if ("C".equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68", "fi-gl-formpulgin", new Object[0]));
            return;
        }
        EntryGrid grid = (EntryGrid)this.getView().getControl("entries");
        String split = System.getProperty("billmodel.splitpage");
        // Clearing only runs when the grid is not split into pages and the system property is not
        // set to true.
        if (!grid.isSplitPage() && !Boolean.parseBoolean(split)) {

            // Rows are written directly inside beginInit and endInit, so no change events fire for
            // them. The panel is then refreshed explicitly.
            model.beginInit();

            DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
            Iterator iterator = entryEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject)iterator.next();
                row.set("maincfitem", (Object)null);
                row.set("maincfamount", BigDecimal.ZERO);
                row.set("maincfassgrp", (Object)null);
                row.set("suppcfitem", (Object)null);
                row.set("suppcfamount", BigDecimal.ZERO);
            }

            model.setValue("maincf", (Object)null);
            model.setValue("mcfassgrp", (Object)null);
            model.setValue("maincfamt", BigDecimal.ZERO);
            model.setValue("suppcf", (Object)null);
            model.setValue("suppcfamt", BigDecimal.ZERO);
            // With no cash flow assigned, the unused amounts return to the full totals.
            model.setValue("cashunused", model.getValue("cashtotal"));
            model.setValue("plunused", model.getValue("pltotal"));

            model.endInit();
            this.getView().updateView("cashpanelap");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69", "fi-gl-formpulgin", new Object[0]));
        }
    }

    private VoucherEdit.AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
        if (oldAccount != null && account != null) {
            if (GLUtil.isPLAcct(oldAccount) && GLUtil.isCashAcct(account)) {
                return VoucherEdit.AccountPropType.PLTOCASH;
            } else if (GLUtil.isCashAcct(oldAccount) && GLUtil.isPLAcct(account)) {
                return VoucherEdit.AccountPropType.CASHTOPL;
            } else {
                // UNCHANGE means the new account gains no cash or profit-and-loss property that
                // the old one lacked. A gain other than the two swaps above, such as a plain
                // account becoming a cash account, gives OTHER. A null account on either side also
                // gives OTHER.
                return (!GLUtil.isCashAcct(account) || GLUtil.isCashAcct(oldAccount)) && (!GLUtil.isPLAcct(account) || GLUtil.isPLAcct(oldAccount)) ? VoucherEdit.AccountPropType.UNCHANGE : VoucherEdit.AccountPropType.OTHER;
            }
        } else {
            return VoucherEdit.AccountPropType.OTHER;
        }
    }

    private VoucherEditControlStateRecoder controlStateRecoder;

    @Override
    public void setView(IFormView formView) {
        // The recorder must exist before the view is wrapped, because the proxy records control
        // state through it into the page cache.
        controlStateRecoder = new VoucherEditControlStateRecoder(formView.getPageCache());
        super.setView(VoucherFormViewEnhanceProxy.getProxy(formView, controlStateRecoder));
    }

    @Override
    public void destory() {
        super.destory();
        // 页面关闭时，将缓存中的数据清理
        if (controlStateRecoder != null) {
            // The recorder is closed so its entries in the page cache are released when the page
            // is closed.
            controlStateRecoder.close();
        }
    }

    enum AccountPropType {
         UNCHANGE,
         PLTOCASH,
         CASHTOPL,
         OTHER;
    }

    private void disableViewForCarryOver() {
        IDataModel model = getModel();
        // This only applies to status "B" with the lowercase source type "c". Rows are located by
        // seq, which is 1-based, while the grid index is 0-based.
        if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
            getView().setEnable(Boolean.FALSE, "bookeddate", "vouchertype");
            String[] disableField = Stream.of(ENTRYFIELD)
                .filter(prop -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
                .toArray(String[]::new);
            getModel().getEntryEntity("entries").stream()
                // 结转凭证分户贷方本币出现负数时，这里存在负数，对应分录禁用，可以删除
                .filter(row -> row.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) < 0 || row.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) < 0)
                .map(row -> row.getInt("seq") - 1)
                .forEach(index -> getView().setEnable(Boolean.FALSE, index, disableField));
        }
    }

    private void execGenerateBudget() {
        // The whole voucher, including entries, is handed to the service. The entry grid is
        // refreshed afterwards to show the rows it appends.
        DynamicObject voucherDyn = getModel().getDataEntity(true);
        BudgetAccountingService.get().appendBudgetEntriesFromVoucherDyn(voucherDyn);
        getView().updateView("entries");

        String loadKDString = ResManager.loadKDString("执行成功。", "VoucherEdit_75", GLApp.instance.formpluginModule());
        getView().showSuccessNotification(loadKDString);
    }
}
