/*
 * Lets a user flag a submitted voucher as wrong and later clear that flag. The flag lives in two
 * model fields: errorstatus holds "0" or "1", and errormsg holds the reason. The error tab, the
 * error image, the cancel-mark button and the audit button are all set from errorstatus. Clicking
 * markerror opens the gl_markerror modal with the current reason. Its close callback stores the
 * returned reason and runs the markerror operation, undoing the flag if that operation fails. The
 * cancelmarkerror operation is blocked while edits are unsaved; when it succeeds, the flag is
 * cleared and the check buttons are enabled again.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.gl.util.GLApp;

/**
 * 凭证录入扩展脚本，处理「得分预测、标记错误」功能相关的UI逻辑。
 *
 */
public class VoucherEditMarkError extends AbstractBillPlugIn implements ItemClickListener {
    private static final String GL_MARKERROR = "gl_markerror";
    private static final String ERROR_TAB = "errortab";
    private static final String ERRORIMAGE = "errorimage";
    private static final String MARKERROR = "markerror";
    private static final String CANCELMARKERROR = "cancelmarkerror";
    private static final String TBSAVE = "tbsave";
    private static final String CONTENT = "content";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{TBSAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new voucher starts unflagged with an empty reason, so afterBindData later reads "0"
        // and keeps the error UI hidden.
        setErrorStatus("0");
        setErrorMsg("");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every toggle is derived from the stored flag, so reopening a flagged voucher shows the
        // error tab and image again and keeps audit disabled.
        boolean errorStatus = isErrorStatus();
        showErrorTab(errorStatus);
        showErrorImage(errorStatus);
        setCancelMarkErrorEnable(errorStatus);
        setAuditEnable(!errorStatus);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy must not inherit the source's flag. Only the fields, the tab and the image are
        // reset here; the button states are left to afterBindData.
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(false);
        showErrorImage(false);
    }

    /**
     * 获取是否为预测错误状态
     */
    private boolean isErrorStatus() {
        // Only the exact string "1" counts as flagged; null, "0" or any other value reads as not
        // flagged.
        return "1".equals(getErrorStatus());
    }

    /**
     * 获取得分预测状态
     */
    private String getErrorStatus() {
        return (String) getModel().getValue("errorstatus");
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (MARKERROR.equals(itemKey)) {
            showMarkErrorEdit();
        }

    }

    /**
     * 增加得分预测功能 显示录入预测的页面
     */
    private void showMarkErrorEdit() {
        // Only vouchers in status "B" (submitted) can be marked; any other status only gets a
        // notification.
        if ("B".equals(getVoucherStatus())) {
            // Unsaved edits stop the dialog from opening; the user is told to submit first.
            if (getModel().getDataChanged()) {
                //当前凭证数据已修改，请先提交
                getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GL_MARKERROR);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id GL_MARKERROR is what closedCallBack matches to pass the returned
            // reason into markError.
            parameter.setCloseCallBack(new CloseCallBack(this, GL_MARKERROR));
            //把当前的错误原因传给标记错误页面。
            parameter.setCustomParam(CONTENT, getErrorMsg());
            getView().showForm(parameter);
        } else {
            ///只有提交状态的凭证可以审核驳回。
            getView().showTipNotification(ResManager.loadKDString("只有提交状态的凭证可以审核驳回。",
                    "VoucherEditMarkError_0", GLApp.instance.formpluginModule()));
        }
    }

    /**
     * 获取单据状态
     */
    private String getVoucherStatus() {
        return (String) getModel().getValue("billstatus");
    }

    /**
     * 错误预测的回调处理
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (GL_MARKERROR.equals(actionId)) {
            // The return data is cast to String; if it is null, markError returns at once and the
            // voucher is left untouched.
            markError((String) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 标记错误
     *
     * @param errorMsg 错误原因，为null时不处理
     */
    private void markError(String errorMsg) {
        if (errorMsg == null) {
            return;
        }
        // The flag and reason are written to the model before the operation runs, so the markerror
        // operation sees a model that already carries them.
        setErrorStatus("1");
        setErrorMsg(errorMsg);
        getModel().clearNoDataRow();
        OperationResult operationResult = getView().invokeOperation(MARKERROR, OperateOption.create());
        // On failure, removeError resets the fields to "0" and "" and restores the unflagged UI,
        // and the failed result is shown to the user.
        if(!operationResult.isSuccess()){
            removeError();
            getView().showOperationResult(operationResult);
        }else{
            showErrorTab(Boolean.TRUE);
            showErrorImage(Boolean.TRUE);
            setCancelMarkErrorEnable(true);
            setAuditEnable(false);
            // Check and uncheck stay disabled after a mark; only a successful cancelmarkerror in
            // afterDoOperation enables them again.
            getView().setEnable(false, "bar_check", "bar_uncheck");
        }
    }

    /**
     * 移除错误
     */
    private void removeError(){
        // Mirrors the success branch of markError but leaves bar_check and bar_uncheck alone;
        // callers set those themselves.
        setErrorStatus("0");
        setErrorMsg("");
        showErrorTab(Boolean.FALSE);
        showErrorImage(Boolean.FALSE);
        setCancelMarkErrorEnable(false);
        setAuditEnable(true);
    }

    /**
     * 设置标记逻辑.
     * @param errorStatus 标记状态. 0,1
     */
    private void setErrorStatus(String errorStatus){
        getModel().setValue("errorstatus", errorStatus);
    }
    /**
     * 设置标记错误原因
     */
    private void setErrorMsg(String errorMsg){
        getModel().setValue("errormsg", errorMsg);
    }
    /**
     * 获取标记错误原因.
     */
    private String getErrorMsg(){return (String)getModel().getValue("errormsg");}

    /**
     * 是否显示「预测错误原因」tab页签
     */
    private void showErrorTab(Boolean visiable) {
        getView().setVisible(visiable, ERROR_TAB);
    }

    /**
     * 是否显示「得分预测错误」提示标签
     */
    private void showErrorImage(Boolean visiable) {
        getView().setVisible(visiable, ERRORIMAGE);
    }

    /**
     * 设置取消标记错误的按钮是否可用
     */
    private void setCancelMarkErrorEnable(boolean enable) {
        getView().setEnable(enable, CANCELMARKERROR);
    }

    /**
     * 设置审核按钮是否可用.
     */
    private void setAuditEnable(boolean enable){
        getView().setEnable(enable, "bar_audit");
    }

    /**
     * 取消标记错误前校验凭证数据是否已修改
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operations whose source is an AbstractOperate with key cancelmarkerror are checked
        // here.
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            String operateKey = op.getOperateKey();
            if (CANCELMARKERROR.equals(operateKey)) {
                //对于先改了凭证数据，再进行取消操作，此时应该提示先提交凭证数据。
                boolean dataChanged = getModel().getDataChanged();
                if (dataChanged) {
                    getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。",
                            "VoucherEditMarkError_2", GLApp.instance.formpluginModule()));
                    // Cancelling the operation keeps the mark and its reason in place until the
                    // voucher is submitted.
                    args.setCancel(Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The key must match and the result must be successful; a failed cancel leaves the flagged
        // UI as it is.
        if (CANCELMARKERROR.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            removeError();
            getView().setEnable(Boolean.TRUE, "bar_check", "bar_uncheck");
        }
    }

}
