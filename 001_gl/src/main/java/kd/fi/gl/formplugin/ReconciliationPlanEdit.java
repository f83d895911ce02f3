/*
 * Drives the edit form of a reconciliation plan, where the type in combofield ("A" for subjects,
 * "B" for cash flow) sets which fields are required and which currency choices appear. Lookup
 * listeners narrow the per-row dimension pickers: subject dimensions to the check items of that
 * row's subject, and cash-flow dimensions to assist types used by enabled cash flow items. Field
 * changes clear values that depend on a changed subject and copy the currency caption into
 * currencytext. On save, checkEntryK first checks that entry rows are complete and paired, then
 * queries other plans so subjects or cash flow items are not reused across plans.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconciliationPlanEdit extends AbstractBillPlugIn implements RowClickEventListener{

	/**
	 * 单据字段定义
	 */
	private static final String RECONCILIATION_TYPE = "combofield";
	/**
	 * Keys of fields on the entry rows; RECONCILIATION_TYPE is the header combo whose value "A" or
	 * "B" selects the branches below.
	 */
	private static final String COURSE = "courses";
	private static final String OPPOSITECOURSE = "oppositecourses";
	private static final String CURRENCY = "currency";
	private static final String ACCOUNTBK = "accountdimensionbk";
	private static final String ACCOUNTDK = "accountdimensiondk";
	private static final String ACCOUNTBX = "accountdimensionbx";
	private static final String ACCOUNTDX = "accountdimensiondx";
	private static final String SAVE = "save";
	
	@Override
	public void initialize() {
		super.initialize();
		this.getPageCache();
		BasedataEdit bfkm = this.getControl(ACCOUNTBK);
		BasedataEdit dfkm = this.getControl(ACCOUNTDK);

		//本方科目定制基础资料过滤
		bfkm.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				int row = e.getRow();
				// Lists the check-item numbers for this row's own subject, so the picker offers
				// only dimensions that the subject carries.
				List<String> returnAccountBK = returnAccountBK(row , COURSE+".id");
				ListShowParameter bfkmedit = (ListShowParameter) e.getFormShowParameter();
				// An empty list means no subject is chosen or it was not found, and the picker is
				// then left unfiltered.
				if(returnAccountBK.size()>0) {
					QFilter filter = new QFilter("number","in",returnAccountBK);
					bfkmedit.getListFilterParameter().setFilter(filter);
				}
			}
		});
		//对方科目定制基础资料过滤
		dfkm.addBeforeF7SelectListener(new BeforeF7SelectListener(){
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				int row = e.getRow();
				ListShowParameter dfkmedit = (ListShowParameter) e.getFormShowParameter();
				// Same filtering as the own-side picker, but keyed on the opposite subject of the
				// same row.
				List<String> returnAccountBK = returnAccountBK(row , OPPOSITECOURSE+".id");
				if(returnAccountBK.size()>0) {
					QFilter filter = new QFilter("number","in",returnAccountBK);
					dfkmedit.getListFilterParameter().setFilter(filter);
				}
			}
		});
	}
	
	//返回字段对应核算项目的列表
	private List<String> returnAccountBK(int row ,String entryKey){
		// Reads the subject id from the given row, loads that subject from bd_accountview with its
		// checkitementry rows, and returns the number of each row's asstactitem, e.g. a subject
		// with two check items numbered X and Y gives [X, Y].
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		DynamicObject rows = entryEntity.get(row);
		List<String> ids = new ArrayList<String>();
		if(rows!=null&&rows.get(entryKey)!=null) {
			Long bkid = (Long)rows.get(entryKey);
			DynamicObject bkitem =BusinessDataServiceHelper.loadSingle("bd_accountview",
					"checkitementry,checkitementry.asstactitem",
					new QFilter[]{new QFilter("id","=",bkid)});
			if(bkitem!=null) {
				DynamicObjectCollection itemss =  bkitem.getDynamicObjectCollection("checkitementry");
				// A subject with no check items adds "0", so the caller still applies a filter
				// limited to number "0" rather than showing every dimension.
				if(itemss.size()==0)
					ids.add("0");
				for(DynamicObject items:itemss) {
					DynamicObject asstactItem = (DynamicObject)items.get("asstactitem");
					String num = (String)asstactItem.get("number");
					ids.add(num);
				}
			}
		}
		return ids;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit bfxjedit = this.getControl(ACCOUNTBX);
		BasedataEdit dfxjedit = this.getControl(ACCOUNTDX);
		
		// Gathers the assist type id of every assist row of every enabled cash flow item; a row
		// with no assist type adds 0.
		List<Long> ids = new ArrayList<Long>();
		DynamicObject[] allCashFlowItem = BusinessDataServiceHelper.load("gl_cashflowitem",
				"id,assistentry,assistentry.asstypeid",
				new QFilter[] {new QFilter("enable", "=", "1")});
		for (DynamicObject cashFlowItem : allCashFlowItem) {
			if (!((DynamicObjectCollection) cashFlowItem.get("assistentry")).isEmpty()) {
				for (DynamicObject cashFlow : (DynamicObjectCollection) cashFlowItem.get("assistentry")) {
					Long id = cashFlow.get("asstypeid.id")!=null? (Long) cashFlow.get("asstypeid.id"):(Long)0L;
					ids.add(id);
				}
			}
		}
		// The filter is built once, when listeners are registered, and both cash-flow dimension
		// pickers share it.
		QFilter cashflowFilter = new QFilter("id", "in", ids);
		
		bfxjedit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(cashflowFilter);
			}
		});
		
		dfxjedit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(cashflowFilter);
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel model = this.getModel();

		// Type "A" makes the header subjects and accesstype required; type "B" makes accesstypes
		// required and sets the currency to the reconciliation base currency option.
		String combofield = (String) model.getValue(RECONCILIATION_TYPE);

		if("A".equals(combofield)) {

			BasedataEdit course = this.getControl("course");
			course.setMustInput(true);

			BasedataEdit oppositecourse = this.getControl("oppositecourse");
			oppositecourse.setMustInput(true);

			fillCurrencyItems(combofield);

			MulComboEdit accesstype = this.getControl("accesstype");
			accesstype.setMustInput(true);
		}else if("B".equals(combofield)) {

			MulComboEdit accesstype = this.getControl("accesstypes");
			accesstype.setMustInput(true);

			fillCurrencyItems(combofield);
			
			// Picks the option added by fillCurrencyItems("B") as the default currency.
			this.getModel().setValue(CURRENCY,ResManager.loadKDString("C_对账本位币","ReconciliationPlanEdit_0",
					"fi-gl-formplugin",new Object[0]));
		}

	}

	//下拉框币别项信息填充
	private void fillCurrencyItems(String index) {

		// Each option's value is a prefix, "_", then the caption; setValueToCurrencyText and the
		// save check rely on this form.
		List<ComboItem> items = new ArrayList<ComboItem>();

		// The blank option comes first for both types, so the currency can be left empty.
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		if(index.equals("A")) {

			ComboItem jzcurrencyItem = new ComboItem();
			jzcurrencyItem.setValue("A_" + new LocaleString(ResManager.loadKDString("综合本位币","ReconciliationPlanEdit_1",
					"fi-gl-formplugin",new Object[0])));
			jzcurrencyItem.setCaption(new LocaleString(ResManager.loadKDString("综合本位币","ReconciliationPlanEdit_1",
					"fi-gl-formplugin",new Object[0])));
			items.add(jzcurrencyItem);

			ComboItem allcurrencyItem = new ComboItem();
			allcurrencyItem.setValue("B_" + new LocaleString(ResManager.loadKDString("所有币别","ReconciliationPlanEdit_2",
					"fi-gl-formplugin",new Object[0])));
			allcurrencyItem.setCaption(new LocaleString(ResManager.loadKDString("所有币别","ReconciliationPlanEdit_2",
					"fi-gl-formplugin",new Object[0])));
			items.add(allcurrencyItem);


			// For type "A", enabled currencies follow the two fixed options, valued as
			// number_name, e.g. number USD with name Dollar gives "USD_Dollar".
			DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "number,name",
					new QFilter[] { new QFilter("enable", "=", "1") });

			for (DynamicObject currency : currencys) {

				ComboItem currencyOption = new ComboItem();
				currencyOption.setValue(currency.getString("number") + "_" + new LocaleString(currency.getString("name")));
				currencyOption.setCaption(new LocaleString(currency.getString("name")));
				items.add(currencyOption);

			}
		}else if(index.equals("B")) {

			// Type "B" offers only the blank option and the reconciliation base currency.
			ComboItem currencyItem = new ComboItem();
			currencyItem.setValue("C_" + new LocaleString(ResManager.loadKDString("对账本位币","ReconciliationPlanEdit_3",
					"fi-gl-formplugin",new Object[0])));
			currencyItem.setCaption(new LocaleString(ResManager.loadKDString("对账本位币","ReconciliationPlanEdit_3",
					"fi-gl-formplugin",new Object[0])));
			items.add(currencyItem);
		}

		ComboEdit currencyedit = getView().getControl(CURRENCY);
		currencyedit.setComboItems(items);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String key = e.getProperty().getName();
		// Only the first change in the set is read, and its row index tells which entry row to
		// clear.
		ChangeData changeSet = e.getChangeSet()[0];
		switch(key) {
		case "course":
			// A header subject change clears the matching subject on every entry row.
			refreshentry("course");
			break;

		case "oppositecourse":
			refreshentry("oppositecourse");
			break;

		case "courses":
			// An entry subject change clears that row's dimension, whose choices depend on the
			// subject.
			changeAccount("courses",changeSet.getRowIndex());
			break;

		case "oppositecourses":
			changeAccount("oppositecourses",changeSet.getRowIndex());
			break;

		case CURRENCY:
			setValueToCurrencyText(changeSet);
			break;

		default:
			break;

		}

	}

	//币别编码转换
	private void setValueToCurrencyText(ChangeData data) {
		// Takes the text after the first "_", e.g. "USD_Dollar" gives "Dollar"; a value with no
		// "_", or null, gives "".
		String currencyValue = (String)data.getNewValue();
		String[] split = currencyValue == null ? new String[0] : currencyValue.split("_");
		getModel().setValue("currencytext", split.length > 1 ? split[1] : "");
	}

	//科目改变时清空对应核算维度
	private void changeAccount(String entryName,int index) {
		// Any name other than "courses" maps to the opposite-side dimension.
		String name = COURSE.equals(entryName)?"accountdimensionbk":"accountdimensiondk";
		getModel().setValue(name,"",index);
	}

	//表头科目改变时清空分录对应科目
	private void refreshentry(String entryName) {
		String name = "course".equals(entryName)?"courses":"oppositecourses";
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for(int i=0 ; i<entryEntity.size() ; i++) {
			getModel().setValue(name,"",i);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		IDataModel model = this.getModel();
		AbstractOperate source = (AbstractOperate)e.getSource();
		Long masterid = (Long)model.getValue("masterid");
		// Leaves out the plan being edited, so saving it again does not clash with its own stored
		// record.
		QFilter nowForm = new QFilter("id","!=",masterid);
		String operateKey = source.getOperateKey();
		String type = (String)model.getValue(RECONCILIATION_TYPE);
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		List<Long> ids = new ArrayList<Long>();
		List<Long> bfids = new ArrayList<Long>();
		List<Long> dfids = new ArrayList<Long>();
		List<String> currencyid = new ArrayList<String>();

		// Checks run only for the save operation; any other operation or type passes through.
		if(operateKey.equals(SAVE)&&type.equals("A")) {
			String msgs = checkEntryK();
			if( msgs != null) {
				this.getView().showErrorNotification(msgs);
				e.setCancel(true);
				return;
			}
			//同一本方科目和对方科目不同币别方案判断
			String currencynum = (String)model.getValue(CURRENCY);
			currencyid.add(currencynum);
			QFilter currencycheck;
			if(currencynum.equals("B_"+new LocaleString(ResManager.loadKDString("所有币别","ReconciliationPlanEdit_2",
					"fi-gl-formplugin",new Object[0])))) {
				currencycheck = new QFilter("1","=","1");
			}else {
				currencyid.add("B_"+new LocaleString(ResManager.loadKDString("所有币别","ReconciliationPlanEdit_2",
						"fi-gl-formplugin",new Object[0])));
				currencycheck = new QFilter("currency","in",currencyid);
			}
			// Header subjects are read without null checks, because type "A" makes them required
			// in afterBindData.
			DynamicObject course = (DynamicObject)model.getValue("course");
			long courseid = course.getLong("id");
			DynamicObject oppositecourse = (DynamicObject)model.getValue("oppositecourse");
			long oppositecourseid = oppositecourse.getLong("id");
			// Collects the non-zero own and opposite subject ids from the entry rows.
			for(DynamicObject entry : entryentity) {
				long courses = entry.getLong(COURSE+".id");
				long oppositecourses = entry.getLong(OPPOSITECOURSE+".id");
				if(courses!=0)
					bfids.add(courses);
				if(oppositecourses!=0)
					dfids.add(oppositecourses);
			}
			// Finds another plan with the same header subject, an overlapping currency and at
			// least one entry subject in common.
			DynamicObject bfkmcurrency = BusinessDataServiceHelper.loadSingle("gl_reconciliation_plan",
					"name,course.name,entryentity,entryentity.courses,currency",
					new QFilter[] {
							currencycheck,
							new QFilter("course.id","=",courseid),
							new QFilter("entryentity.courses.id","in",bfids),
							nowForm
					});

			DynamicObject dfkmcurrency = BusinessDataServiceHelper.loadSingle("gl_reconciliation_plan",
					"name,oppositecourse.name,entryentity,entryentity.oppositecourses,currency",
					new QFilter[] {
							currencycheck,
							new QFilter("oppositecourse.id","=",oppositecourseid),
							new QFilter("entryentity.oppositecourses.id","in",dfids),
							nowForm
					});

			String ss = "";
			// The own-side conflict is reported first; the opposite-side conflict is reported only
			// when there is no own-side one.
			if(bfkmcurrency!=null) {
				DynamicObjectCollection entryentitys = bfkmcurrency.getDynamicObjectCollection("entryentity");
				int i = 0;
				// Scans the found plan's rows for the first subject in common, to name it in the
				// message; the query matched on those ids, so such a row exists.
				while(ss.equals("")) {
					DynamicObject entrys = entryentitys.get(i);
					if(bfids.contains(entrys.get("courses.id")))
						ss = entrys.getString("courses.name");
					i++;
				}
				// split[1] is the stored currency's caption, which goes into the message with the
				// header subject name, the shared entry subject and the plan name.
				String[] split = bfkmcurrency.getString("currency").split("_");
				String msg = String.format(
						ResManager.loadKDString("%1$s的%2$s(科目)%3$s已经存在%4$s方案，保存不成功"
								,"ReconciliationPlanEdit_4","fi-gl-formplugin",new Object[0])
						,bfkmcurrency.getString("course.name"),ss,split[1],
						bfkmcurrency.getString("name"));
				this.getView().showErrorNotification(msg);
				e.setCancel(true);
				return;
			}else if(dfkmcurrency!=null){
				DynamicObjectCollection entryentitys = dfkmcurrency.getDynamicObjectCollection("entryentity");
				int i = 0;
				while(ss.equals("")) {
					DynamicObject entrys = entryentitys.get(i);
					if(dfids.contains(entrys.get("oppositecourses.id")))
						ss = entrys.getString("oppositecourses.name");
					i++;
				}
				String[] split = dfkmcurrency.getString("currency").split("_");
				String msg = String.format(
						ResManager.loadKDString("%1$s的%2$s(科目)%3$s已经存在%4$s方案，保存不成功"
								,"ReconciliationPlanEdit_4","fi-gl-formplugin",new Object[0])
						,dfkmcurrency.getString("oppositecourse.name"),ss,split[1],
						dfkmcurrency.getString("name"));
				this.getView().showErrorNotification(msg);
				e.setCancel(true);
				return;
			}
		}else if(operateKey.equals(SAVE)&&type.equals("B")) {
			String msgs = checkEntryK();
			if( msgs != null) {
				this.getView().showErrorNotification(msgs);
				e.setCancel(true);
				return;
			}
			//现金流量项目重复判断
			for(DynamicObject entry : entryentity) {
				if(entry.getLong("cashflow.id")!=0) {
					ids.add(entry.getLong("cashflow.id"));
				}
			}
			if(QueryServiceHelper.exists("gl_reconciliation_plan",
					new QFilter[] {new QFilter("entryentity.cashflow.id","in",ids), nowForm})) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("同一本方现金流量项目不允许重复保存于不同方案"
								,"ReconciliationPlanEdit_5",
								"fi-gl-formplugin",new Object[0]));
				e.setCancel(true);
				return;
			}
				
		}
	}
	
	//分录必录项验证
	private String checkEntryK() {

		// Returns the first error message found, or null when all rows pass; checks run row by
		// row, and within a row in the order below.
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
		int c = 0;
		if(entrys.size()>0) {
			for(DynamicObject entry : entrys) {
				Object courses = entry.get(COURSE);
				Object cashflow = entry.get("cashflow");
				Object accountdimensionbk = entry.get(ACCOUNTBK);
				Object accountdimensionbx = entry.get(ACCOUNTBX);
				Object oppositecourses = entry.get(OPPOSITECOURSE);
				Object oppositecashflow = entry.get("oppositecashflow");
				Object accountdimensiondk = entry.get(ACCOUNTDK);
				Object accountdimensiondx = entry.get(ACCOUNTDX);
				Object accesstype = entry.get("accesstype");
				Object accesstypes = entry.get("accesstypes");
				// Each pair (subjects, cash flows, bk/dk dimensions, bx/dx dimensions) must be
				// filled on both sides or left empty on both.
				if(courses!=null&&oppositecourses==null
						||courses==null&&oppositecourses!=null)
					return ResManager.loadKDString("对账设置分录的本方科目与对方科目应该两方同时存在，否则无法满足对账，保存失败",
							"ReconciliationPlanEdit_6",
							"fi-gl-formplugin",new Object[0]);
				if(cashflow!=null&&oppositecashflow==null
						||cashflow==null&&oppositecashflow!=null)
					return ResManager.loadKDString("对账设置分录的本方现金流量项目与对方现金流量项目应该两方同时存在，否则无法满足对账，保存失败",
							"ReconciliationPlanEdit_7",
							"fi-gl-formplugin",new Object[0]);
				if(accountdimensionbk!=null&&accountdimensiondk==null
						||accountdimensionbk==null&&accountdimensiondk!=null)
					return ResManager.loadKDString("对账设置分录的本方核算维度与对方核算维度应该两方同时存在，否则无法满足对账，保存失败",
							"ReconciliationPlanEdit_8",
							"fi-gl-formplugin",new Object[0]);
				if(accountdimensionbx!=null&&accountdimensiondx==null
						||accountdimensionbx==null&&accountdimensiondx!=null)
					return ResManager.loadKDString("对账设置分录的本方核算维度与对方核算维度应该两方同时存在，否则无法满足对账，保存失败",
							"ReconciliationPlanEdit_8",
							"fi-gl-formplugin",new Object[0]);
				//已录入科目或现金流量的分录行必须有对应的取数类型
				if(!(courses==null&&accountdimensionbk==null&&oppositecourses==null&&accountdimensiondk==null||accesstype!=null)
						||!(cashflow==null&&accountdimensionbx==null&&oppositecashflow==null&&accountdimensiondx==null||accesstypes!=null))
					return ResManager.loadKDString("对账设置分录行的取数类型必须存在，否则无法满足对账，保存失败",
							"ReconciliationPlanEdit_9",
							"fi-gl-formplugin",new Object[0]);
				// c counts rows with a filled subject side plus rows with a filled cash-flow side.
				if(courses!=null||accountdimensionbk!=null||oppositecourses!=null||accountdimensiondk!=null)
					c++;
				if(cashflow!=null||accountdimensionbx!=null||oppositecashflow!=null||accountdimensiondx!=null)
					c++;

			}
			// c of 0 means every row is blank or holds only access types, and this still fails.
			if(c==0)
				return ResManager.loadKDString("对账设置分录至少要存在一条分录(且分录不能只录入取数类型)，否则无法满足对账，保存失败",
						"ReconciliationPlanEdit_11",
						"fi-gl-formplugin",new Object[0]);

			return null;

		} else
			return ResManager.loadKDString("对账设置分录至少要存在一条分录，否则无法满足对账，保存失败",
					"ReconciliationPlanEdit_10",
					"fi-gl-formplugin",new Object[0]);
	}
}
