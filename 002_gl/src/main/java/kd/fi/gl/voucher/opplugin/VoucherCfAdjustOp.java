/*
 * Validates and applies a supplementary cash-flow adjustment to vouchers. The validator loads the
 * selected vouchers and builds masterIdMap, which maps an account master ID to a supplementary
 * item ID, from the gl_accedit record for the org and book type. It rejects vouchers that are
 * archived, that sit in a closed period while the org parameter forbids it, that are blocked by
 * the modify-cash-flow rule for their status, or that hold non-budget accounts with no mapped
 * item. setCf later reads the same masterIdMap to fill each entry, so it depends on the validator
 * having run first on this plugin instance.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherCfAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    /**
     * 科目主数据ID与补充资料项目ID的对应关系
     */
    private Map<Long, Long> masterIdMap = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] entities = getDataEntities();
                // Collecting the IDs into a set collapses any duplicate selections, so each
                // voucher is loaded once.
                Set<Long> vchSet = new HashSet<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    vchSet.add(entity.getDataEntity().getLong("id"));
                }

                // The org comes only from the first entity, so at least one entity is required.
                // That org's "mdifyhiscfitem" parameter (default false) and its modify-cash-flow
                // rule apply to the whole batch.
                Long orgId = entities[0].getDataEntity().getLong("org_id");
                boolean mdifyhiscfitem = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);

                Long bookType = null;
                Map<Long, DynamicObject> vchDyns = new HashMap<>(vchSet.size());
                MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");
                DynamicObject[] vouchers = BusinessDataServiceHelper.load(vchSet.toArray(), voucherType);
                for (DynamicObject vch : vouchers) {
                    vchDyns.put(vch.getLong("id"), vch);
                    // Like the org, the book type comes from the first loaded voucher and selects
                    // the one gl_accedit mapping used for every voucher.
                    if (bookType == null) {
                        bookType = vch.getLong("booktype.id");
                    }
                }

                // This map is keyed by account view ID, not by master ID. It is re-keyed below
                // because entries are matched through account.masterid.
                Map<Long, Long> map = getAccAddendMap(orgId, bookType);
                // If the map is empty, this query filters on an empty ID set. masterIdMap then
                // stays empty and every non-budget entry is reported as unmapped.
                DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter[] {
                        new QFilter("id", "in", map.keySet())
                });
                for (DynamicObject acct : accts) {
                    long accId = acct.getLong("id");
                    long accMasterId = acct.getLong("masterid");
                    // Several account IDs that share one master ID overwrite each other here, and
                    // the last row read wins.
                    masterIdMap.put(accMasterId, map.get(accId));
                }

                Set<Long> archivedVocuher = getArchivedVocuher(vchSet);

                // Caches the closed-period result per period ID, so GLUtil.isClosePeriod runs once
                // per distinct period in the batch.
                Map<Long, Boolean> closePeriods = new HashMap<>(entities.length);

                for (ExtendedDataEntity entity : entities) {
                    Long vchId = entity.getDataEntity().getLong("id");
                    DynamicObject vchDyn = vchDyns.get(vchId);
                    if (archivedVocuher.contains(vchId)) {
                        addErrorMessage(entity,
                                ResManager.loadKDString("凭证已归档，无法调整。", "VoucherCancelAdjustOp_0", "fi-gl-opplugin"));
                    } else {
                        // vchDyn is looked up by the entity's ID, so every entity must be among
                        // the loaded vouchers.
                        Boolean isClosePeriod = closePeriods.get(vchDyn.getLong("period.id"));
                        if (isClosePeriod == null) {
                            isClosePeriod = GLUtil.isClosePeriod(vchDyn.getLong("org.id"),
                                    vchDyn.getLong("booktype.id"), vchDyn.getLong("period.id"));
                            closePeriods.put(vchDyn.getLong("period.id"), isClosePeriod);
                        }
                        // The closed-period check runs first. With the parameter on, a voucher in
                        // a closed period still goes on to the status rule on the next branch.
                        if (!mdifyhiscfitem && isClosePeriod) {
                            addErrorMessage(entity, ResManager.loadKDString(
                                    "当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
                                    "VoucherCancelAdjustOp_1", "fi-gl-opplugin"));
                        } else if(!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookType, vchDyn.getLong("period.id"), vchDyn.getString("billstatus"))){
                            addErrorMessage(entity, ResManager.loadKDString("“修改已审核凭证现金流量”参数已关闭，"
                                            + "已审核凭证和已过账凭证不允许修改补充资料。",
                                    "VoucherCfAdjustOp_4", "fi-gl-opplugin"));
                        } else {
                            DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");
                            // checkedAcc limits the errors to one per unmapped account per
                            // voucher. For example, three entries on the same unmapped account
                            // yield one message.
                            Set<Long> checkedAcc = new HashSet<>(masterIdMap.size());
                            for (DynamicObject entry : entries) {
                                // Budget-type accounts need no supplementary item and are never
                                // reported.
                                if (AccountType.isBudgetType(entry.getDynamicObject("account").getLong("accounttype_id"))) {
                                    continue;
                                }
                                long accountId = entry.getLong("account.masterid");
                                Long suppId = masterIdMap.get(accountId);
                                // Set.add returns false for an account already reported, which
                                // suppresses the repeat message.
                                if (suppId == null && checkedAcc.add(accountId)) {
                                    String accountName = entry.getString("account.name");
                                    addErrorMessage(entity, String.format(ResManager
                                            .loadKDString("科目：%s，未设置补充资料，请先设置。", "VoucherCfAdjustOp_3",
                                                    "fi-gl-opplugin"), accountName));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * For each entry whose account master ID maps to a non-zero item, sets the item and amount =
     * credit − debit. For example, debit 100 and credit 0 give −100. Unmapped entries keep their
     * values, yet suppstatus is set to "c" on every voucher.
     */
    @Override
    protected void setCf(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                long accountId = entry.getLong("account.masterid");
                BigDecimal debitlocal = entry.getBigDecimal("debitlocal");
                BigDecimal creditlocal = entry.getBigDecimal("creditlocal");

                Long suppId = masterIdMap.get(accountId);
                // A mapped item ID of zero is handled the same as no mapping.
                if (suppId != null && suppId != 0) {
                    entry.set("suppcfitem", getCashFlowItemDyn(suppId));
                    entry.set("suppcfamount", creditlocal.subtract(debitlocal));
                }
            }
            voucher.set("suppstatus", "c");
        }
    }
    @Override
    protected String getFailMessage() {
        // The message carries a trailing newline.
        return ResManager.loadKDString("应用失败\n", "VoucherCfAdjustOp_2", "fi-gl-opplugin");
    }
    /**
     * Reads the single gl_accedit record for the org and book type. Each entryentity row pairs one
     * suppitem with a list of accounts. An account listed in several rows keeps the item of the
     * last row read.
     */
    private static Map<Long, Long> getAccAddendMap(Long org , Long booktype) {
        Map<Long, Long> map = new HashMap<>(10);
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter booktypeFilter = new QFilter("booktype", "=", booktype);
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accedit", "id", new QFilter[] {orgFilter,booktypeFilter});
        if(dyn == null) {
            // With no record, the method returns the shared immutable empty map, so callers must
            // not add to it.
            return Collections.EMPTY_MAP;
        }
        // The full object is loaded (from cache) because the query above returns only the ID, and
        // the entry collections are needed.
        DynamicObject accedit = BusinessDataServiceHelper.loadSingleFromCache(dyn.getLong("id"), "gl_accedit");
        DynamicObjectCollection entryentity = accedit.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            long suppitem = obj.getLong("suppitem_id");
            DynamicObjectCollection accounts = obj.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                long accId = account.getLong("fbasedataid_id");
                map.put(accId, suppitem);
            }
        }
        return map;
    }
    private DynamicObject getCashFlowItemDyn(long id) {
        // This runs once per mapped entry, and repeated IDs are served from the cache.
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(id, "gl_cashflowitem");
        return item;
    }
}
