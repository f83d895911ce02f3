/*
 * Contract for producing a tax report's rows of amounts from a report parameter.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.gl.util.TaxReportParam;

public interface ITaxReportDataHandler {
    List<List<BigDecimal>> handle(TaxReportParam param);
}
