/*
 * Schedules asynchronous internal-transaction record updates for vouchers through an EC global
 * session. Both public entry points pass a list of voucher ids and an operator into
 * asyncIctRecordHandle(List, OperatorType). That method returns early unless either relation
 * record table holds a row. Otherwise it opens the "modify_voucher" session, tags it with the full
 * id list, and registers one IctVoucherModifyService call per slice of at most 1000 ids.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证内部交易记录相关处理
 *
 */
public class IctRecordUtil {
    private static final Log logger = LogFactory.getLog(IctRecordUtil.class);

    /**
     * Maps each entity's "id" to a string and schedules an UnAudit operation; a null or empty
     * array returns before any query runs.
     */
    public static void asyncIctRecordHandle(DynamicObject[] dataEntities) {
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        List<String> vchIds = Arrays.stream(dataEntities)
                .map(v -> v.getString("id"))
                .collect(Collectors.toList());
        asyncIctRecordHandle(vchIds, OperatorType.UnAudit);
    }

    /**
     * Schedules a PreCf operation for the given voucher ids, subject to the same enablement check.
     */
    public static void asyncIctRecordCfValue(List<String> vchIds) {
        asyncIctRecordHandle(vchIds, OperatorType.PreCf);
    }

    public static void asyncIctRecordHandle(List<String> vchIds, OperatorType operator) {
        // 内部交易未启用则不处理
        DynamicObject dynAcctObj = QueryServiceHelper.queryOne("ict_relacctrecord", "id", null);
        DynamicObject dynCfObj = QueryServiceHelper.queryOne("ict_relcfrecord", "id", null);
        if (Objects.isNull(dynAcctObj) && Objects.isNull(dynCfObj)) {
            logger.info("=IctRecordUtil 内部交易没启用");
            return;
        }
        try {
            ECGlobalSession.begin("modify_voucher", DBRoute.of("fi"), true);
            ECGlobalSession.setBusinessType("gl_voucher");
            ECGlobalSession.setBusinessInfo(vchIds);
            ECGlobalSession.setAsync(true);
            logger.info("=IctRecordUtil vchIds：{}", vchIds);
            // Example: 2500 ids become three registrations carrying 1000, 1000 and 500 ids as
            // "vchInfo", each with the operator name.
            Lists.partition(vchIds, 1000).forEach(v -> {
                CommonParam param = new CommonParam();
                param.put("operator", operator.name());
                param.put("vchInfo", v);
                ECGlobalSession.register("fi", "ict", "IctVoucherModifyService", param, "modify_voucher_ict_record");
            });
        } catch (Exception ex) {
            // A BeginDtxException whose code equals NEST_DTX_ERROR is ignored and the method
            // returns; any other exception is rethrown unchanged.
            if (!(ex instanceof BeginDtxException) ||
                    !DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) ex).getErrorCode().getCode())) {
                throw ex;
            }
        }
    }

    /**
     * The constant's name() is what reaches the service as "operator", so renaming a constant
     * changes the value sent.
     */
    enum OperatorType {
        UnAudit,
        PreCf
    }

}
