/*
 * Drives an attachment dialog whose context comes from the JSON "params" custom parameter (formId,
 * voucherId, attachKey, org, billNumber). When the dialog is created, the entry grid is filled
 * with the attachments already bound to that voucher's panel. On OK, the files uploaded in the
 * panel are bound to the voucher, a business log naming them is written, and the voucher's
 * attachment count is raised by the number of uploaded files. Any failure during OK is logged and
 * leaves the dialog open.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.AppLogHelper;

/**
 * @Description 凭证附件管理：将附件面板上传的附件绑定到凭证，并累加凭证附件数
 */
public class VoucherAttachManagePlugin extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(VoucherAttachManagePlugin.class);
    private AttachmentPanel getAttachmentPanel() {
        return this.getView().getControl("attachmentpanelap");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("manageattach", "attachgn", "btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Every registered key is a button, so the source is cast to Button, but only "btnok" is
        // acted on here.
        String itemKey = ((Button)source).getKey();
        if ("btnok".equalsIgnoreCase(itemKey)) {
            try {
                JSONObject paramJson = parseParam();
                String formId = paramJson.getString("formId");
                String voucherId = String.valueOf(paramJson.get("voucherId"));
                String attachKey = paramJson.getString("attachKey");
                // These are the files uploaded in this dialog's panel, not yet bound to the
                // voucher.
                List<Map<String, Object>> tempAccachmentDatas = getAttachmentPanel().getAttachmentData();
                LOG.info("AccachmentDatasUpload formId:{}, voucherId:{}, attachKey:{}, tempDatas:{}", formId, voucherId, attachKey, SerializationUtils.toJsonString(tempAccachmentDatas));
                // 单据表单绑定附件
                Map<String, Object> attachmentDatas = Collections.singletonMap(attachKey, tempAccachmentDatas);
                // The uploaded files are bound to the voucher under the panel key; the app id
                // comes from the entity metadata of formId.
                DynamicObjectCollection saveTempAttachments =
                    AttachmentServiceHelper.saveTempAttachments(formId, voucherId,
                        EntityMetadataCache.getDataEntityType(formId).getAppId(), attachmentDatas);

                // Saved file names are joined with ";" for the log text, for example
                // "a.pdf;b.pdf".
                String fileName =
                    saveTempAttachments.stream().map(x -> x.getString("FAttachmentName")).collect(Collectors.joining(";"));
                String opName = ResManager.loadKDString("凭证附件", "VoucherAttachManagePlugin_0", "fi-gl-formlugin", new Object[0]);
                long orgId = paramJson.getLong("org");
                // Fills bill number, file count and names, for example billNumber, 2 and
                // "a.pdf;b.pdf".
                String des = String.format(
                    ResManager.loadKDString("凭证%1$s补充附件(%2$s张)(%3$s)。", "VoucherAttachManagePlugin_1", "fi-gl-formlugin", new Object[0]),
                    paramJson.getString("billNumber"), tempAccachmentDatas.size(), fileName);
                AppLogHelper.addBatchLog(des, opName, orgId, "gl_voucher");
                // The increment is the number of uploaded entries, not the number of rows returned
                // by the save.
                int attach = tempAccachmentDatas.size();
                updateAttachMents(voucherId, attach);
                this.getView().close();
            } catch (Exception e) {
                LOG.error("bind attachment to bill exception:  " + e.getMessage(), e);
            }
        }
    }

    private JSONObject parseParam() {
        Object params = this.getView().getFormShowParameter().getCustomParams().get("params");
        LOG.info("this manageattach param : " + params);
        // A missing "params" value throws IllegalArgumentException, failing both creation and OK.
        Preconditions.checkArgument(null != params);
        return JSONObject.parseObject(params.toString());
    }

    private void updateAttachMents(String voucherId, int attach) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Adds to the stored count instead of overwriting it: 3 existing plus 2 uploaded gives 5.
        sqlBuilder.append("update t_gl_voucher set fattachments = fattachments + ? ", attach);
        sqlBuilder.append("where fid = ? ",Long.parseLong(voucherId));
        DB.execute(DBRoute.of("fi"), sqlBuilder );
    }

    /**
     * 新建数据后加载凭证已有附件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Parsed here only for the log; queryAttachMents parses the same parameter again.
        JSONObject paramJson = parseParam();
        LOG.info("this manageattach param : " + paramJson);
        queryAttachMents();
    }

    private void queryAttachMents() {
        // 填充已有附件
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        Object voucherId = paramJson.get("voucherId");
        String attachKey = paramJson.getString("attachKey");
        // The attachment's interior id is compared with the voucher id as a string, further
        // limited to the bill form and panel key.
        QFilter attachFilter = new QFilter("FInterID", "=", String.valueOf(voucherId));
        attachFilter.and("FBillType", "=", formId);
        attachFilter.and("fattachmentpanel", "=", attachKey);
        // Newest attachments come first, and the grid keeps this order.
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("bos_attachment", "id,fattachmentname,fextname,fcreatetime,fcreatemen", new QFilter[]{attachFilter}, "fcreatetime desc");
        IDataModel model = this.getModel();
        if (!attachCollection.isEmpty()) {
            Map<Long, String> idToNameMap = new HashMap<>(16);
            // Creator ids may repeat; the "in" filter below returns each user once.
            List<Long> fcreatemenList = attachCollection.stream().mapToLong(x -> {
                return x.getLong("fcreatemen");
            }).boxed().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", fcreatemenList);
            DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id,name", new QFilter[]{qFilter}, (String)null);
            // The dataset is closed in every case, and a close error is attached as suppressed to
            // an error already thrown while reading.
            Throwable primaryError = null;

            try {
                for (Row row : userDataSet) {
                    idToNameMap.put(row.getLong("id"), row.getString("name"));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (userDataSet != null) {
                    if (primaryError != null) {
                        try {
                            userDataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        userDataSet.close();
                    }
                }

            }

            int index;
            for (DynamicObject dynamicObject : attachCollection) {
                // One grid row per attachment; "textfield" gets a 1-based sequence number, so row
                // index 0 shows 1.
                index = model.createNewEntryRow("entryentity");
                model.setValue("textfield", index + 1, index);
                model.setValue("filename", dynamicObject.get("fattachmentname"), index);
                model.setValue("fileformat", dynamicObject.get("fextname"), index);
                model.setValue("uploaddate", dynamicObject.get("fcreatetime"), index);
                // If a creator is not found among users, the name is null and the cell stays
                // empty.
                model.setValue("creator", idToNameMap.get(dynamicObject.getLong("fcreatemen")), index);
            }
        }
        // Counts and model contents are logged only when debug tracing is enabled.
        if (DebugTrace.enable()) {
            LOG.info("Current voucher related attachment : " + attachCollection.size());
            LOG.info("curr data should display : " + model.getDataEntity());
        }
    }
}
