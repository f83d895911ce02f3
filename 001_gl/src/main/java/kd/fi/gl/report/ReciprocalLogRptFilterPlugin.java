/*
 * Drives the filter panel of the reciprocal write-off log report and post-processes its rows. On
 * initialize it binds the voucher filter grid to gl_voucher with a fixed field list. In
 * registerListener it narrows the account, check-item and period pickers, and opens vouchers from
 * the two voucher-number columns. When org or booktype changes, and on new data, both period
 * fields are set to the smallest ended-initialization period read from t_gl_reci_init_state, and
 * that id is put in the page cache under an "org+booktype+init" key, the same key format the
 * verify plugin reads. processRowData chains running balances per detail id, then fills voucher
 * number, booked date and creator columns from two batched voucher loads.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.VoucherUtil;

/**
 * 往来核销查询报表过滤面板
 */
public class ReciprocalLogRptFilterPlugin extends AbstractReportFormPlugin {
	@Override
	public void initialize() {
		super.initialize();
		// 初始化凭证过滤
		FilterGrid filterGrid = (FilterGrid) this.getControl("voucherfiltergridap");
		// The entity must be set before setVoucherFilterFields so that its field keys, such as
		// vouchertype.number, resolve against gl_voucher.
		filterGrid.setEntityNumber("gl_voucher");
		this.setVoucherFilterFields(filterGrid);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 科目只显示末级且往来核算的科目
		BasedataEdit account = (BasedataEdit) this.getControl("account");
		account.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			// Both conditions must hold: an account that is not a leaf, or whose accheck is false,
			// never appears in the picker.
			QFilter qf = new QFilter("isleaf","=",true).and(new QFilter("accheck","=",true));
			param.getListFilterParameter().getQFilters().add(qf);
		});
		// 只显示科目对应的辅助核算项属性下的项
		BasedataEdit assgrp = (BasedataEdit) this.getControl("fieldname");
		// The allowed ids come from the checkitementry rows of every account currently selected
		// whose enaccheck is true. If no account is selected, or none of them has such a row, no
		// filter is added and the full list shows.
		assgrp.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");
			List<Object> assgrpIds = new ArrayList<>();
			for (DynamicObject dyo : accts) {
				DynamicObject acct = dyo.getDynamicObject("fbasedataid");
				DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
				for (DynamicObject item : entry) {
					boolean isAccheck = item.getBoolean("enaccheck");
					if (isAccheck) {
						DynamicObject asstactitem = item.getDynamicObject("asstactitem");
						assgrpIds.add(asstactitem.getPkValue());
					}
				}
			}
			if (!assgrpIds.isEmpty()) {
				QFilter qf = new QFilter("id","in",assgrpIds);
				param.getListFilterParameter().getQFilters().add(qf);
				param.getListFilterParameter().getQFilters();
			}
		});
		
		ReportList control = (ReportList) this.getControl("reportlistap");
		control.addHyperClickListener(evt -> {
			// The clicked row is found through the model's current entry row of reportlistap. Both
			// hyperlink columns open a voucher under the selected org's id, and a voucher id of 0
			// means the row has no voucher, so the click does nothing.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
			String name = evt.getFieldName();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (("reciprocalvoucherno").equals(name)) {
				long vid = rowData.getLong("buyervoucherid");
				if (vid != 0L) {
					VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
				}
			} else if (("writeoffvoucherno").equals(name)) {
				long vid = rowData.getLong("writeoffvoucherid");
				if (vid != 0L) {
					VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
				}
			}
		});
		// 往来开始结束期间不能小于最小初始化期间
		BasedataEdit speriod = (BasedataEdit) this.getControl("startperiod");
		// The minimum period is read again from the database on every picker open rather than from
		// the page cache. The filter compares period ids numerically, not period dates.
		speriod.addBeforeF7SelectListener(evt -> {
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			long mpid = this.getMinInitPeriod(org, booktype);
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			if (mpid != 0L) {
				QFilter qf = new QFilter("id",">=",mpid);
				param.getListFilterParameter().getQFilters().add(qf);
			} else {
				// 没有初始化，就过滤到只取负值
				QFilter qf = new QFilter("id","<",0);
				param.getListFilterParameter().getQFilters().add(qf);
			}
		});
		BasedataEdit eperiod = (BasedataEdit) this.getControl("endperiod");
		// Uses the same rule as the start-period picker, so the end period cannot be set below the
		// minimum initialized period either.
		eperiod.addBeforeF7SelectListener(evt -> {
			IDataModel model = this.getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			long mpid = this.getMinInitPeriod(org, booktype);
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			if (mpid != 0L) {
				QFilter qf = new QFilter("id",">=",mpid);
				param.getListFilterParameter().getQFilters().add(qf);
			} else {
				// 没有初始化，就过滤到只取负值
				QFilter qf = new QFilter("id","<",0);
				param.getListFilterParameter().getQFilters().add(qf);
			}
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only a change of org or booktype resets the periods; every other field is ignored here.
		switch (key) {
		case "org":
		case "booktype":
			this.initPeriod();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Currency items are built before periods are preset; initPeriod does not depend on the
		// currency list.
		this.initCurrency();
		this.initPeriod();
	}

	private void initCurrency() {
		ComboEdit currency = (ComboEdit) this.getControl("currency");
		// The combo items are replaced, not merged, each time this runs.
		currency.setComboItems(this.getCurrencyItems());
	}

	/**
	 * 返回 所有币别
	 */
	private static LocaleString getAllCurrency() {
		return new LocaleString(ResManager.loadKDString("所有币别", "ReciprocalLogRptFilterPlugin_0", "fi-gl-formplugin", new Object[0]));
	}

	private List<ComboItem> getCurrencyItems() {
		List<ComboItem> currColl = new ArrayList<>();
		// A null filter returns every bd_currency row. Each id is stored as a string value, and
		// the "allcurrency" item is appended after all of them as the last option.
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

	/**
	 * 特殊处理，假如组织和账簿确定，则期间只能是已经初始化的期间
	 */
	private void initPeriod() {
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject booktype = (DynamicObject) model.getValue("booktype");
		// mpid is non-zero only when both org and booktype are set, so the getPkValue calls below
		// cannot see a null. Example: org 10, booktype 2, minimum period 101 gives start = end =
		// 101 and a cache entry "10+2+init" → "101".
		long mpid = this.getMinInitPeriod(org, booktype);
		if (mpid != 0L) {
			model.setValue("startperiod", mpid);
			model.setValue("endperiod", mpid);
			this.getPageCache().put(String.format("%s+%s+init",String.valueOf(org.getPkValue()),String.valueOf(booktype.getPkValue())), String.valueOf(mpid));
		} else {
			// When nothing is initialized, both periods are cleared and the cache is left as it
			// is, so an entry written earlier for that pair remains.
			model.setValue("startperiod", null);
			model.setValue("endperiod", null);
		}
	}

	/**
	 * Returns 0 when org or booktype is null, when no row comes back, or when min() yields null
	 * because no row has fisendinit = '1'.
	 */
	private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
		if (org != null && booktype != null) {
			String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s "
					+ "and fbooktypeid = %s and fisendinit='1'",String.valueOf(org.getPkValue()),String.valueOf(booktype.getPkValue()));
			// try-with-resources closes the DataSet on every return path inside the block.
			try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql);) {
				if (initState.hasNext()) {
					Row row = initState.next();
					if (row.get("mpid") == null) {
						return 0L;
					}
					long mpid = row.getLong("mpid");
					return mpid;
				}
			}
		}

		return 0L;
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Rows with the same id are treated as consecutive write-offs of one detail. The first row
		// of an id starts with balance = reciprocal − writeoff, and each following row with that
		// id takes the previous balance as its reciprocal amount. Example: reciprocalfor 1000,
		// writeoff 300 → bal 700; next row writeoff 200 → reciprocalfor 700, bal 500. Only
		// adjacent rows chain, so an id that reappears after a different id restarts from its own
		// amounts. The same chaining is done separately for the foreign and the local amounts.
		List<Long> buyervoucherids = new ArrayList<>();
		List<Long> writeoffvoucherids = new ArrayList<>();
		long acccurrent = 0L;
		int i = 0;
		BigDecimal reciprocalfor = BigDecimal.ZERO;
		BigDecimal reciprocallocal = BigDecimal.ZERO;
		for (DynamicObject dynamicObject : rowData) {
			buyervoucherids.add(dynamicObject.getLong("buyervoucherid"));
			writeoffvoucherids.add(dynamicObject.getLong("writeoffvoucherid"));
			// i only marks the first row, which always starts a new chain. After that, any change
			// of id starts one.
			if (i == 0) {
				acccurrent = dynamicObject.getLong("id");
				dynamicObject.set("balfor", dynamicObject.getBigDecimal("reciprocalfor")
						.subtract(dynamicObject.getBigDecimal("writeofffor")));
				dynamicObject.set("ballocal", dynamicObject.getBigDecimal("reciprocallocal")
						.subtract(dynamicObject.getBigDecimal("writeofflocal")));
				reciprocalfor = dynamicObject.getBigDecimal("reciprocalfor")
						.subtract(dynamicObject.getBigDecimal("writeofffor"));
				reciprocallocal = dynamicObject.getBigDecimal("reciprocallocal")
						.subtract(dynamicObject.getBigDecimal("writeofflocal"));
				i++;
			} else {
				if (acccurrent != dynamicObject.getLong("id")) {
					// 说明到了下一笔明细
					acccurrent = dynamicObject.getLong("id");
					dynamicObject.set("balfor", dynamicObject.getBigDecimal("reciprocalfor")
							.subtract(dynamicObject.getBigDecimal("writeofffor")));
					dynamicObject.set("ballocal", dynamicObject.getBigDecimal("reciprocallocal")
							.subtract(dynamicObject.getBigDecimal("writeofflocal")));
					reciprocalfor = dynamicObject.getBigDecimal("reciprocalfor")
							.subtract(dynamicObject.getBigDecimal("writeofffor"));
					reciprocallocal = dynamicObject.getBigDecimal("reciprocallocal")
							.subtract(dynamicObject.getBigDecimal("writeofflocal"));
				} else {
					// 相同的记录，则往来原币等于上一条记录的余额
					dynamicObject.set("reciprocalfor", reciprocalfor);
					dynamicObject.set("reciprocallocal", reciprocallocal);
					dynamicObject.set("balfor", dynamicObject.getBigDecimal("reciprocalfor")
							.subtract(dynamicObject.getBigDecimal("writeofffor")));
					dynamicObject.set("ballocal", dynamicObject.getBigDecimal("reciprocallocal")
							.subtract(dynamicObject.getBigDecimal("writeofflocal")));
					reciprocalfor = dynamicObject.getBigDecimal("reciprocalfor")
							.subtract(dynamicObject.getBigDecimal("writeofffor"));
					reciprocallocal = dynamicObject.getBigDecimal("reciprocallocal")
							.subtract(dynamicObject.getBigDecimal("writeofflocal"));
				}
			}
		}
		// Each voucher kind is loaded in a single batch for the whole page instead of once per
		// row.
		DynamicObject[] buyervoucherData = BusinessDataServiceHelper.load("gl_voucher",
				"id,billno,bizdate,bookeddate,entries.edescription edescription,entries.businessnum businessnum,creator",
				new QFilter[]{new QFilter("id","in",buyervoucherids)});
		DynamicObject[] writeoffvoucherData = BusinessDataServiceHelper.load("gl_voucher",
				"id,billno,bookeddate,creator",
				new QFilter[]{new QFilter("id","in",writeoffvoucherids)});
		// Vouchers are keyed by id, so repeated ids in the lists collapse to one entry. A row
		// whose voucher id is 0 or not found gets null from the lookup and keeps its existing
		// column values.
		Map<Long, DynamicObject> buyerMap = new HashMap<>(buyervoucherData.length);
		Map<Long, DynamicObject> writeoffMap = new HashMap<>(writeoffvoucherData.length);
		for (DynamicObject dyn : buyervoucherData) {
			buyerMap.put(dyn.getLong("id"), dyn);
		}
		for (DynamicObject dyn : writeoffvoucherData) {
			writeoffMap.put(dyn.getLong("id"), dyn);
		}
		for (DynamicObject dynamicObject : rowData) {
			if (buyerMap != null) {
				DynamicObject buyerDynamicObject = (DynamicObject) buyerMap
						.get(dynamicObject.getLong("buyervoucherid"));
				if (dynamicObject != null && buyerDynamicObject != null) {
					// The buyer voucher supplies reciprocalvoucherno, which the hyperlink listener
					// uses to open the buyer voucher. The creator is copied only when it is
					// present.
					dynamicObject.set("reciprocalvoucherno", buyerDynamicObject.getString("billno"));
					dynamicObject.set("bookeddate", buyerDynamicObject.getDate("bookeddate"));
					Object creator = buyerDynamicObject.get("creator");
					if (creator != null) {
						dynamicObject.set("reciprocalvoucheruser", creator);
					}
				}
			}
			if (writeoffMap != null) {
				DynamicObject writeoffvoucher = (DynamicObject) writeoffMap
						.get(dynamicObject.getLong("writeoffvoucherid"));
				if (writeoffvoucher != null) {
					String writeoffvoucherno = writeoffvoucher.getString("billno");
					Date recibookeddate = writeoffvoucher.getDate("bookeddate");
					// The write-off columns are filled only when the voucher has a billno. The
					// booked date is copied even if it is null.
					if (dynamicObject != null && writeoffvoucherno != null) {
						dynamicObject.set("writeoffvoucherno", writeoffvoucherno);
						dynamicObject.set("recibookeddate", recibookeddate);
						Object creator = writeoffvoucher.get("creator");
						if (creator != null) {
							dynamicObject.set("writeoffvoucheruser", creator);
						}
					}
				}
			}
		}
	}
	


	/**
	 * There are exactly 19 keys, matching the initial capacity. The field keys are gl_voucher
	 * properties, and related data is addressed with ".number".
	 */
	private void setVoucherFilterFields(FilterGrid filterGrid) {
		// 设置需要展示的凭证的字段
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
