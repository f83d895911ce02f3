/*
 * Drives a dialog where the user picks accounts, either a start-to-end range of one level or a
 * list, plus assistant-dimension filters, and returns them to the parent form as one formula
 * string. On open, afterCreateNewData resolves the organization and account table, and
 * resetAccountAndAssgrp parses any incoming formula back into the fields and entry rows.
 * propertyChanged then keeps the entry grid in step with the chosen accounts through initAsstEntry
 * or initMultiAsstEntry, which keep only the assistant types shared by every selected account.
 * Member pickers open from click and write back in closedCallBack, and confirm builds the string
 * in click and appendAssgrps. Property-summary mode lives in the static IS_DISPLAY_PROPERTY flag
 * and the static assistValueSourceFieldTable, which every instance of the plugin shares.
 */
package kd.fi.gl.formplugin.acctformula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.DynamicObjectCollectionUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 selection on the account fields and for row clicks on the assistant entry grid,
 * besides the usual form events.
 */
public class AccountAndAssgrpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,RowClickEventListener {
	private static final String ACCOUNT = "account";
	private static final String ENDACCOUNT = "endaccount";
	private static final String ISMULTIACCOUNT = "ismultiaccount";
	private static final String ASSTMEMBER = "asstmember";
	private static final String SASSTMEMBER = "sasstmember";
	private static final String EASSTMEMBER = "easstmember";
	private static String ENTRY = "assgrpentity";
	private static String MULTIACCOUNT = "multiaccount";
	/**
	 * These two codes serve two fields: as ismultiaccount, "1" means a start-to-end account range
	 * and "2" a list of accounts; as an entry row's type, "1" means a member range held in
	 * sasstmember/easstmember and "2" a member list held in asstmember.
	 */
	private static final String TYPE_CONSIST = "1";
	private static final String TYPE_MULT = "2";
	private static final String DISPLAY_PROPERTY = "displayproperty";
	private static final String DIS_PROPERTY = "disproperty";
    private static final String PROPERTIES = "properties";
	private static final String IS_FILTER = "isfilter";
    private static final String ASSTACT_TYPE = "asstacttype";
    private static final String VALUE_TYPE = "valuetype";
    private static final String VALUE_SOURCE = "valuesource";
    private static final String NUMBER = "number";
    private static final String DIS_PROPERTY_NUMBER = "dispropertynumber";
    private static final String ASSIST_FIELD_DATA = "bos_assistantdata_detail";
    private static final String TYPE = "type";
    private static final String DOUCMENT_FIELD = "documentfield";
	/**
	 * Keyed by assistant type number, then by the property name of a basedata field on that type's
	 * value-source entity. Each cell holds a one-entry map from the field's base entity id to its
	 * display name. Being static, it keeps its entries across dialogs and instances, and it is
	 * filled only by getBaseDataProperty.
	 */
	private static final Table<String,String,Map<String,String>> assistValueSourceFieldTable = HashBasedTable.create();
	/**
	 * Static, so one dialog's property-summary setting is seen by every other instance until the
	 * next write. It is read by setDisplayProperty and setEntryEnable.
	 */
	private static Boolean IS_DISPLAY_PROPERTY =false;

	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners(new String[]{"toolbarap","account","org","accounttable"});
		this.addClickListeners(new String[]{"cancel","confirm"});
		BasedataEdit account = (BasedataEdit)this.getControl(ACCOUNT);
		BasedataEdit endaccount = (BasedataEdit)this.getControl(ENDACCOUNT);
		BasedataEdit multiaccountEdit = (BasedataEdit)this.getControl(MULTIACCOUNT);
		// All three account pickers route through beforeF7Select, which narrows their lists to the
		// current organization and account table.
		account.addBeforeF7SelectListener(this);
		endaccount.addBeforeF7SelectListener(this);
		multiaccountEdit.addBeforeF7SelectListener(this);
		// The base entity id parsed from the disproperty combo is stored here for dealAcctProperty
		// to use, and it is never shown to the user.
		this.getView().setVisible(false,new String[]{DIS_PROPERTY_NUMBER});
	}
	/**
	 * Replaces any filters already on the picker. Then it limits the picker to accounts the
	 * organization may use, to the chosen account table, and to rows whose enddate equals
	 * GLUtil.getEndDate().
	 */
	private void setAccountF7Filter(BeforeF7SelectEvent e) {
		ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
		param.getListFilterParameter().getQFilters().clear();
		if(this.getModel().getValue("org")!=null) {
			QFilter qc = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", ((DynamicObject)this.getModel().getValue("org")).getLong("id"));
			param.getListFilterParameter().setFilter(qc);
		}
		// The caller must have checked that accounttable is set, because this line dereferences it
		// without a null check.
		param.getListFilterParameter().setFilter(new QFilter("accounttable.id", "=", ((DynamicObject)this.getModel().getValue("accounttable")).getLong("id")));
		param.getListFilterParameter().setFilter(new QFilter("enddate", "=", GLUtil.getEndDate()));
	}

	/**
	 * Picks the account-book entity to load books from. If the metadata database holds a form
	 * design numbered bd_accountbooks, that entity is used; otherwise gl_accountbook.
	 */
	private String getAccountBookMetadataNumber() {
		String str = "select fid from t_meta_formdesign where fnumber = ? ";
		DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta, str, new Object[] {"bd_accountbooks"});
		if(result.hasNext()) {
		    return "bd_accountbooks";
		}else {
			return "gl_accountbook";
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys are the entry-grid text fields whose clicks open member or property pickers
		// in click.
		this.addClickListeners(new String[]{ASSTMEMBER,SASSTMEMBER,EASSTMEMBER,DISPLAY_PROPERTY,DIS_PROPERTY,PROPERTIES,IS_FILTER,DISPLAY_PROPERTY});
		EntryGrid entryGrid = this.getControl(ENTRY);
		entryGrid.addRowClickListener(this);
	}

	/**
	 * Text fields that are clicked open a picker for the first selected entry row. Any other
	 * registered click other than cancel, such as confirm, validates the form, builds the formula
	 * string and returns it to the parent.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if(evt.getSource() instanceof TextEdit) {

			if(StringUtils.equalsIgnoreCase(key, PROPERTIES))
			{
				// The properties column picks values of the entity chosen in disproperty, not of
				// the assistant type's own value source, so it takes a separate path.
				dealAcctProperty(key);
			}else {

				EntryGrid entryGrid = this.getControl(ENTRY);
				int[] selectRows = entryGrid.getSelectRows();
				// Member pickers act on the first selected row, so nothing opens while no row is
				// selected.
				if(selectRows.length == 0)
					return;
				if(this.getModel().getEntryEntity(ENTRY).isEmpty()) {
					return;
				}
				DynamicObject asstacttype = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(selectRows[0]).getDynamicObject(ASSTACT_TYPE);
				if(asstacttype == null)
					return;
				String valuetype = asstacttype.getString(VALUE_TYPE);
				// Value type "3" has no list to pick from, so the click does nothing.
				if("3".equals(valuetype))
				{
					return;
				}else if("2".equals(valuetype))
				{
					// Value type "2" members are assistant data details. The list is filtered to
					// the group given by the assistanttype of the freshly loaded bd_asstacttype
					// record.
					ListShowParameter lsp = ShowFormHelper.createShowListForm(ASSIST_FIELD_DATA, false);
					long groupId=(long)BusinessDataServiceHelper.loadSingle(asstacttype.get("id"),"bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
					lsp.getListFilterParameter().setFilter(new QFilter("group","=",groupId));
					// The callback's action id is the clicked field key. closedCallBack later
					// writes the chosen numbers into the field with that same key.
					CloseCallBack closeCallBack = new CloseCallBack(this, key);
					lsp.setCloseCallBack(closeCallBack);
					// Only asstmember holds a comma-separated list, while the range ends
					// sasstmember and easstmember each take one pick.
					if(ASSTMEMBER.equals(key)) {
						lsp.setMultiSelect(true);
					}
					// A non-zero org_id is put on this dialog's own show parameter and the
					// parameter is cached, so the opened list can read orgId. Otherwise a stale
					// orgId left by an earlier click is removed.
					Object orgId = this.getModel().getValue("org_id");
					if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
						this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
					}else {
						this.getView().getFormShowParameter().getCustomParams().remove("orgId");
					}
					this.getView().cacheFormShowParameter();
					this.getView().showForm(lsp);
					return;
				}
				// Any other value type opens the list of the entity named by the assistant type's
				// value source.
				DynamicObject valuesource = (DynamicObject) asstacttype.getDynamicObject(VALUE_SOURCE);
				String entityName = valuesource.getString("id");
				ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
				ListFilterParameter filterParam = lsp.getListFilterParameter();
				List<QFilter> qFilters = filterParam.getQFilters();
				MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityName);
				DynamicProperty statusProp = entityType.getProperty("status");
				// If the entity has a status property, only status "C" records are offered.
				if(statusProp != null)  qFilters.add(new QFilter("status", "=", "C"));
				// Adds the organization's base-data visibility filter when the platform returns
				// one for this entity.
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
				if(orgFilter != null)  qFilters.add(orgFilter);
				CloseCallBack closeCallBack = new CloseCallBack(this, key);
				lsp.setCloseCallBack(closeCallBack);
				if(ASSTMEMBER.equals(key)){
					lsp.setMultiSelect(true);
				}
				this.getView().showForm(lsp);
			}
		}
		else {
            Map<String,String> map= Maps.newHashMap();
            if ("cancel".equals(key)) {
				this.getView().close();
			} else {
				StringBuilder returnData = new StringBuilder();
				IDataModel model = this.getModel();
				String ismultiaccount = (String) model.getValue(ISMULTIACCOUNT);
				// In list mode the account numbers are joined with commas, e.g. accounts 1001 and
				// 1122 give "1001,1122".
				if (TYPE_MULT.equals(ismultiaccount)) {
					DynamicObjectCollection accts = (DynamicObjectCollection) model.getValue(MULTIACCOUNT);
					if (accts.isEmpty()) {
						this.getView().showTipNotification(ResManager.loadKDString("会计科目为空", "AccountAndAssgrpPlugin_0", "fi-bcm-formplugin"));
						
                        return;
					}
					for (DynamicObject acct : accts) {
						if (returnData.length() != 0) {
							returnData.append(',');
						}
						// Multi-select basedata rows hold the account itself under fbasedataid.
						returnData.append(acct.getDynamicObject("fbasedataid").getString(NUMBER));
					}
				} else {
					DynamicObject account = (DynamicObject) model.getValue(ACCOUNT);
					DynamicObject endaccount = (DynamicObject) model.getValue(ENDACCOUNT);
					if (account == null || endaccount == null) {
						this.getView().showTipNotification(ResManager.loadKDString("起始或结束科目为空", "AccountAndAssgrpPlugin_1", "fi-bcm-formplugin"));
                        return;
					}
					// For a range, the same start and end number is written bare, e.g. "1001".
					// Different numbers give "[1001,1009]".
					if (account.getString(NUMBER).equals(endaccount.getString(NUMBER))) {
						returnData.append(account.getString(NUMBER));
					} else {
						returnData.append('[');
						returnData.append(account.getString(NUMBER)).append(',');
						returnData.append(endaccount.getString(NUMBER));
						returnData.append(']');
					}
					// The number text is built before this check, but a level mismatch returns
					// before anything is sent to the parent.
					if (account.getLong("level") != endaccount.getLong("level")) {
						this.getView().showTipNotification(ResManager.loadKDString("连续科目取数时,起始和结束科目的级次应保持一致", "AccountAndAssgrpPlugin_2", "fi-gl-formplugin"));
						return;
					}
				}
				DynamicObjectCollection assgrpentity = model.getEntryEntity(ENTRY);
				// Appends one "|type|members" segment for each filtered row and returns any
				// validation messages joined together. A non-empty result blocks the return.
				String result = appendAssgrps(assgrpentity, returnData);
                if (!StringUtils.isEmpty(result)) {
					this.getView().showTipNotification(result);
					return;
				}
                // With start 1001, end 1009 and one filtered row of type T1 with range a..b,
                // returnData is "[1001,1009]|T1|[a,b]".
                map.put("returnData",returnData.toString());
                DynamicObject endaccount = (DynamicObject) this.getModel().getValue(ENDACCOUNT);
            	// In list mode the end account is cleared, so endaccount and level go back empty.
            	map.put("endaccount", endaccount == null ? "" : endaccount.getString(NUMBER));
            	map.put("level", endaccount == null ? "" : endaccount.getString("level"));
            	DynamicObject table = (DynamicObject) this.getModel().getValue("accounttable");
            	// An account table id of "0" means no table was chosen.
            	map.put("accounttable", (table == null ? "0" : table.getString("id")));
                this.getView().returnDataToParent(map);
				this.getView().close();
			}
		}
	}
	/**
	 * Opens the picker for the properties column of the first selected row. The entity to list
	 * comes from dispropertynumber, which the disproperty change handler fills.
	 */
	private void dealAcctProperty(String key) {
        EntryGrid entryGrid = this.getControl(ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0)
            return;
        final DynamicObject disProperty = this.getModel().getEntryEntity(ENTRY).get(selectRows[0]);
        if(null == disProperty)
        {
            return;
        }
        DynamicObject asstacttype = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(selectRows[0]).getDynamicObject(ASSTACT_TYPE);
        if(asstacttype == null)
            return;
        // dispropertynumber is the part before "&" of the chosen disproperty combo value, e.g.
        // "e1" from "e1&Label#f1".
        String disPropertyNumber = disProperty.getString("dispropertynumber");
        String valuetype = asstacttype.getString(VALUE_TYPE);
        if("2".equals(valuetype))
        {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
            // Only when that entity is the assistant data detail list does the list need narrowing
            // to the assistant type's group.
            if(ASSIST_FIELD_DATA.equalsIgnoreCase(disPropertyNumber))
            {
                long groupId=(long)BusinessDataServiceHelper.loadSingle(asstacttype.get("id"),"bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
                lsp.getListFilterParameter().setFilter(new QFilter("group","=",groupId));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            // Multi-select applies only when the key is exactly "properties". The caller matched
            // it while ignoring case.
            if(PROPERTIES.equals(key)) {
                lsp.setMultiSelect(true);
            }
            Object orgId = this.getModel().getValue("org_id");
            if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0) {
                this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
            } else {
                this.getView().getFormShowParameter().getCustomParams().remove("orgId");
            }
            this.getView().cacheFormShowParameter();
            this.getView().showForm(lsp);
            return;
        }
        // For other value types the list shows the property's entity with the same status and
        // organization filters used for member pickers.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
        ListFilterParameter filterParam = lsp.getListFilterParameter();
        List<QFilter> qFilters = filterParam.getQFilters();
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(disPropertyNumber);
        DynamicProperty statusProp = entityType.getProperty("status");
        if(statusProp != null)  qFilters.add(new QFilter("status", "=", "C"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(disPropertyNumber, Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
        if(orgFilter != null)  qFilters.add(orgFilter);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        lsp.setCloseCallBack(closeCallBack);
        if(PROPERTIES.equals(key)){
            lsp.setMultiSelect(true);
        }
        this.getView().showForm(lsp);
	}
	/**
	 * Each row with isfilter ticked adds "|", its assistant type number and "|". Then come its
	 * members: "[start,end]" for type "1", or asstmember as it stands otherwise. A row with all
	 * three member fields empty adds no member text. Rows that are not filtered add nothing.
	 */
	private String appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData) {
		StringBuilder result = new StringBuilder();
		for (final DynamicObject row : assgrpentity) {
			boolean isfilter = row.getBoolean(IS_FILTER);
			if(isfilter)
            {
				DynamicObject asstacttype = (DynamicObject) row.getDynamicObject(ASSTACT_TYPE);
				String type = row.getString(TYPE);
				String sasstmember = row.getString(SASSTMEMBER);
				String easstmember = row.getString(EASSTMEMBER);
				String asstmember = row.getString(ASSTMEMBER);

				returnData.append('|');
				String asstacttypeNum = asstacttype.getString(NUMBER);
				returnData.append(asstacttypeNum).append('|');
				// Despite its name, this flag is true when no member of either kind was entered.
				boolean isExistMember = StringUtils.isEmpty(sasstmember) && StringUtils.isEmpty(easstmember) && StringUtils.isEmpty(asstmember);
				if (!isExistMember) {
					if (TYPE_CONSIST.equals(type)) {
						returnData.append('[');
						returnData.append(sasstmember).append(',');
						returnData.append(easstmember);
						returnData.append(']');
						// A range row with only one end filled is still written, e.g. "[a,]", but
						// its message makes the caller refuse to confirm. Each such row adds the
						// message once more.
						if (StringUtils.isEmpty(sasstmember) || StringUtils.isEmpty(easstmember)) {
							result.append(ResManager.loadKDString("开始或结束成员不能为空", "AccountAndAssgrpPlugin_3", "fi-gl-formplugin"));
						}
					} else {
						returnData.append(asstmember);
					}
				}
                String documentField = row.getString(DOUCMENT_FIELD);
                String properties = row.getString(PROPERTIES);
				// In property-summary mode the members have been cleared, so a row writes
				// "field:values" right after its type, e.g. "|T1|f1:p1,p2". resetAccountAndAssgrp
				// reads back exactly that form.
				if (!StringUtils.isEmpty(documentField) && !StringUtils.isEmpty(properties)) {
                    returnData.append(documentField).append(":").append(properties);
				}
			}
        }
		// An empty string means every filtered row passed.
		return result.toString();
	}

	/**
	 * Narrows the account pickers before they open. The start and list pickers are filtered only
	 * once an account table is chosen. The end picker also needs a start account, and it shows
	 * only accounts of the start account's level, matching the level check made at confirm.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		if(e.getSource() instanceof BasedataEdit) {
			BasedataEdit t = (BasedataEdit)e.getSource();
			if (ACCOUNT.equals(t.getKey()) || MULTIACCOUNT.equals(t.getKey())) {
				if(this.getModel().getValue("accounttable")!=null) {
					setAccountF7Filter(e);
				}
			}
			else if(ENDACCOUNT.equals(t.getKey())) {
				if(this.getModel().getValue("account")==null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择起始科目。", "AccountAndAssgrpPlugin_5", "fi-bcm-formplugin"));
					// Cancelling the event stops the end-account list from opening.
					e.setCancel(true);
					return;
				}
				if(this.getModel().getValue("accounttable")!=null) {
					setAccountF7Filter(e);
					DynamicObject dy = ((DynamicObject)this.getModel().getValue("account"));
					ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
					param.getListFilterParameter().getQFilters().add(new QFilter("level", "=", dy.getInt("level")));
				}
			}
		}
	}

	/**
	 * Sets up a new dialog from the caller's custom parameters: accounttable, org and account, the
	 * last being a formula string to restore.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter param = this.getView().getFormShowParameter();
		String accounttable = (String) param.getCustomParam("accounttable");
		String orgid = (String) param.getCustomParam("org");
		Object isShow = this.getModel().getValue(DISPLAY_PROPERTY);
		// The flag is set from the model's current displayproperty value before any formula is
		// parsed. resetAccountAndAssgrp may then switch it on.
		IS_DISPLAY_PROPERTY = null == isShow ? false : Boolean.parseBoolean(isShow.toString());
		//从公式带入的id:name[id:name] 这种情况则需要自动打开属性汇总的setvisible(true)
		String accountParam = (String) param.getCustomParam("account");
		// A ":" in the incoming formula marks a property-summary formula, so the mode is switched
		// on. Otherwise the property columns are hidden unless the mode is already on.
		if(StringUtils.isNotBlank(accountParam) && accountParam.contains(":"))
        {
            this.getModel().setValue(DISPLAY_PROPERTY,true);
        } else {
            if(!IS_DISPLAY_PROPERTY)
            {
                this.getView().setVisible(false,new String[] {DIS_PROPERTY});
                this.getView().setVisible(false,new String[] {PROPERTIES});
            }
        }
		// With an org parameter, the account table is looked up by the book type passed in
		// accounttable, or by account type "1" when none is passed.
		if(StringUtils.isNotEmpty(orgid)) {
			long orgId = Long.parseLong(orgid);
			this.getModel().setValue("org", orgId);
			this.modifyByOrgChange(orgId, accounttable);
		}
		else {
			long oid = 0;
			// Without an org parameter, the organization and book type are taken from the nearest
			// gl_autotrans ancestor form. If there is none, the current user's organization is
			// used.
			IFormView view = getAutoTransParentView(getView());
			if(view!=null) {
				oid = (long)view.getModel().getValue("org_id");
				accounttable = view.getModel().getValue("bookstype_id").toString();
			}
			else {
				oid = RequestContext.get().getOrgId();
			}
			this.getModel().setValue("org", oid);
			this.modifyByOrgChange(oid, accounttable);
		}
		DynamicObject org1 = (DynamicObject)this.getModel().getValue("org");
		DynamicObject accounttableDyo = (DynamicObject)this.getModel().getValue("accounttable");
		// Runs last because the formula's accounts can only be resolved once the organization and
		// account table are known. Zero ids or a blank formula make it a no-op.
		this.resetAccountAndAssgrp(org1 == null ? 0 : org1.getLong("id"), accounttableDyo == null ? 0 : accounttableDyo.getLong("id"), (String) param.getCustomParam("account"));

	}
	/**
	 * Walks up the chain of parent pages from the current view and returns the first view whose
	 * entity is gl_autotrans, or null when the chain ends without one.
	 */
	private IFormView getAutoTransParentView(IFormView curView) {
		String curPageId = curView.getPageId();
		IFormView originalView = curView;
		while(!StringUtils.isEmpty(curPageId) && !Objects.isNull(curView)) {
			if("gl_autotrans".equals(curView.getEntityId())) {
				return curView;
			}
			curPageId = curView.getFormShowParameter().getParentPageId();
			// Each parent is looked up through the starting view by page id. The loop stops on an
			// empty page id or when no view is found.
			curView = originalView.getViewNoPlugin(curPageId);
		}
		return null;
	}
	/**
	 * Keeps the dependent fields and the assistant entry grid consistent with each field the user
	 * changes.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		//选择会计科目为空时清空分录
		if(ACCOUNT.equals(propName) || "org".equals(propName) || "accounttable".equals(propName) || ENDACCOUNT.equals(propName)) {
			// Only the first change in the set is read, because these are single-value header
			// fields.
			ChangeData[] changeSet = e.getChangeSet();
			DynamicObject newOne = (DynamicObject)changeSet[0].getNewValue();
			DynamicObject oldOne = (DynamicObject)changeSet[0].getOldValue();
			String name = e.getProperty().getName();
			switch (name) {
			case ACCOUNT:
				if (newOne == null) {
                    this.getModel().deleteEntryData(ENTRY);
				} else {

					// 支持同级科目 科目一致即可，其它取数条件都相同
					this.getModel().beginInit();
                    // The end account follows the start account by default, so a single account
                    // needs no second pick. The value is set in init mode and the view refreshed
                    // by hand.
                    this.getModel().setValue(ENDACCOUNT, newOne);
					this.getModel().endInit();
                    this.getView().updateView(ENDACCOUNT);
                    // Rebuilding only on a real id change keeps the rows' filters when the same
                    // account is picked again.
                    if (oldOne == null || newOne.getLong("id") != oldOne.getLong("id")) {
                        initAsstEntry(newOne, newOne, new ArrayList(5), new HashMap(5));
					}
				}
			break;
			// A new end account rebuilds the rows for the range from the current start. Until a
			// start is chosen, nothing is rebuilt.
			case ENDACCOUNT:
				if (newOne == null) {
                    this.getModel().deleteEntryData(ENTRY);
				} else {
                    DynamicObject startaccount = (DynamicObject) this.getModel().getValue(ACCOUNT);
					if(startaccount != null)
                    {
                        initAsstEntry(startaccount, newOne, new ArrayList(5), new HashMap(5));
                    }
				}
			break;
			// Clearing the organization passes null, which resets the form's fields without
			// looking up any book.
			case "org":
				Long orgid = newOne == null ? null : newOne.getLong("id");
				this.modifyByOrgChange(orgid, null);
				break;
			// Accounts from the previous table are no longer valid, so every account field is
			// cleared.
			case "accounttable":
                this.getModel().setValue(ENDACCOUNT,null);
                this.getModel().setValue(MULTIACCOUNT,null);
                this.getModel().setValue(ACCOUNT,null);
				break;
			default:
				break;
			}
		}
		else if(MULTIACCOUNT.equals(propName)) {
			ChangeData[] changeSet = e.getChangeSet();
			DynamicObjectCollection newOne = (DynamicObjectCollection)changeSet[0].getNewValue();
            if (newOne == null || newOne.isEmpty()) {
                this.getModel().deleteEntryData(ENTRY);
			}

			if (newOne != null && !newOne.isEmpty()) {
				List<DynamicObject> acts = DynamicObjectCollectionUtil.getMultiDynamicObjects(newOne);
				initMultiAsstEntry(acts, new ArrayList(5), new HashMap(5));
			}
		}
		else if(ISMULTIACCOUNT.equals(propName)) {
			String ismultiaccount = (String)this.getModel().getValue(ISMULTIACCOUNT);
			if(TYPE_MULT.equals(ismultiaccount)) {
                this.getModel().setValue(ENDACCOUNT,null);
                this.getModel().setValue(ACCOUNT,null);
			}
			else {
                this.getModel().setValue(MULTIACCOUNT,null);
			}
		}
		else if(TYPE.equals(propName)){
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);
            String type = (String) model.getValue(propName);
            boolean isConsist = TYPE_CONSIST.equals(type);
            if (isConsist) {
                model.setValue(ASSTMEMBER, null, index);
            } else {
                model.setValue(SASSTMEMBER, null, index);
                model.setValue(EASSTMEMBER, null, index);
            }
            this.getView().setEnable(!isConsist, index, ASSTMEMBER);
            this.getView().setEnable(isConsist, index, SASSTMEMBER, EASSTMEMBER);
		}else if(propName.equalsIgnoreCase(DISPLAY_PROPERTY))
		{
		    IDataModel model = getModel();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY);
			// With no rows the handler returns before reading the new value, so the static flag
			// keeps its previous value.
			if(null == entryEntity || entryEntity.isEmpty())
			{
				return;
			}
		    int index = model.getEntryCurrentRowIndex(ENTRY);
            Object isDisPlay = this.getModel().getValue(propName);
            // A null value counts as off.
            IS_DISPLAY_PROPERTY = null == isDisPlay ? false : Boolean.parseBoolean(isDisPlay.toString());
			if(IS_DISPLAY_PROPERTY) {
				this.getView().setVisible(true, new String[] {DIS_PROPERTY,PROPERTIES});
				//如果disproperty 有值，则properties可以编辑
				boolean properties = kd.bos.dataentity.utils.StringUtils.isNotBlank(this.getModel().getValue(DIS_PROPERTY));
				// properties can be edited only once a disproperty is chosen for the current row.
				this.getView().setEnable(properties, index, PROPERTIES);
				if(!entryEntity.isEmpty())
				{
					// Only the current row's members are cleared here. Every row's type then has
					// its basedata fields registered in assistValueSourceFieldTable, so the
					// disproperty combos can be built on row click.
					model.setValue(ASSTMEMBER, null, index);
					model.setValue(EASSTMEMBER, null, index);
					model.setValue(SASSTMEMBER, null, index);
					for (DynamicObject dynamicObject : entryEntity) {
						initAssgrpDocumentField(dynamicObject.getDynamicObject("asstacttype"));
					}
				}
                this.getView().showMessage(ResManager.loadKDString("按照属性汇总取数，查询速度可能会较慢。", "AccountAndAssgrpPlugin_6", "fi-gl-formplugin"));
			}else
			{
				// Turning the mode off hides the property columns and clears only the current
				// row's property values.
				this.getView().setVisible(false, new String[] {DIS_PROPERTY,PROPERTIES});
                model.setValue(DIS_PROPERTY, null, index);
                model.setValue(PROPERTIES, null, index);
			}
			// The enabled state of every row is recomputed for the new mode.
			this.setEntryEnable(entryEntity);
		}else if(propName.equalsIgnoreCase(IS_FILTER))
		{
		    IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);
			Object isFilter = this.getModel().getValue(IS_FILTER);
            // A filtered row may pick a disproperty, but properties stay locked until one is
            // chosen. Unfiltering a row clears both.
            if(null != isFilter && Boolean.parseBoolean(isFilter.toString()))
			{
				this.getView().setEnable(true, index, DIS_PROPERTY);
				this.getView().setEnable(false, index, PROPERTIES);
			}else
			{
				this.getView().setEnable(false, index, DIS_PROPERTY,PROPERTIES);
				this.getModel().setValue(DIS_PROPERTY, null, index);
				this.getModel().setValue(PROPERTIES, null, index);
			}
		}else if(propName.equalsIgnoreCase(DIS_PROPERTY))
		{
            ChangeData[] changeSet = e.getChangeSet();
			IDataModel model = getModel();
			int index = model.getEntryCurrentRowIndex(ENTRY);
			// 当属性为Combo选择字段时
			if(null != changeSet[0].getNewValue() && kd.bos.dataentity.utils.StringUtils.isNotBlank(changeSet[0].getNewValue()))
			{
				// Combo values come from entryRowClick as "entity&display#field". With
				// "e1&Label#f1", dispropertynumber becomes "e1" and documentfield "f1".
				String newValue = e.getChangeSet()[0].getNewValue().toString();
				String entiry = StringUtils.substringBefore(newValue, "&");
				String documentFiled = StringUtils.substringAfterLast(newValue, "#");
				this.getModel().setValue(DIS_PROPERTY_NUMBER, entiry);
				this.getModel().setValue(DOUCMENT_FIELD, documentFiled);
				// 如果disproperty 有值，则properties可以编辑 且properties要清空
				this.getModel().setValue(PROPERTIES, null);
				this.getView().setEnable(true, index, PROPERTIES);
			}else
			{
				this.getModel().setValue(PROPERTIES, null);
				this.getModel().setValue(DIS_PROPERTY_NUMBER, null);
				this.getModel().setValue(DOUCMENT_FIELD, null);
				this.getView().setEnable(false, index, PROPERTIES);
			}

		}else if(propName.equalsIgnoreCase(PROPERTIES))
		{
			ChangeData[] changeSet = e.getChangeSet();
			//当属性为给定值时
			if(null != changeSet[0].getNewValue())
			{
				String newValue = e.getChangeSet()[0].getNewValue().toString();
				this.getModel().setValue(PROPERTIES, newValue);
			}
		}
	}

	/**
	 * Parses a formula string back into the form. The format is the account part, then
	 * "|"-separated pairs of assistant type number and member text, e.g.
	 * "[1001,1009]|T1|[a,b]|T2|c1,c2". It returns without changes when the organization, the table
	 * or the string is missing.
	 */
	private void resetAccountAndAssgrp(long orgId, long accounttableId, String accountStr) {
		IDataModel model = getModel();
		if (orgId == 0 || accounttableId == 0 || StringUtils.isEmpty(accountStr))
			return;
		String[] memberStrs = accountStr.split("\\|");
		String accountAndAssStr = accountStr;
		accountStr = memberStrs[0];
		// Comparing lengths before and after stripping brackets tells the range form "[1001,1009]"
		// (11 to 9 characters) from the list form "1001,1122", whose length does not change.
		int oldLen = accountStr.length();
		accountStr = accountStr.replace("[", "").replace("]", "");
		int newLen = accountStr.length();
		String[] accts = accountStr.split(",");
		QFilter qbase = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter qtable = new QFilter("accounttable", "=", accounttableId);
		// Only the numbers in the account part are looked up. They must be usable by the
		// organization and belong to the table.
		QFilter qnum = new QFilter(NUMBER, "in", accts);
		Map<String, Long> numIdsMap = new HashMap<>();
		try (DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id,number", new QFilter[] {
				qbase, qtable, qnum }, null)) {
			while (dt.hasNext()) {
				Row row = dt.next();
				String number = row.getString(NUMBER);
				long id = row.getLong("id");
				numIdsMap.put(number, Long.valueOf(id));
			}
		}
		List<String> asstNums = new ArrayList<>(memberStrs.length - 1);
		Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap<>(memberStrs.length - 1);
		// Odd positions hold assistant type numbers and the following even positions their member
		// text. A trailing type with no member text is still marked filtered but gets no settings.
		for (int i = 1; i < memberStrs.length; i += 2) {
			String member = memberStrs[i];
			asstNums.add(member);
			if (i + 1 < memberStrs.length) {
				AssgrpEntryRowInfo info = null;
				//如果str 为 id:name[id:name] 则是属性汇总
				if(accountAndAssStr.contains(":"))
				{
					IS_DISPLAY_PROPERTY=true;
					String propertyAndValues = memberStrs[i+1];
					final String disproperty = StringUtils.substringBefore(propertyAndValues, ":");
					final String properties = StringUtils.substringAfterLast(propertyAndValues, ":");
					info = new AssgrpEntryRowInfo(null, null, null, null,disproperty,properties,disproperty);
				}else
				{
					String assgrpValueStr = memberStrs[i + 1];
					int oldAssgrpValueLen = assgrpValueStr.length();
					assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
					int newAssgrpValueLen = assgrpValueStr.length();
					// Bracketed members give a range from the first and last values, e.g. "[a,b]"
					// to a..b. Unbracketed text is kept whole as a member list.
					if (oldAssgrpValueLen != newAssgrpValueLen) {
						String[] assgrpValues = assgrpValueStr.split(",");
						if (assgrpValues.length > 0) {
							info = new AssgrpEntryRowInfo(TYPE_CONSIST, null, assgrpValues[0],
									assgrpValues[assgrpValues.length - 1],null,null,null);
						}
					} else {
						info = new AssgrpEntryRowInfo(TYPE_MULT, assgrpValueStr, null, null,null,null,null);
					}
				}
				if (info != null) {
					asstNumAndInfoMap.put(member, info);
				}
			}
		}
		// A single account written bare, e.g. "1001", has no brackets, so it is restored in list
		// mode with one account.
		if (oldLen != newLen) {
			model.setValue(ISMULTIACCOUNT, "1");
			model.setValue(ACCOUNT, numIdsMap.get(accts[0]));
			model.setValue(ENDACCOUNT, numIdsMap.get(accts[accts.length - 1]));
			// The range is rebuilt only when both endpoints were found.
			if (numIdsMap.get(accts[0]) == null || numIdsMap.get(accts[accts.length - 1]) == null) {
				return;
			}
			this.initAsstEntry((DynamicObject) model.getValue(ACCOUNT), (DynamicObject) model.getValue(ENDACCOUNT), asstNums, asstNumAndInfoMap);
		} else {
			model.setValue(ISMULTIACCOUNT, "2");
			// The ids come out in HashMap order, not formula order. Numbers not found are simply
			// left out, and if none is found the list mode is set but left empty.
			Object[] ids = numIdsMap.values().toArray();
			if (numIdsMap.values().isEmpty()) {
				return;
			}
			model.setValue(MULTIACCOUNT, ids);
			initMultiAsstEntry(DynamicObjectCollectionUtil.getMultiDynamicObjects((DynamicObjectCollection) model.getValue(MULTIACCOUNT)), asstNums, asstNumAndInfoMap);
		}
	}
	/**
	 * Clears the account table, all account fields and the grid, then loads account books for the
	 * organization and takes the first book's account table. A non-blank booktypeId picks the book
	 * by type id; otherwise books of account type "1" are used.
	 */
	private void modifyByOrgChange(Long orgId, String booktypeId) {

		// The clears are made in init mode, so they act as a reset rather than as user edits.
		this.getModel().beginInit();
        this.getModel().setValue("accounttable", null);
        this.getModel().setValue(ENDACCOUNT,null);
        this.getModel().setValue(MULTIACCOUNT,null);
        this.getModel().setValue(ACCOUNT,null);
        this.getModel().deleteEntryData(ENTRY);
		this.getModel().endInit();
		// A null or zero organization leaves the form cleared.
		if(orgId==null || orgId==0L) {
			return;
		}
		QFBuilder bookBuilder = new QFBuilder();
		bookBuilder.add("org.id", "=", orgId);
			if(StringUtils.isNotEmpty(booktypeId)) {
				bookBuilder.add("bookstype.id", "=", Long.parseLong(booktypeId));
			}
			else {
				bookBuilder.add("bookstype.accounttype", "=", "1");
			}

		DynamicObject[] dcs = BusinessDataServiceHelper.load(getAccountBookMetadataNumber(), "accounttable,accounttable.name,accounttable.number",bookBuilder.toArray());
		// Only the first matching book is used, and with no match the table stays empty.
		if(dcs!=null&&dcs.length>0) {
            this.getModel().setValue("accounttable", dcs[0].getDynamicObject("accounttable"));
		}
		this.getView().updateView();
	}
	/**
	 * Writes the numbers picked in a member or property list into the field named by the action
	 * id, on the first selected entry row. Rows without a number are skipped and the rest are
	 * joined with commas.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		String actionId = closedCallBackEvent.getActionId();
		// endsWith("asstmember") matches asstmember, sasstmember and easstmember, since all three
		// keys end that way.
		if (returnData != null && (actionId.endsWith("asstmember") || actionId.endsWith(PROPERTIES))) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) returnData;
			if (coll.size() > 0) {
				EntryGrid entryGrid = this.getControl("assgrpentity");
				int[] selectRows = entryGrid.getSelectRows();
				StringBuilder sb = new StringBuilder();
                for (Object aColl : coll) {
                    ListSelectedRow row = (ListSelectedRow) aColl;
                    if (StringUtils.isEmpty(row.getNumber())) {
                        continue;
                    }
                    if (sb.length() != 0) {
                        sb.append(',');
                    }
                    sb.append(row.getNumber());
                }
				// The action id doubles as the field key, which is why the pickers set the clicked
				// key as their callback id.
				this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
			}
		}
	}
	/**
	 * Holds one assistant type's settings as parsed from a formula string. Range rows use
	 * sasstmember and easstmember, list rows use asstmember, and property-summary rows leave type
	 * null and use disproperty, properties and documentField.
	 */
	static class AssgrpEntryRowInfo {
		private String type;
		private String asstmember;
		private String sasstmember;
		private String easstmember;
		private String disproperty;
		private String properties;
		private String documentField;
		AssgrpEntryRowInfo(String type, String asstmember, String sasstmember, String easstmember, String disproperty,String properties,String documentField) {
			this.type = type;
			this.asstmember = asstmember;
			this.sasstmember = sasstmember;
			this.easstmember = easstmember;
			this.disproperty = disproperty;
			this.properties = properties;
			this.documentField = documentField;
		}
	}
	/**
	 * Rebuilds the grid with the assistant types shared by every account numbered from the start
	 * account to the end account, inside the organization and table. Types listed in asstNums are
	 * ticked as filters and given their parsed members.
	 */
	private void initAsstEntry(DynamicObject startAcct, DynamicObject endAcct, List<String> asstNums,
			Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
		this.getModel().beginInit();
		// 科目公共辅助项下拉
		String selector = genUniqueKey("id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number",
				"checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield", "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		List<QFilter> qfs = new ArrayList<>(3);
		if(org!=null) {
			QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id"));
			qfs.add(qids);
		}
		DynamicObject table = (DynamicObject) this.getModel().getValue("accounttable");
		if(table!=null) {
			qfs.add(new QFilter("accounttable", "=", table.getLong("id")));
		}
		// The range is compared on number text, so it takes every account whose number sorts
		// between the two endpoints.
		QFilter idFilter =  new QFilter(NUMBER, ">=", startAcct.getString(NUMBER)).and(new QFilter(NUMBER, "<=", endAcct.getString(NUMBER)));
		qfs.add(idFilter);
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, qfs.toArray(new QFilter[0]));
		// Keeps only the check items that all loaded accounts have in common. With no accounts, or
		// one account without check items, the grid ends up empty.
		DynamicObjectCollection checkitemEntry = this.getRetainCollection(accounts);

		if (checkitemEntry != null && checkitemEntry.size() > 0) {
            this.getModel().deleteEntryData(ENTRY);
            // All rows are created at once and filled in order by the counter i.
            this.getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
			int i = 0;
			for (DynamicObject checkitem : checkitemEntry) {
				DynamicObject asst = checkitem.getDynamicObject("asstactitem");
				// An item without an assistant type is skipped without advancing i, so its row is
				// left for the next item.
				if (asst == null)
					continue;
				String asstNumber = asst.getString(NUMBER);
				DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY, i);
				int index = asstNums.indexOf(asstNumber);
				if (index >= 0) {
					rowObj.set(IS_FILTER,true);
					AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
					if (info != null) {
						rowObj.set(TYPE, info.type);
						if (TYPE_CONSIST.equals(info.type)) {
							rowObj.set(SASSTMEMBER, info.sasstmember);
							rowObj.set(EASSTMEMBER, info.easstmember);
						} else {
							rowObj.set(ASSTMEMBER, info.asstmember);
						}
					}
				}
				// asstnum holds the type number so later steps need not read it through
				// asstacttype.
				rowObj.set("asstacttype", asst);
				rowObj.set("asstnum",asstNumber);
				//设置最后一次缓存的数据
				setDisplayProperty(asstNumAndInfoMap, asst, asstNumber, rowObj);
				i++;
			}
		} else {
            this.getModel().deleteEntryData(ENTRY);
		}
		// Ending init mode before refreshing lets the view show the rows filled above. Enable
		// states are then set per row.
		this.getModel().endInit();
		this.getView().updateView();
		//控制分录的可编辑性
		this.setEntryEnable(this.getModel().getEntryEntity(ENTRY));
	}

	/**
	 * Applies only in property-summary mode. It registers the type's basedata fields and, when the
	 * parsed property name matches a registered field, restores disproperty, properties,
	 * dispropertynumber and documentfield on the row.
	 */
	private void setDisplayProperty(Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap, DynamicObject asst, String asstNumber, DynamicObject rowObj) {
		if(IS_DISPLAY_PROPERTY)
		{
			AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
			//从assistValueSourceFieldTable 获得
			initAssgrpDocumentField(asst);
			if(info != null)
			{
				//value of map 不应该大于1个
				Map<String, String> dispropertyMap = assistValueSourceFieldTable.get(asstNumber,info.disproperty);
				if(dispropertyMap != null && !dispropertyMap.isEmpty())
				{
					rowObj.set("disproperty",dispropertyMap.values()); //key -displayName : disproperty-propertyName
					rowObj.set("properties",info.properties);       //properties
					Set<String> entitySet = dispropertyMap.keySet();
					// Each cell map holds one entry, built by getBaseDataProperty, so its first
					// key is that field's base entity id.
					rowObj.set("dispropertynumber",new ArrayList(entitySet).get(0));
					if(StringUtils.isNotBlank(info.documentField))
					{
						rowObj.set(DOUCMENT_FIELD,info.documentField);
					}
				}
			}
		}
	}

	/**
	 * 初始化分录的显示属性->下拉
	 */
	private void initAssgrpDocumentField(DynamicObject asstacttype) {
		// Reads the metadata of the entity named by the type's value source. Types without a value
		// source register nothing.
		if(null != asstacttype)
		{
			DynamicObject valueSource = (DynamicObject) asstacttype.get(VALUE_SOURCE);
			if(valueSource == null)
				return;
            DynamicObjectType valueSourceMeta = null;
			valueSourceMeta = EntityMetadataCache.getDataEntityType(valueSource.getString("number"));
			for (IDataEntityProperty property : valueSourceMeta.getProperties()) {
				// Top-level basedata fields with a non-blank alias are registered under this
				// type's number.
				if(StringUtils.isNotBlank(property.getAlias()) && property instanceof BasedataProp)
				{
					getBaseDataProperty(asstacttype, property);
				}
				if(property instanceof EntryProp)
				{
					// Fields inside each entry collection of the value-source entity are checked
					// too, with the same alias test.
					DynamicObjectType dynamicCollectionProperty = ((EntryProp)property)._collectionItemPropertyType;
					DataEntityPropertyCollection properties = dynamicCollectionProperty.getProperties();
					for (IDataEntityProperty iDataEntityProperty : properties) {
						if(StringUtils.isNotBlank(iDataEntityProperty.getAlias())) {
							getBaseDataProperty(asstacttype, iDataEntityProperty);
						}
					}
				}
			}
		}
	}

	/**
	 * Registers one basedata field under (type number, field name) with a one-entry map from the
	 * field's base entity id to its display text in the current locale. A field already registered
	 * is replaced.
	 */
	private void getBaseDataProperty(DynamicObject asstacttype, IDataEntityProperty property) {
			if(property instanceof BasedataProp)
			{
				Map<String,String> proNameToDisplayName = new HashMap(8);
				proNameToDisplayName.put(((BasedataProp) property).getBaseEntityId(),property.getDisplayName().getLocaleValue());
				assistValueSourceFieldTable.put(asstacttype.getString(NUMBER),property.getName(),proNameToDisplayName);
			}
	}

	/**
	 * Does what initAsstEntry does, but for an explicit list of accounts loaded by id, not a
	 * number range.
	 */
	private void initMultiAsstEntry(List<DynamicObject> newDys, List<String> asstNums,
			Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
		this.getModel().beginInit();
		// 科目公共辅助项下拉
		String selector = genUniqueKey("id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number",
				"checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield", "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype");
		List<Long> ids = new ArrayList<>(10);
		for (DynamicObject newDy : newDys) {
			ids.add(newDy.getLong("id"));
		}
		// Only the ids of the given accounts are used.
		QFilter idFilter = new QFilter("id", "in", ids);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, filters);
		DynamicObjectCollection checkitemEntry = this.getRetainCollection(accounts);

		if (checkitemEntry != null && checkitemEntry.size() > 0) {
            this.getModel().deleteEntryData(ENTRY);
            this.getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
			int i = 0;
			for (DynamicObject checkitem : checkitemEntry) {
				DynamicObject asst = checkitem.getDynamicObject("asstactitem");
				if (asst == null)
					continue;
				String asstNumber = asst.getString(NUMBER);
				DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY, i);
				int index = asstNums.indexOf(asstNumber);
				if (index >= 0) {
					rowObj.set(IS_FILTER,true);
					AssgrpEntryRowInfo info = asstNumAndInfoMap.get(asstNumber);
					if (info != null) {
						rowObj.set(TYPE, info.type);
						if (TYPE_CONSIST.equals(info.type)) {
							rowObj.set(SASSTMEMBER, info.sasstmember);
							rowObj.set(EASSTMEMBER, info.easstmember);
						} else {
							rowObj.set(ASSTMEMBER, info.asstmember);
						}
					}
				}
				rowObj.set("asstacttype", asst);
                rowObj.set("asstnum",asstNumber);
				setDisplayProperty(asstNumAndInfoMap, asst, asstNumber, rowObj);
                i++;
			}
		} else {
            this.getModel().deleteEntryData(ENTRY);
		}
		this.getModel().endInit();
		this.getView().updateView();
        //控制分录的可编辑性
        this.setEntryEnable(this.getModel().getEntryEntity(ENTRY));
	}
	/**
	 * 设置分录的可编辑性
	 * @param entry
	 */
	private void setEntryEnable(DynamicObjectCollection entry) {
		// Sets each row's editable fields for the current mode. In property-summary mode the
		// members and type are locked and only filtered rows can pick a disproperty. Otherwise
		// type is editable and the member fields follow the row's type.
		IFormView view = this.getView();
		for(int i=0;i<entry.size();i++)
		{
			if(IS_DISPLAY_PROPERTY)
			{
				isEnable(view, i);
				this.getView().setEnable(Boolean.FALSE,i,new String[]{ASSTMEMBER,"type"});
			}else
			{
				String typeVal = entry.get(i).getString("type");
				view.setEnable(true,i,new String[] {"type"});
				// Only "2" enables the member list. Any other value, including an empty type,
				// enables the range ends.
				if(TYPE_MULT.equalsIgnoreCase(typeVal))
				{
					view.setEnable(true,i,new String[] {ASSTMEMBER});
					view.setEnable(false,i,new String[] {SASSTMEMBER,EASSTMEMBER});
				}else
				{
					view.setEnable(false,i,new String[] {ASSTMEMBER});
					view.setEnable(true,i,new String[] {SASSTMEMBER,EASSTMEMBER});
				}
			}

		}
	}

	/**
	 * 控制可编辑性
	 * @param view
	 * @param i
	 */
	private void isEnable(IFormView view, int i) {
		// A filtered row keeps only disproperty open among these fields. An unfiltered row has
		// every filter and property field locked.
		if(Boolean.parseBoolean(this.getModel().getValue("isfilter", i).toString()))
        {
            view.setEnable(true,i,new String[]{"disproperty"});
            view.setEnable(false,i,new String[]{SASSTMEMBER,EASSTMEMBER});
        }else
        {
            view.setEnable(false,i,new String[]{"type",ASSTMEMBER,EASSTMEMBER,SASSTMEMBER,"disproperty",PROPERTIES});
        }
	}
	/**
	 * Returns the check items whose assistant type ids appear on every account, e.g. accounts with
	 * {A,B,C} and {B,C,D} give B and C. For each id, the check item object kept is the one from
	 * the last account that has it.
	 */
	private DynamicObjectCollection getRetainCollection(DynamicObject[] accounts) {
		Set<Long> idSets = Sets.newHashSet();
		Map<Long, DynamicObject> idMaps = Maps.newHashMap();
		if (accounts != null) {
			for (int i = 0; i < accounts.length; i++) {
				Set<Long> curSets = Sets.newHashSet();
				DynamicObject account = accounts[i];
				for (DynamicObject dynamicObject : account.getDynamicObjectCollection("checkitementry")) {
					idMaps.put(Long.valueOf(dynamicObject.getLong("asstactitem_id")), dynamicObject);
					curSets.add(Long.valueOf(dynamicObject.getLong("asstactitem_id")));
				}
				// The first account seeds the set and each later one narrows it.
				if (i == 0) {
					idSets = curSets;
				} else {
					idSets.retainAll(curSets);
				}

			}
		}
		DynamicObjectCollection checkitemEntry = new DynamicObjectCollection();
		// HashSet iteration decides the row order, not the accounts' own order.
		for (Long id : idSets) {
			DynamicObject dyo = (DynamicObject) idMaps.get(id);
			if (dyo != null)
				checkitemEntry.add(dyo);
		}
		return checkitemEntry;
	}

	/**
	 * Joins the arguments with commas into a selector string, e.g. ("id","number") gives
	 * "id,number". At least one argument is required.
	 */
	public static String genUniqueKey(String... strings) {
		StringBuilder key = new StringBuilder();
		key.append(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			key.append(',');
			key.append(strings[i]);
		}
		return key.toString();
	}

	/**
	 * Fills the disproperty combo for the clicked row from assistValueSourceFieldTable. An item
	 * shows the field's display name and carries "entity&display#field" as its value, which the
	 * disproperty change handler splits again.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		Control source = (Control) evt.getSource();
		if (StringUtils.equalsIgnoreCase("assgrpentity", source.getKey())) {
			DynamicObject entity = ((FormDataModel) model).getEntryEntity(ENTRY, evt.getRow());
			DynamicObject asstacttype = entity.getDynamicObject(ASSTACT_TYPE);
			List<ComboItem> comboItems = new ArrayList<>(8);
			ComboEdit comboedit  = this.getControl("disproperty");
			if(null != asstacttype)
			{
				String valueSourceNumber = asstacttype.getString(NUMBER);
				// A type with no registered fields gets an empty combo, which clears items left
				// from another row.
				if(assistValueSourceFieldTable.containsRow(valueSourceNumber))
				{
					Map<String, Map<String, Map<String, String>>> assgrpEntityMap = assistValueSourceFieldTable.rowMap();
					Map<String, Map<String, String>> documentFieldMap = (Map<String, Map<String, String>>) assgrpEntityMap.get(valueSourceNumber);
					//documentField->{entityId:displayName}
					for (Map.Entry<String, Map<String, String>> documentField : documentFieldMap.entrySet()) {
						Map<String, String> nameToDisplayName = documentField.getValue();
						for(Map.Entry<String,String> documentFiledName : nameToDisplayName.entrySet())
						{
							StringBuilder disproperty = new StringBuilder();
							disproperty.append(documentFiledName.getKey()).append("&").append(documentFiledName.getValue()).append("#").append(documentField.getKey());
							comboItems.add(new ComboItem(new LocaleString(documentFiledName.getValue()),disproperty.toString()));
						}
					}
				}
				comboedit.setComboItems(comboItems);
				// The item list is also stored on the row's disproperty value.
				entity.set(DIS_PROPERTY, comboItems);
			}
		}


	}

}
