/*
 * Edits the expression rows behind one balance sheet cell, identified by balance row id and column
 * key, in a popup. afterCreateNewData reads the caller's custom parameters, writes the header and
 * caches column key, org and the caller's entryEntity string. Rows come from a passed JSON "value"
 * when present, otherwise from saved records matching the six header keys. With no saved records,
 * the default rows get an org and a fetch rule derived from the column type. The isTotalRow flag
 * decides whether a row needs a report item or an account project, both for mandatory marks and
 * validation. OK validates and returns the entity as JSON plus the cached entryEntity to the
 * parent.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.TaxReportFormHelper;

public class BalanceSheetExpEdit extends AbstractFormPlugin implements ClickListener {

	private static final String RPTITEM = "rptitem";
	private static final String ISTOTALROW = "isTotalRow";
	private static final String entryKey = "entryentity";
	private static final String project = "project";
	private static final String sign = "sign";
	private static final String fetchRule = "fetchrule";
	private static final String btnOk = "btnok";
	private static final String addRow = "add";
	private static final String balrowId = "balrowid";
	private static final String columnKey = "columnkey";
	private static final String org = "org";
	private static final String accTable = "accounttable";
	/**
	 * Per-row org field, set on every row this plugin creates or fills.
	 */
	private static final String orgField = "orgfield";

	@Override
	public void click(final EventObject evt) {
		// Only btnok is acted on here; the "add" key is handled by itemClick on the toolbar.
		final String key = ((Control) evt.getSource()).getKey();
		if (key.equals(btnOk)) {
			returnToData();
		}
	}

	@Override
	public void beforeClosed(final BeforeClosedEvent e) {
		// Closing skips the unsaved-changes check.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	public void returnToData() {
		if (validate()) {
			final Map<String, Object> para = new HashMap<String, Object>();
			// The whole data entity is serialized with GlFormUtil, and the entryEntity string
			// received at open is passed back unchanged.
			para.put("value", GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
			para.put("entryEntity", this.getPageCache().get("entryEntity"));
			this.getView().returnDataToParent(para);
			this.getView().close();
		}
	}

	/**
	 * Total rows need rptitem and sign, other rows need project, sign and fetchrule. Checking
	 * stops at the first incomplete row, which shows a tip and returns false.
	 */
	private boolean validate() {
		final DynamicObjectCollection collection = getModel().getEntryEntity(entryKey);
		// A missing entry collection counts as valid.
		if (collection == null)
			return true;
		// The flag is read once from the header and applies to every row.
		final Boolean isTotalRow = Boolean.valueOf(getModel().getValue(ISTOTALROW).toString());
		for (final DynamicObject dynamicObject : collection) {
			if (isTotalRow) {
				if (StringUtils.isBlank(dynamicObject.get(RPTITEM)) || StringUtils.isBlank(dynamicObject.get(sign))) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("表达式第%s行未填写完整", "BalanceSheetExpEdit_0", "fi-gl-formplugin",
									new Object[0]),
							Integer.valueOf(dynamicObject.getInt(1))), Integer.valueOf(3000));
					return false;
				}
			} else {
				if (StringUtils.isBlank(dynamicObject.get(project)) || StringUtils.isBlank(dynamicObject.get(sign))
						|| StringUtils.isBlank(dynamicObject.get(fetchRule))) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("表达式第%s行未填写完整", "BalanceSheetExpEdit_0", "fi-gl-formplugin",
									new Object[0]),
							Integer.valueOf(dynamicObject.getInt(1))), Integer.valueOf(3000));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { btnOk, addRow });
		addItemClickListeners(new String[] { "advcontoolbarap" });

		filterAcct();
	}

	private void filterAcct() {
		final BasedataEdit acctTarget = (BasedataEdit) getView().getControl(project);
		acctTarget.addBeforeF7SelectListener(e -> {
			// Accounts are limited to the header's account table and to base data visible to the
			// header org.
			final long accounttable = (Long) getModel().getValue("accounttable_id");
			final List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
					.getQFilters();
			filters.add(new QFilter("accounttable", "=", accounttable));
			filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", (Long) getModel().getValue("org")));
		});

		final BasedataEdit itemEdit = (BasedataEdit) getView().getControl(RPTITEM);
		itemEdit.addBeforeF7SelectListener(e -> {
			final ListShowParameter param = ((ListShowParameter) e.getFormShowParameter());
			final long orgId = (Long) getModel().getValue("org");
			// Report items are first filtered through TaxReportFormHelper with the org and the
			// "balancesheet" key.
			TaxReportFormHelper.filterTaxProject(orgId, param, "balancesheet");
			final List<QFilter> filters = param.getListFilterParameter().getQFilters();
			// Items without a name are excluded.
			filters.add(new QFilter("name", "is not null", null));
			// The id passed in the "project" custom parameter, if any, is excluded from the item
			// list.
			final Object projectId = getView().getFormShowParameter().getCustomParam("project");
			if (projectId != null) {
				filters.add(new QFilter("id", "!=", projectId));
			}
		});
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		final FormShowParameter formShowParameter = getView().getFormShowParameter();
		final Map<String, Object> value = formShowParameter.getCustomParams();
		// Without a periodType parameter nothing is initialized; periodType becomes the column
		// key.
		if (value == null || StringUtils.isBlank(value.get("periodType"))) {
			return;
		}
		final String type = (String) value.get("periodType");
		// Only orgId is checked; accTableId, booktype, balrowid, rowtag, istotalrow and
		// entryEntity are read without null checks.
		if (StringUtils.isBlank(value.get("orgId"))) {
			getView()
					.showErrorNotification(ResManager.loadKDString("核算组织不能为空", "BalanceSheetExpEdit_2",
							"fi-gl-formplugin", new Object[0]));
			return;
		}
		final IDataModel model = getModel();
		final long orgId = Long.parseLong(value.get("orgId").toString());
		final long accTableId = Long.parseLong(value.get("accTableId").toString());
		final long bookTypeId = Long.parseLong(value.get("booktype").toString());
		final String balrowIdStr = value.get("balrowid").toString();
		final String rowTag = value.get("rowtag").toString();
		final Boolean isTotalRow = Boolean.valueOf(value.get("istotalrow").toString());
		model.setValue("org", orgId);
		model.setValue(accTable, accTableId);
		model.setValue("booktype", bookTypeId);
		model.setValue(balrowId, balrowIdStr);
		model.setValue(columnKey, type);
		model.setValue("rowtag", rowTag);
		model.setValue(ISTOTALROW, isTotalRow);
		final BasedataEdit rptItem = (BasedataEdit) getControl(RPTITEM);
		// The mandatory marks follow isTotalRow the same way validate does: report item for total
		// rows, project otherwise.
		rptItem.setMustInput(isTotalRow);
		final BasedataEdit projectbEdit = (BasedataEdit) getControl(project);
		projectbEdit.setMustInput(!isTotalRow);

		// Cached because itemClick, propertyChanged and setEntry read column key and org from the
		// cache rather than the model.
		getPageCache().put(balrowId, balrowIdStr);
		getPageCache().put(columnKey, type);
		getPageCache().put(org, String.valueOf(orgId));
		getPageCache().put("entryEntity", value.get("entryEntity").toString());

		// A passed "value" JSON takes precedence over saved records.
		if (value.get("value") != null) {
			final MainEntityType mainEntityType = model.getDataEntityType();
			final DynamicObject dynamicObject = GlFormUtil.fromDynamicString((String) value.get("value"),
					mainEntityType);
			final DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection(entryKey);
			// Default rows are cleared only when the incoming JSON has rows; otherwise they stay
			// and setEntry adds nothing.
			if (coll != null && coll.size() > 0) {
				model.getEntryEntity(entryKey).clear();
			}
			setEntry(coll);
		} else {
			// Saved records are looked up by org, account table, book type, balance row id, column
			// key and row tag.
			final QFilter forg = new QFilter(org, "=", Long.valueOf(orgId));
			final QFilter facctTable = new QFilter(accTable, "=", Long.valueOf(accTableId));
			final QFilter bookType = new QFilter("booktype", "=", Long.valueOf(bookTypeId));
			final QFilter fbalRowId = new QFilter(balrowId, "=", balrowIdStr);
			final QFilter fcolumnKey = new QFilter(columnKey, "=", type);
			final QFilter frowTag = new QFilter("rowtag", "=", rowTag);
			final QFilter[] filters = new QFilter[] { forg, facctTable, bookType, fbalRowId, fcolumnKey, frowTag };
			// Project, sign and fetchrule are later read by position 0, 1 and 2, so their order
			// here matters; rptitem is read by its alias.
			final String selectFields = "entryentity.project, entryentity.sign, entryentity.fetchrule, entryentity.rptitem rptitem";
			final DynamicObjectCollection collection = QueryServiceHelper.query(formShowParameter.getFormId(),
					selectFields, filters);
			final DynamicObjectCollection defaultColl = model.getEntryEntity(entryKey);
			if (collection != null && collection.size() > 0) {
				model.getEntryEntity(entryKey).clear();
				// Rows are created in one batch, and each record is written to the index returned
				// for it.
				final int[] indexs = getModel().batchCreateNewEntryRow(entryKey, collection.size());
				for (int i = 0; i < collection.size(); i++) {
					final DynamicObject dynamicObject = (DynamicObject) collection.get(i);
					model.setValue(project, dynamicObject.get(0), indexs[i]);
					model.setValue(sign, dynamicObject.get(1), indexs[i]);
					model.setValue(fetchRule, dynamicObject.get(2), indexs[i]);
					model.setValue(RPTITEM, dynamicObject.get(RPTITEM), indexs[i]);
					model.setValue(orgField, value.get("orgId"), indexs[i]);
				}
			} else if (defaultColl != null && defaultColl.size() > 0) {
				final int count = defaultColl.size();
				for (int i = 0; i < count; i++) {
					model.setValue(orgField, value.get("orgId"), i);
					model.setValue(fetchRule, fetchRuleByType(type), i);
				}
			}
		}
	}

	/**
	 * Fills rows from an entity parsed from JSON; the report item is taken from rptitem_id and the
	 * org from the cache.
	 */
	private void setEntry(final DynamicObjectCollection collection) {
		final IDataModel model = this.getModel();

		if (collection != null && collection.size() > 0) {
			final int[] indexs = getModel().batchCreateNewEntryRow(entryKey, collection.size());
			for (int i = 0; i < collection.size(); i++) {
				final DynamicObject dynamicObject = (DynamicObject) collection.get(i);
				model.setValue(project, dynamicObject.get(project), indexs[i]);
				model.setValue(sign, dynamicObject.get(sign), indexs[i]);
				model.setValue(fetchRule, dynamicObject.get(fetchRule), indexs[i]);
				model.setValue(RPTITEM, dynamicObject.get("rptitem_id"), indexs[i]);
				model.setValue(orgField, Long.parseLong(getPageCache().get(org)), indexs[i]);
			}
		}
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		final String key = evt.getItemKey();
		if (addRow.equals(key)) {
			final String type = getPageCache().get(columnKey);
			final String value = fetchRuleByType(type);
			// A new toolbar row gets sign "+", the fetch rule for the cached column type and the
			// cached org.
			final int index = getModel().createNewEntryRow(entryKey);
			getModel().setValue(fetchRule, value, index);
			getModel().setValue(sign, "+", index);
			getModel().setValue(orgField, Long.parseLong(getPageCache().get(org)), index);
		}
	}

	/**
	 * Maps the column type to a fetch rule, e.g. "3" gives "1" and "4" gives "2"; any other type,
	 * including null, falls back to "1".
	 */
	private String fetchRuleByType(final String type) {
		String value = "1";
		if ("1".equals(type) || "3".equals(type)) {
			value = "1";
		} else if ("2".equals(type) || "4".equals(type)) {
			value = "2";
		}
		return value;
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		if (project.equals(name)) {
			final IDataModel model = getModel();
			final int index = e.getChangeSet()[0].getRowIndex();
			final String type = fetchRuleByType(getPageCache().get(columnKey));
			final String ruleIndex = (String) model.getValue(fetchRule, index);
			// When the project changes, the fetch rule is filled only if empty, so a chosen rule
			// stays; the row's org is always reset from the cache.
			if (StringUtils.isEmpty(ruleIndex)) {
				model.setValue(fetchRule, type, index);
			}
			model.setValue(orgField, Long.parseLong(getPageCache().get(org)), index);
		}
	}
}
