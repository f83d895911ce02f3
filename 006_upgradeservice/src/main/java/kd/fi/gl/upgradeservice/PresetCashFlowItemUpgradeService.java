/*
 * Fills the entry rows of preset cash flow items from their debit and credit account collections,
 * one row per account, then saves all loaded items in a single call. Items that already have entry
 * rows are left unchanged.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预设现金流量项目：将借方、贷方适用科目同步到分录
 */
public class PresetCashFlowItemUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                     String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        
        String selectFields = "debitacct, creditacct, entryentity.account, entryentity.assgrp, entryentity.dc";
        DynamicObject[] presetCFArray = null;
        // If loading gl_presetcashflowitem throws, the entity is treated as absent and the upgrade
        // reports success without changes.
        try {
        	presetCFArray = BusinessDataServiceHelper.load("gl_presetcashflowitem", selectFields, null);
		} catch (Exception e) {
			result.setSuccess(true);
            result.setLog("gl_presetcashflowitem doesn't exist, don't need update");
            return result;
		}          
        
        for (DynamicObject presetCF : presetCFArray) {
            DynamicObjectCollection entry = presetCF.getDynamicObjectCollection("entryentity");
            if(entry.size() > 0) {
                result.setLog(String.format("id:%s PresetCashFlowItem is not empty,do not need update", presetCF.getPkValue()));
            }else {
                // Debit accounts are added first with dc 1, then credit accounts with dc -1. An
                // account present in both collections gets two rows.
                DynamicObjectCollection debitAccts = presetCF.getDynamicObjectCollection("debitacct");
                for (DynamicObject debitAcct : debitAccts) {
                    DynamicObject row = entry.addNew();
                    row.set("account", debitAcct);
                    //借适用
                    row.set("dc", "1");
                }
                DynamicObjectCollection creditAccts = presetCF.getDynamicObjectCollection("creditacct");
                for (DynamicObject creditAcct : creditAccts) {
                    DynamicObject row = entry.addNew();
                    row.set("account", creditAcct);
                    //贷适用
                    row.set("dc", "-1");
                }
            }
        }

        // Every loaded item is saved, whether changed or not. An exception here is not caught and
        // reaches the caller.
        SaveServiceHelper.save(presetCFArray);
        result.setSuccess(true);
        result.setLog("PresetCashFlowItem update success");
        return result;
    }
}
