/*
 * Filter plugin for a report that checks queries and keeps the flex dimension rows in step with
 * the chosen accounts. verifyQuery rejects a query that has no filter or no account. The first
 * time a query passes while the form was opened with an "acccurrent" parameter, it adds a common
 * filter on that ID and records the ID in the page cache so the filter is added only once.
 * Changing the account selection rebuilds the dimension rows from the enabled check items of every
 * chosen account.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLRptRecilogPlugin extends AssistRptFilterPlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		if (null == queryParam || null == queryParam.getFilter()) {
			return false;
		} else {
			FilterInfo filterInfo = queryParam.getFilter();
			if (null == filterInfo.getDynamicObjectCollection("account") || filterInfo.getDynamicObjectCollection("account").isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择科目", "GLRptRecilogPlugin_0", "fi-gl-formplugin", new Object[0]));
				return false;
			} else {
				Object acccurrentId = this.getView().getFormShowParameter().getCustomParam("acccurrent");
				// The page-cache entry makes this a one-time step per page; later queries skip it.
				if ((getPageCache().get("acccurrent") == null) && (acccurrentId != null)) {
					getPageCache().put("acccurrent", String.valueOf(acccurrentId));
					// Matches rows whose buyerentry or writeoffentry equals the given ID.
					queryParam.getFilter().getCommFilter().put("acccurrent", new QFilter("buyerentry", QCP.equals, acccurrentId).or(new QFilter("writeoffentry", QCP.equals, acccurrentId)));
				}
			}
			// Runs for every query that passes the checks above.
			this.beforeQuerySetParam(queryParam);
			return true;
		}
	}
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object value = changeData.getNewValue();

        // A cleared value leaves the current dimension rows as they are.
        if (value == null) {
            return;
        }
        switch(propertyName) {
            case "account":
                DynamicObjectCollection accCols = (DynamicObjectCollection) value;
                // An empty account selection also leaves the rows unchanged.
                if (accCols.size() == 0) {
                    return;
                }
                setFlexField(accCols);
                break;
            default: break;
        }


    }
    @Override
    protected void setFlexField(DynamicObjectCollection accounts) {
        List<Set<Long>> assList = new ArrayList<>();
        for (DynamicObject account : accounts) {
            long id = account.getLong("fbasedataid_id");
            Set<Long> assistIds = getAssistByAcc(id);
            assList.add(assistIds);
        }
        // The per-account sets are combined by the inherited getUnion, and the result becomes the
        // entry rows.
        Set<Long> assCom = getUnion(assList);
        setEntryEntity(assCom);

    }
    @Override
    protected Set<Long> getAssistByAcc(long accId){
        // LinkedHashSet keeps query order and drops an assist item that is listed twice.
        Set<Long> result = new LinkedHashSet<>(8);
        QFilter accFilter = new QFilter("id", QCP.equals, accId);
        // Returns one row per check-item entry of the account in bd_accountview.
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter[]{accFilter});
        for (DynamicObject col: cols){
            // Check items whose enaccheck flag is false are left out.
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }
}
