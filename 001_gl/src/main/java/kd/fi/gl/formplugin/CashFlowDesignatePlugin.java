/*
 * Drives a form that lists voucher entries' supplementary cash flow amounts as an expandable grid,
 * and lets the user designate, preset or cancel the supplementary cash flow item on the entries
 * behind a row. Row 0 holds the total for the filter kept in the page cache. Expanding a row
 * groups its vouchers either by account or by supplementary item, inserts the child rows right
 * after it, and records on it how many direct children it has. Each row stores only a generated
 * cache key; the voucher id set for that key lives in the page cache through getCache and
 * putCache, so expand, fold, designate, cancel and drill-down rebuild their query filters from
 * that set plus the row's name, type and level. Designate and cancel run from confirmation-box
 * callbacks, after which treeLoad re-expands the affected part of the tree.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class CashFlowDesignatePlugin extends DesignateCommonPlugin implements HyperLinkClickListener {

	public static final String PC_ORG = "orgId";// 核算组织Filter参数名

	// 分录Key
	private static final String ENTRYKEY = "entry";
	// 科目名称
	private static final String ITEMNAME = "accountname";
	// 金额
	private static final String AMOUNT = "amount";
	/**
	 * Grid field holding a generated cache key as text rather than voucher ids; getCacheVoucherIds
	 * turns it back into the voucher id set that the row stands for.
	 */
	private static final String VOUCHERIDS = "voucherid";
	/**
	 * Grid field holding how many direct child rows are shown right below a row. deploy sets it,
	 * folding resets it to 0, and setRvmIndexes walks it to find the rows to remove.
	 */
	private static final String COUNT = "count";
	// 类型
	private static final String TYPE = "type";
	/**
	 * Grid field holding the row depth as a numeric string. Row 0 is "1", and deploy gives
	 * children the parent's level plus one; the upward scans compare these values to find
	 * enclosing rows.
	 */
	private static final String LEVEL = "level";
	private static final String OPTIONCOLUMN = "operationcolumn";
	private static final String SUPPCALLBACK = "suppcallback";
	/**
	 * Grid field holding the supplementary item number, or the unprocessed label, of the cash flow
	 * row an account row was expanded under. Cancel and by-account expansion use it to keep the
	 * item restriction.
	 */
	private static final String SUPERIOR = "superior";
	private static final String KEY_CURRENCY = "currency";
	/**
	 * Operation keys matched in afterDoOperation: fold, expand by account, cancel designation and
	 * expand by cash flow item.
	 */
	private static final String fold = "cancel";
	private static final String bysubacct = "bysubacct";
	private static final String cancelappendixitem = "cancelappendixitem";
	private static final String byappendixitem = "byappendixitem";
	/**
	 * Row type values: "1" marks an account row and "2" a supplementary cash flow item row.
	 * Several checks compare against the literal "1" instead of this constant.
	 */
	public static final String TYPE_ACC = "1";
	public static final String TYPE_CF = "2";

	/**
	 * Page cache key for the account level that setSuperAccount rolls account rows up to. A
	 * missing value means level 1.
	 */
	public static final String ACC_SHOW_LEVEL = "acc_show_level";
	/**
	 * Result of the most recent deploy. It is kept on the instance because lineLoad reads it after
	 * supLineDeploy to learn whether re-expanding a cash flow row produced any account rows.
	 */
	private Map<String, PresetCashFlowDesignate> map = null;


	// 异常日志抓取
	public static final Log logger = LogFactory.getLog(CashFlowDesignatePlugin.class);
	

	/**
	 * Label for entries without a supplementary item. It is the display name of such rows and also
	 * the marker that designate, cancel, expand and drill-down compare names and superiors
	 * against, so they filter on suppcfitem = 0 instead of on an item number.
	 */
	private static String getDefsuppname() {
		return ResManager.loadKDString("未处理现金流量", "CashFlowDesignatePlugin_0", "fi-gl-formplugin", new Object[0]);
	}

	/**
	 * Name of the total row 0. The operation column checks for it to hide per-row buttons.
	 */
	private static String getAllacct() {
		return ResManager.loadKDString("所有科目", "CashFlowDesignatePlugin_1", "fi-gl-formplugin", new Object[0]);
	}

	/**
	 * Voucher header and entry fields read by the amount rules. entries.suppcfitem is the item id,
	 * where 0 means no item; getAppendixItem appends the item number and name when it groups by
	 * item.
	 */
	private final static String selectFields =
			"id,period, mainstatus, suppstatus, entries.id, entries.debitlocal, entries.creditlocal, "
			+ "entries.account.pltype, entries.account.longnumber,entries.account.number, "
			+ "entries.account.name, entries.account.iscash, entries.account.isbank, entries.account.iscashequivalent, "
			+ "entries.maincfitem.isdealactivity,entries.maincfitem.direction, entries.suppcfitem, "
			+ "entries.maincfamount, " + "entries.suppcfamount,billstatus,entries.account,entries.entrydc,entries.assgrp,entries.account.accounttype.accounttype";

	@Override
	public void initialize() {
		super.initialize();

		optionColumn();
	}

	/**
	 * 按行控制操作列中各按钮的显示
	 */
	private void optionColumn() {
		EntryGrid entryGrid = this.getControl(ENTRYKEY);
		// Runs as each grid cell is packaged for the client. For the operation column it hides
		// buttons by position according to the row's name, count and type, so the order of the
		// column's items matters.
		entryGrid.addPackageDataListener(pkEvent -> {
			if (pkEvent.getSource() instanceof OperationColumn) {
				OperationColumn operColumn = (OperationColumn) pkEvent.getSource();
				if (OPTIONCOLUMN.equalsIgnoreCase(operColumn.getKey())) {
					List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
					// 控制当前行是否显示
					PackageDataEvent evt = (PackageDataEvent) pkEvent;
					DynamicObject obj = (DynamicObject) evt.getRowData();

					String type = obj.getString(TYPE);
					String level = obj.getString(LEVEL);
					int count = obj.getInt(COUNT);
					String itemName = obj.getString(ITEMNAME);
					//所有科目不需要显示
					if(getAllacct().equals(itemName)||"".equals(itemName)) {
						operationColItems.get(0).setVisible(false);
						operationColItems.get(3).setVisible(false);
					}

					// The fifth button is visible only while the row currently has child rows
					// shown below it.
					if(count == 0) {
						operationColItems.get(4).setVisible(false);
					} else {
						operationColItems.get(4).setVisible(true);
					}
					// Cash flow item rows lose the third button.
					if (type != null && !type.equals(TYPE_ACC) && type.equals(TYPE_CF)) {
						operationColItems.get(2).setVisible(false);
					}
					if (level != null && level.equals("3")) {
					}
				}
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks come through itemClick, and clicks on linked grid cells through
		// hyperLinkClick.
		addItemClickListeners("toolbarap");
		EntryGrid entry = this.getControl("entry");
		entry.addHyperClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "refresh" :
				// Re-runs the query with the filter context kept in the page cache, which rebuilds
				// the grid down to row 0 alone.
				FilterContext filterContext = getFilterContextFromPageCache();
				this.doQuery(filterContext);
				break;
			case "preset" :
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				String appId = AppMetadataCache.getAppInfo("gl").getId();
				// The preset function is checked on this form; permission in any organization is
				// enough. The Yes or No answer of the following confirmation box later decides in
				// confirmCallBack whether existing designations are overwritten.
				HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId,
						"gl_cashflowdesignate", "0YH1QK63ECUV");
				if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
					showConfirmTipForPreset("preset",
							ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "CashFlowDesignatePlugin_3", "fi-gl-formplugin", new Object[0]),
							ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。",
									"CashFlowDesignatePlugin_18", "fi-gl-formplugin", new Object[0]));
				} else {
					getView().showErrorNotification(ResManager.loadKDString("无[补充资料指定]的操作[应用预设]的功能权限，请联系管理员。", "CashFlowDesignatePlugin_2", "fi-gl-formplugin", new Object[0]));
					return;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Applies mapped cash flow items to entries grouped by account and entry direction. Grouping,
	 * parameter building, and the period and closed-period checks all run before the mapping
	 * lookup, and a failing check stops with a tip before any data changes.
	 */
	private void preset(boolean coverDesigned) {
		FilterContext filterContext = getFilterContextFromPageCache();
		QFilter filters = filterContext.getqFilter();
		// When existing designations are kept, only vouchers with suppstatus 1 or 2 and entries
		// without a supplementary item are considered.
		if(!coverDesigned) {
			filters.and(new QFilter("suppstatus", "in", Arrays.asList("2","1")));
			filters.and(new QFilter("entries.suppcfitem", "=", 0L));
		}

		// Groups are keyed by account id plus entry direction, so the debit and credit sides of
		// one account can map to different items. Level and superior are passed only because the
		// shared row builder stores them.
		Map<String, PresetCashFlowDesignate> subAcct = getSubAcctForPreset(filters, "1", "");
		List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
		Set<Long> voucherIdSet = new HashSet<>(subAcct.size());
		String checkMsg = null;//前置检查是否弹提示
		// Fills paramList and voucherIdSet from the groups; a non-null result is a message to show
		// and aborts the preset.
		checkMsg = initPresetParamAndVoucherIds(subAcct, paramList, voucherIdSet);
		if(checkMsg != null) {
			getView().showTipNotification(checkMsg, 2000);
			return;
		}
		AccountBookInfo book = filterContext.getBook();
		checkMsg = checkPeriod(book, voucherIdSet);
		if(checkMsg != null) {
			getView().showTipNotification(checkMsg, 2000);
			return;
		}
		if(checkModifyHisCf(voucherIdSet)) {
			getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
					"MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
			return;
		}

		// 1. 查询科目映射关系, 并返回
		long orgId = book.getOrgId();
		long accountTableId = book.getAccountTableId();
		// One batch call resolves every parameter to an item id for the book's organization and
		// account table. An empty result means no mapping was found for any group.
		Map<PresetCashFlowItemParam, Long> presetMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
		if(CollectionUtils.isEmpty(presetMap)) {
			getView().showTipNotification(ResManager.loadKDString("没有设置科目映射关系。", "CashFlowDesignatePlugin_4", "fi-gl-formplugin", new Object[0]), 2000);
			return;
		}

		if(DebugTrace.enable()) {
			logger.info("映射关系打印格式:acctId-acctLongnumber-assgrp-dc-itemType=value,映射关系map={}", presetMapToString(presetMap));
		}
		boolean isDesignateSuccess = false;
		for (CashFlowDesignate item : subAcct.values()) {
			PresetCashFlowDesignate value = (PresetCashFlowDesignate) item;

			// 2.根据分录匹配现金流量项目
			Long itemId = presetMap.get(buildPresetParam(value));
			if(DebugTrace.enable()) {
				logger.info("分录={},附表预设值={}", value, itemId);
			}
			/*
			 * 3.将匹配到的现金流量项目,做为补充资料所以分录的现金流量项目,然后重新计算凭证状态
			 */
			if(itemId == null) {
				continue;
			}
			// entryIds holds voucher ids and voucherEntryIds holds entry ids, so this filter
			// limits the designation to exactly the entries of this group. Groups without a mapped
			// item were skipped above.
			QFilter entryIdFilter = new QFilter("id", "in", value.getEntryIds())
					.and(new QFilter("entries.id", "in", value.getVoucherEntryIds()));
			boolean hasDesignate = designate(entryIdFilter, itemId);
			// Success is reported if any group changed at least one voucher.
			if(!isDesignateSuccess) {
				isDesignateSuccess = hasDesignate;
			}
		}
		if(isDesignateSuccess) {
			getView().showSuccessNotification(ResManager.loadKDString("预设成功。", "CashFlowDesignatePlugin_6", "fi-gl-formplugin", new Object[0]),2000);
			// Rebuilds the tree under row 0, grouped by cash flow item, so the new designations
			// are visible.
			this.firstLineDeploy(0);
		}
	}

	@Override
	protected void doQuery(FilterContext filterContext) {
		QFilter qFilter = filterContext.getqFilter();
		if (qFilter == null) {
			logger.error("filterContext.getqFilter() return null!");
			return;
		}

		BigDecimal amt = this.getSumAmt(qFilter);
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYKEY);
		// getSumAmt returns null when no voucher row matches, which leaves the grid empty; a zero
		// sum still produces row 0.
		if(amt != null) {
			int index = model.createNewEntryRow(ENTRYKEY);
			model.setValue(ITEMNAME, getAllacct(), index);
			model.setValue(AMOUNT, amt, index);
			model.setValue(LEVEL, "1", index);
		}
	}

	@Override
	protected void doUpdateView() {
	}

	/**
	 * Accumulates one cash flow row per supplementary item, keyed by number_name. For example, two
	 * entries of item 01_Sales from vouchers 7 and 9 with amounts 100 and -30 give one row of 70
	 * holding voucher ids {7, 9}. Only voucher ids are kept, not entry ids.
	 */
	private void buildSuppRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
			String superior) {
		String key = row.getString("entries.suppcfitem.number") + "_" + row.getString("entries.suppcfitem.name");
		PresetCashFlowDesignate cf = null;
		if (map.get(key) == null) {
			Set<Long> set = new HashSet<>(16);
			set.add(row.getLong("id"));
			cf = new PresetCashFlowDesignate();
			map.put(key, cf);
			cf.setAmt(amt);
			// Entries with item id 0 are shown under the unprocessed label instead of their key.
			if (row.getLong("entries.suppcfitem") == 0) {
				cf.setName(getDefsuppname());
			} else {
				cf.setName(key);
			}
			cf.setEntryIds(set);
			cf.setType(TYPE_CF);
			cf.setSuperior(superior);
			cf.setLevel(newL);
		} else {
			cf = map.get(key);
			cf.setAmt(cf.getAmt().add(amt));
			cf.getEntryIds().add(row.getLong("id"));
		}
	}

	/**
	 * Accumulates one account row per account id, so the key is the plain numeric id that
	 * setSuperAccount later parses. Besides voucher ids it collects entry ids and takes the
	 * account, assist group and direction of the group's first entry.
	 */
	private void buildAcctRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
			String superior) {
		String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");
		String idKey = String.valueOf(row.getLong("entries.account"));
		if (map.get(idKey) == null) {
			Set<Long> ids = new HashSet<>(16);
			ids.add(row.getLong("id"));
			PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
			map.put(idKey, cf);
			cf.setAmt(amt);
			cf.setName(name);
			cf.setEntryIds(ids);
			cf.setType(TYPE_ACC);
			cf.setLevel(newL);
			cf.setSuperior(superior);
			List<Long> entryIds = new ArrayList<>(16);
			entryIds.add(row.getLong("entries.id"));
			cf.setVoucherEntryIds(entryIds);
			cf.setAcctId(row.getLong("entries.account"));
			cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
			cf.setItemType("3");
			cf.setAssgrpId(row.getLong("entries.assgrp"));
			cf.setDc(row.getString("entries.entrydc"));
		} else {
			PresetCashFlowDesignate cf = map.get(idKey);
			cf.setAmt(cf.getAmt().add(amt));
			cf.getEntryIds().add(row.getLong("id"));
			cf.getVoucherEntryIds().add(row.getLong("entries.id"));
		}
	}

	/**
	 * Groups filtered voucher rows by account and works out the amount of each entry from the
	 * voucher's main and supplementary status. The query is ordered by account number, so the
	 * LinkedHashMap, and the rows inserted from it, follow account number order. Budget accounts
	 * are always skipped.
	 */
	private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String newL, String superior) {
		Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
		DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(), "entries.account.number", -1);
		try {
			for (Row row : ds) {
				if (isBudgetAcct(row)) {
					continue;
				}
				String mainStatus = row.getString("mainstatus");
				String suppstatus = row.getString("suppstatus");
				// Main status neither 0 nor 1: cash-type accounts add nothing, a profit-and-loss
				// account without a dealing-activity item uses debit minus credit, a
				// non-profit-and-loss account with one uses the main cash flow amount, and status
				// 3 entries use their supplementary amount instead. Other combinations are
				// skipped.
				if (!mainStatus.equals("0")
						&& !mainStatus.equals("1")) {

					if (!isCashAcct(row)) {
						if (isPLAcct(row) && !isDealactivity(row)) {
							if (row.getString("suppstatus").equals("3")) {
								if (row.getLong("entries.suppcfitem") == 0) {
									continue;
								}
								buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
							} else {
								buildAcctRow(row.getBigDecimal("entries.debitlocal")
										.subtract(row.getBigDecimal("entries.creditlocal")), row, map, newL, superior);
							}
						} else if (!isPLAcct(row) && isDealactivity(row)) {
							if (row.getString("suppstatus").equals("3")) {
								if (row.getLong("entries.suppcfitem") == 0) {
									continue;
								}
								buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
							} else {
								// Direction "o" flips the sign: a main amount of 500 contributes
								// -500, any other direction +500.
								BigDecimal amt = "o".equals(row.getString("entries.maincfitem.direction"))
										? row.getBigDecimal("entries.maincfamount").negate()
										: row.getBigDecimal("entries.maincfamount");
								buildAcctRow(amt, row, map, newL, superior);
							}
						} else {
							continue;
						}
					}
				} else {
					// Main status 0 or 1 with suppstatus 1, 2 or 3: profit-and-loss accounts are
					// skipped and the rest contribute credit minus debit, e.g. debit 0 and credit
					// 200 give 200. Status 3 entries without an item are dropped.
					if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) {
						if (isPLAcct(row)) {
							continue;
						}
						if (row.getString("suppstatus").equals("3")) {
							if (row.getLong("entries.suppcfitem") == 0) {
								continue;
							}
							buildAcctRow(row.getBigDecimal("entries.creditlocal")
									.subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
						} else {
							buildAcctRow(row.getBigDecimal("entries.creditlocal")
									.subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
						}
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return map;
	}

	/**
	 * Selects entries and computes amounts with the same rules as getSubAcct, but groups through
	 * buildAcctRowForPreset. Its keys therefore are not plain account ids, and its map must not go
	 * through setSuperAccount.
	 */
	private Map<String, PresetCashFlowDesignate> getSubAcctForPreset(QFilter filters, String newL, String superior) {
		Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
		DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(), "entries.account.number", -1);
		try {
			for (Row row : ds) {
				if (isBudgetAcct(row)) {
					continue;
				}
				String mainStatus = row.getString("mainstatus");
				String suppstatus = row.getString("suppstatus");
				if (!mainStatus.equals("0")
						&& !mainStatus.equals("1")) {

					if (!isCashAcct(row)) {
						if (isPLAcct(row) && !isDealactivity(row)) {
							if (row.getString("suppstatus").equals("3")) {
								if (row.getLong("entries.suppcfitem") == 0) {
									continue;
								}
								buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
							} else {
								buildAcctRowForPreset(row.getBigDecimal("entries.debitlocal")
										.subtract(row.getBigDecimal("entries.creditlocal")), row, map, newL, superior);
							}
						} else if (!isPLAcct(row) && isDealactivity(row)) {
							if (row.getString("suppstatus").equals("3")) {
								if (row.getLong("entries.suppcfitem") == 0) {
									continue;
								}
								buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
							} else {
								BigDecimal amt = "o".equals(row.getString("entries.maincfitem.direction"))
										? row.getBigDecimal("entries.maincfamount").negate()
										: row.getBigDecimal("entries.maincfamount");
								buildAcctRowForPreset(amt, row, map, newL, superior);
							}
						} else {
							continue;
						}
					}
				} else {
					if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) {
						if (isPLAcct(row)) {
							continue;
						}
						if (row.getString("suppstatus").equals("3")) {
							if (row.getLong("entries.suppcfitem") == 0) {
								continue;
							}
							buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal")
									.subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
						} else {
							buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal")
									.subtract(row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
						}
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return map;
	}

	/*
	 * 按凭证分录构造需要处理的现金分录数据
	 * 以科目+借贷方向组装key
	 */
	private void buildAcctRowForPreset(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
			String superior) {
		String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");
		// Adding a long to a String concatenates, so the key is the account id followed by the
		// entrydc value; the two sides of account 1001 end up in two different groups.
		String idKey = row.getLong("entries.account") + row.getString("entries.entrydc");
		if (map.get(idKey) == null) {
			Set<Long> ids = new HashSet<>(16);
			ids.add(row.getLong("id"));
			PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
			map.put(idKey, cf);
			cf.setAmt(amt);
			cf.setName(name);
			cf.setEntryIds(ids);
			cf.setType(TYPE_ACC);
			cf.setLevel(newL);
			cf.setSuperior(superior);
			List<Long> entryIds = new ArrayList<>(16);
			entryIds.add(row.getLong("entries.id"));
			cf.setVoucherEntryIds(entryIds);
			cf.setAcctId(row.getLong("entries.account"));
			cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
			cf.setItemType("3");
			cf.setAssgrpId(row.getLong("entries.assgrp"));
			cf.setDc(row.getString("entries.entrydc"));
		} else {
			PresetCashFlowDesignate cf = map.get(idKey);
			cf.setAmt(cf.getAmt().add(amt));
			cf.getEntryIds().add(row.getLong("id"));
			cf.getVoucherEntryIds().add(row.getLong("entries.id"));
		}
	}

	/**
	 * Rolls account rows up to the display level held in the page cache. Rows meeting at one
	 * ancestor are merged: the first is renamed to the ancestor and absorbs the others' voucher
	 * ids and amounts. Example at level 1: 100201 with 40 and 100202 with 60, both under 1002,
	 * become one row 1002_name of 100. Entry ids of the merged rows are not combined.
	 */
	private Map<String, PresetCashFlowDesignate> setSuperAccount(Map<String, PresetCashFlowDesignate> map) {
		String str = this.getPageCache().get(ACC_SHOW_LEVEL);
		int level = str == null ? 1 : Integer.parseInt(str);

		Map<Object, TreeNode> accIdMap = this.getAccountMap();
		Map<String, PresetCashFlowDesignate> newMap = new LinkedHashMap<>();
		for (Map.Entry<String, PresetCashFlowDesignate> entry : map.entrySet()) {

			// Every key must be a plain account id, as built by buildAcctRow; other keys make the
			// parse throw.
			Long id = Long.valueOf(entry.getKey());
			TreeNode node = accIdMap.get(id);
			// Accounts absent from the account map, or shallower than the display level, are
			// dropped from the result.
			if (node == null) {
				continue;
			}

			node = getNodeByLevel(node, level);
			if (node == null) {
				continue;
			}

			PresetCashFlowDesignate value = entry.getValue();
			String name = node.getPropValue("number") + "_" + node.getPropValue("name");
			value.setName(name);
			String idKey = String.valueOf(node.getId());
			newMap.compute(idKey, (k, v) -> {
				if (v == null) {
					return value;
				} else {
					Set<Long> entryIds = v.getEntryIds();
					entryIds.addAll(value.getEntryIds());
					v.setAmt(v.getAmt().add(value.getAmt()));
					return v;
				}
			});

		}
		return newMap;
	}

	/**
	 * Climbs parents until the node's level equals the target; a node already shallower than the
	 * target yields null. Example: target 1 from a level-3 node returns its grandparent.
	 */
	private TreeNode getNodeByLevel(TreeNode node, int level) {
		int nodeLevel = (int) node.getPropValue("level");
		if (nodeLevel == level) {
			return node;
		} else if (nodeLevel > level) {
			return getNodeByLevel(node.getParent(), level);
		} else {
			return null;
		}
	}

	/**
	 * 折叠当前行
	 */
	private void foldCurrentRow(IDataModel model, int curIndex) {
		// Removes the rows shown below the current row and sets its count to 0, so the next
		// expansion starts from an empty branch.
		List<Integer> rmvIndexes = getRvmRows(model, curIndex);

		int[] ints = rmvIndexes.stream().mapToInt(Integer::intValue).toArray();
		model.deleteEntryRows("entry", ints);

		model.setValue("count", 0, curIndex);

	}

	private List<Integer> getRvmRows(IDataModel model, int curIndex) {
		int count = ((int) model.getValue(COUNT, curIndex));
		List<Integer> rmvIndexes = new ArrayList<>();
		setRvmIndexes(curIndex, count, rmvIndexes, model);

		return rmvIndexes;
	}

	/**
	 * Walks the count chain below a row. Example: row 1 has count 2, row 2 has count 1 and row 4
	 * has count 0; it collects 2, then row 2's child 3, skips past it and collects 4, giving [2,
	 * 3, 4].
	 */
	private void setRvmIndexes(int curIndex, int count, List<Integer> rmvIndexes, IDataModel model) {
		for (int i = 0; i < count; i++) {
			curIndex++;
			rmvIndexes.add(Integer.valueOf(curIndex));
			int cnt = (int) model.getValue(COUNT, curIndex);
			setRvmIndexes(curIndex, cnt, rmvIndexes, model);
			curIndex += cnt;
		}
	}

	/**
	 * Returns the number part of the nearest account row's name, or null when the search ends at
	 * row 0.
	 */
	private String getSupAccountNumber() {
		int index = getSupAccountIndex();
		if (index != 0) {
			String name = ((String) this.getModel().getValue(ITEMNAME, index)).trim();
			return name.split("_")[0];
		}
		return null;
	}

	private int getSupAccountIndex() {
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
		return getSupAccountIndex(curIndex);
	}

	/**
	 * Finds the account row that encloses curIndex, returning curIndex itself for an account row
	 * and 0 when none is found. Example: row 1 cash flow level 2, row 2 account 1002 level 3, row
	 * 3 cash flow level 4; for row 3 the scan meets row 2 at level 3 and returns 2.
	 */
	private int getSupAccountIndex(int curIndex) {
		IDataModel model = this.getModel();

		int curLevel = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		String curType = (String) model.getValue(TYPE, curIndex);
		if ("1".equals(curType)) {
			return curIndex;
		}

		// Each shallower row found lowers the target level by one; reaching a level-2 row that is
		// not an account ends the search with 0.
		for (int i = curIndex; i > 0; i--) {
			int level = Integer.parseInt((String) model.getValue(LEVEL, i));
			if (level < curLevel) {
				String type = (String) model.getValue(TYPE, i);

				if (type.equals(TYPE_ACC)) {
					return i;
				}

				if (level == 2) {
					return 0;
				}

				curLevel--;
			}
		}
		return 0;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String id = evt.getCallBackId();
		switch (id) {
			case "designate" :
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					this.openSuppItemF7Page();
				}
				break;
			case "preset" :
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					preset(true);
				} else if(evt.getResult().equals(MessageBoxResult.No)) {
					preset(false);
				}
				break;
			case "cancelcf":
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// Reads the row index stored by the cancelappendixitem branch of
					// afterDoOperation before it opened this box.
					String curIndex = (String) this.getPageCache().get("curindex");
					if(StringUtils.isNotEmpty(curIndex)) {
						boolean hasCancel = cancelSuppOp(this.getModel(), Integer.parseInt(curIndex));
						if(hasCancel) {
							// treeLoad works from the grid's current row, not from the cached
							// index.
							this.treeLoad(true, 0);
							this.getView().showSuccessNotification(
									ResManager.loadKDString("取消成功。", "CashFlowDesignatePlugin_21", GLApp.instance.formpluginModule()));
						}
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Builds the entry filter for the current row and designates itemId on it. Row 0 uses the
	 * whole cached filter; other rows combine their cached voucher ids with an account or item
	 * restriction. The tree is refreshed only if some voucher changed.
	 */
	private boolean designItemOp(long itemId) {
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);

		QFilter qfilter = null;
		if (curIndex == 0) {
			FilterContext filterContext = this.getFilterContextFromPageCache();
			qfilter = filterContext.getqFilter();
		} else {
			String type = (String) model.getValue(TYPE, curIndex);
			QFilter facctNum = null;
			String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
			String acctNum = itemName.split("_")[0];
			if (type.equals(TYPE_ACC)) {
				// An account row covers every leaf account under its number, e.g. 1002 expands to
				// 100201 and 100202.
				facctNum = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
				// 找到当前科目所处级次的所有父级，并查找所有父级中有无现金流量项目
				int superCashFlowExcludeSelf = getSuperCashFlowExcludeSelf(curIndex, model);
				// Inside a cash flow branch, only entries still carrying that branch's item, or no
				// item for the unprocessed label, are designated.
				if(superCashFlowExcludeSelf != -1) {
					String cfName = ((String) model.getValue(ITEMNAME, superCashFlowExcludeSelf)).trim();
					String cfNumber = cfName.split("_")[0];
					if(getDefsuppname().equals(cfNumber)) {
						facctNum.and(new QFilter("entries.suppcfitem", "=", 0));
					} else {
						facctNum.and(new QFilter("entries.suppcfitem.number", "=", cfNumber));
					}
				}
			} else if (type.equals(TYPE_CF)) {
				if (itemName.equals(getDefsuppname())) {
					facctNum = new QFilter("entries.suppcfitem", "=", 0);
				} else {
					facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
				}

				// A cash flow row nested under an account row is limited to that account's leaves.
				List<String> subAccts = getAcctNum();
				if (!subAccts.isEmpty()) {
					QFilter facct = new QFilter("entries.account.number", "in", subAccts);
					facctNum = facctNum.and(facct);
				}

			}

			String infoKey = ((String) model.getValue(VOUCHERIDS, curIndex));
			Set<Long> ids = getCacheVoucherIds(infoKey);

			QFilter fid = new QFilter("id", "in", ids);

			qfilter = fid.and(facctNum);
		}

		boolean hasDesignate = designate(qfilter, itemId);
		if(hasDesignate) {
			this.treeLoad(false, itemId);
		}
		return hasDesignate;
	}


	private List<String> getAcctNum() {
		String supAccountNumber = getSupAccountNumber();
		if (supAccountNumber == null) {
			return new ArrayList<>();
		} else {
			return getSubAccNumber(supAccountNumber);
		}
	}

	/**
	 * Writes itemId as the supplementary item of the matching entries, voucher by voucher, and
	 * reports whether at least one voucher was processed.
	 */
	private boolean designate(QFilter qfilter, long itemId) {
		Set<String> bookIds = new HashSet<>();
		List<DynamicObject> vouList = new ArrayList<>();
		List<Object[]> paramList = new ArrayList<>();
		checkParam(qfilter);
		boolean hasDesignate = false;
		boolean hasAuditVchs = false;
		// Org and book type come from the form filter and feed the per-voucher check on modifying
		// reviewed vouchers.
		long orgId = (long)this.getFilterValue("org.id");
		long bookTypeId = (long)this.getFilterValue("booktype.id");
		try {
			// Ordering by voucher id keeps each voucher's entries contiguous, which the
			// flush-on-id-change loop relies on.
			DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qfilter.toArray(), "id", -1);
			try {
				if (ds.hasNext()) {
					Map<Long, BigDecimal> map = new HashMap<>();
					long voucherId = 0;
					for (Row row : ds) {
						//已审核且参数‘修改已审核凭证现金流量’关闭
						if(! GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, row.getLong("period"), row.getString("billstatus"))) {
							hasAuditVchs = true;
							continue;
						}
						// When the voucher id changes, the previous voucher's entry amounts go to
						// calVoucherStatus, which collects save parameters, vouchers and book ids;
						// the map is then cleared for the next voucher.
						if (voucherId != 0 && row.getLong("id") != voucherId) {
							CashFlowItemHelper.calVoucherStatus(voucherId, map, itemId, TYPE_CF,
									bookIds, paramList, vouList, false);
							map.clear();
						}
						voucherId = row.getLong("id");
						String suppStatus = row.getString("suppstatus");
						// Status 3 entries that already have an item keep their supplementary
						// amount; those without one are left out.
						if (suppStatus.equals("3")) {
							if (row.getLong("entries.suppcfitem") == 0) {
								continue;
							}
							map.put(row.getLong("entries.id"), row.getBigDecimal("entries.suppcfamount"));
						} else {

							String mainStatus = row.getString("mainstatus");
							// Unlike the grouping loops, only main status 0 takes the
							// credit-minus-debit branch, so main status 1 follows the
							// profit-and-loss and dealing-activity rules here. Cash accounts in
							// that branch add nothing.
							if (!mainStatus.equals("0")) {
								if (!isCashAcct(row)) {
									if (isPLAcct(row) && !isDealactivity(row)) {
										map.put(row.getLong("entries.id"),
												row.getBigDecimal("entries.debitlocal")
														.subtract(row.getBigDecimal("entries.creditlocal")));
									} else if (!isPLAcct(row) && isDealactivity(row)) {
										BigDecimal amt = row.getBigDecimal("entries.maincfamount");
										if ("o".equals(row.getString("entries.maincfitem.direction"))) {
											amt = amt.negate();
										}
										map.put(row.getLong("entries.id"), amt);
									} else {
										continue;
									}
								}
							} else {
								if (isPLAcct(row)) {
									continue;
								} else {
									map.put(row.getLong("entries.id"),
											row.getBigDecimal("entries.creditlocal")
													.subtract(row.getBigDecimal("entries.debitlocal")));
								}
							}
						}
					}

					// The last voucher is never followed by an id change, so it is flushed here.
					// voucherId stays 0 when every row was skipped, and then nothing is reported
					// as designated.
					if (voucherId != 0) {
						CashFlowItemHelper.calVoucherStatus(voucherId, map, itemId,
								TYPE_CF, bookIds, paramList, vouList, false);
						hasDesignate = true;
					}
				}
				// All collected changes are saved in one call after the loop.
				CashFlowItemHelper.saveData(paramList, vouList);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} finally {
			// Balances of the touched books are recalculated in finally, so this runs even if
			// saving throws after some book ids were collected.
			if (!bookIds.isEmpty()) {
				CashFlowItemHelper.calBal(bookIds);
			}
		}
		if(hasAuditVchs) {
			this.getView().showTipNotification(ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。",
					"CashFlowDesignatePlugin_19", "fi-gl-formplugin", new Object[0]));
		}
		return hasDesignate;
	}

	/**
	 * 指定或取消补充资料后，刷新当前行所在的分录树
	 */
	private void treeLoad(boolean isCancel, long itemId) {
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);

		if (curIndex == 0) {
			firstLineDeploy(curIndex);
		} else {
			String type = (String) model.getValue(TYPE, curIndex);

			switch (type) {
				case TYPE_ACC :
					// 如果上级存在现金流量项目则按该项目刷新，否则刷新本级。
					int cfIndex = this.getSuperCashFlowExcludeSelf(curIndex, model);
					if(cfIndex != -1) {
						int supAccountIndex = getSupAccountIndex(cfIndex);
						if(supAccountIndex == 0) {
							if(isCancel) {
								// 找到包含该现金流量的科目行并刷新
								lineLoad(model, curIndex, cfIndex, getDefsuppname());
							} else {
								// The new item's number is needed because lineLoad finds the
								// target cash flow row by name.
								QFilter filter = new QFilter("id","=",itemId);
								DynamicObject dyn = QueryServiceHelper.queryOne("gl_cashflowitem","number",filter.toArray());
								String number = dyn.getString("number");
								lineLoad(model, curIndex, cfIndex, number);
							}
						} else {
							// 重新部署上级科目下的分录
							callDeploy(model, supAccountIndex, true);
						}
					} else {
						// 重新部署本级分录
						callDeploy(model, curIndex, true);
					}
					break;
				// Cash flow rows re-expand the account enclosing their branch, or rebuild from row
				// 0 when there is none.
				case TYPE_CF :
					// 1.先找到所属的上级现金流量项目
					cfIndex = this.getSuperCashFlowExcludeSelf(curIndex, model);
					if(cfIndex != -1) {
						//2.找到所属的可刷新的科目分录
						int supAccountIndex = getSupAccountIndex(cfIndex);
						if (supAccountIndex == 0) {
							//第一行刷新
							firstLineDeploy(0);
						} else {
							// 重新布置全部科目
							callDeploy(model, supAccountIndex, true);
						}
					} else {
						//1.先找到所属的科目分录
						int supAccountIndex = getSupAccountIndex();
						if (supAccountIndex == 0) {
							//第一行刷新
							firstLineDeploy(0);
						} else {
							// 重新布置全部科目
							callDeploy(model, supAccountIndex, true);
						}
					}

					break;
				default :

					// 重新部署本级分录
					callDeploy(model, curIndex, true);
					break;
			}
		}
	}

	/**
	 * 指定了2（含）级次的现金流量项目后,将对应科目分录的一级科目和该现金流量项目，构建到对应的级次位置
	 * @param model 分录
	 *            @param curIndex 当前级次
	 *            @param cfIndex 当前能包含现金流量的上2级
	 */
	private void lineLoad(IDataModel model, int curIndex, int cfIndex, String itemName) {
		model.getDataEntity(true);
		DynamicObjectCollection col = model.getEntryEntity("entry");
		String infoKey = ((String) model.getValue(VOUCHERIDS, curIndex));
		Set<Long> ids = getCacheVoucherIds(infoKey);

		//刷新科目树.因为科目下现金流量不一定是同一个
		supLineDeploy(model, cfIndex);
		// Empty means the old cash flow row has no account rows left, so its cache entry is
		// dropped and the row at cfIndex is removed twice, taking the cash flow row and the row
		// after it.
		if(map == null || map.size() == 0) {
			model.getDataEntity(true);
			DynamicObjectCollection col1 = model.getEntryEntity("entry");
			infoKey = (String) model.getValue(VOUCHERIDS, cfIndex);
			Map<Long, Set<Long>> key2VoucherIds = getCache();
			key2VoucherIds.remove(Long.parseLong(infoKey));
			this.putCache(key2VoucherIds);
			col1.remove(cfIndex);
			col1.remove(cfIndex);
			this.getView().updateView("entry");

		}

		//先找到本分录填补的现金流量，并获取其在列表的下标
		int defSupIndex = 0;
		Map<String, Integer> cashFlowIndexs = new LinkedHashMap<>(col.size());
		// Finds the last cash flow row whose name contains the target item, and indexes every cash
		// flow row by the number before '_'.
		for(int i=0;i<col.size();i++) {
			if(TYPE_CF.equals(((DynamicObject)col.get(i)).getString(TYPE))) {
				if(((DynamicObject)col.get(i)).getString(ITEMNAME).contains(itemName)) {
					defSupIndex = i;
				}
				cashFlowIndexs.put(((DynamicObject)col.get(i)).getString(ITEMNAME).split("_")[0], i);
			}
		}
		//2.刷新该分录
		if(defSupIndex > 0) {
			//现金流量存在,那么就将本次分录加入到该现金流列表中
			//3.重构加现金流的行
			infoKey = (String) model.getValue(VOUCHERIDS, defSupIndex);
			Map<Long, Set<Long>> key2VoucherIds = getCache();
			Set<Long> defSupIds = key2VoucherIds.get(Long.parseLong(infoKey));
			// The current row's voucher ids are added to that row's cached set before it is
			// re-expanded, so the moved entries appear under their new item.
			defSupIds.addAll(ids);
			this.putCache(key2VoucherIds);

			// 重新布置全部科目
			supLineDeploy(model, defSupIndex);
		} else {
			//重新获取本科目下的现金流量
			QFilter fid = new QFilter("id", "in", ids);
			// Otherwise the vouchers are regrouped by item and rows are inserted only for items
			// not already shown, each with a new cache key; the level passed is TYPE_CF, i.e. "2".
			Map<String, PresetCashFlowDesignate> nullItemMap = getAppendixItem(fid,TYPE_CF, "");
			if(nullItemMap != null && nullItemMap.size() > 0) {
				Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
				long[] infoKeys = this.batchGenGlobalIds(nullItemMap.size());
				int index0;
				int keyIndex = 0;
				for (CashFlowDesignate cf : nullItemMap.values()) {
					String number = cf.getName();
					if(cashFlowIndexs.containsKey(number.split("_")[0])) {
						continue;
					}
					DynamicObject obj = (DynamicObject) ((DynamicObjectType) col.getDynamicObjectType()).createInstance();
					obj.set("accountname", cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					infoKey2VoucherIds.put(infoKeys[keyIndex], cf.getEntryIds());
					obj.set(VOUCHERIDS, Long.toString(infoKeys[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					// A new row goes before the first shown item that sorts after it, or at the
					// end when none does.
					index0 = getInsertCfIndex(cashFlowIndexs, cf.getName());
					if(index0<0) {
						index0 = col.size();
					}
					col.add(index0, obj);
					keyIndex++;
				}
				this.putCache(infoKey2VoucherIds);
				this.getView().updateView("entry");
			}
		}
	}

	/**
	 * Returns the row index of the first cached number that sorts after itemName, or -1. Example:
	 * {"01": 3, "05": 7} and "03_Sales" give 7. It relies on cashFlowIndexs being in row order
	 * with rows sorted by number.
	 */
	private int getInsertCfIndex(Map<String, Integer> cashFlowIndexs, String itemName) {
		for (Map.Entry<String, Integer> entry : cashFlowIndexs.entrySet()) {
			if (itemName.compareTo(entry.getKey()) < 0) {
				return entry.getValue();
			}
		}
		return  -1;
	}

	/**
	 * Re-expands a cash flow row by account: entries of its cached vouchers with that item, or
	 * with no item for the unprocessed label, limited to the enclosing account's leaves when there
	 * is one.
	 */
	private void supLineDeploy(IDataModel model, int cfIndex) {
		String itemName = ((String) model.getValue(ITEMNAME, cfIndex)).trim();
		String acctNum = itemName.split("_")[0];
		String superior = "";
		int level = Integer.parseInt((String) model.getValue(LEVEL, cfIndex));
		// Only cash flow rows at level 2 or less are re-expanded.
		if(level > 2) {
			return;
		}

		QFilter fsupp = null;
		if (itemName.equals(getDefsuppname())) {
			fsupp = new QFilter("entries.suppcfitem", "=", 0);
			superior = getDefsuppname();
		} else {
			fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
			superior = acctNum;
		}

		String supAcctNum = null;
		int index = getSupAccountIndex(cfIndex);
		if (index != 0) {
			String name = ((String) this.getModel().getValue(ITEMNAME, index)).trim();
			supAcctNum = name.split("_")[0];
		}

		if (supAcctNum != null) {
			fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
		}

		// 根据上级科目的级次确定下级科目的显示级次
		DataSet ds = getDataSetByNumber(supAcctNum);
		// Child accounts are shown one level below the enclosing account; when the lookup returns
		// no row the level stays 1.
		level = 1;
		for (Row d : ds) {
			level = ((Integer) d.getInteger("level")).intValue() + 1;
		}
		this.getPageCache().put(ACC_SHOW_LEVEL, String.valueOf(level));

		// 获取源科目凭证数据
		String infoKey = ((String) model.getValue(VOUCHERIDS, cfIndex));
		Set<Long> ids = getCacheVoucherIds(infoKey);
		QFilter fid = new QFilter("id", "in", ids);

		// 重新布置全部科目
		deploy(fid.and(fsupp), false, 1, cfIndex, superior);
	}

	/**
	 * Scans the rows above curIndex for shallower cash flow rows. Each match overwrites the
	 * result, so the match nearest the top wins, and the scan stops after the first shallower
	 * level-2 row. Returns -1 when nothing matches, including for row 0.
	 */
	private int getSuperCashFlowExcludeSelf(int curIndex, IDataModel model) {
		int level = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		boolean isSupContainCashFlow = false;
		for (int i=curIndex-1; i>0; i--) {
			int lv = Integer.parseInt((String) model.getValue(LEVEL, i));
			if(lv < level) {
				String t = (String) model.getValue(TYPE, i);
				if(t.equals(TYPE_CF)) {
					//只返回最后一个现金流量(所属的上一级别科目下的.即非第1级别和本级别同时包含的现金流量)
					curIndex = i;
					isSupContainCashFlow = true;
				}

				if(lv == 2) {
					break;
				}
			}
		}
		return  isSupContainCashFlow ? curIndex : -1;
	}

	/**
	 * Rebuilds everything under row 0 from the cached filter, grouped by cash flow item.
	 */
	private void firstLineDeploy(int curIndex) {
		FilterContext filterContext = getFilterContextFromPageCache();
		QFilter filters = filterContext.getqFilter();
		deploy(filters, true, 2, curIndex, "");
	}

	/**
	 * With isByAccount the row is filtered by its account's leaves and its children are grouped by
	 * cash flow item; otherwise it is filtered by item number and the children are grouped by
	 * account.
	 */
	private void callDeploy(IDataModel model, int curIndex, boolean isByAccount) {
		String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
		String acctNum = itemName.split("_")[0];
		String infoKey = ((String) model.getValue(VOUCHERIDS, curIndex));
		Set<Long> ids = getCacheVoucherIds(infoKey);
		QFilter fid = new QFilter("id", "in", ids);
		if (isByAccount) {
			List<String> accNumbers = getSubAccNumber(acctNum);
			QFilter facctNum = new QFilter("entries.account.number", "in", accNumbers);
			deploy(fid.and(facctNum), false, 2, curIndex, "");
		} else {
			QFilter facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
			deploy(fid.and(facctNum), false, 1, curIndex, "");
		}
	}

	/**
	 * Returns the numbers of all leaf accounts under acctNum; for a leaf account this is just its
	 * own number.
	 */
	private List<String> getSubAccNumber(String acctNum) {
		List<String> result = new ArrayList<>();

		DataSet dyn = getDataSetByNumber(acctNum);
		setLeafAccount(dyn, result);
		return result;
	}

	private DataSet getDataSetByNumber(String acctNum) {
		FilterContext filterContext = getFilterContextFromPageCache();
		AccountBookInfo book = filterContext.getBook();
		long org = book.getOrgId();
		long accountTableId = book.getAccountTableId();
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
		QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
		QFilter numFilter = new QFilter("number", "=", acctNum);
		String sel = "id,isleaf,number,level,masterid";
		return QueryServiceHelper.queryDataSet("", "bd_accountview", sel, new QFilter[] { orgFilter, atFilter, numFilter }, null);
	}

	/**
	 * Adds leaf numbers and, for each non-leaf row, queries the children whose parent is its id or
	 * master id, recursing until a level has no non-leaf rows.
	 */
	private void setLeafAccount(DataSet dyn, List<String> result) {
		List<Long> parentIds = new ArrayList<>();
		for (Row row : dyn) {
			if (row.getBoolean("isleaf").booleanValue()) {
				result.add(row.getString("number"));
			} else {
				parentIds.add(row.getLong("masterid"));
				parentIds.add(row.getLong("id"));
			}
		}

		if (parentIds.size() != 0) {
			QFilter pFilter = new QFilter("parent", "in", parentIds);
			FilterContext filterContext = getFilterContextFromPageCache();
			AccountBookInfo book = filterContext.getBook();
			long org = book.getOrgId();

			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
			DataSet children = QueryServiceHelper.queryDataSet(getClass().getName() + ".account",
					"bd_accountview", "id,number,isleaf,masterid",
					new QFilter[]{pFilter, orgFilter}, null);
			setLeafAccount(children, result);
		}
	}

	/**
	 * Removes the supplementary item from the entries behind the row at curIndex, using the same
	 * row-to-filter rules as designation, and reports whether any voucher was processed.
	 */
	private boolean cancelSuppOp(IDataModel model, int curIndex) {
		QFilter qfilter = null;
		if (curIndex == 0) {
			FilterContext filterContext = this.getFilterContextFromPageCache();
			qfilter = filterContext.getqFilter();
		} else {
			String type = (String) model.getValue(TYPE, curIndex);
			String item = null;
			String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
			String acctNum = itemName.split("_")[0];

			String infoKey = ((String) model.getValue(VOUCHERIDS, curIndex));
			Set<Long> ids = getCacheVoucherIds(infoKey);

			QFilter fid = new QFilter("id", "in", ids);
			QFilter facctNum = null;
			if (type.equals(TYPE_ACC)) {
				item = "entries.account.number";
				List<String> acctNums = getSubAccNumber(acctNum);
				facctNum = new QFilter(item, "in", acctNums);

				// An account row under a named item is limited to that item; under the unprocessed
				// label or at top level no item filter is added.
				String sup = (String) model.getValue(SUPERIOR, curIndex);
				if(StringUtils.isNotEmpty(sup) && !getDefsuppname().equals(sup)) {
					facctNum = facctNum.and(new QFilter("entries.suppcfitem.number", "=", sup));
				}
			} else if (type.equals(TYPE_CF)) {
				item = "entries.suppcfitem.number";
				facctNum = new QFilter(item, "in", acctNum);
				List<String> subAccts = getAcctNum();
				if (!subAccts.isEmpty()) {
					QFilter facct = new QFilter("entries.account.number", "in", subAccts);
					facctNum = facctNum.and(facct);
				}
			}
			qfilter = fid.and(facctNum);
		}

		Set<String> bookIds = new HashSet<>();
		List<DynamicObject> vouList = new ArrayList<>();
		List<Object[]> paramList = new ArrayList<>();
		//param对象是引用类型，结果集筛选完后再通过引用传到保存方法，所以声明在try外面
		checkParam(qfilter);//检查取消操作可能引起的提示
		boolean hasAuditVchs = false;
		boolean hasCancel = false;
		long orgId = (long)this.getFilterValue("org.id");
		long bookTypeId = (long)this.getFilterValue("booktype.id");
		try {
			// Only voucher and entry ids are read; no amount rules apply on this path.
			DataSet ds = VoucherQueryUtils.queryDataSet("id, period,billstatus, entries.id", qfilter.toArray(), null, -1);
			try {
				List<Long> entryIds = new ArrayList<>();
				long voucherId = 0;
				for (Row r : ds) {
					//已审核且参数‘修改已审核凭证现金流量’关闭
					if(! GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, r.getLong("period"), r.getString("billstatus"))) {
						hasAuditVchs = true;
						continue;
					}

					// Same flush-on-id-change pattern as designate: entry ids are collected per
					// voucher and passed on when the id changes and once more after the loop.
					if (voucherId != 0 && r.getLong("id") != voucherId) {
						CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, TYPE_CF, bookIds, paramList, vouList);
						entryIds.clear();
					}
					voucherId = r.getLong("id");
					// Rows with entry id 0 carry no entry and are not passed on.
					if (r.getLong("entries.id") != 0) {
						entryIds.add(r.getLong("entries.id"));
					}
				}

				if (voucherId != 0) {
					CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, TYPE_CF, bookIds, paramList, vouList);
					hasCancel = true;
				}
				CashFlowItemHelper.saveData(paramList, vouList);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} finally {
			if (!bookIds.isEmpty()) {
				CashFlowItemHelper.calBal(bookIds);
			}
		}
		if(hasAuditVchs) {
			this.getView().showTipNotification(ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。",
					"CashFlowDesignatePlugin_19", "fi-gl-formplugin", new Object[0]));
		}

		return hasCancel;
	}


	/**
	 * Rebuilds the children of curIndex. type 1 groups the filtered entries by account and rolls
	 * them up to the display level; type 2 groups them by cash flow item. Children get the
	 * parent's level plus one, and each gets a new cache key for its voucher ids. Nothing changes
	 * when the grouping is empty.
	 */
	private void deploy(QFilter filter, boolean firstLine, int type, int curIndex, String superior) {
		String level = (String) this.getModel().getValue(LEVEL, curIndex);
		String newL = String.valueOf(Integer.parseInt(level) + 1);
		if (type == 1) {
			map = getSubAcct(filter, newL, superior);
			map = setSuperAccount(map);
		} else if (type == 2) {
			map = getAppendixItem(filter, newL, superior);
		}

		if (map != null && map.size() > 0) {
			IDataModel model = getModel();
			model.getDataEntity(true);
			DynamicObjectCollection col = model.getEntryEntity("entry");
			Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
			long[] infoKey = this.batchGenGlobalIds(map.size());
			int keyIndex = 0;
			if (firstLine) {
				int size = col.size();
				// Removing from the end keeps the remaining indexes valid; row 0 stays.
				for (int i = size - 1; i > 0; i--) {
					infoKey2VoucherIds.remove(Long.valueOf(((DynamicObject) col.get(i)).getString(VOUCHERIDS)));
					col.remove(i);
				}

				for (CashFlowDesignate cf : map.values()) {
					DynamicObject obj = col.addNew();
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME, tabs + cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					infoKey2VoucherIds.put(infoKey[keyIndex], cf.getEntryIds());
					obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					keyIndex++;
				}
			} else {
				List<Integer> rvmRows = getRvmRows(model, curIndex);
				// Descending order means each removal leaves the smaller indexes still to be
				// removed where they were.
				rvmRows.sort(Comparator.reverseOrder());

				for (int rvmRow : rvmRows) {
					infoKey2VoucherIds.remove(Long.valueOf(((DynamicObject) col.get(rvmRow)).getString(VOUCHERIDS)));
					col.remove(rvmRow);
				}

				int index = curIndex;

				for (CashFlowDesignate cf : map.values()) {
					DynamicObject obj = new DynamicObject(
							((DynamicObjectType) model.getDataEntityType().getAllEntities().get(ENTRYKEY)));
					// Incrementing first puts the first child right after curIndex and keeps map
					// order below it.
					index++;
					col.add(index, obj);
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME, tabs + cf.getName());
					obj.set(AMOUNT, cf.getAmt());
					obj.set(TYPE, cf.getType());
					obj.set(LEVEL, cf.getLevel());
					infoKey2VoucherIds.put(infoKey[keyIndex], cf.getEntryIds());
					obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR, cf.getSuperior());
					keyIndex++;
				}

			}

			this.putCache(infoKey2VoucherIds);
			// The count tells later folds and re-expansions how many direct children sit below
			// this row.
			model.setValue(COUNT, map.size(), curIndex);
			this.getView().updateView("entry");
		}
	}

	private String getTabs(String level) {
		String tabs = "";
		return tabs;
	}

	/**
	 * Groups the filtered entries by supplementary item, ordered by item number, skipping entries
	 * whose amount is zero.
	 */
	private Map<String, PresetCashFlowDesignate> getAppendixItem(QFilter filter, String newL, String superior) {
		Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
		String selField = selectFields + ", entries.suppcfitem.number, entries.suppcfitem.name";
		DataSet ds = VoucherQueryUtils.queryDataSet(selField, filter.toArray(), "entries.suppcfitem.number", -1);
		try {
			if (ds.hasNext()) {
				for (Row row : ds) {
					BigDecimal amt = getAppendixAmt(row);
					if (amt.signum() != 0) {
						this.buildSuppRow(amt, row, map, newL, superior);
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return map;
	}

	/**
	 * Amount an entry contributes to the supplementary figures; budget accounts and unmatched
	 * cases give zero. Example: main status 2, a profit-and-loss account, no dealing-activity
	 * item, debit 300 and credit 100 gives 200.
	 */
	private BigDecimal getAppendixAmt(Row row) {
		//过滤预算科目
		if (isBudgetAcct(row)) {
			return BigDecimal.ZERO;
		}

		BigDecimal amt = new BigDecimal("0");
		String mainStatus = row.getString("mainstatus");
		String suppStatus = row.getString("suppstatus");
		if (!mainStatus.equals("0")
				&& !mainStatus.equals("1")) {

			if (!isCashAcct(row)) {
				boolean isPL = isPLAcct(row);
				boolean isDealactivity = isDealactivity(row);
				if (isPL && !isDealactivity) {
					return row.getBigDecimal("entries.debitlocal")
							.subtract(row.getBigDecimal("entries.creditlocal"));
				} else if (!isPL && isDealactivity) {
					amt = row.getBigDecimal("entries.maincfamount");
					if ("o".equals(row.getString("entries.maincfitem.direction"))) {
						amt = amt.negate();
					}
					return amt;
				}
			}
		} else {
			// Main status 0 or 1: status 3 entries with an item give their supplementary amount,
			// and other non-profit-and-loss entries give credit minus debit.
			if (suppStatus.equals("1") || suppStatus.equals("3")
					|| suppStatus.equals("2")) {

				if (suppStatus.equals("3")) {
					if (row.getLong("entries.suppcfitem") != 0) {
						return row.getBigDecimal("entries.suppcfamount");
					}
				} else if (!isPLAcct(row)) {
					return row.getBigDecimal("entries.creditlocal")
							.subtract(row.getBigDecimal("entries.debitlocal"));
				}
			}
		}
		return amt;
	}

	/**
	 * 获取第一行补充资料的余额。
	 */
	private BigDecimal getSumAmt(QFilter filter) {
		DataSet dataset = VoucherQueryUtils.queryDataSet(selectFields, filter.toArray(), null, -1);
		try {
			if (dataset.hasNext()) {
				BigDecimal sumAmt = new BigDecimal("0");
				long time = System.currentTimeMillis();
				for (Row row : dataset) {
					sumAmt = sumAmt.add(this.getAppendixAmt(row));
				}
				logger.info("for each cost : " + (System.currentTimeMillis() - time) + " ms");
				return sumAmt;
			}
		} finally {
			if (dataset != null) {
				dataset.close();
			}
		}
		return null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String id = evt.getActionId();
		switch (id) {
			case SUPPCALLBACK :
				ListSelectedRowCollection col = (ListSelectedRowCollection) evt.getReturnData();
				if (col != null && col.size() > 0) {
					// Only the first selected item is used.
					long itemId = Long.parseLong(col.get(0).getPrimaryKeyValue().toString());
					boolean result  = this.designItemOp(itemId);
					if(result) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("指定成功。", "CashFlowDesignatePlugin_20", GLApp.instance.formpluginModule()));
					}
				}
				break;
			default :
				break;
		}

	}

	/**
	 * Joins ids with commas: [5, 9] gives "5,9", and an empty list gives "".
	 */
	private String transfterStr(List<Long> entryIds) {
		StringBuilder s = new StringBuilder(16);
		for (long id : entryIds) {
			s.append(id).append(',');
		}
		if (s.length() > 1) {
			s.setLength(s.length() - 1);
		}
		return s.toString();
	}

	/**
	 * Opens the cash flow item list for the filter's organization, limited to enabled leaf items
	 * of type "3" with isprefit false; the choice comes back to closedCallBack under SUPPCALLBACK.
	 */
	private void openSuppItemF7Page() {
		ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
		CloseCallBack callBack = new CloseCallBack(this, SUPPCALLBACK);
		bsp.setCloseCallBack(callBack);
		FilterContext filterContext = getFilterContextFromPageCache();
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
		QFilter filter = new QFilter("type", "=", "3");
		QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE));
		QFilter enableFilter = new QFilter("enable","=","1");

		List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
		qFilters.add(filter);
		qFilters.add(filter2);
		qFilters.add(enableFilter);
		qFilters.add(orgFilter);
		this.getView().showForm(bsp);

	}

	private boolean isDealactivity(Row row) {
		return row.getBoolean("entries.maincfitem.isdealactivity");
	}

	private boolean isPLAcct(Row row) {
		// A null pltype also counts as profit-and-loss.
		return !"0".equals(row.getString("entries.account.pltype"));
	}

	private boolean isCashAcct(Row row) {
		// Any one of the cash, bank or cash equivalent flags makes a cash-type account.
		return row.getBoolean("entries.account.iscash") || row.getBoolean("entries.account.isbank")
				|| row.getBoolean("entries.account.iscashequivalent");
	}

	private boolean isBudgetAcct(Row row) {
		return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		if (fieldName.equals(ITEMNAME)) {
			int index = evt.getRowIndex();
			String type = (String) this.getModel().getValue(TYPE, index);
			if (TYPE_ACC.equals(type)) {
				String infoKey = ((String) this.getModel().getValue(VOUCHERIDS, index));
				Set<Long> ids = getCacheVoucherIds(infoKey);
				QFilter fid = new QFilter("id", "in", ids);
				this.hyperVoucher(fid);
			} else if (TYPE_CF.equals(type)) {
				String itemName = (String) this.getModel().getValue(ITEMNAME, index);
				String num = itemName.split("_")[0];
				String infoKey = ((String) this.getModel().getValue(VOUCHERIDS, index));
				Set<Long> ids = getCacheVoucherIds(infoKey);

				if (getDefsuppname().equals(itemName)) {
					this.hyperCashFlowList("", ids, "supp");
				} else {
					this.hyperCashFlowList(num, ids, "supp");
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate eo = (FormOperate) args.getSource();
		String key = eo.getOperateKey();

		IDataModel model = this.getModel();
		int curIndex = this.getModel().getEntryCurrentRowIndex("entry");
		switch (key) {
			case bysubacct:// 按科目显示
				QFilter fsupp = null;
				if (curIndex == 0) {
					// Resetting to 1 makes the top-level expansion roll every account up to its
					// level-1 ancestor.
					this.getPageCache().put(ACC_SHOW_LEVEL, "1");
					FilterContext filterContext = getFilterContextFromPageCache();
					QFilter filters = filterContext.getqFilter();
					deploy(filters, true, 1, curIndex, "");
				} else {
					String itemName = ((String) this.getModel().getValue(ITEMNAME, curIndex)).trim();
					String acctNum = itemName.split("_")[0];

					String itemType = ((String) this.getModel().getValue(TYPE, curIndex)).trim();

					String superior = "";
					String supAcctNum = null;
					// Account row: its leaves, kept within the item of the branch it sits in, are
					// expanded again by account.
					if ("1".equals(itemType)) {
						String sup = (String) this.getModel().getValue(SUPERIOR, curIndex);

						supAcctNum = acctNum;
						fsupp = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
						superior = (String) this.getModel().getValue(SUPERIOR, curIndex);
						if(StringUtils.isNotEmpty(sup)) {
							if (sup.equals(getDefsuppname())) {
								fsupp = fsupp.and(new QFilter("entries.suppcfitem", "=", 0));
							} else {
								fsupp = fsupp.and(new QFilter("entries.suppcfitem.number", "=", sup));
							}
						}
					} else {
						int level = Integer.parseInt((String) this.getModel().getValue(LEVEL, curIndex));

						// Cash flow rows deeper than level 2 are not expanded by account.
						if (level > 2) {
							return;
						}

						if (itemName.equals(getDefsuppname())) {
							fsupp = new QFilter("entries.suppcfitem", "=", 0);
							superior = getDefsuppname();
						} else {
							fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
							superior = acctNum;
						}

						supAcctNum = getSupAccountNumber();
						if (supAcctNum != null) {
							fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
						}
					}

					// 根据上级科目的级次确定下级科目的显示级次
					DataSet ds = getDataSetByNumber(supAcctNum);
					int level = 1;
					for (Row d : ds) {
						level = ((Integer) d.getInteger("level")).intValue() + 1;
					}
					this.getPageCache().put(ACC_SHOW_LEVEL, String.valueOf(level));

					// 获取源科目凭证数据
					String infoKey = ((String) this.getModel().getValue(VOUCHERIDS, curIndex));
					Set<Long> ids = getCacheVoucherIds(infoKey);
					QFilter fid = new QFilter("id", "in", ids);

					// 重新布置全部科目
					deploy(fid.and(fsupp), false, 1, curIndex, superior);
				}
				break;
			case byappendixitem:// 按现金流量项目显示
				int cfIndex = this.getSuperCashFlowExcludeSelf(curIndex,model);
				// Nothing happens when a shallower cash flow row sits above the current row.
				if(cfIndex != -1) {
					return;
				}

				if (curIndex == 0) {
					firstLineDeploy(curIndex);
				} else {
					callDeploy(model, curIndex, true);
				}

				break;
			case "designitem":
				FilterContext filterContext = this.getFilterContextFromPageCache();
				AccountBookInfo book = filterContext.getBook();
				// A disabled book, enable "0", blocks the change before any voucher check.
				if ("0".equals(book.getEnable())) {
					this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作", "CashFlowDesignatePlugin_12", "fi-gl-formplugin", new Object[0]));
					return;
				}
				String cacheId = (String) model.getValue(VOUCHERIDS,model.getEntryCurrentRowIndex("entry"));
				Set<Long> voucherIdSet = getCacheVoucherIds(cacheId);
				String checkMsg = checkPeriod(book, voucherIdSet);
				if(checkMsg != null) {
					this.getView().showTipNotification(checkMsg, 2000);
					return;
				}

				if(checkModifyHisCf(voucherIdSet)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
							"CashFlowDesignatePlugin_17", "fi-gl-formplugin", new Object[0]),2000);
					return;
				}

				// 补充资料
				showConfirmTip("designate",
						ResManager.loadKDString("此操作将会用选择的补充资料项目替换已选行的补充资料项目，是否继续？",
								"CashFlowDesignatePlugin_13", "fi-gl-formplugin", new Object[0]),
						ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。", "CashFlowDesignatePlugin_18",
								"fi-gl-formplugin", new Object[0]));
				break;
			case cancelappendixitem:// 取消补充资料
				filterContext = this.getFilterContextFromPageCache();
				book = filterContext.getBook();
				if ("0".equals(book.getEnable())) {
					this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作", "CashFlowDesignatePlugin_12", "fi-gl-formplugin", new Object[0]));
					return;
				}
				cacheId = (String) model.getValue(VOUCHERIDS,model.getEntryCurrentRowIndex("entry"));
				voucherIdSet = getCacheVoucherIds(cacheId);
				if(checkModifyHisCf(voucherIdSet)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
							"CashFlowDesignatePlugin_17", "fi-gl-formplugin", new Object[0]),2000);
					return;
				}
				// The index is stored so the cancelcf confirmation callback can read it.
				this.getPageCache().put("curindex", curIndex + "");
				showConfirmTip("cancelcf",
						ResManager.loadKDString("此操作将会取消已选行的补充资料项目，是否继续？",
								"CashFlowDesignatePlugin_22", "fi-gl-formplugin", new Object[0]),
						ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改现金流量项目。", "CashFlowDesignatePlugin_18",
								"fi-gl-formplugin", new Object[0]));

				break;
			case fold:// 折叠

				// Folding row 0 deletes every other row from the end and resets its count.
				if (curIndex == 0) {
					int count = model.getEntryRowCount("entry");
					for (int i = count - 1; i > 0; i--) {
						model.deleteEntryRow("entry", i);
					}
					model.setValue(COUNT, 0, 0);
				} else {
					foldCurrentRow(model, curIndex);
				}
				break;
			case "exportexcel" :
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				String appId = AppMetadataCache.getAppInfo("gl").getId();
				// Export needs the export function permission on this form in at least one
				// organization.
				HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId,
						"gl_cashflowdesignate", "0YH1MN9OTQ4J");
				if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
					List<String> columnNames = new ArrayList<>(2);
					columnNames.add(ITEMNAME);
					columnNames.add(AMOUNT);
					this.exportEntry(columnNames);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("无[补充资料指定]的操作[引出]的功能权限，请联系管理员。", "CashFlowDesignatePlugin_14", "fi-gl-formplugin", new Object[0]));
					return;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Writes the name and amount columns of every grid row to a file and starts its download;
	 * shows a tip when the grid is empty and always returns null.
	 */
	public OperationResult exportEntry(List<String> columnNames) {
		IDataModel model = this.getModel();
		int entryRowCount = this.getModel().getEntryRowCount("entry");
		if (entryRowCount == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有需要引出的数据。", "CashFlowDesignatePlugin_15", "fi-gl-formplugin", new Object[0]), 2000);
			return null;
		}

		DynamicObjectCollection dynColl = model.getEntryEntity("entry");
		EntityType entryType = (EntityType) dynColl.getDynamicObjectType();
		List<KeyValue> captions = prepareCaptions(entryType, columnNames);
		ListExporter exporter = new ListExporter("entry", captions);
		int i = 1;

		List<Object> rowdata = new ArrayList<>();
		for (DynamicObject row : dynColl) {
			for (IDataEntityProperty prop : entryType.getFields().values()) {
				if ((prop instanceof EntryProp) || (!columnNames.contains(prop.getName()))) {
					continue;
				}
				Object val = row.get(prop);
				if (!kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
					if ((prop instanceof FlexProp)) {
						List<Map<String, Object>> flexValues = (List) FlexValueFormatUtils.getListDisplayValue(row, (FlexProp) prop, ((FlexProp) prop).getBasePropertyKey());
						List<String> displayValues = new ArrayList<>();
						for (Map<String, Object> item : flexValues) {
							String alias = (String) item.get("alias");
							if (kd.bos.dataentity.utils.StringUtils.isNotBlank(alias)) {
								displayValues.add(alias);
							}
						}
						val = String.join("; ", displayValues);
					} else if ((prop instanceof DecimalProp)) {
						if ((prop instanceof AmountProp)) {
							// Amount values held as arrays are reduced to their first element.
							if ((val.getClass().isArray()) && (((Object[]) val).length >= 2)) {
								val = ((Object[]) val)[0];
							}
							// Amount columns take precision and sign from the model's currency
							// field, so a currency value must be set.
							DynamicObject currency = (DynamicObject)model.getValue(KEY_CURRENCY);
							NumberPrecision number = new NumberPrecision(currency.getInt("amtprecision"), currency.getString("sign"), false,
									new BigDecimal(val.toString()));
							val = number;
						} else {
							NumberPrecision number = new NumberPrecision(((DecimalProp) prop).getScale(), null, false,
									new BigDecimal(val.toString()));
							val = number.toString();
						}
						// Zero values are blanked unless the field shows zeros; thousands
						// separators are removed before comparing.
						if (!((DecimalProp) prop).isZeroShow()) {
							if (BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0) {
								val = null;
							}
						}
					}
				}
				rowdata.add(val);
			}
			exporter.writeLine(rowdata, i++);
			rowdata.clear();
		}
		LocalDate now = LocalDate.now();
		// The file name ends in month and day, e.g. "0307" for 7 March.
		String url = exporter.flush(model.getDataEntityType(),
				String.format(ResManager.loadKDString("引出补充资料指定分录数据_%s", "CashFlowDesignatePlugin_16", "fi-gl-formplugin", new Object[0]),
						String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())));

		this.getView().download(UrlService.getAttachmentFullUrl(url));
		return null;
	}

	/**
	 * Builds export captions in field order for the listed columns; amount columns get a caption
	 * with an extra format array, the others a nested KeyValue.
	 */
	private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {
		List<KeyValue> captions = new ArrayList<>(columnNames.size());
		for (IDataEntityProperty prop : entryType.getFields().values()) {
			if ((prop instanceof EntryProp) || (!columnNames.contains(prop.getName()))) {
				continue;
			}
			if ((prop instanceof AmountProp)) {
				captions.add(
						new KeyValue(prop.getName(), prop.getDisplayName().toString(), new Object[] {1, Integer.valueOf(100), "right"}));
			} else {
				captions.add(new KeyValue(prop.getName(), new KeyValue(prop.getDisplayName().toString(), new ArrayList<>())));
			}
		}
		return captions;
	}

}
