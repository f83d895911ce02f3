/*
 * Disables the account, amount and currency fields on voucher entry rows whose ids appear in a
 * JSON id set held in the edit cache. This happens only while the voucher status is B. A blank
 * cache entry or an empty set leaves every row editable.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;

public class VoucherEditReciprocalManager{

    private static final String ISRECIPROCAL = "isReciprocal_cache";

    //锁定缓存中记录的分录
    protected void lockEntry(IFormView view, VoucherEditValueGetter valueGetter, VoucherEditCacheManager cacheManager,
                             List<RowDataEntity> rowDatas) {

        //凭证状态非B时不处理
        if (!"B".equals(valueGetter.getStatus())) {
            return;
        }

        String cacheJson = cacheManager.get(ISRECIPROCAL);
        if (StringUtils.isBlank(cacheJson)) {
            return;
        }
        // The cached JSON is read back as a Set, and each row's long id is then tested against it
        // with contains.
        Set<Long> lockEntryIdSet = (Set<Long>)SerializationUtils.fromJsonString(cacheJson, Set.class);
        if (lockEntryIdSet.isEmpty()) {
            return;
        }

        //需要锁定分录
        for (RowDataEntity rowData : rowDatas) {
            DynamicObject entry = rowData.getDataEntity();
            long entryId = entry.getLong("id");
            if(lockEntryIdSet.contains(entryId)){
                // Only the listed fields are disabled, and only on the matching row index; other
                // fields stay editable.
                view.setEnable(false, rowData.getRowIndex(), new String[]{"account", "assgrp", "oriamount",
                        "businessnum", "currency", "creditlocal", "debitlocal"});
            }
        }
    }
}
