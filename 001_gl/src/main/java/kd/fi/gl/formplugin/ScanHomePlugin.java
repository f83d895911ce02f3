/*
 * After a successful operation on the home form, takes the chosen voucher template and checks that
 * its organization has at least one gl_accountbook. It then opens gl_scanandocr in the current
 * form with the templateId, orgId and bookstype custom parameters that ScanAndOCRPlugin reads. It
 * also limits the template F7 picker to organizations returned by AccSysUtil for view permission
 * on gl_templatevoucher.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;

public class ScanHomePlugin extends AbstractFormPlugin
{
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Nothing happens after a failed operation.
        if (args.getOperationResult().isSuccess()) {
            final DynamicObject template = (DynamicObject) this.getModel().getValue("vouchertemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择记账模板。", "ScanHomePlugin_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            final long orgId = template.getLong("org_id");
            final QFilter f2 = new QFilter("org", "=", Long.valueOf(orgId));
            // The loaded books are only checked for emptiness; their fields are not read here.
            final DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook", "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype", new QFilter[] { f2 });
            if (books == null || books.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("模式凭证的核算组织对应账簿不存在，请先在核算体系中进行维护。", "ScanHomePlugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            final FormShowParameter para = new FormShowParameter();
            para.setFormId("gl_scanandocr");
            para.getOpenStyle().setShowType(ShowType.InCurrentForm);
            para.setCustomParam("templateId", template.getLong("id"));
            para.setCustomParam("orgId", orgId);
            // The book type comes from the template, not from the loaded account books.
            para.setCustomParam("bookstype", template.getLong("bookstype_id"));
            this.getView().showForm(para);
        }
    }
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit template = this.getControl("vouchertemplate");
        template.addBeforeF7SelectListener(evt -> {
            final ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            final List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_templatevoucher", false, PermissonType.VIEW);
            // The same organization filter is added to both the list and the tree of the picker.
            final QFilter orgFilter = new QFilter("org", "in", pkSet);
            param.getListFilterParameter().getQFilters().add(orgFilter);
            param.getTreeFilterParameter().getQFilters().add(orgFilter);
            param.setCustomParam("IS_F7", true);
        });
    }
}
