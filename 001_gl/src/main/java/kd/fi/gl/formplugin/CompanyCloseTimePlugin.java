/*
 * Edits per-company closing days held in gl_closebooktimedata through the bookclosetime entry. On
 * opening, one entry row is loaded per stored record within the user's permitted companies, and
 * picking a company already used in another row clears the new pick. The company picker lists only
 * business units that own a gl_accountbook within the user's permitted orgs. Saving validates
 * every day, deletes the stored records in the permitted scope, then saves each complete row and
 * closes, so delete must precede save for the entry to replace the stored set.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 公司结账日插件
 * 
 * @Description 前台公司级结账日功能插件
 *
 */

public class CompanyCloseTimePlugin extends AbstractFormPlugin implements ClickListener {

    /** 公司字段 */
    private static final String COMPANY = "company";
    /** 保存按钮 */
    private static final String SAVE_BTN = "save_btn";

    @Override
    public void initialize() {
        // Registers the click listener for save_btn.
        this.addClickListeners(SAVE_BTN);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit be = (BasedataEdit) (Object) this.getControl("company");
        // Before the company picker opens, its list is limited to the ids of orgs owning an
        // account book that are business units (isbizunit = "1") and within the user's permitted
        // orgs.
        be.addBeforeF7SelectListener(arg -> {
            final ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
            final QFilter qf = new QFilter("isbizunit", "=", "1");
            // 添加组织权限过滤
            qf.and(this.getPermOrgOfLoginUser("org"));
            final DynamicObjectCollection ids =
                QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {qf});
            // Each account book contributes its org, so an org with several books appears more
            // than once in the "in" list.
            Object[] o = new Object[ids.size()];
            int i = 0;
            for (final DynamicObject dyo : ids) {
                o[i++] = dyo.get("org");
            }
            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", o));

        });
    }

    /**
     * Asks the permission service for the gl app's orgs the current user may use on
     * gl_autocloseperiod; returns null when the user has every org, otherwise an "in" filter on
     * the given key, which callers pass as "org" or "company".
     */
    private QFilter getPermOrgOfLoginUser(final String orgKey) {
        // 判断当前登录用户的权限组织Id
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), appId, "gl_autocloseperiod",
            "4730fc9f000001ae");
        return rs.hasAllOrgPerm() ? null : new QFilter(orgKey, "in", rs.getHasPermOrgs());
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if (SAVE_BTN.equals(key)) {
            // Nothing is deleted or saved when any row fails validation.
            boolean result = this.validate();
            if (result) {
                this.deleteData();
                this.saveData();
                this.getView().close();
            }
        }
    }

    private boolean validate() {
        final IDataModel model = this.getModel();
        // Each row's closetime is parsed as an int and only its upper bound is checked; the first
        // row above 31 shows a tip and stops the loop.
        int n = model.getEntryRowCount("bookclosetime");
        for (int i = 0; i < n; i++) {
            DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
            int closeday = Integer.parseInt(entity.get("closetime").toString());
            if (closeday > 31) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("结账时间不能超过31",
                        "CompanyCloseTimePlugin_0", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Stored records are read in the same permission scope that deleteData later removes.
        DynamicObjectCollection bookEntity =
            QueryServiceHelper.query("gl_closebooktimedata", "company,closeday",
                new QFilter[] {this.getPermOrgOfLoginUser(COMPANY)});
        for (final DynamicObject entry : bookEntity) {
            int rowKey = this.getModel().createNewEntryRow("bookclosetime");
            this.getModel().setValue("company", entry.get("company"), rowKey);
            this.getModel().setValue("closetime", entry.get("closeday"), rowKey);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        String keyName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if (COMPANY.equals(keyName)) {
            int n = model.getEntryRowCount("bookclosetime");
            int currentRow = changeData.getRowIndex();
            List<Long> companyIdList = new ArrayList<>();
            // The ids of companies on every other row are collected; if the new pick matches one,
            // the current row's company is reset, e.g. row 0 holds company 100 and choosing 100 in
            // row 1 clears row 1.
            for (int i = 0; i < n; i++) {
                if (i != currentRow) {
                    DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
                    DynamicObject cp = (DynamicObject) entity.get("company");
                    if (cp != null) {
                        companyIdList.add(cp.getLong("id"));
                    }
                }
            }
            // 判断是否已经存在该公司数据
            Object companyObj = changeData.getNewValue();
            if (companyObj != null
                && companyIdList.contains(((DynamicObject) companyObj).getLong("id"))) {
                model.setValue("company", null, currentRow);
            }

        }
    }

    private void saveData() {
        final IDataModel model = this.getModel();
        int n = model.getEntryRowCount("bookclosetime");
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A new gl_closebooktimedata object is built per row, and rows missing a company or a
            // closing day are skipped.
            MainEntityType type =
                EntityMetadataCache.getDataEntityType("gl_closebooktimedata");
            DynamicObject dyt = new DynamicObject(type);
            DynamicObject entity = model.getEntryRowEntity("bookclosetime", i);
            if (entity.get(COMPANY) != null && entity.get("closetime") != null) {
                dyt.set(COMPANY, entity.get(COMPANY));
                dyt.set("closeday", entity.get("closetime"));
                list.add(dyt);
            }
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));

    }

    private void deleteData() {
        // Removes stored records only within the user's permitted companies, so records of
        // companies outside that scope are kept.
        DeleteServiceHelper.delete("gl_closebooktimedata",
            new QFilter[] {this.getPermOrgOfLoginUser(COMPANY)});

    }


}
