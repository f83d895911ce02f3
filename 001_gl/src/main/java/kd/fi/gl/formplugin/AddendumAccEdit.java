/*
 * Keeps one entry row per supplementary cash flow item visible to an org, each row carrying the
 * accounts mapped to that item. A new record takes org and book type from show parameters and gets
 * one empty row per item. A loaded record is reconciled with the current items: rows of items that
 * no longer qualify are dropped, missing items are inserted at their position in number order, and
 * seq is renumbered. Account selection is limited to the account table of the org's book for that
 * book type. A successful save returns "success" to the parent and closes the form.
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

public class AddendumAccEdit extends AbstractBillPlugIn{
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTITY_NAME = "gl_accedit";
	private static final String CASHFLOWITEM = "gl_cashflowitem";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Reconciliation edits the entry, so the model is marked unchanged afterwards to keep
		// those edits from counting as user changes.
		doLoadData();
		setFilter();
		getModel().setDataChanged(false);
	}

	private void setFilter() {
		String orgStr = (String) getView().getFormShowParameter().getCustomParam("org");
		String booktype = (String) getView().getFormShowParameter().getCustomParam("booktype");
		if(orgStr == null){
			return;
		}
		// Looks up the book of this org and book type only to get its account table.
		DynamicObject book = BusinessDataServiceHelper.loadSingle(
				"gl_accountbook","id,accounttable.id",new QFilter[]{
				new QFilter("org","=",Long.parseLong(orgStr)),
				new QFilter("bookstype","=",Long.parseLong(booktype)),
		});
		MulBasedataEdit accountCtl = (MulBasedataEdit) getControl("accounts");
		if(book != null){
			long accountTableId = book.getLong("accounttable.id");
			// Only accounts of that table whose enddate is not before GLUtil.getEndDate() can be
			// chosen.
			accountCtl.setQFilter(new QFilter("accounttable","=",accountTableId)
					.and(new QFilter("enddate",">=", GLUtil.getEndDate())));
		}else{
			// With no matching book the condition 1 != 1 matches nothing, so no account can be
			// picked.
			accountCtl.setQFilter(new QFilter("1","!=","1",true));
		}
	}

	private void doLoadData() {
		String org = (String) getView().getFormShowParameter().getCustomParam("org");
		if(org == null){
			return;
		}
		// Items come sorted by number, so an item's index in this list is its target row position.
		DynamicObject[] items = queryCashFlowItem(Long.parseLong(org));
		List<Long> newItems = new ArrayList<>(items.length);
		Map<Long,DynamicObject> newItemMap = new HashMap<>(items.length);
		for(DynamicObject item:items){
			long id = item.getLong("id");
			newItems.add(id);
			newItemMap.put(id,item);
		}
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
		// Rows whose item is no longer returned by the query are removed.
		entryEntity.removeIf(row -> !newItems.contains(row.getLong("suppitem.id")));
		List<Long> oldItems = new ArrayList<>(entryEntity.size());
		for(DynamicObject dyn:entryEntity){
			oldItems.add(dyn.getLong("suppitem.id"));
		}
		List<Long> copy = new ArrayList<>(newItems);
		// After this, newItems holds only item ids that have no row yet.
		newItems.removeAll(oldItems);
		for(Long newItem:newItems){
			// Each new item goes at its index in the full ordered list; for items [A,B,C] and rows
			// [A,C], B has index 1 and is inserted between A and C.
			int index = copy.indexOf(newItem);
			DynamicObject newRow = new DynamicObject(entryEntity.getDynamicObjectType());
			newRow.set("suppitem",newItemMap.get(newItem));
			newRow.set("seq",index + 1);
			entryEntity.add(index,newRow);
		}
		// Removals and inserts leave seq inconsistent, so all rows are renumbered 1..n in list
		// order.
		int seq = 1;
		for(DynamicObject dyn:entryEntity){
			dyn.set("seq",seq++);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		String org = (String) getView().getFormShowParameter().getCustomParam("org");
		// Without an org no rows are built; without a book type the org is set but rows and
		// account filter are skipped.
		if(org == null){
			return;
		}
		model.setValue("org", Long.valueOf(org));
		String booktype = (String) getView().getFormShowParameter().getCustomParam("booktype");
		if(booktype == null){
			return;
		}
		model.setValue("booktype", Long.valueOf(booktype));
		DynamicObject[] items = queryCashFlowItem(Long.parseLong(org));
		// Each row gets the item id in suppitem and no accounts.
		TableValueSetter valueSetter = new TableValueSetter(new String[0]);
		valueSetter.addField("suppitem", new Object[0]);
		valueSetter.addField("accounts", new Object[0]);

		for(DynamicObject item : items){
			valueSetter.addRow(new Object[]{item.getLong("id"),null});
		}
		// Existing rows are deleted first so the entry holds exactly the queried items.
		model.deleteEntryData(ENTRYENTITY);
		model.batchCreateNewEntryRow(ENTRYENTITY, valueSetter);
		getView().updateView(ENTRYENTITY);
		setFilter();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if("save".equals(operateKey)){
			if(args.getOperationResult().isSuccess()){
				// The parent receives "success" before the form closes, and only after a
				// successful save.
				getView().returnDataToParent("success");
				getView().close();
			}
		}
	}

	private DynamicObject[] queryCashFlowItem(long org){
		// Only items of type "3" that are leaves, have isprefit false and are visible to the org
		// are returned, sorted by number.
		QFilter supp = new QFilter("type","=","3");
		QFilter isleaf = new QFilter("isleaf","=",true);
		QFilter netFilter = new QFilter("isprefit","=",false);
		QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",org);
		return BusinessDataServiceHelper.load(CASHFLOWITEM, "id,name,type", new QFilter[]
						{supp, isleaf, idFilter,netFilter},
				"number");
	}
}
