/*
 * Narrows the F7 basedata picker for a dimension field to leaf records when the selected account
 * marks that dimension as detail-only. For bos_org and bos_adminorg it adds an id filter built
 * from leaf rows in bos_org_structure. For other entities that have parent and isleaf fields with
 * a non-empty isleaf alias, it filters on isleaf = 1. In both branches isSetLeaf decides from the
 * model's current account.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssgrpDetailF7Handler {

	/**
	 * Supplies the "account" value read by isSetLeaf; the model must hold an account when a
	 * selection starts.
	 */
	private IDataModel model;

	public AssgrpDetailF7Handler(IDataModel model) {
		this.model = model;
	}

	public void handleAssgrpDetail(BeforeF7SelectEvent evt) {
		BasedataProp prop = (BasedataProp) evt.getProperty();
		String entity = prop.getBaseEntityId();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);

		if (entity.equals("bos_org") || entity.equals("bos_adminorg")) {

			if (isSetLeaf(entity)) {
				List<Long> ids = getLeafOrgId();
				ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
			}

		} else if (mainType.getFields().containsKey("parent") && mainType.getFields().containsKey("isleaf")
				&& StringUtils.isNotEmpty(((IDataEntityProperty) mainType.getFields().get("isleaf")).getAlias())) {
			if (isSetLeaf(entity)) {
				ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
			}

		}
	}

	private boolean isSetLeaf(String entity) {
		// Checks the account's check items in order and returns isdetail of the first whose
		// dimension type's value source number equals the entity id; returns false when none
		// matches.
		DynamicObject acct = (DynamicObject) model.getValue("account");
		DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
		for (DynamicObject obj : checkitementry) {
			long asstId = obj.getLong("asstactitem_id");
			DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstId,
					EntityMetadataCache.getDataEntityType("bd_asstacttype"));
			DynamicObject values = asst.getDynamicObject("valuesource");
			if (entity.equals(values.getString("number"))) {
				return obj.getBoolean("isdetail");
			}
		}
		return false;
	}

	private List<Long> getLeafOrgId() {
		List<Long> ids = new ArrayList<>();
		// Reads every org marked leaf in bos_org_structure without a view filter, so an org that
		// is a leaf in any structure row is included, possibly more than once.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryLeftOrg", "bos_org_structure", "org",
				new QFilter[] { new QFilter("isleaf", "=", "1") }, null)) {
			for (Row r : ds) {
				ids.add(r.getLong("org"));
			}
		}
		return ids;
	}

}
