/*
 * Cross-layout general-ledger report plugin. A hyperlink on the account number or the currency
 * opens the sub-ledger report, filtered to that row. processRowData then reshapes each row's
 * amounts using each account's debit or credit direction, for local currency, foreign currency and
 * quantity columns when they exist.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;

/**
 * <p>
 * 总账（交叉报表）
 * </p>
 */
public class GeneralLedgerFormRpt extends GLRptTemplatePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList control = (ReportList) this.getControl("reportlistap");
		control.addHyperClickListener(evt->{
			// The row is taken from the report list's current row index, so the link acts on the
			// focused row.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
			if (Objects.nonNull(rowData)){
				String name = evt.getFieldName();
				// An account-number link passes the account and organization; a currency-name link
				// also passes the row's currency.
				if ("accountnumber".equals(name)){
					Long accId = rowData.getLong("acct_id");
					// The organization comes from the query filter, not from the row.
					Long orgId = this.getQueryParam().getFilter().getLong("org");
					new NavToSubLedgerRpt.SLBuilder(this.getQueryParam(), this.getView()).accountId(accId).orgId(orgId)
							.build().apply();
				}else if ("currencyname".equals(name)){
					Long accId = rowData.getLong("acct_id");
					Long curId = rowData.getLong("currencyid_id");
					Long orgId = this.getQueryParam().getFilter().getLong("org");
					new NavToSubLedgerRpt.SLBuilder(this.getQueryParam(), this.getView()).accountId(accId)
							.currencyId(curId).orgId(orgId).build().apply();
				}
			}
		});
    }

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// The default organization comes from the inherited getParentOrg and is passed, together
		// with the filter's account table, to the direction display.
		Long defaultOrg = getParentOrg();
		List<String> amountTypes = getAmountType(rowData.getDynamicObjectType().getProperties());
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg, queryParam.getFilter().getLong("accounttable"));
		// Debit and credit are shown in one merged column instead of two.
		param.setMergeDebitAndCreditCol(Boolean.TRUE);
		param.setAmountTypes(amountTypes);
		// Registers the "end" balance together with its "direction" field.
		param.addBalAndDCField("end", "direction");
		ReportUtils.showRowDataByActDC(param, rowData);
	}

	private List<String> getAmountType(DataEntityPropertyCollection props) {
		// "local" is always included; "for" and "qty" are added only if the row type has "endfor"
		// or "endqty". For example, a type with "endfor" but no "endqty" gives [local, for].
		List<String> amountTypes = new ArrayList<String>();
		amountTypes.add("local");
		if (props.containsKey("endfor")) {
			amountTypes.add("for");
		}
		if (props.containsKey("endqty")) {
			amountTypes.add("qty");
		}
		return amountTypes;
	}

}
