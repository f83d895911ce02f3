/*
 * Narrows the candidate list of a basedata F7 picker opened from a single- or multi-value basedata
 * field, by adding QFilters to the picker's list parameter or by setting custom params on it.
 * beforeF7Select finds the view, the model and the basedata entity being picked, then branches on
 * the form entity. The final-process assgrp form reads the account, org and book type from the
 * form's custom params. The assgrp default-value form reads them from the header and the edited
 * entry row. Both branches use the same helpers, which filter by status, leaf-only tree nodes,
 * org, bank account, assistant data, assgrp and org-shared basedata.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.voucher.AssgrpDefaultValConstant;
import kd.fi.gl.util.AssgrpFilterUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 分录主基础资料过滤
 */
public class FlexBasedataBeforeF7SelectListener implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Only MulBasedataEdit and BasedataEdit sources are handled; for any other source, model
		// stays null and the guard below returns without filtering.
		Object source = e.getSource();
		IFormView view = null;
		String entityId = "";
		IDataModel model = null;
		String basedataId = null;
		if (source instanceof MulBasedataEdit) {
			MulBasedataEdit mulBasedataEdit = ((MulBasedataEdit) source);
			view = mulBasedataEdit.getView();
			model = view.getModel();
			entityId = view.getEntityId();
			// The property cast follows the editor type, and basedataId is the entity the picker
			// lists, which decides every filter below.
			MulBasedataProp mulBasedataProp = ((MulBasedataProp) e.getProperty());
			basedataId = mulBasedataProp.getBaseEntityId();
		} else if (source instanceof BasedataEdit) {
			BasedataEdit basedataEdit = (BasedataEdit) source;
			view = basedataEdit.getView();
			model = view.getModel();
			entityId = view.getEntityId();
			BasedataProp basedataProp = (BasedataProp) e.getProperty();
			basedataId = basedataProp.getBaseEntityId();
		}
		if (null == model || null == view || null == basedataId) {
			return;
		}
		// This is the entry row being edited; the downstream helpers treat -1 or less as no row.
		int row = e.getRow();
		switch (entityId) {
			case "gl_finalprocess_assgrp":
				if ("bos_org".equals(basedataId)) {
					// This reads the entry's current row rather than e.getRow(), and takes the
					// flex field behind the row's fieldname value to find the org function that
					// the org picker should be limited to.
					String flexfield = ((FormDataModel) model).getEntryCurrentRow("entryentity")
							.getDynamicObject("fieldname").getString("flexfield");
					FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexfield);
					if (null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber())) {
						e.getFormShowParameter().setCustomParam("orgFuncId",
								flexProperty.getOrgFuncNumber());
					}
				}
				// This runs for every basedata type on this form, including bos_org after its
				// orgFuncId param is set.
				this.addFilterToFinalProcessAssgrp(e, view, model, row, basedataId);
				break;
			case "gl_assgrpdefval":
				this.addFilterToAssgrpDefValAssgrp(e, view, model, row, basedataId);
				break;
		}
	}

	private void addFilter(BeforeF7SelectEvent e, QFilter filter) {
		// The cast assumes the picker is a list; the filter is appended to its live QFilter list,
		// so each helper's filter is added to the filters already there.
		ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
		qFilters.add(filter);
	}

	/**
	 * With isLeaf set, bos_org is limited to leaf orgs through a custom param and bos_adminorg to
	 * leaf ids of tree type "01". Separately, bos_adminorg is limited to orgId and its
	 * subordinates when the "currorg" param is on for orgId and orgId belongs to the admin
	 * structure. Both id filters can be added in one call.
	 */
	private void addOrgFilter(BeforeF7SelectEvent e, long orgId, String basedataId, boolean isLeaf) {
		if (isLeaf) {
			// 是否叶子节点, 启用叶子节点过滤
			if ("bos_org".equals(basedataId)) {
				e.getFormShowParameter().setCustomParam("isOnlyDisplayOrgLeaves", true);
			} else if ("bos_adminorg".equals(basedataId)) {
				List<Long> ids = getLeafOrgId("01");
				addFilter(e, new QFilter("id", QCP.in, ids));
			}
		}
		if ("bos_adminorg".equals(basedataId)) {
			// 参数开启且为行政组织时, 只能看到当前组织及其下级组织
			boolean param = SystemParamHelper.getBooleanParam("currorg", orgId, false);
			if (param && isAdminOrg(orgId)) {
				List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "01", true);
				addFilter(e, new QFilter("id", QCP.in, orgs));
			}
		}
	}

	/**
	 * Returns true when orgId has a node in the default view of tree type "01" in
	 * bos_org_structure.
	 */
	private boolean isAdminOrg(long orgId) {
		QFilter filterOrgId = new QFilter("org.id", QCP.equals, orgId);
		QFilter filterTreeType = new QFilter("view.treetype", QCP.equals, "01");
		QFilter filterDefault = new QFilter("view.isdefault", QCP.equals, "1");
		QFilter[] filters = new QFilter[]{filterOrgId, filterTreeType, filterDefault};
		return QueryServiceHelper.exists("bos_org_structure", filters);
	}

	/**
	 * Collects the org ids of the leaf nodes in the default view of the given tree type; if none
	 * are found, the "in" filter built from the list receives an empty list.
	 */
	private List<Long> getLeafOrgId(String orgViewType) {
		List<Long> ids = new ArrayList<>();
		QFilter fviewType = new QFilter("view.treetype", QCP.equals, orgViewType);
		QFilter fisleaf = new QFilter("isleaf", QCP.equals, "1");
		QFilter filterDefault = new QFilter("view.isdefault", QCP.equals, "1");
		// Try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getLeafOrgId",
				"bos_org_structure", "org", new QFilter[]{fviewType, fisleaf, filterDefault},
				null)) {
			for (Row r : ds) {
				ids.add(r.getLong("org"));
			}
		}
		return ids;
	}

	/**
	 * Orgs and admin divisions are skipped here because addOrgFilter handles orgs. Other types are
	 * filtered to leaves only when they declare both a parent field and an isleaf field with a
	 * non-blank alias.
	 */
	private void addTreeBasedataLeafFilter(BeforeF7SelectEvent e, String baseEntityId, boolean isLeaf) {
		// 组织、行政组织和行政区划不在此处处理
		if (!isLeaf || "bos_org".equals(baseEntityId) || "bos_adminorg".equals(baseEntityId)
				|| "bd_admindivision".equals(baseEntityId)) {
			return;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseEntityId);
		Map<String, IDataEntityProperty> fields = mainType.getFields();
		IDataEntityProperty parent = fields.get("parent");
		IDataEntityProperty isleaf = fields.get("isleaf");
		if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
			addFilter(e, new QFilter("isleaf", QCP.equals, "1"));
		}
	}

	/**
	 * The audit operation's parameter map supplies statusProp (the status field key) and value
	 * (the status to keep). The method returns at the first missing piece, so entities without an
	 * audit operation or without these params get no status filter.
	 */
	private void addStatusFilter(BeforeF7SelectEvent e, String baseEntityId) {
		// 根据状态字段过滤, 过滤参数定义在审核操作的parameter上
		Operations ops = EntityMetadataCache.getDataEntityOperations(baseEntityId);
		if (ops == null || StringUtils.isBlank(ops.getAudit())) {
			return;
		}
		Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(baseEntityId, ops.getAudit());
		if (opMeta == null || !opMeta.containsKey("parameter")) {
			return;
		}
		Map<String, Object> opParam = (Map<String, Object>) opMeta.get("parameter");
		if (opParam == null) {
			return;
		}
		Object statusProp = opParam.get("statusProp");
		Object value = opParam.get("value");
		if (statusProp == null || value == null) {
			return;
		}
		String statusFieldKey = (String) statusProp;
		if (StringUtils.isNotBlank(statusFieldKey)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
			// The named field must be a BillStatusProp with a non-blank alias before it can be
			// filtered on.
			BillStatusProp statusProperty = (BillStatusProp) dataEntityType.getProperty(statusFieldKey);
			if (statusProperty != null && StringUtils.isNotBlank(statusProperty.getAlias())) {
				String val = (String) value;
				QFilter filter = new QFilter(statusFieldKey, QCP.equals, val);
				addFilter(e, filter);
			}
		}
	}

	private void addAssgrpFilter(BeforeF7SelectEvent e, long orgId, long accountTableId, long accountId, long assgrpId,
			MainEntityType mainType) {
		// accountId may be 0, while the org, account table and assgrp ids must be positive;
		// otherwise no assgrp filter is added.
		if (orgId > 0 && accountTableId > 0 && accountId >= 0 && assgrpId > 0) {
			QFilter assgrpFilter = AssgrpFilterUtil.getAssgrpFilter(orgId, accountTableId, accountId, assgrpId, mainType);
			if (assgrpFilter != null) {
				addFilter(e, assgrpFilter);
			}
		}
	}

	private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, Long booktypeId, Long orgId) {
		// This overload passes -1 as the currency, which fails the currencyID > 0 check, so the
		// bank-account filter gets an empty currency list.
		this.addBankAccountFilter(e, basedataId, booktypeId.longValue(), orgId, -1L);
	}

	private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, long booktypeId, Long orgId,
			Long currencyID) {
		// 银行账户、出纳账户的过滤条件
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank")
				|| basedataId.equals("cas_accountcash")) {
			// The currency list holds at most one id; a non-positive id leaves it empty and adds
			// no currency restriction.
			List<Long> curIds = new ArrayList<>(1);
			if (currencyID > 0) {
				curIds.add(currencyID);
			}
			FlexFilterUtil.getAccountbankFilter(basedataId, e, orgId, booktypeId, curIds);
		}
	}

	/**
	 * Assistant-data details are limited to the group whose number matches the assgrp's assistant
	 * type, and to rows created by orgId's superior orgs as returned by
	 * BDUtil.getAllSuperiorOrgIds(orgId, true).
	 */
	private void addAssistdataFilter(BeforeF7SelectEvent e, String basedataId, long orgId, String assistNumber) {
		// 辅助资料，根据核算维度的辅助资料类型过滤
		if ("bos_assistantdata_detail".equals(basedataId)) {
			addFilter(e, new QFilter("group.number", QCP.equals, assistNumber));
			// 辅助资料的创建组织需要根据组织间共享
			List<Long> superiorIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
			addFilter(e, new QFilter("createorg.id", QCP.in, superiorIds));
		}
	}

	private void addBaseDataFilter(BeforeF7SelectEvent e, String basedataId, long orgId) {
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(basedataId, orgId);
		if (baseDataFilter != null) {
			addFilter(e, baseDataFilter);
		}
	}

	/**
	 * 是否末级核算项目
	 */
	private boolean getAccountAsstactitemIsDetail(DynamicObject account, String basedataId) {
		// The result stays false for a null account, when no asstact type matches, or when the
		// matched id has no flag.
		boolean result = false;
		if (account != null) {
			// 科目的核算维度
			DynamicObjectCollection assgrps = account.getDynamicObjectCollection("checkitementry");
			// id2isDetail
			Map<Long, Boolean> assgrpId2isDetail = new HashMap<>(assgrps.size());
			for (DynamicObject assgrp : assgrps) {
				assgrpId2isDetail.put(assgrp.getLong("asstactitem_id"), assgrp.getBoolean("isdetail"));
			}

			QFilter idFilter = new QFilter("id", QCP.in, assgrpId2isDetail.keySet());
			QFilter sourceFilter = new QFilter("valuesource.number", QCP.equals, basedataId);
			DynamicObject oneAssgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
					new QFilter[]{ idFilter, sourceFilter });
			if (oneAssgrp != null) {
				Boolean isDetail = assgrpId2isDetail.get(oneAssgrp.getLong("id"));
				if (isDetail != null) {
					result = isDetail.booleanValue();
				}
			}
		}
		return result;
	}

	/**
	 * The status filter is always added. The rest needs the accountId custom param, the org, bank
	 * and assgrp filters also need orgId and bookstypeId, and the assgrp filters need a valid row
	 * with a fieldname value.
	 */
	private void addFilterToFinalProcessAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row,
			String basedataId) {
		// 状态过滤
		this.addStatusFilter(e, basedataId);

		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Object accountObj = customParams.get("accountId");
		if (accountObj != null) {
			// Custom params may arrive as strings or numbers; toString then valueOf accepts both.
			Long accountId = Long.valueOf(accountObj.toString());

			// 基础资料是否允许选择非末级（以及科目核算项目选非末级）
			DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
					new QFilter("id", QCP.equals, accountId).toArray());
			boolean isDetail = this.getAccountAsstactitemIsDetail(accountDyn, basedataId);

			// 是否限制树形基础资料末级选择
			this.addTreeBasedataLeafFilter(e, basedataId, isDetail);
			// 为了按照组织过滤参数
			Object orgObj = customParams.get("orgId");
			Object bookTypeObj = customParams.get("bookstypeId");

			if (orgObj != null && bookTypeObj != null) {
				Long orgId = Long.valueOf(orgObj.toString());
				// 组织过滤
				this.addOrgFilter(e, orgId, basedataId, isDetail);


				Long bookTypeId = Long.valueOf(bookTypeObj.toString());
				// Without an accounting-system book for this org and book type, no bank, assgrp,
				// assistant-data or basedata filter is added.
				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (bookInfo != null) {
					this.addBankAccountFilter(e, basedataId, bookTypeId, orgId);

					Long accountTableId = bookInfo.getAccountTableId();

					if (row > -1) {
						// fieldname_id is the assgrp type chosen on the row; the assistant-data,
						// assgrp and basedata filters all depend on it.
						Object assgrpObj = model.getValue("fieldname_id", row);
						if (assgrpObj != null) {
							Long assgrpId = Long.valueOf(assgrpObj.toString());
							// Only assistant-data pickers need the assistant type number, which is
							// loaded from the row's assgrp type.
							if ("bos_assistantdata_detail".equals(basedataId)) {
								DynamicObject assgrpDyn = BusinessDataServiceHelper
										.loadSingleFromCache("bd_asstacttype", "assistanttype.number", new QFilter("id", QCP.equals, assgrpId).toArray());
								if (assgrpDyn != null) {
									this.addAssistdataFilter(e, basedataId, orgId, assgrpDyn.getString("assistanttype.number"));
								}
							}
							this.addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId,
									EntityMetadataCache.getDataEntityType(basedataId));
							this.addBaseDataFilter(e, basedataId, orgId);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the org and account table from the header, and the account, assgrp type and currency
	 * from the entry row. Then it adds the assgrp, status, bank-account, assistant-data, org and
	 * leaf filters in turn.
	 */
	private void addFilterToAssgrpDefValAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row,
			String basedataId) {
		if (row <= -1) {
			return;
		}
		DynamicObject rowEntity = model.getEntryRowEntity("entryentity", row);
		if (rowEntity == null) {
			return;
		}
		long orgId = (long) model.getValue("org_id");
		long accountTableId = (long) model.getValue("accounttable_id");
		long accountId = rowEntity.getLong("account_id");
		long assgrpId = rowEntity.getLong("assgrptype_id");
		// 基础资料是否允许选择非末级（以及科目核算项目选非末级）
		DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
				new QFilter("id", QCP.equals, accountId).toArray());
		boolean isLeaf = this.getAccountAsstactitemIsDetail(accountDyn, basedataId);

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(basedataId);
		this.addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId, mainType);
		// 状态过滤
		this.addStatusFilter(e, basedataId);
		// 银行账户、出纳账户的过滤条件
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		// When custom params exist, the book param must be present; its book type and the row's
		// currency drive the bank-account filter.
		if (customParams != null) {
			Long bookid = Long.valueOf(customParams.get("book").toString());
			AccountBookInfo book = new AccountBookInfo(bookid);
			this.addBankAccountFilter(e, basedataId, book.getBookTypeId(), orgId,
					rowEntity.getLong(AssgrpDefaultValConstant.Entry_Currency.toIDString()));
		}
		DynamicObject assgrpDyn = rowEntity.getDynamicObject("assgrptype");
		if (assgrpDyn != null) {
			this.addAssistdataFilter(e, basedataId, orgId, assgrpDyn.getString("assistanttype.number"));
		}
		// isLeaf comes from the account's check item for this basedata, so a non-detail item
		// leaves non-leaf orgs and tree nodes selectable.
		this.addOrgFilter(e, orgId, basedataId, isLeaf);
		this.addTreeBasedataLeafFilter(e, basedataId, isLeaf);
	}
}
