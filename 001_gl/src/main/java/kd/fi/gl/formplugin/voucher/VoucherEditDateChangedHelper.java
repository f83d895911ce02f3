/*
 * Handles a change to bookeddate or bizdate by asking the user whether dependent voucher fields
 * should follow the new date. tryShowConfirm picks the SyncField constants whose predicate matches
 * and stores them in the page cache. It then opens a Yes/No confirm with the callback key
 * KEY_CALL_BACK aimed at the VoucherEdit plugin. handleConfirmCallBack reads that cached list back
 * and runs each field's refresh handler, so it relies on tryShowConfirm having run first.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.fi.gl.util.GLApp;

public class VoucherEditDateChangedHelper {
    /**
     * Single shared instance; the RATE constant's predicate and handler are method references
     * bound to it.
     */
    private final static VoucherEditRateManager rateManager = new VoucherEditRateManager();
    private final static Set<String> LEGAL_CHANGED_PROP_NAMES = ImmutableSet.of("bookeddate", "bizdate");

    private static final String KEY_SYNC_FIELDS = "dateChangedSyncFields";
    protected static final String KEY_CALL_BACK = "syncFieldsByNewDate";

    /**
     * 日期类型字段修改事件时弹出确定框
     *
     * @return 是否弹出
     */
    protected static boolean tryShowConfirm(VoucherEdit voucherEdit, IDataEntityProperty changedProperty, VoucherEditView voucherEditView) {
        // Only the two voucher date properties can trigger the prompt.
        if (!LEGAL_CHANGED_PROP_NAMES.contains(changedProperty.getName())) {
            return false;
        }
        List<SyncField> syncFields = Arrays.stream(SyncField.values())
            .filter(syncField -> syncField.matchPredic.test(voucherEditView, changedProperty.getName()))
            .collect(Collectors.toList());
        if (syncFields.isEmpty()) {
            return false;
        }
        // Stored so that handleConfirmCallBack can rebuild the same list of fields. Any list left
        // by an earlier prompt is overwritten.
        voucherEditView.getPageCache().put(KEY_SYNC_FIELDS, SerializationUtils.toJsonString(syncFields));

        // The display names are joined with "、" in enum order. When both fields match, the expiry
        // date name comes first, then the rate name.
        String propTip = syncFields.stream().map(syncField -> syncField.localName).collect(Collectors.joining("、"));
        voucherEditView.getVchFormView()
            .showConfirm(
                String.format(
                    ResManager.loadKDString("是否根据最新%1$s更新%2$s？", "VoucherDateChangedHelper_0", GLApp.instance.formpluginModule()),
                    changedProperty.getDisplayName().getLocaleValue(), propTip),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(KEY_CALL_BACK, voucherEdit));
        return true;
    }

    /**
     * 日期类型字段修改事件时确定框回调
     */
    protected static void handleConfirmCallBack(VoucherEditView voucherEditView, VoucherEdit voucherEdit) {
        List<SyncField> syncFields =
            SerializationUtils.fromJsonStringToList(voucherEditView.getPageCache().get(KEY_SYNC_FIELDS), SyncField.class);
        for (SyncField syncField : syncFields) {
            syncField.handler.accept(voucherEditView, voucherEdit);
        }
    }

    /**
     * Each constant bundles three things: a predicate deciding whether a change to the named
     * property affects this field, a handler that refreshes the field on the voucher, and the
     * field's display name used in the prompt.
     */
    private enum SyncField {
        EXPIRE_DATE(VoucherEditExpireDateHelper::isSyncUpdateWhenDateChanged,
            (voucherEditView, voucherEditPlugin) -> VoucherEditExpireDateHelper.refreshExpireDate(voucherEditView),
            getLocaleName("expiredate")), RATE(rateManager::isSyncUpdateWhenDateChanged, rateManager::refreshRate, getLocaleName("localrate"));

        private final BiPredicate<VoucherEditView, String> matchPredic;
        private final BiConsumer<VoucherEditView, VoucherEdit> handler;
        private final String localName;

        SyncField(BiPredicate<VoucherEditView, String> matchPredic, BiConsumer<VoucherEditView, VoucherEdit> handler, String localName) {
            this.matchPredic = matchPredic;
            this.handler = handler;
            this.localName = localName;
        }

        /**
         * Looked up once per constant while the enum initializes, from the gl_voucher entity
         * metadata.
         */
        private static String getLocaleName(String voucherProp) {
            return EntityMetadataCache.getDataEntityType("gl_voucher").findProperty(voucherProp).getDisplayName().getLocaleValue();
        }
    }

}
