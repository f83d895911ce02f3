/*
 * Maintains a list of analysis KPIs for one org and report type. On creation it copies org, type,
 * org view, book type and account table from the custom params. It then adds one row per KPI from
 * an optional serialized collection. The KPI F7 allows only KPIs matching the report type or
 * having a blank one, within the org's base-data scope and not already chosen. On save the entry
 * is rebuilt with unique, non-empty KPIs, and the save is cancelled when none remain.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 用于经营分析指标维护界面
 */
public class FinancialIndicatorsEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

    private static final String KPINAME = "kpiname";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BasedataEdit kpiNameEdit = (BasedataEdit) this.getControl(KPINAME);
        // The org custom param must be a numeric string; it feeds both the org scope filter and
        // the "useorg" param passed to the list.
        kpiNameEdit.addBeforeF7SelectListener(evt -> {
            IDataModel model = getModel();
            // Empty rows read KPI id 0 and are filtered out, so only chosen KPIs are excluded.
            List<Long> analsKpiIds =
                    (List<Long>) model.getEntryEntity("entryentity").stream().map(entry -> entry.getLong("kpiname.id"))
                            .filter(i -> (i != 0)).collect(Collectors.toList());
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            // 按报表类型过滤，未指定报表类型的指标也可选
            QFilter qFilter = new QFilter("reporttype", "ftlike", getModel().getValue("type"))
                    .or(new QFilter("reporttype", "=", " "));
            // 过滤已经选中的指标
            QFilter analsKpiIdsFilter = new QFilter("id", "not in", analsKpiIds);
            // 按组织过滤指标
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_business_analskpi",
                    Long.parseLong((String) getView().getFormShowParameter().getCustomParam("org")));
            // Filters are appended to those already on the list.
            listParam.getListFilterParameter().getQFilters().add(qFilter);
            listParam.getListFilterParameter().getQFilters().add(orgFilter);
            listParam.getListFilterParameter().getQFilters().add(analsKpiIdsFilter);
            // 传入使用组织
            listParam.setCustomParam("useorg",
                    Long.parseLong((String) getView().getFormShowParameter().getCustomParam("org")));

        });
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The "org" param is required; a null or non-numeric value makes parseLong throw.
        Long orgId = Long.parseLong((String) parameter.getCustomParam("org"));
        String type = (String) parameter.getCustomParam("type");
        String orgView = (String) parameter.getCustomParam("orgView");
        String bookType = (String) parameter.getCustomParam("bookType");
        String accTable = (String) parameter.getCustomParam("accTable");

        getModel().setValue("org", orgId);
        getModel().setValue("type", type);
        getModel().setValue("orgView", orgView);
        getModel().setValue("bookType", bookType);
        getModel().setValue("accounttable", accTable);

        String dyn = (String) parameter.getCustomParam("dyn");

        // A missing or empty "dyn" leaves the entry without rows.
        if (!StringUtils.isEmpty(dyn)) {
            DynamicObjectCollection kpis = (DynamicObjectCollection) GLUtil.fromSerializedString(dyn);
            setData(kpis);
        }
    }

    private void setData(DynamicObjectCollection kpis) {
        IDataModel model = getModel();
        // Values are written at indexes 0..n-1, so they match the new rows when the entry starts
        // empty.
        model.batchCreateNewEntryRow("entryentity", kpis.size());
        for (int i = 0; i < kpis.size(); i++) {
            model.setValue("kpiname", ((DynamicObject) kpis.get(i)).getLong("id"), i);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
                DynamicObjectCollection dyns = getModel().getEntryEntity("entryentity");
                List<Map<String, String>> list = new ArrayList<>();
                Set<String> set = new HashSet<>();
                for (int i = 0; i < dyns.size(); i++) {
                    // Empty rows are skipped, and the set keeps only the first occurrence of each
                    // id in entry order. Example: A, B, A, empty gives A, B.
                    if (dyns.get(i).get("kpiname") != null) {
                        Map<String, String> map = new HashMap<>();
                        String id = ((DynamicObject) dyns.get(i)).getDynamicObject("kpiname").getString("id");
                        if (set.add(id)) {
                            map.put("id", ((DynamicObject) dyns.get(i)).getDynamicObject("kpiname").getString("id"));
                            list.add(map);
                        }
                    }
                }
                // The entry is cleared before the empty check, so a cancelled save leaves it
                // empty.
                getModel().deleteEntryData("entryentity");
                if (list.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写分录信息",
                            "FinancialIndicatorsEdit_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                getModel().batchCreateNewEntryRow("entryentity", list.size());
                for (int i = 0; i < list.size(); i++) {
                    // Each row's KPI is set from the stored id string.
                    getModel().setValue("kpiname", list.get(i).get("id"), i);
                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) afterDoOperationEventArgs.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {

            }
        }
    }
}
