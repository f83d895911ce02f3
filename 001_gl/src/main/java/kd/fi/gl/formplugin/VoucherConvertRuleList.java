/*
 * Backs the list of voucher conversion rules. filterContainerInit caches the organization chosen
 * in the useorg filter and picks a default when none is set. beforeShowBill reads that cache to
 * open a new rule modally, passing the organization and a source book type. preOpenForm refuses to
 * open the list when the user has no license for the rule object.
 */
package kd.fi.gl.formplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherConvertRuleList extends AbstractListPlugin implements ClickListener {

    private static final String ORG = "org";
    private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    private static final String ID = "id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // May be null when no organization is set in the filter; the cache then holds the text
        // "null".
        Long orgId = GLUtil.getCustomFilterId(getView(), "useorg.id");
        this.getPageCache().put(ORG, orgId + "");

        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        for (Iterator<FilterColumn> iterator = listFilterColumns.iterator(); iterator.hasNext();) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "useorg.id":
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    // With no selectable organizations the filter gets no default.
                    if (comboItems == null || comboItems.isEmpty()) {
                        break;
                    }
                    long bussOrg = RequestContext.get().getOrgId();
                    // 未指定组织时，默认取当前业务组织，否则取第一个可选组织
                    if (orgId == null) {
                        // i records whether the current business org was found. Example: items 5
                        // and 7 with business org 7 give 7; with business org 9 they give 5.
                        int i = 0;
                        for (ComboItem com : comboItems) {
                            if (Long.parseLong(com.getValue()) == bussOrg) {
                                i++;
                                orgId = Long.parseLong(com.getValue());
                                break;
                            }
                        }
                        if (i == 0) {
                            orgId = Long.valueOf(comboItems.get(0).getValue());
                        }
                        // The chosen default is applied to the filter and cached, replacing the
                        // earlier cached value.
                        commFilter.setDefaultValue(orgId + "");
                        this.getPageCache().put(ORG, orgId + "");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only new rules get the modal style and custom parameters; other statuses pass through
        // unchanged.
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            BillShowParameter showParam = e.getParameter();
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            String orgid = this.getPageCache().get(ORG);
            // Only a missing cache entry stops here; the text "null" does not.
            if (orgid == null) {
                throw new KDBizException(ResManager.loadKDString("请选择核算组织", "VoucherConvertRuleList_0", "fi-gl-formplugin", new Object[0]));
            }
            // Takes one book type whose accounttype is "1" as the source type; the edit form's
            // target picker excludes that accounttype. A null result would throw at getLong.
            DynamicObject dyn =
                QueryServiceHelper.queryOne(BD_ACCOUNTBOOKSTYPE, ID, new QFilter("accounttype", "=", "1").toArray());
            showParam.setCustomParam("sourceaccbooktype", dyn.getLong(ID));
            showParam.setCustomParam(ORG, orgid);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Checks the current user's license for the rule object within the given application.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc8000017ac",
            "gl_voucher_rulecondition", RequestContext.get().getUserId());
        if (!result.getHasLicense()) {
            String msg = ResManager.loadKDString("没有财务+供应链+制造分组中总账应用许可，请联系管理员",
                "VoucherConvertRuleList_10", "fi-gl-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
        } else {
            // Only licensed users reach the default opening logic.
            super.preOpenForm(e);
        }

    }
}
