/*
 * Edits the account scope and amount condition of an account risk setting, taking the account book
 * and the current risk settings from custom show parameters. On bind, the serialized map from risk
 * setting id to account ids becomes the accounts field. When that map holds exactly one setting,
 * its condition is copied in from gl_bill_accriskset. Before a save, hidden org, account table,
 * user and encoded filter fields are derived from the book and the current condition. The form
 * closes after a successful save.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

public class AccRiskSetEdit extends AbstractFormPlugin
{
	public static final String ACCOUNT = "accounts";
	public static final String CUR_FOR = "curfor";
	public static final String FIELD = "field";
	public static final String SYMBOL = "symbol";
	public static final String VALUE = "value";

	public static final String ORG = "org";
	public static final String USER = "user";
	public static final String ACCOUNTTABLE = "accounttable";
	public static final String FILTER_STR = "encodefilter";
	public static final String ACC_EIDT = "accedit";
	public static final String CUR_LOCAL = "curlocal";
	public static final String CURRENCY_ID = "currency.number";
	public static final String DEBIT_LOCAL = "debitlocal";
	public static final String CREDIT_LOCAL = "creditlocal";
	public static final String END_LOCAL = "endlocal";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = getModel();
		FormShowParameter param = getView().getFormShowParameter();

		String riskAccMapStr = (String) param.getCustomParam("riskAccMap");// 风险科目集合
		if(riskAccMapStr != null){
			// The map runs from risk setting id to that setting's account ids; the raw string is
			// also stored in accedit unchanged.
			Map<Long, Set<Long>> riskAccMap = (Map<Long, Set<Long>>)GLUtil.fromSerializedString(riskAccMapStr);
			model.setValue(ACC_EIDT,riskAccMapStr);
			Collection<Set<Long>> values = riskAccMap.values();
			// A set unions the accounts of all settings so an id shared by two settings appears
			// once; for example {1:{10,11}, 2:{11}} gives {10,11}.
			Set<Long> accSet = new HashSet();
			for(Set<Long> value:values){
				accSet.addAll(value);
			}
			model.setValue(ACCOUNT,accSet.toArray());

			// Only with exactly one setting are foreign currency, field, symbol and value loaded;
			// with several settings they keep their defaults.
			if(riskAccMap.size() == 1){//单条风险金额设置外币币别、判断左侧、运算符、右侧金额
				for(Long accRiskSetId:riskAccMap.keySet()){
					// The select list also names the model fields filled in the loop below, so
					// query columns and form fields must share these names.
					String sel = String.join(",", CUR_FOR,FIELD,SYMBOL,VALUE);
					DynamicObject dyn = QueryServiceHelper.queryOne(
							"gl_bill_accriskset",sel,new QFilter[]{new QFilter("id","=",accRiskSetId)});
					// A setting id with no stored row is skipped, leaving the condition fields at
					// their defaults.
					if(dyn == null){
						continue;
					}
					for(String field : sel.split(",")){
						model.setValue(field,dyn.get(field));
					}
				}
			}
		}
		model.setValue(CUR_LOCAL, getBookInfo().getBaseCurrencyId());
		// Values set while binding are marked unchanged so they do not count as unsaved edits.
		model.setDataChanged(false);
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		AbstractOperate source = (AbstractOperate)args.getSource();
		// The hidden values are only filled for the save operation, so they reflect the book and
		// user at save time.
		if ("save".equals(source.getOperateKey())) {
			setHideValue();
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
	{
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// Only a successful save closes the form; a failed save leaves it open for correction.
		if ((result.isSuccess()) && (afterDoOperationEventArgs.getOperateKey().equals("save")))
			getView().close();
	}

	public void registerListener(EventObject eventObject)
	{
		BasedataEdit account = (BasedataEdit) getControl(ACCOUNT);
		// On every account F7 the filters are appended to the list's own: accounts of the book's
		// account table, visible to the book's org, with enddate equal to GLUtil.getEndDate().
		account.addBeforeF7SelectListener(evt -> {
			FormShowParameter param = getView().getFormShowParameter();
			String bookStr = (String) param.getCustomParam("accountbookinfo");// 账簿
			AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookStr);
			QFilter accountTableFilter = new QFilter("accounttable", "=", Long.valueOf(bookInfo.getAccountTableId()));
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(bookInfo.getOrgId()));
			ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = listParam.getListFilterParameter().getQFilters();
			filters.add(accountTableFilter);
			filters.add(orgFilter);
			filters.add(new QFilter("enddate","=", GLUtil.getEndDate()));
		});
	}
	
	private void setHideValue() {
		IDataModel model = getModel();
		model.setValue(ORG, Long.valueOf(getBookInfo().getOrgId()));
		model.setValue(ACCOUNTTABLE, Long.valueOf(getBookInfo().getAccountTableId()));
		model.setValue(USER, Long.valueOf(RequestContext.get().getUserId()));
		model.setValue(FILTER_STR,getFilterStr());
	}

	/**
	 * Builds "<field> <symbol> <value>", plus a currency clause when a foreign currency is chosen;
	 * for example debitlocal, >, 100.00 and currency number USD give "debitlocal > 100.00 AND
	 * currency.number = 'USD'".
	 */
	private String getFilterStr() {
		IDataModel model = getModel();
		StringBuilder sb = new StringBuilder();

		BigDecimal valB = (BigDecimal) model.getValue(VALUE);
		// The value is written as value plus one, then written back and read again from the model,
		// so valStr comes from the value as the model stores it.
		getModel().setValue(VALUE,BigDecimal.ONE.add(valB));
		getModel().setValue(VALUE,valB);
		valB = (BigDecimal) model.getValue(VALUE);

		String valStr = valB.toString();
		// A zero with scale 10 prints as "0E-10"; it is replaced by "0.00" so the filter holds a
		// plain decimal.
		if("0E-10".equals(valStr)){
			valStr = "0.00";
		}
		sb.append(model.getValue(FIELD)).append(" ").append(model.getValue(SYMBOL)).append(" ").
				append(valStr);

		DynamicObject curFor = (DynamicObject) model.getValue(CUR_FOR);
		// Without a foreign currency the condition is not limited to any currency.
		if(curFor != null){
			String number = curFor.getString("number");
			sb.append(" AND ").append(CURRENCY_ID).append(" = ").
				append("'").append(number).append("'");
		}
		return sb.toString();
	}

	/**
	 * Deserializes the accountbookinfo parameter on each call; nothing is cached.
	 */
	private AccountBookInfo getBookInfo() {
		FormShowParameter param = getView().getFormShowParameter();
		String bookStr = (String) param.getCustomParam("accountbookinfo");
		return (AccountBookInfo) GLUtil.fromSerializedString(bookStr);
	}
}
