/*
 * Loads account details for the accounts in an account tree model and resolves accounts by
 * organization and master id. The constructor collects the account ids from the tree model and
 * reads their number, name, direction and flags from bd_accountview into AccountVO objects keyed
 * by id. It then fills a table from (org id, master id) to account id using the model's relations.
 * Top-account lookups are passed on to the given BalanceSumUpService.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.gl.report.assistbalance.model.AccountVO;

public class AccountIndex {
    private static final Log LOG = LogFactory.getLog(AccountIndex.class);
    private static final long MOCK_ACC_ROOT = -999;
    private final Map<Long, AccountVO> accIdMap;// id->accountVO
    private final Table<Long, Long, Long> orgAccMidIndex; // <OrgId, Masterid, AccId>
    private final BalanceSumUpService sumUpService;

    public AccountIndex(AccountTreeModel accountTreeModel, boolean isShowAccountFullName, BalanceSumUpService sumUpService) {
        this.sumUpService = sumUpService;
        // 1. 确定涉及的所有账号
        Set<Long> accIds = accountTreeModel.getAccountTreeData().stream().map(x -> (Long) x[0]).collect(Collectors.toSet());
        // The name column is aliased mname, so the same getter below reads either the full name or
        // the short name, depending on isShowAccountFullName.
        String selectFields = String.format("id,number,masterid,%s mname,level,dc,isleaf,isqty,isassist",
                isShowAccountFullName ? "fullname" : "name");
        accIdMap = new HashMap<>(8);
        DataSet accountDS = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + "/loadAccountInfo",
                "bd_accountview", selectFields, new QFilter("id", "in", accIds.toArray(new Long[0])).toArray(), null);
        while (accountDS.hasNext()) {
            Row row = accountDS.next();
            long id = row.getLong("id");
            AccountVO vo = new AccountVO(id);
            vo.setMasterId(row.getLong("masterid"));
            vo.setNumber(row.getString("number"));
            vo.setName(row.getString("mname"));
            vo.setIsQty(row.getBoolean("isqty"));
            vo.setDc(row.getInteger("dc"));
            vo.setIsAssist(row.getBoolean("isassist"));
            vo.setIsLeaf(row.getBoolean("isleaf"));
            vo.setLevel(row.getInteger("level"));
            accIdMap.put(id, vo);
        }
        // 2.building orgAccMidIndex table
        orgAccMidIndex = HashBasedTable.create();
        // If an (org id, master id) pair repeats, the table keeps the account id of the last
        // entry, because Table.put replaces the value.
        for (Map.Entry<AccountTreeModel.OrgAccMidKey, AccountTreeModel.AccountParentRelation> entry : accountTreeModel.toMap().entrySet()) {
            long orgId = entry.getKey().getOrgId();
            long accMid = entry.getKey().getAccMasterId();
            long accId = entry.getValue().getAccountId();
            orgAccMidIndex.put(orgId, accMid, accId);
        }
    }

    public Map<Long, AccountVO> getAccIdMap() {
        // Callers get a read-only view of the map.
        return Collections.unmodifiableMap(accIdMap);
    }

    /**
     * Returns the account id for the pair and raises KDBizException when the pair has no entry.
     */
    public Long getAccountVOByOrgAndMid(long orgId, long accMasterId) {
        Long accId = orgAccMidIndex.get(orgId, accMasterId);
        if (null == accId) {
            throw new KDBizException("can't find the AccID by orgid: " + orgId + ", accMasterId:" + accMasterId);
        }
        return accId;
    }

    public AccountVO getAccountVO(long accId) {
        AccountVO vo = accIdMap.get(accId);
        if (null == vo) {
            throw new KDBizException("logic error: not found the Account VO by account id:" + accId);
        }
        return vo;
    }

    public long getTopAccountId(long orgId, long accountId) {
        return sumUpService.getTopAccountId(orgId, accountId);
    }

}
