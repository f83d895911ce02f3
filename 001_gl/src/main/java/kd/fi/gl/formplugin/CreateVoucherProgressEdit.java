/*
 * Runs voucher generation on a background thread while this progress dialog polls a shared
 * distributed cache to show how far it has got. initialize fixes a page-specific key prefix,
 * afterBindData starts the bar and launches the glcreatevoucher operation, and onProgress reads
 * the progress values and an end flag from the cache on each tick. When the end flag turns true
 * the dialog closes itself, and beforeClosed hands the success flag, message, merge flag and
 * final-processing value back to the parent page before stopping the bar and deleting cache
 * entries. All results pass through the cache under the page prefix, so the worker thread and the
 * polling never exchange data directly.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.gl.util.GLUtil;

public class CreateVoucherProgressEdit extends AbstractFormPlugin implements ProgresssListener {
    private String PEOGRESS_BAR_KEY = "progressbarap";
    private String TASK_STATUS_KEY = "taskstatus";
    private String AMOUNT_SCHEME_KEY = "amountScheme";
    private String COMPLETE_SCHEME_KEY = "completeScheme";
    private String PROGRESS_KEY = "progress";
    private String END_KEY = "end";
    private String ISMERGE_KEY = "ismerge";

    private String SUCCESS_KEY = "success";
    private String MESSAGE_KEY = "message";

    private String TRUE = "true";
    private String FALSE = "false";

    /**
     * Starts empty and is replaced in initialize with the page id plus "_"; every cache key in
     * this class is this prefix plus a suffix, so page "p1" and suffix "end" give the key
     * "p1_end".
     */
    private String PAGE_ID_KEY="";

    private String FINAL_PROCESSING_VOUCHERS_KEY = "FinalProcessingVouchers";

    private static final Log log = LogFactory.getLog(CreateVoucherProgressEdit.class);



    /**
     * One cache region per account (account id + ":FPCreateVoucher"); dialogs open at the same
     * time share it and are kept apart only by the page prefix in each key.
     */
    private DistributeSessionlessCache progressCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");





    @Override
    public void onProgress(ProgressEvent e) {
        // Boolean.parseBoolean returns false for null, so until the worker writes END the task
        // counts as still running.
        String end = (String) progressCache.get(PAGE_ID_KEY+END_KEY);
        Label progress = this.getControl(PROGRESS_KEY);
        //如果任务已经完成
        if(Boolean.parseBoolean(end)){
            // END is set to true only in the worker's finally block, so this branch is reached
            // after success, failure or an exception alike.
            Label taskStatus = this.getControl(TASK_STATUS_KEY);
            taskStatus.setText(ResManager.loadKDString("已完成", "CreateVoucherProgressEdit_1", "fi-gl-formplugin"));
            //设置进度
            progress.setText("100%");
            e.setProgress(100);
            //关闭进度条界面
            this.getView().close();
            return;
        }
        //从缓存中获取分录数量
        String amountSchemeString = (String) progressCache.get(PAGE_ID_KEY+AMOUNT_SCHEME_KEY);
        //从缓存中获取已生成凭证分录数量
        String completeSchemeString = (String) progressCache.get(PAGE_ID_KEY+COMPLETE_SCHEME_KEY);
        // This class never writes the scheme counts or the progress value; it only reads them.
        // While either count is missing or the two differ, the bar follows the cached percentage
        // and falls back to 0.
        if(amountSchemeString == null || completeSchemeString == null || Integer.parseInt(amountSchemeString) != Integer.parseInt(completeSchemeString)){
            //设置进度
            if(progressCache.get(PAGE_ID_KEY+PROGRESS_KEY)!=null) {
                e.setProgress(Integer.parseInt((String) progressCache.get(PAGE_ID_KEY+PROGRESS_KEY)));
            }
            else{
                e.setProgress(0 );
            }
            //设置进度文本
            progress.setText(progressCache.get(PAGE_ID_KEY+PROGRESS_KEY) != null ? (String) progressCache.get(PAGE_ID_KEY+PROGRESS_KEY)  + "%" : "0%");
        }else{
            // Counts are equal but END is not yet true, so the bar is held at 99 and cannot reach
            // 100 before the worker finishes; with amount "10" and complete "10" the bar shows 99
            // while the label still shows the cached percentage text.
            e.setProgress(99);
            //设置进度文本
            progress.setText(progressCache.get(PAGE_ID_KEY+PROGRESS_KEY) != null ? (String) progressCache.get(PAGE_ID_KEY+PROGRESS_KEY)  + "%" : "0%");
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering as listener is what makes onProgress get called; the prefix set next must
        // exist before afterBindData, because the worker and every cache read build their keys
        // from it.
        ProgressBar p = getControl(PEOGRESS_BAR_KEY);
        p.addProgressListener(this);
        // 存放结果的缓存key（pageid）
        PAGE_ID_KEY = this.getView().getPageId()+"_";
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //开始进度条
        ProgressBar p = this.getControl(PEOGRESS_BAR_KEY);
        // Polling starts before the worker is submitted, so the first ticks find no keys and show
        // 0%.
        p.start();
        //获取创建凭证的参数
        final String currentTraceId = TraceIdUtil.getCurrentTraceIdString();
        final Object selectIds = this.getView().getFormShowParameter().getCustomParams().get("selectIds");
        final Object fpEntity = this.getView().getFormShowParameter().getCustomParams().get("fp_entity");
        final Object fpOptionVars = this.getView().getFormShowParameter().getCustomParams().get("fp_option");
        // 记录本次生成凭证动作是否合并,给生成凭证页面使用
        if(null!= fpOptionVars){
            Map<String, String>  optionVars = (Map<String, String>) fpOptionVars;
            String ismerge = optionVars.get("MergeVoucherEntries");
            String ismergeLower = optionVars.get("mergevoucherentries");
            // The merge flag is stored only when either spelling of the option key equals "true"
            // in any letter case; otherwise no entry exists and the parent gets null for ismerge.
            if("true".equalsIgnoreCase(ismerge) || "true".equalsIgnoreCase(ismergeLower)) {
                progressCache.put(PAGE_ID_KEY + ISMERGE_KEY, TRUE);
            }
        }


        // Runs once on a pool thread with the request context carried over; afterBindData returns
        // at once and the dialog learns the outcome only through the cache.
        ThreadPools.executeOnceIncludeRequestContext("createvoucher",()->{
            //多线程下，加入当前请求的trace id到当前线程，从而保证 trace id不丢失
            TraceIdUtil.setCurrentTraceId(currentTraceId);
            OperateOption operateOption = OperateOption.create();
            //讲请求中的自定义参数赋值到operateOption
            if(fpOptionVars!=null) {
                Map<String, String> optionVars = (Map) fpOptionVars;
                // Every custom option is copied into the operation's variables, so the operation
                // sees the same settings, the merge option included, that the caller passed.
                for (Map.Entry<String, String> entry : optionVars.entrySet()) {
                    operateOption.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
            try {
                // END goes to false before the operation starts and back to true only in finally.
                progressCache.put(PAGE_ID_KEY + END_KEY, FALSE);
                // With no selectIds nothing runs and neither SUCCESS nor MESSAGE is written, yet
                // finally still sets END, so the dialog closes and returns null for both.
                if (null != selectIds) {
                    log.info("createvoucher_selectIds:" + selectIds.toString());
                    Long[] ids = ((JSONArray) selectIds).toJavaList(Long.class).toArray(new Long[0]);
                    // The operation gets the same prefix, trailing underscore included, that this
                    // class uses for its cache keys.
                    operateOption.setVariableValue("pageId",PAGE_ID_KEY);
                    OperationResult operationResult = OperationServiceHelper.executeOperate("glcreatevoucher", (String) fpEntity, ids, operateOption);
                    // On failure the whole OperationResult is serialized with GLUtil and stored as
                    // the message for the parent page.
                    if (!operationResult.isSuccess()) {
                        progressCache.put(PAGE_ID_KEY + SUCCESS_KEY, FALSE);
                        String orStr = GLUtil.toSerializedString(operationResult);
                        progressCache.put(PAGE_ID_KEY + MESSAGE_KEY, orStr);
                    } else {
                        progressCache.put(PAGE_ID_KEY + MESSAGE_KEY, ResManager.loadKDString("生成凭证成功", "CreateVoucherProgressEdit_2", "fi-gl-formplugin"));
                        progressCache.put(PAGE_ID_KEY + SUCCESS_KEY, TRUE);
                    }
                }
            }
            catch (Exception ex){
                // Message is the localized failure prefix, a newline, then the full stack trace,
                // serialized the same way as a failed result.
                String errorMsg = String.format("%1$s%2$s%3$s", ResManager.loadKDString("生成凭证失败：","CreateVoucherProgressEdit_3","fi-gl-formplugin"),"\n",ExceptionUtils.getExceptionStackTraceMessage(ex));
                progressCache.put(PAGE_ID_KEY + MESSAGE_KEY, GLUtil.toSerializedString(errorMsg));
                progressCache.put(PAGE_ID_KEY + SUCCESS_KEY, FALSE);
                log.error("createvoucher:" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
            finally {
                // Whatever happened, END becomes true and the FinalProcessingVouchers variable is
                // stored, as an empty string if the operation never set it.
                progressCache.put(PAGE_ID_KEY + END_KEY, TRUE);
                progressCache.put(PAGE_ID_KEY+FINAL_PROCESSING_VOUCHERS_KEY,operateOption.getVariableValue(FINAL_PROCESSING_VOUCHERS_KEY, ""));
            }
        });
    }

    /**
     * 移除缓存
     */
    private void removeCache() {
        // Deletes seven of the per-page keys; it runs only after beforeClosed has copied the
        // results out.
        progressCache.remove(PAGE_ID_KEY+AMOUNT_SCHEME_KEY);
        progressCache.remove(PAGE_ID_KEY+COMPLETE_SCHEME_KEY);
        progressCache.remove(PAGE_ID_KEY+PROGRESS_KEY);
        progressCache.remove(PAGE_ID_KEY+SUCCESS_KEY);
        progressCache.remove(PAGE_ID_KEY+MESSAGE_KEY);
        progressCache.remove(PAGE_ID_KEY+END_KEY);
        progressCache.remove(PAGE_ID_KEY+ISMERGE_KEY);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        //暂存生成凭证的结果,通过界面参数传到生成凭证界面
        HashMap<String, String> returnData = new HashMap<String, String>(2);
        returnData.put(SUCCESS_KEY, (String) progressCache.get(PAGE_ID_KEY+SUCCESS_KEY));
        returnData.put(MESSAGE_KEY, (String)progressCache.get(PAGE_ID_KEY+MESSAGE_KEY));
        returnData.put(ISMERGE_KEY,(String)progressCache.get(PAGE_ID_KEY+ISMERGE_KEY));
        returnData.put(FINAL_PROCESSING_VOUCHERS_KEY, (String) progressCache.get(PAGE_ID_KEY+FINAL_PROCESSING_VOUCHERS_KEY));
        this.getView().returnDataToParent(returnData);
        //关闭进度条
        ProgressBar p = this.getControl(PEOGRESS_BAR_KEY);
        p.stop();
        //移除缓存数据
        removeCache();
    }
}
