/*
 * Shows an invoice cloud page inside the form's Html control when the form binds data.
 * beforeBindData calls viewInvoiceList, which asks PiaoZoneImpl for a user key built from the
 * signed map of getInvoiceCloudParamMap. That map is filled from the form's custom show
 * parameters, so whoever opens the form must pass client_id and client_secret or an exception is
 * thrown. With a usable key, the view URL plus the key becomes the src of an iframe; otherwise a
 * tip notification is shown instead.
 */
package kd.fi.gl.formplugin;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.MD5;
import kd.fi.gl.util.PiaoZoneImpl;

/**
 * 电子发票详情
 */
public class InvoiceCloudPagePlugin extends AbstractFormPlugin {


    private static final Log log = LogFactory.getLog(InvoiceCloudPagePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        viewInvoiceList(this.getView());
    }

    /**
     * 查看后台管理的电子发票列表
     */
    private void viewInvoiceList(IFormView view) {
        String userKey = getUserKey();

        // A blank key and a key ending in "error" are both treated as failure, so no iframe is
        // written.
        if(StringUtils.isBlank(userKey) || userKey.endsWith("error")){
            view.showTipNotification(ResManager.loadKDString("找不到电子发票信息", "InvoiceCloudPagePlugin_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        String preUrl = PiaoZoneImpl.getViewUrl();
        // The key is appended directly with nothing in between, so any separator must already be
        // part of the value getViewUrl returns.
        String url =  preUrl + userKey;
        showURL(url);
    }

    /**
     * 打开发票云管理的页面
     * @param url
     */
    private void showURL(String url) {
        // The form layout must contain a control with key "htmlap"; the result is used without a
        // null check.
        Html htmlap = this.getControl("htmlap");
        String htmlContent = "<iframe id='invoicepageframe' style='width:100%;border:0px;' src='" + url + "' ></iframe>";
        htmlap.setConent(htmlContent);
    }

    private Map<String, Object> getInvoiceCloudParamMap() {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        Object orgNameValue = customParamMap.get("orgName");
        Object billNumberValue = customParamMap.get("billNumber");
        Object taxRegNumValue = customParamMap.get("taxregnum");
        Object clientIdValue = customParamMap.get("client_id");
        Object clientSecretValue = customParamMap.get("client_secret");

        // Missing parameters become empty strings, so the map never holds null. Only the client id
        // and secret are mandatory; the check below enforces that.
        String orgName = orgNameValue == null ? "" : orgNameValue.toString();
        String billNumber = billNumberValue == null ? "" : billNumberValue.toString();
        String taxRegNum = taxRegNumValue == null ? "" : taxRegNumValue.toString();
        String clientId = clientIdValue == null ? "" : clientIdValue.toString();
        String clientValue = clientSecretValue == null ? "" : clientSecretValue.toString();
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientValue)) {
            throw new KDBizException(String.format(ResManager.loadKDString("企业税号【%s】的发票云配置不存在或未启用，请检查！", "InvoiceCloudPagePlugin_2",
                    "fi-gl-formplugin", new Object[0]), taxRegNum));
        }
        Map<String, Object> invoiceCloudParamMap = new HashMap<>();
        // The timestamp is in epoch milliseconds. The same string goes into both the map and the
        // signature, so the two always match.
        String timesTamp = String.valueOf(System.currentTimeMillis());
        // 时间戳
        invoiceCloudParamMap.put("timestamp", timesTamp);
        // 发票云账号
        invoiceCloudParamMap.put("client_id", clientId);
        // 企业纳税人识别号
        invoiceCloudParamMap.put("tin", taxRegNum);
        // 公司名称
        invoiceCloudParamMap.put("ghf_mc", orgName);
        // 用户ID
        invoiceCloudParamMap.put("eid", String.valueOf(RequestContext.get().getCurrUserId()));
        // 获取签名
        String rawSign = clientId + clientValue + timesTamp;
        // The signature is the MD5 of client id, secret and timestamp joined in that order with no
        // separators. The secret itself is not put in the map.
        String sign = MD5.md5crypt(rawSign);

        invoiceCloudParamMap.put("sign", sign);
        // 单据编号
        invoiceCloudParamMap.put("billNumber", billNumber);
        // The bill number is sent under two keys, billNumber and bxd_key.
        invoiceCloudParamMap.put("bxd_key", billNumber);
        // 随机数
        invoiceCloudParamMap.put("random", String.valueOf(new SecureRandom().nextDouble()));
        invoiceCloudParamMap.put("ticketParam", "1111");
        invoiceCloudParamMap.put("billType", "");
        StringBuilder logInfoBuilder = new StringBuilder();
        // The log text joins entries as key：value； with full-width punctuation. HashMap iteration
        // means the entry order is not fixed. The text is only written when DebugTrace is enabled.
        for (Map.Entry<String, Object> entry : invoiceCloudParamMap.entrySet()) {
            logInfoBuilder.append(entry.getKey()).append("：").append(entry.getValue()).append("；");
        }
        if (DebugTrace.enable()){
            log.info(logInfoBuilder.toString());
        }
        return invoiceCloudParamMap;
    }

    /**
     * 用户凭证
     * @return
     */
    private String getUserKey() {
        // Each call builds a new map with a fresh timestamp, random value and signature.
        return PiaoZoneImpl.getUserKey(getInvoiceCloudParamMap());
    }
}
