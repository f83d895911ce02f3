/*
 * Adapts the report template plugin to a form whose accounting organisation is the multi-select
 * field "orgs". Org ids are read from and written to that field. The ids in the filter's "orgs"
 * item are collected into a list. The shown filter text is prefixed with the parent organisation's
 * name.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 抽象多核算组织
 */
public class MulOrgFormRpt extends GLRptTemplatePlugin {
    @Override
    protected BasedataEdit getOrgEdit() {
        return getControl("orgs");
    }

    @Override
    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        // Each selected entry is a row whose fbasedataid_id holds the chosen org id; an empty
        // selection gives an empty list.
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Override
    protected void setDefaultOrg(Long orgId) {
        // A null or zero id clears the selection; any other id becomes the single selected org.
        if (orgId == null || orgId.longValue() == 0) {
            this.getModel().setValue("orgs", null);
        } else {
            this.getModel().setValue("orgs", new Long[]{orgId});
        }
    }

    /**
     * 根据过滤条件中的值获取核算组织
     */
    @Override
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if (itemInfo != null) {
            // The filter value is a list of base data objects whose ids are collected; a missing
            // item or null value yields an empty list.
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    result.add(dyn.getLong("id"));
                }
            }
        }
        return result;
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String formatedFilterString = evt.getFormatedFilterString() ;
        Long parentOrg = getParentOrg();
        String name = "";
        // Without a parent org the name stays empty, so only the label, "; " and the filter text
        // are shown.
        if (parentOrg != null && parentOrg.longValue() != 0) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org");
            name = org.getString("name");
        }
        // For name N and filter text F, the localized pattern receives N, "; " and F in that
        // order.
        String result = String.format(ResManager.loadKDString("核算组织：%1$s%2$s%3$s", "MulOrgFormRpt_0", "fi-gl-formplugin", new Object[0]),name,"; ",formatedFilterString);
        evt.setFormatedFilterString(result);
    }

}
