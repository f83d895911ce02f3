/*
 * Edit form for an indicator record (kpitype, useorg, expression) that takes defaults from its
 * opener, lets the user build the formula in a modal dialog and checks the record before saving.
 * Clicking the expression field opens gl_rpt_formula with the current formula, description and
 * organisation; closedCallBack sends the returned JSON to receiveExpressionSet, which writes the
 * cleaned description, the translated formula and a multilingual copy of it. beforeDoOperation
 * sets status C on any form operation and, for save, rejects empty fields and a number that
 * another record already uses in the same organisation.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.VchTplExpression;
import kd.fi.gl.util.FinancialKpiGetValueHelp;

/**
 * 企业财务指标编辑
 *
 */

public class EnterpriseFinancialKpiEdit extends AbstractFormPlugin {

    private static final String EXPRESSION_KEY = "expression";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the expression field gets a click listener, so click reacts to that field alone.
        addClickListeners(new String[]{"expression"});//设置字段的IClickListener事件监听。
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> map = fsp.getCustomParams();

        // Defaults are taken only when the opener passed custom params, as
        // EnterpriseFinancialKpiList.beforeShowBill does with kpitype and org.
        if (map != null && !map.isEmpty()) {
            this.getModel().setValue("kpitype", map.get("kpitype"));
            this.getModel().setValue("useorg", map.get("org"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // On every bind the plain expression field is refilled from the current-locale value of
        // the multilingual field.
        OrmLocaleValue muliexpression = (OrmLocaleValue) this.getModel().getValue("muliexpression");
        this.getModel().setValue("expression", muliexpression.getLocaleValue());
    }

    /**
     * 指标表达式编辑操作
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (EXPRESSION_KEY.equals(key)) {   //指标表达式
            showExpressionFormula();
        }
    }

    public void afterCopyData(EventObject e) {
        // A copied record gets kpitype 2, the same value the list passes for new records.
        this.getModel().setValue("kpitype", 2);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            IDataModel model = this.getModel();
            String operateKey = formOp.getOperateKey();
            // Status is set before the operation key is checked, so every FormOperate, not only
            // save, marks the record C.
            model.setValue("status", "C");
            if ("save".equals(operateKey)) {
                String number = (String) model.getValue("number");
                String name = model.getValue("name").toString();
                Long useorg = (Long) model.getValue("useorg_id");
                String kpitype = (String) model.getValue("kpitype");
                String expression = (String) model.getValue("expression");
                // Checks run in order number, name, organisation, type, formula; the first failure
                // shows its message, cancels the save and stops.
                if (number == null || StringUtils.isEmpty(number)) {
                    // 提示 请输入编码
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入编码。", "EnterpriseFinancialKpiEdit_0", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (name == null || StringUtils.isEmpty(name)) {
                    // 提示 请输入名称
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入名称。", "EnterpriseFinancialKpiEdit_1", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // An organisation id of 0 means none was chosen.
                if (((Long) useorg) == 0l) {
                    // 提示 请选择核算组织
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择核算组织。", "EnterpriseFinancialKpiEdit_2", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (kpitype == null || StringUtils.isEmpty(kpitype)) {
                    // 提示 请选择指标类型
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择指标类型。", "EnterpriseFinancialKpiEdit_3", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (expression == null || StringUtils.isEmpty(expression)) {
                    // 提示 请输入公式
                    this.getView().showErrorNotification(ResManager.loadKDString("请输入公式。", "EnterpriseFinancialKpiEdit_4", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }

                /**
                 * 编码唯一只会在 核算组织唯一范围内，其余唯一性控制在平台基础上。
                 */

                QFilter orgFilter = new QFilter("useorg", "=", useorg);
                QFilter numberFilter = new QFilter("number", "=", number);
                // Uniqueness is limited to one organisation and excludes this record itself: if
                // org 100 has number K01 on record 5, saving record 7 as K01 in org 100 is
                // blocked, but K01 in org 200 passes.
                QFilter selfFilter = new QFilter("id", "!=", model.getDataEntity().getPkValue());
                boolean exists = QueryServiceHelper.exists("gl_business_analskpi", new QFilter[]{orgFilter, numberFilter, selfFilter});
                if (exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该编码已存在，请重新设置。", "EnterpriseFinancialKpiEdit_5", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * <p>方法说明:弹出编辑指标表达式的界面</p>
     */
    private void showExpressionFormula() {
        FormShowParameter parameter = new FormShowParameter();
        // The modal close callback is tagged with EXPRESSION_KEY, and closedCallBack uses that tag
        // to tell this dialog's return apart.
        parameter.setFormId("gl_rpt_formula");
        parameter.setCustomParam("expression", this.getModel().getValue("expression"));
        parameter.setCustomParam("desp", this.getModel().getValue("desp"));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置关闭回调事件，同时注册回调事件的标识
        parameter.setCloseCallBack(new CloseCallBack(this, EXPRESSION_KEY));

        //传入使用组织
        parameter.setCustomParam("useorg",  this.getModel().getValue("useorg_id"));
        this.getView().showForm(parameter);
    }

    /**
     * 提供弹出窗口关闭后回调，给当前页面赋值操作
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Matched ignoring case, so any casing of the action id routes to receiveExpressionSet.
        if (EXPRESSION_KEY.equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent);
        }
    }

    /**
     * <p>方法说明:确定货继续编辑之后，设置公式和描述</p>
     *
     * @param closedCallBackEvent
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data leaves both fields as they were; a blank string clears description and
        // formula and stops there.
        if (closedCallBackEvent.getReturnData() != null) {
            // 从返回的JSON获取公式和描述
            String str = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str))//没有公式，是清空的情况
            {
                this.getModel().setValue("desp", "");
                this.getModel().setValue("expression", "");
                return;
            }
            //获得公式表达式的对象
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(str, VchTplExpression.class);
            //去掉获得的表达式和描述符多余的空格
            String desp = filterObj.getDescription().toString();
            // The shown description becomes exprTran when it has non-whitespace content and is
            // otherwise empty, replacing the description value read above; an exprTran of " A + B
            // " is stored as "A+B".
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
            } else {
                desp = "";
            }
            String str1 = desp.replaceAll(" ","");
            this.getModel().setValue("desp", str1);
            //通过公式中的科目和核算维度获得固定公式和公式
            Long orgId = Long.parseLong(this.getModel().getValue("useorg_id") +"");
            desp = FinancialKpiGetValueHelp.translateDesc(desp,orgId);
            desp = desp.replaceAll(" ","");
            this.getModel().setValue("expression", desp);
            setMutiLang(desp);
        }
    }

    private void setMutiLang(String desc){
        // The given text becomes the default value, and the zh_TW value is its
        // simplified-to-traditional conversion.
        LocaleString localeString = new LocaleString(desc);
        localeString.setLocaleValue_zh_TW(STConverter.sc2tc(desc));
        this.getModel().setValue("muliexpression", localeString);
    }
}
