/*
 * Backs an adjusting-voucher form that shows two entry grids: "entries" for the current book and
 * "entries_main" for a voucher copied from another book of the same org. The import button opens a
 * modal voucher picker. Its close callback loads the chosen voucher, finds the matching account in
 * the current book's account table, converts amounts with the current book's exchange rates, and
 * fills both grids row by row. The source book and voucher ids wait in the page cache until a save
 * or submit succeeds, and then a gl_voucher_relation record links the two vouchers. Later loads
 * and hyperlink clicks follow that relation back to the source voucher.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableSet;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.consts.MappingTypeEnum;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.AssgrpDefValUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * Form plugin that reacts to toolbar clicks, the picker's close callback, the load and create
 * events, save and submit results, and hyperlink clicks on the main grid.
 */
public class VoucherEditAjust extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Used only to build the full property path of the source book's local currency id.
     */
    private static final VoucherSchema voucherSchema = new VoucherSchema();
    private static final Log logger = LogFactory.getLog(VoucherEditAjust.class);
    /**
     * Cash flow fields of the target grid; they are copied only when both books share the same
     * cash flow setting and the form allows cash flow design.
     */
    private static final Set<String> cashflowProp = ImmutableSet.of("maincfitem","maincfassgrp","maincfamount","suppcfitem","suppcfamount");
    /**
     * Created lazily by getVoucherEditView; this class only uses it to read the org id.
     */
    private VoucherEditView voucherEditView;
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbsave");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entries_main");
        // Clicks on the main grid's account and assistant cells arrive in hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String name = evt.getItemKey();
        IDataModel model = this.getModel();
        // Opens the voucher picker with a single selection, limited through custom params to the
        // form's org and book type; action id "voucherid" sends the picked id to closedCallBack.
        if ("importmainvoucher".equals(name)) {
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("gl_voucher_f7new");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("org", model.getValue("org_id"));
            show.setCustomParam("booktype", model.getValue("booktype_id"));
            // This second setShowType call replaces the MainNewTabPage style set above, so the
            // picker opens as a 1000 by 600 modal dialog.
            show.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("600");
            styleCss.setWidth("1000");
            show.setMultiSelect(false);
            show.getOpenStyle().setInlineStyleCss(styleCss);
            show.setCloseCallBack(new CloseCallBack(this, "voucherid"));
            this.getView().showForm(show);
        }
    }
    
    /**
     * Reads the gl_voucher metadata; the entry item properties drive both the select list and the
     * field-by-field copy.
     */
    private DataEntityPropertyCollection getVoucherEntryProps() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
        DynamicCollectionProperty properties = (DynamicCollectionProperty) dataEntityType.getProperty("entries");
        DynamicObjectType dynamicCollectionItemPropertyType = properties.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryProps = dynamicCollectionItemPropertyType.getProperties();
        return entryProps;
    }
    
    /**
     * Builds a comma-separated select list of fixed header fields followed by every entry property
     * name, e.g. "localcur,billno,book,...,entries,id,seq,account,...", so that one load returns
     * the voucher with all of its entry fields.
     */
    private String getVoucherSelects(DataEntityPropertyCollection props) {
        StringBuilder sb = new StringBuilder(String.join(",", "localcur", "billno", "book", "creator", "org", "bizdate", "bookeddate", "entries"));
        for (IDataEntityProperty prop : props) {
            sb.append(",").append(prop.getName());
        }
        return sb.toString();
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String name = closedCallBackEvent.getActionId();
        IPageCache pageCache = this.getPageCache();
        // Return data is null when the picker closes without a selection, and then the form is
        // left unchanged.
        if ("voucherid".equals(name) && null != closedCallBackEvent.getReturnData()) {
            DataEntityPropertyCollection entryProps = getVoucherEntryProps();
            // load the selected main-book voucher
            long vouid = Long.parseLong(closedCallBackEvent.getReturnData().toString());
            DynamicObject srcVchDyn = BusinessDataServiceHelper.loadSingle(vouid, "gl_voucher", getVoucherSelects(getVoucherEntryProps()));
            IDataModel model = this.getModel();
            long orgid = (long) model.getValue("org_id");
            // The source book's account table filters the mappings and is compared with the target
            // table below.
            long accTableId = srcVchDyn.getDynamicObject("book").getLong("accounttable_id");
            // remembered so that the voucher relation can be saved later
            pageCache.put("bookId", String.valueOf(srcVchDyn.getLong("book_id")));
            pageCache.put("sourceVoucherId", String.valueOf(srcVchDyn.getLong("id")));
            long ajustAccTableId = ((DynamicObject) model.getValue("book")).getLong("accounttable_id");
            // A missing cache entry parses as false.
            boolean curLocalSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
            // Cash flow setting of the source org at the source booked date; it must equal
            // curLocalSet before cash flow fields are carried over.
            boolean sourceLocalSet = CashflowLocalSetUtil.isLocalSet(srcVchDyn.getLong(GLField.id_("org")), srcVchDyn.getDate("bookeddate"));
            AccountBookInfo manageBook = getManageBook();
            // Base currency of the source book; any entry in another currency makes the foreign
            // currency columns visible at the end.
            long mainBookLocalCurrency = srcVchDyn.getLong(voucherSchema.book.toInnerProp(new AccountBookSchema().localeCurrency).toFullNameWithID());
            // source account master id -> target account master id
            Map<Long, Long> sourceToTargetAcc = new HashMap<>(40);
            // The mappings must be visible to the current org, enabled, start from the source
            // account table, and be of the primary-secondary type.
            QFilter amFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", orgid);
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter srcFilter = new QFilter("srcacttable", "=", accTableId);
            QFilter mappingTypeFilter = new QFilter("mappingtype", "=", MappingTypeEnum.PRIMARY_SECONDARY.getValue());
            DynamicObject[] acMappings = BusinessDataServiceHelper.load("bd_accountmapping", "srcacttable,goalacttable,goalacttable.masterid,mappinginfoentry,mappinginfoentry.srcact,mappinginfoentry.goalact",
                    new QFilter[] {amFilter, enableFilter, srcFilter, mappingTypeFilter});
            // true: no usable account mapping, accounts are matched by master id
            boolean flag = true;
            if (null != acMappings && acMappings.length != 0) {
                for (DynamicObject mappingDyn : acMappings) {
                    for (DynamicObject source : mappingDyn.getDynamicObjectCollection("mappinginfoentry")) {
                        // Only mapping lines whose goal account belongs to the current book's
                        // table are used; if several lines map the same source master id, the last
                        // one read wins.
                        if (source.getLong("goalact.accounttable.id") == ajustAccTableId) {
                            sourceToTargetAcc.put(source.getLong("srcact.masterid"), source.getLong("goalact.masterid"));
                        }
                    }
                }
                // Accounts switch to lookup through the mapping only when at least one usable pair
                // was found.
                if (sourceToTargetAcc.size() > 0) {
                    flag = false;
                }
            }
            // different account tables need a mapping
            if (accTableId != ajustAccTableId && (null == acMappings || acMappings.length == 0 || sourceToTargetAcc.size() == 0)) {
                this.getView().showConfirm(ResManager.loadKDString("\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u79d1\u76ee\u5bf9\u7167\u5173\u7cfb", "VoucherEditAjust_0", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.None);
                return;
            }
            // Accounts of the target table whose version covers the period end: startdate on or
            // before it and enddate after it.
            QFilter accounttableF = new QFilter("accounttable", "=", ajustAccTableId);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
            DynamicObject period = (DynamicObject) model.getValue("period");
            QFilter qdate = new QFilter("startdate", "<=", period.getDate("enddate"));
            QFilter qdate2 = new QFilter("enddate", ">", period.getDate("enddate"));
            // The query yields one row per currency entry, so an account limited to currencies A
            // and B appears twice and the loop builds the list [A, B].
            DynamicObjectCollection accountsLocs = QueryServiceHelper.query("bd_accountview", "id,masterid,acctcurrency,currencyentry.currency currency",
                    new QFilter[] {accounttableF, baseDataFilter, qdate, qdate2});
            // account id -> allowed currencies (null: no currency, empty: all currencies)
            Map<Long, List<Long>> accToCurrency = new HashMap<>(accountsLocs.size());
            // account master id -> account id
            Map<Long, Long> accountLocMap = new HashMap<>(accountsLocs.size());
            for (DynamicObject account : accountsLocs) {
                long accountId = account.getLong("id");
                List<Long> list = accToCurrency.get(accountId);
                // The list already stored for this account is extended, so repeated rows add their
                // currencies to one list.
                if (list == null) {
                    list = new ArrayList<>(6);
                }
                if ("nocurrency".equals(account.getString("acctcurrency"))) {
                    accToCurrency.put(accountId, null);
                } else if ("allcurrency".equals(account.getString("acctcurrency"))) {
                    accToCurrency.put(accountId, list);
                } else {
                    list.add(account.getLong("currency"));
                    accToCurrency.put(accountId, list);
                }
                // If several rows share a master id, the id from the last row read is kept.
                accountLocMap.put(account.getLong("masterid"), account.getLong("id"));
            }
            DynamicObjectCollection sourceEntrys = srcVchDyn.getDynamicObjectCollection("entries");
            // Property names that exist on each grid of this form; fields without a counterpart on
            // both grids are not copied.
            Set<String> localEntryPros = getLocalEntryProp("entries");
            Set<String> localMainEntryPros = getLocalEntryProp("entries_main");
            // Both grids are emptied first, so an import replaces earlier rows instead of
            // appending.
            model.deleteEntryData("entries");
            model.deleteEntryData("entries_main");
            model.setValue("localcur_main", srcVchDyn.get("localcur"));
            Date bizDate = (Date) model.getValue("bizdate");
            // Rates of the current book keyed by currency id; getRate adds zero-rate entries for
            // missing currencies, and showNoneRateFoundTips lists those later.
            Map<Long, ExchangeRate> exchangeRateRepoForManage = parseRateForAccountBook(manageBook, bizDate);
            boolean isAllLocalCurrency = true;
            // Each iteration adds exactly one row to each grid, starting from empty grids, so row
            // and rowMain always hold the same index.
            for (DynamicObject sourceEntry : sourceEntrys) {
                boolean setAjustEntry = true;
                int row = model.createNewEntryRow("entries");
                int rowMain = model.createNewEntryRow("entries_main");
                Long accountLoc = 0L;
                DynamicObject srcAcctDyn = sourceEntry.getDynamicObject("account");
                if (srcAcctDyn == null) {
                    continue;
                }
                long accountMasterid = srcAcctDyn.getLong("masterid");
                // Resolves the target account: by master id directly when there is no mapping,
                // otherwise source master id, then the mapped master id, then the account id. If
                // the account cannot be resolved, the main row is still filled, but the
                // current-book row gets no copied values or amounts.
                if (flag) {
                    accountLoc = accountLocMap.get(accountMasterid);
                    if (accountLoc == null || accountLoc == 0) {
                        setAjustEntry = false;
                    }
                } else {
                    Long accTarget = sourceToTargetAcc.get(accountMasterid);
                    if (accTarget == null || accTarget == 0) {
                        setAjustEntry = false;
                    } else {
                        accountLoc = accountLocMap.get(accTarget);
                        if (accountLoc == null || accountLoc == 0) {
                            setAjustEntry = false;
                        }
                    }
                }
                model.setValue("account_main", sourceEntry.get("account"), rowMain);
                AccountBookInfo mainBook = getMainBook();
                // The accounting type column is filled only for a budget main book; afterBindData
                // hides that column otherwise.
                if (null != mainBook && mainBook.isBudget()) {
                    model.setValue("accountingtype_main", AccountUtils.parseAccountingType(srcAcctDyn), rowMain);
                }
                // Value changes are set in init mode; each path below reaches endInit, either at
                // the early continue or at the end of the loop body.
                model.beginInit();
                model.setValue("account", accountLoc, row);
                model.setValue("account_id", accountLoc, row);
                long currencyOri = sourceEntry.getLong("currency.id");
                if (currencyOri != mainBookLocalCurrency) {
                    isAllLocalCurrency = false;
                }
                model.setValue("currency_main", currencyOri, row);
                // Computed once per entry and used both for the field copy and for the cash flow
                // amount.
                boolean curPermitDesignCashflow = CashFlowItemHelper.permitDesignCashflow(model);
                // copy the common entry fields
                for (IDataEntityProperty prop : entryProps) {
                    String proName = prop.getName();
                    // Skips id, seq, account, any field ending in _id, oriamount, assgrp and
                    // accountingtype, which are set separately or derived, and any name missing on
                    // either grid.
                    if (proName.equals("id") || proName.equals("seq") || proName.equals("account") || proName.endsWith("_id") || proName.equals("oriamount")
                            || proName.equals("assgrp") || proName.equals("accountingtype") || !localEntryPros.contains(proName) || !localMainEntryPros.contains(proName + "_main")) {
                        continue;
                    }
                    // cash flow fields are copied only when both books use the same cash flow setting
                    if (setAjustEntry && (curLocalSet == sourceLocalSet && curPermitDesignCashflow || !cashflowProp.contains(proName))) {
                        model.setValue(proName, sourceEntry.get(proName), row);
                    }
                    model.setValue(proName + "_main", sourceEntry.get(proName), rowMain);
                }
                model.setValue("currency_main", sourceEntry.get("currency"), rowMain);
                // The original amount is taken from the debit or credit side according to entrydc.
                model.setValue("oriamount_main", getOriAmt(sourceEntry), rowMain);
                model.setValue("assgrp_main", sourceEntry.get("assgrp"), rowMain);
                if (!setAjustEntry) {
                    model.endInit();
                    continue;
                }
                long currency = sourceEntry.getLong("currency.id");
                long localCurrency = (long) model.getValue("localcur_id");
                // Amount precision of the current book's local currency, used to round the
                // converted amount.
                int currencyScale = BusinessDataServiceHelper.loadSingleFromCache(localCurrency, "bd_currency").getInt("amtprecision");
                ExchangeRate rate = getRate(exchangeRateRepoForManage, currency, localCurrency, bizDate);
                BigDecimal oriAmt = getOriAmt(sourceEntry);
                // The rate type's own calculator turns the original amount into the local amount,
                // using the rate value and the precision above.
                BigDecimal locAmt = rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(), oriAmt, currencyScale);
                BigDecimal sourceAmtForCashFlow = sourceEntry.getBigDecimal("maincfamount");
                // fall back to the base currency when the target account does not allow the currency
                if (currency != manageBook.getBaseCurrencyId()) {
                    List<Long> accCurrency = accToCurrency.get(accountLoc);
                    if (accCurrency == null || (accCurrency.size() != 0 && !accCurrency.contains(currency))) {
                        rate = (ExchangeRate) rate.clone();
                        oriAmt = locAmt;
                        rate.setDirectRate(BigDecimal.ONE);
                        rate.setIndirectRate(BigDecimal.ONE);
                        currency = manageBook.getBaseCurrencyId();
                    }
                }
                model.setValue("currency", currency, row);
                // Sign of the cash flow amount: -1 when the cash flow item direction is "o", else
                // 1, multiplied by entrydc and negated. Example: direction "o" with entrydc "1"
                // gives -1, times 1, negated, so 1; another direction with entrydc "1" gives -1.
                BigDecimal coff = "o".equals(sourceEntry.getString("maincfitem.direction")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                coff = coff.multiply(new BigDecimal(sourceEntry.getString("entrydc"))).negate();
                // A zero source cash flow amount leaves the field as it is.
                if (sourceAmtForCashFlow.compareTo(BigDecimal.ZERO) != 0 && curLocalSet == sourceLocalSet && curPermitDesignCashflow) {
                    model.setValue("maincfamount", locAmt.multiply(coff), rowMain);
                }
                // Writes the local amount to the debit or credit column according to the row's
                // entrydc, which the field copy set earlier.
                setLocAmt(model, locAmt, rowMain);
                model.setValue("oriamount", oriAmt, rowMain);
                model.setValue("localrate", rate.getValue(), rowMain);
                model.setValue("ratetype", rate.getRateType().getStrValue(), rowMain);
                long accountIDInManage = (long) model.getValue("account_id", rowMain);
                long accountIDInMain = (long) model.getValue("account_main_id", rowMain);
                DynamicObject assgrpDyoInMain = sourceEntry.getDynamicObject("assgrp");
                // Assistant values for the target account: the main entry's assgrp JSON, or every
                // flex field of the main account with null values when it has none.
                Map<String, Object> assgrpFieldInManage = new HashMap<>();
                Set<String> fieldSetInManage = getFlexFields(accountIDInManage);
                Set<String> fieldSetInMain = getFlexFields(accountIDInMain);
                Map<String, Object> assgrpFieldInMain;
                if (assgrpDyoInMain != null) {
                    assgrpFieldInMain = (Map<String, Object>) SerializationUtils.fromJsonString(assgrpDyoInMain.getString("value"), Map.class);
                } else {
                    assgrpFieldInMain = new HashMap<>();
                    fieldSetInMain.forEach(field -> assgrpFieldInMain.put(field, null));
                }
                // keep only the assistant fields that the target account checks
                assgrpFieldInMain.entrySet().stream().filter(entry -> fieldSetInManage.contains(entry.getKey()))
                        .forEach(entry -> assgrpFieldInManage.put(entry.getKey(), entry.getValue()));
                List<String> nullFieldToRemove =
                        assgrpFieldInManage.entrySet().stream().filter(entry -> entry.getValue() == null).map(Map.Entry::getKey).collect(Collectors.toList());
                nullFieldToRemove.forEach(assgrpFieldInManage::remove);
                Long currencyID = (Long) model.getValue("currency_id", rowMain);
                Long accountID = (Long) model.getValue("account_id");
                Long acctTableID = manageBook.getAccountTableId();
                Long orgID = manageBook.getOrgId();
                Long userID = ContextUtil.getUserId();
                // Finds the assistant group record for the current book's org, book type, table,
                // user, account and currency that matches these values.
                Object assgrpPK =
                        AssgrpDefValUtil.getAssgrpDefVal(orgID, manageBook.getBookTypeId(), acctTableID, userID, accountID, currencyID, assgrpFieldInManage);
                model.setValue("assgrp_main", assgrpDyoInMain == null ? 0L : assgrpDyoInMain.getPkValue(), rowMain);
                model.setValue("assgrp", assgrpPK, rowMain);
                DynamicObject acctDyoInManage = BusinessDataServiceHelper.loadSingleFromCache(accountID, "bd_accountview", "accheck");
                // The expiry date defaults to the business date when the target account uses
                // accheck.
                if (acctDyoInManage != null && acctDyoInManage.getBoolean("accheck")) {
                    this.getView().getModel().setValue("expiredate", bizDate, rowMain);
                }
                model.endInit();
                this.getView().updateView("entries");
                this.getView().updateView("entries_main");
            }
            // Rate types for the main rows use the source voucher's dates and local currency,
            // after all rows exist.
            updateMainEntryRateType(srcVchDyn.getLong("org.id"), ContextUtil.getUserId(), srcVchDyn.getDate("bizdate"), srcVchDyn.getDate("bookeddate"),
                    srcVchDyn.getLong(GLField.id_("localcur")));
            this.caclSumDebitLocalAmt();
            // Reports currencies whose rate was missing or zero during this import.
            showNoneRateFoundTips(exchangeRateRepoForManage, this.getView(), getManageBook());
            // show the foreign currency columns when any entry is not in the local currency
            if (! isAllLocalCurrency) {
                visibleAndWidth(true,ratioOriRateCurr(1),"ratetype_main", "oriamount_main", "localrate_main");
            }
            this.getView().updateView("entries");
            this.getView().updateView("entries_main");
        }
    }
    
    /**
     * Lists currencies whose rate value is zero and, if any remain, shows a five second tip naming
     * the book type, the base currency and those currencies.
     */
    private void showNoneRateFoundTips(Map<Long, ExchangeRate> exchangeRateRepoForManage, IFormView view, AccountBookInfo manageBook) {
        List<Long> currencyWithNoneRate =
                exchangeRateRepoForManage.entrySet().stream().filter(entry -> entry.getValue().getValue().compareTo(BigDecimal.ZERO) == 0).mapToLong(Map.Entry::getKey)
                        .boxed().collect(Collectors.toList());
        if (currencyWithNoneRate.isEmpty()) {
            return;
        }
        // The base currency is added so that its name loads in the same batch; removing it
        // afterwards leaves only zero-rate foreign currencies.
        currencyWithNoneRate.add(manageBook.getBaseCurrencyId());
        Map<Object, DynamicObject> currencyRepo = BusinessDataServiceHelper.loadFromCache(currencyWithNoneRate.toArray(), "bd_currency");
        String localeCurrencyName = currencyRepo.remove(manageBook.getBaseCurrencyId()).getLocaleString("name").getLocaleValue();
        // Empty when the base currency was the only zero-rate entry, so no tip is shown.
        if (currencyRepo.isEmpty()) {
            return;
        }
        // Example: zero rates for two currencies give both names joined by the localized
        // separator.
        String noneRateNameStr =
                currencyRepo.values().stream().map(currencyDyo -> currencyDyo.getLocaleString("name").getLocaleValue()).collect(Collectors.joining(ResManager.loadKDString("\uff0c", "VoucherEditAjust_1", "fi-gl-formplugin", new Object[0])));
        String bookTypeName = BusinessDataServiceHelper.loadSingleFromCache(manageBook.getBookTypeId(), "bd_accountbookstype").getLocaleString("name").getLocaleValue();
        String tipsNoneRate = String.format(ResManager.loadKDString("%1$s\u4e0b\u7684\u6c47\u7387\u8868\u4e0d\u5b58\u5728%2$s\u548c\u4ee5\u4e0b\u5e01\u522b\u7684\u6c47\u7387\uff1a%3$s\u3002", "VoucherEditAjust_2", "fi-gl-formplugin", new Object[0]), bookTypeName, localeCurrencyName, noneRateNameStr);
        view.showTipNotification(tipsNoneRate, 5000);
    }
    
    /**
     * Returns the rate for a currency from the map; a missing currency gets a new rate with the
     * looked-up rate type and zero direct and indirect rates, and a null value is zeroed. The
     * result is put back so the map covers each currency used.
     */
    private ExchangeRate getRate(Map<Long, ExchangeRate> exchangeRateRepoForManage, long currency, long locCurrency, Date bizDate) {
        ExchangeRate exchangeRate = exchangeRateRepoForManage.get(currency);
        if (exchangeRate == null) {
            exchangeRate = new ExchangeRate();
            exchangeRate.setRateType(RateServiceHelper.getRateType(currency, locCurrency, bizDate));
            exchangeRate.setDirectRate(BigDecimal.ZERO);
            exchangeRate.setIndirectRate(BigDecimal.ZERO);
        } else if (exchangeRate.getValue() == null) {
            exchangeRate.setDirectRate(BigDecimal.ZERO);
            exchangeRate.setIndirectRate(BigDecimal.ZERO);
        }
        exchangeRateRepoForManage.put(currency, exchangeRate);
        return exchangeRate;
    }
    
    /**
     * A null entrydc counts as debit "1"; any other value writes the credit column.
     */
    private void setLocAmt(IDataModel model, BigDecimal amt, int row) {
        String dc = model.getValue("entrydc", row) == null ? "1" : (String) model.getValue("entrydc", row);
        if ("1".equals(dc)) {
            model.setValue("debitlocal", amt, row);
        } else {
            model.setValue("creditlocal", amt, row);
        }
    }
    
    /**
     * Same rule as setLocAmt: debitori for "1" or null, creditori for anything else.
     */
    private BigDecimal getOriAmt(DynamicObject entry) {
        String dc = entry.getString("entrydc") == null ? "1" : entry.getString("entrydc");
        BigDecimal rs;
        if ("1".equals(dc)) {
            rs = entry.getBigDecimal("debitori");
        } else {
            rs = entry.getBigDecimal("creditori");
        }
        return rs;
    }
    
    /**
     * Batch lookup of rates into the book's base currency from the book's rate table at the given
     * date, keyed by currency id.
     */
    private Map<Long, ExchangeRate> parseRateForAccountBook(AccountBookInfo book, Date accountingDate) {
        long baseCurrency = book.getBaseCurrencyId();
        return RateServiceHelper.batchGetExchangeRate(null, baseCurrency, book.getExrateTableId(), accountingDate);
    }
    
    /**
     * Returns the flex fields of the assistant items checked by the account.
     */
    public static Set<String> getFlexFields(long accountid) {
        // Collects the flexfield of each check item that has an assistant item; duplicates
        // collapse in the set.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview");
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        Set<String> flexfields = new HashSet<>(col.size());
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (assgrp != null) {
                flexfields.add(assgrp.getString("flexfield"));
            }
        }
        return flexfields;
    }
    
    /**
     * Returns the property names of the given entry of this form.
     */
    Set<String> getLocalEntryProp(String entry) {
        // Reads this form's own metadata, not gl_voucher's, so the names match the grid fields.
        EntryProp entryProperty = (EntryProp) this.getModel().getDataEntityType().getProperty(entry);
        DataEntityPropertyCollection entryProperties = entryProperty.getDynamicCollectionItemPropertyType().getProperties();
        return entryProperties.stream().map(x -> x.getName()).collect(Collectors.toSet());
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Uses layout 2 without the foreign currency, quantity, business number and expiry
        // columns; initOriAMO may show some of them again.
        visibleAndWidth(false,ratioOriRateCurr(2),"oriamount_main", "localrate_main","currency_main", "quantity_main", "price_main", "quantity_main", "businessnum_main", "expiredate_main", "ratetype_main");
        this.initOriAMO();
        this.setAssgrpEnable();
        Object bt = this.getModel().getValue("booktype");
        // Without a book type there is no target book, so importing is disabled.
        if (Objects.isNull(bt)) {
            this.getView().setEnable(false, "importmainvoucher");
        }
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        visibleAndWidth(false,ratioOriRateCurr(2),"oriamount_main", "localrate_main","currency_main", "quantity_main", "price_main", "quantity_main", "businessnum_main", "expiredate_main", "ratetype_main");
        this.initOriAMO();
        this.setAssgrpEnable();
        IDataModel model = this.getModel();
        Object id = model.getValue("id");
        // An id of 0 means an unsaved voucher, which has no relation to follow.
        if (!id.equals(0L)) {
            // The relation found through this voucher's id gives the source voucher, so the main
            // grid can be rebuilt from the source's current data.
            DynamicObject dyn =
                    BusinessDataServiceHelper.loadSingle("gl_voucher_relation", "srcvoucherid,destvoucherid,srcbook,destbook", new QFilter[] {new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString()))});
            if (dyn != null) {
                DataEntityPropertyCollection entryProps = getVoucherEntryProps();
                DynamicObject[] sourceVoucher =
                        BusinessDataServiceHelper.load("gl_voucher", getVoucherSelects(getVoucherEntryProps()), new QFilter[] {new QFilter("id", "=", dyn.getLong("srcvoucherid"))});
                if (sourceVoucher == null || sourceVoucher.length == 0) {
                    return;
                }
                DynamicObject srcVchDyn = sourceVoucher[0];
                DynamicObject localCur = srcVchDyn.getDynamicObject("localcur");
                model.setValue("localcur_main", localCur);
                DynamicObjectCollection sourceEntrys = srcVchDyn.getDynamicObjectCollection("entries");
                Set<String> localEntryPros = this.getLocalEntryProp("entries");
                Set<String> localMainEntryPros = this.getLocalEntryProp("entries_main");
                // Only the main grid is rebuilt; the current-book rows loaded with this voucher
                // stay as they are.
                model.deleteEntryData("entries_main");
                for (DynamicObject sourceEntry : sourceEntrys) {
                    int rowMain = model.createNewEntryRow("entries_main");
                    model.setValue("account_main", sourceEntry.get("account"), rowMain);
                    for (IDataEntityProperty prop : entryProps) {
                        String proName = prop.getName();
                        // Unlike the import, assgrp and accountingtype are copied here together
                        // with the other shared fields.
                        if (proName.equals("id") || proName.equals("seq") || proName.equals("account") || proName.endsWith("_id") || proName.equals("oriamount")
                                || !localEntryPros.contains(proName) || !localMainEntryPros.contains(proName + "_main")) {
                            continue;
                        }
                        model.setValue(proName + "_main", sourceEntry.get(proName), rowMain);
                    }
                }
                updateMainEntryRateType(srcVchDyn.getLong("org.id"), ContextUtil.getUserId(), srcVchDyn.getDate("bizdate"), srcVchDyn.getDate("bookeddate"),
                        srcVchDyn.getLong(GLField.id_("localcur")));
                this.caclSumDebitLocalAmt();
            }
            this.caclSumDebitLocalAmt();
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AccountBookInfo mainBook = getMainBook();
        // The accounting type column is shown only for a budget main book, which is the only case
        // where the import fills it.
        if (null != mainBook && !mainBook.isBudget()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"accountingtype_main"});
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        // The relation is written only after a successful save or submit, and only when an import
        // in this page stored both cache keys.
        if (("save".equals(key) || "submit".equals(key)) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IPageCache pageCache = getPageCache();
            String srcBookId = pageCache.get("bookId");
            String srcVoucherId = pageCache.get("sourceVoucherId");
            if (srcBookId == null || srcVoucherId == null) {
                return;
            }
            // An existing relation for this voucher is updated with the newest source; otherwise a
            // new one is created with the destination voucher, its book and rule id 0.
            DynamicObject dyn =
                    BusinessDataServiceHelper.loadSingle("gl_voucher_relation", "srcvoucherid,destvoucherid,srcbook,destbook,createdate", new QFilter[] {
                            new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString()))});
            if (dyn == null) {
                dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("gl_voucher_relation"));
                dyn.set("destvoucherid", Long.parseLong(model.getValue("id").toString()));
                dyn.set("destbook", Long.parseLong(model.getValue("book_id").toString()));
                dyn.set("ruleid", 0L);
            }
            dyn.set("srcvoucherid", Long.parseLong(srcVoucherId));
            dyn.set("srcbook", Long.parseLong(srcBookId));
            dyn.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {dyn});
            // Clears the changed flag after the extra relation write, so the form is not reported
            // as modified.
            this.getModel().setDataChanged(false);
        }
    }
    
    /**
     * True when the row has no currency or its currency id equals the header local currency.
     */
    public boolean isEqLocalCur(int rowInt) {
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue("currency_main", rowInt);
        if (curreny == null) {
            return true;
        }
        if (curLoc != null && curreny != null && curLoc.getLong("id") == curreny.getLong("id")) {
            return true;
        }
        return false;
    }
    
    /**
     * Derives each main row's original amount from whichever side is nonzero, locks rate,
     * currency, business number and expiry cells where the account does not use them, then picks
     * the column layout.
     */
    private void initOriAMO() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries_main");
        boolean flag = false;
        boolean isAc = false;
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            // Example: debitori_main 0 and creditori_main 50 give oriamount_main 50.
            if (dyn.getBigDecimal("debitori_main").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount_main", dyn.getBigDecimal("creditori_main"), i);
            } else {
                model.setValue("oriamount_main", dyn.getBigDecimal("debitori_main"), i);
            }
            DynamicObject account = dyn.getDynamicObject("account_main");
            // At least one row with a currency account switches the foreign currency columns on.
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                flag = true;
                // the rate is fixed when the entry is in the local currency
                if (this.isEqLocalCur(i)) {
                    this.getView().setEnable(false, i, new String[] {"localrate_main"});
                }
            } else {
                // Rows without an account or with a no-currency account lock both rate and
                // currency.
                this.getView().setEnable(false, i, new String[] {"localrate_main", "currency_main"});
            }
            if (account != null) {
                if (!account.getBoolean("accheck")) {
                    this.getView().setEnable(false, i, new String[] {"businessnum_main", "expiredate_main"});
                } else {
                    isAc = true;
                }
            }
        }
        if (flag) {
            // Source type "2" uses layout 4, which shows rate, currency and rate type but not the
            // original amount.
            if (model.getValue("sourcetype").equals("2")) {
                visibleAndWidth(true,ratioOriRateCurr(4),"localrate_main","currency_main","ratetype_main");
            } else {
                visibleAndWidth(true,ratioOriRateCurr(1),"oriamount_main", "localrate_main", "currency_main", "ratetype_main");
            }
        } else {
            visibleAndWidth(false,ratioOriRateCurr(2),"oriamount_main", "localrate_main", "currency_main", "ratetype_main");
        }
        // Business number and expiry columns appear when any row's account uses accheck.
        if(isAc){
            visibleAndWidth(true,ratioOriRateCurr(5),"businessnum_main", "expiredate_main");
        }
    }

    /**
     * Sets the column widths of the entry grid and the visibility of the given fields.
     */
    private void visibleAndWidth(boolean value, Map<String,LocaleString> mapFields, String... keys) {
        // Widths go to the "entries" grid by column key and are applied whether the fields are
        // shown or hidden.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        for(Map.Entry<String,LocaleString> entry : mapFields.entrySet()){
            entryGrid.setColumnProperty(entry.getKey(),"w",entry.getValue());
        }
        this.getView().setVisible(value, keys);
    }

    /**
     * Locks the assistant field of rows whose account has no check items.
     */
    private void setAssgrpEnable() {
        String status = (String) this.getModel().getValue("billstatus");
        // Only bills with status "A" or "B" are adjusted; i follows the row index of entries_main.
        if ("B".equals(status) || "A".equals(status)) {
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries_main");
            int i = 0;
            for (DynamicObject entry : entries) {
                DynamicObject account = entry.getDynamicObject("account_main");
                if (null != account) {
                    if (account.getDynamicObjectCollection("checkitementry").size() == 0) {
                        this.getView().setEnable(false, i, new String[] {"entries_main", "assgrp_main"});
                    }
                }
                i++;
            }
        }
    }

    /**
     * Column widths for the given layout.
     */
    private Map<String,LocaleString> ratioOriRateCurr(int select){
        // Layouts 1 to 5 map column keys to width percentages; any other number returns an empty
        // map, which changes no widths.
        Map<String,LocaleString> map = new HashMap<>(8);
        if(1 == select){
            map.put("edescription_main",new LocaleString("18%"));
            map.put("account_main",new LocaleString("16%"));
            map.put("assgrp_main",new LocaleString("14%"));
            map.put("currency_main",new LocaleString("6%"));
            map.put("oriamount_main",new LocaleString("12%"));
            map.put("localrate_main",new LocaleString("10%"));
            map.put("debitlocal",new LocaleString("12%"));
            map.put("creditlocal",new LocaleString("12%"));
        }else if(2 == select ){
            map.put("edescription_main",new LocaleString("25%"));
            map.put("account_main",new LocaleString("20%"));
            map.put("assgrp_main",new LocaleString("23%"));
            map.put("debitlocal",new LocaleString("15%"));
            map.put("creditlocal",new LocaleString("15%"));
        }else if(3 == select ){
            map.put("edescription_main",new LocaleString("22%"));
            map.put("account_main",new LocaleString("18%"));
            map.put("assgrp_main",new LocaleString("22%"));
            map.put("currency_main",new LocaleString("8%"));
            map.put("debitlocal",new LocaleString("15%"));
            map.put("creditlocal",new LocaleString("15%"));
        }else if(4 == select ){
            map.put("edescription_main",new LocaleString("18%"));
            map.put("account_main",new LocaleString("18%"));
            map.put("assgrp_main",new LocaleString("16%"));
            map.put("currency_main",new LocaleString("12%"));
            map.put("localrate_main",new LocaleString("12%"));
            map.put("debitlocal",new LocaleString("12%"));
            map.put("creditlocal",new LocaleString("12%"));
        }else if(5 == select ){
            map.put("edescription_main",new LocaleString("18%"));
            map.put("account_main",new LocaleString("16%"));
            map.put("assgrp_main",new LocaleString("14%"));
            map.put("expiredate_main",new LocaleString("6%"));
            map.put("businessnum_main",new LocaleString("12%"));
            map.put("debitlocal",new LocaleString("12%"));
            map.put("creditlocal",new LocaleString("12%"));
        }
        return map;
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if ("account_main".equals(key)) {
            int rowIndex = evt.getRowIndex();
            hyperSublidger(rowIndex);
        } else if ("assgrp_main".equals(key)) {
            int rowIndex = evt.getRowIndex();
            hyperSubsidiaryledger(rowIndex);
        }
    }
    
    /**
     * Opens the subsidiary ledger of the main-book account.
     */
    private void hyperSublidger(int rowIndex) {
        IDataModel model = this.getModel();
        // The ids are read before the zero check; with no account the method returns without
        // opening anything.
        long acctId = (Long) model.getValue(Voucher.id_("account_main"), rowIndex);
        DynamicObject account = (DynamicObject) model.getValue("account_main", rowIndex);
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (Long) model.getValue(Voucher.id_("currency_main"), rowIndex);
        if (acctId == 0) {
            return;
        }
        // The ledger opens for the source voucher found through the relation; with no relation
        // nothing happens.
        DynamicObject voucherRelation =
                BusinessDataServiceHelper.loadSingle("gl_voucher_relation", "srcvoucherid,destvoucherid,srcbook,destbook", new QFilter[] {new QFilter("destvoucherid", "=", 
                        Long.parseLong(model.getValue("id").toString()))});
        if (voucherRelation != null) {
            DynamicObject mainVoucher = BusinessDataServiceHelper.loadSingle(voucherRelation.getLong("srcvoucherid"), MetadataServiceHelper.getDataEntityType("gl_voucher"));
            VoucherUtil.hyperSublidger(mainVoucher, acctId, curId, getView(), accountTableId);
        }
    }
    
    /**
     * Book of the current org and book type.
     */
    private AccountBookInfo getManageBook() {
        long orgID = (long) this.getModel().getValue("org_id");
        long bookTypeID = (long) this.getModel().getValue("booktype_id");
        // Book of the form's org and book type in the accounting system, i.e. the book being
        // adjusted.
        return AccSysUtil.getBookFromAccSys(orgID, bookTypeID);
    }
    
    /**
     * Default book of the current org.
     */
    private AccountBookInfo getMainBook() {
        // Default book of the org, used to tell whether the main book is a budget book.
        long orgId = getVoucherEditView().getValueGetter().getOrgId();
        return AccSysUtil.getDefaultBookFromAccSys(orgId);
    }
    
    /**
     * Opens the assistant subsidiary ledger of the main-book entry.
     */
    private void hyperSubsidiaryledger(int rowIndex) {
        IDataModel model = this.getModel();
        long acctId = (Long) model.getValue(Voucher.id_("account_main"), rowIndex);
        DynamicObject account = (DynamicObject) model.getValue("account_main", rowIndex);
        long accountTableId = 0L;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (Long) model.getValue(Voucher.id_("currency_main"), rowIndex);
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp_main", rowIndex);
        BigDecimal quantity = (BigDecimal) model.getValue("quantity_main", rowIndex);
        DynamicObject voucherRelation =
                BusinessDataServiceHelper.loadSingle("gl_voucher_relation", "srcvoucherid,destvoucherid,srcbook,destbook", new QFilter[] {
                        new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString()))});
        if (voucherRelation != null) {
            DynamicObject mainVoucher = BusinessDataServiceHelper.loadSingle(voucherRelation.getLong("srcvoucherid"), MetadataServiceHelper.getDataEntityType("gl_voucher"));
            // Without assistant values the plain subsidiary ledger is opened instead.
            if (assgrp == null) {
                VoucherUtil.hyperSublidger(mainVoucher, acctId, curId, getView(), accountTableId);
            } else {
                VoucherUtil.hyperSubsidiaryledger(mainVoucher, acctId, curId, assgrp, quantity, getView(), accountTableId);
            }
        }
    }
    
    private void caclSumDebitLocalAmt() {
        EntryGrid entryGridMain = (EntryGrid) this.getControl("entries_main");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entries");
        Map<String, String> floatButtomDataMain = new HashMap<>(1);
        Map<String, String> floatButtomData = new HashMap<>(1);
        BigDecimal sumDebitLocalMain = entryGridMain.getSum("debitlocal_main");
        BigDecimal sumDebitLocal = entryGrid.getSum("debitlocal");
        DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
        String sumDebitLocalStrMain = "";
        String sumDebitLocalStr = "";
        FormatRMB formatRMB = new FormatRMB();
        // Footers show formatted text only when the local currency number is "CNY" and the
        // current-book debit sum is nonzero; otherwise both footers are cleared with empty
        // strings.
        if (null != localcur && localcur.getString("number").equals("CNY")) {
            if (BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
                // Both sums are formatted for the simplified Chinese locale.
                sumDebitLocalStrMain = formatRMB.format(Locale.SIMPLIFIED_CHINESE, new Variant(sumDebitLocalMain), false);
                sumDebitLocalStr = formatRMB.format(Locale.SIMPLIFIED_CHINESE, new Variant(sumDebitLocal), false);
            }
        }
        floatButtomDataMain.put("edescription_main", sumDebitLocalStrMain);
        entryGridMain.setFloatButtomData(floatButtomDataMain);
        floatButtomData.put("edescription", sumDebitLocalStr);
        entryGrid.setFloatButtomData(floatButtomData);
    }

    /**
     * Sets the rate type of the main-book entries when indirect rate conversion is enabled.
     */
    private void updateMainEntryRateType(long orgId, long creatorId, Date bizDate, Date bookedDate, long locCurrencyId) {
        // Only runs when indirect rate conversion is enabled; otherwise rate types stay as copied.
        if (!RateServiceHelper.isEnableIndirectRateConversion()) {
            return;
        }

        DynamicObjectCollection entryDynColl = this.getModel().getEntryEntity("entries_main");
        // Distinct currencies let rate types load in one batch; a row with no currency adds id 0
        // to the set.
        Set<Long> curIdSet = entryDynColl.stream().map(x -> x.getLong(GLField.id_("currency_main"))).collect(Collectors.toSet());
        boolean bizDateCtrlRate = VoucherEditArgHelper.isBizDateCtrlRate(orgId, creatorId);
        // Per org and user, the business date or the booked date decides which rates apply.
        Date ctrlDate = (bizDateCtrlRate ? bizDate : bookedDate);
        Map<Long, RateType> rateTypeMap = RateServiceHelper.batchGetRateType(curIdSet, locCurrencyId, ctrlDate);
        int i = 0;
        for (DynamicObject entryDyn : entryDynColl) {
            // row is taken before the skip below, so it stays aligned with the grid index.
            int row = i++;
            long curId = entryDyn.getLong(GLField.id_("currency_main"));
            // rows without a currency are skipped
            if(curId == 0) {
                continue;
            }
            this.getModel().setValue("ratetype_main", rateTypeMap.get(curId).getStrValue(), row);
        }
    }
    
    private VoucherEditView getVoucherEditView() {
        // Built once per plugin instance from this view, model and page cache, then reused.
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }
}
