/*
 * Supplies the report's column layout. A frozen org column of basedata type, bound to the bos_org
 * entity, comes first, then the assist columns built from assTypenameList, then the columns passed
 * in, in their given order.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;

public class AuxSubLedgerHelper extends ReportHelper {

	private List<Tuple<String, String>> assTypenameList;

	/**
	 * Localised caption loaded from the fi-gl-report resources under key AuxSubLedgerHelper_0.
	 */
	private static LocaleString getASS_NUMBER(){
		return new LocaleString(ResManager.loadKDString("项目编码", "AuxSubLedgerHelper_0", "fi-gl-report",
				new Object[0]));
	}

	private static LocaleString getOrg_NUMBER(){
		return new LocaleString(ResManager.loadKDString("核算组织", "AuxSubLedgerHelper_1", "fi-gl-report",
				new Object[0]));
	}

	public AuxSubLedgerHelper(MulOrgQPRpt param, List<Tuple<String, String>> assTypenameList) {
		super(param);
		this.assTypenameList = assTypenameList;
	}

	@Override
	public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
		// A new list is returned; the caller's list is only appended to it, not changed.
		List<AbstractReportColumn> list = new ArrayList<>();
		ReportColumn column = createColumn(getOrg_NUMBER(), "org", "basedata");
		column.setEntityId("bos_org");
		column.setFreeze(true);
		list.add(column);

		list.addAll(ReportHelper.buildAssColumn(assTypenameList, null));
		list.addAll(columns);
		return list;
	}
}
