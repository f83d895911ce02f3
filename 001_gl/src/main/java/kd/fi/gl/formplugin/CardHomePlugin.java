/*
 * Home-page card plugin that reads the organization and book type chosen on the parent home view
 * and looks up the matching account book through AccSysUtil.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 总账首页卡片：取首页（父页面）上选中的核算组织和账簿类型对应的账簿
 */
public class CardHomePlugin extends AbstractFormPlugin {

    /**
     * 首页选中的账簿；首页没有选组织或账簿类型，或账簿未启用时为 null
     */
    protected AccountBookInfo getAccountBook() {
        IFormView parent = this.getView().getParentView();
        // A card with no parent view has no selection to read.
        if (parent == null) {
            return null;
        }
        IDataModel model = parent.getModel();
        DynamicObject org = (DynamicObject) model.getValue(NewHomePlugin.ORG_HOME);
        DynamicObject bookType = (DynamicObject) model.getValue("booktype");
        // Both selections are needed; either one empty returns null before any lookup.
        if (org == null || bookType == null) {
            return null;
        }
        return AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
    }
}
