/*
 * List plugin for the indicator list that settles which accounting organisation to use and carries
 * it into new records. filterContainerInit picks a default for the useorg.id filter and stores it
 * in the page cache under "org"; beforeShowBill reads that value back when a new bill is opened,
 * falls back to the organisations the user may view, and passes the result with kpitype 2 as
 * custom parameters.
 */
package kd.fi.gl.formplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class EnterpriseFinancialKpiList extends AbstractListPlugin {

    private static final String ORG = "org";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Long orgId = GLUtil.getCustomFilterId(this.getView(),"useorg.id");
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Every common filter column is cast to CommonFilterColumn, and only useorg.id is
            // acted on.
            CommonFilterColumn commFilter=(CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();

            switch (fieldName) {
                case "useorg.id" :
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    // With no organisation options nothing is chosen here and the page cache stays
                    // empty.
                    if(comboItems != null && !comboItems.isEmpty()){// 如果检测到有可用的组织值
                        //获取当前主数据的上下文组织
                        long bussOrg = RequestContext.get().getOrgId();
                        // 获取取WEB前端传参数
                        if(orgId == null){
                            Object useOrg = this.getView().getFormShowParameter().getCustomParams().get("useorg");
                            if(!ObjectUtils.isEmpty(useOrg)){
                                orgId =Long.parseLong(useOrg.toString());
                            }
                        }
                        // Default and page cache are written only when the id comes from the
                        // option list: with options 101 and 202, a context org of 202 picks 202,
                        // while a context org of 303 picks the first option, 101.
                        if(orgId == null){
                            int i = 0;
                            for(ComboItem com:comboItems){
                                if(Long.parseLong(com.getValue()) == bussOrg){
                                    i++;
                                    orgId = Long.parseLong(com.getValue());
                                    break;
                                }
                            }
                            if(i == 0){
                                orgId = Long.valueOf(comboItems.get(0).getValue());
                            }
                            commFilter.setDefaultValue(orgId + "");
                            this.getPageCache().put(ORG,orgId + "");
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //新增情况下
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            BillShowParameter showParam = e.getParameter();
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            // The page cache is empty whenever filterContainerInit took the organisation from an
            // earlier source or found no options.
            String orgid = this.getPageCache().get(ORG);
            if (orgid == null) {
                //若没有获取到，根据当前上下文组织，检测是否有权限单据下拉框也是基于权限的
                List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_manage_rptitem",
                        Boolean.TRUE, PermissonType.VIEW);
                if(orgList != null && !orgList.isEmpty()){
                    Long orgId = RequestContext.get().getOrgId();
                    if (orgList.contains(orgId)) {
                        orgid = orgId + "";
                    }else{
                        orgid = orgList.get(0) + "";
                    }
                }else{
                    throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "EnterpriseFinancialKpiList_1", "fi-gl-formplugin"));
                }
            }
            // These are the parameter names that EnterpriseFinancialKpiEdit.afterCreateNewData
            // reads to fill kpitype and useorg.
            showParam.setCustomParam("kpitype", 2);
            showParam.setCustomParam("org", orgid);
        }
    }
}
