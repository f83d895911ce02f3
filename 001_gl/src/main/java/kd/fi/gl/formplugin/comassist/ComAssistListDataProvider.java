/*
 * Supplies a list view with an entity type and list fields adapted to the accounting dimension
 * table of the selected organization and book type. getEntityType and getListFields both take the
 * first organization and book type from the list's common filter. When the filter has none, they
 * fall back to defaults kept in the view's page cache. The table returned by ComAssistTable.get is
 * passed to ComAssistTableService; with no table, or no view, the base results are returned.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class ComAssistListDataProvider extends ListDataProvider {

    /**
     * 列表视图，为空时按原实体类型和列表字段处理
     */
    private final IFormView view;


    public ComAssistListDataProvider(IFormView view) {
        this.view = view;
    }

    /**
     * With no view, both overrides defer to the base provider; getEntityId and the ID helpers need
     * a view.
     */
    public ComAssistListDataProvider() {
        this.view = null;
    }

    @Override
    public EntityType getEntityType() {
        if (view == null) {
            return super.getEntityType();
        }
        EntityType originalType = super.getEntityType();
        // The entity type's own name chooses the organization and book type field keys used for
        // the filter lookup.
        EntityType newEntityType = ComAssistTable.get(getOrgID(originalType.getName()), getBookTypeID(originalType.getName()))
                .map(table -> ComAssistTableService.modifyEntityType(table, originalType))
                .orElse(originalType);
        // The modified type is stored on the provider as well as returned.
        setEntityType(newEntityType);
        return newEntityType;
    }

    public String getEntityId() {
        // Reads the entity ID from the list control "billlistap", whereas getEntityType uses the
        // entity type's name.
        return ((BillList) view.getControl("billlistap")).getEntityId();
    }

    @Override
    public List<ListField> getListFields() {
        if (view == null) {
            return super.getListFields();
        }
        List<ListField> listFields = super.getListFields();
        String entity = getEntityId();
        return ComAssistTable.get(getOrgID(entity), getBookTypeID(entity))
                .map(commonAssistTable -> ComAssistTableService.modifyListFields(commonAssistTable, listFields))
                .orElse(listFields);
    }

    protected Long getDefaultOrgID() {
        // "initorg" holds the default as a string. A missing value or "0" means not yet worked
        // out, so a default that ends up 0 is computed again on every call.
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initorg")).orElse("0"));
        if (defaultOrg == 0) {
            // 默认组织：默认核算组织
            List<Long> orgList = AccSysUtil.getAcctOrgComboItem(getEntityId(), false, PermissonType.VIEW).stream()
                    .map(item -> Long.parseLong(item.getValue()))
                    .collect(Collectors.toList());
            // GlFormUtil chooses among the accounting organizations the user may view. A null
            // choice is stored as 0.
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            view.getPageCache().put("initorg", defaultOrg + "");
        }
        return defaultOrg;
    }

    protected Long getDefaultBookTypeID() {
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initbt")).orElse("0"));
        if (defaultOrg == 0) {
            // 默认账簿类型：默认组织下的第一个
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(getDefaultOrgID()).stream().mapToLong(item -> Long.parseLong(item.getValue())).findFirst().orElse(0);
            view.getPageCache().put("initbt", defaultOrg + "");
        }
        return defaultOrg;
    }

    protected Long getOrgID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
        // Every filtered organization ID is saved as JSON under "alluseorg", though only the first
        // is returned. For example, a filter of [101, 205] stores "[101,205]" and returns 101.
        view.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        // 取当前过滤里的组织，如果没有就取默认的组织
        return filterValues.size() == 0 ? getDefaultOrgID() : filterValues.get(0);
    }

    protected Long getBookTypeID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
        // 取当前过滤里的账簿类型，如果没有就取默认的账簿类型
        return filterValues.size() == 0 ? getDefaultBookTypeID() : filterValues.get(0);
    }

    public IFormView getView() {
        return view;
    }
}
