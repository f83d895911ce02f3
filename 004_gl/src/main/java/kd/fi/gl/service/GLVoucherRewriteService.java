package kd.fi.gl.service;

import java.util.Map;

/**
 * The GLVoucherRewriteService service the general ledger offers to other applications (implemented by GLVoucherRewriteStatusImpl).
 */
public interface GLVoucherRewriteService {

    void rewriteStatusForVoucher(Map<String, Object> data);
}
