/*
 * Edit-form plug-in for a voucher amortization scheme: it narrows the F7 pickers to the chosen
 * organization and book, and it recomputes linked amounts whenever a field changes. Those amounts
 * are the target (to-be-amortized) rows, the header totals, the per-period and current-period
 * amounts, and the destination rows' amounts and ratios. Each target and destination row carries a
 * UUID row id. That id keys the row's assist (dimension) data, which is held as JSON in the page
 * cache while editing and is written to gl_finalprocess_assgrp before save or submit. The id also
 * keys the detail rows built from balances or chosen vouchers. The isDataChanged flag and the
 * page-cache keys "destTypeCash" and "save" are shared state that several handlers set and read.
 * Imported schemes are resolved and priced in beforeImportData, then run through the same save
 * checks in afterImportData, where a failure throws instead of cancelling.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.QFBuilder;
import java.util.stream.IntStream;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import kd.bos.cache.ThreadCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.VoucherAmortSchemeUtils;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLFabulousOperation;
import java.util.Objects;
import java.util.UUID;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.gl.util.PermissonType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.fi.gl.common.Tuple;
import java.text.ParseException;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import java.util.Collection;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * 摊销方案编辑
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn
        implements ClickListener {

	/**
	 * While false, propertyChanged returns at once. rollBackValue and setAllZeroToDestRow clear it
	 * around their own setValue calls, so writing an old value back does not run the change logic
	 * a second time.
	 */
	private boolean isDataChanged=true;


    /**
     * Converts between the 0–100 percentages stored in ratio fields and fractions, e.g. ratio 25
     * becomes 25 / 100 = 0.25.
     */
    private BigDecimal oneHundred = new BigDecimal(100);


    private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);


    /**
     * Holds the same text that getBalanceAmount and showVoucherList use to leave out comassist
     * field keys ending in "dest" when they build filters for the target side.
     */
    private static final String DEST_ASSIST_SUFFIX = "dest";


    /**
     * 界面初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registers the F7 listener on the "period" control. afterCreateNewData calls
        // setPeriodFilter too, so that control can end up with two such listeners.
        this.setPeriodFilter();

        // Registers the versioned account filter on both account pickers. registerListener adds a
        // second, account-type filter to the same two controls, and both add to the same picker
        // filter list.
        this.setControlFilter();
        // Clears the manual-amount flag. A null value never equals "true", so the first edits of
        // destamount and destratio are re-derived rather than taken as typed.
        this.putDestTypeCash(null);
    }


    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are matched in click(): the like icon, the add-policy button, and the two
        // assist-editor buttons of the target and destination grids.
        this.addClickListeners("thumbimg", "addpolicie", "targetassgrp", "destassgrp");

        // 账簿
        BasedataEdit book = (BasedataEdit)this.getControl("accountbooks");
        // The book-type picker lists only book types that have an account book under the selected
        // organization. It reads org_id at the moment the picker opens, not when the listener is
        // registered.
        book.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            long orgId = (long)getModel().getValue("org_id");
            // Fetches the bookstype of every gl_accountbook row whose org is the chosen
            // organization. An organization with no books gives an empty id list, so the picker
            // shows nothing.
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter("org", "=", orgId).toArray());

            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books)
                booktypeIds.add(b.get("bookstype"));

            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));

        });

        // 凭证字
        BasedataEdit vtEdit = (BasedataEdit)this.getView().getControl("vouchertype");
        vtEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (long)getModel().getValue("org_id");
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            // The voucher-type list is limited by the platform's base-data control rules for the
            // organization, so only types assigned or shared to it appear.
            QFilter vtFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            showParam.getListFilterParameter().getQFilters().add(vtFilter);

        });

        // 分摊期间
        BasedataEdit periodEdit = (BasedataEdit)this.getView().getControl("startperiod");
        // The start period and, below, the custom-policy period (cperiod) share filterPeriod:
        // periods of the book's period type from the current period onward.
        filterPeriod(periodEdit);

        // Each account picker here lists only accounts whose account type is a financial type in
        // the account table of the book's current period.
        this.accountFilter("targetaccount");
        this.accountFilter("destaccount");

        // A currency picker depends on the account picked in the same row, so the destination and
        // target currencies are each paired with their own account field.
        this.currencyFilter("destcurrency", "destaccount");
        this.currencyFilter("targetcurrency", "targetaccount");

        BasedataEdit cperiod = (BasedataEdit)this.getView().getControl("cperiod");
        filterPeriod(cperiod);

    }


    /**
     * Adds an F7 listener that limits a period picker to the book's period type and to ids not
     * below the book's current period id. The organization and book type are read when the picker
     * opens.
     */
    private void filterPeriod(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener(evt -> {
            long orgId = (long)getModel().getValue("org_id");
            long bookTypeId = (long)getModel().getValue("accountbooks_id");
            // With either id missing, the listener shows a tip and returns without cancelling the
            // event, so the picker still opens, just without these two filters.
            if (orgId == 0 || bookTypeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写核算组织和账簿类型", "VoucherAmortSchemeEdit_0", "fi-gl-formplugin", new Object[0]));

                return;
            }

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            long curPeriodId = bookInfo.getCurPeriodId();
            long periodTypeId = bookInfo.getPeriodTypeId();

            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            // Periods are compared by id, so the list holds every period of the book's period type
            // whose id is at least the current period's id.
            QFilter curFilter = new QFilter("id", ">=", curPeriodId);
            QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
            List<QFilter> list = new ArrayList<>();
            list.add(curFilter);
            list.add(typeFilter);
            showParam.getListFilterParameter().getQFilters().addAll(list);

        });
    }


    /**
     * Limits a row's currency picker by the account in the same row (evt.getRow()). Only an
     * account set to "descurrency" restricts the list, to the currencies in its currencyentry.
     * With no account, or any other currency mode, every currency stays selectable.
     */
    private void currencyFilter(String currency, String account) {
        BasedataEdit destCurEdit = (BasedataEdit)this.getControl(currency);
        destCurEdit.addBeforeF7SelectListener(evt -> {
            // 科目币种过滤
            DynamicObject accoutDyn = (DynamicObject)getModel().getValue(account, evt.getRow());
            if (accoutDyn != null) {

                List<Long> ids = new ArrayList<>();
                if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }

                    QFilter filter = new QFilter("id", "in", ids);
                    List<QFilter> list = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                    list.add(filter);

                }
            }

        });
    }


    /**
     * Limits an account picker to financial account types. The account table is the one in force
     * for the book's current period. checkOrg and checkBook throw first when either header field
     * is empty, which aborts the picker with their message.
     */
    private void accountFilter(String accKey) {
        BasedataEdit accountEdit = (BasedataEdit)this.getControl(accKey);
        accountEdit.addBeforeF7SelectListener(evt -> {

            DynamicObject orgDb = (DynamicObject)getModel().getValue("org");
            DynamicObject bookDb = (DynamicObject)getModel().getValue("accountbooks");
            this.checkOrg(orgDb);
            this.checkBook(bookDb);

            // Both lookups need the org and book primary keys. The book info supplies the current
            // period, which picks the account table version in force.
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(((Long)orgDb.getPkValue()).longValue(), ((Long)bookDb.getPkValue()).longValue());
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId((Long)orgDb.getPkValue(), (Long)bookDb.getPkValue(), bookInfo.getCurPeriodId());
            QFilter qFilter = new QFilter("accounttableid", "=", accountTableId);
            // Keeps only account types in the financial set, so accounts of other types never
            // reach the picker.
            qFilter.and(new QFilter("accounttype", "in", AccountType.FINANCIAL_ACCOUNT));

            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".accountFilter", "bd_accounttype", "id", qFilter.toArray(), null);
            List<Object> accountTypeIds = new ArrayList<>();
            for (Row row : dataSet)
                accountTypeIds.add(row.get("id"));

            // The picker is filtered by account-type id rather than by account id. Every account
            // in the table whose type qualifies is listed.
            QFilter filter1 = new QFilter("accounttype", "in", accountTypeIds);
            List<QFilter> list = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            list.add(filter1);
        });

    }


    /**
     * Throws KDBizException when no organization is chosen. Callers run inside an F7 listener, so
     * the throw stops the picker from opening and shows the message.
     */
    private void checkOrg(DynamicObject orgDb) {
        if (orgDb == null)
            throw new KDBizException(ResManager.loadKDString("核算组织为空，请先选择核算组织", "TransPLProgramsEdit_1", "fi-gl-formplugin", new Object[0]));

    }


    private void checkBook(DynamicObject bookDb) {
        if (bookDb == null)
            throw new KDBizException(ResManager.loadKDString("账簿类型为空，请先选择账簿类型", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));

    }


    /**
     * 界面关闭
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles four kinds of return. "plantype" brings vouchers chosen for a target row.
        // "openedperiod-closecallback" brings the period chosen for voucher generation. Any other
        // non-null return is read as the assist editor's result map, because showAssgrpValue uses
        // the row id as the action id. "voucherback" is reached only when the return data is null,
        // since the branch before it takes any non-null data first.
        String actionId = evt.getActionId();
        // 查询凭证
        if ("plantype".equals(actionId) && evt.getReturnData() != null) {
            // The voucher list was opened from plantype() for the VOUCHER plan type, and each
            // selected row's key is a voucher id.
            ListSelectedRowCollection lstRow = (ListSelectedRowCollection)evt.getReturnData();
            List<Object> vchIds = (List<Object>)lstRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 添加目标科目的分录数据
            EntryGrid grid = (EntryGrid)getView().getControl("targetaccounts");
            // Works on the first selected row of the target grid. Its old detail rows are removed
            // first, so choosing vouchers again replaces the detail rows instead of adding to
            // them.
            int[] rowIndex = grid.getSelectRows();

            if (rowIndex.length > 0) {

                removeDetailEntry(rowIndex[0]);

                // 查询选择的凭证，带出所有的科目
                DynamicObject accDyn = (DynamicObject)getModel().getValue("targetaccount", rowIndex[0]);

                QFBuilder qfBuilder = new QFBuilder();
                // Matches entries whose account shares masterid with the row's account, so any
                // version of the same account matches, and only within the chosen vouchers.
                qfBuilder.add("entries.account.masterid", "=", accDyn.getLong("masterid")).add("id", "in", vchIds);

                // When the row has assist data cached under its targetrowid, only entries with one
                // of those assist-group ids are counted.
                GlFormUtil.getAssgrpsByRowid((String)getModel().getValue("targetrowid", rowIndex[0]), getPageCache())
                    .ifPresent(assgrpIds -> qfBuilder.add("entries.assgrp.id", "in", assgrpIds));

                StringBuilder selectFields = new StringBuilder(
                    "entries.account.dc, entries.account.id,entries.debitlocal,entries.creditlocal,entries.debitori,entries.creditori,entries.assgrp");

                // Counts the entity's detailcomassist fields to learn how many comassist columns
                // exist. For example, three such fields add comassist1 to comassist3 ids to the
                // select list and to each detail row.
                int comAssistCount = getModel().getDataEntityType().getAllFields().keySet().stream().filter(k -> k.startsWith("detailcomassist"))
                    .collect(Collectors.toList()).size();
                for (int i = 1; i <= comAssistCount; i++)
                    selectFields.append(",entries.").append(CommonAssistUtil.getComassistField(i)).append(".id");

                DynamicObjectCollection query =
                    QueryServiceHelper.query("gl_voucher", selectFields.toString(), qfBuilder.toArray());

                BigDecimal debitOriSum = BigDecimal.ZERO;
                BigDecimal debitLocSum = BigDecimal.ZERO;

                String plandirection = getModel().getValue("plandirection").toString();

                // Each entry adds its net debit (debit minus credit) in both currencies. For
                // example, an entry with debit 0 and credit 500 gives -500.
                for (DynamicObject row : query) {
                    BigDecimal debitOri = row.getBigDecimal(String.join(".", "entries", "debitori"))
                        .subtract(row.getBigDecimal(String.join(".", "entries", "creditori")));
                    BigDecimal debitLoc = row.getBigDecimal(String.join(".", "entries", "debitlocal"))
                        .subtract(row.getBigDecimal(String.join(".", "entries", "creditlocal")));

                    // Plan direction "1" flips the sign, so the credit entry above counts as +500
                    // toward the amount to amortize.
                    if ("1".equals(plandirection)) {
                        debitOri = debitOri.negate();
                        debitLoc = debitLoc.negate();
                    }

                    // Copies each comassist id of the entry into the new detail row under the same
                    // index number.
                    Map<Integer, Long> comAssistMap = new HashMap<>(8);
                    for (int i = 1; i <= comAssistCount; i++)
                        comAssistMap.put(i, row.getLong("entries.comassist" + i + ".id"));

                    // createDetailEntry inserts at row 0, so the detail rows end up in reverse
                    // query order.
                    this.createDetailEntry(rowIndex[0], row.getLong("entries.account.id"), row.getLong("entries.assgrp"), debitOri, debitLoc,
                        comAssistMap);
                    debitOriSum = debitOriSum.add(debitOri);
                    debitLocSum = debitLocSum.add(debitLoc);

                }
                // planamount is written before targetlocal. Its change handler derives a local
                // amount from the old rate, and the later write leaves the summed voucher local
                // amount as the final value.
                getModel().setValue("planamount", debitOriSum, rowIndex[0]);
                getModel().setValue("targetlocal", debitLocSum, rowIndex[0]);

                // The rate is local over original to 4 places, HALF_UP. For example, 7000 / 1000 =
                // 7.0000. When the original sum is zero the rate is left as it was, which avoids a
                // division by zero.
                if (debitOriSum.compareTo(BigDecimal.ZERO) != 0)
                    getModel().setValue("rate", debitLocSum.divide(debitOriSum, 4, RoundingMode.HALF_UP), rowIndex[0]);
            }

        } else if ("openedperiod-closecallback".equals(actionId)) {
            // The returned selection holds period ids. Only the first is used, and an empty
            // selection passes 0 to voucher generation.
            Object returnData = evt.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
                // 生成凭证
                IFormView view = getView();
                Object[] schemePkValues = new Object[] {getModel().getDataEntity().getPkValue()};
                Long openedPeriod = (periodIds.length > 0) ? Long.parseLong(periodIds[0].toString()) : 0L;
                // Generates vouchers for this one scheme in the chosen period. The bill is then
                // reloaded so generated policies and status show.
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriod(view, view.getEntityId(), schemePkValues, openedPeriod);
                this.updateModel();
            }
        } else if (evt.getReturnData() != null) {

            // 表达式编辑返回
            Map<String, Object> resultMap = (Map<String, Object>)evt.getReturnData();

            // The result map carries the display expression, the full assist JSON ("value"), the
            // entry key ("type"), the row index and the row id ("assgrprow"). With no value
            // nothing changes.
            if (resultMap.get("value") != null) {
                String expression = (String)resultMap.get("express");
                String strObj = (String)resultMap.get("value");
                String type = (String)resultMap.get("type");
                String indexStr = (String)resultMap.get("index");
                int index = 0;

                // Without a row index the result cannot be placed, so the user is told to edit
                // again and nothing is stored.
                if (StringUtils.isBlank(indexStr)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("返回数据有误，请重新编辑表达式", "VoucherAmortSchemeEdit_1", "fi-gl-formplugin", new Object[0]));
                    return;
                } else {
                    index = Integer.parseInt(indexStr);
                }
                String columnKey = (String)resultMap.get("assgrprow");
                // Only the displayed text is cut to 100 characters plus "..."; the full JSON below
                // is kept whole.
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }
                // The cache entry under the row id now holds the full assist JSON.
                // beforeDoOperation later persists it on save or submit, and getAssgrpValue reads
                // it for duplicate checks.
                getPageCache().remove(columnKey);
                getPageCache().put(columnKey, strObj);
                // The entry key maps to its text field, e.g. "destaccounts" to "destassgrp" and
                // "targetaccounts" to "targetassgrp". Setting it runs that field's change case.
                getModel().setValue(type.replace("accounts", "assgrp"), expression, index);
            }
        } else if ("voucherback".equals(actionId)) {
            // Reloads the saved bill, which drops any unsaved edits on the form.
            this.updateModel();
        }
    }


	/**
	 * Central recalculation hub. Only the first change in the change set is handled, at that
	 * change's row index. Outside init mode setValue raises this event again, as the code's own
	 * comments on beginInit indicate. So many cases cascade: targetlocal changes totalamount,
	 * which recomputes the per-period amount, which then spreads over destination rows. Cases that
	 * must write silently use beginInit/endInit or the isDataChanged flag.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!isDataChanged) {
			return;
		}
		super.propertyChanged(e);
		IDataModel m = getModel();
		// Only the first entry of the change set is read, so each row of a batch change is handled
		// as its own event.
		ChangeData changData = e.getChangeSet()[0];
		String key = e.getProperty().getName();
		int rowIndex = changData.getRowIndex();
		// Read once, after the change has been applied. Inside the "amortstyle" case it already
		// holds the new style.
		String amortStyleVal =(String) getModel().getValue("amortstyle");
		boolean isCustomAmortStyle = AmortStyle.isCustome(amortStyleVal);
		switch (key) {
			case "org":
				// A cleared organization leaves the defaults as they are. A new one reloads
				// currency, voucher type and book from that organization's books.
				DynamicObject newValue = (DynamicObject) changData.getNewValue();
				if (newValue != null) {
					long orgId = newValue.getLong("id");
					setDefaultValue(orgId);
				}
				break;
			// 修改待摊原币时按汇率重算本位币金额,校验不通过则回滚
			case "planamount":
				logger.info("TARGET_ORI in: ");
				BigDecimal newVal = (BigDecimal) changData.getNewValue();
				BigDecimal oldVal = (BigDecimal) changData.getOldValue();
				BigDecimal oldLocAmt = (BigDecimal) m.getValue("targetlocal", rowIndex);
				BigDecimal rate = (BigDecimal) m.getValue("rate", rowIndex);
				// The tentative local amount keeps the scale of the old one. For example, 1000 ×
				// 6.5 = 6500.00 when the old value had 2 decimals.
				BigDecimal newLocAmt = newVal.multiply(rate).setScale(oldLocAmt.scale(), RoundingMode.HALF_UP);
				m.beginInit();
				m.setValue("targetlocal", newLocAmt, rowIndex);
				m.endInit();
				// Fails when the already amortized amount would be larger than the new total,
				// counting sign. Both fields then go back silently and the user sees a tip.
				if (!checkTargetAmountValidity(isCustomAmortStyle)) {
					initModelValue("targetlocal", oldLocAmt, rowIndex);
					initModelValue("planamount", oldVal, rowIndex);
					getView().showTipNotification(ResManager.loadKDString("待摊金额不能小于已摊销金额。",
							"VoucherAmortSchemeEdit_37", "fi-gl-formplugin"));
					break;
				}
				// Restores the old local amount without an event, so the old value is in place
				// when the next write computes its difference.
				m.beginInit();
				m.setValue("targetlocal", oldLocAmt, rowIndex);
				m.endInit();
				// For ENDLOCAL rows this reloads balances, otherwise it sets local = original ×
				// rate. For example, old 700 and new 1400 add 700 to totalamount.
				changeTargetLocalByTargetAmount(newVal, rowIndex);
				break;

			// A currency change sets the rate, recomputes the local amount, and re-applies the
			// plan type, which zeroes planamount. It also copies the first row's currency to
			// ccurrency and clears all custom amounts. A null new or old currency counts as id 0.
			case "targetcurrency":
				DynamicObject newVal2 = (DynamicObject) changData.getNewValue();
				DynamicObject oldVal2 = (DynamicObject) changData.getOldValue();
				long newId = newVal2 == null ? 0 : newVal2.getLong("id");
				long oldId = oldVal2 == null ? 0 : oldVal2.getLong("id");
				// setRate runs first because the plan-type refresh and the local recomputation
				// after it read the row's rate and currency.
				setRate(rowIndex);
				changeTargetAmountByTargetCurrency(oldId, newId, rowIndex);
				plantype(rowIndex, true);
				setCCurrency();
				updateCustomPoliciesView();
				break;
			case "destcurrency":
				changeDestAmountByCurrencyOrRaio(rowIndex);
				break;
			// 本位币金额变更时,同步更新摊销合计
			case "targetlocal":
				BigDecimal newVal3 = (BigDecimal) changData.getNewValue();
				BigDecimal oldVal3 = (BigDecimal) changData.getOldValue();
				newVal3 = newVal3 == null ? (BigDecimal.ZERO) : newVal3;
				oldVal3 = oldVal3 == null ? (BigDecimal.ZERO) : oldVal3;
				IDataModel model = getModel();
				BigDecimal total = (BigDecimal) model.getValue("totalamount");
				total = total == null ? (BigDecimal.ZERO) : total;
				// This write runs the "totalamount" case, which recomputes the per-period amount,
				// the current amount and the policy ratios.
				model.setValue("totalamount", newVal3.subtract(oldVal3).add(total));
				break;

			// policiesRatioChange may reject the ratio (a running sum over 100) by writing the old
			// value back. The row's amounts are then recomputed from whatever ratio stands.
			case "destratio":
				policiesRatioChange(changData, "destratio", "destaccounts");
				changeDestAmountByCurrencyOrRaio(rowIndex);
				break;
			// 摊销总金额变更时,重算每期及当期摊销金额和摊销比例
			case "totalamount":
				changePeriodAmortAmount();
				setCurAmortAmount();
				averPoliciesRatio();
				break;
			// 改变摊销期数
			case "planperiod":
				BigDecimal newVal4 = (BigDecimal) changData.getNewValue();
				if (newVal4 == null) break;
				int intValue = newVal4.intValue();
				BigDecimal intNewVal = new BigDecimal(intValue);
				// The re-entry run takes the else branch and recomputes the per-period and current
				// amounts from the whole count.
				if (!"3".equals(amortStyleVal) && (newVal4.compareTo(intNewVal) != 0)) { // 摊销方式不为"3"时期数取整
					getModel().setValue("planperiod", intValue);
				} else {
					changePeriodAmortAmount();
					setCurAmortAmount();
				}
				// With custom style, the custompolicies rows are rebuilt to match the new count
				// plus the periods already amortized.
				if (AmortStyle.isCustome(amortStyleVal)) {
					customAmortHandle();
				}
				break;
			// 修改每期摊销金额，不能超过剩余的摊销金额
			case "periodamortamount":
				// Clears the flag set by afterAddRow, so changeRatioOrAmount again writes derived
				// amounts into ratio rows.
				putDestTypeCash(null);
				changeDestAmountByPeriodAmount();
				IDataModel model5 = getModel();
				// For style "2", the remainder is total minus amortized, with null taken as zero.
				if ("2".equals(amortStyleVal)) {
					BigDecimal total2 = (BigDecimal) model5.getValue("totalamount");
					total2 = total2 != null ? total2 : (BigDecimal.ZERO);
					BigDecimal amortAmountVal = (BigDecimal) model5.getValue("amortamount");
					amortAmountVal = amortAmountVal != null ? amortAmountVal : (BigDecimal.ZERO);
					BigDecimal unAmortAmountVal = total2.subtract(amortAmountVal);
					BigDecimal newVal5 = (BigDecimal) changData.getNewValue();
					if (BigDecimal.ZERO.compareTo(newVal5) != 0) {
						// The check is sign-aware. With remainder 300, a new value of 400 fails.
						// With remainder -300, -400 fails. Zero is never checked.
						if ((unAmortAmountVal.compareTo(BigDecimal.ZERO) > 0 && unAmortAmountVal.compareTo(newVal5)<0)
								|| (unAmortAmountVal.compareTo(BigDecimal.ZERO) < 0 && unAmortAmountVal.compareTo(newVal5)>0)) {
							getView().showTipNotification(
									ResManager.loadKDString("每期摊销金额不能超过剩余的摊销金额", "VoucherAmortSchemeEdit_2",
											"fi-gl-formplugin"), 6000);
							// Resetting to zero runs this case again, and it passes because zero
							// skips the check.
							model5.setValue("periodamortamount", BigDecimal.ZERO);
						}
					}

				}
				break;
			// Row ids are filled for all target rows first, because the assist cache and detail
			// rows are keyed by them. A cleared account only refreshes assist column visibility.
			case "targetaccount":
				setRowIdByChangAccount("targetaccounts");
				DynamicObject newValue2 = (DynamicObject) changData.getNewValue();
				DynamicObject oldValue = (DynamicObject) changData.getOldValue();
				if (newValue2 == null) {
					visibleAssgrp("targetaccounts");
					break;
				}
				long acctId = newValue2.getLong("id");
				// Rejects an account that is an ancestor or descendant of another row's account
				// and restores the old one. The restore runs this case again with the old account.
				if (isContainAcct(acctId, rowIndex, "targetaccounts", "targetaccount")) {
					getModel().setValue("targetaccount", oldValue, rowIndex);
					break;
				}
				visibleAssgrp("targetaccounts");
				// Currency is derived from the new account. Old assist data is cleared because its
				// dimensions belong to the old account.
				initCurrency(e, "targetaccounts");
				changedAcctClearAssist(rowIndex,"targetassgrp", "targetrowid");
				// Resets the plan type to "0". That write runs the "plantype" case, which zeroes
				// planamount and applies the new type.
				getModel().setValue("plantype", "0", rowIndex);
				break;
			// Same flow as the target account, without resetting a plan type: ids, nesting check,
			// column visibility, currency and cleared assist data.
			case "destaccount":
				setRowIdByChangAccount("destaccounts");
				DynamicObject newValue3 = (DynamicObject) changData.getNewValue();
				oldValue = (DynamicObject) changData.getOldValue();
				if (newValue3 == null) {
					break;
				}
				acctId = newValue3.getLong("id");
				if (isContainAcct(acctId, rowIndex, "destaccounts", "destaccount")) {
					getModel().setValue("destaccount", oldValue, rowIndex);
					break;
				}
				visibleAssgrp("destaccounts");
				initCurrency(e, "destaccounts");
				changedAcctClearAssist(rowIndex,"destassgrp","destrowid");
				break;
			case "destamount":
				destAmountChange(changData);
				break;
			// Moving to custom style builds custompolicies, and moving away from it deletes them.
			// Date style fills dates and recomputes the count. Any other style recomputes the
			// per-period amount, or cuts a fractional count to its whole part.
			case "amortstyle":
				String newVal5 = changData.getNewValue().toString();
				String oldVal5 = changData.getOldValue().toString();
				// getValue on the new and old values assumes neither is null, since toString is
				// called on both.
				if (AmortStyle.CUSTOME.getValue().equals(newVal5)) {
					customAmortHandle();
				} else if (AmortStyle.CUSTOME.getValue().equals(oldVal5)) {
					m.deleteEntryData("custompolicies");
				}
				String status = (String) getModel().getValue("status");
				if (AmortStyle.DATE.getValue().equals(oldVal5) && AmortStyle.FIXED.getValue().equals(status)) {
					rollBackValue("amortstyle", oldVal5, ResManager.loadKDString("按日期摊销，完全摊销之前不允许修改摊销方式。",
							"VoucherAmortSchemeEdit_3", "fi-gl-formplugin"));
					break;
				}
				// setDateRangeFilter(true) also fills begin and end dates from the start period
				// for style "3". The date handler is then called with the style value as its key,
				// so only its shared count recomputation runs.
				if (AmortStyle.DATE.getValue().equals(newVal5)) {
					setDateRangeFilter(true);
					dateRangeChangeEvent(AmortStyle.DATE.getValue(), changData);
					changePeriodAmortAmount();
					setCurAmortAmount();
					break;
				}
				// 期数为小数时取整,否则重算每期摊销金额
				BigDecimal periodDecimalVal = (BigDecimal) getModel().getValue("planperiod");
				// The count may be fractional from a date-based style. For example, 2.4 is cut to
				// 2 by the write below, which runs the "planperiod" case. A whole count just
				// recomputes the per-period amount here.
				int intValue2 = periodDecimalVal.intValue();
				BigDecimal intNewVal2 = new BigDecimal(intValue2);
				if (periodDecimalVal.compareTo(intNewVal2) == 0) {
					changePeriodAmortAmount();
					break;
				}
				getModel().setValue("planperiod", intNewVal2);
				break;

			// A new start period may reset the date range. With custom style, the custom rows get
			// the periods that start from the new period.
			case "startperiod":
				setDateRangeFilter(true);
				if (AmortStyle.isCustome(amortStyleVal)) {
					amendCustomAmort();
					break;
				}
				break;
			// Both date fields share dateRangeChangeEvent, which checks the new date and then
			// derives planperiod from the range.
			case "begindate":
				dateRangeChangeEvent("begindate", changData);
				break;
			case "enddate":
				dateRangeChangeEvent("enddate", changData);
				break;
			// Applies only to style "3": the current-period amount is spread over the destination
			// rows.
			case "curamortamount":
				changeDestAmountByCurPeriodAmount();
				break;

			// Changing the plan type always clears the row's original amount before the new source
			// fills it.
			case "plantype":
				plantype(rowIndex, true);
				break;
			// Same silent trial-then-commit order as "planamount". The new local amount is tried
			// silently and checked, then on success the old value goes back and the real write
			// fires targetlocal so totalamount gets the difference. No rounding is applied here,
			// e.g. 1000 × 6.5 = 6500.0.
			case "rate": // 修改汇率，触发修改本位币金额
				// 原币固定时才允许修改汇率
				if (!PlanType.FIXED.getValue().equals(m.getValue("plantype", rowIndex))) break;

				// Unlike the "planamount" case, beginInit stays open over the rollback writes, and
				// the view is refreshed by hand because init-mode writes do not show.
				model = getModel();
				BigDecimal newRate = (BigDecimal) changData.getNewValue();
				BigDecimal oldRate = (BigDecimal) changData.getOldValue();
				oldLocAmt = (BigDecimal) model.getValue("targetlocal", rowIndex);
				model.beginInit();
				BigDecimal targetAmountVal = (BigDecimal) model.getValue("planamount", rowIndex);
				model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
				boolean isCorrectAmt = checkTargetAmountValidity(isCustomAmortStyle);
				if (!isCorrectAmt) {
					model.setValue("rate", oldRate, rowIndex);
					model.setValue("targetlocal", oldLocAmt, rowIndex);
					model.endInit();
					getView().updateView("rate", rowIndex);
					getView().updateView("targetlocal", rowIndex);
					getView().showTipNotification(
							ResManager.loadKDString("每期摊销金额不能超过剩余的摊销金额", "VoucherAmortSchemeEdit_2",
									"fi-gl-formplugin"),6000);
					break;
				}
				model.setValue("targetlocal", oldLocAmt, rowIndex);
				model.endInit();
				// This write runs outside init mode, so the "targetlocal" case moves totalamount
				// by the difference.
				model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
				break;
			// All target rows must share one direction (checkForSave rejects mixed ones), so the
			// new direction is copied silently to every row.
			case "plandirection":
				logger.info("PLAN_DIRECTION in:");
				updateWithoutPropertyChanged(() -> {
					IntStream.range(0, getModel().getEntryEntity("targetaccounts").size()).forEach(index -> {
						getModel().setValue("plandirection", changData.getNewValue(), index);
					});
				});
				// Negating each row's planamount with events runs the "planamount" case for every
				// row, so each local amount and totalamount follow the flip. For example, 1000
				// becomes -1000.
				IntStream.range(0, getModel().getEntryEntity("targetaccounts").size()).forEach(index -> {
					getModel().setValue("planamount",
							((BigDecimal) getModel().getValue("planamount", index)).negate(), index);
				});
				// 方向变更后重新控制汇率和待摊原币的可编辑状态
				enableTargetOriAndRate();
				// Refreshes both grids, because the negation cascades into the target rows and the
				// detail rows.
				getView().updateView("targetaccounts");
				getView().updateView("detailentry");
				break;
			// Flipping the destination direction negates the row's original and local amounts,
			// then the new direction is copied to the other destination rows. checkForSave
			// requires all destination directions to match.
			case "destdirection":
				BigDecimal destamount = (BigDecimal) getModel()
						.getValue("destamount", rowIndex);
				BigDecimal destlocal = (BigDecimal) getModel()
						.getValue("destlocal", rowIndex);
				// Multiplying by -1 keeps the scale, e.g. 120.00 becomes -120.00.
				destamount = destamount.multiply(new BigDecimal(-1));
				destlocal = destlocal.multiply(new BigDecimal(-1));
				getModel().setValue("destamount", destamount, rowIndex);
				getModel().setValue("destlocal", destlocal, rowIndex);
				DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
				for (int i = 0; i < destColl.size(); i++) {
					if (i == rowIndex) continue;
					if (!getModel().getValue("destaccounts", i).equals(changData.getNewValue())) {
						getModel().setValue("destdirection", changData.getNewValue(), i);
					}
				}
				break;
			// An emptied assist text means the assist data was cleared, so the row's cached and
			// stored assist records are deleted.
			case "destassgrp":
				if(changData.getNewValue().equals("")){
					deleteAssgrp("destaccounts",new int[]{rowIndex});
				}
				break;
			case "targetassgrp":
				if(changData.getNewValue().equals("")){
					deleteAssgrp("targetaccounts",new int[]{rowIndex});
				}
				// Re-applies the plan type for the new dimension set. The amount is cleared and
				// reloaded except for FIXED rows, which keep the amount typed in.
				PlanType type = getPlanType(rowIndex);
				plantype(rowIndex, type != PlanType.FIXED);
				break;
		}
	}


	// 仅原币固定时允许修改汇率和待摊原币
	private void enableTargetOriAndRate() {
		// For every target row, both rate and planamount are editable only when the plan type is
		// FIXED. Other types take their amounts from balances or vouchers.
		for(int i = 0; i< getModel().getEntryEntity("targetaccounts").size();i++){
			PlanType value = getPlanType(i);
			boolean isEnable =false;
			switch (value) {
				case FIXED:  // 原币固定时允许修改汇率
					isEnable = true;
					break;
				default:
					break;
			}
			getView().setEnable(isEnable, i, new String[] { "rate" });
			getView().setEnable(isEnable, i,  new String[]{"planamount"});
		}
	}


	/**
	 * Answers whether the already amortized amount still fits inside the target rows' total,
	 * counting sign. Custom style compares the original-currency camount of vouchered custom rows
	 * with the summed planamount. Other styles compare amortamount (local) with the summed
	 * targetlocal. It reads the model, so callers write tentative values before calling it.
	 */
	private boolean checkTargetAmountValidity(boolean isCustomStyle) {
		BigDecimal oriAmtAmortDone = BigDecimal.ZERO;
		BigDecimal localAmtAmortDone = BigDecimal.ZERO;
		BigDecimal amortInTotal = BigDecimal.ZERO;

		// Read unconditionally, but only used when the style is not custom.
		localAmtAmortDone = (BigDecimal) (getModel().getValue("amortamount"));
		// Find amount in origin if in "Custom" amort style
		if (isCustomStyle) {
			// Only custom rows whose isgenvoucher is "1" count as done. beforeBindData sets that
			// flag for periods that already have a generated policy.
			oriAmtAmortDone =
					getModel().getEntryEntity("custompolicies").stream().map(
									row -> "1".equals(row.getString("isgenvoucher")) ?
											row.getBigDecimal("camount") :
											BigDecimal.ZERO).reduce(BigDecimal::add)
							.orElse(BigDecimal.ZERO);
		}
		// The total is summed from the same target rows in the currency that matches the amortized
		// figure.
		String fieldToCompare = isCustomStyle ? "planamount" : "targetlocal";

		// Sum the compared field over all target rows
		amortInTotal = (BigDecimal) getModel().getEntryEntity("targetaccounts").stream()
				.map(row -> row.getBigDecimal(fieldToCompare)).reduce(BigDecimal::add).orElse(
						BigDecimal.ZERO);

		// if the amortized amount of this style is zero, then it's valid
		if ((isCustomStyle ? oriAmtAmortDone : localAmtAmortDone).intValue() != 0) {
			// A positive amortized figure must not be larger than the total, and a negative one
			// not smaller. For example, amortized 300 against total 250 fails, and amortized -300
			// against total -400 passes. The zero test above uses intValue, so any amount between
			// -1 and 1 exclusive counts as nothing amortized and passes.
			return isCustomStyle ?
					(oriAmtAmortDone.compareTo(BigDecimal.ZERO) > 0
							&& oriAmtAmortDone.compareTo(amortInTotal) <= 0) || (
							oriAmtAmortDone.compareTo(BigDecimal.ZERO) < 0
									&& oriAmtAmortDone.compareTo(amortInTotal) >= 0) :
					(localAmtAmortDone.compareTo(BigDecimal.ZERO) > 0
							&& localAmtAmortDone.compareTo(amortInTotal) <= 0) || (
							localAmtAmortDone.compareTo(BigDecimal.ZERO) < 0
									&& localAmtAmortDone.compareTo(amortInTotal) >= 0);
		}
		return true;
	}


	/**
	 * Rebuilds the custompolicies rows for custom style. The row count becomes remaining periods
	 * plus amortized periods, and new rows get consecutive non-adjustment periods from the start
	 * period. For example, planperiod 4 and amortperiod 2 with 3 rows insert rows 3–5 with the 4th
	 * to 6th periods, while 8 rows lose rows 6 and 7.
	 */
	private void customAmortHandle() {
		customAmortPreHandle();
		IDataModel model = getModel();
		// Both counts are cut to whole numbers here, so a fractional planperiod from a date-based
		// style loses its fraction.
		int periodNumberOngoing = ((BigDecimal) model.getValue("planperiod")).intValue();
		int periodNumberDone = ((BigDecimal) model.getValue("amortperiod")).intValue();
		int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
		int curPeriodNumber = model.getEntryRowCount("custompolicies");
		Long startperiod = (Long) model.getValue("startperiod_id");
		Long orgId = (Long) model.getValue("org_id");
		Long bookTypeId = (Long) model.getValue("accountbooks_id");
		QFBuilder qfBuilder = new QFBuilder();
		// Periods are fetched in id order, limited to the total count, within the book's period
		// type and excluding adjustment periods.
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		qfBuilder.add("periodtype", "=", accountBookInfo.getPeriodTypeId()).add("id", ">=", startperiod)
				.add("isadjustperiod", "=", "0");
		// Row i of custompolicies gets the i-th period of this list, so an inserted row's period
		// depends only on its position.
		DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(),
				"id", periodNumberInTotal);
		// When fewer periods exist than the count needs, nothing is inserted or removed and only a
		// tip is shown.
		if (periodColl.size() < periodNumberInTotal) {
			getView().showTipNotification(ResManager.loadKDString("待摊期间数小于当期之后可用的期间数，请维护足够的期间。",
					"VoucherAmortSchemeEdit_38", "fi-gl-formplugin"));
			return;
		}
		// Inserts and deletions run in init mode, so no cperiod or camount change events fire. The
		// view is refreshed by hand at the end.
		model.beginInit();
		// When the current count is at least the target count this range is empty, and the delete
		// below does the work. Only one of the two ranges can be non-empty.
		IntStream.range(curPeriodNumber, periodNumberInTotal).forEach(indexToInsert -> {
			model.insertEntryRow("custompolicies", indexToInsert);
			model.setValue("cperiod", ((DynamicObject) periodColl.get(indexToInsert)).getLong("id"), indexToInsert);
		});

		int[] rowIndexToRemove = IntStream.range(periodNumberInTotal, curPeriodNumber).toArray();
		model.deleteEntryRows("custompolicies", rowIndexToRemove);
		model.endInit();
		getView().updateView("custompolicies");
	}


	/**
	 * Prepares custom style. Destination rows not of type "2" get zero amounts and type 1, written
	 * directly on the data objects without events. The header per-period and current-period
	 * amounts are then zeroed through setValue, which runs their change cases.
	 */
	private void customAmortPreHandle() {
		IDataModel model = getModel();
		DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
		//类型不为2的分录清零金额并将类型置为1
		destaccounts.forEach((v) -> {
			// Rows of type "2" keep their amounts and type; every other row is zeroed and set to
			// type 1.
			if("2".equals(v.getString("desttype"))){return;}
			v.set("destamount", BigDecimal.ZERO);
			v.set("destlocal", BigDecimal.ZERO);
			v.set("desttype", 1);
		});
		getView().updateView("destaccounts");
		// This write runs the "periodamortamount" case, which ends the manual-amount mode and
		// spreads zero over the destination rows.
		model.setValue("periodamortamount",BigDecimal.ZERO);
		getView().updateView("periodamortamount");
		model.setValue("curamortamount",BigDecimal.ZERO);
		getView().updateView("curamortamount");
	}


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
    // Reacts to an edited destination original amount. It derives the local amount at the row's
    // exchange rate and the ratio against the current amortization amount, then writes both
    // silently. Ratio-type rows and the manual-amount mode are left untouched, so a typed original
    // amount does not overwrite a ratio-driven row.
    IDataModel model = this.getModel();
    DynamicObjectCollection destEntryEntry = model.getEntryEntity("destaccounts");
    // 编辑最后一行时，清除分录本位币手动输入标志
    if (rowIndex + 1 == model.getEntryRowCount("destaccounts")) {
      // Editing the last row ends the manual-amount mode that afterAddRow started, so the check
      // just below no longer skips this edit.
      this.putDestTypeCash(null);
    }

    // 获取选中行的分摊类型
    Object destTypeObj = model.getValue("desttype", rowIndex);
    // A row of type RATIO gets its amounts from the ratio, so an edited amount is not turned back
    // into a ratio.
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
    // getRatio already falls back to 1 when no rate is found. This guard also covers any other
    // null.
    if (null == changedRowExchangeRatio) {
      changedRowExchangeRatio = BigDecimal.ONE;
    }
    // 当前行原币
    BigDecimal changedRowOriAmt = newValue;
    // 当前行本位币
    BigDecimal changedRowLocalAmt =
        changedRowOriAmt.multiply(changedRowExchangeRatio).setScale(4, RoundingMode.HALF_UP);
    // ratio = local / current amount (4 places, HALF_UP) × 100 × getCof(). For example, 200 at
    // rate 7 gives local 1400, and 1400 / 5600 = 0.2500, so 25. getCof flips the sign when the
    // plan and destination directions match. A zero current amount gives ratio 0.
    BigDecimal changedRowRatio =
        amortAmtOnCurPeriod.compareTo(BigDecimal.ZERO) == 0
            ? BigDecimal.ZERO
            : changedRowLocalAmt
                .divide(amortAmtOnCurPeriod, 4, RoundingMode.HALF_UP)
                .multiply(this.oneHundred)
                .multiply(getCof());

    // The changed row is found by object identity. That identity is what the summing stream below
    // uses to swap in the new local amount.
    DynamicObject changedRow = (DynamicObject) destEntryEntry.get(rowIndex);
    // 各行本位币合计（当前行取新的本位币金额）
    BigDecimal transInAmountInTotal =
            destEntryEntry.stream()
                    .map(
                            transInRow -> {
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
    // Both writes happen in init mode, so they do not start the "destratio" case. That case would
    // otherwise turn the ratio back into amounts.
    model.setValue("destlocal", changedRowLocalAmt, rowIndex);
    model.endInit();

    // Init-mode writes are not pushed to the grid, so both cells are refreshed by hand.
    getView().updateView("destratio", rowIndex);
    getView().updateView("destlocal", rowIndex);
  }


  /**
   * Returns the amount a ratio is measured against. Non-custom styles use periodamortamount.
   * Custom style uses the camount of the first custom row whose isgenvoucher is "0", the first
   * period without a voucher, or zero when every row has one.
   */
  private BigDecimal getAmortAmtOnCurPeriod(boolean isCustomAmortStyle) {
    if (!isCustomAmortStyle) {
      return (BigDecimal) getModel().getValue("periodamortamount");
    }

    // 自定义摊销期间
    for (DynamicObject row : getModel().getEntryEntity("custompolicies")) {
      // A null isgenvoucher would fail here. beforeBindData fills the flag for every row when the
      // bill is bound.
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
    // Clearing planamount runs the "planamount" case, so the local amount and totalamount drop by
    // the row's old value before the new source fills them.
    if (clearAmt) {
      getModel().setValue("planamount", BigDecimal.ZERO, index);
    }
    boolean isEnable = false;
    PlanType value = getPlanType(index);
    // A plan type outside the three handled ones falls through, with rate unchanged and planamount
    // made read-only.
    switch (value) {
      // FIXED rows are typed in by the user, so both rate and planamount become editable.
      case FIXED:
        isEnable = true;
        getView().setEnable(java.lang.Boolean.TRUE, index, new String[] {"rate"});
        break;
      // End balance: amounts come from the account's current-period balance, and the rate is
      // derived from them, so rate is locked.
      case ENDLOCAL:
        getBalanceAmount(index);
        getView().setEnable(java.lang.Boolean.FALSE, index, new String[] {"rate"});
        break;
      // VOUCHER: opens the voucher picker when an account is chosen. The "plantype" callback then
      // fills the amounts and detail rows.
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


  /**
   * Enables or disables only the row's planamount cell.
   */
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

    // Fills a target row from the account's current-period end balance. Each balance line becomes
    // a detail row, and their sums set planamount, targetlocal and the rate. Old detail rows of
    // the row are removed first. Nothing more happens when the row has no account.
    DynamicObject dyAccount = (DynamicObject) model.getValue("targetaccount", index);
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
    // The query is limited to one account and the row's currency, leaf balances only, with zero
    // balances hidden (see getQueryParam).
    QueryParam param = this.getQueryParam(dyAccount.getLong("id"), (Long) this.getModel().getValue("targetcurrency_id", index));

    // When the row has cached assist data, only those assist-group ids are read.
    GlFormUtil.getAssgrpsByRowid((String)model.getValue("targetrowid", index), this.getPageCache()).ifPresent(param::setAssGrpIds);
    param.getCustomFilter().addAll(comAssistFilters);

    Long orgIds = (Long) model.getValue("org_id");
    Long bookTypeId = (Long) model.getValue("accountbooks_id");
    long accountTableId = getAccountTableId(orgIds, bookTypeId);
    // Begin and end period are both the current period, so the result is the end balance of the
    // current period.
    long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgIds, bookTypeId);
    Long endPeriodId = beginPeriodId;
    // Direction "1" flips the sign of each balance line, as for vouchers in closedCallBack.
    String plandirection = model.getValue("plandirection", index).toString();
    StringBuilder selector = new StringBuilder("account,assgrp,endfor,endlocal");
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
      // At least one balance line: each becomes a detail row, and the sums go to the row. With no
      // lines the else branch zeroes the row.
      if (irow.hasNext()) {
        while (irow.hasNext()) {
          Row next = irow.next();
          BigDecimal endfor = next.getBigDecimal("endfor");
          BigDecimal endlocal = next.getBigDecimal("endlocal");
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
        // The rate is local / original, 4 places, HALF_UP, e.g. 7100 / 1000 = 7.1000. It is null
        // when the original sum is zero.
        BigDecimal rate = totalOri.compareTo(BigDecimal.ZERO) == 0 ? null : totalLoc.divide(totalOri, 4, RoundingMode.HALF_UP);
        model.setValue("rate", rate, index);
      }else{
        // The flag in ThreadCache shows the no-balance tip only once while it is set. Refreshing
        // several rows in one call therefore gives a single tip.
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
    // Returns the account table of the first gl_accountbook row for this org and book type, or 0
    // when none matches.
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
      // Only the first row is read. An org and book-type pair is expected to match at most one
      // account book.
      if (it.hasNext()) {
        Row row = it.next();
        accounttableId = row.getLong("accounttableId");
      }
    }
    return accounttableId;
  }


  /**
   * Opens the voucher list for a VOUCHER-type target row. The list is filtered to this org and
   * book type, to entries on accounts with the row's account masterid, and to the row's assist and
   * comassist values, and it excludes bills with status A or D. The selection returns under
   * "plantype" to closedCallBack.
   */
  private void showVoucherList(int index) {
    DynamicObject dyObj = (DynamicObject) getModel().getValue("targetaccount", index);
    Long masterId = dyObj.getLong("masterid");
    ListShowParameter list =
        ShowFormHelper.createShowListForm("gl_voucherlistf7", true, 2, true);

    //增加对维度的过滤
    QFBuilder qfBuilder = new QFBuilder();
    // billstatus values A and D are excluded, so those vouchers are never offered.
    qfBuilder
        .add("entries.account.masterid", "=", masterId)
        .add("org", "=", getModel().getValue("org_id"))
        .add("booktype", "=", getModel().getValue("accountbooks_id"))
        .add("billstatus", "not in", Arrays.asList("A", "D"));

    // The row's cached assist-group ids limit entries the same way as in the balance query.
    GlFormUtil.getAssgrpsByRowid((String)getModel().getValue("targetrowid", index), this.getPageCache()).ifPresent(ids -> qfBuilder.add("entries.assgrp.id", "in", ids));

    //获取启用的维度
    List<String> comAssistFieldKeyList =
            this.getComAssistFieldKeys().stream().filter(key -> !key.endsWith("dest")).collect(Collectors.toList());
    // Voucher filters run on entry-level fields, so each comassist property gets the "entries."
    // prefix, unlike the balance query.
    HashMap<String, String> fieldKeyToFilterPropertyMap = new HashMap<>(8);
    for (String fieldKey : comAssistFieldKeyList) {
      fieldKeyToFilterPropertyMap.put(fieldKey, "entries." + this.getComAssistKeyByFieldKey(fieldKey));
    }

    List<QFilter> comAssistFilters = this.getComAssistFilters(fieldKeyToFilterPropertyMap, index);
    list.getListFilterParameter().getQFilters().addAll(comAssistFilters);

    list.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
    // The callback action id "plantype" sends the chosen vouchers to the first branch of
    // closedCallBack.
    list.setCloseCallBack(new CloseCallBack(this, "plantype"));
    getView().showForm(list);
  }


  /** 计划期间字段变化处理 */
  private void dateRangeChangeEvent(String fieldKey, ChangeData changeData) {
    // Checks a date-range edit and recomputes planperiod as a fractional count of periods. Begin
    // and end periods count in proportion to the days covered, and whole periods between them
    // count as 1 each. It does nothing until both dates and the book exist.
    Date dateBegin = (Date) getModel().getValue("begindate");
    Date dateEnd = (Date) getModel().getValue("enddate");
    AccountBookInfo bookInfo = getBookByOrg();
    // Without both dates or a book, no period count can be computed, so the change is kept
    // unchecked.
    if (dateBegin == null || dateEnd == null || bookInfo == null) {
      return;
    }

    Object amortStatus = getModel().getValue("status");
    DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
    // A start period is needed to measure the first period's share, so the begin date is cleared
    // with a tip.
    if (startPeriod == null) {
      this.rollBackValue(
          "begindate",
          null,
          ResManager.loadKDString("请先选择开始期间", "VoucherAmortSchemeEdit_4", "fi-gl-formplugin"));
      return;
    }

    // Existing policies mark amortized periods. The end date of the policy-count-th period after
    // the start bounds how early a running scheme may end.
    DynamicObjectCollection policies = this.getModel().getDataEntity(true).getDynamicObjectCollection("policies");
    Date lastEndDate = null;
    if (CollectionUtils.isNotEmpty(policies)) {
      // A null result means not enough periods follow the start period, and the changed field is
      // rolled back.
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

    // When called with the style value as key, as from the "amortstyle" case, neither branch
    // matches and only the count below is recomputed.
    switch (fieldKey) {
      case "begindate":
        Date newValue = (Date) changeData.getNewValue();
        // The begin date must fall inside the start period, so it cannot be after that period's
        // end date.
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
        // Status "2" (the status the date checks treat as in progress) fixes the begin date.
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
          // For status "2" the new end date must come after the last amortized period's end date;
          // an equal date is rejected too.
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

    // Only used to put the year of the end date into the missing-period message.
    SimpleDateFormat format = new SimpleDateFormat("yyyy");
    // Looks up the period of the book's period type that contains the end date. No such period
    // means periods for that year are not defined.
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

    // Start and end in one period: planperiod = days in range / days in period. For example, 20 of
    // 30 days gives 0.666…. A zero-day period gives 0.
    if (startPeriodId.equals(endPeriodId)) {
      long totalDays = this.diffDays(startPeriod.getDate("begindate"), startPeriod.getDate("enddate"));
      long rangeDays = this.diffDays(dateBegin, dateEnd);
      Double totalPeriod = totalDays == 0 ? 0 : Double.parseDouble(String.valueOf(rangeDays)) / Double.parseDouble(String.valueOf(totalDays));
      getModel().setValue("planperiod", totalPeriod);
    } else {
      // Ids of periods from the start period to the end period. Their count, minus the two edge
      // periods, adds whole periods below.
      List<Long> periodIds = VoucherAmortSchemeUtils.getPeriodIds(startPeriodId, endPeriodId);
      // 开始结束期间为不同的两个期间
      long beginTotalDays = this.diffDays(startPeriod.getDate("begindate"),startPeriod.getDate("enddate"));
      // Days from the begin date through the start period's last day, both counted.
      long beginRangeDays = this.diffDays(dateBegin, startPeriod.getDate("enddate"));

      Double beginTotalPeriod = beginTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(beginRangeDays)) / Double.parseDouble(String.valueOf(beginTotalDays));
      // The end period counts days from its first day through the end date.
      long endTotalDays = this.diffDays(endPeriod.getDate("begindate"), endPeriod.getDate("enddate"));
      long endRangeDays = this.diffDays(endPeriod.getDate("begindate"), dateEnd);
      Double endTotalPeriod = endTotalDays == 0 ? 0 : Double.parseDouble(String.valueOf(endRangeDays)) / Double.parseDouble(String.valueOf(endTotalDays));

      // The sum of both fractions and the middle periods, minus periods already amortized. For
      // example, 16/31 + 15/31 + (3 − 2) = 2.0, with amortperiod 0, when getPeriodIds returns 3
      // ids.
      BigDecimal result = BigDecimal.valueOf(beginTotalPeriod + endTotalPeriod + (periodIds.size() - 2)).subtract((BigDecimal)getModel().getValue("amortperiod"));
      getModel().setValue("planperiod", result);
    }
  }

  /**
   * Counts days with both ends included. For example, midnight on the 1st to midnight on the 30th
   * is 29 days of milliseconds, plus 1 = 30. Any leftover part of a day is dropped by integer
   * division.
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
    // Writes a header field back with change handling off. No row index is passed, so it is for
    // header fields only.
    getView().showTipNotification(message);
    // Without this flag the write-back would run the same case again and repeat the check against
    // the old value.
    isDataChanged = false;
    getModel().setValue(key, value);
    isDataChanged = true;
  }


  /**
   * Sets one row cell without change events, then refreshes that cell, because init-mode writes
   * are not pushed to the view.
   */
  private void initModelValue(String key, Object value, int index) {
    getModel().beginInit();
    getModel().setValue(key, value, index);
    getModel().endInit();
    getView().updateView(key, index);
  }



    /**
     * 调整开始期间之后调整时间区间值，实现联动
     *
     */
    private void setDateRangeFilter(boolean isPropertyChanged){

        // Only style "3" uses the date range: its minimum becomes the start period's first day,
        // and it is made mandatory. When triggered by a field change it also fills both dates from
        // the start period. Other styles make it optional. afterBindData passes false, so stored
        // dates are kept when the bill loads.
        IDataModel model =this.getModel();
        DynamicObject dyStartPeriod = (DynamicObject) model.getValue("startperiod");

        String style = (String)model.getValue("amortstyle");
        DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getView().getControl("daterange");


        //摊销方式为3时设置摊销期日期范围
        if("3".equals(style)){
            // With no start period, the minimum date and the default dates are left unset, but the
            // range is still made mandatory.
            if (dyStartPeriod!=null){
                Date dateBegin =(Date)dyStartPeriod.getDate("begindate");
                Date dateEnd = (Date)dyStartPeriod.getDate("enddate");

                //最小日期为开始期间的起始日期
                dateRangeEdit.setMinDate(dateBegin);

                // Each write runs the matching date case, so planperiod is recomputed from the
                // full start period.
                if(isPropertyChanged){
                    //将开始期间的起止日期填充到摊销期中
                    model.setValue("begindate", dateBegin);
                    model.setValue("enddate", dateEnd);
                }
            }

            //设置范围选择框为必录项
            dateRangeEdit.setMustInput(true);

        }else {
            // Other styles leave the dates optional and keep their values.
            dateRangeEdit.setMustInput(false);
        }

    }



    /**
     * 账号改变, 清空辅助核算录入页面的填写数据
     *
     * @param index
     *            摊销策略分录当前行
     * @param assgrpKey
     *            策略凭证辅助核算项列表标识
     */
    private void changedAcctClearAssist(int index, String assgrpKey, String rowIdKey) {
        // Clears a row's assist data when its account changes. The display text is blanked, the
        // page-cache JSON is dropped, and stored gl_finalprocess_assgrp records for this org and
        // row id are deleted. Blanking the text also runs the assist field's change case with an
        // empty value.
        IDataModel model = this.getModel();
        // 清空表格
        model.setValue(assgrpKey, "", index);

        // The row id may still be blank here. In that case the removal and the delete below match
        // that blank id.
        String rowIdVal = (String)model.getValue(rowIdKey, index);

        QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
        // Removing the cache entry keeps save from writing the old account's dimensions back.
        this.getPageCache().remove(rowIdVal);
        QFilter fassgrpRow = new QFilter("assgrprow", "=", rowIdVal);


        //删除没用到的辅助核算中间表数据。
        DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
    }


    /**
     * 为分录中没有行标识的行生成行标识
     */
    private void setRowIdByChangAccount(String entryKey) {
        // Gives every row of the entry that lacks one a fresh UUID row id. The id is the key
        // shared by the assist cache, the stored assist records and the detail rows. Rows that
        // already have an id keep it.
        IDataModel model = this.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        // Any entry key other than "targetaccounts" is treated as the destination entry.
        String rowIdKey = "targetaccounts".equals(entryKey) ? "targetrowid" : "destrowid";
        int i = 0;
        for(DynamicObject row : coll) {
            String rowId = row.getString(rowIdKey);
            // Each setValue here runs the row-id field's change handling, which propertyChanged
            // does not handle.
            if(StringUtils.isBlank(rowId)) {
                model.setValue(rowIdKey, this.genRowId(), i);
            }
            i++;
        }
    }


    /**
     * 科目改变时按科目核算币别设置分录币别
     */
    private void initCurrency(PropertyChangedArgs e, String typeEntry) {
        // Sets a row's currency from the account just chosen. An account set to "descurrency" gets
        // the scheme currency when its list allows it, otherwise the first listed currency. An
        // account with an empty list throws. Any other account gets the scheme currency.
        IDataModel m = this.getModel();
        String currencyKey;
        if ("targetaccounts".equals(typeEntry)) {
            currencyKey = "targetcurrency";
        } else {
            currencyKey = "destcurrency";
        }
        // An empty change set means no account is known, so nothing is set.
        if (e.getChangeSet().length > 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
            if (null == accoutDyn) {
                return;
            }
            // The header "currency" is the scheme currency that setDefaultValue fills from the
            // account book's base currency.
            long curId = (Long) m.getValue("currency_id");
            int index = e.getChangeSet()[0].getRowIndex();
            // The field enabled here is "targetcurrency" for either entry.
            this.getView().setEnable(Boolean.TRUE, index, new String[] { "targetcurrency" });
            // 指定币别核算：方案币别在科目币别中则取方案币别，否则取科目第一个币别
            if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                // A designated-currency account with no currencies cannot be priced, so the user
                // is told to fix the account.
                if (coll.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("该科目指定币别核算，但是币别分录为空，请检查科目数据", "VoucherAmortSchemeEdit_8", "fi-gl-formplugin", new Object[0]));
                }
                List<Long> ids = new ArrayList<>();
                for (DynamicObject dyn : coll) {
                    Long acctCur = dyn.getLong("currency_id");
                    ids.add(acctCur);
                }
                // Example: the scheme currency is not in the account's list, so the first listed
                // currency is used instead.
                if (ids.contains(curId)) {
                    m.setValue(currencyKey, curId, index);
                } else {
                    m.setValue(currencyKey, ids.get(0), index);
                }
            } else {
                m.setValue(currencyKey, curId, index);
            }
        }
    }


    /**
     * Reports whether the chosen account clashes with another row's account in the same entry, as
     * an ancestor or a descendant, and shows which kind. An account id of 0 never clashes, and the
     * row itself is skipped.
     */
    private boolean isContainAcct(long acctId, int rowIndex, String entryKey, String acctKey) {
        if (acctId == 0) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection acctColl = (DynamicObjectCollection) model.getEntryEntity(entryKey);

        // 当前分录中除当前行以外，其他分录行的所有科目id
        HashSet<Long> selectedAcctIds = new HashSet<>();
        // Collects the non-zero account ids of every other row. Ids are read from the "_id" field,
        // so rows without an account are left out.
        for (int i = 0; i < acctColl.size(); i++) {
            if (i == rowIndex) {// 排除当前选择行
                continue;
            }
            long id = ((DynamicObject) acctColl.get(i)).getLong(acctKey + "_id");
            if (id != 0) {
                selectedAcctIds.add(id);
            }
        }

        // 当前选择的科目的所有父级是否已存在
        HashSet<Long> selectedLeafAcctIds = new HashSet<>();
        // 获取子科目
        GLUtil.getLeafIds(selectedAcctIds, selectedLeafAcctIds, false);

        // By the message, the chosen account being among the leaves found under the other rows'
        // accounts means one of those accounts is its parent.
        if (selectedLeafAcctIds.contains(acctId)) {
            getView().showTipNotification(ResManager.loadKDString("已有该科目的父科目", "VoucherAmortSchemeEdit_9", "fi-gl-formplugin", new Object[0]));
            return true;
        }

        // 其他分录行的所有科目的子科目集合是否有当前选择
        HashSet<Long> currentAcctIds = new HashSet<>();
        // The second pass runs the other way: it gathers what lies under the chosen account and
        // looks for any other row's account there.
        currentAcctIds.add(acctId);

        HashSet<Long> currentLeafIds = new HashSet<>();
        // 获取子科目
        GLUtil.getLeafIds(currentAcctIds, currentLeafIds, false);

        // Any other row's account found below the chosen one is reported as an existing child
        // account.
        for (Long id : selectedAcctIds) {
            if (currentLeafIds.contains(id)) {
                getView().showTipNotification(ResManager.loadKDString("已有该科目的子科目", "VoucherAmortSchemeEdit_10", "fi-gl-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }



    /**
     * 转入策略摊销比例改变时同步修改与之关联的金额
     */
    private void policiesRatioChange(ChangeData changeData, String key, String entryKey) {

        //获取改变的数据
        BigDecimal newRatio = (BigDecimal) changeData.getNewValue();
        // Checks that a new destination ratio keeps the running sum within 100, then sets the
        // row's destamount from the current policies row's amount. Rows of type AMOUNT are ignored
        // unless the manual-amount mode is on.
        BigDecimal oldRatio = (BigDecimal) changeData.getOldValue();
        IDataModel model =this.getModel();
        int curIndex = changeData.getRowIndex();

        // Editing the last destination row ends the manual-amount mode, as destAmountChange does.
        if (curIndex + 1 == model.getEntryRowCount("destaccounts")) {
            // 到最后一行时清除此字段
            this.putDestTypeCash(null);
        }


        // 当设置了转入策摊销分录类型为“金额”时，不响应摊销比例修改
        if (VoucherAmortConstant.DestType.AMOUNT.getValue().equals(this.getModel().getValue("desttype",curIndex))
                && !"true".equals(this.getDestTypeCash())) {
            // An AMOUNT-type row is driven by its amount, so a typed ratio is not applied unless
            // the mode is on.
            return;
        }


        String amountKey ="";

        if (key.equals("destratio")) {
            amountKey = "destamount";
            // May write the old ratio back with events, which runs the "destratio" case again with
            // the old value.
            policiesRatioDeal(curIndex, newRatio, oldRatio, key, amountKey, entryKey);

            // The amount comes from the currently selected row of the policies entry, not from the
            // header per-period amount.
            int policiesIndex = model.getEntryCurrentRowIndex("policies");
            BigDecimal total = (BigDecimal) this.getModel().getValue("amount",policiesIndex);

            total = total != null ? total : BigDecimal.ZERO;

            // destamount = amount × ratio / 100. The ratio is rounded to 4 places first, and the
            // quotient keeps that scale. For example, 1200 × 0.2500 = 300.
            model.setValue("destamount", total.multiply(newRatio.setScale(4, BigDecimal.ROUND_HALF_UP).divide(oneHundred, RoundingMode.HALF_UP)), curIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不能识别的比例", "VoucherAmortSchemeEdit_13", "fi-gl-formplugin", new Object[0]));
        }
    }


    /**
     * Runs before an operation. Save and submit first persist the cached assist data, then confirm
     * saving over a current-period voucher, then run checkForSave. glcreatevoucher checks the
     * custom current period and may ask for a period. autofill spreads 100% evenly over the
     * destination rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The cast happens before the source is checked, so the source is taken to be an
        // AbstractOperate.
        AbstractOperate operate = (AbstractOperate)args.getSource();

        // Save and submit share the same path.
        if (args.getSource() != null && (args.getSource() instanceof Save || args.getSource() instanceof Submit)) {

            // 将辅助核算从缓存写回数据库
            IDataModel model = this.getModel();
            // Assist data lives only in the page cache until here. Rows with no cached JSON keep
            // their stored records untouched.
            List<DynamicObject> assgrpDynList = new ArrayList<>();
            List<String> cacheRowIdList = new ArrayList<>();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");

            String[] entrys = new String[] { "targetaccounts", "destaccounts" };

            for (String entry : entrys) {
                // "targetaccounts" becomes "targetrowid" and "destaccounts" becomes "destrowid",
                // the row-id field of each entry.
                String rowIdKey = entry.replace("accounts", "rowid");
                DynamicObjectCollection destColl = (DynamicObjectCollection)model.getEntryEntity(entry);

                for (DynamicObject row : destColl) {
                    String rowIdVal = row.getString(rowIdKey);
                    String strObj = this.getPageCache().get(rowIdVal);
                    if (StringUtils.isBlank(strObj)) {
                        continue;
                    } else {
                        // fromDynamicString rebuilds the object from the cached JSON. newExpDyn
                        // then copies only its org, row id and dimension values into a new
                        // gl_finalprocess_assgrp object.
                        DynamicObject oldAssgrpDyn = GlFormUtil.fromDynamicString(strObj, entityType);
                        DynamicObject newExpDyn = this.newExpDyn(oldAssgrpDyn);
                        assgrpDynList.add(newExpDyn);
                        cacheRowIdList.add(rowIdVal);
                    }
                }
            }

            // 删除当前摊销策略下发生的辅助核算项：因数量和内容不确定
            if (!cacheRowIdList.isEmpty()) {

                // The old records of each cached row are deleted before the new ones are saved. A
                // row's dimension list can shrink or grow, so updating in place could leave old
                // dimensions behind. This write runs before the checks below, so it happens even
                // when the save is then cancelled.
                QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
                QFilter fassgrpRow = new QFilter("assgrprow", "in", cacheRowIdList);
                //删除没用到的辅助核算中间表数据。
                DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
            }

            if (!assgrpDynList.isEmpty()) {
                SaveServiceHelper.save(entityType, assgrpDynList.toArray(new DynamicObject[0]));
            }

            //方案在当前期间已有策略时，保存前弹出确认提示
            if (!"yes".equalsIgnoreCase(this.getPageCache().get("save"))
                    && "2".equals(this.getModel().getValue("status").toString())) {
                // Reached when "save" is not yet "yes" and status is "2". A policy dated in the
                // book's current period needs the user's confirmation first.
                long orgId = (Long) this.getModel().getValue("org_id");
                long bookTypeId = (Long) this.getModel().getValue("accountbooks_id");
                if (orgId != 0L && bookTypeId != 0L) {
                    AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    long curPeriodId = bookDyn.getCurPeriodId();
                    boolean showCheck = false;
                    // getDataEntity(true) reads the full data entity, including the policies rows.
                    DynamicObjectCollection policies = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("policies");
                    for (final DynamicObject dyn : policies) {
                        long period = dyn.getLong("period.id");
                        // One policy in the current period is enough to ask for confirmation.
                        if (curPeriodId == period) {
                            showCheck = true;
                            break;
                        }
                    }
                    if (showCheck) {
                        // "yes" is stored before asking, and confirmCallBack sets it again on Yes
                        // and re-invokes save. The second pass then takes the else branch, runs
                        // checkForSave and resets the key to "no".
                        this.getPageCache().put("save", "yes");
                        this.getView().showConfirm(ResManager.loadKDString("该方案本期已生成凭证，确定继续保存方案？", "VoucherAmortSchemeEdit_71", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save"));
                        // This pass is cancelled, and the real save happens only through the
                        // confirmation callback.
                        args.setCancel(true);
                        return;
                    } else {
                        // Without a current-period policy, the checks run at once and the
                        // confirmation marker goes back to "no".
                        checkForSave(args);
                        this.getPageCache().put("save", "no");
                    }
                }
            } else {
                // Also reached with an org or book id of 0: in that case the inner block is
                // skipped and neither checkForSave nor the reset runs.
                checkForSave(args);
                this.getPageCache().put("save", "no");
            }
        }else if ("glcreatevoucher".equals(operate.getOperateKey())) {
            // Custom style must have a custom row for the book's current period, or there is
            // nothing to post this period.
            if(AmortStyle.isCustome(getModel().getValue("amortstyle").toString())){
                AccountBookInfo bookInfo = getBookByOrg();
                // The lambda reads bookInfo, so it is assumed non-null, which needs both org and
                // book type set.
                Optional<DynamicObject> first = this.getModel().getEntryEntity("custompolicies").stream()
                        .filter(v -> v.getLong("cperiod_id") == bookInfo.getCurPeriodId())
                        .findFirst();
                if(!first.isPresent()){
                    getView().showTipNotification(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间", "VoucherAmortSchemeEdit_19", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            //生成凭证之前进行未开启期间的校验
            IFormView view = this.getView();
            // Asks FPFormUtil for the scheme's periods. A non-empty set opens a period list and
            // cancels, and closedCallBack then generates for the chosen period.
            String billFormId = view.getEntityId();
            Object[] pkValues = new Object[]{getModel().getDataEntity().getPkValue()};
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId,pkValues);
            if (openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods, new CloseCallBack(this, "openedperiod-closecallback"));
                args.setCancel(Boolean.TRUE);
                return;
            }
        }else if("autofill".equals(operate.getOperateKey())) {
            // autofill spreads 100 over the destination rows, 2 places rounded down, and the last
            // row takes the remainder. For example, 3 rows get 33.33, 33.33 and 33.34. Each write
            // runs the "destratio" case.
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
            int count = coll.size();
            // 平均分配比例，最后一行补足差额
            BigDecimal ave = this.oneHundred.divide(new BigDecimal(count+""), 2, BigDecimal.ROUND_FLOOR);

            // Rows without an id get one here, because the writes below start handlers that key
            // data by destrowid.
            int i = 0;
            for(DynamicObject row : coll) {
                String rowId = row.getString("destrowid");
                if(StringUtils.isBlank(rowId)) {
                    model.setValue("destrowid", this.genRowId(), i);
                }

                if(i == count-1) {
                    // last = 100 − ave × (count − 1), so the ratios always add up to exactly 100.
                    BigDecimal lastAve = this.oneHundred.subtract(ave.multiply(new BigDecimal(count-1)));
                    model.setValue("destratio", lastAve, i);
                }else {
                    model.setValue("destratio", ave, i);
                }


                i++;
            }
        }
    }



    /**
     * 自定义检验部分提取
     */
    private boolean customAmortCheck(BeforeDoOperationEventArgs args){
        // Custom-style save checks, in order: reset destination amounts, check currencies, require
        // non-zero custom amounts, require the row count to equal remaining plus amortized
        // periods, forbid duplicate periods, and require the custom total to equal the target
        // original total. The first failure cancels through setCancelInfo.
        IDataModel model = this.getModel();
        //自定义摊销预处理
        customAmortPreHandle();
        //先做币别检查
        if(!checkCurrency(args)){
            // checkCurrency already called setCancelInfo, so only the false result is passed on.
            return false;
        }
        //检查金额是否都填写了
        DynamicObjectCollection custompolicies = model.getEntryEntity("custompolicies");
        // Any custom row with a zero amount blocks the save.
        if (custompolicies.stream().filter(v -> v.getBigDecimal("camount").compareTo(BigDecimal.ZERO) == 0).count() > 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊金额不能为空，请检查", "VoucherAmortSchemeEdit_20", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 校验自定义摊销期数与待摊销期数、已摊销期数之和是否一致
        BigDecimal periodNumberOngoing = (BigDecimal)model.getValue("planperiod");
        // Compared with compareTo, so 6.0 periods match 6 rows. For example, 4 remaining plus 2
        // amortized needs 6 rows.
        BigDecimal periodNumberDone = (BigDecimal)model.getValue("amortperiod");
        BigDecimal periodNumberInTotal = periodNumberOngoing.add(periodNumberDone);
        if (periodNumberInTotal.compareTo(new BigDecimal(String.valueOf(custompolicies.size()))) != 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销期数与待摊销期数不一致，请检查。", "VoucherAmortSchemeEdit_21", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 摊销期间不能重复
        BigDecimal totalAmort = BigDecimal.ZERO;
        // The custom total is summed in original currency and compared with the summed target
        // planamount, also original currency.
        BigDecimal totalPlanAmount = BigDecimal.ZERO;
        List<Long> list =new ArrayList<>();
        for(DynamicObject dyn:custompolicies){
            long periodId = dyn.getLong("cperiod_id");
            // Period ids are compared by value. A row with no period gives 0, so two such rows
            // also count as a duplicate.
            if (list.contains(periodId)){
                setCancelInfo(args, ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin", new Object[0]));
                return false;
            }else {
                list.add(periodId);
            }
            totalAmort = totalAmort.add(dyn.getBigDecimal("camount"));
        }
        //校验自定义摊销总金额=待摊销总金额
        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        // Every target row adds its original amount, with no direction applied.
        for(DynamicObject dyn:targetaccounts){
            totalPlanAmount = totalPlanAmount.add(dyn.getBigDecimal("planamount"));
        }
        // Exact comparison, so even a 0.01 difference blocks the save.
        if(totalAmort.compareTo(totalPlanAmount)!=0){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销总金额不等于待摊销总金额，请检查。", "VoucherAmortSchemeEdit_23", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 保存时校验币别
     */
    private Boolean checkCurrency(BeforeDoOperationEventArgs args){
        // Custom style needs one currency across all target rows and all destination rows, because
        // the custom amounts are entered in a single original currency.
        IDataModel model = this.getModel();
        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
        //校验一：当前待摊销分录科目币别相同
        Set<Long> targetAccountIds = targetaccounts.stream().map(v -> v.getLong("targetcurrency.id")).collect(Collectors.toSet());
        // More than one distinct target currency id blocks the save.
        if(targetAccountIds.size()>1){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别必须相同。", "VoucherAmortSchemeEdit_24", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        //校验二：当前摊销转入科目币别必须相同
        Set<Long> destAccountIds = destaccounts.stream().map(v -> v.getLong("destcurrency.id")).collect(Collectors.toSet());
        // Same rule for the destination rows.
        if(destAccountIds.size()>1){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销转入科目币别必须相同。", "VoucherAmortSchemeEdit_25", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        //校验三：自定义摊销待摊科目币别和转入科目币别必须相同
        if(targetAccountIds.size()==1 && destAccountIds.size() == 1){
            // Both sets hold one element here, so comparing the single ids decides whether the two
            // sides match.
            if(!targetAccountIds.toArray(new Long[0])[0].equals(destAccountIds.toArray(new Long[0])[0])){
                setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别和转入科目币别必须相同。", "VoucherAmortSchemeEdit_26", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * Field and entry keys used by the non-custom checks and the amount calculations that follow.
     * They are the same keys the earlier code writes as literals, e.g. KEY_PERIOD_AMOUNT is
     * "periodamortamount".
     */
    private static final String KEY_POLICY_ENTRY = "policies";


    private static final String KEY_DEST_ENTRY = "destaccounts";


    private static final String KEY_AMORT_TYPE = "amortstyle";


    private static final String KEY_AMORT_TOTAL_AMOUNT = "totalamount";


    private static final String KEY_PERIOD_USED_AMOUNT = "amortamount";


    private static final String KEY_PLAN_PERIOD = "planperiod";


    private static final String KEY_PERIOD_AMOUNT = "periodamortamount";


    private static final String KEY_START_PERIOD = "startperiod";


    private static final String KEY_ACCT_BOOK = "accountbooks";


    private static final String KEY_ORG = "org";


    private static final String KEY_SAFE_AMOUNT_LOCAL = "targetlocal";


    private static final String KEY_CUR_AMORT_AMOUNT = "curamortamount";


    private static final String KEY_RATE = "rate";


    private static final String KEY_START_DATE = "begindate";


    private static final String KEY_END_DATE = "enddate";


    private static final String KEY_AMOUNT = "amount";


    private static final String KEY_STATUS = "status";


    private static final String KEY_DEST_CURRENCY = "destcurrency";


    private static final String KEY_PLAN_AMOUNT = "planamount";


    private static final String KEY_DEST_RATIO = "destratio";


    private static final String KEY_DEST_LOCAL = "destlocal";


    private static final String KEY_TARGET_CURRENCY = "targetcurrency";


    private static final String KEY_POLICY_RATIO = "policiesratio";


    private static final String KEY_POLICY_PERIOD = "period";


    /**
     * @Description 无自定义摊销校验
     */
    private boolean noCustomAmortCheck(BeforeDoOperationEventArgs args) {
        // Non-custom save checks: policy periods must not repeat, policy ratios must add up to at
        // most 100, and date-style schemes in status "2" must not end before the last policy
        // period. Unlike setCancelInfo, it always shows a tip and cancels through args.
        IDataModel model = this.getModel();
        BigDecimal total = BigDecimal.ZERO;

        //摊销期间与摊销比例和
        List<Long> list = new ArrayList<>();
        // The policies entry lists the generated policy rows and their ratios.
        DynamicObjectCollection collection = model.getEntryEntity(KEY_POLICY_ENTRY);

        for (DynamicObject dyn : collection) {
            long periodId = dyn.getLong(KEY_POLICY_PERIOD + "_id");
            // The same period twice blocks the save, with the message used for custom rows.
            if (list.contains(periodId)) {
                getView().showTipNotification(ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
            list.add(periodId);

            // Null ratios count as zero in the sum.
            BigDecimal val = dyn.getBigDecimal(KEY_POLICY_RATIO);
            if (val != null) {
                total = total.add(val);
            }
        }

        // Only a sum above 100 fails, so a sum under 100 is allowed.
        if (total.compareTo(oneHundred) > 0) {
            getView().showTipNotification(ResManager.loadKDString("摊销期间比例和不能超过100", "VoucherAmortSchemeEdit_27", "fi-gl-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }

        //按日期摊销且状态为进行中
        if (AmortStyle.DATE.getValue().equals(model.getValue(KEY_AMORT_TYPE).toString()) && "2".equals(model.getValue(KEY_STATUS))) {
            // The last policy row's period end date is compared. The scheme end date must be
            // set on this path.
            Date dateEnd = (Date) model.getValue(KEY_END_DATE);
            // Reads the full data entity so that the last policy row's period object is loaded.
            DynamicObjectCollection policies = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_POLICY_ENTRY);
            if (policies.size() > 0) {
                // The last row is taken as the latest period amortized, which depends on row
                // order.
                DynamicObject perid = (DynamicObject) policies.get(policies.size() - 1);
                Date lastEndDate = perid.getDynamicObject(KEY_POLICY_PERIOD).getDate("enddate");
                // A scheme end date earlier than that period's end date fails; the same day
                // passes.
                if (dateEnd.before(lastEndDate)) {
                    getView().showTipNotification(ResManager.loadKDString("进行中的方案结束日期不能早于已摊销期间最后一天。", "VoucherAmortSchemeEdit_68", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * @Description 比较两条分录的科目、币别与辅助核算是否相同
     */
    private boolean compareEntry(DynamicObject entry1, DynamicObject entry2, String accountField, String currencyField,
                                 String rowidField) {
        // Two different rows (different seq) count as duplicates when account, currency and assist
        // data all match. A row compared with itself is never a duplicate.
        boolean result = false;
        int seq1 = entry1.getInt("seq");
        int seq2 = entry2.getInt("seq");
        // seq tells the rows apart, so checkForSave can compare a row with the copy's remaining
        // rows without matching it to itself.
        if (seq1 != seq2) {
            Long account1 = entry1.getLong(accountField);
            Long account2 = entry2.getLong(accountField);
            // getLong gives 0 for an empty field, so two rows with no account are equal here.
            if (account1.equals(account2)) {
                Long currency1 = entry1.getLong(currencyField);
                Long currency2 = entry2.getLong(currencyField);
                if (currency1.equals(currency2)) {
                    String rowid1 = entry1.getString(rowidField);
                    String rowid2 = entry2.getString(rowidField);
                    // 比较辅助核算
                    if (compareAssgrp(rowid1, rowid2)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * @Description 比较辅助核算信息
     */
    private boolean compareAssgrp(String rowid1, String rowid2) {
        // The values come from the page cache, or from stored records when nothing is cached, so
        // unsaved assist edits are compared too.
        Map<String, Set<Object>> entries1 = getAssgrpValue(rowid1);
        Map<String, Set<Object>> entries2 = getAssgrpValue(rowid2);
        // Both sides must resolve to assist data with the same number of dimensions. If only one
        // side has none, the result is false; when both have none, they are the same.
        if (entries1 != null && entries2 != null && entries1.size() == entries2.size()) {
            // Each dimension must exist on both sides with the same set of values. Order does not
            // matter, e.g. {dept: [1, 2]} equals {dept: [2, 1]}.
            for (Map.Entry<String, Set<Object>> entry1 : entries1.entrySet()) {
                Set<Object> vals1 = entry1.getValue();
                Set<Object> vals2 = entries2.get(entry1.getKey());
                // A dimension missing on one side, or with a different number of values, ends the
                // match.
                if (vals2 == null || vals1.size() != vals2.size()) {
                    return false;
                }
                // With equal sizes, containment one way is enough for the sets to be equal.
                for (Object val1 : vals1) {
                    if (!(vals2.contains(val1))) {
                        return false;
                    }
                }
            }
        } else {
            if (entries1 == null && entries2 == null) {
                return true;
            }
            return false;
        }
        return true;
    }


    private Map<String, Set<Object>> getAssgrpValue(String cachekey) {
        // Finds a row's assist values as a dimension-to-values map. It prefers the page-cache
        // JSON, then the stored gl_finalprocess_assgrp record for this org and row id. It returns
        // null when neither exists or FinalProcessAssgrp.create returns null.
        IPageCache cache = this.getPageCache();
        String cacheStr = cache.get(cachekey);
        DynamicObject expDyn = null;
        // A non-blank cache entry holds unsaved edits and takes priority over stored data.
        if (StringUtils.isNotBlank(cacheStr)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            expDyn = GlFormUtil.fromDynamicString(cacheStr, entityType);
        }
        if (expDyn == null) {
            IDataModel model = this.getModel();

            QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
            //辅助核算行
            QFilter fassgrpRow = new QFilter("assgrprow", "=", cachekey);

            // Only the first stored record is used when several match the org and row id.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter[]{forg, fassgrpRow});
            if (!loadFromCache.isEmpty()) {
                expDyn = loadFromCache.values().iterator().next();
            }
        }
        if (expDyn != null) {
            FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(expDyn.getDynamicObjectCollection("entryentity"));
            if (finalProcessAssgrp != null) {
                // Dimensions whose value object is null are dropped, so they play no part in
                // equality.
                return finalProcessAssgrp.getFlex2values().entrySet().stream().filter(x -> x.getValue() != null).collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().getValues()));
            }
        }
        return null;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged before closing, so closing is not treated as leaving unsaved
        // changes.
        this.getModel().setDataChanged(false);
    }


    /**
     * @Description 目标金额变更时，改变目标本币
     */
    private void changeTargetLocalByTargetAmount(BigDecimal newVal, int rowIndex) {
        // ENDLOCAL rows reload both amounts from balances. Every other type sets local = original
        // × rate with no rounding, e.g. 100 × 6.8 = 680.0.
        IDataModel model = this.getModel();
        PlanType value = getPlanType(rowIndex);
        if (PlanType.ENDLOCAL == value) {
            getBalanceAmount(rowIndex);
            return;

        } else {
            //其他摊销方案：目标金额*汇率
            BigDecimal rate = (BigDecimal) model.getValue(KEY_RATE, rowIndex);
            // This write runs outside init mode, so the "targetlocal" case moves totalamount by
            // the difference.
            model.setValue(KEY_SAFE_AMOUNT_LOCAL, newVal.multiply(rate), rowIndex);
        }
    }



    /**
     * @Description 目标币别变更，改变目标本币
     */
    private void changeTargetAmountByTargetCurrency(long oldId, long newId, int rowIndex) {
        // Recomputes a target row's local amount after a currency change. The rate comes from the
        // book's exchange-rate table as of today, or 1 for the base currency. No book means
        // nothing happens.
        IDataModel model = this.getModel();
        BigDecimal targetAmountVal = (BigDecimal) model.getValue(KEY_PLAN_AMOUNT, rowIndex);
        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        //取系统日期
        Date newDate = new Date();
        // Defaults to 1, so the base currency and a cleared currency keep local = original.
        BigDecimal newRate = BigDecimal.ONE;
        // A cleared currency puts the old currency id back.
        if (newId == 0 && oldId != 0) {
            //币别清空时，恢复之前币别
            model.setValue(KEY_TARGET_CURRENCY, oldId);

        } else {
            // Any currency other than the base one needs a rate from the table for today's date.
            if (newId != baseCurrencyId) {
                //获取汇率
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, newId, baseCurrencyId, newDate);
            }
        }
        // A missing rate gives null, and the local amount is cleared rather than priced at a wrong
        // rate.
        BigDecimal targetLoc = null;
        if (newRate != null) {
            targetLoc = targetAmountVal.multiply(newRate);
        }
        // Writing the local amount runs the "targetlocal" case and moves the total.
        model.setValue(KEY_SAFE_AMOUNT_LOCAL, targetLoc, rowIndex);
    }


    /**
     * @Description 自动计算各期摊销金额
     *                  各期摊销金额=(摊销总金额-已摊销金额)/计划摊销期间
     */
    private void changePeriodAmortAmount() {
        // Styles "1" and "3": per-period amount = (total − amortized) / remaining periods, at the
        // scale of amortamount, HALF_UP. For example, (1200.00 − 200.00) / 4 = 250.00. A
        // fractional count from date style also works: 1000 / 2.5 = 400. Other styles leave the
        // field as it is.
        IDataModel model = this.getModel();
        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // Only styles "1" and "3" derive the per-period amount, while style "2" lets the user type
        // it in.
        if ("1".equals(amortTypeVal) || "3".equals(amortTypeVal)) {
            BigDecimal total = (BigDecimal) model.getValue(KEY_AMORT_TOTAL_AMOUNT);
            total = total != null ? total : BigDecimal.ZERO;
            BigDecimal amortAmountVal = (BigDecimal) model.getValue(KEY_PERIOD_USED_AMOUNT);
            amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
            BigDecimal periodCount = (BigDecimal) model.getValue(KEY_PLAN_PERIOD);
            // With zero or fewer periods left, the whole total becomes the per-period amount,
            // which avoids division by zero.
            if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
                // The scale comes from amortamount, so a value stored with 2 decimals gives a
                // 2-decimal result.
                BigDecimal periodAmount = (total.subtract(amortAmountVal)).divide(periodCount, amortAmountVal.scale(), RoundingMode.HALF_UP);
                model.setValue(KEY_PERIOD_AMOUNT, periodAmount);

            } else {
                // This write runs the "periodamortamount" case, which spreads the amount over
                // destination rows.
                model.setValue(KEY_PERIOD_AMOUNT, total);
            }
        }
    }


    /**
     * @Description 设置当期摊销金额
     */
    private void setCurAmortAmount() {
        // Sets the current-period amount for style "3" only. When the end date falls in the
        // current period, the whole remainder is taken (or the policy amount for status "3").
        // Otherwise the per-period amount is multiplied by the current period's share of the
        // range.
        IDataModel model = this.getModel();

        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // Only style "3" uses a separate current-period amount, and the other styles read
        // periodamortamount directly.
        if (!"3".equals(amortTypeVal)) {
            return;
        }
        long orgId = (long) model.getValue(KEY_ORG + "_id");
        long bookTypeId = (long) model.getValue(KEY_ACCT_BOOK + "_id");

        Date dateBegin = (Date) this.getModel().getValue(KEY_START_DATE);
        Date dateEnd = (Date) this.getModel().getValue(KEY_END_DATE);

        AccountBookInfo bookInfo = getBookByOrg();
        // Either date missing leaves the current amount unchanged.
        if (bookInfo == null || dateEnd == null || dateBegin == null) {
            return;
        }
        // The period containing the end date. None means the range cannot be placed in periods.
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
        if (KEY_START_PERIOD == null || endPeriod == null) {
            return;
        }

        Long curPeriodId = bookInfo.getCurPeriodId();
        Long endPeriodId = endPeriod.getLong("id");
        // The scheme ends in the current period, so this period takes everything left.
        if (curPeriodId.equals(endPeriodId)) {
            //结束期间为当前期间
            String status = (String) this.getModel().getValue(KEY_STATUS);
            // For status "3", the amount of the policy already generated for the current period is
            // shown instead of a remainder.
            if ("3".equals(status)) {
                DynamicObjectCollection policys = this.getModel().getEntryEntity(KEY_POLICY_ENTRY);
                for (DynamicObject policy : policys) {
                    DynamicObject period = policy.getDynamicObject(KEY_POLICY_PERIOD);
                    if (period != null) {
                        Long periodId = period.getLong("id");
                        if (periodId.equals(curPeriodId)) {
                            //根据期间拿摊销金额
                            model.setValue(KEY_CUR_AMORT_AMOUNT, policy.getBigDecimal(KEY_AMOUNT));
                            return;
                        }
                    }
                }
                return;
            } else {
                //直接拿总金额-已摊销金额
                BigDecimal total = (BigDecimal) model.getValue(KEY_AMORT_TOTAL_AMOUNT);
                // total − amortized, with null taken as zero, e.g. 1200 − 900 = 300.
                total = total != null ? total : BigDecimal.ZERO;
                BigDecimal amortAmountVal = (BigDecimal) model.getValue(KEY_PERIOD_USED_AMOUNT);
                amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
                model.setValue(KEY_CUR_AMORT_AMOUNT, unAmortAmountVal);
            }

        } else {
            // The per-period amount times the number of periods that queryCurPeriodAmortPeriod
            // reports for the current period. For example, 400 × 0.5 = 200.
            BigDecimal periodAmt = (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);

            //查询当前期间可摊销期间
            BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId, dateBegin, dateEnd, (BigDecimal) getModel().getValue(KEY_PLAN_PERIOD));
            //当期摊销金额 = 每期摊销金额*当前期间摊销期间个数
            model.setValue(KEY_CUR_AMORT_AMOUNT, periodAmt.multiply(curAmortPeriod));
        }
    }


    /**
     * @Description 改变目标分录币别或比例，改变目标金额与本币
     */
    private void changeDestAmountByCurrencyOrRaio(int rowIndex) {
        // Recomputes one destination row after its currency or ratio changes. The amount split is
        // curamortamount for style "3" and periodamortamount otherwise, negated when directions
        // match. The last row absorbs rounding when the ratios add up to exactly 100.
        IDataModel model = this.getModel();

        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        // Without a book there is no exchange table or base currency, so nothing is computed.
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();

        //取系统日期
        Date newDate = new Date();
        // The base currency keeps rate 1, so original equals local.
        BigDecimal newRate = BigDecimal.ONE;
        // A row with no currency (id 0) is skipped, since its original amount cannot be priced.
        long currencyId = (long) model.getValue(KEY_DEST_CURRENCY + "_id", rowIndex);

        if (currencyId == 0) {
            return;
        }
        // Here the rate goes from the row currency to the base currency, and original = local /
        // rate.
        if (currencyId != baseCurrencyId) {
            //获取汇率
            newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
        }

        // Style "3" splits the current-period amount, and every other style splits the per-period
        // amount.
        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        //当期摊销金额
        BigDecimal periodAmountVal = "3".equals(amortTypeVal) ? (BigDecimal) model.getValue(KEY_CUR_AMORT_AMOUNT) : (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);

        // With no rate the currency is cleared and the row priced at zero. Rate 1 avoids a divide
        // error below.
        if (newRate == null) {
            getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
            model.setValue(KEY_DEST_CURRENCY, null, rowIndex);
            periodAmountVal = BigDecimal.ZERO;
            newRate = BigDecimal.ONE;
        }
        // When plan and destination directions match, the amount is negated, so destination rows
        // carry the opposite sign.
        if (isDirectionConsistent()) {
            //借贷方向一致
            periodAmountVal = periodAmountVal.multiply(new BigDecimal(-1));
        }
        int entryCount = model.getEntryRowCount(KEY_DEST_ENTRY);
        BigDecimal destAmountVal = BigDecimal.ZERO, destLocalVal = BigDecimal.ZERO;
        // Only the last row can take the remainder, so rounding differences land there.
        if (rowIndex + 1 == entryCount) {
            //是最后一行，
            DynamicObjectCollection coll = model.getEntryEntity(KEY_DEST_ENTRY);
            BigDecimal ratioCount = BigDecimal.ZERO;
            BigDecimal destLocalCount = BigDecimal.ZERO;
            int index = 0;
            // Sums every ratio and the local amounts of the other rows. rowIndex is the last row,
            // so the skip happens only at the final element.
            for (DynamicObject row : coll) {
                BigDecimal ratio = row.getBigDecimal(KEY_DEST_RATIO);
                ratioCount = ratioCount.add(ratio);
                if (index == rowIndex) {
                    continue;
                }
                BigDecimal localVal = row.getBigDecimal(KEY_DEST_LOCAL);
                destLocalCount = destLocalCount.add(localVal);
                index++;
            }

            // Exact 100 only. For example, amount 1000 with rows at 33.33% each giving 333.3
            // leaves 1000 − 666.6 = 333.4 for the last row.
            if (oneHundred.compareTo(ratioCount) == 0) {
                //目标本币=各期摊销金额-(其他科目本币和)
                destLocalVal = periodAmountVal.subtract(destLocalCount);
                // The rate is rounded to 4 places before dividing, and the original amount is kept
                // to 4 places, HALF_UP.
                destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);

            } else {
                // Ratios not adding up to 100: the last row just takes its own share. Dividing by
                // 100 always ends in finite digits, so the exact divide cannot throw.
                BigDecimal ratio = (BigDecimal) model.getValue(KEY_DEST_RATIO, rowIndex);
                destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
                destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
            }

        } else {
            // Rows other than the last: local = amount × ratio / 100, e.g. 1000 × 0.25 = 250.
            BigDecimal ratio = (BigDecimal) model.getValue(KEY_DEST_RATIO, rowIndex);
            destLocalVal = periodAmountVal.multiply(ratio.divide(oneHundred));
            destAmountVal = destLocalVal.divide(newRate.setScale(4, RoundingMode.HALF_UP), 4, RoundingMode.HALF_UP);
        }
        changeRatioOrAmount(rowIndex, destAmountVal, destLocalVal);
    }


    /**
     * @Description 各期摊销金额改变时，按比例改变目标金额与本币
     */
    private void changeDestAmountByPeriodAmount() {
        // Spreads the per-period amount over all destination rows for every style except "3". Each
        // row's local amount is rounded to its currency's precision. When the ratios reach exactly
        // 100%, the last row takes amount minus the earlier rounded locals, so the rows add up to
        // the amount.
        IDataModel model = this.getModel();

        String amortTypeVal = (String) model.getValue(KEY_AMORT_TYPE);
        // Style "3" is spread from curamortamount by changeDestAmountByCurPeriodAmount instead.
        if ("3".equals(amortTypeVal)) {
            return;
        }

        BigDecimal periodAmount = (BigDecimal) model.getValue(KEY_PERIOD_AMOUNT);
        // Matching directions make the amount negative, as in changeDestAmountByCurrencyOrRaio.
        if (isDirectionConsistent()) {
            //借贷方向一致
            periodAmount = periodAmount.multiply(new BigDecimal(-1));
        }

        DynamicObjectCollection destColl = model.getEntryEntity(KEY_DEST_ENTRY);
        //获取汇率
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        //取系统日期
        Date newDate = new Date();

        // Holds the locals already rounded and written to earlier rows, which the last row
        // subtracts.
        BigDecimal localCount = BigDecimal.ZERO;
        int entrySize = destColl.size();

        BigDecimal destAmountVal = BigDecimal.ZERO, destLocalVal = BigDecimal.ZERO;
        BigDecimal destRatioVal = BigDecimal.ZERO;

        // Rows are walked in order, so "last row" means the last row in the entry.
        for (int i = 0; i < entrySize; i++) {
            DynamicObject rowDyn = destColl.get(i);
            DynamicObject currencyDyn = rowDyn.getDynamicObject(KEY_DEST_CURRENCY);
            // Rows without a currency are skipped and their ratio is not counted, so a skipped row
            // can keep the sum under 100%.
            if (currencyDyn == null) {
                continue;
            }
            long currencyId = currencyDyn.getLong("id");
            int amtPrecision = currencyDyn.getInt("amtprecision");
            BigDecimal ratio;
            // Turns the ratio into a fraction, e.g. 30 becomes 0.3. Dividing by 100 always ends in
            // finite digits.
            ratio = rowDyn.getBigDecimal(KEY_DEST_RATIO) == null ? BigDecimal.ZERO : rowDyn.getBigDecimal(KEY_DEST_RATIO).divide(oneHundred);
            BigDecimal rateVal = BigDecimal.ONE;
            // Here the rate goes from the base currency to the row currency, and original = local
            // × rate. That is the reverse of changeDestAmountByCurrencyOrRaio.
            if (baseCurrencyId != currencyId) {
                //本位币币别与币别不一致,拿汇率
                rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
            }
            // With no rate the amount becomes zero for this row and every later row, and rate 0
            // zeroes the original amount.
            if (rateVal == null) {
                getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别", "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
                model.setValue(KEY_TARGET_CURRENCY, 0L);
                periodAmount = BigDecimal.ZERO;
                rateVal = BigDecimal.ZERO;
            }
            destRatioVal = destRatioVal.add(ratio);
            // Compared with 1 because ratios are fractions here. For example, 30/30/40 of 99.99
            // gives 30.00, 30.00 and 99.99 − 60.00 = 39.99.
            if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
                //最后一行且比例和总数100%，目标本币=各期摊销金额-(其他科目金额和)
                destLocalVal = periodAmount.subtract(localCount);
                destAmountVal = destLocalVal.multiply(rateVal);

            } else {
                // Both amounts are rounded to the row currency's amtprecision, HALF_UP.
                destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, RoundingMode.HALF_UP);
                destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, RoundingMode.HALF_UP);
                localCount = localCount.add(destLocalVal);
            }
            changeRatioOrAmount(i, destAmountVal, destLocalVal);
        }
    }


    /**
     * Returns the row currency's rate to the base currency for today. Without a book it returns 1.
     * With no rate found it also returns 1, shows a tip and clears the row's currency. It never
     * returns null.
     */
    private BigDecimal getRatio(int curIndex) {
        BigDecimal rateVal = BigDecimal.ONE;
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return rateVal;
        }
        IDataModel model = getModel();
        DynamicObjectCollection destColl = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
        DynamicObject rowDyn = destColl.get(curIndex);
        DynamicObject currencyDyn = (DynamicObject)rowDyn.getDynamicObject("destcurrency");

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        long currencyId = currencyDyn.getLong("id");
        Date newDate = new Date();

        // The base currency needs no lookup and keeps 1.
        if (baseCurrencyId != currencyId) {
            rateVal = BaseDataServiceHelper
                    .getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
        }

        // Clearing the currency (0) makes the user pick one that has a rate.
        if (rateVal == null) {
            rateVal = BigDecimal.ONE;
            getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别",
                    "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
            model.setValue("destcurrency", 0L, curIndex);
        }

        return rateVal;
    }


    /**
     * Style "3" counterpart of changeDestAmountByPeriodAmount. It spreads curamortamount over the
     * destination rows with the same last-row remainder rule, and it applies no direction sign.
     * Other styles return at once.
     */
    private void changeDestAmountByCurPeriodAmount() {
        IDataModel model = getModel();
        String amortTypeVal = (String)model.getValue("amortstyle");
        // Only style "3" has a separate current-period amount to spread.
        if (!"3".equals(amortTypeVal)) {
            return;
        }

        // The amount is used as stored, with no negation for matching directions.
        BigDecimal periodAmount = (BigDecimal) model.getValue("curamortamount");
        DynamicObjectCollection destColl = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
        AccountBookInfo bookInfo = getBookByOrg();

        if (bookInfo == null) {
            return;
        }

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();

        Date newDate = new Date();
        BigDecimal localCount = BigDecimal.ZERO;
        int entrySize = destColl.size();
        BigDecimal destAmountVal = BigDecimal.ZERO;
        BigDecimal destLocalVal = BigDecimal.ZERO;
        BigDecimal destRatioVal = BigDecimal.ZERO;

        // Rows without a currency are skipped, as in changeDestAmountByPeriodAmount.
        for (int i = 0; i < entrySize; ++i) {
            DynamicObject rowDyn = destColl.get(i);

            DynamicObject currencyDyn = (DynamicObject)rowDyn.getDynamicObject("destcurrency");

            if (currencyDyn != null) {
                long currencyId = currencyDyn.getLong("id");
                int amtPrecision = currencyDyn.getInt("amtprecision");
                // The row's ratio as a fraction, e.g. 40 becomes 0.4; dividing by 100 always ends
                // in finite digits.
                BigDecimal ratio = rowDyn.getBigDecimal("destratio") == null ? BigDecimal.ZERO
                        : rowDyn.getBigDecimal("destratio").divide(oneHundred);//分录里的比例
                BigDecimal rateVal = BigDecimal.ONE;
                //若摊销目的币别与账簿本位币不同，则获取相应汇率
                if (baseCurrencyId != currencyId) {
                    // Base to row currency, so original = local × rate.
                    rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
                }

                // With no rate, this row and the later ones are priced at zero.
                if (rateVal == null) {
                    getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别",
                            "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
                    model.setValue("targetcurrency", 0L);
                    periodAmount = BigDecimal.ZERO;
                    rateVal = BigDecimal.ZERO;
                }
                destRatioVal = destRatioVal.add(ratio);//目的比例总和为100时，最后一行以账簿本位币倒轧剩下差额
                // The last row takes the remainder when the fractions reach exactly 1, so the rows
                // add up to curamortamount.
                if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
                    destLocalVal = periodAmount.subtract(localCount);
                    destAmountVal = destLocalVal.multiply(rateVal);
                } else {
                    // Rounding mode 4 is BigDecimal's HALF_UP constant, so this rounds the same
                    // way as the period-amount version.
                    destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, 4);
                    destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, 4);
                    localCount = localCount.add(destLocalVal);
                }

                // These writes run the "destamount" case. changeRatioOrAmount then writes again or
                // recomputes the ratio, depending on the row type.
                model.setValue("destamount", destAmountVal, i);
                model.setValue("destlocal", destLocalVal, i);
                changeRatioOrAmount(i, destAmountVal, destLocalVal);
            }

        }
    }


    /**
     * Applies computed amounts to one destination row. Ratio-type rows, and any row while the
     * manual-amount mode is on, get the amounts written. Amount-type rows instead keep their own
     * destlocal and get a new ratio = destlocal / per-period amount.
     */
    private void changeRatioOrAmount(int rowIndex, BigDecimal destAmountVal, BigDecimal destLocalVal) {
        IDataModel model = getModel();
        BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");

        // In manual-amount mode, amount-type rows are overwritten with the computed amounts too.
        if (VoucherAmortConstant.DestType.RATIO.getValue().equals(getModel().getValue("desttype", rowIndex))
                || "true".equals(getDestTypeCash())) {
            model.setValue("destamount", destAmountVal, rowIndex);
            model.setValue("destlocal", destLocalVal, rowIndex);
        } else {
            //摊销期总额为0，则以1为基数 计算目的比例
            periodAmount = periodAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : periodAmount;

            //与摊销源方向一致时，摊销期总额传负数。
            periodAmount = isDirectionConsistent() ? periodAmount.negate() : periodAmount;
            // Example: destlocal 250 over 1000 gives 0.2500 (4 places, mode 4 = HALF_UP) × 100 =
            // 25.0000. A zero per-period amount is replaced by 1, and matching directions negate
            // it.
            BigDecimal destRatioChangeVal = ((BigDecimal) model.getValue("destlocal", rowIndex))
                    .divide(periodAmount, 4, 4).multiply(oneHundred);
            model.setValue("destratio", destRatioChangeVal, rowIndex);
        }
    }


    /**
     * Both account pickers get the versioned filter in setAccountFilter, which depends on the
     * current bill's data when the picker opens.
     */
    private void setControlFilter() {
        final BasedataEdit acctTarget = this.getView().getControl("targetaccount");
        acctTarget.addBeforeF7SelectListener(e -> setAccountFilter(e));

        final BasedataEdit acctDest = this.getView().getControl("destaccount");
        acctDest.addBeforeF7SelectListener(e -> setAccountFilter(e));
    }


    /**
     * Replaces the picker's last-version account filter with one built for this scheme's account
     * versions by VchAmortService. Without org and book type, the picker is cancelled with a tip.
     */
    private void setAccountFilter(final BeforeF7SelectEvent e) {
        final AccountBookInfo bookDyn = getBookByOrg();
        if (bookDyn != null) {
            // Builds the filter from the scheme as it is now, including unsaved header values.
            final QFBuilder acctFilterInVersioning =
                    new VchAmortService(new VchAmortScheme(getModel().getDataEntity(true))).getAccountFilterInVersion(null);

            final List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter())
                    .getListFilterParameter().getQFilters();

            // Removes the platform's default latest-version filter so that it cannot exclude the
            // versions the scheme needs.
            qFilters.removeIf(GLUtil::isLastVersionFilter);

            qFilters.addAll(acctFilterInVersioning.toList());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请检查组织和账簿类型是否填写",
                    "VoucherAmortSchemeEdit_29", "fi-gl-formplugin", new Object[0]));
            // Unlike filterPeriod, this cancels the picker when the book is unknown.
            e.setCancel(Boolean.TRUE);
        }
    }


    /**
     * Returns the account book for the header org and book type, or null when either id is 0. Most
     * amount calculations stop quietly on null.
     */
    private AccountBookInfo getBookByOrg() {
        IDataModel model = getModel();
        long orgId = (Long)model.getValue("org_id");
        long bookTypeId = (Long)model.getValue("accountbooks_id");
        if(orgId != 0L && bookTypeId != 0L) {
            return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        } else {
            return null;
        }
    }


    /**
     * Fills currency, voucher type and book type from the organization's books, and sets whether
     * the org has more than one book. When the page-cache key "exchangeBook" is present, it
     * instead resets the org to the context org, marks it multi-book and removes the key, so that
     * path runs once.
     */
    private void setDefaultValue(long orgId) {
        IDataModel model = getModel();
        // The key is only read and removed here.
        String exchangeBook = getPageCache().get("exchangeBook");
        if (exchangeBook == null) {
            // The map always has "ismultiplebook". An org with no books has only that key, so the
            // three header fields are set to null.
            Map<String, Object> book = getAllBookByOrg(orgId);
            if (book != null){
                // Both branches write the same fields and differ only in the flag.
                if ("false".equals(book.get("ismultiplebook"))) {
                    //单账簿情况
                        model.setValue("ismultiplebook", "false");
                        model.setValue("currency", book.get("currency"));
                        model.setValue("vouchertype", book.get("vouchertype"));
                        model.setValue("accountbooks", book.get("accountbooks"));

                } else if ("true".equals(book.get("ismultiplebook"))) {
                    model.setValue("ismultiplebook", "true");
                    model.setValue("currency", book.get("currency"));
                    model.setValue("vouchertype", book.get("vouchertype"));
                    model.setValue("accountbooks", book.get("accountbooks"));
                }
            }
        } else {
            // The org comes from the model's context variable, not from orgId.
            DynamicObject curOrg = (DynamicObject)this.getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            this.getModel().setValue("ismultiplebook", "true");
            // Removing the key means the next org change follows the normal lookup path.
            getPageCache().remove("exchangeBook");
        }

    }


    /**
     * Collects defaults from the organization's books. The book used is the one whose book type
     * matches the form's "accountbooks" custom parameter, or the first book when there is no
     * parameter or no match. It returns the multi-book flag and the book's base currency, current
     * period, default voucher type, book type and account table ids.
     */
    private Map<String, Object> getAllBookByOrg(Long orgId) {
        Map<String,Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);//获取账簿
        // With no books, an error is shown and only the flag is returned.
        if (bookIdList.isEmpty()) {//组织下没有账簿
            bookInfoMap.put("ismultiplebook", "true");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该核算组织没有设置账簿", "VoucherAmortSchemeEdit_30", "fi-gl-formplugin", new Object[0]));
        } else {
            // More than one book marks the org as multi-book.
            bookInfoMap.put("ismultiplebook", (bookIdList.size() > 1) ? "true" : "false");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A caller can open the form with a preferred book type through this custom parameter.
            Object booktypeId = customParams.get("accountbooks");
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            if (booktypeId != null) {//查找指定的账簿
                for (Long id : bookIdList) {
                    long btypeid = ((DynamicObject) books.get(id)).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = (DynamicObject) books.get(id);
                        break;
                    }
                }
                // A parameter that matches none of the org's books falls back to the first book.
                if(book == null) {
                    book = books.get(bookIdList.get(0));
                }
            } else {
                book = books.get(bookIdList.get(0));
            }
            // The ids are read through the book's reference fields, and a missing reference reads
            // as 0.
            bookInfoMap.put("currency", book.getLong("basecurrency.id"));
            bookInfoMap.put("period", book.getLong("curperiod.id"));
            bookInfoMap.put("vouchertype" , book.getLong("defaultvouchertype.id"));
            bookInfoMap.put("accountbooks", book.getLong("bookstype.id"));
            bookInfoMap.put("accounttable", book.getLong("accounttable.id"));
        }
        return bookInfoMap;
    }


    /**
     * Handles the four controls registered in registerListener: the like icon, the add-policy
     * button and the two assist-editor buttons.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            doFabulous();//点赞
        } else if ("addpolicie".equals(key)) {
            IDataModel dataModel = getModel();
            Object value = dataModel.getValue("accountbooks_id");
            // Only shows an error when no book is chosen (id "0"). Nothing else happens for this
            // button here.
            if ("0".equals(value.toString())) {//账簿为空时，提示错误信息
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先选择账簿", "VoucherAmortSchemeEdit_31", "fi-gl-formplugin", new Object[0]));
            }
        }else if("targetassgrp".equals(key)){
            IDataModel model = getModel();
            // The assist editor is opened for the grid's current row, with its row id as the
            // callback action id.
            int index = model.getEntryCurrentRowIndex("targetaccounts");
            showAssgrpValue(index,"targetrowid");
        } else if("destassgrp".equals(key)){
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex("destaccounts");
            showAssgrpValue(index,"destrowid");
        }
    }


    /**
     * 点赞
     */
    public void doFabulous() {
        // Records a like for the scheme's creator when GLFabulousOperation allows one, then
        // refreshes the count and icon.
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, "gl_voucheramortacheme")) {
            GLFabulousOperation.createFabulous(creator, "gl_voucheramortacheme");
            setDefaultHeart();
        }
    }


    /**
     * 在业务功能界面设置点赞图标默认样式
     */
    public void setDefaultHeart() {
        // Shows the creator's like count, or 0 when there is no creator, and changes the icon URL
        // when isThumbUp returns false.
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        Label heart = (Label) getControl("heart");
        // A creator id of 0 shows a count of 0 without a lookup.
        if (creator != 0L) {//有创建人时显示点赞数，否则显示0
            int heartQu = GLFabulousOperation.getFabulousOne(creator, "gl_voucheramortacheme", false,
                    true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }

        if (!GLFabulousOperation.isThumbUp(creator, "gl_voucheramortacheme")) {
            ((Image) getControl("thumbimg")).setUrl("/icons/pc/state/praised.png");
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Adding a row of any entry turns on the manual-amount mode, so computed amounts overwrite
        // destination rows until the last row or the per-period amount is edited. New destination
        // rows get an id, a zero ratio and the direction of a neighbour. New target rows get
        // missing ids and a neighbour's direction.
        putDestTypeCash("true");
        String entryName = e.getEntryProp().getName();
        RowDataEntity currow = e.getRowDataEntities()[0];
        IDataModel model = getModel();
        int  curIndex = currow.getRowIndex();
        // A new destination row needs its own id at once, because assist data and change handlers
        // key on it.
        if("destaccounts".equals(entryName)){
            model.setValue("destrowid",genRowId(), curIndex);
            model.setValue("destratio",BigDecimal.ZERO,curIndex);
            DynamicObjectCollection coll = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
            // Copying a neighbour's direction keeps all destination directions equal, which
            // checkForSave requires. A row inserted at the top copies row 1, and any other row
            // copies row 0.
            if(coll.size() > 1){
                if (curIndex == 0){//摊销方向与下行一致
                    model.setValue("destdirection", ((DynamicObject)coll.get(1)).get("destdirection"), curIndex);
                } else {//摊销方向与首行一致
                    model.setValue("destdirection", ((DynamicObject)coll.get(0)).get("destdirection"), curIndex);
                }
            }
        } else if("targetaccounts".equals(entryName)){
            // Every target row without an id gets one, so inserted and copied rows are keyed too.
            DynamicObjectCollection coll = (DynamicObjectCollection)model.getEntryEntity("targetaccounts");
            int i = 0;
            for (DynamicObject row : coll) {
                String rowId = row.getString("targetrowid");
                if (StringUtils.isBlank(rowId)) {
                    model.setValue("targetrowid",  this.genRowId(), i);
                }
                i++;
            }
            // Same neighbour rule for the plan direction, which must match across target rows.
            if(coll.size() > 1){
                if (curIndex == 0){//摊销方向与下行一致
                    model.setValue("plandirection", ((DynamicObject)coll.get(1)).get("plandirection"), curIndex);
                } else {//摊销方向与首行一致
                    model.setValue("plandirection", ((DynamicObject)coll.get(0)).get("plandirection"), curIndex);
                }
            }
        }
    }


    /**
     * Sets each policy row's ratio = amount × 100 / total, to 2 places, HALF_UP. For example, 300
     * of 1200 gives 25.00.
     */
    private void averPoliciesRatio(){//总金额算比例
        IDataModel model = getModel();
        DynamicObjectCollection coll = model.getEntryEntity("policies");
        // No policy rows means nothing to compute.
        if (coll == null || coll.size() == 0) return;
        BigDecimal totalAmountVal = (BigDecimal)model.getValue("totalamount");
        // A zero total leaves the ratios as they are rather than divide by zero.
        if(totalAmountVal.compareTo(BigDecimal.ZERO) == 0) return;//总金额为0时，不算政策比例
        for (int i = 0; i < coll.size(); i++ ) {
            DynamicObject row = ((DynamicObject)coll.get(i));
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal ratio = amount.multiply(oneHundred).divide(totalAmountVal, 2, RoundingMode.HALF_UP);
            model.setValue("policiesratio", ratio, i);
        }
    }


    /**
     * Checks that the new ratio plus every ratio above it stays within 100. Otherwise it writes
     * the old ratio back and shows a tip. Rows below the edited one are not counted, and a
     * single-row entry is never checked.
     */
    private void policiesRatioDeal(int  curIndex, BigDecimal curRatio,BigDecimal oldRatio, String fieldKey, String amountKey, String entryKey){
        IDataModel model = getModel();
        int count = model.getEntryRowCount(entryKey);
        if(count == 1) return;
        DynamicObjectCollection coll = (DynamicObjectCollection)model.getEntryEntity(entryKey);
        BigDecimal upTotal = BigDecimal.ZERO;
        // Only rows before curIndex count, e.g. rows above at 60 plus 50 new gives −10 left over,
        // which is rejected.
        for(int i = 0; i < curIndex; i++){
            BigDecimal ratioVal = ((DynamicObject)coll.get(i)).getBigDecimal(fieldKey);
            upTotal = upTotal.add(ratioVal);
        }
        // The amount left over. A negative value means the running sum would pass 100.
        BigDecimal overVal = oneHundred.subtract(upTotal).subtract(curRatio);
        if(overVal.compareTo(BigDecimal.ZERO) < 0){//比例和大于100，改回原值
            model.setValue(fieldKey, oldRatio, curIndex);
            getView().showTipNotification(ratioNoEqualHundred());
            return;
        }
    }


    /**
     * Before binding, every custom row is marked isgenvoucher "1" when some policy row has the
     * same period, and "0" otherwise. getAmortAmtOnCurPeriod and checkTargetAmountValidity use
     * that flag to tell vouchered periods apart.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection policies = (DynamicObjectCollection) getModel().getValue("policies");
        DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getValue("custompolicies");
        // Written directly on the data objects, so no change events fire, and the view is
        // refreshed once after the loop.
        custompolicies.stream().forEach(c -> {
            c.set("isgenvoucher", policies.stream().filter(p -> p.get("period_id").equals(c.get("cperiod_id"))).count() > 0 ? "1" : "0");
        });
        this.getView().updateView("custompolicies");
    }


    /**
     * After binding, it records the book id, fills empty destination amounts, sets assist column
     * visibility and the date-range rules, and recomputes the current amount. Rate is shown only
     * in edit status, and editability follows the plan types. The bill is then marked unchanged,
     * so these derived writes do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDefaultHeart();
        // The original book id is kept in the page cache under "oldBookId", only when a book is
        // set.
        DynamicObject book = (DynamicObject) this.getModel().getValue("accountbooks");
        if (book != null) {//记录原账簿
            String bookId = book.getString("id");
            getPageCache().put("oldBookId", bookId);
        }
        // Only destination rows with no amount are filled, so stored amounts are never recomputed
        // on load.
        setDestAmount();
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        // false keeps the stored dates instead of refilling them from the start period.
        setDateRangeFilter(false);
        setCurAmortAmount();
        // The rate column is visible only when the form is opened for editing.
        if(getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            getView().setVisible(Boolean.TRUE, "rate");
        } else {
            getView().setVisible(Boolean.FALSE, "rate");
        }
        customeIsGenVoucher();
        enableTargetOriAndRate();
        // Clears the changed flag raised by the setValue calls made while binding.
        this.getModel().setDataChanged(false);
    }


    /**
     * 自定义摊销时，在页面缓存中记录是否有已选择生成凭证的行
     */
    private void customeIsGenVoucher() {
        // For custom style only, stores "true" in the page cache under "isgenvoucher" when any
        // custom row is flagged as vouchered, otherwise "false".
        if (AmortStyle.isCustome(this.getModel().getValue("amortstyle").toString())) {
            DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getEntryEntity("custompolicies");
            Optional<DynamicObject> isgenvoucher = custompolicies.stream().filter(v -> v.getBoolean("isgenvoucher")).findFirst();
            if (isgenvoucher.isPresent()) {
                this.getPageCache().put("isgenvoucher", "true");
            } else {
                this.getPageCache().put("isgenvoucher", "false");
            }
        }
    }


	/**
	 * Fills destamount = per-period amount × ratio / 100 for rows whose amount is zero or null.
	 * For example, 1000 × 25 / 100 = 250. The values are set directly on the data objects, so no
	 * change events fire.
	 */
	private void setDestAmount() {
		IDataModel model = getModel();
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
		for (DynamicObject dyn : coll) {
			BigDecimal ratio = (BigDecimal) dyn.get("destratio");
			BigDecimal destAmountVal = dyn.getBigDecimal("destamount");
			// A non-zero stored amount is kept, so a user's amount-type entry is not replaced.
			if (destAmountVal != null && destAmountVal.compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}
			dyn.set("destamount", periodAmount.multiply(ratio).divide(oneHundred));
		}
		getView().updateView("destaccounts");// 刷新转入科目分录
	}


	/**
	 * Handles the answer to the save confirmation. On Yes it marks the save as confirmed and runs
	 * save again, which then skips the prompt. Any other answer resets the key to "no".
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (callBackId.equalsIgnoreCase("save")) {
			// The second save pass reads "yes" and goes straight to checkForSave.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				this.getPageCache().put("save", "yes");
				this.getView().invokeOperation("save");
			} else {
				this.getPageCache().put("save", "no");
			}
		}
	}


	/**
	 * Resets a copied scheme to a new plan. Status is "1", the amortized amount is zero and the
	 * generated policies are cleared. Rows get new ids with copied assist data. The amortized
	 * periods are added back to the remaining ones, and a start period earlier than the book's
	 * current period moves up to it.
	 */
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);

		IDataModel model = getModel();
		// A copy starts as a new scheme, so progress fields are reset.
		model.setValue("status", "1");
		model.setValue("amortamount", BigDecimal.ZERO);

		// 清除复制时自带的凭证选单
		model.getEntryEntity("policies").clear();

		// New row ids keep the copy's assist data separate from the source scheme's records.
		afterCopyEntryData("targetaccounts", "targetrowid", "targetassgrp");
		afterCopyEntryData("destaccounts", "destrowid", "destassgrp");

		visibleAssgrp("targetaccounts");
		visibleAssgrp("destaccounts");

		// 累加剩余摊销期间
		model.setValue("planperiod", ((BigDecimal) model.getValue("planperiod")).add((BigDecimal) model.getValue("amortperiod")));
		// Example: 4 remaining plus 2 amortized gives the copy 6 periods, and amortperiod becomes
		// 0.
		model.setValue("amortperiod", BigDecimal.ZERO);

		// requireNonNull throws when the org or book type is missing, so a copy needs both.
		long curPeriodId = (Objects.requireNonNull(getBookByOrg())).getCurPeriodId();
		long startPeriodId = ((Long) model.getValue("startperiod_id")).longValue();
		// Period ids are compared by value. A start id below the current id is replaced by the
		// current period.
		if (curPeriodId > startPeriodId) {
			model.setValue("startperiod", Long.valueOf(curPeriodId));
			if (AmortStyle.isCustome((String) model.getValue("amortstyle"))) {
				amendCustomAmort();
			}
		}
		changePeriodAmortAmount();
		setCCurrency();
	}


	/**
	 * Gives every row of one entry a new UUID. Each row's stored assist record is copied under the
	 * new id into the page cache, to be saved with the bill, and the assist text is refreshed.
	 * Detail rows are re-pointed from old ids to new ones.
	 */
	private void afterCopyEntryData(String entryKey, String rowIdKey, String assgrpKey) {
		Map<String, String> rowIdMap = new HashMap<>(8);
		IDataModel model = getModel();
		Long orgId = (Long) model.getValue("org_id");
		IPageCache cache = getPageCache();
		int targetCount = model.getEntryRowCount(entryKey);
		for (int i = 0; i < targetCount; i++) {
			String oldRowId = model.getValue(rowIdKey, i).toString();
			String newRowId = genRowId();
			rowIdMap.put(oldRowId, newRowId);
			// Copies the assist record from the old row id to the new id within the same org. No
			// record means the row keeps no assist text update.
			DynamicObject newAssgrpDyn = FPFormUtil.copyFinalProcessAssgrpDyn(oldRowId, orgId, newRowId, orgId);
			if (newAssgrpDyn != null) {
				// Held as JSON in the page cache, so beforeDoOperation saves it only when the copy
				// is saved.
				cache.put(newRowId, FPFormUtil.toDynamicObjectJson(newAssgrpDyn));
				model.setValue(assgrpKey, FPFormUtil.getDesc(newAssgrpDyn.getDynamicObjectCollection("entryentity")), i);
			}
			model.setValue(rowIdKey, newRowId, i);
		}
		// Detail rows whose id is not in this entry's map keep their id. Calling this for the
		// destination entry too therefore leaves target-linked detail rows as they are.
		model.getEntryEntity("detailentry").forEach(detailRow -> {
			String originRowId = detailRow.getString("detailrowid");
			detailRow.set("detailrowid", (String) rowIdMap.getOrDefault(originRowId, originRowId));
		});
	}


	/**
	 * Before rows are deleted, it blocks policy-row indexes beyond the row count. For target rows
	 * it subtracts their local amounts from the total. For both entries it deletes their assist
	 * data and detail rows. Other entries are not handled.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		EntryProp entry = e.getEntryProp();
		int[] rowIndexs = e.getRowIndexs();
		if ("policies".equals(entry.toString()) || "targetaccounts".equals(entry.toString())) {
			if ("policies".equals(entry.toString())) {
				IDataModel model = getModel();
				int count = model.getEntryRowCount("policies");
				for (int index : rowIndexs) {
					// An index at or beyond the row count means no real row was chosen, so the
					// delete is cancelled with a tip.
					if (count <= index) {
						e.setCancel(true);
						getView()
								.showTipNotification(ResManager.loadKDString("请选择删除行", "VoucherAmortSchemeEdit_32", "fi-gl-formplugin", new Object[0]));
					}

				}

			}

			// The total drops by each deleted row's local amount, e.g. 1200 − 300 = 900. The write
			// runs the "totalamount" case.
			if ("targetaccounts".equals(entry.toString())) {
				IDataModel model = getModel();
				BigDecimal total = (BigDecimal) model.getValue("totalamount");
				for (int index : rowIndexs) {
					BigDecimal amount = (BigDecimal) model.getValue("targetlocal", index);
					if (amount != null) {
						total = total.subtract(amount);
					}
				}
				model.setValue("totalamount", total);
			}
			// Assist data and detail rows are removed by row id before the rows themselves are
			// gone.
			deleteAssgrp(entry.toString(), rowIndexs);
			Arrays.stream(rowIndexs).forEach(this::removeDetailEntry);
		}
	}


	/**
	 * Sets defaults for a new scheme: abstract text, status "1", the period filter, the creator's
	 * department names, org restricted to permitted orgs, and book defaults for that org. With no
	 * permitted org the form is disabled, and an org outside the permitted list is cleared.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		// The abstract defaults to a localized text, "voucher amortization".
		model.setValue("amortabstract", ResManager.loadKDString("凭证摊销", "VoucherAmortSchemeEdit_33", "fi-gl-formplugin", new Object[0]));
		model.setValue("status", "1");
		setPeriodFilter();
		DynamicObject creator = (DynamicObject) getModel().getValue("creator");
		if (creator != null) {
			Long creatorId = Long.valueOf(creator.getLong("id"));
			// Department names come from GlFormUtil for the creator's user id.
			Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
			model.setValue("dptnames", dpt.get("dpt"));
		}

		// setOrgFilter may switch the org to the first permitted one, so orgId is read after it.
		setOrgFilter();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		setDefaultValue(orgId);

		// Orgs the user may view for this entity. None at all disables both panels and stops here.
		List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
		if (orgIds == null || orgIds.size() == 0) {
			IFormView view = getView();
			view.showTipNotification(ResManager.loadKDString("没有有权限的核算组织", "VoucherAmortSchemeEdit_34", "fi-gl-formplugin", new Object[0]));
			view.setEnable(Boolean.valueOf(false), new String[] { "titlepanelflex", "contentpanelflex" });
			return;
		}
		// The org is cleared only when it is outside the permitted list.
		if (!orgIds.contains(Long.valueOf(orgId))) {
			model.setValue("org", null);
		}

		visibleAssgrp("targetaccounts");
		visibleAssgrp("destaccounts");
	}


	/**
	 * After loading a saved scheme, it locks the org, and fills each row's assist text from its
	 * stored record, or blank when there is none. Status "2" also locks target accounts, non-FIXED
	 * amounts and vouchered policies. Policy ratios and ccurrency are then recomputed, and
	 * date-style dates locked by status.
	 */
	public void afterLoadData(EventObject e) {
		IDataModel model = getModel();
		IFormView view = getView();
		// The org of a saved scheme cannot be changed.
		view.setEnable(Boolean.valueOf(false), new String[] { "org" });

		DynamicObjectCollection targetColl = getModel().getEntryEntity("targetaccounts");
		for (DynamicObject row : targetColl) {
			String rowId = row.getString("targetrowid");
			// Stored records are looked up by row id and org, and only the description text is set
			// on the row.
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long) getModel().getValue("org_id"));
			if (assgrpDyn == null) {
				row.set("targetassgrp", "");
			} else {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("targetassgrp", desc);
			}
		}
		DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
		for (DynamicObject row : destColl) {
			String rowId = row.getString("destrowid");
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long) getModel().getValue("org_id"));
			if (assgrpDyn == null) {
				row.set("destassgrp", "");
			} else {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("destassgrp", desc);
			}
		}
		String status = (String) model.getValue("status");
		// Status "2" locks every target account, and the amount of every non-FIXED row.
		if ("2".equals(status)) {
			int targetCount = model.getEntryRowCount("targetaccounts");
			// peek locks each row's account, then only non-FIXED rows pass on to have planamount
			// locked.
			IntStream.range(0, targetCount).peek(i -> view.setEnable(Boolean.FALSE, i, new String[] { "targetaccount" }))
					.filter(i -> !model.getValue("plantype", i).equals(PlanType.FIXED.getValue()))
					.forEach(i -> view.setEnable(Boolean.FALSE, i, new String[] { "planamount" }));

			DynamicObjectCollection collection = model.getEntryEntity("policies");
			int index = 0;
			for (DynamicObject dyn : collection) {
				// Policy rows that already produced a voucher cannot be edited.
				if (dyn.getBoolean("isvouchered")) {
					view.setEnable(Boolean.valueOf(false), index, new String[] { "policies" });
				}
				index++;
			}
		}

		averPoliciesRatio();
		setCCurrency();

		// For date style, status "2" fixes only the begin date, and status "3" fixes both dates.
		if (AmortStyle.DATE.getValue().equals(model.getValue("amortstyle"))) {
			if ("2".equals(status)) {
				view.setEnable(Boolean.valueOf(false), new String[] { "begindate" });
				view.setEnable(Boolean.valueOf(true), new String[] { "enddate" });
			} else if ("3".equals(status)) {
				view.setEnable(Boolean.valueOf(false), new String[] { "begindate" });
				view.setEnable(Boolean.valueOf(false), new String[] { "enddate" });
			}
		}
	}


	/**
	 * Limits the "period" picker to the book's period type and to ids not below the current period
	 * id. Without org and book type, it shows a tip and adds an id = 0 filter.
	 */
	private void setPeriodFilter() {
		BasedataEdit periodEdit = (BasedataEdit) getControl("period");
		periodEdit.addBeforeF7SelectListener(e -> {
			IDataModel model = getModel();
			long orgId = ((Long) model.getValue("org_id")).longValue();
			long bookTypeId = ((Long) model.getValue("accountbooks_id")).longValue();
			// Unlike filterPeriod, this adds a filter matching id 0 instead of leaving the list
			// open.
			if (orgId == 0L || bookTypeId == 0L) {
				getView().showTipNotification(ResManager.loadKDString("账簿不能为空", "VoucherAmortSchemeEdit_35", "fi-gl-formplugin", new Object[0]));
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "=", Integer.valueOf(0)));
			} else {
				// The same rule as filterPeriod: period ids compared numerically against the
				// current period id.
				AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				long curPeriodId = bookDyn.getCurPeriodId();
				long periodType = bookDyn.getPeriodTypeId();
				List<QFilter> list = new ArrayList<QFilter>();
				QFilter curfilter = new QFilter("id", ">=", Long.valueOf(curPeriodId));
				QFilter typefilter = new QFilter("periodtype", "=", Long.valueOf(periodType));
				list.add(curfilter);
				list.add(typefilter);
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(list);
			}
		});
	}


	/**
	 * Limits the org picker to organizations the user may view for "gl_voucheramortacheme". It
	 * switches to the first of them when the current org is not in the list. An empty list leaves
	 * the org as it is.
	 */
	private void setOrgFilter() {
		BasedataEdit orgBd = (BasedataEdit) getControl("org");
		if (orgBd != null) {
			List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_voucheramortacheme", false, PermissonType.VIEW);
			QFilter orgf = new QFilter("id", "in", orgList);
			orgBd.setQFilter(orgf);
			long orgId = ((Long) getModel().getValue("org_id")).longValue();
			// Only a non-empty list can supply a replacement org.
			if (!orgList.isEmpty() && !orgList.contains(
					Long.valueOf(orgId))) {
				getModel().setValue("org", orgList.get(0));
			}
		}
	}


	/**
	 * Random UUIDs give each entry row an id unique enough to key assist data across schemes.
	 */
	private String genRowId() {
		return UUID.randomUUID().toString();
	}


	/**
	 * Opens the assist editor modally for one row, passing the row's entry type, index, org, book
	 * type, account, row id and any cached JSON. The callback action id is the row id, so
	 * closedCallBack handles the result in its generic branch.
	 */
	public void showAssgrpValue(int index, String rowKey) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("gl_finalprocess_assgrp");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = getModel();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		String accountRowId = (String) model.getValue(rowKey, index);
		String type = "targetaccounts";
		String accountKey = "targetaccount";
		if ("destrowid".equals(rowKey)) {
			type = "destaccounts";
			accountKey = "destaccount";
		}
		long bookstypeId = ((Long) model.getValue("accountbooks_id")).longValue();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("index", index + "");
		map.put("orgId", Long.valueOf(orgId));
		map.put("bookstypeId", Long.valueOf(bookstypeId));
		map.put("accountId", model.getValue(accountKey + "_id") + "");
		map.put("accountRowId", accountRowId);
		// The cached JSON, when present, lets the editor show unsaved dimension values.
		String strObj = getPageCache().get(accountRowId);
		map.put("value", strObj);
		parameter.setCustomParams(map);
		// Using the row id as the action id makes closedCallBack handle the result in its generic
		// branch.
		parameter.setCloseCallBack(new CloseCallBack(this, accountRowId));
		getView().showForm(parameter);
	}


	/**
	 * Shows an entry's assist column when at least one row's account has isassist set, and hides
	 * it otherwise. Unknown entry keys leave the field key empty.
	 */
	private void visibleAssgrp(String entry) {
		IDataModel model = getModel();
		String assgrpKey = "";
		String accountKey = "";
		if ("targetaccounts".equals(entry)) {
			assgrpKey = "targetassgrp";
			accountKey = "targetaccount";
		} else if ("destaccounts".equals(entry)) {
			assgrpKey = "destassgrp";
			accountKey = "destaccount";
		}
		IFormView view = getView();
		DynamicObjectCollection coll = model.getEntryEntity(entry);
		boolean flag = false;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject accountDyn = row.getDynamicObject(accountKey);
			// One assist-enabled account is enough to show the column for every row.
			if (accountDyn != null && accountDyn.getBoolean("isassist")) {
				flag = true;
			}
		}
		view.setVisible(Boolean.valueOf(flag), new String[] { assgrpKey });
	}


	/**
	 * Drops the page-cache assist JSON of the given rows. When the bill has a primary key, it also
	 * deletes their stored gl_finalprocess_assgrp records for this org. Blank row ids are skipped.
	 */
	private void deleteAssgrp(String entry, int[] index) {
		String rowIdKey = "";
		if ("targetaccounts".equals(entry)) {
			rowIdKey = "targetrowid";
		} else if ("destaccounts".equals(entry)) {
			rowIdKey = "destrowid";
		}
		IDataModel model = getModel();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		List<String> rowIdlist = new ArrayList<>();
		for (int i : index) {
			String rowIdVal = (String) model.getValue(rowIdKey, i);
			if (!StringUtils.isBlank(rowIdVal)) {
				// Removing the cache entry keeps beforeDoOperation from saving the data again.
				getPageCache().remove(rowIdVal);
				rowIdlist.add(rowIdVal);
			}
		}
		Object pkId = model.getDataEntity().getPkValue();
		// Stored records are deleted only when the bill has a primary key.
		if (pkId != null) {
			QFilter fassgrpRow = new QFilter("assgrprow", "in", rowIdlist);
			QFilter forg = new QFilter("org", "=", Long.valueOf(orgId));
			DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
		}
	}


	/**
	 * After a successful voucher generation or deletion it reloads the bill, so status and
	 * policies reflect the new vouchers, and after generation it also queries the vouchers. A
	 * successful voucher query opens the voucher view. The "isgenvoucher" cache flag is refreshed
	 * after every operation.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs op) {
		super.afterDoOperation(op);
		String operateKey = op.getOperateKey();
		// Operation keys are matched without regard to case.
		if ("glcreatevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			updateModel();
			FPFormUtil.queryVcouherAfterDoGenVchOp(getView(), op);
		}

		else if ("deletevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			updateModel();
		}

		else if ("queryvoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			FPFormUtil.queryVcouher(getView());
		}
		// Runs after every operation, successful or not.
		customeIsGenVoucher();
	}


	/**
	 * Reloads the bill from the database by its primary key, which replaces any unsaved edits on
	 * the form.
	 */
	private void updateModel() {
		IBillView view = (IBillView) getView();
		view.load(getModel().getDataEntity().getPkValue());
	}


	/**
	 * Builds a new gl_finalprocess_assgrp object from a cached one. It copies only the org id, the
	 * row id, and for each dimension its field-name id, its value base-data ids and its text
	 * value. The row objects of the cached object are not reused.
	 */
	private DynamicObject newExpDyn(DynamicObject oldAssgrpDyn) {
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
		newExpDyn.set("org", Long.valueOf(oldAssgrpDyn.getLong("org_id")));
		newExpDyn.set("assgrprow", oldAssgrpDyn.getString("assgrprow"));
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");

		DynamicObjectCollection coll = oldAssgrpDyn.getDynamicObjectCollection("entryentity");
		// Starts from an empty dimension list so that only the copied rows are saved.
		newColl.clear();
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set("fieldname", row.get("fieldname_id"));

			DynamicObjectCollection mulBaseColl = row.getDynamicObjectCollection("value");
			DynamicObjectCollection newMulBaseColl = newRow.getDynamicObjectCollection("value");
			// Each value is copied by base-data id alone.
			for (DynamicObject mulRow : mulBaseColl) {
				long id = mulRow.getLong("fbasedataid_id");

				DynamicObject mulBaseRow = new DynamicObject(mulBaseColl.getDynamicObjectType());
				mulBaseRow.set("fbasedataid_id", Long.valueOf(id));
				newMulBaseColl.add(mulBaseRow);
			}
			newRow.set("value", newMulBaseColl);

			// Manually typed text values are copied unchanged.
			newRow.set("txtval", row.get("txtval"));

			newColl.add(newRow);
		}

		return newExpDyn;
	}


	/**
	 * Sets the manual-amount mode held under "destTypeCash". "true" makes destination handlers
	 * overwrite amounts directly, while null or any other value lets ratio and amount types apply.
	 */
	private void putDestTypeCash(String value) {
		getPageCache().put("destTypeCash", value);
	}


	/**
	 * Returns the mode value. Callers test it only with "true".equals, so null reads as off.
	 */
	private String getDestTypeCash() {
		return getPageCache().get("destTypeCash");
	}


	/**
	 * The custom-policy currency always follows the first target row's currency.
	 */
	private void setCCurrency() {
		getModel().setValue("ccurrency", getModel().getValue("targetcurrency", 0));
	}


	/**
	 * Clears every custom amount. After a target currency change, the custom amounts must be
	 * entered again in the new currency.
	 */
	private void updateCustomPoliciesView() {
		for (int i = 0; i < getModel().getEntryEntity("custompolicies").size(); i++) {
			getModel().setValue("camount", null, i);
		}
		getView().updateView("custompolicies");
	}


	/**
	 * Message shown when destination ratios would add up to more than 100%.
	 */
	public String ratioNoEqualHundred() {
		return ResManager.loadKDString("转入科目比例和不能超过100%", "VoucherAmortSchemeEdit_36", "fi-gl-formplugin",
				new Object[0]);
	}


    /**
     * Value holder for a currency's id and amount precision, filled by getCurrencyNumber2Dyn
     * during import so rows can be rounded per currency.
     */
    private static class Currency {
        private Long id;
        private int amtprecision;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getAmtprecision() {
            return amtprecision;
        }

        public void setAmtprecision(int amtprecision) {
            this.amtprecision = amtprecision;
        }
    }


    /**
     * Checks and completes each imported scheme before it is saved. Numbers are resolved to ids
     * for org, book, periods, accounts and currencies, and rates, row ids, assist records, local
     * amounts, the total and the per-period amount are filled in. Style AVERAGE checks the
     * destination rows' types and sums. Any failure throws KDBizException, naming the scheme
     * number and often the row. The assist records are saved at the end, before the bill itself.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        // The source map is changed in place: ids and derived amounts are added to it before
        // import.
        Map<String, Object> map = e.getSourceData();
        List<DynamicObject> assistList = new ArrayList<>();
        Map<String, Object> startPeriod = (Map<String, Object>) map.get("startperiod");
        Map<String, Object> org = (Map<String, Object>) map.get("org");
        Map<String, Object> bookType = (Map<String, Object>) map.get("accountbooks");
        String amortstyle = map.get("amortstyle").toString();
        String billNo = (String) map.get("number");
        // planperiod must be a plain decimal (see isNumberMatches), and the exact text "0" is
        // rejected.
        if (!isNumberMatches((String) map.get("planperiod"))) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数输入格式不正确。", billNo),
                    "VoucherAmortSchemeEdit_59", "fi-gl-formplugin"));
        }
        if (map.get("planperiod").equals("0")){
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数不能为0。", billNo),
                    "VoucherAmortSchemeEdit_65", "fi-gl-formplugin"));
        }
        // Only AVERAGE and CUSTOME styles can be imported.
        if (!AmortStyle.AVERAGE.getValue().equals(amortstyle) && !AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，摊销方式不支持。", billNo),
                    "VoucherAmortSchemeEdit_41", "fi-gl-formplugin"));
        }
        // Org and book type are looked up by number, and a missing one throws.
        QFilter orgFilter = new QFilter("number", "=", org.get("number"));
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", orgFilter.toArray());
        if (orgDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不存在，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_48", "fi-gl-formplugin"));
        }
        Long orgId = orgDyn.getLong("id");

        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] {new QFilter("number", "=", bookType.get("number"))});
        if (bookTypeDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在。", billNo),
                    "VoucherAmortSchemeEdit_64", "fi-gl-formplugin"));
        }
        Long bookTypeId = bookTypeDyn.getLong("id");

        // Loads the account book for this org and book type with the settings needed below: period
        // type, exchange table, base currency and its precision, account table, current period and
        // the biz-unit flag.
        DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                "periodtype,exratetable,basecurrency,basecurrency.amtprecision amtprecision,accounttable,curperiod,isbizunit",
                new QFilter[] {
                        new QFilter("org", "=", orgId),
                        new QFilter("bookstype", "=", bookTypeId)
                });
        if (accountBookDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_47", "fi-gl-formplugin"));
        }
        // The org must be a business unit (isbizunit), or the import is rejected.
        if (!accountBookDyn.getBoolean("isbizunit")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不是实体组织，请检查方案。", billNo),
                    "VoucherAmortSchemeEdit_66", "fi-gl-formplugin"));
        }
        Long exrateTableId = accountBookDyn.getLong("exratetable");
        Long baseCurrencyId = accountBookDyn.getLong("basecurrency");
        Long accountTable = accountBookDyn.getLong("accounttable");
        Long curperiod = accountBookDyn.getLong("curperiod");
        int amtprecision = accountBookDyn.getInt("amtprecision");
        // The scheme currency is always the book's base currency.
        Map<String, Object> currency = new HashMap<>(3);
        currency.put("id", baseCurrencyId);
        map.put("currency", currency);

        // The start period is looked up by number within the book's period type, and it may not
        // lie before the current period (ids compared numerically).
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{
                    new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                    new QFilter("number", "=", startPeriod.get("number"))
        });
        if (periodDyn == null){
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间不存在。", billNo),
                    "VoucherAmortSchemeEdit_46", "fi-gl-formplugin"));
        }
        if (periodDyn.getLong("id")<curperiod){
			throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间早于当前期间，请检查方案。", billNo),
					"VoucherAmortSchemeEdit_49", "fi-gl-formplugin"));
        }
        // The resolved id is written back so the import uses it instead of the number.
        startPeriod.put("id", periodDyn.getLong("id"));

        BigDecimal totalamount = BigDecimal.ZERO;
        // Accounts and currencies of all target rows are loaded in two batch queries, keyed by
        // number.
        List<Map<String, Object>> targetaccounts = (List<Map<String, Object>>) map.get("targetaccounts");
        // Currencies are matched by number; a number with no match gives a null entry, which the
        // row loop rejects.
        Map<String, Currency> currencyNumber2Dyn = getCurrencyNumber2Dyn(targetaccounts, "targetcurrency");
        Map<String, DynamicObject> acctnum2Dyn = getAcctnum2Dyn(targetaccounts, orgId, accountTable, "targetaccount");
        int index = 0;
        // index counts rows from 1, matching the row numbers in the messages.
        for (Map<String, Object> targetaccount : targetaccounts){
            index++;
            String number = ((Map<String, Object>) targetaccount.get("targetaccount")).get("number").toString();
            Long accId = null;
            // 方案中分录的待摊科目
            DynamicObject accountDyn = acctnum2Dyn.get(number);
            if (accountDyn != null) {
                accId = accountDyn.getLong("id");
                // Budget-type accounts are rejected even when found.
                checkIsFinancialAcc(accountDyn, billNo, index);
            }
            if (accId == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。",billNo,index),
                        "VoucherAmortSchemeEdit_43", "fi-gl-formplugin"));
            }
            ((Map<String, Object>) targetaccount.get("targetaccount")).put("id", accId);

            // 方案中分录的待摊科目的币别
            Currency currencyDyn = currencyNumber2Dyn.get(((Map<String, Object>) targetaccount.get("targetcurrency")).get("number"));
            // A target currency number not found in bd_currency throws for this row.
            if (currencyDyn == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。",billNo,index),
						"VoucherAmortSchemeEdit_61", "fi-gl-formplugin"));
            }
            // Rate 1 stays for the base currency; other currencies get today's rate below.
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getId();
            int targetAmtprecision = currencyDyn.getAmtprecision();

            ((Map<String, Object>) targetaccount.get("targetcurrency")).put("id", currencyId);
            // VOUCHER plan type cannot be imported, because there are no vouchers to choose.
            String plantype = targetaccount.get("plantype").toString();
            if (PlanType.VOUCHER.getValue().equals(plantype)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，暂不支持按凭证号的取值来源。",number),
                        "VoucherAmortSchemeEdit_40", "fi-gl-formplugin"));
            }
            // 判断科目下的币别是否进行核算
            if (!checkCurrency(accountDyn, currencyId, baseCurrencyId)){
                // The currency must be one the account is kept in (see checkCurrency).
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊科目币别不进行核算。",number, index),
						"VoucherAmortSchemeEdit_53", "fi-gl-formplugin"));
            }
            if (plantype.equals(PlanType.VOUCHER.getValue())){ //按凭证号取值
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板%2$s条分录暂不支持按凭证号取值。",billNo,index),
                        "VoucherAmortSchemeEdit_45", "fi-gl-formplugin"));
            } else if (PlanType.FIXED.getValue().equals(plantype)) {
                // A FIXED row needs a numeric planamount in the file.
                if (!targetaccount.containsKey("planamount")) {
                    throw new KDBizException(String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目待摊金额为空。",billNo,index),
                            "VoucherAmortSchemeEdit_51", "fi-gl-formplugin"), billNo, number));
                }
                if (!isNumberMatches((String) targetaccount.get("planamount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊金额格式不正确。",billNo,index),
                            "VoucherAmortSchemeEdit_62", "fi-gl-formplugin"));
                }
            }
            // A foreign currency needs a rate from the book's exchange table for today, or the
            // import stops.
            if (currencyId.compareTo(baseCurrencyId) != 0){
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目币别未设置汇率。",billNo,index),
                            "VoucherAmortSchemeEdit_58", "fi-gl-formplugin"), billNo, number));
                }
            }

            targetaccount.put("rate", newRate);
            // 生成分录行标识
            String rowId = genRowId();
            targetaccount.put("targetrowid", rowId);
            // 处理辅助项
            String targetassgrp = (String) targetaccount.get("targetassgrp");

            // 余额查询参数
            QueryParam param = getQueryParam(accId, currencyId);
            // A non-empty assist text is parsed against the account's assist items. The resulting
            // assist-group ids limit the balance query for ENDLOCAL rows.
            if (!StringUtils.isEmpty(targetassgrp)){
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index);

                DynamicObject value = (DynamicObject) result.get("dyn");
                if (value != null) {
                    DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
                    // The ids come from FinalProcessAssgrp.getHgIds, the same kind the form's
                    // balance and voucher queries filter on.
                    Set<Long> assGrpIds = FinalProcessAssgrp.create(entryEntity).getHgIds();
                    param.setAssGrpIds(assGrpIds);
                    assistList.add(value);
                    targetaccount.put("targetassgrp", result.get("msg"));
                }
            }

            // ENDLOCAL rows take planamount from the current-period end balance. A zero original
            // or local balance stops the import.
            if (plantype.equals(PlanType.ENDLOCAL.getValue())){ //按余额
                Tuple<BigDecimal, BigDecimal> endfor = getBalanceAmountForImport(
                        orgId, bookTypeId, accountTable, "account,assgrp,endfor,endlocal", param);
                if (endfor.item1.compareTo(BigDecimal.ZERO) == 0 || endfor.item2.compareTo(BigDecimal.ZERO) == 0){
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目期末余额为0。",billNo,index),
							"VoucherAmortSchemeEdit_44", "fi-gl-formplugin"));
				}
				// The balance is rounded to the row currency's precision before it is used below.
				targetaccount.put("planamount", endfor.item1.setScale(targetAmtprecision, RoundingMode.HALF_UP));
            }
            // 本位币金额
            BigDecimal targetLocal = new BigDecimal(targetaccount.get("planamount").toString()).multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
            // local = planamount × rate, rounded to the base currency's precision, e.g. 100.00 ×
            // 7.1 = 710.00.
            targetaccount.put("targetlocal", targetLocal);

            // The total adds every row's local amount.
            totalamount = totalamount.add(targetLocal);
        }
        map.put("totalamount", totalamount);
        // 每期待摊金额
        BigDecimal periodamortamount = totalamount.divide(new BigDecimal(map.get("planperiod").toString()), totalamount.scale(), RoundingMode.HALF_UP);
        // per-period = total / planperiod at the total's scale, HALF_UP, e.g. 1200.00 / 4 =
        // 300.00.
        map.put("periodamortamount", periodamortamount);
        // Custom style must include custom rows. Each period is looked up by number, must not lie
        // before the current period, and needs a numeric amount.
        if (AmortStyle.CUSTOME.getValue().equals(amortstyle)){
            if (!map.containsKey("custompolicies")) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,没有自定义摊销数据，请选择正确摊销方式。",billNo),
                        "VoucherAmortSchemeEdit_55", "fi-gl-formplugin"));
            }
            List<Map<String, Object>> custompolicies = (List<Map<String, Object>>) map.get("custompolicies");
            int index2 = 0;
            for (Map<String, Object> custompolicie : custompolicies) {
                index2++;
                Map<String, Object> cperiod = (Map<String, Object>) custompolicie.get("cperiod");
                // Custom periods use the book's period type, like the start period.
                DynamicObject customPeriodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                        new QFilter[]{
                                new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                                new QFilter("number", "=", cperiod.get("number"))
                        });
                if (customPeriodDyn != null) {
                    // A period id below the current period id is rejected.
                    if (customPeriodDyn.getLong("id") < curperiod) {
                        throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间早于当前期间，请修改方案。",billNo,index2),
                                "VoucherAmortSchemeEdit_50", "fi-gl-formplugin"));
                    }
                } else {
					throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间不在当前期间，请修改方案。",billNo,index2),
						"VoucherAmortSchemeEdit_42", "fi-gl-formplugin"));
                }
                if (!isNumberMatches((String) custompolicie.get("camount"))) {
					throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销待摊金额格式不正确。",billNo,index2),
							"VoucherAmortSchemeEdit_63", "fi-gl-formplugin"));
                }
                // The resolved period id replaces the number for import.
                cperiod.put("id", customPeriodDyn.get("id"));
            }
        }
        // 转入科目金额之和
        List<Map<String, Object>> destaccounts = (List<Map<String, Object>>) map.get("destaccounts");
        // index1 counts destination rows from 1 for the messages.
        int index1 = 0;
        boolean destTypeFix = false;
        boolean destTypeRatio = false;
        BigDecimal destRatio = BigDecimal.ZERO;
        BigDecimal destAmount = BigDecimal.ZERO;

        // Destination accounts and currencies are loaded in batches, like the target ones.
        acctnum2Dyn = getAcctnum2Dyn(destaccounts, orgId, accountTable, "destaccount");
        currencyNumber2Dyn = getCurrencyNumber2Dyn(destaccounts, "destcurrency");

        // Each destination row is resolved, checked for a financial account, a known currency that
        // the account keeps and a rate, then priced according to the style.
        for (Map<String, Object> destaccount : destaccounts){
            index1++;
            String number = ((Map<String, Object>) destaccount.get("destaccount")).get("number").toString();
            Long accId = null;
            // 方案中分录的转入科目
            DynamicObject accountDyn = acctnum2Dyn.get(number);
            if (accountDyn != null) {
                accId = accountDyn.getLong("id");
                checkIsFinancialAcc(accountDyn, billNo, index1);
            }
            if (accId == null){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。",billNo,index1),
						"VoucherAmortSchemeEdit_43", "fi-gl-formplugin"));
            }
            // 方案中分录的转入科目的币别
            Currency currencyDyn = currencyNumber2Dyn.get(((Map<String, Object>) destaccount.get("destcurrency")).get("number"));
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。",billNo,index1),
						"VoucherAmortSchemeEdit_61", "fi-gl-formplugin"));
            }
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getId();
            int destAmtprecision = currencyDyn.getAmtprecision();

            ((Map<String, Object>) destaccount.get("destcurrency")).put("id", currencyId);
            // 判断科目下的币别是否进行核算
            if (!checkCurrency(accountDyn, currencyId, baseCurrencyId)){
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别不进行核算。",billNo,index1),
						"VoucherAmortSchemeEdit_54", "fi-gl-formplugin"));
            }
            // Destination rates also go from row currency to base for today.
            if (currencyId.compareTo(baseCurrencyId) != 0){
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null){
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别未设置汇率。",billNo,index1),
							"VoucherAmortSchemeEdit_57", "fi-gl-formplugin"));
                }
            }
            ((Map<String, Object>) destaccount.get("destaccount")).put("id", accId);

            // Type "2" is amount-based and any other type is ratio-based. The two flags catch a
            // mix of both.
            if ("2".equals(destaccount.get("desttype"))) {
                destTypeFix = true;
            } else {
                destTypeRatio = true;
            }
            // Only AVERAGE computes destination amounts at import. Custom style only checks the
            // ratio text.
            if (AmortStyle.AVERAGE.getValue().equals(amortstyle)){ // 平均 自定义模式计算金额不需要依赖转入科目的取值方式和取值值
                BigDecimal destAmountRow = BigDecimal.ZERO;
                BigDecimal destLocalRow = BigDecimal.ZERO;
                BigDecimal destRatioRow = BigDecimal.ZERO;

                switch ((String) destaccount.get("desttype")) {
                    case "1": // 按比例
                        String rowDestRatio = (String) destaccount.get("destratio");
                        if (!isNumberMatches(rowDestRatio)) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。",billNo,index1),
									"VoucherAmortSchemeEdit_60", "fi-gl-formplugin"));
                        }

                        // A zero ratio leaves the row's amounts at zero.
                        destRatioRow = new BigDecimal(rowDestRatio);
                        if (destRatioRow.compareTo(BigDecimal.ZERO) != 0) {
                            // local = per-period × ratio / 100 at the base precision, e.g. 300.00
                            // × 40 / 100 = 120.00.
                            destLocalRow = periodamortamount.multiply(destRatioRow).divide(oneHundred, amtprecision, RoundingMode.HALF_UP);
                            // original = local / rate at the row currency's precision, HALF_UP.
                            destAmountRow = destLocalRow.divide(newRate, destAmtprecision, RoundingMode.HALF_UP);
                        }
                        break;
                    case "2": // 按金额
                        if (destaccount.get("destlocal") == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目未设置本位币金额。",billNo,index1),
									"VoucherAmortSchemeEdit_78", "fi-gl-formplugin"));
                        }
                        if (destaccount.get("destamount") == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目未设置原币金额。",billNo,index1),
									"VoucherAmortSchemeEdit_79", "fi-gl-formplugin"));
                        }

                        // Amount rows take both amounts from the file. For the base currency, the
                        // original amount is set equal to the local one.
                        destLocalRow = new BigDecimal(String.valueOf(destaccount.get("destlocal")));
                        destAmountRow = (currencyId.compareTo(baseCurrencyId) == 0) ? destLocalRow : new BigDecimal(String.valueOf(destaccount.get("destamount")));
                        // ratio = local / per-period to 4 places, × 100, then 2 places. For
                        // example, 120 / 300 = 0.4000, which gives 40.00.
                        destRatioRow = destLocalRow.divide(periodamortamount, 4, RoundingMode.HALF_UP).multiply(oneHundred).setScale(2, RoundingMode.HALF_UP);
                        break;
                }
                destaccount.put("destamount", destAmountRow);
                destaccount.put("destlocal", destLocalRow);
                destaccount.put("destratio", destRatioRow);

                // The sums feed the balance checks after the loop: locals for amount rows, ratios
                // for ratio rows.
                destAmount = destAmount.add(destLocalRow);
                destRatio = destRatio.add(destRatioRow);
            } else {
                String rowDestRatio = (String) destaccount.get("destratio");
                if (!isNumberMatches(rowDestRatio)) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。",billNo,index1),
							"VoucherAmortSchemeEdit_60", "fi-gl-formplugin"));
                }
                // Custom style rejects amount-type destination rows.
                if ("2".equals(destaccount.get("desttype"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,不支持按固定值方式。",billNo,index1),
							"VoucherAmortSchemeEdit_52", "fi-gl-formplugin"));
                }
            }
            // Destination rows get a fresh row id and optional assist record, the same as target
            // rows.
            String rowId = genRowId();
            destaccount.put("destrowid", rowId);
            String targetassgrp = (String) destaccount.get("destassgrp");
            if (!StringUtils.isEmpty(targetassgrp)){
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index1);

                Object value = result.get("dyn");
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    destaccount.put("destassgrp", result.get("msg"));
                }
            }
        }
        // For AVERAGE, all destination rows must share one type. Amount rows must add up to
        // exactly the per-period amount, and ratio rows to exactly 100.
        if (AmortStyle.AVERAGE.getValue().equals(amortstyle)){
            if (destTypeFix && destTypeRatio){
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板，转入科目取值方式只支持全为按比例或者全为按金额，请检查转入科目分录中取值方式。",
                        "VoucherAmortSchemeEdit_75", "fi-gl-formplugin"), billNo));
            }
            if (destTypeFix && destAmount.compareTo(periodamortamount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板，每期摊销金额和转入科目本位币金额之和不平，请重新设置摊销方案。",
                        "VoucherAmortSchemeEdit_76", "fi-gl-formplugin"), billNo));
            }
            if (destTypeRatio && destRatio.compareTo(oneHundred) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的模板的转入科目分录中比例相加不等于100，请检查转入科目分录。",
                        "VoucherAmortSchemeEdit_77", "fi-gl-formplugin"), billNo));
            }
        }
        // Imported schemes always start with status "1".
        map.put("status", "1");
        // All assist records built above are saved in one call, keyed by the new row ids.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"),
                assistList.toArray(new DynamicObject[0]));
	}


    /**
     * Rejects an account whose type is a budget type, naming the scheme and row.
     */
    private void checkIsFinancialAcc(DynamicObject dyn, String billNo, int index) {
        if (AccountType.isBudGetType(dyn.getString("accounttype.accounttype"))) {
            throw new KDBizException(ResManager.loadKDString(
                    String.format("编码为：%1$s的模板第%2$s条分录的待摊 / 转入科目不能为预算会计科目。", billNo, index),
                    "VoucherAmortSchemeEdit_80", "fi-gl-formplugin",
                    new Object[0]));
        }
    }


    /**
     * Loads accounts by number in one query. It keeps accounts in the given account table, visible
     * to the org through base-data control, and whose enddate equals getEndDate(). The map is
     * keyed by account number, so two rows with the same number share one entry.
     */
    private Map<String, DynamicObject> getAcctnum2Dyn(List<Map<String, Object>> targetaccounts, Long orgId, Long accountTable, String field) {
        Map<String, DynamicObject> map = new HashMap<>(targetaccounts.size());
        List<String> acctNumbers = new ArrayList<>(targetaccounts.size());
        for (Map<String, Object> targetaccount : targetaccounts) {
            acctNumbers.add(((Map) targetaccount.get(field)).get("number").toString());
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable", "=", accountTable));
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        filters.add(qids);
        filters.add(new QFilter("number", "in", acctNumbers));
        // Only account rows whose enddate equals the fixed date from getEndDate match.
        filters.add(new QFilter("enddate", "=", getEndDate()));
        Map<Object, DynamicObject> dynmap = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                "id,number,acctcurrency,currencyentry.currency,accounttype.accounttype", filters.toArray(new QFilter[0]));
        // Keys are account numbers, matching how the import rows refer to accounts.
        for (DynamicObject dyn : dynmap.values()) {
            map.put(dyn.getString("number"), dyn);
        }
        return map;
    }


    /**
     * Parses a fixed date literal for the account end-date filter. A ParseException is turned into
     * KDBizException.
     */
    private Date getEndDate() {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException("date parse error");
        }
    }


    /**
     * 导入 根据币别编码查询币别
     */
    private Map<String, Currency> getCurrencyNumber2Dyn(List<Map<String, Object>> targetaccounts, String field) {
        // Collects the currency numbers of all rows and loads their ids and amount precisions in
        // one query, keyed by number.
        List<String> currencyNumbers = new ArrayList<>(targetaccounts.size());
        Map<String, Currency> map = new HashMap<>(targetaccounts.size());
        for (Map<String, Object> targetaccount : targetaccounts) {
            currencyNumbers.add(((Map) targetaccount.get(field)).get("number").toString());
        }
        // The DataSet is closed by try-with-resources after reading.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "#getCurrencyNumber2Dyn", "bd_currency", "id,amtprecision,number",
                new QFilter("number", "in", currencyNumbers).toArray(), null)) {
            for (Row row : ds) {
                Currency currency = new Currency();
                currency.setId(row.getLong("id"));
                currency.setAmtprecision(row.getInteger("amtprecision"));
                map.put(row.getString("number"), currency);
            }
        }
        return map;
    }


    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Runs the form's save checks on imported data. A null args makes setCancelInfo throw, so
        // a failing scheme stops the import.
        checkForSave(null);
    }


    /**
     * <p>根据会计科目Number 查询会计科目id</p>
     *
     * @return java.lang.Long
     */
    private Long queryAccIdByNumber(Long orgId, Long accountTable, String number) {
        // Returns the id of the account with this number in the account table, visible to the org,
        // or null when none matches.
        Long accId = null;
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=", accountTable));
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        filters.add(qids);
        filters.add(new QFilter("number", "=", number));
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "id", filters.toArray(new QFilter[0]));
        if (dyn != null) {
            accId = dyn.getLong("id");
        }
        return accId;
    }


    /**
     * @param assgrp    核算维度
     * @param assists   核算项目id
     * @param org       组织
     * @param autorowid 核算维度行标识
     * @param number    编码
     * @param index     分录序号
     * @return 核算维度对象及替换为名称后的核算维度文本
     */
    private Map<String, Object> newAmortassgrp(String assgrp, List<Long> assists, Long org, String autorowid, String number, int index) {
        // Parses an assist text such as "Dept:D01,D02;Project" into a gl_finalprocess_assgrp
        // record for the row. Dimension names are matched to the account's assist items by name,
        // values by number within the right source. It returns "dyn" (the record) and "msg" (the
        // text with value numbers replaced by names) only when at least one dimension was added.
        // Otherwise the map is empty.
        Map<String, Object> result = new HashMap<>(2);
        // Segments are split on ";", and each segment is split on ":" into a dimension name and a
        // comma list. A segment with more than one ":" is rejected.
        String[] assgrpArray = assgrp.split(";");
        Map<String, String[]> map = new HashMap<>(assgrpArray.length);
        List<String> assgrpName = new ArrayList<>(assgrpArray.length);
        for (int i = 0; i < assgrpArray.length; i++) {
            String[] keyValue = assgrpArray[i].split(":");
            if (keyValue.length > 2) {
                throw new KDBizException(ResManager.loadKDString(
                        String.format("编码为：%1$s的模板第%2$s条分录核算维度填写不正确", number, index),
                                "VoucherAmortSchemeEdit_39",
                                "fi-gl-formplugin", new Object[0]));
            } else if (keyValue.length == 1) {
                // A name without values, e.g. "Project", maps to an empty array.
                map.put(keyValue[0], new String[0]);
            } else {
                // "Dept:D01,D02" maps Dept to {D01, D02}.
                String[] values = keyValue[1].split(",");
                map.put(keyValue[0], values);
            }
            assgrpName.add(keyValue[0]);
        }

        // Only assist types that the account actually carries, and that are named in the text, are
        // loaded.
        List<QFilter> list = new ArrayList<>(2);
        list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list, new PropertyKey[]{AsstactTypeConstant.Entity_ID, AsstactTypeConstant.Entity_Name,
                AsstactTypeConstant.Entity_Number, AsstactTypeConstant.Entity_BaseDataType, AsstactTypeConstant.Entity_AssistantType, AsstactTypeConstant.Entity_ValueType});
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            // A fresh record for this org and row id; rows are added per matching dimension.
            DynamicObject assgrpEntity = (DynamicObject) autoExpEntityType.createInstance();
            assgrpEntity.set("org", org);
            assgrpEntity.set("assgrprow", autorowid);
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                // Values are looked up by the type's name as written in the text.
                String[] asstactValueNumber = map.get(asstactTypeName);
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in", asstactValueNumber);
                String valueSource = asstactTypeEntity.getInnerString(new PropertyKey[]{AsstactTypeConstant.Entity_BaseDataType,
                        BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                // Base-data values also have to pass the org's base-data control filter.
                // Assist-data values are looked up in bos_assistantdata_detail within the type's
                // group, and "none" types are skipped.
                switch (AssistValueType.getTypeEnum(valueType)) {
                    case baseData:
                        Optional<QFilter> baseDataF = Optional.ofNullable(BaseDataServiceHelper.getBaseDataFilter(valueSource, org));
                        baseDataF.ifPresent(numberFilter::and);
                        break;
                    case assistData:
                        valueSource = "bos_assistantdata_detail";
                        numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
                        break;
                    case none:
                        continue;
                    default:
                        break;
                }
                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                // Each matched dimension adds one row whose field name is the assist type id.
                // loadRefence then fills the referenced object.
                DynamicObject row = entrys.addNew();
                row.set("fieldname_id", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                BusinessDataServiceHelper.loadRefence(new Object[]{row}, row.getDataEntityType());
                // Manual-text dimensions store the values joined by ";" and need no lookup.
                if (AssistValueType.isManualTxt(valueType)) {
                    row.set("txtval", String.join(";", asstactValueNumber));
                    count++;
                    continue;
                }
                DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                // Each value found adds its id to the dimension, and its number is swapped for its
                // name in the display text.
                DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource, "id,name,number", new QFilter[]{numberFilter});
                for (DynamicObject assistItemValue : assistItemValueDOC) {
                    assgrp = assgrp.replace(assistItemValue.getString("number"), assistItemValue.getString("name"));
                    DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                    mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                    mulBaseRow.set("fbasedataid_id", assistItemValue.get("id"));
                    multiBaseDataValueEntry.add(mulBaseRow);
                }
                count++;
            }
            // With no dimension added, the record is not returned.
            if (count > 0) {
                result.put("dyn", assgrpEntity);
                result.put("msg", assgrp);
            }
        }
        return result;
    }


    /**
     * 根据科目id 查询核算项目
     */
    private static List<Long> queryAccountAssist(Long accountId) {
        // Returns the assist item ids configured on the account's check-item entries.
        List<Long> idList = new ArrayList<>();
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem",
                new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        // 0L is boxed to Long, so this calls remove(Object) and drops the first id equal to 0,
        // such as from an account with no check items. It does not remove by index.
        idList.remove(0L);
        return idList;
    }


    /**
     * 通过科目核算项目信息查询余额
     *
     * @return 原币和本位币
     */
    private Tuple<BigDecimal, BigDecimal> getBalanceAmountForImport(Long orgId, Long bookTypeId, Long accountTableId, String selector, QueryParam queryParam) {
        // Sums end balances of the current period for import. It returns (original, local), or two
        // zeros when no balance rows come back.
        Long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgId, bookTypeId);
        Long endPeriodId = beginPeriodId;
        try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[]{orgId}, bookTypeId, accountTableId, beginPeriodId, endPeriodId, queryParam)) {
            Iterator<Row> irow = dt.iterator();
            BigDecimal totalOri = BigDecimal.ZERO;
            BigDecimal totalLoc = BigDecimal.ZERO;
            // With rows present, every row's endfor and endlocal are added up.
            if (irow.hasNext()) {
                while (irow.hasNext()) {
                    Row next = irow.next();
                    totalOri = totalOri.add(next.getBigDecimal("endfor"));
                    totalLoc = totalLoc.add(next.getBigDecimal("endlocal"));
                }
                return new Tuple<>(totalOri, totalLoc);
            } else {
                return new Tuple<>(BigDecimal.ZERO, BigDecimal.ZERO);
            }
        }
    }


    /**
     * Builds balance-query parameters for one account and one currency. Callers add assist-group
     * ids and custom filters afterwards.
     */
    private QueryParam getQueryParam(Long accId, Long currencyId) {
        QueryParam param = new QueryParam();
        //科目
        param.setAccountFilter(new QFilter("id", "=", accId));
        //币种
        param.setCurrencyIds(new Long[]{currencyId});
        //只取末级科目数据
        param.setOnlyLeafAcctBal(true);
        //默认不显示余额为0的期初期末数据
        param.setZeroBalNoDisplay(true);
        return param;
    }


    private boolean checkForSave(BeforeDoOperationEventArgs args) {
        // Shared save checks. Style-specific checks run first, then equal destination directions,
        // a non-zero total, equal target directions, and no two target or destination rows with
        // the same account, currency and assist data. With null args, as from import, a failure
        // throws instead of cancelling.
        IDataModel model = getModel();
        // Custom style uses customAmortCheck and every other style uses noCustomAmortCheck.
        if (AmortStyle.isCustome(model.getValue("amortstyle").toString())) {
            if (!customAmortCheck(args)) {
                return false;
            }
        } else if (!noCustomAmortCheck(args)) {
            return false;
        }

        // The first non-zero direction becomes the reference. Any later row with a different
        // non-zero direction fails, and a zero direction is ignored.
        DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");
        int destdirction = 0;
        for (DynamicObject dyn : destColl) {
            int dirction = dyn.getInt("destdirection");
            if (destdirction == 0) {
                destdirction = dirction;
            } else {
                if (destdirction != dirction) {
                    setCancelInfo(args, ResManager.loadKDString("请重新设置转入科目生成方向，转入生成方向需一致。",
                            "VoucherAmortSchemeEdit_69", "fi-gl-formplugin",
                            new Object[0]));
                    return false;
                }
            }
        }
        // A zero total cannot produce a voucher, so the save is stopped.
        if (((BigDecimal) model.getValue("totalamount")).compareTo(BigDecimal.ZERO) == 0) {
            setCancelInfo(args, ResManager.loadKDString("待摊科目金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。",
                    "VoucherAmortSchemeEdit_56", "fi-gl-formplugin",
                    new Object[0]));
            return false;
        }

        //待摊分录重复检测
        DynamicObjectCollection targetColl = model.getEntryEntity("targetaccounts");
        // A clone is searched so that removing rows from it never touches the model.
        DynamicObjectCollection targetCollCopy = (DynamicObjectCollection) targetColl.clone();
        Iterator<DynamicObject> targeIterator = targetCollCopy.iterator();
        int plandirection = 0;
        while (targeIterator.hasNext()) {
            DynamicObject entry1 = targeIterator.next();
            // A zero target amount shows the message and cancels through args, and the checks go
            // on.
            if (BigDecimal.ZERO.compareTo(entry1.getBigDecimal("planamount")) == 0) {
                setCancelInfo(args, ResManager.loadKDString("待摊金额取值为空，请检查设置。",
                        "VoucherAmortSchemeEdit_16", "fi-gl-formplugin",
                        new Object[0]));
            }
            int dirction = entry1.getInt("plandirection");
            if (plandirection == 0) {
                plandirection = dirction;
            } else {
                if (plandirection != dirction) {
                    setCancelInfo(args, ResManager.loadKDString("请重新设置待摊科目生成方向，待摊科目生成方向需一致。",
                            "VoucherAmortSchemeEdit_70", "fi-gl-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
            // Removes entry1 from the copy, compares it with every remaining row, then restarts on
            // the smaller copy. Each row is compared with the later ones once, and the loop ends
            // when the copy is empty.
            targeIterator.remove();
            while (targeIterator.hasNext()) {
                DynamicObject entry2 = targeIterator.next();
                // Rows are equal when account id, currency id and assist data match (see
                // compareEntry).
                if (compareEntry(entry1, entry2, "targetaccount_id", "targetcurrency_id", "targetrowid")) {
                    setCancelInfo(args, String.format(ResManager.loadKDString("待摊科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                            "VoucherAmortSchemeEdit_17", "fi-gl-formplugin",
                            new Object[0]), entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
            // A new iterator is needed because the inner loop used up the old one.
            targeIterator = targetCollCopy.iterator();
        }
        //转入科目分录重复检测
        DynamicObjectCollection destCollCopy = (DynamicObjectCollection) destColl.clone();
        // Destination rows get the same pairwise check, without a direction or amount check.
        Iterator<DynamicObject> destIterator = destCollCopy.iterator();
        while (destIterator.hasNext()) {
            DynamicObject entry1 = destIterator.next();
            // Removing entry1 first keeps it from being compared with itself.
            destIterator.remove();
            while (destIterator.hasNext()) {
                DynamicObject entry2 = destIterator.next();
                if (compareEntry(entry1, entry2, "destaccount_id", "destcurrency_id", "destrowid")) {
                    setCancelInfo(args, String.format(ResManager.loadKDString("转入科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                            "VoucherAmortSchemeEdit_18", "fi-gl-formplugin",
                            new Object[0]), entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
            // Restarts on the copy without the rows already checked.
            destIterator = destCollCopy.iterator();
        }
        return true;
    }


    /**
     * With args the user sees a tip and the operation is cancelled. Without args, as on import,
     * the message is thrown as KDBizException.
     */
    private void setCancelInfo(BeforeDoOperationEventArgs args, String info) {
        if (args != null) {
            this.getView().showTipNotification(info);
            args.setCancel(true);
        } else {
            throw new KDBizException(info);
        }
    }


    private boolean checkCurrency(DynamicObject accountview, Long currencyId, Long baseCurrency){
        // Reports whether an account is kept in a currency. "allcurrency" allows any currency,
        // "descurrency" the listed ones, and "nocurrency" only the base currency. Any other mode
        // allows none, and a null account allows all.
        if (null != accountview){
            Set<Long> currencySet = new HashSet<>();
            String acctCurrency = accountview.getString("acctcurrency");
            // An account kept in all currencies accepts any currency at once.
            if ("allcurrency".equals(acctCurrency)){
                return true;
            } else if ("descurrency".equals(acctCurrency)){
                DynamicObjectCollection currencyentry_coll = accountview.getDynamicObjectCollection("currencyentry");
                for (DynamicObject currencyRow : currencyentry_coll) {
                    DynamicObject currency = (DynamicObject) currencyRow.get("currency");
                    if(null!=currency){
                        long cuId = currency.getLong("id");
                        currencySet.add(cuId);
                    }
                }
            } else if ("nocurrency".equals(acctCurrency)){
                // An account without foreign currencies is kept in the base currency alone.
                currencySet.add(baseCurrency);
            }
            // Unknown modes leave the set empty and return false.
            if (!currencySet.contains(currencyId)){
                return false;
            }
        }
        return true;
    }


    /**
     * Zeroes a destination row's ratio and both amounts with change handling off, so no handler
     * spreads or recomputes them.
     */
    private void setAllZeroToDestRow(int rowIndex){
        isDataChanged = false;
        IDataModel model = this.getModel();
        model.setValue("destratio", BigDecimal.ZERO, rowIndex);
        model.setValue("destamount", BigDecimal.ZERO, rowIndex);
        model.setValue("destlocal", BigDecimal.ZERO, rowIndex);
        isDataChanged = true;
    }


    /**
     * Sets a target row's rate. An empty currency makes the base currency the currency. A foreign
     * currency shows the rate column and fetches today's rate, which may be null. The base
     * currency gets rate 1.
     */
    private void setRate(int rowIndex){
        IDataModel model = this.getModel();
        Long currencyId = (Long) model.getValue("targetcurrency_id",rowIndex);
        AccountBookInfo bookInfo = this.getBookByOrg();
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        BigDecimal rate = BigDecimal.ONE;
        Date newDate = new Date();
        // A row with no currency (0) is given the base currency, and the rate stays 1.
        if (currencyId == 0L && baseCurrencyId != 0L) {
            model.setValue("targetcurrency", baseCurrencyId);
        } else if (currencyId != baseCurrencyId) {
            // A foreign currency needs the rate column visible.
            this.getView().setVisible(Boolean.TRUE, new String[]{"rate"});
            // currencyId is a Long and baseCurrencyId a long, so the comparison above unboxes and
            // is numeric.
            rate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
            // A null rate is still written below. Only FIXED rows, where the user types the rate
            // in, also get a tip asking for it.
            if (rate == null) {
                this.checkRateNullAndShowTipsWhenPlanTypeFixed(rowIndex);
            }
        }

        model.setValue("rate", rate,rowIndex);
    }


    /**
     * Only FIXED rows take a typed rate, so only they are told that the rate is missing.
     */
    private void checkRateNullAndShowTipsWhenPlanTypeFixed(int rowIndex) {
        PlanType value = this.getPlanType(rowIndex);
        if (PlanType.FIXED == value) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到对应汇率，请录入。", "VoucherAmortSchemeEdit_74", "fi-gl-formplugin", new Object[0]));
        }
    }


    /**
     * Accepts an optional minus sign, digits, and an optional dot followed by digits. For example,
     * "12", "-3.50" pass, while "+5", ".5", "1e3" and blank or null fail.
     */
    private boolean isNumberMatches(String str){
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Both anchors make the whole string match, not just part of it.
        Pattern pattern = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
        return pattern.matcher(str).matches();
    }


    /**
     * Sorts the custom rows by period id, then gives the first planperiod rows the consecutive
     * periods from the start period. Extra rows keep their periods, and too few rows only show a
     * tip.
     */
    private void amendCustomAmort() {
        DynamicObjectCollection custompolicies = this.getModel().getEntryEntity("custompolicies");
        // The rows are sorted in place by period id, which also changes their order on the form.
        custompolicies.sort(Comparator.comparingLong(row -> row.getLong("cperiod_id")));
        // The planperiod count is cut to a whole number, and getPeriods returns that many periods
        // from the start.
        List<Long> toReplace = VoucherAmortSchemeUtils.getPeriods((Long) this.getModel().getValue("startperiod_id"),
                        ((BigDecimal) this.getModel().getValue("planperiod")).intValue())
                .stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        // Too few rows to take all periods: nothing is changed.
        if (custompolicies.size() < toReplace.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义摊销分录行少于摊销期间数，请点击“新增”补充分录行。", "VoucherAmortSchemeEdit_73", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // Row i gets the i-th period. For example, with 5 rows and 3 periods, rows 0–2 change and
        // rows 3–4 keep theirs.
        for (int i = 0; i < toReplace.size(); i ++) {
            custompolicies.get(i).set("cperiod", BusinessDataServiceHelper.loadSingleFromCache(toReplace.get(i), "bd_period"));
        }
        this.getView().updateView("custompolicies");
    }


    /**
     * Inserts one detail row at the top, linked to the target row by its targetrowid, with
     * account, assist group, original and local totals, and comassist ids.
     */
    private void createDetailEntry(int index, Long accountId, Long assgrpid, BigDecimal ori, BigDecimal local, Map<Integer, Long> comAssistMap) {
        IDataModel model = this.getModel();
        String targetRowid = (String)model.getValue("targetrowid", index);
        // Always inserting at row 0 means the row written to is always index 0.
        model.insertEntryRow("detailentry", 0);
        model.setValue("detailrowid", targetRowid, 0);
        model.setValue("detailaccount", accountId, 0);
        model.setValue("detailassgrp", assgrpid, 0);
        model.setValue("detailoritotal", ori, 0);
        model.setValue("detailloctotal", local, 0);
        for (Map.Entry<Integer, Long> comAssistEntry : comAssistMap.entrySet()) {
            model.setValue("detailcomassist" + comAssistEntry.getKey(), comAssistEntry.getValue(), 0);
        }
        // Pushes the new row's values into the model cache.
        model.updateCache();
    }


    /**
     * Deletes every detail row linked to the target row's targetrowid.
     */
    private void removeDetailEntry(int index) {
        IDataModel model = this.getModel();
        String targetRowid = (String)model.getValue("targetrowid", index);
        // seq is 1-based, so seq − 1 is the row index used for deletion.
        int[] remove = this.getModel().getEntryEntity("detailentry").stream()
                .filter(row -> row.getString("detailrowid").equals(targetRowid))
                .map(x -> x.getInt("seq") - 1).mapToInt(Integer::valueOf).toArray();
        model.deleteEntryRows("detailentry", remove);
    }


    /**
     * Runs the action in init mode so its setValue calls raise no change events. The caller
     * refreshes the view itself.
     */
    private void updateWithoutPropertyChanged(Runnable runnable) {
        this.getModel().beginInit();
        runnable.run();
        this.getModel().endInit();
    }


    /**
     * True when plandirection is set and equals destdirection, both read without a row index.
     * Destination amounts are then negated.
     */
    private boolean isDirectionConsistent() {
        IDataModel model = this.getModel();
        Object planDirection = model.getValue("plandirection");
        return Objects.nonNull(planDirection) && planDirection.equals(model.getValue("destdirection"));
    }


    /**
     * Sign factor for derived destination ratios: −1 when directions match, 1 otherwise.
     */
    private BigDecimal getCof() {
        return isDirectionConsistent() ? new BigDecimal("-1") : new BigDecimal("1");
    }


    /**
     * Lists every field key of the bill that starts with "comassist", target and destination side
     * alike.
     */
    private List<String> getComAssistFieldKeys() {
        return this.getModel().getDataEntityType().getAllFields().keySet()
                .stream().filter(key -> key.startsWith("comassist"))
                .collect(Collectors.toList());
    }


    /**
     * Keeps "comassist" plus the next character, e.g. "comassist3xyz" becomes "comassist3".
     */
    private String getComAssistKeyByFieldKey(String comAssistFieldKey) {
        return comAssistFieldKey.substring(0, "comassist".length() + 1);
    }


    /**
     * Builds one filter per comassist field that has a value in the row. Multi-select values give
     * an "in" filter on their fbasedataid_id ids, a single value gives an "=" filter on its key,
     * and empty fields give none.
     */
    private List<QFilter> getComAssistFilters(Map<String, String> fieldKeyToFilterPropertyMap, int index) {
        List<QFilter> comAssistFilters = new ArrayList<>(8);
        for (Map.Entry<String, String> fieldKeyToFilterPropertyEntry : fieldKeyToFilterPropertyMap.entrySet()) {
            Object comAssistValues = this.getModel().getValue(fieldKeyToFilterPropertyEntry.getKey(), index);

            // An empty collection adds no filter, so that dimension is not limited.
            if (comAssistValues instanceof Collection && CollectionUtils.isNotEmpty((Collection<?>) comAssistValues)) {
                comAssistFilters.add(new QFilter(fieldKeyToFilterPropertyEntry.getValue(), "in",
                        ((Collection<DynamicObject>) comAssistValues).stream()
                                .map(comAssist -> comAssist.getLong("fbasedataid_id")).collect(Collectors.toSet())));
                continue;
            }
            // A single base-data value filters by its primary key.
            if (comAssistValues instanceof DynamicObject) {
                comAssistFilters.add(new QFilter(fieldKeyToFilterPropertyEntry.getValue(), "=",
                        ((DynamicObject) comAssistValues).getPkValue()));
            }
        }
        return comAssistFilters;
    }


    /**
     * Maps the row's plantype text to a PlanType. getValue must not be null, since toString is
     * called on it.
     */
    private PlanType getPlanType(int rowIndex) {
        return PlanType.getType(this.getModel().getValue("plantype", rowIndex).toString());
    }
}
