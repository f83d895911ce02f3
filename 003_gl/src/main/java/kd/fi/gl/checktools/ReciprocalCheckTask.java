/*
 * Runs every reciprocal-account data check and reports which kinds of check found problem rows.
 * Each constant of ReciprocalDataRepairEnum supplies a service, and that service's
 * queryCheckDataSet result must be empty for the check to pass. The names of the failing kinds are
 * joined into one saved failure message, and the method returns false.
 */
package kd.fi.gl.checktools;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

public class ReciprocalCheckTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        if(FIDataCheckUtil.isStop()) {
            return false;
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        // The same filter, with 0 for org, booktype and accounttable, is shared by every check
        // service in the loop.
        filter.addFilterItem("org", 0);
        filter.addFilterItem("booktype", 0);
        filter.addFilterItem("accounttable", 0);
        queryParam.setFilter(filter);
        boolean isPass = true;
        StringBuilder sb = new StringBuilder();
        for(ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()){
            IDataCheckAndRepairService checkAndRepairService = repairEnum.getRepairObj();
            DataSet dataSet = checkAndRepairService.queryCheckDataSet(queryParam);
            if (!dataSet.isEmpty()) {
                isPass = false;
                // Each failing kind appends its class name and a trailing comma, so two failures
                // give text like "A,B," in the message.
                sb.append(repairEnum.getClassName()).append(",");
            }
        }
        if(!isPass){
            FIDataCheckUtil.saveResult("reciprocalcheck", "gl", false, String.format(ResManager.loadKDString("往来账出现问题，问题类型有:%s", "ReciprocalCheckTask_0", "fi-gl-common"), sb.toString()), "kd.fi.gl.checktools.ReciprocalCheckTask");
        }
        return isPass;
    }
}
