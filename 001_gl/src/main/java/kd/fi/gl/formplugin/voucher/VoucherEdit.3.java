package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 * Voucher edit form plugin. It listens for clicks, row clicks, hyperlinks, tab changes, uploads,
 * cell clicks, progress and entry grid binding.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {

    private VoucherEditControlStateRecoder controlStateRecoder;

    /**
     * Only source type "1" is handled. For any other type the iterator is left unread and no row
     * is locked.
     */
    private void afterBindEndingProcessVch(String sourceType, IFormView v, Iterator<DynamicObject> entryItr) {
        // Lock entry rows whose account is of the profit and loss account type
        QFilter typeF = new QFilter("accounttype", "=", "4");
        Set<Object> profitLossSet = BusinessDataServiceHelper.loadFromCache("bd_accounttype", new QFilter[] {typeF}).keySet();
        if ("1".equals(sourceType)) {
            while (entryItr.hasNext()) {
                DynamicObject entryDyo = entryItr.next();
                if (profitLossSet.contains(entryDyo.get("account.accounttype.id"))) {
                    // Rows are disabled by grid index, which is the one-based seq minus one. For
                    // example, seq 3 locks grid row 2 for every property in Voucher.ENTRY_PROPS.
                    int seq = entryDyo.getInt("seq");
                    v.setEnable(Boolean.valueOf(false), seq - 1, Voucher.ENTRY_PROPS.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Returns false only when the organisation has no book types. In that case the panel is
     * disabled and the book type is hidden, so no voucher can be entered. A null org gives an
     * empty name in the tip.
     */
    private boolean setBook(DynamicObject org, Long bookstypeId) {
        IDataModel m = getModel();
        Map<Long, DynamicObject> bookTypeMap = getBookType(org);
        IFormView view = getView();
        if (bookTypeMap.size() == 0) {
            String name = ((org == null) ? "" : org.getString("name"));
            view.showTipNotification(String.format(ResManager.loadKDString("%s没有可用的账簿数据，请先建账簿",
                                    "VoucherEdit_21", "fi-gl-formplugin", new Object[0]),
                            new Object[] {name}));
            view.setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            view.setVisible(Boolean.valueOf(false), new String[] {"booktype"});
            return false;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // A reversing voucher keeps the book and book type it was opened with. True is still
        // returned, so the caller goes on to set the book references.
        Object reverse = map.get("voucheragainst");
        if (reverse != null)
            return true;
        // A missing or unknown book type falls back to the first map entry. Which entry that is
        // depends on the map's iteration order.
        if (null == bookstypeId || bookTypeMap.get(bookstypeId) == null) {
            DynamicObject book = bookTypeMap.values().iterator().next();
            m.setValue("book", book.getPkValue());
            m.setValue("booktype", Long.valueOf(book.getLong("bookstype_id")));
        } else {
            m.setValue("book", bookTypeMap.get(bookstypeId).getPkValue());
            m.setValue("booktype", bookstypeId);
        }
        return true;
    }

    /**
     * The book references and the period are set only after a book is in the model, because both
     * read it from there.
     */
    private void initBook(DynamicObject org, Long bookstypeId) {
        if (!setBook(org, bookstypeId))
            return;
        setBookRef();
        initPeriodAndCurRef();
    }

    private void setBookRef() {
        IDataModel m = getModel();
        DynamicObject book = (DynamicObject)m.getValue("book");
        DynamicObject curperiod = book.getDynamicObject("curperiod");
        // Without a current period the panel is disabled. Period, local currency and voucher type
        // are then left unset.
        if (curperiod == null) {
            DynamicObject bt = (DynamicObject)m.getValue("booktype");
            getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置当前期间！",
                                    "VoucherEdit_22", "fi-gl-formplugin", new Object[0]),
                            new Object[] {bt.getString("name")}));
            getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            return;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        // For a reversing voucher the period is only raised to the current period when its id is
        // smaller. Otherwise it is kept.
        if (reverse != null) {
            long voucherPeriod = ((DynamicObject)getModel().getValue("period")).getLong("id");
            if (voucherPeriod < curperiod.getLong("id"))
                m.setValue("period", Long.valueOf(curperiod.getLong("id")));
        } else {
            m.setValue("period", Long.valueOf(curperiod.getLong("id")));
            Long locCurId = book.getLong("basecurrency.id");
            m.setValue("localcur", locCurId);
            DynamicObject vt = book.getDynamicObject("defaultvouchertype");
            if (vt != null) {
                // The default voucher type is applied only when the cached record shows it as
                // enabled.
                boolean isEnable = BusinessDataServiceHelper.loadSingleFromCache(vt.getPkValue(), vt.getDataEntityType().getName(), "enable")
                        .getBoolean("enable");
                if (isEnable)
                    m.setValue("vouchertype", Long.valueOf(vt.getLong("id")));
            }
        }
    }

    /**
     * When isLoad is true, the dates and period loaded with the voucher are kept. The minimum
     * date, cached periods and page cache entry are refreshed either way.
     */
    private void initPeriod(boolean isLoad) {
        DynamicObject book = getValueGetter().getBook();
        DynamicObject curPeriodDynObj = book.getDynamicObject("curperiod");
        DataEntityPropertyCollection properties = curPeriodDynObj.getDataEntityType().getProperties();
        // The current period may lack its date fields. In that case it is reloaded from cache with
        // begindate and enddate.
        if (!properties.containsKey("begindate") || !properties.containsKey("enddate"))
            curPeriodDynObj =
                    BusinessDataServiceHelper.loadSingleFromCache(curPeriodDynObj.get("id"), "bd_period",
                            String.join(",", new String[] {"begindate", "enddate"}));
        DynamicObject periodTypeDynObj = book.getDynamicObject("periodtype");
        long periodTypeId = periodTypeDynObj.getLong("id");
        Date curPeriodBegin = curPeriodDynObj.getDate("begindate");
        Date curPeriodEnd = curPeriodDynObj.getDate("enddate");
        Date bookDateFromEdit = getValueGetter().getBookDate();

        Date bookDate = null;
        // The book date is chosen in this order. A copy keeps its date if that date is
        // accountable. Otherwise system time is used when the setting is on and it is accountable,
        // or when it falls inside the current period. Failing both, the current period end is
        // used. For example, with the current period 1–31 Mar, system time 5 Apr and the setting
        // off, the book date is 31 Mar.
        if (!isLoad) {
            if (isCopy() && checkDateAccountable(bookDateFromEdit)) {
                bookDate = bookDateFromEdit;
            }
            if (bookDate == null) {
                Date systemTime = getSystemTime();
                boolean isUseSysTime = getVoucherArgsSetting().getBoolean("isusesystime");
                if (isUseSysTime && checkDateAccountable(systemTime)) {
                    bookDate = systemTime;
                } else if (isDateInRange(systemTime, curPeriodBegin, curPeriodEnd)) {
                    bookDate = systemTime;
                } else {
                    bookDate = curPeriodEnd;
                }
            }
            // Zero means no period has been chosen yet. The period already on the form wins if it
            // contains the book date. Next comes the current period, then a lookup by period type.
            long periodId = 0L;
            DynamicObject periodDynObjOnEdit = getValueGetter().getPeriodDynObj();
            if (null != periodDynObjOnEdit) {
                Date begin = periodDynObjOnEdit.getDate("begindate");
                Date end = periodDynObjOnEdit.getDate("enddate");
                if (isDateInRange(bookDate, begin, end)) {
                    periodId = periodDynObjOnEdit.getLong("id");
                }
            }
            if (periodId == 0L) {
                if (isDateInRange(bookDate, curPeriodBegin, curPeriodEnd)) {
                    periodId = curPeriodDynObj.getLong("id");
                } else {
                    DynamicObject period = GLUtil.getPeriodByDate(bookDate, periodTypeId);
                    if (period == null) {
                        // With no period for the book date, the panel is disabled. The method
                        // returns before the minimum date and the page cache are set.
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
                                        "VoucherEdit_44", "fi-gl-formplugin", new Object[0]),
                                periodTypeDynObj.getString("name")));
                        getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
                        return;
                    }
                    periodId = period.getLong("id");
                }
            }
            // The three values are written inside beginInit/endInit so that no property change
            // handling runs for them. The views are then refreshed explicitly below.
            this.getModel().beginInit();
            this.getModel().setValue("bizdate", bookDate);
            this.getModel().setValue("bookeddate", bookDate);
            this.getModel().setValue("period", Long.valueOf(periodId));
            this.getModel().endInit();
        }
        DynamicObject startPeriod = book.getDynamicObject("startperiod");
        if (!startPeriod.getDataEntityType().getProperties().containsKey("begindate"))
            startPeriod =
                    BusinessDataServiceHelper.loadSingleFromCache(startPeriod.get("id"), "bd_period",
                            "begindate");
        Date startDate = startPeriod.getDate("begindate");
        DateEdit dateControl = (DateEdit)getView().getControl("bookeddate");
        // Dates before the begin date of the book's start period cannot be picked.
        dateControl.setMinDate(startDate);
        getView().updateView("bizdate");
        getView().updateView("bookeddate");
        getView().updateView("period");
        // bookDate stays null on load, so this runs only for copies. Rates are recalculated
        // separately for the business date and the booked date, each only when it differs from the
        // copied value.
        if (isCopy() && bookDate != null) {
            Date bizDateFromEdit = getValueGetter().getBizDate();
            if (bookDate.compareTo(bizDateFromEdit) != 0)
                dateChangedUpdateRate(true);
            if (bookDate.compareTo(bookDateFromEdit) != 0) {
                dateChangedUpdateRate(false);
            }
        }

        DynamicObjectCollection periodCollection =
                GLUtil.getPeriodByDate(getValueGetter().getBookDate(), String.join(",", new String[] {"id", "name"}),
                        periodTypeId);
        DynamicObject periodOnEdit = getValueGetter().getPeriodDynObj();

        cachePeriodId(periodCollection,
                (curPeriodDynObj.getLong("id") == periodOnEdit.getLong("id")) && periodOnEdit.getBoolean("isadjustperiod"),
                periodOnEdit.getLong("id"));

        String curPeriodIdStr = curPeriodDynObj.getString("id");
        if (curPeriodIdStr.isEmpty()) {
            getView()
                    .showTipNotification(String.format(ResManager.loadKDString("%s账簿对应当前期间异常，获取为空！",
                                    "VoucherEdit_24", "fi-gl-formplugin", new Object[0]),
                            new Object[] {book.getString("name")}));
            return;
        }
        // Later handlers read the current period id from this cache key.
        getPageCache().put("book_curperiod", curPeriodIdStr);
    }

    private void visibleAndWidth(boolean value, int configIndex, String... keys) {
        VoucherEditVisibleHelper.setVisibleAndWidth(getView(), configIndex, value, keys);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initUserInfo();
        BasedataEdit vouType = (BasedataEdit)getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "VoucherEdit_25",
                "fi-gl-formplugin", new Object[0])));
        getPageCache().put("isShow", "false");
        hideFlex();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        EntryGrid grid = (EntryGrid)getControl("entries");
        grid.getSelectRows();
        String rowStr = String.valueOf(evt.getRow());
        // A repeated click on the same row is ignored, unless a submit flagged the cash flow panel
        // as hidden. In that case the panel is rebuilt.
        if (rowStr.equals(getCacheManager().get("entryRowClick"))
                && !"true".equals(getCacheManager().get("submitHideCashFlow")))
            return;
        getCacheManager().set("entryRowClick", rowStr);
        getCacheManager().set("submitHideCashFlow", "false");
        Control ce = (Control)evt.getSource();
        String entryname = ce.getKey();

        IFormView view = getView();
        if ("entries".endsWith(entryname)) {
            EntryInfo entryPageInfo = model.getEntryPageInfo("entries");
            // Clicks on rows outside the current page or beyond the entry count are ignored.
            if (!entryPageInfo.inCurrentPage(evt.getRow()) || evt.getRow() >= getValueGetter().getEntryCount())
                return;
            // Refreshing the cash flow totals and panel may mark the model dirty. The earlier flag
            // is restored so that a plain click does not count as an edit.
            boolean old = model.getDataChanged();
            dealCFTotal();
            dealCashFlowPanel(evt.getRow());
            if (!old)
                model.setDataChanged(false);
            String status = (String)model.getValue("billstatus");
            // Autofill runs only in statuses "A" and "B". These are the same statuses that allow
            // amount swapping on double click.
            if ("A".equals(status) || "B".equals(status))
                fieldAutoFill(evt.getRow());
            VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(evt, getView(),
                    (Long)model.getValue(GLField.id_("org")), status);

            if (evt.getRow() != -1) {
                // A row with zero credit shows the debit total for its account. Any other row
                // shows the credit total.
                String baldc =
                        ((BigDecimal)model.getValue("creditlocal", evt.getRow())).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
                setBalance(evt.getRow(), baldc);
            }
            setLabelText("ballab", "");
            setLabelText("endbal", "");
            // For isdap rows, outside view mode, the cash flow fields named in the cached
            // entry-field-key list are locked once the row has an account.
            if ((evt.getRow() != -1) && ((Boolean)model.getValue("isdap", evt.getRow())).booleanValue()
                    && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                String json = (String)getPageCache().get("entry-field-key");
                if (null != json) {
                    List<String> entryField = (List<String>)SerializationUtils.fromJsonString(json, List.class);
                    if (null != model.getValue("account", evt.getRow())) {
                        if (entryField.contains("maincfitem"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"maincf", "maincfamt"});
                        if (entryField.contains("maincfassgrp"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"mcfassgrp"});
                        if (entryField.contains("suppcfitem"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"suppcf", "suppcfamt"});
                    }
                }
            }
        }
    }

    private String getCurTabText(String baldc) {
        return (baldc.equals("credit"))
                ? ResManager.loadKDString("当前科目贷方合计：", "VoucherEdit_26", "fi-gl-formplugin",
                new Object[0])
                : ResManager.loadKDString("当前科目借方合计：", "VoucherEdit_27", "fi-gl-formplugin",
                new Object[0]);
    }

    /**
     * Totals are keyed "<account number>:debit" or "<account number>:credit". The map is built
     * once, cached as JSON, and read from the cache afterwards. A missing key shows zero.
     */
    private void setBalance(int index, String baldc) {
        IPageCache pc = getPageCache();
        IDataModel model = getModel();
        String balcache = pc.get("local-bal-key");
        DynamicObject acct = (DynamicObject)model.getValue("account", index);
        if (null == acct) {
            setLabelText("curlab", "");
            setLabelText("curbal", "");
            return;
        }
        String tab = getCurTabText(baldc);
        setLabelText("curlab", tab);
        String accNum = acct.getString("number");
        DynamicObject loccur = (DynamicObject)model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");
        if (null == balcache) {
            Map<String, String> map = getVoucherEditView().getVoucherEditSummry().getAccountSum();
            pc.put("local-bal-key", SerializationUtils.toJsonString(map));
            BigDecimal bal = (map.get(accNum + ":" + baldc) == null) ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc));
            setLabelText("curbal", getUserFormatter().formatAmount(bal, "", amtprecision));
        } else {
            Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(balcache, Map.class);
            BigDecimal bal = (map.get(accNum + ":" + baldc) == null) ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc).toString());
            setLabelText("curbal", getUserFormatter().formatAmount(bal, "", amtprecision));
        }
    }

    public void entryRowDoubleClick(RowClickEvent e) {
        String status = (String)getModel().getValue("billstatus");
        // No swap happens if either amount cell was recorded as disabled.
        boolean amountFieldDisable = !controlStateRecoder.getEntryState("debitlocal", e.getRow())
                || !controlStateRecoder.getEntryState("creditlocal", e.getRow());
        if (amountFieldDisable)
            return;
        if (status.equals("A") || status.equals("B")) {
            EntryGrid entryGrid = (EntryGrid)getControl("entries");
            String nameField = entryGrid.getEntryState().getFocusField();
            switch (nameField) {
                case "debitlocal":
                    exchangeAmt("debitlocal", "creditlocal", e.getRow());
                    break;
                case "creditlocal":
                    exchangeAmt("creditlocal", "debitlocal", e.getRow());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The swap is blocked when the row's notice is checked or the row has write-off records.
     */
    private void exchangeAmt(String source, String tar, int row) {
        if (getVoucherEditRightTabManager().getEntryRowNoticeCheckStatus(row))
            return;
        if (ReciprocalUtils.existsWriteOffRecord(getModel(), row))
            return;
        EntryGrid entryGrid = (EntryGrid)getControl("entries");
        BigDecimal s = (BigDecimal)entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal)entryGrid.getModel().getValue(tar, row);
        // An amount moves only into an empty or zero cell from a nonzero one. For example,
        // double-clicking debit with debit 0 and credit 100 gives debit 100 and credit 0.
        if ((s == null || s.signum() == 0) && t != null && t.signum() != 0) {
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        if (key != null && !"entrydc".equals(key)) {
            // Of all property changes, only bookeddate gets period handling here.
            if ("bookeddate".equals(key))
                dealPeriod(e);
            return;
        }
    }
}
