// Stand-in for the host platform: PresetCashItemUtil, written from its callers.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.fi.bd.util.BDUtil;

/**
 * Preset cash flow items of accounts (gl_presetcashflowitem). The matching itself is the application's
 * own uncached version (kd.fi.gl.util.PresetCashItemUtilOfNoCache), which this stand-in calls when it is
 * on the class path; without it nothing matches.
 */
public class PresetCashItemUtil {
    @SuppressWarnings("unchecked")
    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params,
            long orgId, long accountTableId) {
        try {
            return (Map<PresetCashFlowItemParam, Long>) Class.forName("kd.fi.gl.util.PresetCashItemUtilOfNoCache")
                    .getMethod("batchGetCashFlowItemIds", List.class, long.class, long.class)
                    .invoke(null, params, orgId, accountTableId);
        } catch (ClassNotFoundException e) {
            return new HashMap<>();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** The main ("mainitem") and supplementary ("suppitem") item of an account for a debit or credit amount field (0: none). */
    public static Map<String, Long> getCashFlowItemIds(DynamicObject account, long assgrpId, String amountField,
            long orgId) {
        String dc = amountField != null && amountField.startsWith("credit") ? "-1" : "1";
        List<PresetCashFlowItemParam> params = new ArrayList<>(2);
        for (String type : new String[] { "1", "3" }) {
            PresetCashFlowItemParam p = new PresetCashFlowItemParam();
            p.setAcctId(account.getLong("id"));
            p.setAcctLongnumber(account.getString("longnumber"));
            p.setAssgrp(assgrpId);
            p.setDc(dc);
            p.setItemType(type);
            params.add(p);
        }
        Map<PresetCashFlowItemParam, Long> ids = batchGetCashFlowItemIds(params, orgId,
                account.getLong("accounttable.id"));
        Map<String, Long> result = new HashMap<>();
        result.put("mainitem", ids.getOrDefault(params.get(0), 0L) == null ? 0L : ids.getOrDefault(params.get(0), 0L));
        result.put("suppitem", ids.getOrDefault(params.get(1), 0L) == null ? 0L : ids.getOrDefault(params.get(1), 0L));
        return result;
    }

    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        return BDUtil.getAllSuperiorOrgIds(orgId, includeSelf);
    }
}
