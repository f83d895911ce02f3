/*
 * Drives the edit form of an end-of-period exchange-rate adjustment scheme. On a new bill it fills
 * in the description, org, book type, voucher type and rate table. It limits the F7 pickers for
 * org, local currency, accounts, voucher type and book type. When fields change, it clears
 * dependent entries, toggles fields, and fetches rates and rate precision. A book switch goes
 * through a confirm dialog: the chosen book id waits in the page cache under "newBookId" and is
 * applied in confirmCallBack, which also sets the one-shot "exchangeBook" flag that
 * setDefaultVouchertype reads. Voucher generation passes through beforeDoOperation,
 * afterDoOperation and closedCallBack, which dispatches on action ids. The import hooks turn
 * account numbers into ids and check account types before the data is written.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * Listens both for toolbar item clicks (itemClick) and, through ClickListener, for plain control
 * clicks (click), which it registers for the assist-dimension text field.
 */
public class AdjustExchangeRateEdit extends AbstractBillPlugIn implements ClickListener {

	/**
	 * Avatar control that afterLoadData binds to the creator property, so it shows the bill
	 * creator.
	 */
	private static final String KEY_USERAVATAR = "useravatarfield";
	private static final String KEY_CREATOR = "creator";
	private static final String BTN_VIEWRATE = "viewrate";
	/**
	 * These three voucher buttons are hidden on new and copied bills and shown again only after a
	 * successful save, so voucher actions are offered only for a saved scheme.
	 */
	private static final String BTN_GENVOUCHER = "generatevoucher";
	private static final String BTN_QUERYVOUCHER = "queryvoucher";
	private static final String BTN_DELETEVOUCHER = "deletevoucher";


	/**
	 * For "createvoucher" it asks FPFormUtil for the periods this scheme can generate in. If the
	 * set is non-empty, it shows them as a list and cancels the operation; the period the user
	 * picks comes back in closedCallBack under "openedperiod-closecallback-asyc", where generation
	 * runs asynchronously. If the set is empty, the operation continues and afterDoOperation opens
	 * the progress form.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("createvoucher".equals(operate.getOperateKey())) {
			IFormView view = this.getView();
			String billFormId = view.getEntityId();
			// FPFormUtil takes an array of scheme keys; here it holds just this bill's primary
			// key.
			Object[] pkValues = { getModel().getDataEntity().getPkValue() };

			Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
			if (openedPeriods.size() > 0) {
				FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods,
						new CloseCallBack(this, "openedperiod-closecallback-asyc"));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		// The description text of each account row is rebuilt from its assgrpentry sub-rows,
		// because only the sub-rows are stored as the source of that text.
		DynamicObjectCollection coll = (DynamicObjectCollection) this.getModel().getEntryEntity("accountentry");
		for (final DynamicObject row : coll) {
			final DynamicObjectCollection assgrpEntry = row.getDynamicObjectCollection("assgrpentry");
			String desc = FPFormUtil.getDesc(assgrpEntry);
			row.set("assgrpdesc", desc);
		}
		// The org and book-type strings serve only as non-null checks before the ids are read
		// below.
		String org = model.getValue("org") == null ? null
				: ((DynamicObject) model.getValue("org")).toString();
		String bookstype = model.getValue("bookstype") == null ? null
				: ((DynamicObject) model.getValue("bookstype")).toString();
		if (org != null && bookstype != null) {
			long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
			long bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
			if (book != null) {
				final long accountTableId = book.getAccountTableId();
				// A book with no account table gets a message, and the method returns early, so
				// the department name and the avatar binding below are skipped for this load.
				if (accountTableId == 0) {
					this.getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善!",
							"AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
					return;
				}
			}
		}

		setDptName();
		final UserAvatarEdit image = this.getControl(KEY_USERAVATAR);
		image.setRefBasedataProp(KEY_CREATOR);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		e.setCheckDataChange(Boolean.FALSE);
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);

		// A click on the assist-dimension text opens the dimension editor in click(); the result
		// returns through closedCallBack with action "assgrpdesc".
		addClickListeners("assgrpdesc");

		BasedataEdit orgEdit = this.getControl("org");
		if (orgEdit != null) {
			orgEdit.addBeforeF7SelectListener(e -> {
				// Limits the org picker to accounting orgs the current user may view for this form
				// entity.
				QFilter filter = AccSysUtil.getAcctOrgFilter(this.getView().getEntityId(), false,
						PermissonType.VIEW);

				ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();
				filterParam.getQFilters().add(filter);
			});
		}

		addItemClickListeners(BTN_VIEWRATE);

		BasedataEdit loccurrency = this.getControl("loccurrency");
		// Keeps out of the picker every currency already chosen in any locentry row, including the
		// row being edited, so each local currency appears in at most one row. Example: if rows
		// hold currencies 1 and 2, the filter is id not in {1, 2}.
		loccurrency.addBeforeF7SelectListener(e -> {
			IDataModel model = this.getModel();
			int locentryrow  = model.getEntryRowCount("locentry");
			Set<Object> currencyPks = new HashSet<>();
			for(int i = 0;i < locentryrow;i++){
				DynamicObject currency = (DynamicObject) model.getValue("loccurrency",i);
				if (currency != null) {
					currencyPks.add(currency.getPkValue());
				}
			}
			QFilter filter = new QFilter("id", "not in", currencyPks);
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.getQFilters().add(filter);
		});

		BasedataEdit placcountid = this.getControl("placcountid");
		BasedataEdit lossaccount = this.getControl("lossaccount");
		// Both the P&L account and the loss account pickers list only accounts not flagged for
		// period-end adjustment, and only leaf accounts.
		placcountid.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.FALSE, Boolean.TRUE);
		});
		lossaccount.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.FALSE, Boolean.TRUE);
		});
		BasedataEdit accountid = this.getControl("accountid");
		// The designated-account picker lists only accounts flagged for period-end adjustment, at
		// any level of the account tree.
		accountid.addBeforeF7SelectListener(e -> {
			addAccountFilter(e, Boolean.TRUE,Boolean.FALSE);
		});
		BasedataEdit vouchertypeid = this.getControl("vouchertypeid");
		vouchertypeid.addBeforeF7SelectListener(e -> {
			// Unboxing to long assumes an org is already set; the picker is filtered to voucher
			// types visible to that org.
			long orgId = (long) this.getModel().getValue("org_id");
			List<QFilter> qFilters = new ArrayList<>();
			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype",
					orgId);
			qFilters.add(qFilter);
			ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		});

		BasedataEdit bookstype = this.getControl("bookstype");
		// After checkBookstype, the list shows only book types that have an account book for the
		// current org. Closing the picker also calls closedCallBack with action "changeBook",
		// which compares the pick with the cached old book id.
		bookstype.addBeforeF7SelectListener(e -> {
			checkBookstype(e);
			final ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
			Object orgId = getModel().getValue("org_id");
			DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
					new QFilter("org", "=", orgId).toArray());
			List<Object> booktypeIds = new ArrayList<>();
			for (DynamicObject b : books)
				booktypeIds.add(b.get("bookstype"));
			showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
			showParam.setCloseCallBack(new CloseCallBack(this, "changeBook"));
		});

		// The dimension value field delegates its picker filtering to
		// FlexBasedataBeforeF7SelectListener.
		BasedataEdit ass = this.getControl("value");
		ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());

	}

	/**
	 * Builds the account picker filter from the current period's account table of the selected
	 * book. First it ANDs an ischangecurrency condition ("1" or "0"), then an account-type
	 * condition chosen by adjusttype, and then it replaces any filters already on the list with
	 * the result of AccountUtils. Example: placcountid with adjusttype "2" gives ischangecurrency
	 * = 0, budget account types, leaf accounts only.
	 */
	private void addAccountFilter(BeforeF7SelectEvent e, Boolean isChangeCurrency, boolean onlyLeafAccount) {
		// A failed org or book check has already cancelled the event, so no filter is built.
		if (!this.checkBookstype(e))
			return;

		long orgId = (long) this.getModel().getValue("org_id");
		long bookstype = (long) this.getModel().getValue("bookstype_id");
		// Throws a business exception when no book type is chosen, which stops the picker before
		// the book lookup.
		checkBook(bookstype);
		final AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
		// The account table is taken for the book's current period, so accounts are offered from
		// the table in force now.
		long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
		QFilter customeFilter;
		String fieldChangeCurrency = "ischangecurrency";
		
		if(isChangeCurrency) {
			customeFilter = new QFilter(fieldChangeCurrency, "=", "1");
		}else{
			customeFilter = new QFilter(fieldChangeCurrency, "=", "0");
		}
		String source = ((BasedataEdit) e.getSource()).getKey(); 
		String lossAcc = (String) this.getModel().getValue("adjusttype");
		// All three account pickers reach this branch, so each of them also gets the
		// financial-versus-budget type condition.
		if (source.equals("accountid") || source.equals("placcountid")
				|| source.equals("lossaccount")){
			setFinancialOrBudgeFilter(customeFilter,lossAcc);
		}
		QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(), onlyLeafAccount, customeFilter);
		ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
		ListFilterParameter filterParam = showParam.getListFilterParameter();
		filterParam.setQFilters(accountFilter.toList());
	}

	/**
	 * A zero book-type id means none has been chosen; the exception message asks the user to pick
	 * one first.
	 */
	private void checkBook(long bookstype) {
		if (bookstype == 0L)
			throw new KDBizException(ResManager.loadKDString("账簿类型为空，请先选择账簿类型","TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
	}

	/**
	 * Returns false and cancels the picker when no org is set, with a tip. It also returns false
	 * when getAllBookByOrg reports no book (book type 0), in which case that method shows its own
	 * tip. A non-business-unit org is looked up as id 0.
	 */
	private boolean checkBookstype(final BeforeF7SelectEvent e) {
		final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("核算组织为空，请选择核算组织。",
					"AdjustExchangeRateEdit_1", "fi-gl-formplugin", new Object[0]));
			return false;
		}
		long orgId = 0L;
		long curOrgId = org.getLong("id");
		if ((org != null) && AccSysUtil.isBizUnit(curOrgId)) {
			orgId = curOrgId;
		}
		HashMap<String, Object> booktype = this.getAllBookByOrg(orgId);
		// The "bookstype" entry may be an Integer 0 or a Long id, so it is compared through its
		// string form.
		if (Long.parseLong(booktype.get("bookstype").toString()) == 0) {
			e.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	 * Chooses the account-type set from adjusttype: "1" selects financial account types, and any
	 * other value, including null, selects budget types. This matches the "1"/"2" values written
	 * by setAdjustType.
	 */
	private void setFinancialOrBudgeFilter(QFilter qFilter,String acc){
		if ("1".equals(acc)) {
			qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.FINANCIAL_ACCOUNT));
		} else {
			qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.BUDGET_ACCOUNT));
		}
	}
	
	@Override
	public void itemClick(final ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		// The view-rate button opens an external exchange-rate quotation page in the browser.
		if (BTN_VIEWRATE.equals(key)) {
			String whpjUrl = "http://www.boc.cn/sourcedb/whpj/";
			this.getView().openUrl(whpjUrl);
		}
	}

	@Override
	public void afterCopyData(final EventObject e) {
		// A copy is an unsaved bill, so the voucher buttons stay hidden until its first successful
		// save.
		this.getView().setVisible(Boolean.FALSE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		// Defaults are set in this order: description, voucher date type, department, then org and
		// book through setDefaultVouchertype. The permission check below needs the org already
		// chosen.
		this.getView().setVisible(Boolean.FALSE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);
		this.getModel().setValue("voucherdesc",
				ResManager.loadKDString("期末调汇", "AdjustExchangeRateEdit_3", "fi-gl-formplugin", new Object[0]));
		this.getModel().setValue("voucherdatetype", "1");
		setDptName();
		setDefaultVouchertype();
		long orgId = (long) this.getModel().getValue("org_id");
		List<Long> orgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
		// With no viewable accounting orgs, both panels are disabled. If orgs exist but the
		// default org is not among them, the org is cleared so the user has to pick one.
		if (orgIds == null || orgIds.isEmpty()) {
			this.getView().setEnable(Boolean.FALSE, "titlepanelflex","contentpanelflex");
		} else if (!orgIds.contains(orgId)) {
			this.getModel().setValue("org", null);
		}

		// Applies the enable and visibility rules of the current adjust style to the new bill.
		adjustStyle();
		setVisibleWhileAdjustRateByAssignedDate();
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// The like count and thumb icon are refreshed for the bill creator each time data is
		// bound.
		setDefaultHeart();
		IDataModel model = this.getModel();
		final DynamicObject book = (DynamicObject) this.getModel().getValue("bookstype");
		if (book != null) {
			String bookId = book.getString("id");
			// The bound book id is kept as "oldBookId", so the "changeBook" callback asks for
			// confirmation only when a different book is picked.
			this.getPageCache().put("oldBookId", bookId);
		}

		setPlAccountTitle((Boolean) this.getModel().getValue("bypl"));
		setVisibleWhileAdjustRateByAssignedDate();
		checkAdjustStyle();
		if (this.getModel().getValue("adjusttype") == null){
			// An empty adjusttype is derived from the type of the P&L account; this call expects
			// placcountid to be set.
			setAdjustType();
		}
		// String.valueOf followed by parseLong turns the stored ids into long values whether they
		// come back as Long or as another type.
		setAdjustTypeVisible(Long.parseLong(String.valueOf(model.getValue("org_id"))), Long.parseLong(String.valueOf(model.getValue("bookstype_id"))));
	}

	/**
	 * The adjust-type field is shown only for a budget book and stays hidden when no book matches
	 * the org and book type.
	 */
	private void setAdjustTypeVisible(long orgId, long booksTypeId) {
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
		if (accountBookInfo == null){
			getView().setVisible(false, "adjusttype");
			return;
		}
		getView().setVisible(accountBookInfo.isBudget(),"adjusttype");
	}

	/**
	 * Looks up the account type of the P&L account and stores "2" for a budget type and "1" for
	 * any other type, the same codes that setFinancialOrBudgeFilter reads.
	 */
	private void setAdjustType() {
		IDataModel model = this.getModel();
		Long value = ((DynamicObject) model.getValue("placcountid")).getLong("id");
		DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview"
				, "accounttype.accounttype", new QFilter("id", "=", value).toArray());
		String accType = dyn.getString("accounttype.accounttype");
		if (AccountType.isBudGetType(accType)) {
			model.setValue("adjusttype","2");
		} else {
			model.setValue("adjusttype","1");
		}
		
	}

	/**
	 * Sets the enable state for an already saved bill. With style "2" (per-currency rate), the
	 * currency fields are disabled only when the currency group is also "2"; with any other style
	 * they are enabled. The rate column is shown only for style "2". Example: style "2" with group
	 * "1" leaves the enable state as it is and shows the rate column.
	 */
	private void checkAdjustStyle() {
		final IDataModel model = this.getModel();
		final IFormView view = this.getView();
		String selVal = (String) model.getValue("adjuststyle");
		String isSetCurrencyGroup = (String) model.getValue("setcuruencygroup");
		boolean flag = "2".equals(selVal);
		if(flag && "2".equals(isSetCurrencyGroup) || !flag) {
			view.setEnable(!flag, "allcuruency","setcuruencygroup");
		}
		view.setVisible(flag, "rate");
	}

	/**
	 * Fills the loss account with the given account only when it is empty or zero, so a value the
	 * user entered is kept.
	 */
	private void setLossAccount(final Long accountId) {
		final IDataModel model = this.getModel();
		final Long lossAccountId = (Long) model.getValue("lossaccount_id");
		if ((lossAccountId == null) || lossAccountId.equals(0L)) {
			model.setValue("lossaccount", accountId);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A callback that returns no data (for example a cancelled dialog) is ignored for every
		// action.
		if (returnData == null)
			return;
		// Takes the first selected book type and stores it as "newBookId". The confirm dialog,
		// whose answer goes to confirmCallBack, opens only when this id differs from the cached
		// old id; picking the same book does nothing.
		if ("changeBook".equals(actionId)) {
			final String oldId = this.getPageCache().get("oldBookId");
			final ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if (rows.size() == 0)
				return;
			final long newId = (Long) rows.get(0).getPrimaryKeyValue();

			getPageCache().put("newBookId", newId + "");
			if (!(newId + "").equals(oldId)) {
				// 弹出确认框
				this.getView().showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？",
						"AdjustExchangeRateEdit_4", "fi-gl-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
			}
		} else if ("assgrpdesc".equals(actionId)) {
			// The assist-dimension editor returns the row index, the sub-rows serialized to Base64
			// under "json", and a display text under "express".
			final Map<String, Object> returnParams = (Map<String, Object>) returnData;
			final Object rowIndexObj = returnParams.get("index");
			if (rowIndexObj == null) {
				return;
			}
			final int rowIndex = Integer.parseInt(rowIndexObj.toString());
			Object jsonVal = returnParams.get("json");
			if (StringUtils.isNotBlank(jsonVal)) {
				final DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils
						.deSerializeFromBase64(jsonVal.toString());
				final DynamicObject rowEntity = (DynamicObject) this.getModel()
						.getEntryRowEntity("accountentry", rowIndex);
				String express = (String) returnParams.get("express");
				if (StringUtils.isNotBlank(express)) {
					// The display text is cut to its first 50 characters; for example, a
					// 60-character text keeps characters 0 to 49.
					express = express.length() <= 50 ? express : express.substring(0, 50);
					rowEntity.set("assgrpdesc", express);
				}
				// The sub-rows are replaced only when "json" is non-blank; otherwise the row keeps
				// its dimensions.
				this.setSubEntryData(rowEntity, returnDyns);
				this.getView().updateView("accountentry");
			}
		} else if ("openedperiod-closecallback-asyc".equals(actionId)) {
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
				Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
				final Object[] schemePkValues = { getModel().getDataEntity().getPkValue() };
				// The first selected period is used, or 0 when none was selected, and voucher
				// generation for this scheme then runs asynchronously.
				Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
				FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this, schemePkValues, openedPeriod);
			}
		} else if ("createvoucher".equals(actionId)) {
			// The progress form returns string values: "success", "message", and on success the
			// generated vouchers under "FinalProcessingVouchers".
			Map<String, String> data = (Map<String, String>) returnData;
			Boolean success = Boolean.valueOf(data.get("success"));
			String message = data.get("message");
			if (success.booleanValue()) {
				this.getView().showSuccessNotification(message);
				OperateOption operateOption = OperateOption.create();
				String finalProcessingVouchers = data.get("FinalProcessingVouchers");
				operateOption.setVariableValue("FinalProcessingVouchers", finalProcessingVouchers);
				FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), operateOption);
			}else{
				if (StringUtils.isEmpty(message)) return;
				// On failure the message is deserialized; an OperationResult is shown in full, a
				// plain String is shown as an error, and any other type is not displayed.
				final Object object = GLUtil.fromSerializedString(message);
				if(object instanceof OperationResult){
					final OperationResult operationResult = (OperationResult)object;
					this.getView().showOperationResult(operationResult);
				}else if(object instanceof String){
					final String errorMsg = (String) object;
					this.getView().showErrorNotification(errorMsg);
				}					
			}
		}
	}

	/**
	 * Replaces all assgrpentry sub-rows with the returned ones. For value type "3" the text value
	 * is copied; for any other type, each referenced base-data id is copied into a fresh
	 * multi-value collection.
	 */
	private void setSubEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
		DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("assgrpentry");
		// The collection is cleared first, so dimensions removed in the editor do not survive.
		subEntries.clear();
		for (DynamicObject returnRow : returnDyns) {
			DynamicObject newRow = subEntries.addNew();
			newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
			String valuetype = returnRow.getString("fieldname.valuetype");
			if ("3".equals(valuetype)) {
				newRow.set("txtval", returnRow.getString("txtval"));
			} else {
				DynamicObjectCollection newBaseDataVals = newRow
						.getDynamicObjectCollection("value");
				newBaseDataVals.clear();
				DynamicObjectCollection baseDataVals = returnRow
						.getDynamicObjectCollection("value");
				if (baseDataVals != null && !baseDataVals.isEmpty()) {
					for (DynamicObject baseDataVal : baseDataVals) {
						DynamicObject newBaseDataVal = newBaseDataVals.addNew();
						newBaseDataVal.set("fbasedataid_id",
								baseDataVal.getLong("fbasedataid_id"));
					}
				}
				// The rebuilt collection is written back to "value" after it has been filled.
				newRow.set("value", newBaseDataVals);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);

		// Only a Yes answer switches the book. The "exchangeBook" flag is set before the switch,
		// so setDefaultVouchertype keeps the org instead of loading book defaults again, and that
		// method then removes the flag.
		if (e.getResult() == MessageBoxResult.Yes) {
			IFormView formView = (IFormView) e.getSource();
			// Both confirm paths, the picker callback and propertyChanged, store "newBookId"
			// before opening the dialog, so the value read here is the book just chosen.
			String bookid = this.getPageCache().get("newBookId");
			this.getPageCache().put("exchangeBook", "true");
			PeriodEndingSolveUtil.exchangeBook(formView, bookid, "bookstype");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The thumb image records a like, and the assist-dimension text opens the dimension
		// editor.
		if ("thumbimg".equals(key)) {
			doFabulous();
		} else if ("assgrpdesc".equals(key)) {
			showAssgrpEdit();
		}
	}

	/**
	 * Opens the dimension editor only for the current account row when its account uses assist
	 * dimensions; with no current row, no row entity, no account, or a non-assist account, nothing
	 * happens.
	 */
	private void showAssgrpEdit() {
		final IDataModel model = this.getModel();
		final int rowIndex = model.getEntryCurrentRowIndex("accountentry");
		if (rowIndex < 0) {
			return;
		}

		final DynamicObject entryRowEntity = (DynamicObject) model.getEntryRowEntity("accountentry", rowIndex);
		if (entryRowEntity == null) {
			return;
		}
		final DynamicObject accountDyn = (DynamicObject) entryRowEntity.getDynamicObject("accountid");
		if ((accountDyn != null) && accountDyn.getBoolean("isassist")) {
			String jsonVal = null;
			final DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection("assgrpentry");
			if ((assgrpEntryVals != null) && !assgrpEntryVals.isEmpty()) {
				// Existing sub-rows are sent as Base64, so the editor opens with the current
				// dimensions.
				jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
			}
			Map<String, Object> customParams = new HashMap<>(16);
			if (StringUtils.isNotBlank(jsonVal)) {
				customParams.put("json", jsonVal);
			}
			// The row index travels with the dialog and comes back to closedCallBack, which uses
			// it to find the row to update.
			customParams.put("index", rowIndex);
			Object orgId = model.getValue("org_id");
			Object bookstypeId = model.getValue("bookstype_id");
			customParams.put("orgId", orgId);
			customParams.put("accountId", accountDyn.getPkValue());
			customParams.put("donotquery", true);
			customParams.put("bookstypeId", bookstypeId);
			FPFormUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Each branch acts only when its operation succeeded; the base handler runs after the
		// form-specific handling.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("glcreatevoucher".equalsIgnoreCase(operateKey)
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			FPFormUtil.queryVcouherAfterDoGenVchOp(this.getView(), afterDoOperationEventArgs);
		} else if("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			this.getView().setVisible(Boolean.TRUE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);
        }else if("queryvoucher".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
        	FPFormUtil.queryVcouher(this.getView());
        }else if("createvoucher".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
        	// Opens the voucher progress form as a modal with this bill's id. Closing it calls
        	// closedCallBack with the operation key "createvoucher" as the action id.
        	FormShowParameter parame = new FormShowParameter();
        	parame.setFormId("gl_createvoucherprogress");
        	parame.getOpenStyle().setShowType(ShowType.Modal);
        	parame.setCustomParam("selectIds", new Long[]{this.getModel().getDataEntity().getLong("id")});
        	parame.setCustomParam("fp_entity", getView().getEntityId());
        	parame.setCloseCallBack(new CloseCallBack(this, operateKey));
        	getView().showForm(parame);
        }
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Records a like for the bill creator when GLFabulousOperation allows it, then refreshes the
	 * count and icon. It expects the creator to be set.
	 */
	public void doFabulous() {
		Long creator = ((DynamicObject) this.getModel().getValue(KEY_CREATOR)).getLong("id");
		if (GLFabulousOperation.isCanThumbUp(creator, "gl_adjustexchangerate")) {
			GLFabulousOperation.createFabulous(creator, "gl_adjustexchangerate");
			setDefaultHeart();
		}
	}

	/**
	 * Shows the creator's like count, or 0 when the creator id is 0. It then sets the thumb icon
	 * URL depending on the isThumbUp result for this form.
	 */
	public void setDefaultHeart() {
		Long creator = ((DynamicObject) this.getModel().getValue(KEY_CREATOR)).getLong("id");
		Label heart = this.getControl("heart");
		if (creator != 0) {
			int heartQu = GLFabulousOperation.getFabulousOne(creator, null, false, true);
			heart.setText(String.valueOf(heartQu));
		} else {
			heart.setText(String.valueOf(0));
		}
		if (!GLFabulousOperation.isThumbUp(creator, "gl_adjustexchangerate")) {
			Image thumbImg = this.getControl("thumbimg");
			thumbImg.setUrl("/icons/pc/state/praised.png");
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final IDataModel model = this.getModel();
		final String key = e.getProperty().getName();

		String org = null;
		String bookstype = null;
		long orgId = 0;
		long bookstypeId = 0;
		// Only the first entry of the change set is read, and its row index is used for the
		// entry-level branches below.
		ChangeData changeData = e.getChangeSet()[0];
		final int rowIndex = changeData.getRowIndex();

		// Clearing the dimension text also deletes the assgrpentry sub-rows, so text and
		// dimensions stay in step.
		if (key.equals("assgrpdesc") && changeData.getNewValue().equals("")) {
			this.getModel().deleteEntryData("assgrpentry");
		}
		if (key.equals("org")) {
			org = model.getValue("org") == null ? null
					: ((DynamicObject) model.getValue("org")).toString();
		} else {
			org = model.getValue("org") == null ? null
					: ((DynamicObject) model.getValue("org")).toString();
		}

		if (key.equals("bookstype")) {
			// A book type set to null returns at once, so none of the key-specific branches run
			// for that change.
			if (null == model.getValue("bookstype"))
				return;
			bookstype = ((DynamicObject) model.getValue("bookstype")).toString();
		} else {
			bookstype = model.getValue("bookstype") == null ? null
					: ((DynamicObject) model.getValue("bookstype")).toString();
		}

		if (org != null && bookstype != null) {
			orgId = ((DynamicObject) model.getValue("org")).getLong("id");
			bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");
			final AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
			if (book != null) {
				final long accountTableId = book.getAccountTableId();
				// With no account table on the book, a message is shown and the method returns,
				// which also skips the field branches further down.
				if (accountTableId == 0) {
					this.getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善!",
							"AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
					return;
				}
				if ("bookstype".equals(key)) {
					// A book change updates the adjust-type visibility and resets the type to "1",
					// then asks for confirmation before the switch is applied in confirmCallBack.
					setAdjustTypeVisible(orgId, bookstypeId);
					getModel().setValue("adjusttype", "1");
					if (changeData.getNewValue() != null) {
						getPageCache().put("newBookId", ((DynamicObject) changeData.getNewValue()).getPkValue() + "");
						this.getView().showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？",
								"AdjustExchangeRateEdit_4", "fi-gl-formplugin", new Object[0]),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
					}
				}
			}
		}

		// Switching between all accounts and designated accounts empties the account entry, and
		// switching the currency scope empties the currency entry.
		if (key.equals("setaccountgroup")) {
			clearAccountEntry();
		} else if (key.equals("setcuruencygroup")) {
			clearCuruencyEntry();
		} else if ("adjuststyle".equals(key)) {
			adjustStyle();
			setVisibleWhileAdjustRateByAssignedDate();
		} else if ("loccurrency".equals(key)) {
			// A chosen currency gets its rate filled automatically only under style "2", the only
			// style in which the rate column is shown.
			if ("2".equals(model.getValue("adjuststyle"))) {
				this.fillRate(rowIndex);
			}
		} else if ("rate".equals(key)) {
			// A typed rate is rounded half-up to the row's rate precision; for example, with
			// precision 4, 6.123456 becomes 6.1235.
			final Object newValue = changeData.getNewValue();
			if (newValue instanceof BigDecimal) {
				BigDecimal newDecimalVal = (BigDecimal) newValue;
				this.setScale(rowIndex, newDecimalVal, model);
			}
		} else if ("bypl".equals(key)) {
			Boolean newValue = (Boolean) changeData.getNewValue();
			// When the flag is on, the loss account copies the P&L account; when it is off, the
			// loss account is cleared, and the captions and the mandatory mark change to match.
			this.setPlAccountTitle(newValue);
			model.setValue("lossaccount", newValue ? model.getValue("placcountid") : null);
		} else if ("accountid".equals(key)) {
			// A new designated account makes the row's old dimensions invalid, so they are
			// cleared.
			this.clearAssgrp(changeData.getRowIndex());
		}else if("adjusttype".equals(key)) {
			String newValue = (String) changeData.getNewValue();
			// Accounts are cleared only when a non-blank type is replaced by a non-empty type, so
			// the first defaulting of adjusttype does not wipe them.
			if (StringUtils.isNotBlank((Object) changeData.getOldValue()) && StringUtils.isNotEmpty(newValue)) {
				clearAccount();
			}
		}
	}

	/**
	 * The account type filters depend on adjusttype, so a type change empties the designated
	 * accounts and both the P&L and loss accounts.
	 */
	private void clearAccount() {
		IDataModel model = getModel();
		clearAccountEntry();
		model.setValue("placcountid",null);
		model.setValue("lossaccount",null);
	}

	private void setVisibleWhileAdjustRateByAssignedDate() {
		// 指定日期汇率调汇。
		String adjustRateByAssignedDate = "3";
		boolean visible = false;
		final IFormView v = this.getView();
		final IDataModel m = this.getModel();
		visible = m.getValue("adjuststyle").equals(adjustRateByAssignedDate) ? true : visible;
		v.setVisible(visible, "asigneddateratepanel");
	}

	/**
	 * A negative index means the change was not on an entry row, so nothing is cleared. Otherwise
	 * both the text and the sub-rows are cleared.
	 */
	private void clearAssgrp(final int rowIndex) {
		if (rowIndex < 0) {
			return;
		}
		final IDataModel model = this.getModel();
		model.setValue("assgrpdesc", "", rowIndex);
		model.getEntryRowEntity("accountentry", rowIndex)
				.getDynamicObjectCollection("assgrpentry").clear();
	}

	/**
	 * Makes the loss account mandatory exactly when the flag is true, and relabels the account and
	 * dimension captions as gain or as P&L. The flag is unboxed, so it must not be null.
	 */
	private void setPlAccountTitle(final Boolean newValue) {
		final BasedataEdit lossAccountEdit = (BasedataEdit) this.getControl("lossaccount");
		lossAccountEdit.setMustInput(newValue);
		final BasedataEdit plAccountEdit = this.getControl("placcountid");
		final FlexEdit assgrpEdit = this.getControl("assgrp");
		if (newValue) {
			plAccountEdit.setCaption(
					new LocaleString(ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateEdit_5", "fi-gl-formplugin",new Object[0])));
			assgrpEdit.setCaption(new LocaleString(
					ResManager.loadKDString("收益科目核算维度", "AdjustExchangeRateEdit_6", "fi-gl-formplugin", new Object[0])));
		} else {
			plAccountEdit.setCaption(
					new LocaleString(ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateEdit_7", "fi-gl-formplugin",new Object[0])));
			assgrpEdit.setCaption(new LocaleString(ResManager.loadKDString("损益科目核算维度", "AdjustExchangeRateEdit_8",
					"fi-gl-formplugin", new Object[0])));
		}
	}

	/**
	 * Fetches the rate from the row currency to the book's base currency in the book's rate table,
	 * on the end date of the book's current period. It needs an org, a book type, a matching book
	 * and the period record; if any is missing, nothing changes.
	 */
	private void fillRate(final int rowIndex) {
		if (rowIndex >= 0) {
			final IDataModel model = this.getModel();
			long orgId = model.getValue("org") == null ? 0
					: ((Long) model.getValue("org_id")).longValue();
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: ((Long) model.getValue("bookstype_id")).longValue();
			if (orgId != 0 && bookTypeId != 0) {
				final AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (accountBookInfo != null) {
					final long currencyId = (Long) model.getValue("loccurrency_id", rowIndex);
					DynamicObject curPeriodDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(
							"bd_period",
							new QFilter("id", "=", accountBookInfo.getCurPeriodId())
									.toArray());
					if (curPeriodDyn != null) {
						BigDecimal exchangeRate = GLUtil.getExchangeRate(accountBookInfo.getExrateTableId(), currencyId,
								accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
						model.setValue("rate", exchangeRate, rowIndex);
						// The scale of the fetched rate is cached per row for setScale. A null
						// rate caches "8".
						String scale = exchangeRate == null ? "8" : String.valueOf(exchangeRate.scale());
						getPageCache().put("rate-scale-" + rowIndex, scale);
					}
				}
			}
		}
	}

	/**
	 * Rounds the entered rate half-up to the row's precision and writes it back; a negative row
	 * index is ignored.
	 */
	private void setScale(final int rowIndex, final BigDecimal newDecimalVal, final IDataModel model) {
		if (rowIndex > -1) {
			final int scaleIntVal = this.getScaleFromCache(rowIndex);
			final BigDecimal newValScale = newDecimalVal.setScale(scaleIntVal, RoundingMode.HALF_UP);
			model.setValue("rate", newValScale, rowIndex);
		}
	}

	/**
	 * Returns the cached precision for the row. Otherwise it computes the precision from the
	 * book's rate table for the row currency and the period end date and caches it. It falls back
	 * to 8 without caching when the org, book type, book or period is missing.
	 */
	private int getScaleFromCache(final int rowIndex) {
		final IPageCache cache = this.getPageCache();
		final String scale = cache.get("rate-scale-" + rowIndex);
		if (StringUtils.isNotBlank(scale)) {
			return Integer.parseInt(scale);
		} else {
			final IDataModel model = this.getModel();
			long orgId = model.getValue("org") == null ? 0
					: ((Long) model.getValue("org_id")).longValue();
			long bookTypeId = model.getValue("bookstype") == null ? 0
					: ((Long) model.getValue("bookstype_id")).longValue();
			if (orgId == 0 || bookTypeId == 0) return 8;
			
			final AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if(accountBookInfo == null) return 8;
			final long currencyId = (Long) model.getValue("loccurrency_id", rowIndex);
			DynamicObject curPeriodDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("bd_period",
					new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
			if(curPeriodDyn == null) return 8;
			
			final int scaleIntVal = GLUtil.getRatePrecision(accountBookInfo.getExrateTableId(), currencyId,
					accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
			cache.put("rate-scale-" + rowIndex, String.valueOf(scaleIntVal));
			return scaleIntVal;
		}
	}

	/**
	 * Unlike checkAdjustStyle, this method always sets the enable state, and under style "2" it
	 * also forces the currency group to "2", so per-currency rates are entered for designated
	 * currencies.
	 */
	private void adjustStyle() {
		final IDataModel model = this.getModel();
		final IFormView view = this.getView();
		final String selVal = (String) model.getValue("adjuststyle");
		final boolean flag = "2".equals(selVal);

		view.setEnable(!flag, "allcuruency", "setcuruencygroup");
		view.setVisible(flag, "rate");
		if(flag) model.setValue("setcuruencygroup", "2");
	}

	private void clearAccountEntry() {
		// The delete is skipped when the entry is already empty.
		if (this.getModel().getEntryRowCount("accountentry") == 0)
			return;
		this.getModel().deleteEntryData("accountentry");
	}

	private void clearCuruencyEntry() {
		if (this.getModel().getEntryRowCount("locentry") == 0)
			return;
		this.getModel().deleteEntryData("locentry");
	}

	/**
	 * Reads the creator's department rows from the user record and stores one department. A
	 * non-part-time row gives its department, a part-time row gives 0, and the row read last sets
	 * the result. Example: a main job in department 100 followed by a part-time job gives 0.
	 */
	private void setDptName() {
		final DynamicObject creator = (DynamicObject) this.getModel().getValue(KEY_CREATOR);
		if (creator != null) {
			final Long creatorId = creator.getLong("id");
			String selectField = "id,entryentity.dpt,entryentity.ispartjob,name";
			QFilter idFilter = new QFilter("id", "=", creatorId);
			HashMap<String, Long> userDpt = new HashMap<>();
			DynamicObjectCollection collection = QueryServiceHelper.query(
					"gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField,
					new QFilter[] { idFilter }, "");
			if (collection.size() == 0)
				return;
			for (DynamicObject userObj : collection) {
				final boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
				Long dpt = 0L;
				if (!ispartjob) {
					dpt = (Long) userObj.get("entryentity.dpt");
					userDpt.put("dpt", dpt);
				} else {
					userDpt.put("dpt", dpt);
				}
			}
			this.getModel().setValue("dptnames", userDpt.get("dpt"));
		}
	}

	/**
	 * Takes the current org if it is a business unit, otherwise the default accounting org the
	 * user may create bills in. Without the "exchangeBook" flag it fills book type, multi-book
	 * flag, voucher type and rate table from the chosen book. With the flag it restores the
	 * context org, marks the bill multi-book and removes the flag, so the flag affects a single
	 * pass.
	 */
	private void setDefaultVouchertype() {
		IDataModel model = this.getModel();
		long orgId;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
		} else {
			orgId = org.getLong("id");
			if (!AccSysUtil.isBizUnit(orgId)) {
				orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
			}
		}
		model.setValue("org", orgId);

		String exchangeBook = this.getPageCache().get("exchangeBook");
		if (exchangeBook == null) {
			HashMap<String, Object> booktype = this.getAllBookByOrg(orgId);
			model.setValue("bookstype", booktype.get("bookstype"));
			model.setValue("ismultiplebook", booktype.get("ismultiplebook"));
			model.setValue("vouchertypeid", booktype.get("vouchertype"));
			model.setValue("exratetable", booktype.get("exratetable"));
		} else {
			DynamicObject curOrg = (DynamicObject) this.getModel().getContextVariable("org");
			model.setValue("org", curOrg);
			model.setValue("ismultiplebook", "1");
			this.getPageCache().remove("exchangeBook");

		}
	}

	/**
	 * Returns book defaults for the org. With no book, it shows a tip and returns book type 0 and
	 * single-book. Otherwise it prefers the book whose type matches the "bookstype" custom
	 * parameter and falls back to the first book. Example: books A (type 5) and B (type 7) with
	 * parameter 7 give B; with parameter 9 they give A.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getAllBookByOrg(final Long orgId) {
		HashMap<String, Object> bookInfoMap = new HashMap<>();
		List<Long> bookIdLIst = AccSysUtil.getAllBookFromAccSys(orgId);

		if (bookIdLIst.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("该核算体系下没有账簿，请添加账簿后重试。",
					"AdjustExchangeRateEdit_2", "fi-gl-formplugin", new Object[0]));
			bookInfoMap.put("bookstype", 0);
			bookInfoMap.put("ismultiplebook", "0");
		} else {
			// More than one book for the org marks the bill as multi-book ("1").
			bookInfoMap.put("ismultiplebook", bookIdLIst.size() > 1 ? "1" : "0");
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object booktypeId = customParams.get("bookstype");
			Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdLIst.toArray(),
					"gl_accountbook");
			DynamicObject mainBook = null;
			if (booktypeId != null) {
				for (Long id : bookIdLIst) {
					long btypeid = ((DynamicObject) books.get(id)).getLong("bookstype_id");
					if (btypeid == Long.parseLong(booktypeId.toString())) {
						mainBook = (DynamicObject) books.get(id);
						break;
					}
				}
				if (mainBook == null)
					mainBook = books.get(bookIdLIst.get(0));
			} else {
				mainBook = books.get(bookIdLIst.get(0));
			}
			bookInfoMap.put("bookstype", mainBook.getLong("bookstype.id"));
			// A voucher type is added only when the book has a default voucher type, so callers
			// may read null for it.
			if (mainBook.getDynamicObject("defaultvouchertype") != null) {
				bookInfoMap.put("vouchertype", mainBook.getLong("defaultvouchertype.id"));
			}
			long exrateTableId = mainBook.getLong("exratetable.id");
			bookInfoMap.put("exratetable", exrateTableId);
		}

		return bookInfoMap;
	}

	/**
	 * Before import, it replaces the imported account numbers with ids, writing them into the
	 * source maps. The P&L account is required. The loss account is optional, but when the flag is
	 * on its financial or budget type must match the P&L account.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> data = e.getSourceData();
		if (data != null) {
			Boolean bypl = data.get("bypl") == null ? Boolean.FALSE : (Boolean) data.get("bypl");
			long orgId = ValidateUtils.checkLegalOrg((String) ((Map<String, Object>) data.get("org")).get("number"));
			long bookTypeId = getBookTypeIdByNumber((String) ((Map<String, Object>) data.get("bookstype")).get("number"));
			Map<String, Object> plAccount = (Map<String, Object>) data.get("placcountid");
			String placcountid = plAccount.get("number") == null
					? ""
					: (String) plAccount.get("number");

			// A P&L account number that does not resolve stops the import with an error that names
			// the number.
			DynamicObject plAccountDyn = getAccount(orgId, bookTypeId, placcountid);
			if (plAccountDyn == null) {
				throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的汇兑损益(收益)科目没有可用会计科目。", placcountid),
						"AdjustExchangeRateEdit_9", "fi-gl-formplugin", new Object[0]));
			} else {
				plAccount.put("id", plAccountDyn.getLong("id"));
			}
			boolean plIsBudget = AccountType.isBudGetType(plAccountDyn.getString("accounttype.accounttype"));
			Map<String, Object> lossAccount = (Map<String, Object>) data.get("lossaccount");
			DynamicObject lossAccountDyn = null;
			if (lossAccount != null) {
				String lossAccountId = lossAccount.get("number") == null
						? ""
						: (String) lossAccount.get("number");
				lossAccountDyn = getAccount(orgId, bookTypeId, lossAccountId );
				if (lossAccountDyn == null) {
					throw new KDBizException(
							ResManager.loadKDString(String.format("编码为：%1$s的汇兑损失科目没有可用会计科目。", lossAccountId),
									"AdjustExchangeRateEdit_10", "fi-gl-formplugin", new Object[0]));
				} else {
					lossAccount.put("id", lossAccountDyn.getLong("id"));
				}
				if (bypl && (plIsBudget != AccountType.isBudGetType(lossAccountDyn.getString("accounttype.accounttype")))) {
					throw new KDBizException(ResManager.loadKDString(
							String.format("汇兑损失科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。", lossAccountId, placcountid),
							"AdjustExchangeRateEdit_11", "fi-gl-formplugin", new Object[0]));
				}
			}
			// For designated-account mode ("2"), every row must name an account. Each account that
			// resolves must match the P&L account's type and be flagged for period-end adjustment.
			// In any other mode the imported account rows are discarded.
			String isSetAccount = (String) data.get("setaccountgroup");
			List<Object> accountEntryList = (List<Object>) data.getOrDefault("accountentry", new ArrayList<>());
			if ("2".equals(isSetAccount)) {
				if (accountEntryList != null && accountEntryList.size() > 0) {
					accountEntryList.forEach(accountEntry -> {
						Map<String, Object> designatedAcc = (Map<String, Object>) ((Map<String, Object>) accountEntry)
								.get("accountid");
						if (designatedAcc == null)
							throw new KDBizException(
									String.format(ResManager.loadKDString("指定科目调汇时，必须录入指定科目。","AdjustExchangeRateEdit_13", "fi-gl-formplugin", new Object[0])));
						String accountNumber = (String) designatedAcc.get("number");
						DynamicObject accountDyn = getAccount(orgId, bookTypeId, accountNumber);
						// A number that does not resolve to an account is left without an id and
						// raises no error here.
						if (accountDyn != null) {
							designatedAcc.put("id", accountDyn.getLong("id"));
							if (plIsBudget != AccountType.isBudGetType(accountDyn.getString("accounttype.accounttype"))) {
								throw new KDBizException(String.format(ResManager.loadKDString(
										"指定科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。",
										"AdjustExchangeRateEdit_12", "fi-gl-formplugin", new Object[0]), accountNumber, placcountid));
							}
							if (!accountDyn.getBoolean("ischangecurrency"))
								throw new KDBizException(String.format(ResManager.loadKDString("指定科目%1$s未勾选期末调汇。",
										"AdjustExchangeRateEdit_12", "fi-gl-formplugin", new Object[0]), accountNumber));									
						}
					});
				}
			} else {
				accountEntryList.clear();
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		DynamicObjectCollection acctSetupEntries = this.getModel().getEntryEntity("accountentry");
		// After import, the multi-book flag is recomputed from the org's books, and each account
		// row's dimension setup is built from its imported data.
		String isMultipleBook = AccSysUtil.getAllBookFromAccSys((long) this.getModel().getValue("org_id")).size() > 1? "1": "0";
		this.getModel().setValue("ismultiplebook", isMultipleBook);
		parseAssistSetup(acctSetupEntries);
	}

	private void parseAssistSetup(DynamicObjectCollection acctSetupEntries) {
		acctSetupEntries.forEach((entry) -> FPFormUtil.createAssistSetupAfterImport(entry));

	}
	/**
	 * Returns the book-type id for the number, or null when no book type has that number.
	 */
	private Long getBookTypeIdByNumber(String bookTypeNumber) {
		QFilter orgFilter = new QFilter("number", "=", bookTypeNumber);
		DynamicObject accountBooksType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
				new QFilter[]{orgFilter});
		return accountBooksType == null ? null : accountBooksType.getLong("id");
	}

	/**
	 * Finds the account with the given number in the book's account table, within the org's
	 * base-data scope. It returns id, account type and the adjustment flag, or null when none
	 * matches. It uses the book's account table and not the current-period table used by the
	 * pickers.
	 */
	private DynamicObject getAccount(long orgId,long bookTypeId,String accountNumber) {
		List<QFilter> qFilters = new ArrayList<>();
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		qFilters.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
		qFilters.add(new QFilter("number", "=", accountNumber));
		QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		qFilters.add(ctrlFilter);
		DynamicObject accountView = QueryServiceHelper.queryOne("bd_accountview",
				String.join(",","id","accounttype.accounttype","ischangecurrency"),
				qFilters.toArray(new QFilter[0]));
		return accountView;
	}

}
