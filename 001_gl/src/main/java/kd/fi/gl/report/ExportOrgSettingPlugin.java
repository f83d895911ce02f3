/*
 * Runs a dialog where the user picks accounting organizations before a bulk export of the report
 * that opened it. registerListener limits the "orgs" picker to organizations the user may export
 * from in the sub-ledger entity. afterCreateNewData pre-fills the picker from organization IDs
 * passed in by the opener. On OK, click checks that something is selected and that export
 * permission holds, then bundles the export options, the organization IDs and the parent report's
 * query parameters into Base64 strings and opens "gl_reportexportall_subsi" as a modal form. The
 * parent view must be an IReportView, because click casts it to one.
 */
package kd.fi.gl.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class ExportOrgSettingPlugin extends AbstractFormPlugin {

    /**
     * Key of the OK button; click acts only when the clicked control has this key.
     */
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);
        MulBasedataEdit orgsEdit = this.getControl("orgs");
        // The filter is added each time the picker opens, so the list follows the user's current
        // export permission on the sub-ledger entity.
        orgsEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) ->{
            evt.addCustomQFilter(AccSysUtil.getAcctOrgFilter(SubLedgerSchema.INSTANCE.entity,false,PermissonType.EXPORT));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //在选择核算组织的defaultOrgs范围绑带出核算组织.
        Object orgParam =  this.getView().getFormShowParameter().getCustomParam("orgParam");
        // With no "orgParam" the list is empty and the field stays blank; otherwise the opener
        // must pass a Base64-serialized list of organization IDs.
        List<Long> defaultOrgs = orgParam == null ? Collections.emptyList() : (List<Long>)SerializationUtils.deSerializeFromBase64(orgParam.toString());
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
        // The organization type comes from the entry's "fbasedataid" property, so each loaded
        // object has the shape the field expects.
        DynamicObjectType orgType = ((BasedataProp)orgs.getDynamicObjectType().getProperty("fbasedataid")).getDynamicComplexPropertyType();
        defaultOrgs.forEach(orgID -> {
            // Each ID gets a new entry row holding both the raw ID and the cached organization
            // object, so the row can display the organization.
            DynamicObject orgDyo = orgs.addNew();
            orgDyo.set("fbasedataid_id", orgID);
            orgDyo.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache((Object)orgID, orgType));
        });
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The "formid" parameter names the report entity; it is used for the permission check and
        // passed on as "entityid".
        String entityID = (String)this.getView().getFormShowParameter().getCustomParam("formid");
        String key = ((Control)evt.getSource()).getKey();
        if (KEY_BTNOK.equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
            // An empty selection stops here with a tip, before any permission check.
            if (orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString((String)"\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7", (String)"CashFlowTreeList_0", (String)"fi-gl-formplugin", (Object[])new Object[0]));
                return;
            }
            // Organization IDs are collected in the order they appear in the field.
            List<Long> orgIdList = (List<Long>)orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Permission is checked for the whole list at once; if it is not granted, a tip is
            // shown and no form opens.
            if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgIdList, entityID)) {
                this.getView().showTipNotification(ResManager.loadKDString((String)"\u8bf7\u5206\u914d\u5f15\u51fa\u6743\u9650\u3002", (String)"SubsiDiaryTreeFormRpt_1", (String)"fi-gl-formplugin", (Object[])new Object[0]));
                return;
            }
            String orderfilter = (String)this.getModel().getValue("orderfilter");
            String filefilter = (String)this.getModel().getValue("filefilter");
            Integer sheetlimit = (Integer)this.getModel().getValue("sheetlimit");
            IReportView parentView = (IReportView)this.getView().getParentView();
            ReportQueryParam queryParam = parentView.getQueryParam();
            FormShowParameter showParameter = new FormShowParameter();
            // The export options travel to the child form as one map, serialized to Base64 under
            // "selectobj".
            Map<String, Object> selectObj = new HashMap<String, Object>(8);
            selectObj.put("filefilter", filefilter);
            selectObj.put("orderfilter", orderfilter);
            selectObj.put("orgIdList", orgIdList);
            selectObj.put("sheetlimit", sheetlimit);
            showParameter.setFormId("gl_reportexportall_subsi");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
            showParameter.getCustomParams().put("entityid", entityID);
            // The parent report's caption is passed as the entity name.
            showParameter.getCustomParams().put("entityname", this.getView().getParentView().getFormShowParameter().getFormConfig().getCaption().toString());
            showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(selectObj));
            // The parent report's current query parameters are forwarded, so the export uses the
            // same filter.
            showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
            this.getView().showForm(showParameter);
        }
    }
}
