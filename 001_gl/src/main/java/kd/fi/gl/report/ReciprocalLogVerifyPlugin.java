/*
 * Validates the reciprocal log report filter before a query runs. The checks run in a fixed order,
 * and the first one that fails shows a tip and returns false. When no start period is set, it
 * first makes sure reciprocal initialization has ended for the selected org and booktype. If it
 * has and nothing is cached yet, it fills both periods from the smallest ended-initialization
 * period and caches that id under the "org+booktype+init" key. The current query is still refused
 * in that case.
 */
package kd.fi.gl.report;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/**
 * 往来核销日志查询的校验
 */
public class ReciprocalLogVerifyPlugin extends GLRptTemplatePlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();

		// Org is checked first, so the later checks can assume at least one org is selected.
		if (getFilterOrg(filterInfo).size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "ReciprocalLogVerifyPlugin_0", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getBoolean("issupvir") && filterInfo.getLong("orgview") == 0L
				&& getFilterOrg(filterInfo).size() == 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "ReciprocalLogVerifyPlugin_1", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("booktype") == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择账簿类型", "ReciprocalLogVerifyPlugin_2", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("accounttable") == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择科目表", "ReciprocalLogVerifyPlugin_3", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("periodtype") == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择期间类型", "ReciprocalLogVerifyPlugin_4", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("startperiod") == 0L) {
			IFormView view = getView();
			IDataModel model = getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");
			//检验是否初始化往来参数
			if (org != null && booktype != null
					&& getPageCache().get(String.format("%s+%s+init", String.valueOf(org.getPkValue()),String.valueOf(booktype.getPkValue()))) == null) {
				long mpid = getMinInitPeriod(org, booktype);
				if (mpid == 0L) {
					view.showTipNotification(
							ResManager.loadKDString("请结束往来初始化，再来查询往来核销日志", "ReciprocalLogVerifyPlugin_5", "fi-gl-formplugin", new Object[0]));
					return false;
				}
				// The periods are filled in for the next attempt, but control still falls through
				// to the "select start period" tip and returns false.
				model.setValue("startperiod", mpid);
				model.setValue("endperiod", mpid);
				getPageCache().put(String.format("%s+%s+init", String.valueOf(org.getPkValue()),String.valueOf(booktype.getPkValue())),
						String.valueOf(mpid));
			}
			view.showTipNotification(ResManager.loadKDString("请选择开始期间", "ReciprocalLogVerifyPlugin_6", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("endperiod") == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择结束期间", "ReciprocalLogVerifyPlugin_7", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getLong("startperiod") > filterInfo.getLong("endperiod")) {
			getView().showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间", "ReciprocalLogVerifyPlugin_8", "fi-gl-formplugin", new Object[0]));
			return false;
		} else if (filterInfo.getString("currency") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择币别", "ReciprocalLogVerifyPlugin_9", "fi-gl-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	/**
	 * 返回最小的已结束初始化期间，没有则返回0
	 */
	private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
		// Returns 0 when org or booktype is null, or when min(fendinitperiod) is null because no
		// row has fisendinit = '1'. Otherwise it returns the smallest ended-initialization period
		// id.
		if (org != null && booktype != null) {
			String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s "
					+ "and fbooktypeid = %s and fisendinit='1'",org.getPkValue(),booktype.getPkValue());
			// try-with-resources closes the DataSet whether the method returns inside the block or
			// falls through.
			try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql);) {
				if (initState.hasNext()) {
					Row row = initState.next();
					if (row.get("mpid") == null) {
						return 0L;
					}
					long mpid = row.getLong("mpid");
					return mpid;
				}
			}
		}
		return 0;
	}

}
