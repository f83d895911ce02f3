/*
 * Checks reciprocal report queries and lists the assist items each account has switched on.
 */
package kd.fi.gl.report;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReciprocalRptFilterPlugin extends AssistRptFilterPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        if(queryParam == null || queryParam.getFilter() == null)
            return false;

        // Reached only when both the parameters and their filter exist; a missing one fails
        // verification without the parameters being touched.
        beforeQuerySetParam(queryParam);
        return true;
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        //获取会计科目启用的核算项目
        Set<Long> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter[]{accFilter});

        // Each row is one check-item entry of the account. Only entries with enaccheck set are
        // kept, in query order with repeats dropped, and an unknown account gives an empty set.
        for (DynamicObject col : cols) {
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }
}
