/*
 * Compares stored voucher counts with live counts for the current period of each account book. For
 * every VoucherCount group that VoucherCountHelper returns, it rebuilds the group's filters and
 * queries the real voucher and entry counts. The whole task fails at the first group that differs
 * by more than 100 in either number, and it saves one result naming that group.
 */
package kd.fi.gl.checktools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.voucher.count.VoucherCount;
import kd.fi.gl.voucher.count.VoucherCountHelper;

/**
 计数凭证数据业务巡检
 */
public class CheckVoucherCountTask implements FIDataCheckTask {
    @Override
    public boolean execute() {
        // 取所有账簿
        DynamicObjectCollection collection = QueryServiceHelper.query("gl_accountbook", "org,bookstype,curperiod",null);
        for(DynamicObject dyn:collection){
            long org = dyn.getLong("org");
            long booktype = dyn.getLong("bookstype");
            long period = dyn.getLong("curperiod");

            // 各VoucherCount下的凭证数量
            Map<VoucherCount, Tuple<Integer, Integer>> voucherCountTupleMap = VoucherCountHelper.queryVoucherForCount(org, booktype, period);

            for(Map.Entry<VoucherCount,Tuple<Integer,Integer>> entry:voucherCountTupleMap.entrySet()){
                // 获取VoucherCount下的凭证数、分录数
                VoucherCount voucherCount = entry.getKey();
                Tuple<Integer, Integer> count = entry.getValue();

                // 取与凭证数、凭证分录数一致的凭证数量和凭证分录数量
                List<QFilter> qFilterList = new ArrayList<>(8);
                // The eight filters repeat the group's key fields, so the live count covers
                // exactly the vouchers that the group stands for.
                qFilterList.add(new QFilter("org", "=",voucherCount.getOrg()));
                qFilterList.add(new QFilter("booktype", "=",voucherCount.getBooktype()));
                qFilterList.add(new QFilter("period", "=",voucherCount.getPeriod()));
                qFilterList.add(new QFilter("bookeddate", "=",voucherCount.getBookedDate()));
                qFilterList.add(new QFilter("billstatus", "=",voucherCount.getBillSatus()));
                qFilterList.add(new QFilter("ischeck", "=",voucherCount.getIsCheck()));
                qFilterList.add(new QFilter("ispost", "=",voucherCount.getIsPost()));
                qFilterList.add(new QFilter("sourcetype", "=",voucherCount.getSourceType()));

                // 差异超过100则巡检报错
                if(Math.abs(count.item1 - VoucherCountHelper.queryVoucherCount(new ArrayList<>(qFilterList))) > 100 || Math.abs(count.item2 - VoucherCountHelper.queryEntryCount(qFilterList)) > 100){
                    FIDataCheckUtil.saveResult("checkVoucherCount", "gl", false, String.format(ResManager.loadKDString("出现数据问题：凭证计数不正确：%1$s", "CheckVoucherCountTask_0", "fi-gl-formplugin", new Object[0]),voucherCount.toString()), "kd.fi.gl.task.CheckVoucherCountTask");
                    // Returning here skips all remaining groups and books.
                    return false;
                }
            }
        }
        return true;
    }
}
