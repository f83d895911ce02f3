/*
 * Carries a map from voucher id to bill number inside a distributed-transaction parameter, stored
 * through the inherited put under the fixed key vchID2BillNo.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.Map;

import kd.bos.kdtx.common.CommonParam;

/**
 * 分布式事务服务参数：凭证id与凭证号
 */
public class VoucherIdsParam extends CommonParam {

    private static final long serialVersionUID = 1L;

    private static final String VCH_ID_2_BILLNO = "vchID2BillNo";

    public void setVchID2BillNo(Map<Long, String> vchID2BillNo) {
        put(VCH_ID_2_BILLNO, vchID2BillNo);
    }
}
