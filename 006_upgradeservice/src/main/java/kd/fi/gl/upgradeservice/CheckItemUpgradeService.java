/*
 * Resets the control strategy of two fixed check items from "6" to "5". The upgrade hook passes
 * their ids to innerExecute, which loads them, changes only the qualifying ones, saves them
 * together and returns their primary keys for the result log.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 检查项升级服务：将根组织下指定检查项的控制策略由6改为5
 */
public class CheckItemUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        Object[] validatePks = {
                975298070814191616L,
                975297141264357376L };
        try {
            Object[] successPks = innerExecute(validatePks);
            result.setSuccess(true);
            result.setLog("finish updating, update pks=" + Arrays.toString(successPks));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    /**
     * 向后台提交更新请求
     *
     * @param ids 要执行更新请求的pks
     */
    private Object[] innerExecute(Object[] ids) {
        List<DynamicObject> toUpdateDyns = new ArrayList<>(2);
        // Ids that are not found are simply absent from the loaded map, so they are skipped
        // without error.
        Collection<DynamicObject> checkItems = BusinessDataServiceHelper.loadFromCache(ids, "fcm_checkitem")
                .values();
        for (DynamicObject checkItem : checkItems) {
            // Both conditions must hold; an item already at "5" is left alone, so a rerun saves
            // nothing and logs an empty list.
            if ("6".equals(checkItem.getString("ctrlstrategy")) && 100000L == checkItem.getLong("org_id")) {
                checkItem.set("ctrlstrategy", "5");
                toUpdateDyns.add(checkItem);
            }
        }

        // The save call is made once for all changed items, and only when at least one item
        // changed.
        if (!toUpdateDyns.isEmpty()) {
            SaveServiceHelper.save(toUpdateDyns.toArray(new DynamicObject[] { }));
        }

        return toUpdateDyns.stream()
                .map(DataEntityBase::getPkValue)
                .toArray();
    }

}
