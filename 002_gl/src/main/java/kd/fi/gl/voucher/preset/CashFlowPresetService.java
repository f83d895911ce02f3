/*
 * Runs cash flow presetting for a batch. It loads the vouchers, lets CashFlowItemHelper assign
 * items and compute the entries, and records each voucher's resulting item ids. It then saves all
 * the vouchers and hands the ids, orgs and item sets to the voucher cash flow index service. The
 * item sets from the parameter are used only for vouchers this method did not load.
 */
package kd.fi.gl.voucher.preset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

/**
 * 凭证保存后按预置规则自动指定现金流量项目，重算指定状态并保存，再刷新凭证现金流量索引
 */
public class CashFlowPresetService {

    public static void batchPreset(VoucherPresetParm param) {
        // An empty id set returns before any load, save or index update.
        if (param.getVoucherIds().isEmpty()) {
            return;
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(param.getVoucherIds().toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
        // Copies the caller's map so the loaded vouchers' sets can be replaced without changing
        // the parameter; an id that did not load keeps the set it was given.
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(param.getVoucher2Cashflow());
        for (DynamicObject voucher : vouchers) {
            CashFlowItemHelper.designCF(voucher);
            // calculateEntry is given the isLocalSetThread result for the voucher's org and booked
            // date, and it runs after designCF on the same voucher.
            CashFlowItemHelper.calculateEntry(voucher, CashflowLocalSetUtil.isLocalSetThread(voucher.getLong("org_id"), voucher.getDate("bookeddate")));
            Set<Long> cfIds = new HashSet<>();
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                cfIds.add(entry.getLong("maincfitem_id"));
                cfIds.add(entry.getLong("suppcfitem_id"));
            }
            // Removes 0 once, after both item ids of every entry have been added; for example,
            // entries (3, 0) and (0, 0) give {3}.
            cfIds.remove(0L);
            voucher2Cashflow.put(voucher.getLong("id"), cfIds);
        }
        // Saves before the index update, so an exception from the save stops the index update as
        // well.
        SaveServiceHelper.save(vouchers);
        TempVoucherCFService.updateOrInsert(param.getVoucherIds(), param.getvId2orgId(), voucher2Cashflow);
    }
}
