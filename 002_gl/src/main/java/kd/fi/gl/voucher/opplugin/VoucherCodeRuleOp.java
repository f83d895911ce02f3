/*
 * Adapts the platform's code-rule numbering to vouchers. onAddValidators saves each voucher's
 * original billno and registers a first-priority validator. That validator stores the database
 * statuses in ThreadCache and then runs the parent's numbering through executeGenerate. Code rules
 * are always resolved by org priority. Duplicate checks go through VoucherUniqueBillNo, which
 * collects the IDs of vouchers whose numbers repeat, and generateNumber publishes that set to
 * ThreadCache as "voucherLoopRepeatIds". If the operation does not fully succeed,
 * onReturnOperation restores the original billno on each voucher whose primary key is not among
 * the successes.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.business.plugin.CodeRuleOp;
import kd.bos.business.plugin.UniqueBillno;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherCodeRuleOp extends CodeRuleOp {
    private static final Log extLogger = ExtLogFactory.getLog(VoucherCodeRuleOp.class, "VoucherCodeRuleOp:");
    /**
     * Filled lazily from ThreadCache by getVoucherStatusMap and keyed by voucher ID.
     */
    private Map<Long, String> voucherStatusMap;

    /**
     * 凭证与其原始编号的对应关系，在 onAddValidators 中保存
     */
    private Map<DynamicObject, String> voucherDynOriNumberMap;

    /**
     * Swaps in the voucher-specific unique-number checker and a code-rule service whose lookup
     * function routes to this instance's getCodeRuleInfo.
     */
    public VoucherCodeRuleOp() {
        this.uniqueBillno = new VoucherUniqueBillNo();
        this.codeRuleService = new CodeRuleServiceImp() {
            public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
                return VoucherCodeRuleOp.this::getCodeRuleInfo;
            }
        };
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The snapshot is taken before numbering changes billno. With no entities, the map stays
        // null, and generateNumber then signs resources itself.
        if (ArrayUtils.isNotEmpty(e.getDataEntities())) {
            voucherDynOriNumberMap =
                    Arrays.stream(e.getDataEntities()).collect(Collectors.toMap(v -> v, v -> v.getString("billno")));
        }
        // super.onAddValidators is not called here. The parent's logic runs later through
        // executeGenerate, from inside the registered validator.
        e.addValidator(new CodeRuleOpValidator(this));
    }

    public void executeGenerate(DynamicObject[] voucherDynArray) {
        // The args carry a fresh validator list that is never read afterwards. Only the parent's
        // effects on the passed vouchers remain.
        super.onAddValidators(new AddValidatorsEventArgs(voucherDynArray, new ArrayList<>(1)));
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // 操作未全部成功时，还原未成功凭证的原始编号
        if (voucherDynOriNumberMap != null && !e.getOperationResult().isSuccess()) {
            // Matching uses List.contains on primary-key values, so a voucher stays restored
            // unless its key equals a reported success ID.
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            voucherDynOriNumberMap.forEach((voucherDyn, oriNumber) -> {
                if (!successPkIds.contains(voucherDyn.getPkValue())) {
                    voucherDyn.set("billno", oriNumber);
                }
            });
        }
    }

    /**
     * Ignores everything on the voucher except org.id.
     */
    protected CodeRuleInfo getCodeRuleInfo(DynamicObject dynamicObject) {
        return VoucherNumberUtils.getCodeRuleInfoWithPriority(dynamicObject.getLong("org.id"));
    }

    /**
     * 按组织优先级获取编码规则
     */
    protected CodeRuleInfo checkCodeRule(String entityNum, List<CodeRuleInfo> codeRuleList,
                                         DynamicObject dynamicObject) {
        // The entity number and the candidate rule list are ignored, so the rule always follows
        // the voucher's org through VoucherNumberUtils.
        return VoucherNumberUtils.getCodeRuleInfoWithPriority(dynamicObject.getLong("org.id"));
    }


    /**
     * 判断是否重编码
     *
     * @param voucherDyn        单据数据包
     * @param billEntityType    代码生成的业务实体的元数据类型
     * @param codeRuleInfo      单据实体关联的编码规则
     */
    @Override
    protected boolean validateRebuildNumberAtUpdate(DynamicObject voucherDyn, BillEntityType billEntityType,
                                                    CodeRuleInfo codeRuleInfo) {
        extLogger.info("validateRebuildNumberAtUpdate is called.");
        // A voucher whose database status is "A" under a rule flagged only-for-submit is always
        // renumbered. The status map must already be in ThreadCache, which the validator ensures.
        if ("A".equals(getVoucherStatusMap().get(voucherDyn.getLong("id"))) && VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
            return true;
        }
        // A blank number is always regenerated before the parent's own decision is consulted.
        if (StringUtils.isBlank(voucherDyn.getString("billno"))) {
            extLogger.warn("Blank number, regenerate=true, voucherId = {}", voucherDyn.getPkValue());
            return true;
        }
        return super.validateRebuildNumberAtUpdate(voucherDyn, billEntityType, codeRuleInfo);
    }

    /**
     * 是否开启仅编码模式，始终开启
     */
    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo,
                                                 DynamicObject dynamicObject){
        extLogger.info("isOpenForOnlyNumber is called.");
        return true;
    }

    protected boolean validateUniqueNumber(List<DynamicObject> generateNumberDy) {
        extLogger.info("validateUniqueNumber is called.");
        // Always passes; repeat detection is done by VoucherUniqueBillNo instead.
        return true;
    }

    protected QFilter[] getQFilterExistsUniqueBillNo(String billNoFldKey,
                                                     LinkedHashMap<String, DynamicObject> voucherDynMap) {
        extLogger.info("getQFilterExistsUniqueBillNo is called.");
        return null;
    }

    /**
     * Recording the voucher ID here tells the checker which voucher the following existence query
     * belongs to. The filter matches the voucher's grouping fields from the enhanced sort items,
     * plus the same billno, among statuses B, C and D.
     */
    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject voucherDyn) {
        extLogger.info("getQFilterExistUniqueBillNo is called.");
        ((VoucherUniqueBillNo) this.uniqueBillno).currentCheckVoucherId = voucherDyn.getLong("id");
        Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(getCodeRuleInfo(voucherDyn));
        JSONObject groupByInfos = VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems);
        QFBuilder qfBuilder = VoucherNumberUtils.transJsonToQFBuilder(groupByInfos);
        qfBuilder.add("billno", "=", number);
        qfBuilder.add("billstatus", "in", new Object[]{"B", "C", "D"});
        return qfBuilder.toArray();
    }

    @Override
    public void generateNumber(DynamicObject[] dynamicObjects) {
        extLogger.info("generateNumber is called");
        // When onAddValidators saw no entities, resources are signed here before numbering.
        if (voucherDynOriNumberMap == null) {
            super.signResourceFromList();
        }
        super.generateNumber(dynamicObjects);

        VoucherUniqueBillNo voucherUniqueBillNo = (VoucherUniqueBillNo) uniqueBillno;
        // checkReatedInDB records a voucher only when the next voucher's check begins, so the
        // final voucher's last result is recorded here.
        if (voucherUniqueBillNo.isLastVoucherRepeat) {
            voucherUniqueBillNo.repeatVoucherIds.add(voucherUniqueBillNo.lastCheckVoucherId);
        }
        // The batch check's repeats are merged as well, so one set holds the results of both
        // checking paths.
        if (CollectionUtils.isNotEmpty(voucherUniqueBillNo.lastBatchRepeatVoucherIds)) {
            voucherUniqueBillNo.repeatVoucherIds.addAll(voucherUniqueBillNo.lastBatchRepeatVoucherIds);
        }
        // The set is shared through ThreadCache under "voucherLoopRepeatIds".
        ThreadCache.put("voucherLoopRepeatIds", ((VoucherUniqueBillNo) uniqueBillno).repeatVoucherIds);
    }

    protected boolean validateOperateKey() {
        extLogger.info("validateOperateKey is called");
        return true;
    }

    private Map<Long, String> getVoucherStatusMap() {
        // Read lazily, because the validator only puts the map into ThreadCache while it runs,
        // after onAddValidators has finished.
        if (voucherStatusMap == null) {
            // 不能放到 onAddValidators 中调用
            voucherStatusMap = (Map<Long, String>) ThreadCache.get("voucherStatusMap");
        }
        return voucherStatusMap;
    }

    /**
     * Keeps state across calls: the voucher under check, the previous voucher and its last result,
     * and the accumulated repeat IDs.
     */
    private static class VoucherUniqueBillNo extends UniqueBillno {
        private Set<Long> repeatVoucherIds = new HashSet<>(16);
        private long currentCheckVoucherId = -1;
        private long lastCheckVoucherId = -1;
        private boolean isLastVoucherRepeat = true;
        private Set<Long> lastBatchRepeatVoucherIds;

        public Map<String, DynamicObject> checkRepeatDateInDB(String entityNum, String billNoKey,
                                                              Map<String, DynamicObject> voucherNoDynMap, QFilter[] qFilters) {
            extLogger.info("checkRepeatDateInDB is called.");
            // Batch path. It returns billno → voucher for the vouchers VoucherNumberUtils reports
            // as repeated, and remembers their IDs for generateNumber.
            Set<Long> repeatVoucherIds = VoucherNumberUtils.checkRepeatNos(voucherNoDynMap.values());
            lastBatchRepeatVoucherIds = repeatVoucherIds;
            return voucherNoDynMap.values().stream().filter(v -> repeatVoucherIds.contains(v.getLong("id")))
                    .collect(Collectors.toMap(v -> v.getString("billno"), v -> v));
        }

        /**
         * Only the final check for each voucher counts. For example, voucher 5 tried with one
         * number that exists and then with one that does not is not recorded when voucher 6
         * starts, because isLastVoucherRepeat is false by then.
         */
        public boolean checkReatedInDB(String entityNum, QFilter[] qFilters) {
            extLogger.info("checkReatedInDB is called.");
            // 切换到新凭证时，处理上一张凭证的检查结果
            if (lastCheckVoucherId != -1 && lastCheckVoucherId != currentCheckVoucherId) {
                // 上一张凭证的编号重复，记录下来
                if (isLastVoucherRepeat) {
                    repeatVoucherIds.add(lastCheckVoucherId);
                }
            }
            // Runs the existence query built by getQFilterExistUniqueBillNo for the current
            // voucher and number.
            boolean result = VoucherQueryUtils.exists(qFilters);
            // Saved after the query, so the next call can tell whether it concerns a new voucher.
            lastCheckVoucherId = currentCheckVoucherId;
            isLastVoucherRepeat = result;
            return result;
        }
    }

    private static class CodeRuleOpValidator extends AbstractValidator {
        private final VoucherCodeRuleOp codeRuleOp;

        public CodeRuleOpValidator(VoucherCodeRuleOp codeRuleOp) {
            this.codeRuleOp = codeRuleOp;
        }

        public void validate() {
            // The statuses must be stored before numbering starts, because
            // validateRebuildNumberAtUpdate reads them through getVoucherStatusMap.
            ThreadCache.put("voucherStatusMap", VoucherUtils.getStatusFromDB(dataEntities));
            DynamicObject[] voucherDynArray = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .toArray(DynamicObject[]::new);
            codeRuleOp.executeGenerate(voucherDynArray);
        }

        public ValidatePriority getValidatePriority() {
            // Together with getSeq returning Integer.MIN_VALUE, this gives the validator the First
            // priority and the smallest possible sequence value.
            return ValidatePriority.First;
        }

        public int getSeq() {
            return Integer.MIN_VALUE;
        }
    }

}
