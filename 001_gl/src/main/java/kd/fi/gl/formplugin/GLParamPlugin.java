/*
 * Manages general-ledger parameter form rules for two settings: the business-voucher switch and
 * the stage at which correspondence notices are sent. When the switch changes, propertyChanged
 * clears the shared cache entries. Turning it on stamps the enable time; turning it off asks for
 * confirmation. Before timetosend changes to an earlier stage, beforePropertyChanged runs
 * validateForTimeToSend, which lists vouchers in the skipped stages that have no notice.
 * confirmCallBack then receives the answer to both prompts and can put either field back, using
 * the callback id to tell them apart.
 */
package kd.fi.gl.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

public class GLParamPlugin extends AbstractFormPlugin {

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Only timetosend is validated before the change is committed; every other property passes
        // through with no check.
        String name = e.getProperty().getName();
        switch (name) {
            case "timetosend":
                validateForTimeToSend(e);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the date field's visibility from the stored switch when the form opens;
        // propertyChanged keeps it in step afterwards.
        Boolean isbizvoucher = (Boolean) this.getModel().getValue("isbizvoucher");
        if (isbizvoucher) {
            getView().setVisible(true, "bizvoucherdate");
        }else{
            getView().setVisible(false, "bizvoucherdate");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("isbizvoucher".equals(name)){
            Boolean isbizvoucher = (Boolean)this.getModel().getValue("isbizvoucher");
            // Both cached entries are removed on every toggle, so later readers reload the new
            // setting instead of a stale one.
            DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.ISBIZVOUCHER);
            distributeCache.remove("isbizvoucher");
            distributeCache.remove("openorgbizvoucher");
            if(isbizvoucher){
                getView().setVisible(true,"bizvoucherdate");
                Date currentTime = new Date();
                // The enable time is stored as text in this pattern, e.g. "2020-01-31 08:05:09".
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = formatter.format(currentTime);
                this.getModel().setValue("bizvoucherdate",dateString);
            }else {
                // Disabling is not final here: the answer arrives in confirmCallBack under the id
                // "closeisbizvoucher", and Cancel switches the flag back on.
                getView().showConfirm(ResManager.loadKDString("禁用操作会导致历史数据不可查看，是否继续禁用？","GLParamPlugin_2",
                        "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeisbizvoucher", this));
            }
        }
    }

    /**
     * 往来发送时间校验
     *
     * @param e
     */
    public void validateForTimeToSend(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // The organisation comes from the form's custom parameters; if "orgid" is absent, a
        // KDBizException stops the change.
        Long orgId = Long.parseLong(Optional.ofNullable(getView().getFormShowParameter().getCustomParams().get("orgid"))
                .orElseThrow(() -> new KDBizException("org not found")).toString());
        // The old value is read from the saved system parameter rather than the model, and
        // defaults to "B" when none is stored.
        String oldValue = (String) Optional.ofNullable(GLUtil.getSystemParam("timetosend", orgId)).orElse("B");
        String newValue = (String) changeData.getNewValue();
        // Stage codes are compared as strings, and only a move to an earlier code needs checking;
        // e.g. old "C" to new "A" is checked, "A" to "C" is not.
        if (newValue.compareTo(oldValue) < 0) {
            /**
             * 发送时机由 【N(oldvalue)->M(newValue)】 切换时检查
             * 所有状态介于M（含）与N（不含）之间的凭证是否都有发送过往来通知
             * 有缺则强提示
             */
            Function<String, Boolean> loading = act -> {
                // The spinner is shown on the parent view, so nothing is shown when this form has
                // no parent.
                IFormView view = this.getView().getParentView();
                if (view != null) {
                    if(act.equals("show")) {
                        view.showLoading(new LocaleString(ResManager.loadKDString("校验凭证中","GLParamPlugin_1",
                                "fi-gl-formplugin", new Object[0])));
                    }else if(act.equals("hide")){
                        view.hideLoading();
                    }
                }
                return true;
            };
            try {
                loading.apply("show");
                List<String> checkStatus = new ArrayList<>(5);
                // Collects every code from the new one up to, but not including, the old one; e.g.
                // new "A", old "C" gives ["A", "B"].
                char startCh = newValue.charAt(0);
                while(startCh<oldValue.charAt(0)){
                    checkStatus.add(String.valueOf(startCh));
                    ++startCh;
                }
                // Voucher numbers in the collected stages that have no notice sent; an empty list
                // lets the change go ahead silently.
                List<String> vchNos = NoticeUtils.getNonNoticeVchs(checkStatus,orgId);
                if(!vchNos.isEmpty()){
                    ComboEdit time = (ComboEdit) this.getControl("timetosend");
                    // List.toString output with commas removed, e.g. [V1, V2] becomes "[V1 V2]".
                    String voucherNos = vchNos.toString().replaceAll(",","");
                    // Turns each stage code into its combo item text and joins them with "、";
                    // "error" appears only if the list is empty.
                    String checkStatusTxt = checkStatus.stream().map(v -> ((ComboProp) time.getProperty()).getItemByName(v)).reduce((x, y) -> x + "、" + y).orElse("error");
                    String tips = String.format(ResManager.loadKDString("存在状态未通过当前发送节点（%s）且未发送通知单的往来凭证，请检查发送后再修改发送通知单节点：",
                            "GLParamPlugin_0",
                            "fi-gl-formplugin", new Object[0]),checkStatusTxt);
                    // The old value is appended to the callback id so confirmCallBack can restore
                    // it from the last character, e.g. "switchmode_C".
                    this.getView().showConfirm(tips+voucherNos, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("switchmode_"+oldValue,this));
                }
            }finally {
                // Hiding in finally clears the spinner even when the voucher query throws.
                loading.apply("hide");
            }
        }
    }

    /**
     * 通知弹窗操作回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        //恢复原有的选择模式
        if(callBackId.startsWith("switchmode") && MessageBoxResult.Cancel.equals(e.getResult())){
            // The last character of the id is the previous stage code, since stage codes are
            // single letters.
            this.getModel().setValue("timetosend",callBackId.substring(callBackId.length()-1));
        }else if(callBackId.equals("closeisbizvoucher")){
            // Cancel re-enables the switch; any other answer accepts the disable and hides the
            // enable-time field.
            if(MessageBoxResult.Cancel.equals(e.getResult())){
                this.getModel().setValue("isbizvoucher",true);
            }else{
                getView().setVisible(false,"bizvoucherdate");
            }

        }
    }


}
