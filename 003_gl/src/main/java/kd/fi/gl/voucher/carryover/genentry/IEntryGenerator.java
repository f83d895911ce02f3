/*
 * A generator is configured with build from a parameter map, and then generateEntry adds entries
 * to a voucher.
 */
package kd.fi.gl.voucher.carryover.genentry;

import java.util.Map;

import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.common.VoucherInfo;

public interface IEntryGenerator {

    void generateEntry(VoucherInfo voucherInfo);

    IEntryGenerator build(Map<String, Object> paramMap);

    IRateCalculator getRateCalculator();

}
