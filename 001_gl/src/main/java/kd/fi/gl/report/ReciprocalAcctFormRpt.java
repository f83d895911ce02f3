/*
 * Drives a reciprocal (往来) account report form by setting up its filters, lookups and navigation,
 * and by filling in columns of each page of report rows. Account, check-item and period lookups
 * are narrowed to accounts and periods whose reciprocal initialisation has ended for the chosen
 * org and book type. Default periods are set when the form is created and again whenever org or
 * book type changes. processRowData first fills voucher type, voucher number and account columns,
 * then adds the numbers of the vouchers that each row was written off against. Hyperlinks and the
 * navlog toolbar item open vouchers, sub-ledger or assist reports, or the write-off log report for
 * the clicked row.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class ReciprocalAcctFormRpt extends AbstractReportFormPlugin {
	private static final String GL_ASSIST_BD = "gl_assist_bd";
	private static final String GL_ASSIST_TXT = "gl_assist_txt";
	private static final String ORG = "org";
	protected static final String ID = "id";
	protected static final String ACCOUNTTABLE = "accounttable";
	protected static final String _ID = "_id";
	/**
	 * The %s is filled with either the account full name field or the plain name field, depending
	 * on the showfullname system parameter; the aliases are the keys read back in setVoucherInfo.
	 */
	private static final String VCH_SELECT_FIELDS = "id, vouchertype.name vouchertype, billno voucherno, "
			+ "entries.id entryid, entries.account.masterid acctmasterid,"
			+ "entries.account.id accountid, entries.account.number accountnumber, %s accountname";
	
	/**
	 * acctmasterid is the left-hand join key matched against the account alias of
	 * INIT_STATUS_SELECT_FIELDS.
	 */
	private static final String INIT_RECORD_SELECT_FIELDS = "id, account.masterid acctmasterid";

	/**
	 * Here account carries the account master id so it can be joined to acctmasterid, while
	 * accountid carries the concrete account version id.
	 */
	private static final String INIT_STATUS_SELECT_FIELDS = "account.masterid account, account.id accountid, account.number accountnumber, %s accountname";

	@Override
	public void initialize() {
		super.initialize();
		// Binding the grid to gl_voucher makes its field keys resolve against voucher fields;
		// setVoucherFilterFields then limits which keys are offered.
		FilterGrid filterGrid = this.getControl("voucherfiltergridap");
		filterGrid.setEntityNumber("gl_voucher");
		setVoucherFilterFields(filterGrid);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks are routed to itemClick, where the navlog item is handled.
		this.addItemClickListeners("toolbarap");
		// 科目F7过滤
		BasedataEdit account = this.getControl("account");
		account.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			IDataModel model = this.getModel();
			List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
			// 科目须已结束往来期初、为末级科目且启用往来核算
			Long orgId = (Long) model.getValue("org_id");
			Long bookTypeId = (Long) model.getValue("booktype_id");
			qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
			// Only leaf accounts with reciprocal checking enabled (accheck) can be picked.
			QFilter qf = new QFilter("isleaf", "=", true).and(new QFilter("accheck", "=", true));
			qFilters.add(qf);
		});
		BasedataEdit assgrp = this.getControl("fieldname");
		assgrp.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			// account is a multi-select field, so each element wraps the real account under
			// fbasedataid.
			DynamicObjectCollection accts = (DynamicObjectCollection)this.getModel().getValue("account");
			List<Object> assgrpIds = new ArrayList<>();
			for(DynamicObject dyo : accts) {
				DynamicObject acct = dyo.getDynamicObject("fbasedataid");
				DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
				for (DynamicObject item : entry) {
					// Only check items with enaccheck set contribute their asstactitem id; a check
					// item shared by two accounts is added twice, which an in filter tolerates.
					boolean isAccheck = item.getBoolean("enaccheck");
					if(!isAccheck)
						continue;
					DynamicObject asstactitem = item.getDynamicObject("asstactitem");
					assgrpIds.add(asstactitem.getPkValue());
				}
			}
			// With no accounts selected, or none with enabled check items, the lookup is left
			// unrestricted.
			if(!assgrpIds.isEmpty()) {
				QFilter qf = new QFilter("id", "in", assgrpIds);
				param.getListFilterParameter().getQFilters().add(qf);
				List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
			}
		});
		// 监听超链接
		ReportList control = this.getControl("reportlistap");
		control.addHyperClickListener(evt -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
			String name = evt.getFieldName();
			DynamicObject acct = rowData.getDynamicObject("accountno");
			DynamicObject item = rowData.getDynamicObject("assgrp");
			ReportQueryParam queryParam = this.getQueryParam();
			// A voucherid of 0 marks an initial-balance record with no voucher, so clicking its
			// empty voucher number does nothing.
			if ("voucherno".equals(name)) {
				// 凭证号超链接
				long vid = rowData.getLong("voucherid");
				if (vid != 0) {
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
				}
			} else if ("accountno".equals(name)) {
				// 科目超链接
				Long accId = acct.getLong("id");
				// The org is taken from the filter the report ran with, not from the current
				// model; if it is empty the click is ignored.
				DynamicObject org = queryParam.getFilter().getDynamicObject("org");
				if (org == null)
					return;
				long orgId = org.getLong("id");
				new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView()).orgId(orgId).accountId(accId).build()
						.apply();
			} else if ("assgrp".equals(name)) {
				// 辅助核算组合超链接
				Long accId = acct.getLong("id");
				Long assgrpId = item.getLong("id");
				DynamicObject org = queryParam.getFilter().getDynamicObject("org");
				if (org == null)
					return;
				long orgId = org.getLong("id");
				new NavToAssRpt.Builder(queryParam, this.getView()).accountId(accId).orgId(orgId).assgrpId(assgrpId)
						.build().apply();
			} else if ("writeoffvoucherno".equals(name)) {
				// 核销凭证号超链接
				BigDecimal amountfor = (BigDecimal) rowData.getBigDecimal("amountfor");
				BigDecimal amountbalfor = (BigDecimal) rowData.getBigDecimal("amountbalfor");
				// When the amount equals its open balance, nothing has been written off, so there
				// is no counterpart voucher to open.
				if (amountfor.compareTo(amountbalfor) == 0) {
					return;
				}
				// Positive (or zero) amounts are looked up as buyerentry and read their
				// writeoffentry counterpart; negative amounts swap the roles, e.g. amountfor -100
				// queries writeoffentry = entryid and reads buyerentry.
				String filter = "buyerentry";
				String selectField = "writeoffentry";
				if (amountfor.compareTo(BigDecimal.ZERO) < 0) {
					filter = "writeoffentry";
					selectField = "buyerentry";
				}
				long id = rowData.getLong("entryid");
				QFilter entryFilter = new QFilter(filter, "=", id);
				try (DataSet ds = QueryServiceHelper.queryDataSet(
						"ReciprocalAccount_LinkVoucher",
						"gl_reciprocal_log",
						selectField, 
						new QFilter[] {entryFilter}, null)){
					// 根据id查出核销对方的往来记录id
					Set<Long> acccurrentIds = new HashSet<>(1);
					for(Row row : ds) {
						long recId = row.getLong(selectField);
						if(recId != 0l) {
							acccurrentIds.add(recId);
						}
					}
					
					// With no log rows for this entry, no form is opened.
					if(CollectionUtils.isNotEmpty(acccurrentIds)) {
						// 根据核销对方的往来记录id查出凭证id
						QFilter idF = new QFilter("id","in", acccurrentIds);
						try (DataSet recDs = QueryServiceHelper.queryDataSet("ReciprocalAccount_LinkVoucher", "gl_acccurrent",
								"voucherid", new QFilter[] {idF}, null)){
							Set<Long> voucherIds = new HashSet<>(1);
							for(Row row : recDs) {
								long voucherid = row.getLong("voucherid");
								if(voucherid != 0l)
									voucherIds.add(voucherid);
							}
							if (CollectionUtils.isNotEmpty(voucherIds)) {
			                    // A single counterpart voucher opens directly; several open a
			                    // voucher list in a new tab limited to exactly those ids, with
			                    // filter panels hidden.
			                    if (voucherIds.size() == 1) {
			                    	DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			                        VoucherUtil.hyperVoucher(org.getLong("id"),voucherIds.iterator().next(), this.getView());
			                    } else {
			                        ListShowParameter showParameter = new ListShowParameter();
			                        showParameter.setBillFormId("gl_voucher");
			                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			                        showParameter.setShowFilter(false);
			                        showParameter.setShowQuickFilter(false);
			                        for (long linkVoucherId : voucherIds) {
			                            showParameter.addLinkQueryPkId(linkVoucherId);
			                        }
			                        this.getView().showForm(showParameter);
			                    }
			                }
						}
					}
				}
			}
		});
		BasedataEdit speriod = this.getControl("startperiod");
		speriod.addBeforeF7SelectListener(evt -> {
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			
			// Periods below the smallest ended-init period id are hidden; when getMinInitPeriod
			// returns 0 (no ended initialisation), the filter id < 0 leaves the lookup empty.
			long mpid = getMinInitPeriod(org, booktype);
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			if(mpid !=0) {
				QFilter qf = new QFilter("id",">=",mpid);
				param.getListFilterParameter().getQFilters().add(qf);
			}else {
				QFilter qf = new QFilter("id","<",0);
				param.getListFilterParameter().getQFilters().add(qf);
			}
		});
		BasedataEdit eperiod = this.getControl("endperiod");
		// Same restriction as the start period lookup, so both ends of the range obey the same
		// lower bound.
		eperiod.addBeforeF7SelectListener(evt -> {
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			
			long mpid = getMinInitPeriod(org, booktype);
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			if(mpid !=0) {
				QFilter qf = new QFilter("id",">=",mpid);
				param.getListFilterParameter().getQFilters().add(qf);
			}else {
				QFilter qf = new QFilter("id","<",0);
				param.getListFilterParameter().getQFilters().add(qf);
			}
		});
	}

	/**
	 * Builds the filter passed to the write-off log report by setting values on the FilterInfo
	 * returned by getQueryParam().getFilter(): account, account table, a possibly raised end
	 * period and, for the assgrp key, flex filters from the record's dimension values.
	 */
	private FilterInfo getFilterInfo(String key, DynamicObject record) {
		// 获取过滤条件
		FilterInfo curinfo = this.getQueryParam().getFilter();
		List<FilterItemInfo> flexfilters = new ArrayList<>();
		// The account column of the gl_acccurrent record is used as an account master id here.
		long masterid = record.getLong("account");
		if (Objects.nonNull(curinfo.getDynamicObject("endperiod"))) {
			Date endDate = curinfo.getDynamicObject("endperiod").getDate("enddate");
			// The master id is resolved to the account version valid on the end date of the
			// selected end period.
			DynamicObject acctId = GLUtil.getAccIdByMasterId(record.getLong("org"), masterid, endDate);
			curinfo.getFilterItem("account").setValue(acctId.getPkValue());
		}
		// 科目表
		long acctTblId = record.getLong("accounttable");
		curinfo.getFilterItem("accounttable").setValue(acctTblId);
		DynamicObject bookVersion = BusinessDataServiceHelper.loadSingleFromCache("gl_book_version",
				new QFilter[] {
						new QFilter("org", "=", record.getLong("org")),
						new QFilter("booktype", "=", record.getLong("booktype")),
						new QFilter("accounttable", "=", acctTblId)
		});
		// If the book version has an enable period later than the chosen end period, the end
		// period is raised to it, e.g. end period id 100 with enable period 105 becomes 105.
		if (bookVersion != null) {
			Long period = bookVersion.getLong("enableperiod.id");
			Long endPeriod = curinfo.getLong("endperiod");
			if (endPeriod.compareTo(period) < 0) {
				curinfo.getFilterItem("endperiod").setValue(period);
			}
		}
		// 核算维度值
		if ("assgrp".equals(key)) {
			// The dimension group id is looked up in both the base-data and text value tables;
			// each row becomes a flex filter asstype in {assval}.
			Long assgrp = record.getLong("assgrp");
			try (DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle",
					GL_ASSIST_BD, "hg, asstype, assval",
					new QFilter[] {new QFilter("hg", "in", assgrp)}, null)) {
				for (Row row : assistSet) {
					flexfilters.add(new FilterItemInfo(row.getString("asstype"),
							Collections.singleton(row.get("assval")), "in"));
				}
			}
			try (DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle",
					GL_ASSIST_TXT, "hg, asstype, assval",
					new QFilter[] {new QFilter("hg", "in", assgrp)}, null)) {
				for (Row row : assistSet) {
					flexfilters.add(new FilterItemInfo(row.getString("asstype"),
							Collections.singleton(row.get("assval")), "in"));
				}
			}
		}
		// The flex filter list is replaced outright, so for any key other than assgrp it ends up
		// empty.
		curinfo.setFlexFilterItems(flexfilters);
		return curinfo;
	}

	/**
	 * Opens the write-off log report in a new tab with the prepared filter and passes the
	 * reciprocal record id as the acccurrent custom parameter.
	 */
	private void navToRecipLog(FilterInfo curinfo, long id) {
		//核销未核销明细分录，核销日志查询
		ReportShowParameter report = new ReportShowParameter();
		report.setFormId("gl_rpt_reciprocal_log");
		report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(curinfo);
		report.setQueryParam(queryParam);
		report.setCustomParam("acccurrent", id);
		this.getView().showForm(report);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
			case "navlog":
				ReportList control = this.getControl("reportlistap");
				int[] selectRows = control.getEntryState().getSelectedRows();
				// Exactly one selected row is required; zero or several rows only show a tip.
				if (selectRows.length != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一行联查核销日志。",
							"ReciprocalAcctFormRpt_0",
							"fi-gl-formplugin",
							new Object[0]));
					return;
				}
				DynamicObject rowData = control.getReportModel().getRowData(selectRows[0]);
				Long entryId = rowData.getLong("entryid");
				// A row whose entryid does not match a gl_acccurrent record, such as a summary
				// line, cannot be traced to a log and shows a tip instead.
				DynamicObject record = QueryServiceHelper.queryOne("gl_acccurrent",
						"org,booktype,account,assgrp,accounttable",
						new QFilter[] {new QFilter("id", "=", entryId)});
				if (record == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择明细行联查核销日志",
							"ReciprocalAcctFormRpt_1",
							"fi-gl-formplugin",
							new Object[0]));
					return;
				}

				// 获取过滤条件
				FilterInfo curinfo = this.getFilterInfo("assgrp", record);
				this.navToRecipLog(curinfo, entryId);
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case ORG:
			case "booktype":
				// 组织或账簿类型变化时重新初始化期间
				if (e.getChangeSet()[0].getNewValue() == null) {
					return;
				}
				initPeriod();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Currency items are loaded before the periods are set, and both run once for each new
		// data model.
		initCurrency();
		initPeriod();
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// Order matters: setVoucherInfo fills voucherno first, and setWriteOffVoucherno reads
		// those numbers to avoid querying them again.
		setVoucherInfo(rowData, queryParam);
		setWriteOffVoucherno(rowData);
	}

	private void setVoucherInfo(DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// 设置凭证和会计科目信息
		FilterInfo filterInfo = queryParam.getFilter();
		// Org and book type must both be present in the report filter, or the getPkValue calls
		// fail.
		Long orgId = (Long) filterInfo.getDynamicObject("org").getPkValue();
		Long bookTypeId = (Long) filterInfo.getDynamicObject("booktype").getPkValue();
		Set<Long> voucherIds = new HashSet<>(64);
		Set<Long> voucherEntryIds = new HashSet<>(64);
		Set<Long> accIds = new HashSet<>(8);
		Set<Long> initRecordIds = new HashSet<>(8);
		
		for (DynamicObject row : rowData) {
			long voucherId = row.getLong("voucherid");
			voucherIds.add(voucherId);
			voucherEntryIds.add(row.getLong("voucherentry"));
			accIds.add(row.getLong("accountno.id"));
			// 收集期初记录id
			if (voucherId == 0) {
				initRecordIds.add(row.getLong("entryid"));
			}
		}
		
		// 没有任何凭证分录和科目的情况
		if (voucherEntryIds.isEmpty() && accIds.isEmpty()) {
			return;
		}
		boolean showfullname = (Boolean) GLUtil.getSystemParam("showfullname", orgId);
		// Shared by the initial-record and voucher lookups so each account id maps to one
		// placeholder object holding id, number and masterid.
		Map<Long, DynamicObject> accountDynMap = new HashMap<>(8);
		
		// 先查询期初记录对应会计科目masterid
		QFilter initRecordFilter = new QFilter("id", "in", initRecordIds);
		DataSet initRecordDataSet  = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",
				INIT_RECORD_SELECT_FIELDS, new QFilter[] {initRecordFilter}, null);
		List<String> initRecordCols = GLUtil.getDataSetCols(initRecordDataSet);
		
		// 查询账簿和科目是否已结束往来期初
		QFilter initStatusfilter = new QFilter("org", "=", orgId);
		initStatusfilter.and(new QFilter("booktype", "=", bookTypeId));
		initStatusfilter.and(new QFilter("isendinit", "=", true));
		
		String initStatusSelectField = String.format(INIT_STATUS_SELECT_FIELDS, (showfullname ? "account.fullname" : "account.name"));
		DataSet endInitStatusDs = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
				"gl_reci_init_state", initStatusSelectField, new QFilter[] { initStatusfilter }, null);
		List<String> endInitStatusCols = GLUtil.getDataSetCols(endInitStatusDs);
		
		// 关联期初记录与结束期初状态
		DataSet resultDt = initRecordDataSet.leftJoin(endInitStatusDs).on("acctmasterid", "account")
				.select(initRecordCols.toArray(new String[0]), endInitStatusCols.toArray(new String[0]))
				.finish();
		
		Map<Long, Tuple2<DynamicObject, String>> recordAndAccountMap = new HashMap<>(8);
		for (Row row : resultDt) {
			Long accountId = row.getLong("accountid");
			DynamicObject acctDynamicObject = accountDynMap.computeIfAbsent(accountId, k -> {
				return BusinessDataServiceHelper.newDynamicObject("bd_accountview");
			});
			acctDynamicObject.set(ID, accountId);
			acctDynamicObject.set("number", row.getString("accountnumber"));
			acctDynamicObject.set("masterid", row.getString("acctmasterid"));
			recordAndAccountMap.put(row.getLong("id"),
					new Tuple2<>(accountDynMap.get(accountId), row.getString("accountname")));
		}
		
		// Both filters are applied together, so only the voucher entries actually shown on this
		// page are read, keyed below by entry id.
		QFilter vchEntryFilter = new QFilter("entries.id", "in", voucherEntryIds);
		QFilter vchIdsFilter = new QFilter("id", "in", voucherIds);
		String vchSelectField = String.format(VCH_SELECT_FIELDS,
				(showfullname ? "entries.account.fullname" : "entries.account.name"));
		
		DynamicObjectCollection vchDyn = QueryServiceHelper.query("ReciprocalAcctFormRpt_setVoucherInfo_queryVocher",
				"gl_voucher", vchSelectField, new QFilter[] { vchIdsFilter, vchEntryFilter }, null);
		
		Map<Long, Tuple2<String, String>> vchEntryMap = new HashMap<>(vchDyn.size());
		Map<Long, Tuple2<DynamicObject, String>> acctMap = new HashMap<>(vchDyn.size());
		
		for (DynamicObject vchRow : vchDyn) {
			Long accountId = vchRow.getLong("accountid");
			DynamicObject acctDynamicObject = accountDynMap.computeIfAbsent(accountId, 
					k -> {return BusinessDataServiceHelper.newDynamicObject("bd_accountview"); });
			acctDynamicObject.set(ID, accountId);
			acctDynamicObject.set("number", vchRow.getString("accountnumber"));
			acctDynamicObject.set("masterid", vchRow.getString("acctmasterid"));
			
			vchEntryMap.put(vchRow.getLong("entryid"),
					new Tuple2<>(vchRow.getString("vouchertype"), vchRow.getString("voucherno")));
			acctMap.put(vchRow.getLong("entryid"), 
					new Tuple2<>(accountDynMap.get(accountId), vchRow.getString("accountname")));
		}
		
		for (DynamicObject row : rowData) {
			Long vchEntryId = row.getLong("voucherentry");
			// 期初记录只设置会计科目，凭证字号、凭证号保持为空
			if (vchEntryId == 0) {
				Long entryId = row.getLong("entryid");
				
				Tuple2<DynamicObject, String> accountTuple = recordAndAccountMap.get(entryId);
				if (accountTuple != null) {
					row.set("accountno", accountTuple.t1);
					row.set("accountname", accountTuple.t2);
				}
				continue;
			}
			
			// Voucher rows take account, voucher type and voucher number from their own voucher
			// entry; rows with no match keep their existing values.
			Tuple2<DynamicObject, String> accountTuple = acctMap.get(vchEntryId);
			if (accountTuple != null) {
				row.set("accountno", accountTuple.t1);
				row.set("accountname", accountTuple.t2);
			}
			
			Tuple2<String, String> vchEntryTuple = vchEntryMap.get(vchEntryId);
			if (vchEntryTuple != null) {
				row.set("vouchertype", vchEntryTuple.t1);
				row.set("voucherno", vchEntryTuple.t2);
			}
		}
	}

	/**
	 * 设置核销凭证字号
	 *
	 * @param rowData
	 */
	private void setWriteOffVoucherno(DynamicObjectCollection rowData) {
		// 计算核销方和被核销方
		Map<Long, String> reciIdVchNoMap = new HashMap<>();
		List<Long> acccurrentIds = new ArrayList<>();
		List<Long> buyerEntryIds = new ArrayList<>();
		List<Long> writeoffEntryIds = new ArrayList<>();
		for (DynamicObject row : rowData) {
			Long acccurrentId = (Long) row.getLong("entryid");
			acccurrentIds.add(acccurrentId);
			BigDecimal amountfor = (BigDecimal) row.getBigDecimal("amountfor");
			BigDecimal amountbalfor = (BigDecimal) row.getBigDecimal("amountbalfor");
			// Rows with nothing written off are still collected in acccurrentIds but are left out
			// of both side lists.
			if (amountfor.compareTo(amountbalfor) == 0) {
				continue;
			}
			String voucherno = row.getString("voucherno");
			if(StringUtils.isNotEmpty(voucherno)) {
				reciIdVchNoMap.put(acccurrentId, voucherno);
			}
			// Positive amounts are searched as buyer side and negative ones as write-off side;
			// zero amounts join neither list.
			if (amountfor.compareTo(BigDecimal.ZERO) > 0) {
				buyerEntryIds.add(acccurrentId);
			} else if (amountfor.compareTo(BigDecimal.ZERO) < 0) {
				writeoffEntryIds.add(acccurrentId);
			}
		}

		if (acccurrentIds.isEmpty()) {
			return;
		}
		// 查询buyerentry所在的核销日志
		String logSelectFields = "id entryid,buyerentry buyerentryid,writeoffentry writeoffentry";
		QFilter[] logFilters = { new QFilter("buyerentry", "in", buyerEntryIds) };
		DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
				logSelectFields, logFilters, null);
		// 收集尚无凭证号的核销方记录id
		List<Long> byAndWrIds = new ArrayList<>();
		// A copy is iterated so logDataSet can still be read in the mapping loop further down.
		for (Row row : logDataSet.copy()) {
			Long writeoffentryId = row.getLong("writeoffentry");
			// Only counterparts whose voucher number is not already known from this page need a
			// lookup.
			if(reciIdVchNoMap.get(writeoffentryId) == null) {
				byAndWrIds.add(writeoffentryId);
			}
		}
		// 查询writeoffentry所在的核销日志
		QFilter[] wrOfflogFilters = { new QFilter("writeoffentry", "in", writeoffEntryIds) };
		DataSet wrOfflogDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
				logSelectFields, wrOfflogFilters, null);
		// 收集尚无凭证号的被核销方记录id
		for (Row row : wrOfflogDataSet.copy()) {
			Long buyerentryid = row.getLong("buyerentryid");
			if(reciIdVchNoMap.get(buyerentryid) == null) {
				byAndWrIds.add(buyerentryid);
			}
		}
		// 查询核销和被核销所在的凭证id,根据凭证id查询凭证号整理map
		String byAndWroffentryField = "voucherid byAndWroffentryVoucherid,id";
		QFilter byAndWroffentryFilter = new QFilter("id", "in", byAndWrIds);
		DataSet byAndWroffentryDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",
				byAndWroffentryField, new QFilter[] { byAndWroffentryFilter }, null);
		List<Long> byAndWroffVoucherIds = new ArrayList<>();
		// Iterating a copy keeps byAndWroffentryDataSet usable for the join below; records with
		// voucherid 0 have no voucher to look up.
		for (Row row : byAndWroffentryDataSet.copy()) {
			Long voucherid = row.getLong("byAndWroffentryVoucherid");
			if (voucherid != 0) {
				byAndWroffVoucherIds.add(voucherid);
			}
		}
		// 根据凭证id查询具体的凭证，然后放到map里面，方便下面关联
		QFilter byAndWroffVoucherQFilter = new QFilter("id", "in", byAndWroffVoucherIds);
		String byAndWroffVoucherField = "id vchid,billno voucherno";
		DataSet byAndWroffVoucherDt = QueryServiceHelper.queryDataSet(
				"gl_reciprocal_querywriteoffvoucher", 
				"gl_voucher",
				byAndWroffVoucherField,
				new QFilter[] {byAndWroffVoucherQFilter}, null);
		
		// The inner join maps each counterpart record id to its voucher number; records without a
		// matching voucher drop out.
		DataSet byAndWroffVoucherJoinDt = byAndWroffentryDataSet.join(byAndWroffVoucherDt, JoinType.INNER)
				.on("byAndWroffentryVoucherid", "vchid").select(new String[] { "id", "voucherno" }).finish();
		for (Row row : byAndWroffVoucherJoinDt) {
			reciIdVchNoMap.put(row.getLong("id"), row.getString("voucherno"));
		}
		
		// Keyed by the row's own record id on either side, holding the voucher numbers of its
		// counterparts in log order.
		Map<Long, List<String>> buyerentryVchNoMap = new HashMap<>();
		
		// For buyer-side logs, the buyer collects the writeoff entry's number, e.g. buyer 10
		// written off by 20 (V-5) and 21 (V-7) gives 10 -> [V-5, V-7].
		for (Row row : logDataSet) {
			List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("buyerentryid"));
			if (vchNoList == null) {
				vchNoList = new ArrayList<>();
			}
			String writeoffentry = reciIdVchNoMap.get(row.getLong("writeoffentry"));
			if (StringUtils.isNotEmpty(writeoffentry)) {
				vchNoList.add(writeoffentry);
				buyerentryVchNoMap.put(row.getLong("buyerentryid"), vchNoList);
			}
		}
		
		// For write-off-side logs, the writeoffentry record collects the buyer's number; a record
		// on both sides gathers numbers from both passes into one list.
		for (Row row : wrOfflogDataSet) {
			List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("writeoffentry"));
			if (vchNoList == null) {
				vchNoList = new ArrayList<>();
			}
			String buyerentryid = reciIdVchNoMap.get(row.getLong("buyerentryid"));
			if (StringUtils.isNotEmpty(buyerentryid)) {
				vchNoList.add(buyerentryid);
				buyerentryVchNoMap.put(row.getLong("writeoffentry"), vchNoList);
			}
		}
		// 设置到entry上
		for (DynamicObject row : rowData) {
			Long entryid = row.getLong("entryid");
			List<String> writeoffentryList = buyerentryVchNoMap.get(entryid);
	 
			// One number is set as is and several are comma-joined, e.g. "V-5,V-7"; rows without
			// counterparts keep their current value.
			if(writeoffentryList != null) {
				if(writeoffentryList.size() == 1) {
					row.set("writeoffvoucherno", writeoffentryList.get(0));
				}else {
					row.set("writeoffvoucherno", String.join(",", writeoffentryList));
				}
			}
		}
		// 销毁中间数据集
		byAndWroffVoucherJoinDt.close();
		logDataSet.close();
	}

	private void initCurrency() {
		// 初始化币别下拉项
		ComboEdit currency = this.getControl("currency");
		currency.setComboItems(getCurrencyItems());
	}

	private static LocaleString getAllCurrency() {
		return new LocaleString(ResManager.loadKDString("所有币别", "ReciprocalAcctFormRpt_2", "fi-gl-formplugin", new Object[0]));
	}

	private List<ComboItem> getCurrencyItems() {
		// 币别下拉框数据源
		List<ComboItem> currColl = new ArrayList<>();
		// Every currency is read with no filter, using the id as a string for the item value; the
		// all-currencies item is appended last.
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
		for (DynamicObject obj : coll) {
			ComboItem item = new ComboItem();
			item.setValue(obj.getString("id"));
			item.setCaption(new LocaleString(obj.getString("name")));
			currColl.add(item);
		}
		ComboItem allCur = new ComboItem();
		allCur.setValue("allcurrency");
		allCur.setCaption(getAllCurrency());
		currColl.add(allCur);
		return currColl;
	}

	private void initPeriod() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue(ORG);
		DynamicObject booktype = (DynamicObject) model.getValue("booktype");
		if (org != null && booktype != null) {
			//已结束期初的最小结束期初期间
			long minitPid = getMinInitPeriod(org, booktype);
			//当前期间
			long cpid = getCurPerod( Long.parseLong(String.valueOf(org.getPkValue())),
					Long.parseLong(String.valueOf(booktype.getPkValue())));
			// The current period wins when it is at or after the smallest ended-init period, e.g.
			// min 100, current 105 gives 105; with min 110 and current 105 both fields take 110.
			if(cpid != 0 && minitPid != 0 && minitPid <=cpid) {
				model.setValue("startperiod",cpid);
				model.setValue("endperiod",cpid);
				// The page cache key is "<orgId>+<booktypeId>+init" and the value is the current
				// period id in both branches, so it may be 0 or below the minimum.
				this.getPageCache().put(String.format("%s+%s+init", 
						String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue())), String.valueOf(cpid));
			}else if(minitPid != 0){
				model.setValue("startperiod", minitPid);
				model.setValue("endperiod",minitPid);
				this.getPageCache().put(String.format("%s+%s+init", 
						String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue())), String.valueOf(cpid));
			}else {
				// With no ended initialisation, or with org or book type empty, both period fields
				// are cleared.
				model.setValue("startperiod", null);
				model.setValue("endperiod", null);
			}
		} else {
			model.setValue("startperiod", null);
			model.setValue("endperiod", null);
		}
	}
	/**
	 * 返回账簿的当前期间id
	 */
	private long getCurPerod(long orgId,long booktypeId) {
		// The field key bookstype is used as it stands; if several books match, the loop keeps the
		// last row's current period, and it returns 0 when none match.
		QFilter qorg = new QFilter("org", "=", orgId);
		QFilter qbooktype = new QFilter("bookstype", "=", booktypeId);
		long cpid = 0;
		try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_accountbook", "curperiod", new QFilter[] { qorg, qbooktype }, null)) {
			while (dt.hasNext()) {
				cpid = dt.next().getLong("curperiod");
			}
		}
		return cpid;
	}
	/**
	 * 返回已结束期初的最小结束期初期间id
	 */
	private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
		if (org != null && booktype != null) {
			// min() over the init-state table returns a single row whose value is null when no org
			// and book type pair has ended initialisation; that case is returned as 0.
			String sql = String.format(
					"select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit='1'",
					String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue()));
			//查往来初始化状态表里面的最小的结束期初期间
			try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql)) {
				if (initState.hasNext()) {
					Row row = initState.next();
					if (row.get("mpid") == null) {
						return 0;
					}
					long mpid = row.getLong("mpid");
					return mpid;
				}
			}
		}
		return 0;
	}
	
	private void setVoucherFilterFields(FilterGrid filterGrid) {
		// The capacity matches the 19 voucher field keys offered in the voucher filter grid.
		List<String> filterFileds = new ArrayList<>(19);
		filterFileds.add("billno");
		filterFileds.add("edescription");
		filterFileds.add("vouchertype.number");
		filterFileds.add("bizdate");
		filterFileds.add("bookeddate");
		filterFileds.add("description");
		filterFileds.add("billstatus");
		filterFileds.add("ispost");
		filterFileds.add("creator.number");
		filterFileds.add("auditor.number");
		filterFileds.add("cashier.number");
		filterFileds.add("poster.number");
		filterFileds.add("debitori");
		filterFileds.add("creditori");
		filterFileds.add("debitlocal");
		filterFileds.add("creditlocal");
		filterFileds.add("debitrpt");
		filterFileds.add("creditrpt");
		filterFileds.add("businessnum");
		filterGrid.setFilterFieldKeys(filterFileds);
	}
}
