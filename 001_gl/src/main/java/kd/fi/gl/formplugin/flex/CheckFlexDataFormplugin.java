/*
 * Runs general-ledger data checks and repairs from one page: each toolbar item scans voucher
 * entries, balance and cash-flow tables or assist-dimension groups, then either lists what it
 * finds in an entry grid or rewrites the data and recalculates balances. Most actions read the
 * selected organisations from "orgs" and periods from "periods", and findings go to "entryentity"
 * (column assvals) or "entryentity1" through beginInit, createNewEntryRow, endInit and updateView.
 * The voucher cash-flow check can run on a worker thread; it writes a percent and a message into
 * the page cache, and onProgress polls those keys to drive the progress bar. Repairs run batch
 * SQL, then recalculate cash-flow balances for each touched organisation and book type.
 */
package kd.fi.gl.formplugin.flex;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.formplugin.voucher.count.VoucherCountFixService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CheckCashAccHasCF;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor;
import kd.fi.gl.util.voucher.check.VoucherCheckType;

/**
 * Implements ProgresssListener so the "progressbarapcashflow" bar can poll onProgress for the
 * percent that checkVoucherCashflow stores in the page cache.
 */
public class CheckFlexDataFormplugin extends AbstractFormPlugin implements ProgresssListener {
	
	private static final Log LOG = LogFactory.getLog(CheckFlexDataFormplugin.class);
	/**
	 * Filled by resovleFlex and read only by checkAssgrp, which splits each value on "-": a plain
	 * entity name means the whole entity holds valid ids, while "entity-groupId" restricts the
	 * valid ids to one group.
	 */
	private Map<String, String> flexMap = new HashMap<>();
	private static final String entryKey = "entryentity";
	private static final String flexEntry = "flexentry";
	private static final String ORGS = "orgs";
	private static final String CHECK_VOUCHER_CASHFLOW_STATUS_FIELD = "id,mainstatus,suppstatus,period,booktype,sourcetype,entries.account.iscash iscash,entries.account.isbank isbank,entries.account.iscashequivalent iscashequivalent,entries.account.pltype pltype,entries.debitlocal debit,entries.creditlocal credit,entries.maincfitem maincfitem,entries.maincfitem.isdealactivity isdealactivity,entries.maincfamount maincfamount,entries.suppcfitem suppcfitem,entries.suppcfamount suppcfamount";
	private static final String PROGRESSBARAP = "progressbarapcashflow";
	/**
	 * Page-cache key holding the progress percent as a string; 100 means the check finished, 101
	 * means it stopped early with a tip, and any lower value keeps the bar running.
	 */
	private static final String PROGRESS = "progress2";
	/**
	 * Page-cache key for the message that onProgress shows once the percent reaches 100 or more.
	 */
	private static final String INFO = "info";
	private static final String CFENTRY = "cfentry";
	/**
	 * Parameters in order: new group id, entry id, cash-flow item id, old group id; because the
	 * old group id is in the WHERE clause, an entry is only rewritten while it still holds the
	 * group that was read.
	 */
	private static final String updateVoucherSql = "update t_gl_voucherentry set fmaincfassgrpid = ? where fentryid = ? and fmaincfitemid = ? and fmaincfassgrpid =?";
	/**
	 * Thirteen columns, filled positionally by the array that getLogParam builds, so the two must
	 * change together.
	 */
	private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID,FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/* (non-Java-doc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A click on the "checkvoucher" button reaches click(), while items from the listed
		// toolbars reach itemClick.
		addClickListeners("checkvoucher");
		addItemClickListeners("toolbarap", "advcontoolbarap", "checkvoucher");
		MulBasedataEdit orgs = this.getControl(ORGS);
		// Narrows the organisation picker to organisations that own at least one of the books
		// returned by getAllBooks(null).
		orgs.addBeforeF7SelectListener(evt -> {
			List<QFilter> filter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
			DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
			Set<Long> orgids = col.stream().map(x->x.getLong("org")).collect(Collectors.toSet());
			filter.add(new QFilter("id", "in", orgids));
		});
		ProgressBar progressBar = this.getControl("progressbarap");
		// This executor, keyed by the page id, serves the "progressbarap" bar that click() starts
		// after launching the voucher check.
		progressBar.addProgressListener(new VoucherCheckExecutor(this.getView().getPageId()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#initialize()
	 */
	@Override
	public void initialize() {
		// Registers this plugin for the cash-flow check bar; the other bar is served by the
		// executor added in registerListener.
		ProgressBar bar = this.getControl(PROGRESSBARAP);
		bar.addProgressListener(this);
		
	}

	/**
	 * Reloads every bd_asstacttype row into the "flexentry" grid and into flexMap. A row with
	 * valuetype "1" maps its flex field to its value source entity; valuetype "2" maps it to
	 * "bos_assistantdata_detail-" plus the assistant type id; rows of any other type appear in the
	 * grid but not in flexMap. Rows are created between beginInit and endInit, and updateView then
	 * pushes the grid to the client.
	 */
	private void resovleFlex() {
		DynamicObjectCollection col = QueryServiceHelper.query("bd_asstacttype", "flexfield,assistanttype,valuetype,valuesource", null);
		IDataModel m = this.getModel();
		m.deleteEntryData("flexentry");
		m.beginInit();
		for(DynamicObject obj : col) {
			int i = m.createNewEntryRow(flexEntry);
			String type = obj.getString("valuetype");
			String flexField = obj.getString("flexfield");
			String valuesource = obj.getString("valuesource");
			if(type.equalsIgnoreCase("1")) {
				flexMap.put(flexField, valuesource);
			}else if(type.equalsIgnoreCase("2")) {
				String entity = "bos_assistantdata_detail";
				flexMap.put(flexField, entity + "-" + obj.getString("assistanttype"));
			}
			m.setValue("flexfield", flexField, i);
			m.setValue("valuesource", valuesource, i);
			m.setValue("assistanttype", obj.getString("assistanttype"), i);
		}
		m.endInit();
		this.getView().updateView(flexEntry);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Stays an empty set when no organisation is chosen; only the "fixvouchercount" and
		// "checkcfassgrp" branches read it, and both refuse to run on an empty set.
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
		Set<Long> orgIds = new HashSet<>(1);
		if(orgs != null && !orgs.isEmpty()) {
			orgIds = orgs.stream().map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		}
		String key = evt.getItemKey();
		switch(key) {
		case "check":
			this.checkAssgrp();
			break;
		case "checkcf":
			this.checkCfitemFlow();
			break;
		case "checkbalall":
			this.checkAllBal();
			break;
		case "checkcfall":
			this.checkAllCf();
			break;
		case "checkbalper":
			this.checkbalperiod();
			break;
		case "fixerracctbal":
			this.fixAcctErrbal();
			break;
		case "fixerrcfbal":
			this.fixCfErrbal();
			break;
		// The producer fills a fair bounded queue of 40 tasks (parallelism 5 times 8) and the
		// consumer runs them five at a time; both share isAbort and the task identifier.
		// setConsumer must come before either is started, and the UI thread then blocks on the
		// consumer's finish latch, turning an interrupt into a KDBizException.
		case "initvouchereorg": {
			int threadParallelism = 5;
			BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 8, true);
			AtomicBoolean isAbort = new AtomicBoolean(false);
			String taskIdentifier = "reinitVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate().getRequestId();
			VoucherEntryInitProducer producer = new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
			Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
			producer.setConsumer(consumer);
			ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-producer", producer, OperationContext.get());
			ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-consumer", consumer, OperationContext.get());
			try {
				consumer.getFinishLatch().await();
			} catch (InterruptedException e) {
				LOG.error("failed to upgrade on " + e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
			LOG.info(taskIdentifier + " upgrade done, total update voucher entry count: " + consumer.getTotalHandleItemCnt());
			break;
		}
		case "checkcashflowassgrp":
			this.checkErrorCashflowAssgrp(false);
			break;
		case "fixcashflowassgrp":
			this.checkErrorCashflowAssgrp(true);
			break;
		case "watchthreadpool":
			GLThreadService.monitor();
			break;
		case "checkcashacchasmaincf":
			this.checkCashAccHasMainCF(false);
			break;
		case "fixcashacchasmaincf":
			this.checkCashAccHasMainCF(true);
			break;
		case "fixvouchercount":
			if (CollectionUtils.isNotEmpty(orgIds)) {
				// Stays null, not an empty list, when no period is chosen, and is passed to
				// fixVoucherCount that way.
				List<Long> periods = null;
				DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("periods");
				if(!periodColl.isEmpty()) {
					periods = periodColl.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				}
				boolean result = new VoucherCountFixService().fixVoucherCount(orgIds, periods);
				if (result) {
					this.getView().showSuccessNotification("finish");
				} else {
					this.getView().showErrorNotification("error");
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "CheckFlexDataFormplugin_0", "fi-gl-formlugin", new Object[0]));
			}
			break;
		case "checkcfassgrp":
			if (CollectionUtils.isNotEmpty(orgIds)) {
				checkCfAssgrp(orgIds);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "CheckFlexDataFormplugin_0", "fi-gl-formlugin", new Object[0]));
			}
			break;
		case "fixvouchercfassgrp":
			fixVoucherCfAssgrp();
			break;
		case "checkvouchercashflow":
			IFormView view = this.getView();
			// With "openprogress" on, the percent is seeded at 5, the bar starts and the check
			// runs on the GL thread service with the captured view, so results reach the user
			// through onProgress; otherwise the check runs synchronously in this request.
			boolean openprogress = (boolean) view.getModel().getValue("openprogress");
			if(openprogress) {
				this.getPageCache().put(PROGRESS, "5");
				ProgressBar progressBar = this.getControl(PROGRESSBARAP);
				progressBar.setPercent(5);
				progressBar.start();
				GLThreadService.submit(CheckFlexDataFormplugin.class.getName(), () -> {
					checkVoucherCashflow(view);
				});
			} else {
				checkVoucherCashflow(view);
			}
			break;
		case "fixcf":
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOp = (FormOperate) args.getSource();
		String operateKey = formOp.getOperateKey();
		DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue(ORGS);
		// Unless the system property fi.gl.recal.all is "true", any operation is cancelled when
		// the organisation count is zero or more than one.
		if (!Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.recal.all", "false"))) {
			if (col.isEmpty() || col.size() > 1) {
				this.getView().showTipNotification("Do you know what you do now? only one org support!");
				args.setCancel(true);
				return;
			}
		}
		// The two repair operations receive the single organisation id plus type "1" for account
		// balances or "2" for cash-flow balances; the three recalculate-all operations below pass
		// type 1, 2 or 3 with recalall "1" and no organisation.
		if(operateKey.equals("fixallacct")) {
			long orgId = col.get(0).getDynamicObject("fbasedataid").getLong("id");
			formOp.getOption().setVariableValue("org", String.valueOf(orgId));
			formOp.getOption().setVariableValue("type", "1");
		}
		if(operateKey.equals("fixallcf")) {
			long orgId = col.get(0).getDynamicObject("fbasedataid").getLong("id");
			formOp.getOption().setVariableValue("org", String.valueOf(orgId));
			formOp.getOption().setVariableValue("type", "2");
		}
		if(operateKey.equals("recalallacctbal")) {
			formOp.getOption().setVariableValue("type", "1");
			formOp.getOption().setVariableValue("recalall", "1");
		}
		if(operateKey.equals("recalallcfbal")) {
			formOp.getOption().setVariableValue("type", "2");
			formOp.getOption().setVariableValue("recalall", "1");
		}
		if(operateKey.equals("recalallbal")) {
			formOp.getOption().setVariableValue("type", "3");
			formOp.getOption().setVariableValue("recalall", "1");
		}
	}

	/**
	 * Calls the same helper that checkAllCf uses, with the flag true instead of false, for the
	 * books of the selected organisations.
	 */
	private void fixCfErrbal() {
		DynamicObjectCollection col = this.getBizOrg();
		BalanceCheckHelper.getCfBalErrData(col, true);
		this.getView().showSuccessNotification("fix finish");
		
	}

	private void fixAcctErrbal() {
		DynamicObjectCollection col = this.getBizOrg();
		BalanceCheckHelper.getAcctBalErrData(col, true);
		this.getView().showSuccessNotification("fix finish");
	}

	/**
	 * Builds a period range for each business book and gathers the helper's messages. If
	 * "selperiod" is chosen, the range is that single period; otherwise it runs from the book's
	 * start period to getMaxVchPeriodId for that organisation, book type and current period. For
	 * example, selecting a period with id 42 gives a range of 42 to 42 for every book.
	 */
	private void checkbalperiod() {
	    DynamicObjectCollection col = this.getBizOrg();
		List<String> err = new ArrayList<String>(100);
		DynamicObject selperiod = (DynamicObject) this.getModel().getValue("selperiod");
		long selPid = selperiod != null ? selperiod.getLong("id") : 0L;
		for(DynamicObject obj : col) {
			long orgId = obj.getLong("org");
			long btId = obj.getLong("bookstype");
			long startPid = 0L, endPid = 0L;
			if (selPid != 0L) {
				startPid = selPid;
				endPid = selPid;
			} else {
				startPid = obj.getLong("startperiod");
				endPid = BalanceCheckHelper.getMaxVchPeriodId(orgId, btId, obj.getLong("curperiod"));
			}
			err.addAll(BalanceCheckHelper.checkBalPeriod(orgId,btId, startPid, endPid));
		}
		this.createEntryData(err);
	}

    /**
     * Unlike itemClick, which keeps an empty set, this passes null to getBizBook when no
     * organisation is selected.
     */
    private DynamicObjectCollection getBizOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
		Set<Long> orgIds = null;
		if(orgs != null && !orgs.isEmpty()) {
			orgIds = orgs.stream().map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		}
		return BalanceCheckHelper.getBizBook(orgIds);
	}
	/* check bal
	 * 
	 */
	private void checkAllBal() {
		DynamicObjectCollection col = this.getBizOrg();
		List<String> err = BalanceCheckHelper.getAcctBalErrData(col, false);
		List<String> newErr = new ArrayList<String>(err.size());
		for(String e : err) {
			String[] e1 = e.split("-");
			String sql = String.format("select * from t_gl_balance where forgid=%s and fbooktypeid=%s and faccountid=%s and fcomassist1id=%s and fcomassist2id=%s and fassgrpid=%s and fcurrencyid=%s;", e1[0],e1[1],e1[2],e1[3],e1[4],e1[5],e1[6]);
			newErr.add(sql);
		}
		this.createEntryData(newErr);
	}

	/**
	 * Always clears the grid first, so an empty list leaves it empty and the "check finish" notice
	 * is still shown.
	 */
	private void createEntryData(List<String> err) {
		IDataModel m = this.getModel();
		m.deleteEntryData(entryKey);
		if(!err.isEmpty()) {
			m.beginInit();
			for(String e : err) {
				int i = m.createNewEntryRow(entryKey);
				m.setValue("assvals", e, i);
			}
			m.endInit();
			this.getView().updateView(entryKey);
		}
		this.getView().showSuccessNotification("check finish");
	}
    /* check cf
     * 
     */
	private void checkAllCf() {
		DynamicObjectCollection col = this.getBizOrg();
		List<String> err = BalanceCheckHelper.getCfBalErrData(col, false);
		List<String> newErr = new ArrayList<String>(err.size());
		for(String e : err) {
			String[] e1 = e.split("-");
			String sql = String.format("select * from t_gl_cashflow where forgid=%s and fbooktypeid=%s and fcfitemid=%s and fassgrpid=%s;", e1[0],e1[1],e1[2],e1[3]);
			newErr.add(sql);
		}
		this.createEntryData(newErr);
	}

	/**
	 * Finds voucher entries whose assist group points at base data that no longer exists. It
	 * collects every non-zero group id used on voucher entries, loads their type and value pairs
	 * from gl_assist_bd grouped by flex field, and removes from each set the primary keys of that
	 * field's value source; leftover ids are dangling. It then finds the groups holding those
	 * dangling pairs and lists every voucher entry that uses one of them.
	 */
	private void checkAssgrp() {
		this.resovleFlex();
		Set<Long> assgrpId = new HashSet<>();
		QFilter[] filter = {new QFilter("entries.assgrp", "!=", 0L)};
		try(DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.flex.CheckFlexDataFormplugin", "gl_voucher", "entries.assgrp", filter, null)){
			for(Row row : ds ) {
				assgrpId.add(row.getLong("entries.assgrp"));
			}
		}
		QFilter[] filter1 = {new QFilter("hg", "in", assgrpId)};
		Map<String, Set<Long>> assids = new HashMap<>();
		try(DataSet ds1 = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.flex.CheckFlexDataFormplugin", "gl_assist_bd", "asstype,assval", filter1, null)) {
			for(Row row : ds1) {
				String type = row.getString("asstype");
				long value = row.getLong("assval");
				if(assids.containsKey(type)) {
					assids.get(type).add(value);
				}else {
					Set<Long> list = new HashSet<>();
					list.add(value);
					assids.put(type, list);
				}
			}
		}
		List<String> errAssgrp = new ArrayList<>();
		Set<String> field = new HashSet<>();
		Set<Long> basedataId = new HashSet<>();
		for(Entry<String, Set<Long>> entry : assids.entrySet()) {
			String flexField = entry.getKey();
			String valuesource = flexMap.get(flexField);
			// A type "1" source has no "-", so it splits into one part and the whole entity is
			// queried; a type "2" source splits into the entity and the group id used as a filter.
			String[] values = valuesource.split("-");
			Set<Long> ids = entry.getValue();
			List<Object> keys = null;
			if(values.length == 2) {
				QFilter[] f = {new QFilter("group", "=", Long.parseLong(values[1]))};
				keys = QueryServiceHelper.queryPrimaryKeys(values[0], f, null, -1);
			}else {
				keys = QueryServiceHelper.queryPrimaryKeys(values[0], null, null, -1);
			}
			ids.removeAll(keys);
			if(!ids.isEmpty()) {
				field.add(flexField);
				basedataId.addAll(ids);
				
				for(Object id : ids) {
					errAssgrp.add(flexField + "_" + id);
				}
			}
		}
		// Value 0 is dropped so an empty dimension value is never searched for as a dangling id.
		basedataId.remove(0L);
		List<Long> hgId = new ArrayList<>();
		Map<Long, String> hgMap = new HashMap<>();
		if(!basedataId.isEmpty()) {
			filter1 = new QFilter[] {new QFilter("asstype", "in", field),new QFilter("assval", "in", basedataId)};
			try(DataSet ds2 = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.flex.CheckFlexDataFormplugin", "gl_assist_bd", "hg,asstype,assval", filter1, null)) {
				for(Row row : ds2) {
					String type = row.getString("asstype");
					long value = row.getLong("assval");
					String keys = type + "_" + value;
					// Only pairs recorded as "field_id" in errAssgrp are kept; when a group holds
					// several dangling pairs, hgMap keeps the last one read as "field:value".
					if(errAssgrp.contains(keys)) {
						hgId.add(row.getLong("hg"));
						hgMap.put(row.getLong("hg"), type + ":" + value);
					}
				}
			}
		}
		if(!hgId.isEmpty()) {
			// Writes one grid row per voucher entry that uses a flagged group, showing the
			// organisation, bill number, period, account, group and the dangling "field:value".
			filter = new QFilter[] {new QFilter("entries.assgrp", "in", hgId)};
			try(DataSet ds2 = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.flex.CheckFlexDataFormplugin", 
					"gl_voucher", "org, billno, period, entries.account, entries.assgrp", filter, null)) {
				IDataModel m = this.getModel();
				m.deleteEntryData(entryKey);
				m.beginInit();
				for(Row row : ds2) {
					int i= m.createNewEntryRow(entryKey);
					m.setValue("org", row.getLong("org"), i);
					m.setValue("billno", row.getString("billno"), i);
					m.setValue("period", row.getLong("period"), i);
					m.setValue("account", row.getLong("entries.account"), i);
					m.setValue("assgrp", row.getLong("entries.assgrp"), i);
					m.setValue("assvals", hgMap.get(row.getLong("entries.assgrp")), i);;
				}
				m.endInit();
				this.getView().updateView(entryKey);
			}
		}
		this.getView().showSuccessNotification("check finish");
	} 
	
	/**
	 * Checks every book of the selected organisations from period 0 up to the book's current
	 * period and lists the helper's messages.
	 */
	private void checkCfitemFlow() {
		DynamicObjectCollection orgs = this.getBizOrg();
		List<String> err = new ArrayList<String>(100);
		for(DynamicObject obj : orgs) {
			long orgId = obj.getLong("org");
			long btId = obj.getLong("bookstype");
			err.addAll(BalanceCheckHelper.checkCfitemFlow(orgId, btId, 0L, obj.getLong("curperiod")));
		}
		this.createEntryData(err);
	}
	
	/**
	 * Falls back to the organisations of all account books with isbizunit "1" when none are
	 * selected, so the cash-flow group check always has organisations to work on.
	 */
	private Set<Long> getSelectOrg(){
		Set<Long> ids = new HashSet<>(1);
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
		if(orgs != null && !orgs.isEmpty()) {
			ids = orgs.stream().map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		} else {
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
					"gl_accountbook", "org", new QFilter[] {new QFilter("isbizunit", "=", "1")}, null)){
			for(Row row : ds) {
				ids.add(row.getLong("org"));
			}
		}
		}
		return ids;
	}
	
	/**
	 * @param isDeal true is deal error data, false just check
	 * */
	private void checkErrorCashflowAssgrp(boolean isDeal) {
		// Checking and repairing share one scan: getErrorCashflowHg yields wrong group id to
		// corrected group id, and an empty map clears the grid and ends both modes early.
		Set<Long> orgs = getSelectOrg();
		Map<Long, Long> errorHg2RightHg = getErrorCashflowHg();
		IDataModel m = this.getModel();
		if (errorHg2RightHg.size() == 0) {
			m.deleteEntryData(entryKey);
			this.getView().showSuccessNotification("check finish");
			return;
		}
		if (isDeal) {
			dealErrorCashflowHg(orgs,errorHg2RightHg);
			this.getView().showSuccessNotification("deal finish");
		} else {
			List<String> errorStr = checkErrorCashflowHg(orgs,errorHg2RightHg);
			// Both deleteEntryData and clearing the entry collection run inside init so stale rows
			// from an earlier check never remain.
			m.beginInit();
			DynamicObjectCollection col = m.getEntryEntity(entryKey);
			m.deleteEntryData(entryKey);
			col.clear();
			for(String erv : errorStr) {
				int i = m.createNewEntryRow(entryKey);
				m.setValue("assvals", erv, i);
			}
			m.endInit();
			this.getView().updateView(entryKey);
			this.getView().showSuccessNotification("check finish");
		}
	}

	/**
	 * Builds the map from each assist group that holds a non-master base data id to an equivalent
	 * group holding master ids. Flex fields of valuetype "1" are mapped to their base entity, and
	 * every gl_assist_bd row of those fields is indexed by entity and by "entity+value".
	 * checkError then finds values whose id differs from their masterid and marks their groups;
	 * each marked group's JSON values are rewritten with master ids and saved through
	 * FlexUtils.saveFlexData to get the corrected group id.
	 */
	private Map<Long, Long> getErrorCashflowHg(){
		Map<Long, Long> errorHgId2rightHgId = new HashMap<>(16);
		// flexfield : base entity name
    	Map<String, String> flexfield2BaseName = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", 
				"bd_asstacttype", "valuesource,flexfield", new QFilter[] {new QFilter("valuetype", "=", "1")}, "")) {
			for (Row row : ds) {
				String valueSource = row.getString("valuesource");
				// Values whose source is "bos_adminorg" are looked up in "bos_org" instead.
				if("bos_adminorg".equals(valueSource)) {
					valueSource = "bos_org";
				}
				flexfield2BaseName.put(row.getString("flexfield"), valueSource);
			}
		}
		// With no valuetype "1" flex fields there is nothing to compare, so an empty map is
		// returned.
		if(flexfield2BaseName.size() == 0) {
			return errorHgId2rightHgId;
		}
		// base entry name : set of basedata ids
		Map<String, Set<Long>> entryName2baseIds = new HashMap<>(16);
		// baseEntryName + "+" + baseEntryId : set of hg
		Map<String, Set<Long>> baseId2groupIds = new HashMap<>(16);
		// baseEntryName + "+" + baseEntryId : masterId
		Map<String, Long> id2MasetrId = new HashMap<>(16);
		// set of hg
		Set<Long> errorGroupIds = new HashSet<>(16);
		try(DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist_bd", 
				"asstype,assval,hg", new QFilter[] {new QFilter("asstype", "in", flexfield2BaseName.keySet())}, "")){
			for(Row row : ds) {
				entryName2baseIds.compute(flexfield2BaseName.get(row.getString("asstype")), (k, v) -> {
					if (v == null) {
						v = new HashSet<>(16);
					}
					v.add(row.getLong("assval"));
					return v;
				});
				// The key uses the raw assval object; getKey appends its string form, so the key
				// matches later lookups built from a Long or from a JSON number with the same
				// digits.
				baseId2groupIds.compute(getKey(flexfield2BaseName.get(row.getString("asstype")), row.get("assval")), (k, v) -> {
					if (v == null) {
						v = new HashSet<>(16);
					}
					v.add(row.getLong("hg"));
					return v;
				});
			}
		}
		
		for(Entry<String, Set<Long>> entry : entryName2baseIds.entrySet()) {
			Set<Long> baseIds = entry.getValue();
			if (baseIds == null) {
				continue;
			}
			String baseEntryName = entry.getKey();
			checkError(baseIds, baseEntryName, id2MasetrId, errorGroupIds, baseId2groupIds);
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist", "id,assvals", 
				new QFilter[] {new QFilter("id", "in", errorGroupIds)}, "")) {
			for (Row row : ds) {
				String valuesJson = row.getString("assvals");
				Map<String, Object> errorValues = null;
				// 正确的新值
				Map<String, Object> rightValues = new HashMap<>(16);
				try {
					errorValues = (Map<String, Object>) JSONUtils.cast(valuesJson,Map.class);
				} catch (IOException e) {
					throw new KDBizException("assgrp error: " + valuesJson);
				}
				if (errorValues != null) {
					for (Entry<String, Object> entry : errorValues.entrySet()) {
						Object newValue = null;
						String baseName = flexfield2BaseName.get(entry.getKey());
						if (baseName != null) {
							// Only values whose "entity+value" key was recorded by checkError are
							// replaced; for example, with id 100 mapped to master 90 under
							// "bos_org", the JSON value 100 becomes 90.
							newValue = id2MasetrId.get(getKey(flexfield2BaseName.get(entry.getKey()), entry.getValue()));
						} 
						// Fields that are not base-data fields, or whose id is already a master,
						// keep their original value so the new group differs only in the replaced
						// ids.
						rightValues.put(entry.getKey(), newValue == null ? entry.getValue() : newValue);
					}
					errorHgId2rightHgId.put(row.getLong("id"), FlexUtils.saveFlexData(rightValues));
				}
			}
		}
		
		return errorHgId2rightHgId;
	}
	
	/**
	 * Joins two values with "+", for example "bos_org" and 100 give "bos_org+100";
	 * dealErrorCashflowHg reuses it for organisation and book type keys such as "1+2".
	 */
	private String getKey(Object flexfield, Object basId) {
		StringBuilder sb = new StringBuilder(3);
		sb.append(flexfield).append("+").append(basId);
		return sb.toString();
	}
	
	/**
	 * Skips entities without a masterid property or whose masterid has an empty alias. Otherwise
	 * it queries the given ids whose id and masterid differ, records each id's master under its
	 * "entity+id" key, and adds every group that used that id to errorGroupIds.
	 */
	private void checkError(Set<Long> baseIds, String baseEntryName, Map<String, Long> id2MasetrId, Set<Long> errorGroupIds,
			Map<String, Set<Long>> baseId2groupIds) {
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntryName);
		IDataEntityProperty masterid = ((MainEntityType) dataEntityType).getProperty("masterid");
		if (masterid == null || !StringUtils.isNotEmpty(masterid.getAlias())) {
			return;
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", baseEntryName, "id,masterid", 
				new QFilter[] {new QFilter("id", "in", baseIds), new QFilter("id","!=","masterid", true)}, "")) {
			for (Row row : ds) {
				String key = getKey(baseEntryName, row.getLong("id"));
				id2MasetrId.put(key, row.getLong("masterid"));
				errorGroupIds.addAll(baseId2groupIds.get(key));
			}
		}
	}

	/**
	 * Reads the distinct organisation, book type and period triples of vouchers in the selected
	 * organisations, ordered so each "org+booktype" list holds its periods in ascending order,
	 * then repairs each organisation separately; organisations with no vouchers are skipped in
	 * dealErrorCashflowHgSingleOrg.
	 */
	private void dealErrorCashflowHg(Set<Long> orgs,Map<Long, Long> errorHgId2rightHgId) {
		SqlBuilder voucherSql = new SqlBuilder();
		voucherSql.appendIn("select distinct forgid,fbooktypeid,fperiodid from t_gl_voucher where forgid ", orgs.toArray());
		Map<String, List<Long>> orgBooktype2Periods = new HashMap<>();
		Map<Long, Set<Long>> org2BookType = new HashMap<>();
		try (DataSet ds = DB.queryDataSet("checkCashflowAssgrp", DBRoute.of("fi"), voucherSql).orderBy(new String[] {"forgid","fbooktypeid","fperiodid"})){
			for (Row row : ds) {
				orgBooktype2Periods.compute(getKey(row.getLong("forgid"), row.getLong("fbooktypeid")), (k, v) -> {
					if (v == null) {
						v = new ArrayList<>(16);
					}
					v.add(row.getLong("fperiodid"));
					return v;
				});
				org2BookType.compute(row.getLong("forgid"), (k, v) -> {
					if (v == null) {
						v = new HashSet<>(16);
					}
					v.add(row.getLong("fbooktypeid"));
					return v;
				});
			}
		}
		for (Long org : orgs) {
			dealErrorCashflowHgSingleOrg(org, orgBooktype2Periods, org2BookType.get(org), errorHgId2rightHgId);
		}
	}
	
	/**
	 * In a new transaction, rewrites voucher entries of this organisation and its voucher periods
	 * from each wrong group to its corrected group, then deletes this organisation's cash-flow
	 * balance rows for the wrong groups. Any exception marks the transaction for rollback and is
	 * rethrown. After that, each book type is recalculated period by period under the cash-flow
	 * calculation lock.
	 */
	private void dealErrorCashflowHgSingleOrg(Long org, Map<String, List<Long>> periodIds,Set<Long> booktype, Map<Long, Long> errorHgId2rightHgId) {
		if (booktype == null) {
			return;
		}
		List<Long> periodList = new ArrayList<>(16);
		for (Long bookType : booktype) {
			// Periods of all book types are concatenated, so the same period id can appear twice
			// in the IN list.
			periodList.addAll(periodIds.get(getKey(org, bookType)));
		}
		try(TXHandle handler = TX.requiresNew()) {
			try {
				SqlBuilder voucherSql = new SqlBuilder();
				// getSql adds one placeholder per period, so three periods give "fperiodid in
				// (?,?,?)"; each parameter row is corrected id, organisation, the periods, then
				// wrong id, matching that order.
				voucherSql.append(getSql("update t_gl_voucherentry set fmaincfassgrpid = ? where forgid = ? and fperiodid in (?", periodList.size()));
				voucherSql.append("and fmaincfassgrpid = ?");
				List<Object[]> params = new ArrayList<>(errorHgId2rightHgId.size());
				for (Entry<Long, Long> entry : errorHgId2rightHgId.entrySet()) {
					List<Long> paramList = new ArrayList<>(periodList.size() + 3);
					paramList.add(entry.getValue());
					paramList.add(org);
					paramList.addAll(periodList);
					paramList.add(entry.getKey());
					params.add(paramList.toArray());
				}
				if (params.size() != 0) {
					DB.executeBatch(DBRoute.of("fi"), voucherSql.toString(), params);
				}
				SqlBuilder cashflowSql = new SqlBuilder();
				cashflowSql.append("delete from t_gl_cashflow where forgid = ", new Object[] {org});
				cashflowSql.appendIn("and fassgrpid ",errorHgId2rightHgId.keySet().toArray());
				if (errorHgId2rightHgId.size() != 0) {
					DB.execute(DBRoute.of("fi"), cashflowSql);
				}
			} catch (Exception e) {
				handler.markRollback();
				LOG.error(e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
			if (errorHgId2rightHgId.size() == 0) {
				// Returning here still closes the transaction handle through try-with-resources.
				return;
			}
			for (Long bookType : booktype) {
				// Recalculation follows the ascending period order kept per "org+booktype" key,
				// one lock per organisation and book type.
				Lock.tryLock(org, bookType, LockKey.CashflowCal, () -> {
					ICalculator calculator = CalculatorFactory.createCashflowCalculator();
					for(Long period : periodIds.get(getKey(org, bookType))) {
						calculator.reCalculate(org, bookType, period);
					}
				});
			}
		}
	}
	
	/**
	 * Lists each gl_cashflow row of the selected organisations that still uses a wrong group,
	 * sorted by organisation, item, group and period, as a "-" joined string of ids, numbers,
	 * period range and amounts.
	 */
	private List<String> checkErrorCashflowHg(Set<Long> orgs, Map<Long, Long> errorHgId2rightHgId) {
		List<String> errorMsg = new ArrayList<>(16);
		try(DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_cashflow",
				"org,org.number,cfitem,cfitem.number,assgrp,period,endperiod,amount,yearamount", 
				new QFilter[] {new QFilter("org", "in", orgs), new QFilter("assgrp", "in", errorHgId2rightHgId.keySet())}, 
				"org,cfitem,assgrp,period")){
			for (Row row : ds) {
				StringBuilder sb = new StringBuilder(16);
				sb.append("org-").append(row.getLong("org"))
				.append("-orgNumber-").append(row.getString("org.number"))
				.append("-cfitem-").append(row.getLong("cfitem"))
				.append("-cfitemNumber-").append(row.getString("cfitem.number"))
				.append("-assgrp-").append(row.getLong("assgrp"))
				.append("-period-").append(row.getLong("period"))
				.append("-endperiod-").append(row.getLong("endperiod"))
				.append("-amount-").append(row.getBigDecimal("amount"))
				.append("-yearamount-").append(row.getBigDecimal("yearamount"));
				errorMsg.add(sb.toString());
			}
		}
		return errorMsg;
	}
	
	/**
	 * Appends one more placeholder for each size above 1 and closes the bracket, so a size of 3
	 * turns "(?" into "(?,?,?)".
	 */
	private String getSql(String sql,int size) {
		StringBuilder sb = new StringBuilder(sql);
		for (int i = 1; i < size; i ++) {
			sb.append(",?");
		}
		sb.append(")");
		return sb.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Offers every VoucherCheckType as a combo item and selects all of them by default by
		// setting the comma-joined values.
		List<ComboItem> items = new ArrayList<>(5);
		StringJoiner values = new StringJoiner(",");
		for (VoucherCheckType checkType : VoucherCheckType.values()) {
			String value = String.valueOf(checkType.getValue());
			items.add(new ComboItem(new LocaleString(checkType.getDescription()), value));
			values.add(value);
		}
		ComboEdit checkTypeComboEdit = this.getControl("voucherchecktype");
		checkTypeComboEdit.setComboItems(items);
		this.getModel().setValue("voucherchecktype", values.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch(key) {
		case "checkvoucher":
			// The executor is started before the bar so the progress listener added in
			// registerListener has a running check to report.
			new VoucherCheckExecutor(this.getView().getPageId()).execute();
			ProgressBar progressBar = this.getControl("progressbarap");
			progressBar.start();
			break;
		} 
	}
	
	/**
	 * Requires both organisations and periods; CheckCashAccHasCF does the work, a null result is
	 * reported as missing input, check mode lists the returned strings, and repair mode shows the
	 * first element as the count handled.
	 */
	private void checkCashAccHasMainCF(boolean isdeal) {
		DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(ORGS);
		DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("periods");
		if(orgColl.isEmpty()||periodColl.isEmpty()) {
			this.getView().showTipNotification("org and period not null");
			return;
		}
		List<Long> orgids = new ArrayList<>(orgColl.size());
		List<Long> periods = new ArrayList<>(16);
		for(DynamicObject org : orgColl) {
			orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
		}
		for(DynamicObject period : periodColl) {
			periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
		}
		List<String> errorVoucheers = CheckCashAccHasCF.checkCashAccHasCF(orgids, periods, isdeal);
		if(errorVoucheers == null) {
			this.getView().showTipNotification("org and period not null");
			return;
		}
		if(!isdeal) {
			IDataModel m = this.getModel();
			m.beginInit();
			DynamicObjectCollection col = m.getEntryEntity(entryKey);
			m.deleteEntryData(entryKey);
			col.clear();
			for(String erv : errorVoucheers) {
				int i = m.createNewEntryRow(entryKey);
				m.setValue("assvals", erv, i);
			}
			m.endInit();
			this.getView().updateView(entryKey);
			this.getView().showSuccessNotification("check finish");
		} else {
			this.getView().showSuccessNotification("deal success size : " + errorVoucheers.get(0));
		}
	}
	
	
	/**
	 * Lists into "entryentity1" two kinds of voucher entries in the selected organisations. First,
	 * entries whose main cash-flow item has isassist "0" but which still carry a non-zero main
	 * cash-flow group. Second, entries whose item has isassist "1" with required assist fields,
	 * but whose group lacks at least one of those fields.
	 */
	private void checkCfAssgrp(Set<Long> orgs) {
		IDataModel m = this.getModel();
		m.beginInit();
		DynamicObjectCollection col = m.getEntryEntity("entryentity1");
		m.deleteEntryData("entryentity1");
		col.clear();
		List<Object> noAssistCashflowItem = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName() ,
				"gl_cashflowitem", new QFilter[] {new QFilter("isassist", "=", "0")}, null, -1);
		
		//凭证提交的现金流量带了核算维度，但是现金流量项目没有带核算维度
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct a.fentryid, a.forgid  from t_gl_voucherentry a inner join t_gl_cashflowitem b on a.fmaincfitemid = b.fid where b.fisassist = '0' and a.fmaincfassgrpid <> 0 ");
		sqlBuilder.appendIn("and a.fmaincfitemid ", noAssistCashflowItem.toArray());
		sqlBuilder.appendIn("and a.forgid ", orgs.toArray());
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);
		for (Row row : dataSet ) {
			int i = m.createNewEntryRow("entryentity1");
			m.setValue("voucherid", row.getLong("fentryid"), i);
			m.setValue("errortype", ResManager.loadKDString("主表项目不带核算维度，但凭证提交的现金流量带有核算维度","CheckFlexDataFormplugin_0", "fi-gl-formlugin", new Object[] {i}), i);
			
		}
		
		//凭证提交的现金流量的核算维度为空但是现金流量项目核算维度为必录
		QFilter assistFilter = new QFilter("isassist", "=", "1");
		QFilter isRequireFilter = new QFilter("assistentry.isrequire", "=", "1");
		DynamicObjectCollection cashflowItem = QueryServiceHelper.query("gl_cashflowitem", 
				"id, assistentry.asstypeid.flexfield flexfield, assistentry.isrequire isrequire", 
				new QFilter[] {assistFilter, isRequireFilter});
		// Maps each such cash-flow item id to the set of flex fields it requires; an item with
		// several required entries gathers all of them.
		Map<Long, Set<String>> cashflowItemAssistMap = new HashMap<>(cashflowItem.size());
		for (DynamicObject dyn : cashflowItem) {
			Long itemId = dyn.getLong("id");
			String flexfield = dyn.getString("flexfield");
			if (cashflowItemAssistMap.containsKey(itemId)) {
				cashflowItemAssistMap.get(itemId).add(flexfield);
			} else {
				Set set = new HashSet<>();
				set.add(flexfield);
				cashflowItemAssistMap.put(itemId, set);
			}
		}
		sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fentryid ,a.fmaincfitemid , a.fmaincfassgrpid , c.fflexfield from t_gl_voucherentry a inner join t_gl_assist b on a.fmaincfassgrpid = b.fid left join t_gl_assist_bd c on b.fid = c.fid where ");
		sqlBuilder.appendIn("a.fmaincfitemid ", cashflowItemAssistMap.keySet().toArray());
		sqlBuilder.appendIn("and a.forgid ", orgs.toArray());
		// Ordering by entry id makes all rows of one entry consecutive, so entryFlexMap only ever
		// holds the entry being read and the fields it still lacks.
		sqlBuilder.append(" order by a.fentryid");
		DataSet dataSet1 = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);
		Map<Long, Set<String>> entryFlexMap = new HashMap<>();
		for (Row row : dataSet1) {
			Long entryId = row.getLong("fentryid");
			Long maincfitemid = row.getLong("fmaincfitemid");
			String flexfield = row.getString("fflexfield");
			Set flexSet = cashflowItemAssistMap.get(maincfitemid);
			// On the first row the entry starts with its item's required fields; rows of the same
			// entry remove the flex field they carry; a new entry id flushes the previous one as
			// an error if fields remain. For example, with f1 and f2 required, entry 10 with rows
			// f1 and f2 ends empty and passes, while entry 11 with only f1 keeps f2 and is
			// flagged.
			if (entryFlexMap.isEmpty()) { 
				setMap(entryId, flexSet, flexfield, entryFlexMap);
			} else {
				Set entrytSet = entryFlexMap.get(entryId);
				if (entrytSet != null) {
					// The left join yields a null flex field for a group without gl_assist_bd
					// rows, so nothing is removed and every required field stays missing.
					if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(flexfield)) {
						entrytSet.remove(flexfield);
					}
					entryFlexMap.put(entryId, entrytSet);
				} else {//换行
					// The map holds exactly one key here, so its first key is the entry that just
					// ended.
					Long lastEntryId = entryFlexMap.keySet().iterator().next();
					if (entryFlexMap.get(lastEntryId).size() > 0) {
						int i = m.createNewEntryRow("entryentity1");
						m.setValue("voucherid", lastEntryId, i);
						m.setValue("errortype", ResManager.loadKDString("主表项目核算维度必录，但凭证提交的现金流量核算维度为空","CheckFlexDataFormplugin_0", "fi-gl-formlugin", new Object[] {i}), i);
					}
					entryFlexMap.clear();
					setMap(entryId, flexSet, flexfield, entryFlexMap);
				}
			}	
		}
		// the last entry is not followed by another one, check it here
		if (!entryFlexMap.isEmpty()) {
			Long lastEntryId = entryFlexMap.keySet().iterator().next();
			if (entryFlexMap.get(lastEntryId).size() > 0) {
				int i = m.createNewEntryRow("entryentity1");
				m.setValue("voucherid", lastEntryId, i);
				m.setValue("errortype", ResManager.loadKDString("主表项目核算维度必录，但凭证提交的现金流量核算维度为空","CheckFlexDataFormplugin_0", "fi-gl-formlugin", new Object[] {i}), i);
			}
		}
		m.endInit();
		this.getView().updateView("entryentity1");
		this.getView().showSuccessNotification("check finish");
	}
	
	
	/**
	 * Copies the item's required set so removing fields for one entry never alters
	 * cashflowItemAssistMap.
	 */
	private void setMap (Long entryId, Set flexSet, String flexfield, Map<Long, Set<String>> entryFlexMap) {
		Set entrytSet = new HashSet<>(flexSet);
		if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(flexfield)) {
			entrytSet.remove(flexfield);
		}
		entryFlexMap.put(entryId, entrytSet);
	}
	
	


	/**
	 * For vouchers of the selected organisations and periods with a main cash-flow item and group,
	 * drops every assist field that the item does not define; an item with no assist fields gets
	 * group 0. Each changed entry gets two log rows (remove old group, add new group) and an entry
	 * update, written in batches after which the touched organisation and book type balances are
	 * recalculated. Groups whose JSON cannot be parsed are skipped and shown at the end.
	 */
	private void fixVoucherCfAssgrp() {
		DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(ORGS);
		DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("periods");
		if(orgColl.isEmpty()||periodColl.isEmpty()) {
			this.getView().showTipNotification("org and period not null");
			return;
		}
		List<Long> orgids = new ArrayList<>(orgColl.size());
		List<Long> periods = new ArrayList<>(16);
		for(DynamicObject org : orgColl) {
			orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
		}
		for(DynamicObject period : periodColl) {
			periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
		}
		Map<Long, List<String>> cashflowAssgrp = new HashMap<>(16);
		try (DataSet cashflowMap = QueryServiceHelper.queryDataSet("CheckFlexDataFormplugin", "gl_cashflowitem", 
				"id,assistentry.asstypeid.flexfield flexfield", 
				new QFilter[] {new QFilter("isassist", "=", true)}, "id")){
			for (Row row : cashflowMap) {
				long cashflowId = row.getLong("id");
				String flexfield = row.getString("flexfield");
				cashflowAssgrp.compute(cashflowId, (k, v) -> {
					if (v == null) {
						v = new ArrayList<>(8);
					}
					v.add(flexfield);
					return v;
				});
			}
		}
		QFilter orgf = new QFilter("org","in",orgids);
		QFilter periodf = new QFilter("period", "in", periods);
		QFilter cfFilter = new QFilter("entries.maincfitem", ">", 0L);
		QFilter cfass = new QFilter("entries.maincfassgrp", ">", 0L);
		Set<String> orgBooktypes = new HashSet<>(16);
		Set<String> errormsg = new HashSet<>(16);
		List<Object[]> voucherUpdateParms = new ArrayList<>(16);
		List<Object[]> cashflowLogParams = new ArrayList<>(16);
		try (DataSet ds = VoucherQueryUtils.queryDataSet("org,booktype,period,id,localcur,entries.maincfitem cf,"
				+ "entries.id entryid, entries.maincfitem.masterid cfmasterid,"
				+ "entries.maincfassgrp cfassgrp,entries.maincfassgrp.value assval,entries.maincfamount amount", 
				new QFilter[] {orgf,periodf,cfFilter,cfass}, 
				"org,booktype,period,id", -1)){
			for (Row row : ds) {
				String assval = row.getString("assval");
				Map<String, Object> assMap = null;
				Map<String, Object> assMapNew = null;
				try {
					assMap = (Map<String, Object>) JSONUtils.cast(assval, Map.class);
				} catch (IOException e) {
					errormsg.add(assval);
					continue;
				}
				assMapNew = new HashMap<>(assMap);
				long cfid = row.getLong("cf");
				// The entry's main cash-flow item id is looked up among item ids; a missing item
				// means no assist field is allowed.
				List<String> assList = cashflowAssgrp.get(cfid);
				if (null == assList || assList.size() == 0 ) {
					assMapNew = null;
				} else {
					for (Entry<String, Object> entry : assMap.entrySet()) {
						if (!assList.contains(entry.getKey())) {
							assMapNew.remove(entry.getKey());
						}
					}
				}
				// A change is written only when a key was removed or the whole group is cleared.
				// For example, values {f1:5, f2:7} on an item allowing only f1 become {f1:5}; size
				// 2 is above 1, so the entry is rewritten to the group saved for {f1:5}.
				if (assMapNew == null || assMap.size() > assMapNew.size()) {
					orgBooktypes.add(row.getLong("org") + "-" + row.getLong("booktype"));
					cashflowLogParams.add(getLogParam(row,true,row.getLong("cfassgrp")));
					long assgrpId = assMapNew == null ? 0 : FlexUtils.saveFlexData(assMapNew);
					cashflowLogParams.add(getLogParam(row, false, assgrpId));
					// The item condition uses the item's masterid, and the old group id keeps the
					// update tied to the value that was read.
					voucherUpdateParms.add(new Object[] {
							assgrpId,row.getLong("entryid"),row.getLong("cfmasterid"),row.getLong("cfassgrp")
					});
				}
				// Each changed entry adds two log rows, so a flush happens after 499 entries;
				// balances for the collected keys are recalculated and all three buffers cleared
				// before reading continues.
				if (cashflowLogParams.size() >= 998) {
					DB.executeBatch(DBRoute.of("gl"), insertCashLogSql, cashflowLogParams);
					DB.executeBatch(DBRoute.of("gl"), updateVoucherSql, voucherUpdateParms);
					CashFlowItemHelper.calBal(orgBooktypes);
					cashflowLogParams.clear();
					voucherUpdateParms.clear();
					orgBooktypes.clear();
				}
			}
		}
		// Writes and recalculates whatever remained below the flush threshold.
		if (cashflowLogParams.size() > 0) {
			DB.executeBatch(DBRoute.of("gl"), insertCashLogSql, cashflowLogParams);
			DB.executeBatch(DBRoute.of("gl"), updateVoucherSql, voucherUpdateParms);
			CashFlowItemHelper.calBal(orgBooktypes);
		}
		if (errormsg.size() > 0) {
			this.getView().showTipNotification(errormsg.toString());
		} else {
			this.getView().showSuccessNotification("success");
		}
		
	}
	
	/**
	 * Builds the 13 values for insertCashLogSql in column order: new id, current time, voucher id,
	 * organisation, book type, period, the item's masterid, local currency, group, amount, count
	 * -1 with "delete" or 1 with "submit", and calculated false.
	 */
	private Object[] getLogParam(Row voucher,boolean isDelete, Long assgrpid) {
		List<Object> params = new ArrayList<>(9);
		long id = DB.genLongId("gl_cashflow_log");
		params.add(id);
		params.add(new Date());
		params.add(voucher.getLong("id"));
		params.add(voucher.getLong("org"));
		params.add(voucher.getLong("booktype"));
		params.add(voucher.getLong("period"));
		params.add(voucher.getLong("cfmasterid"));
		params.add(voucher.getLong("localcur"));
		params.add(assgrpid);
		params.add(voucher.getBigDecimal("amount"));
		if (isDelete) {
			// 1 is add, -1 is remove
			params.add(-1);
			params.add("delete");
		} else {
			params.add(1);
			params.add("submit");
		}
		params.add(false);
		return params.toArray();
	}
	
	/**
	 * Checks, for the first selected organisation and first selected period, that each voucher's
	 * dealing-activity cash flow minus its supplementary amounts equals its net profit. Vouchers
	 * of every book type of that organisation are read with sourcetype other than "1", optionally
	 * only for the booked date, ordered by id. Mismatches become "org-period-billno-id" rows in
	 * the grid. Progress is stored as 30, 60, 80 and then 100; a missing organisation or period
	 * stores 101 with a tip instead.
	 */
	private void checkVoucherCashflow(IFormView view) {
		IDataModel model = view.getModel();
		IPageCache pagecache = view.getPageCache();
		DynamicObjectCollection orgColl = (DynamicObjectCollection) model.getValue(ORGS);
		DynamicObjectCollection periodColl = (DynamicObjectCollection) model.getValue("periods");
		List<Long> orgids = new ArrayList<>(orgColl.size());
		List<Long> periods = new ArrayList<>(16);
		for(DynamicObject org : orgColl) {
			orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
		}
		if(orgids.size() == 0) {
			this.getView().showTipNotification("org is null");
			pagecache.put(INFO, "org is null");
			pagecache.put(PROGRESS, "101");
			return;
		}
		// Only the first selected organisation is checked, and below only the first selected
		// period.
		QFilter qFilter = new QFilter("org", "=", orgids.get(0));
		if (periodColl != null && periodColl.size() > 0) {
			for (DynamicObject period : periodColl) {
				periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
			}
			QFilter periodF = new QFilter("period", "=", periods.get(0));
			List<Long> booktypes = new ArrayList<>(1);
			Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(
					"gl_accountbook" , "bookstype", new QFilter[] {new QFilter("org", "=", orgids.get(0))});
			for (Entry<Object, DynamicObject> book : books.entrySet()) {
				booktypes.add(book.getValue().getLong("bookstype_id"));
			}
			QFilter bookTypeFilter = new QFilter("booktype", "in", booktypes);
			Date date = (Date) this.getModel().getValue("datefield");
			if (date != null) {
				periodF.and(new QFilter("bookeddate","=",date));
			}
			QFilter sourceFilter = new QFilter("sourcetype", "!=", "1");
			String field = "id,billno,org,period,sourcetype,entries.account.pltype pltype,entries.debitlocal debit,"
					+ "entries.creditlocal credit,entries.maincfitem.isdealactivity isdealactivity,entries.maincfamount "
					+ "maincfamount,entries.maincfitem.direction direction,"
					+ "entries.suppcfamount suppcfamount";
			List<String> errorVouchers = new ArrayList<>(16);
			pagecache.put(PROGRESS, "30");
			try(DataSet ds = QueryServiceHelper.queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_voucher", 
					field, new QFilter[] {qFilter,bookTypeFilter,periodF,sourceFilter}, "id")){
				pagecache.put(PROGRESS, "60");
				BigDecimal mainDealactivityAmount = BigDecimal.ZERO;
				BigDecimal suppAmount = BigDecimal.ZERO;
				BigDecimal netProfitsAmount = BigDecimal.ZERO;
				long voucherId = 0L;
				long orgid = 0L;
				long periodid = 0L;
				String vouchernumber = "";
				for (Row row : ds) {
					// Rows arrive ordered by voucher id, so a change of id closes the previous
					// voucher, which is compared and then reset before the new voucher's totals
					// start.
					if (voucherId != 0L && voucherId != row.getLong("id")) {
						if (mainDealactivityAmount.subtract(suppAmount).compareTo(netProfitsAmount) != 0) {
							errorVouchers.add(orgid+"-"+periodid+"-"+vouchernumber+"-"+voucherId);
						}
						mainDealactivityAmount = BigDecimal.ZERO;
						suppAmount = BigDecimal.ZERO;
						netProfitsAmount = BigDecimal.ZERO;
						voucherId = row.getLong("id");
						orgid = row.getLong("org");
						periodid = row.getLong("period");
						vouchernumber = row.getString("billno");
					} else if (voucherId == 0L) {
						voucherId = row.getLong("id");
						orgid = row.getLong("org");
						periodid = row.getLong("period");
						vouchernumber = row.getString("billno");
					} 
					// Only items flagged as dealing activity count; direction "i" adds the amount
					// and any other direction subtracts it, so 100 with "i" adds 100 and 100
					// otherwise adds -100.
					if (row.getBoolean("isdealactivity")) {
						BigDecimal rowMainAmount = "i".equals(row.getString("direction")) ? row.getBigDecimal("maincfamount") : row.getBigDecimal("maincfamount").negate() ;
						mainDealactivityAmount = mainDealactivityAmount.add(rowMainAmount);
					}
					suppAmount = suppAmount.add(row.getBigDecimal("suppcfamount"));
					// Net profit sums credit minus debit over entries whose account pltype is not
					// "0".
					if (!"0".equals(row.getString("pltype"))) {
						netProfitsAmount = netProfitsAmount.add(row.getBigDecimal("credit")).subtract(row.getBigDecimal("debit"));
					}
				}
				// the last voucher is not followed by another one, check it here
				if (voucherId != 0L && mainDealactivityAmount.subtract(suppAmount).compareTo(netProfitsAmount) != 0) {
					errorVouchers.add(orgid+"-"+periodid+"-"+vouchernumber+"-"+voucherId);
				}
			}
			pagecache.put(PROGRESS, "80");
			if (DebugTrace.enable()) {
				LOG.info("checkVoucherCashflow_filter {}",orgids.get(0) + "-" + booktypes.get(0) + "-" + periods.get(0) + "-" + date);
				LOG.info("checkVoucherCashflow_errorvoucher {}", errorVouchers);
			}
			IDataModel m = this.getModel();
			m.beginInit();
			DynamicObjectCollection col = m.getEntryEntity(entryKey);
			m.deleteEntryData(entryKey);
			col.clear();
			for(String erv : errorVouchers) {
				int i = m.createNewEntryRow(entryKey);
				m.setValue("assvals", erv, i);
			}
			m.endInit();
			this.getView().updateView(entryKey);
			this.getView().showSuccessNotification("check finish");
			pagecache.put(INFO, "check finish");
			pagecache.put(PROGRESS, "100");
			// Writes the changed model back to its cache so the grid filled on the worker thread
			// is there when onProgress refreshes the view.
			model.updateCache();
			model.getDataEntity(true);
			return;
		}
		this.getView().showTipNotification("periods is null");
		pagecache.put(INFO, "periods is null");
		pagecache.put(PROGRESS, "101");
	}
	
	/* (non-Java-doc)
	 * @see kd.bos.form.control.events.ProgresssListener#onProgress(kd.bos.form.control.events.ProgressEvent)
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Reads the percent stored by checkVoucherCashflow, 5 when none is stored yet. At 100 or
		// more it stops the bar and shows the stored message: a success notice for 100 and a tip
		// for 101. It then drops the message and refreshes the result grid; the percent itself
		// stays in the cache.
		int percent = this.getPageCache().get(PROGRESS) == null ? 5 : Integer.parseInt(this.getPageCache().get(PROGRESS));
		progressEvent.setProgress(percent);
		if(percent >= 100) {
			ProgressBar progressBar = this.getControl(PROGRESSBARAP);
			progressBar.setPercent(percent);
			progressBar.stop();
			if(percent == 100) {
				this.getView().showSuccessNotification(this.getPageCache().get(INFO));
			}else {
				this.getView().showTipNotification(this.getPageCache().get(INFO));
			}
			this.getPageCache().remove(INFO);
			this.getView().updateView(entryKey);
		}
	}
	
}
