/*
 * Holds the vouchers built from each source scheme record, together with the result of saving
 * them, and turns the pair into voucher-relation records. getVoucherRelationDyns pairs every
 * source key with every successfully saved voucher id, so the output size is the number of sources
 * times the number of saved ids. Each relation takes its period from the first VoucherInfo listed
 * for its source.
 */
package kd.fi.gl.finalprocess.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * 上游单据生成的凭证结果数据
 */
public class GenerateVoucherReslutInfo {

    private static final String ENTITY_VOUCHERRELATION = "gl_voucherrelation";

    /**
     * 上游单据数据(转储数据) -> 凭证对象
     * 这里logic的上游单据数据作为key, 对应的最终生成凭证对象集合作为value
     */
    private Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos;

    /**
     * 凭证保存(保存后带有凭证id主键集合)
     */
    private OperationResult voucherSaveResult;

    public Map<DynamicObject, List<VoucherInfo>> getScheme2voucherInfos() {
        return scheme2voucherInfos;
    }

    public GenerateVoucherReslutInfo(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos, OperationResult voucherSaveResult) {
        this.scheme2voucherInfos = scheme2voucherInfos;
        this.voucherSaveResult = voucherSaveResult;
    }

    public void setScheme2voucherInfos(Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos) {
        this.scheme2voucherInfos = scheme2voucherInfos;
    }

    public OperationResult getVoucherSaveResult() {
        return voucherSaveResult;
    }

    public void setVoucherSaveResult(OperationResult voucherSaveResult) {
        this.voucherSaveResult = voucherSaveResult;
    }

    /**
     * 根据源数据与生成的凭证关系,及凭证保存结果, 各组装对应的凭证关联数据
     *
     * @return
     */
    public List<DynamicObject> getVoucherRelationDyns() {

        // 入参数据校验
        if (scheme2voucherInfos == null ||
                scheme2voucherInfos.isEmpty() ||
                voucherSaveResult == null ||
                voucherSaveResult.getSuccessPkIds().size() == 0) {

            // Returns null, not an empty list, when there are no sources, no save result or no
            // saved voucher ids, so callers must check for null.
            return null;
        }
        List<Object> successPkIds = voucherSaveResult.getSuccessPkIds();
        // The capacity is the exact result size: for 2 sources and 3 saved ids, 6 relations are
        // created.
        int size = successPkIds.size() * scheme2voucherInfos.size();
        List<DynamicObject> relations = new ArrayList<DynamicObject>(size);

        // 每个源数据与每张保存成功的凭证建立关联
        for (Map.Entry<DynamicObject, List<VoucherInfo>> scheme2voucherInfosEntry : scheme2voucherInfos.entrySet()) {

            // The list for each source must be non-empty, since get(0) throws
            // IndexOutOfBoundsException otherwise; only this first entry supplies the period.
            VoucherInfo info = scheme2voucherInfosEntry.getValue().get(0);

            for (Object successPkId : successPkIds) {
                DynamicObject voucherrelation = BusinessDataServiceHelper.newDynamicObject(ENTITY_VOUCHERRELATION);
                voucherrelation.set("targentity", successPkId);
                DynamicObject schemeDyn = scheme2voucherInfosEntry.getKey();
                voucherrelation.set("srcentity", schemeDyn.getPkValue());
                // The relation type is looked up from the source record's entity type name; when
                // no enum value matches, the type field is left unset.
                VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(schemeDyn.getDataEntityType().getName());
                if (type != null) {
                    voucherrelation.set("type", type.getValue());
                }
                voucherrelation.set("iseffective", "1");
                voucherrelation.set("period", info.getPeriod());

                relations.add(voucherrelation);
            }
        }
        return relations;
    }
}
