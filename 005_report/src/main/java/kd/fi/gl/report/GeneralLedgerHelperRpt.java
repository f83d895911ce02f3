package kd.fi.gl.report;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Columns of the general ledger report: foreign amounts show only when foreign currencies are
 * queried, quantities and measure units only when quantities are shown, the currency only with
 * all currencies; amounts take their currency from the local or the row's currency.
 */
public class GeneralLedgerHelperRpt {

	public static void addColumns(List<AbstractReportColumn> columns, QueryParamRpt qParam) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				addColumns(((ReportColumnGroup) column).getChildren(), qParam);
			} else if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey() == null ? "" : col.getFieldKey();
				if (key.endsWith("for")) {
					col.setHide(!qParam.isQueryCurrency());
					col.setCurrencyField("currencyid");
				} else if (key.endsWith("local")) {
					col.setCurrencyField("currencylocalid");
				} else if (key.endsWith("qty") || key.startsWith("measureunit")) {
					col.setHide(!qParam.isShowQty());
				} else if ("currencyname".equals(key) || "currencyid".equals(key)) {
					col.setHide(!qParam.isShowCurrency());
				} else if ("number".equals(key)) {
					col.setHyperlink(true);
				}
			}
		}
	}
}
