package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.AccountUtils;

public class VoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
        CellClickListener, ProgresssListener, EntryGridBindDataListener {

    /**
    * 更新科目版本
    */
    private boolean updateAccountVersion(final IDataModel model) {
        // 获取当前期间详情
        final long orgId = getValueGetter().getOrgId();
        final long bookTypeId = getValueGetter().getBookTypeId();
        final long periodId = getValueGetter().getPeriodId();
        final DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
        // 我们取当前期间的科目表版本来做刷新
        final long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

        // 得到所有分录
        final DynamicObjectCollection vchEntryColl = (DynamicObjectCollection) model.getEntryEntity("entries");
        // 获取所有科目
        final Set<Long> accountIdSet =
                vchEntryColl.stream().map(x -> x.getLong("account.id")).collect(Collectors.toSet());
        // 获取在当前期间可用的科目
        final QFilter idFilter = new QFilter("id", "in", accountIdSet);
        // Narrowed by idFilter to the accounts on the entries, so availability is checked in one
        // lookup rather than once per row.
        final Set<Long> accountAvailableIdSet =
                AccountUtils.getAccountIdSet(orgId, accountTableId, periodId, Boolean.TRUE, idFilter);

        // 是否更新了任何分录
        boolean isUpdateEntry = false;

        // 从本地缓存获取科目替换map,用于科目版本刷新
        Map<String, DynamicObject> accountReplaceMap =
                (Map<String, DynamicObject>) LocalCacheHelper.get(
                        CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT, new Object[0]),
                        Map.class);

        // 从本地缓存获取辅助资料替换map，用于辅助资料刷新
        final Map<String, Long> assgrpReplaceMap =
                (Map<String, Long>) LocalCacheHelper.get(
                        CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE, new Object[0]), Map.class);

        for (final DynamicObject vchEntryDyn : vchEntryColl) {
            // seq is 1-based while model rows are 0-based, so seq 1 is row 0; a seq of 0 gives -1
            // and the row is skipped.
            final int rowIndex = vchEntryDyn.getInt("seq") - 1;
            if (rowIndex < 0) {
                continue;
            }

            // 获取分录行上的科目
            final DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
            if (curAccDyn == null) {
                continue;
            }

            // 如果当前科目在最新期间可用，则不作处理
            final boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
            // Rows whose account is still usable in the current period are left untouched.
            if (!isAccAvailable) {
                final long curAccTableId = curAccDyn.getLong("accounttable.id");
                final long accMasterId = curAccDyn.getLong("masterid");
                AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                final AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId,
                        curAccTableId, accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
                // Only accounts with ismanual set to true are considered as replacements.
                param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));

                // 首先从内存中获取现行版本科目
                final String accountKey = AccountRefUtils.getVersonKey(orgId, accMasterId, periodDyn.getLong("id"));
                DynamicObject accountInfo = null;
                // 从内存中获取科目，内存中没有的话，从数据库中获取
                if (accountReplaceMap != null) {
                    accountInfo = accountReplaceMap.get(accountKey);
                } else {
                    // Starts empty when the cache holds nothing, so the lookups made here can
                    // still be stored back after the loop.
                    accountReplaceMap = new HashMap<>(10);
                }
                if (accountInfo == null) {
                    // A different account table means the replacement has to be looked up across
                    // tables; otherwise only a newer version within the same table is looked up.
                    final boolean isTableVersion = (curAccDyn.getLong("accounttable.id") != accountTableId);
                    if (isTableVersion) {
                        // 获取包含科目表的科目版本及默认辅助资料
                        accountInfo = AccountRefUtils.getCurAccountContainTable(param);
                        // Default auxiliary values are only captured on the cross-table path; on a
                        // same-table version change this stays null.
                        tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                    } else {
                        // 获取当前新版本科目
                        accountInfo = AccountRefUtils.getCurAccount(param);
                    }
                    accountReplaceMap.put(accountKey, accountInfo);
                    if (accountInfo == null) {
                        // With no replacement in the current period, the account is cleared and
                        // the row still counts as updated.
                        getModel().setValue("account", null, rowIndex);
                        isUpdateEntry = true;
                        continue;
                    }
                }

                long assgrpId = 0L;
                long newAssgrpId = 0L;
                String oldAssgrpJsonValue = null;
                // 更新辅助资料
                if (accountInfo.getBoolean("isassist")) {
                    final DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
                    if (assgrpDynObj != null) {
                        assgrpId = assgrpDynObj.getLong("id");
                        oldAssgrpJsonValue = assgrpDynObj.getString("value");
                    }

                    newAssgrpId = AccountRefUtils.getAssgrpReplaceId(assgrpId, oldAssgrpJsonValue, accountInfo, orgId,
                            accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
                }
                model.setValue("account", accountInfo.getLong("id"), rowIndex);

                isUpdateEntry = true;

                // Zero when the new account takes no auxiliary values or no replacement id came
                // back; the old auxiliary group is then cleared from the row.
                if (newAssgrpId == 0L) {
                    model.setValue("assgrp", null, rowIndex);
                } else {
                    setAccountFlexValue(rowIndex, newAssgrpId);
                }
            }
        }
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE, new Object[0]), accountReplaceMap);
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE, new Object[0]),
                assgrpReplaceMap);

        // True if any row's account was replaced or cleared.
        return isUpdateEntry;
    }

    private void dateChangedUpdateRate(final boolean isBizDate) {
        // The prompt is shown only when updateRate() returns true; the rate change itself runs in
        // the callback under "changeRateByNewDate".
        if (updateRate()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("changeRateByNewDate", this));
        }
    }

}
