/*
 * Fills a form's entries grid with notice bills linked to a voucher. On new data it reads the
 * notice ids and the notice entity name from the show parameters, and closes the view if either is
 * missing or empty. Otherwise it loads those notices from cache and writes one grid row per
 * notice.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.GLField;

/**
 * 凭证跟单
 */
public class VoucherNoticePlugin extends AbstractFormPlugin {

    private static final String ENTRY_KEY_ENTRIES = "entries";
    private static final String COMMA = ",";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Both parameters must be supplied by whoever opens this form; without them the form
        // closes at once.
        List<Long> noticePks = (List) customParams.get("noticeids");
        String noticeEntity = (String) customParams.get("notice_entity");
        if (null == noticePks || noticePks.isEmpty()) {
            getView().close();
            return;
        }

        if (StringUtils.isBlank(noticeEntity)) {
            getView().close();
            return;
        }

        // Only the five fields written to the grid are loaded, sorted by notice type descending.
        Map<Object, DynamicObject> noticeInfos = BusinessDataServiceHelper.loadFromCache(noticeEntity,
                "creator,billno,amount,currency,noticetype",
                new QFilter("id", "in", noticePks).toArray(), "noticetype desc");
        createCardEntries(noticeInfos, getView());
    }

    private static void createCardEntries(Map<Object, DynamicObject> noticeInfos, IFormView view) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Rows are added inside beginInit/endInit, and the entries control is refreshed explicitly
        // after endInit.
        model.beginInit();
        // Column order here must match the value order in each addRow call: creator, amount,
        // noticetype, billno, currency.
        TableValueSetter valueSetter = new TableValueSetter(new String[]{"creator", "amount", "noticetype", "billno", "currency"});
        for (DynamicObject noticeInfo : noticeInfos.values()) {
            // A notice type of "1" is shown as a send bill; any other value, including null, is
            // shown as a receive bill. Both labels are loaded as localized resources.
            String type = "1".equals(noticeInfo.getString("noticetype")) ? ResManager.loadKDString("发送单", "VoucherNoticePlugin_0", "fi-gl-formplugin", new Object[0]) : ResManager.loadKDString("接收单", "VoucherNoticePlugin_1", "fi-gl-formplugin", new Object[0]);
            // Creator and currency are written as their ids, read through GLField.id_.
            valueSetter.addRow(new Object[]{noticeInfo.getLong(GLField.id_("creator")), noticeInfo.getBigDecimal("amount"),
                    type, noticeInfo.getString("billno"), noticeInfo.getLong(GLField.id_("currency"))});
        }
        model.batchCreateNewEntryRow(ENTRY_KEY_ENTRIES, valueSetter);
        model.endInit();
        view.updateView(ENTRY_KEY_ENTRIES);
    }
}
