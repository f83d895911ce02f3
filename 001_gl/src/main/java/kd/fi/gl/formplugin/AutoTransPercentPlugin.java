/*
 * Fills in the header of an automatic-transfer percentage bill and checks its expression before
 * saving. When a bill is created or loaded, the org and book ids come from the form's custom
 * parameters. The resolved account book supplies org, book and current period, and its account
 * table and base currency ids go into the page cache. The F7 filters on account and currency and
 * the default currency on account change read that cache, so they depend on setOrgAndBook having
 * succeeded. On save, the expression is built from the bill, and after a successful save its
 * description and the first primary key go back to the parent.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.PercentExpBuilder;
import kd.fi.gl.autotrans.PercentExpObject;

public class AutoTransPercentPlugin extends AbstractBillPlugIn {

	/**
	 * Page cache key for the expression description; beforeDoOperation and returnData use the same
	 * literal directly instead of this constant.
	 */
	private static final String Cache_Desc = "pagecache-desc";

	@Override
	public void registerListener(EventObject e) {
		// Both listeners capture this cache and read it only when the picker opens, so values put
		// later by setOrgAndBook are seen.
		final IPageCache cache = this.getPageCache();
		final BasedataEdit acctEdit = (BasedataEdit) this.getView().getControl("account");
		acctEdit.addBeforeF7SelectListener(evt -> {
			final String tableStr = cache.get("accountTableId");
			// With nothing cached because the book was not resolved, the filter uses table id 0.
			long acctTableId = 0;
			if (!StringUtils.isBlank(tableStr)) {
				acctTableId = Long.parseLong(tableStr);
			}
			final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			final List<QFilter> filters = param.getListFilterParameter().getQFilters();
			filters.add(new QFilter("accounttable", "=", acctTableId));
			// Only accounts flagged as manual are offered.
			filters.add(new QFilter("ismanual", "=", true));
		});
		
		//过滤币源
		BasedataEdit curEdit = (BasedataEdit) getControl("currency");
		curEdit.addBeforeF7SelectListener(evt ->{
			DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue("account", evt.getRow());
			if(accoutDyn!=null){
				List<Long> ids = new ArrayList<Long>();
				// The currency list is narrowed only for accounts whose acctcurrency is
				// "descurrency"; for other accounts it stays unfiltered.
				if("descurrency".equals(accoutDyn.get("acctcurrency"))){
					DynamicObjectCollection coll  = (DynamicObjectCollection) accoutDyn.get("currencyentry");
					for(DynamicObject dyn : coll){
						Long acctCur = dyn.getLong("currency_id");
						ids.add(acctCur);
					}
					// The base currency is always added, e.g. entry currencies 10 and 11 with base
					// 1 give the filter id in (10, 11, 1).
					String baseid = cache.get("baseCurrency");
					ids.add(Long.valueOf(baseid));
					QFilter filter = new QFilter("id","in",ids );
					((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
				}
			}
		});
	}

	@Override
	public void afterLoadData(final EventObject e) {
		this.setOrgAndBook();
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		this.setOrgAndBook();
	}

	/**
	 * Called from both afterLoadData and afterCreateNewData; it returns without change when custom
	 * params, org or book are missing.
	 */
	private void setOrgAndBook() {
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		final Map<String, Object> customValue = formShowParameter.getCustomParams();
		if (customValue == null)
			return;

		final Object orgObj = customValue.get("param-org");
		final Object bookObj = customValue.get("param-book");
		if (orgObj == null || bookObj == null)
			return;

		final AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(orgObj.toString()),
				Long.parseLong(bookObj.toString()));
		// No book for the org and book type: an error is shown and the header and cache stay
		// unset.
		if (book == null) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("当前组织与账簿类型下的账簿不存在。", "AutoTransPercentPlugin_0",
							"fi-gl-formplugin", new Object[0]));
			return;
		}

		final IDataModel model = this.getModel();
		model.setValue("org", Long.valueOf(orgObj.toString()));
		model.setValue("accountbook", Long.valueOf(book.getId()));
		model.setValue("period", Long.valueOf(book.getCurPeriodId()));
		final long accountTableId = book.getAccountTableId();
		final long baseCurrencyId = book.getBaseCurrencyId();

		final IPageCache cache = this.getPageCache();
		// Stored as strings, which the account filter parses back to a long and propertyChanged
		// passes as the currency value.
		cache.put("accountTableId", String.valueOf(accountTableId));
		cache.put("baseCurrency", String.valueOf(baseCurrencyId));
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		if ("account".equals(name)) {
			final IDataModel model = this.getModel();
			final int i = e.getChangeSet()[0].getRowIndex();
			// Changing the account resets that row's currency to the cached base currency id; only
			// the first change-set entry's row is used.
			model.setValue("currency", this.getPageCache().get("baseCurrency"), i);
		}
	}

	@Override
	public void beforeClosed(final BeforeClosedEvent e) {
		// Closes without the unsaved-changes prompt.
		e.setCheckDataChange(false);
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		final AbstractOperate op = (AbstractOperate) args.getSource();
		if ("save".equalsIgnoreCase(op.getOperateKey())) {
			try {
				final DynamicObject bill = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
				final PercentExpObject expObject = PercentExpObject.create(bill);
				final PercentExpBuilder builder = PercentExpBuilder.create(expObject);
				// The description is read from the expression object after build; a blank one
				// cancels the save.
				builder.build(Boolean.FALSE);

				final String desc = expObject.getDesc();
				if (StringUtils.isBlank(desc)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("请编辑有效公式。", "AutoTransPercentPlugin_1",
									"fi-gl-formplugin", new Object[0]));
					args.setCancel(Boolean.TRUE);
				}

				// Cached so returnData can send it to the parent once the save has succeeded.
				final IPageCache pageCache = this.getPageCache();
				pageCache.put("pagecache-desc", desc);

			} catch (Exception exp) {
				// Any exception while building the expression is shown with its message and
				// cancels the save.
				this.getView()
						.showErrorNotification(String.format(ResManager.loadKDString("公式解析错误：%s。",
								"AutoTransPercentPlugin_2", "fi-gl-formplugin", new Object[0]), exp.getMessage()));
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		if ("save".equalsIgnoreCase(e.getOperateKey())) {
			final List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
			// Only the first successful primary key is returned, and the view closes only when
			// there is one.
			if (!successPkIds.isEmpty()) {
				this.returnData(successPkIds.get(0));
			}
		}
	}

	private void returnData(final Object pk) {
		// The parent receives "data-desc" from the page cache and "data-pk".
		final Map<String, Object> data = new HashMap<>(2);
		data.put("data-desc", this.getPageCache().get("pagecache-desc"));
		data.put("data-pk", pk);

		this.getView().returnDataToParent(data);
		this.getView().close();
	}
}
