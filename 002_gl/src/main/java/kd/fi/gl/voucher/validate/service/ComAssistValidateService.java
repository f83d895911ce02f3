/*
 * Checks common assist dimension values on voucher entries and interface rows. Required dimensions
 * must be filled, and filled values must not be disabled; for balanced dimensions they must also
 * not be a parent value. Each check has one overload for VchEntryWrapper, read through GLField.id_
 * of the key, and one for VoucherRowWrapper, read by the bare key. Every check returns the first
 * failure message, or empty. Parent and disabled id sets come from the shared static
 * FlexValueDataGetter, with a query chosen by the dimension's value source.
 */
package kd.fi.gl.voucher.validate.service;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.validate.flex.FlexValueDataGetter;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class ComAssistValidateService {
    private static final FlexValueDataGetter assistDataGetter = new FlexValueDataGetter();

    private static final String ISLEAF = "isleaf";
    private static final String ENABLE = "enable";


    /**
     * 校验必录
     * @param table  公共维度表
     * @param vchEntryWrapper 凭证分录
     */
    public static Optional<String> validateMustInput(ComAssistTable table, VchEntryWrapper vchEntryWrapper) {
        // A value of 0 counts as unfilled; only the first missing required dimension in table
        // order is reported.
        return table.getCommonAssists().stream()
                .filter(commonAssist -> commonAssist.isRequired && vchEntryWrapper.getLong(GLField.id_(commonAssist.key)) == 0)
                .findFirst()
                .map(commonAssist -> String.format(ResManager.loadKDString("公共维度：%s 未填写", "ComAssistValidator_0", GLApp.instance.oppluginModule()), commonAssist.name));
    }

    /**
     * 校验必录
     * @param table  公共维度表
     * @param vchRowWrapper 凭证平台接口行数据
     */
    public static Optional<String> validateMustInput(ComAssistTable table, VoucherRowWrapper vchRowWrapper) {
        return table.getCommonAssists().stream()
                .filter(commonAssist -> commonAssist.isRequired && vchRowWrapper.getRow().getLong(commonAssist.key) == 0)
                .findFirst()
                .map(commonAssist -> String.format(ResManager.loadKDString("公共维度：%s 未填写", "ComAssistValidator_0", GLApp.instance.oppluginModule()), commonAssist.name));
    }


    /**
     * 校验公共维度值的可用性
     * 1.平衡校验，则需要判断不能选择被设定为父级的维度值
     * 2.是否被禁用
     */
    public static Optional<String> validateAvaiable(ComAssistTable table, VchEntryWrapper vchEntryWrapper) {
        Optional<String> resultBuf;
        for (CommonAssist commonAssist : table.getCommonAssists()) {
            // The assignment inside the condition keeps the result, so the loop returns at the
            // first dimension that fails and skips the rest.
            if ((resultBuf = singleValidateAvaiable(commonAssist, vchEntryWrapper.getLong(GLField.id_(commonAssist.key)))).isPresent()) {
                return resultBuf;
            }
        }
        return Optional.empty();
    }

    /**
     * 校验公共维度值的可用性
     * 1.平衡校验，则需要判断不能选择被设定为父级的维度值
     * 2.是否被禁用
     */
    public static Optional<String> validateAvaiable(ComAssistTable table, VoucherRowWrapper vchRowWrapper) {
        Optional<String> resultBuf;
        for (CommonAssist commonAssist : table.getCommonAssists()) {
            if ((resultBuf = singleValidateAvaiable(commonAssist, vchRowWrapper.getRow().getLong(commonAssist.key))).isPresent()) {
                return resultBuf;
            }
        }
        return Optional.empty();
    }

    private static Optional<String> singleValidateAvaiable(CommonAssist commonAssist, Long pkId) {
        // 平衡校验，判定是否被选中服值是父级值
        if (commonAssist.isBalanced && getParentDataSet(commonAssist).contains(pkId)) {
            return Optional.of(String.format(
                    ResManager.loadKDString("公共维度值%s为非明细", "ComAssistValidateService_0", GLApp.instance.oppluginModule()),
                    commonAssist.name));
        }
        if (getDisabledDataSet(commonAssist).contains(pkId)) {
            return Optional.of(String.format(
                    ResManager.loadKDString("公共维度值%s已被禁用", "ComAssistValidateService_1", GLApp.instance.oppluginModule()),
                    commonAssist.name));
        }
        return Optional.empty();
    }



    private static Set<Long> getParentDataSet(CommonAssist commonAssist) {
        QFBuilder qfBuilder = new QFBuilder();
        switch (commonAssist.valueSource) {
            case "bos_org":
            case "bos_adminorg": {
                // Organisations use tree type 15 and administrative orgs 01, and the cache key
                // joins bos_org with that code; for example, bos_adminorg gives bos_org-01.
                String orgFuncId = "bos_org".equals(commonAssist.valueSource) ? "15" : "01";
                String parentDataCacheKey = String.join("-", "bos_org", orgFuncId);
                qfBuilder.add("view.treetype", "=", orgFuncId);
                qfBuilder.add(ISLEAF, "=", Boolean.FALSE);
                // Returns the org.id values of org structure rows that are non-leaf in that tree
                // view.
                return assistDataGetter.getParentDataSet(parentDataCacheKey, qfBuilder, "bos_org_structure", "org.id");
            }
            default:
                if (commonAssist.isAssistantSource()) {
                    // Assistant data is filtered by its group, and the group id also serves as the
                    // cache key.
                    qfBuilder.add("group", "=", commonAssist.assistType).add(ISLEAF, "=", Boolean.FALSE);
                    return assistDataGetter.getParentDataSet(commonAssist.assistType.toString(), qfBuilder, "bos_assistantdata_detail", "id");
                } else if (getAllEntityPropKeys(commonAssist.valueSource).contains(ISLEAF)) {
                    qfBuilder.add(ISLEAF, "=", Boolean.FALSE);
                    return assistDataGetter.getParentDataSet(commonAssist.valueSource, qfBuilder, commonAssist.valueSource, "id");
                }
        }
        return Collections.emptySet();
    }

    private static Set<Long> getDisabledDataSet(CommonAssist commonAssist) {
        QFBuilder qfBuilder = new QFBuilder();
        switch (commonAssist.valueSource) {
            case "bos_org":
                // Organisations count as disabled when enable is false, while administrative orgs
                // use the structure's isfreeze flag instead.
                return assistDataGetter.getDisableDataSet("bos_org", new QFBuilder(ENABLE, "=", Boolean.FALSE), "bos_org", "id");
            case "bos_adminorg":
                return assistDataGetter.getDisableDataSet("bos_org_structure",
                        new QFBuilder("isfreeze", "=", Boolean.TRUE),
                        "bos_org_structure", "org.id");
            default:
                if (commonAssist.isAssistantSource()) {
                    qfBuilder.add("group", "=", commonAssist.assistType).add(ENABLE, "=", Boolean.FALSE);
                    return assistDataGetter.getDisableDataSet(
                            commonAssist.assistType.toString(), qfBuilder,
                            "bos_assistantdata_detail", "id");
                } else if (getAllEntityPropKeys(commonAssist.valueSource).contains(ENABLE)) {
                    return assistDataGetter.getDisableDataSet(commonAssist.valueSource,
                            new QFBuilder(ENABLE, "=", Boolean.FALSE),
                            commonAssist.valueSource, "id");
                }
        }
        return Collections.emptySet();
    }

    private static Set<String> getAllEntityPropKeys(String entityId){
        // Field names of the entity's metadata are held in ThreadCache under a key built from the
        // entity id, so repeated checks on one thread skip the metadata lookup.
        return ThreadCache.get("allEntityPropKeys#" + entityId, () -> EntityMetadataCache.getDataEntityType(entityId).getAllFields().keySet());
    }
}
