/*
 * Builds the account tree for the subsidiary ledger report: it finds which accounts have data
 * under the current filter, loads their account-view rows along with every ancestor account, and
 * hangs each account beneath its chain of account types under one root node. query first sets
 * mulOrgQPRpt, entityOrgs and parentOrg from the filter, and the rest of the class reads those
 * fields, so they must be set before getAccountCollection runs. Account ids come from up to four
 * sources: balances or vouchers, the balance log and, optionally, profit-and-loss opening
 * balances. They are gathered as master ids and only then mapped to account-view ids.
 */
package kd.fi.gl.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subledger.SLTreeBalanceZeroService;
import kd.fi.gl.util.GLUtil;

/**
 * 科目树：按过滤条件查询有数据的科目并构建树形结构
 */
public class SubLedgerTreeRpt extends AbstractReportTreeDataPlugin {
    /**
     * Formats the filter's begin and end dates as yyyy-MM-dd strings that are written straight
     * into the voucher SQL text.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Multi-org query helper built from the filter; it supplies the org lists, the shared assist
     * filters and the no-zero-balance flag, and stays null until query has run.
     */
    private MulOrgQPRpt mulOrgQPRpt;
    private Long parentOrg;
    private List<Long> entityOrgs;

    @Override
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) {
        //1-set entityorgs/parentOrg
        setParentAndEntityOrgs(param.getFilter());

        //2-query balance/initBalance-accountids
        DynamicObjectCollection acctCol = getAccountCollection(param);

        //3-build tree
        return createAccountTree(acctCol);
    }

    /**
     * parentOrg is derived from the orgs picked in the filter, while entityOrgs holds every entity
     * org the helper resolves; the org filters below use entityOrgs, and the account name column
     * and account lookup use parentOrg.
     */
    private void setParentAndEntityOrgs(FilterInfo filterInfo) {
        this.mulOrgQPRpt = new MulOrgQPRpt(filterInfo, "gl_rpt_subledger");
        this.entityOrgs = mulOrgQPRpt.getAllEntityOrgs();
        this.parentOrg = AccSysUtil.getParentOrgByChildre(mulOrgQPRpt.getOrgs());
    }

    /**
     * Gathers master ids of accounts with data, optionally drops zero-balance ones, maps them to
     * account-view ids plus their ancestors, and returns the account-view rows (id, name, number,
     * type, type parent, type name, type level) sorted by number.
     */
    private DynamicObjectCollection getAccountCollection(ReportQueryParam param) {
        // common condition
        FilterInfo filter = param.getFilter();
        Long accountTableId = filter.getLong("accounttable");
        // The identity mapper leaves each field key unchanged, so these filters use the field
        // names of the bill and voucher entities as they are.
        List<QFilter> comAssistFiltersForBill = mulOrgQPRpt.getComAssistFiltersForBill(key -> key);
        String currencyId = filter.getString("currency");
        boolean nodisplayforzero = filter.getBoolean("nodisplayforzero");
        boolean isSubPL = filter.getBoolean("issubstractpl");

        //get PL init balance of current filter period
        DataSet initBal = null;
        QFilter qacct = getAccountFilter(filter);
        // When issubstractpl is set, accounts whose opening balance row has a pltype other than
        // "0" are added, under the same org, book type, account table, account and currency
        // limits.
        if (isSubPL) {
            List<QFilter> list = new ArrayList(4);
            list.addAll(comAssistFiltersForBill);
            list.add(new QFilter("org", "in", entityOrgs));
            list.add(new QFilter("booktype", "=", filter.getLong("booktype")));
            list.add(new QFilter("accounttable", "=", accountTableId));
            if (qacct != null)
                list.add(qacct);
            list.add(new QFilter("account.pltype", "!=", "0"));

            // The three special currency codes mean no single-currency limit; any other value is
            // parsed as a currency id, and Long.valueOf throws NumberFormatException if it is not
            // numeric.
            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId))
                list.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
            initBal = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", "account", list.toArray(new QFilter[]{}), null);
        }

        //本期期末余额构建
        DataSet dt;
        // A date-range search (searchtype "2") with nodisplayforzero finds accounts through
        // voucher entries booked in the date range, using raw SQL on the gl route, instead of
        // through period balances.
        if (nodisplayforzero && "2".equals(filter.getString("searchtype"))) {  //追加日期过滤
            DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
            //会计科目编码取值
            Set<String> accountNumSet = new HashSet<>(32);
            if (accountColl != null && !accountColl.isEmpty()) {
                for (DynamicObject account : accountColl) {
                    accountNumSet.add(account.getString("number"));
                }
            }

            // Leaf accounts under the chosen numbers that are valid on the end date; an empty
            // result adds no master-id limit to the SQL.
            Collection<Long> midSet = RptUtil
                    .getAllLeafAccountByNums(accountNumSet, accountTableId, getDateFilter(filter)).values();
            String acctSqlStr = "";
            if (!midSet.isEmpty())
                acctSqlStr = getAcctIdsSqlStr(midSet);

            //所有有凭证数据,通过凭证获取科目，在通过科目过滤bd_account获取到所有的科目id，最后再根据科目id过滤bd_accountview取得acctid
            Map<String, IDataEntityProperty> vchFields = MetadataServiceHelper.getDataEntityType("gl_voucher").getAllFields();
            // Each assist filter is rebuilt on the database column alias of its gl_voucher field
            // and rendered as " and t1.<condition> ", so every filtered property must exist among
            // the voucher fields, otherwise vchFields.get returns null and getAlias throws.
            String comAssistFilterStr = comAssistFiltersForBill.stream().map(qFilter -> {
                String dbKey = vchFields.get(qFilter.getProperty()).getAlias();
                return new QFilter(dbKey, qFilter.getCP(), qFilter.getValue());
            }).map(QFilter::toString).map(filterStr -> " and t1." + filterStr + " ").collect(Collectors.joining());
            long beginPeriod = filter.getLong("startperiod");
            long endPeriod = filter.getLong("endperiod");

            Date startDate = filter.getDate("datebegin");
            String startDateStr = format.format(startDate);
            Date endDate = filter.getDate("dateend");
            String endDateStr = format.format(endDate);

            // Selects master ids from t_bd_account in the chosen table that have at least one
            // voucher entry (t3.fid = t1.faccountid) in the entity orgs, book type and period
            // range, with bill status not 'A'; with entityOrgs [100, 200] the org clause reads
            // "forgid in (100,200)".
            StringBuilder sqlsb = new StringBuilder("select t3.fmasterid account from t_bd_account t3 where t3.faccounttableid=");
            sqlsb.append(accountTableId);
            if (!midSet.isEmpty())
                sqlsb.append(" and t3.fmasterid in (").append(acctSqlStr).append(")");

            sqlsb.append(" and EXISTS (select 1 from t_gl_voucherentry t1 left join t_gl_voucher t2 on t1.fid=t2.fid where t2.forgid in (")
                    .append(entityOrgs.stream().map(l -> l + "").collect(Collectors.joining(",")))
                    .append(") and t2.fbooktypeid=").append(filter.getLong("booktype"))
                    .append(" and t2.fperiodid>=").append(beginPeriod)
                    .append("  and t2.fperiodid<=").append(endPeriod)
                    .append(" and t2.fbillstatus<>'A'");

            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId))
                sqlsb.append(" and t1.fcurrencyid=").append(Long.valueOf(currencyId));

            // The booked date is cut to its day before the comparison, so both bounds are
            // inclusive whole days.
            sqlsb.append(comAssistFilterStr).append(" and to_date(to_char(t2.fbookeddate,'yyyy-MM-dd'))>= to_date('")
                    .append(startDateStr).append("') and to_date(to_char(t2.fbookeddate,'yyyy-MM-dd'))<= to_date('")
                    .append(endDateStr).append("')  and t3.fid=t1.faccountid)");

            dt = DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), sqlsb.toString());
        } else {
            // Otherwise, accounts are read from gl_balance rows whose period conditions are added
            // by setPeriodFilter.
            QFilter balFilter = new QFilter("org", "in", entityOrgs);
            mulOrgQPRpt.getComAssistFiltersForBal().forEach(balFilter::and);
            balFilter.and(new QFilter("booktype", "=", filter.getLong("booktype")));
            balFilter.and(new QFilter("accounttable", "=", accountTableId));

            this.setPeriodFilter(filter, balFilter);

            //不是所有币别时，需要过滤币别
            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId))
                balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));

            if (qacct != null)
                balFilter.and(qacct);

            dt = QueryServiceHelper.queryDataSet("subledger tree", "gl_balance", "account", balFilter.toArray(), null);
        }

        //log balance
        DataSet balLog = null;
        // Rows from the balance log whose calculated flag is '0' are also included, limited to the
        // year range that ends at endPeriod.
        QFilter balFilter = new QFilter("org", "in", entityOrgs);
        comAssistFiltersForBill.forEach(balFilter::and);
        balFilter.and(new QFilter("booktype", "=", filter.getLong("booktype")));
        balFilter.and(new QFilter("accounttable", "=", accountTableId));
        balFilter.and(new QFilter("calculated", "=", '0'));
        //balFilter: endPeriod / TYPE_PERIOD_L * TYPE_PERIOD_L <= p && p <= endPeriod
        long endPeriod = filter.getLong("endperiod");
        balFilter.and(new QFilter("period", "<=", Long.valueOf(endPeriod)));
        // Integer division rounds endPeriod down to a multiple of GLUtil.TYPE_PERIOD_L; if that
        // constant is k and endPeriod is 5k+3, the lower bound is 5k.
        balFilter.and(new QFilter("period", ">=", Long.valueOf(endPeriod/GLUtil.TYPE_PERIOD_L*GLUtil.TYPE_PERIOD_L)));

        if (!"allcurrency".equals(currencyId)
                && !"basecurrency".equals(currencyId)
                && !"reportcurrency".equals(currencyId))
            balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));

        if (qacct != null)
            balFilter.and(qacct);

        balLog = QueryServiceHelper.queryDataSet("subledger tree", "gl_balance_log", "account", balFilter.toArray(), null);

        // The sources are unioned and read into a Set, so an account that appears in several
        // sources is kept once.
        DataSet accds = initBal == null ? dt.union(balLog) : dt.union(balLog).union(initBal);
        Set<Long> acctMids = new HashSet<>(32);
        // Try-with-resources closes the unioned DataSet once the ids are read and the account
        // query has run.
        try (DataSet closing = accds) {
            for (Row row : accds) {
                acctMids.add(row.getLong("account"));
            }

            //支持不显示零数据。
            if (mulOrgQPRpt.isNoZeroBalance()) {
                // When the helper reports the no-zero-balance option, SLTreeBalanceZeroService
                // narrows the master ids to the ones it keeps.
                acctMids = SLTreeBalanceZeroService.filter(this.mulOrgQPRpt, acctMids);
            }

            //一次过滤bd_account表后的acctid,转to-pks
            DataSet accIdSet = getAccountSetByMasterId(acctMids, filter);
            Set<Long> accountIdSet = getAccountIdSet(filter, accIdSet);
            QFilter acctF = new QFilter("id", "in", accountIdSet);
            // The level cap applies only when leaf accounts are not requested and accountlevel is
            // positive; accountlevel 2 keeps accounts at levels 1 and 2.
            if (!filter.getBoolean("showleafaccount")) {
                //非末级核算项目
                int accountlevel = filter.getInt("accountlevel");
                if (accountlevel > 0) {
                    acctF.and(new QFilter("level", "<=", Integer.valueOf(filter.getInt("accountlevel"))));
                }
            }

            // The name column expression comes from GLUtil based on parentOrg's settings; type
            // parent and type level feed dealAcctTypeNode when the tree is built.
            String selectFields = String.format("id, %s name,number,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level", GLUtil.getAcctNameBySysParam(parentOrg));
            return QueryServiceHelper.query(this.getClass().getName() + ".getAccount", "bd_accountview", selectFields, acctF.toArray(), "number");
        }

    }

    /**
     * Returns an open DataSet with one column, account, holding account-view ids that match the
     * master ids, are valid on the report end date and fall under the base-data filter for
     * entityOrgs.
     */
    private DataSet getAccountSetByMasterId(Set<Long> acctMids, FilterInfo filter) {
        //account id set
        QFilter faccPk = new QFilter("masterid", "in", acctMids);
        //date filter : when forbidden have start-end date! IN[find from date!]
        QFilter fdate = getDateFilter(filter);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", entityOrgs, false);
        QFilter idFilter = new QFilter("masterid", "in", acctMids);
        return QueryServiceHelper.queryDataSet("subledger tree mid", "bd_accountview", "id account",
                new QFilter[]{baseDataFilter, idFilter, faccPk, fdate}, null);
    }

    /**
     * Adds period conditions to balFilter in place: with nodisplayforzero it keeps rows whose
     * endperiod is an available end period after beginPeriod for the entity orgs, whose period
     * lies between startperiod and endperiod, and whose count is above zero; otherwise only rows
     * whose endperiod equals GLUtil.MAX_PERIOD.
     */
    private void setPeriodFilter(FilterInfo filter, QFilter balFilter) {
        long beginPeriod = filter.getLong("startperiod");
        long endPeriod = filter.getLong("endperiod");
        if (filter.getBoolean("nodisplayforzero")) {
            balFilter.and(new QFilter("endperiod", "in",
                    PeriodUtil.getAvailableEndPeriodIds(">", Long.valueOf(beginPeriod), entityOrgs.toArray(new Long[0]))));
            List<Long> periodIds = GLUtil.getPeriodIds(beginPeriod, endPeriod);
            balFilter.and(new QFilter("period", "in", periodIds));
            balFilter.and(new QFilter("count", ">", 0));

        } else {
            balFilter.and(new QFilter("endperiod", "=", GLUtil.MAX_PERIOD));
        }
    }

    /**
     * Returns a filter on the account field for the leaf accounts under the chosen numbers, or
     * null when nothing is chosen or no leaf is found, in which case callers add no account limit.
     */
    private QFilter getAccountFilter(FilterInfo filter) {
        DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
        //会计科目编码取值
        Set<String> accountNumSet = new HashSet<>(32);
        if (accountColl != null && !accountColl.isEmpty()) {
            for (DynamicObject account : accountColl) {
                accountNumSet.add(account.getString("number"));
            }
        }
        //核算体系
        Long accountTableId = filter.getLong("accounttable");
        //凭证时不传参
        Collection<Long> midSet = RptUtil.getAllLeafAccountByNums(accountNumSet, accountTableId, mulOrgQPRpt.getAllEntityOrgs(), getDateFilter(filter)).values();
        if (!midSet.isEmpty()) return new QFilter("account", "in", midSet);

        return null;
    }

    /**
     * Joins ids with commas, so [3, 7, 9] becomes "3,7,9"; an empty collection gives an empty
     * string, which is why callers only call it when midSet is not empty.
     */
    private String getAcctIdsSqlStr(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Reads ids from accds, widens the set with ancestor ids, then maps each distinct account
     * number to the account-view id valid on the end date under parentOrg's base-data filter.
     */
    private Set<Long> getAccountIdSet(FilterInfo filter, DataSet accds) {
        Set<Long> accPkSet = new HashSet(64);
        while (accds.hasNext()) {
            Row row = (Row) accds.next();
            accPkSet.add(row.getLong("account"));
        }
        // getAllParentIds adds the ancestors to accPkSet in place, so its return value is not
        // needed here.
        getAllParentIds(accPkSet);

        Set<Long> result = new HashSet(accPkSet.size());
        Set<String> numSet = new HashSet(accPkSet.size());
        QFilter atF = new QFilter("accounttable", "=", filter.getLong("accounttable"));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", parentOrg);
        QFilter fdate = getDateFilter(filter);
        boolean showLeafAccount = filter.getBoolean("showleafaccount");
        // With showleafaccount, the lookup table holds only leaf accounts, so parent numbers find
        // no id there.
        if (showLeafAccount) fdate.and(new QFilter("isleaf", "=", true));

        // Maps account number to id; if several rows share a number, the last row read wins.
        Map<String, Long> acct_num = new HashMap(100);
        DataSet dt = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview", "id,number",
                new QFilter[]{baseDataFilter, atF, fdate}, null);
        try (DataSet closing = dt) {
            for (Row row : dt) {
                acct_num.put(row.getString("number"), row.getLong("id"));
            }
        }

        DataSet dt1 = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview", "id,number", new QFilter[]{new QFilter("id", "in", accPkSet), atF}, null);
        try (DataSet closing = dt1) {
            while (dt1.hasNext()) {
                Row row = dt1.next();
                String num = row.getString("number");
                // numSet.add is true only the first time a number appears, so each number adds at
                // most one id; a number missing from acct_num adds null.
                if (numSet.add(num)) {
                    result.add(acct_num.get(num));
                }
            }
        }

        return result;
    }

    /**
     * The reference day is dateend for a date search and otherwise the end date of the endperiod
     * bd_period record; the filter keeps rows whose startdate and enddate bracket that day, which
     * is the version in effect on it.
     */
    private QFilter getDateFilter(FilterInfo filter) {
        Date endDate = null;
        if ("2".equals(filter.getString("searchtype"))) {
            endDate = filter.getDate("dateend");
        } else {
            long endPeriod = filter.getLong("endperiod");
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
            endDate = period.getDate("enddate");
        }

        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        return fendDate.and(fstartDate);
    }

    /**
     * Each call looks up the parent master ids of the given ids and recurses on them until a level
     * finds no parent (null or 0); every level's result is added to the set it was given, and that
     * set itself is returned.
     */
    private Set<Long> getAllParentIds(Set<Long> accountIdSet) {
        Set<Long> accPkSet = new HashSet(8);
        QFilter balFilter = new QFilter("id", "in", accountIdSet);

        //递归取上级科目，兼容科目树形结构不是两层的情况
        balFilter.and(QFilter.isNotNull("parent").and(new QFilter("parent", "!=", 0)));
        DataSet accds = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview", "parent.masterid account", balFilter.toArray(), null);

        try (DataSet closing = accds) {
            while (accds.hasNext()) {
                Row row = (Row) accds.next();
                if (row.getLong("account") != null) {
                    accPkSet.add(row.getLong("account"));
                }
            }
        }

        if (!accPkSet.isEmpty()) {
            accountIdSet.addAll(getAllParentIds(accPkSet));
        }
        return accountIdSet;
    }

    /**
     * Root node "0" is always open; account nodes carry their id and "number name" and hang under
     * their type node, while type nodes created for the first account are opened and later ones
     * are closed.
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection account) {
        List<TreeNode> treeList = new ArrayList(16);
        String rootNode = "0";

        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目", "SubLedgerTreeRpt_0", "fi-gl-report", new Object[0]), true);
        treeList.add(node);

        Map<String, String> map = new HashMap<>();
        int i = 0;
        boolean isOpen = true;
        for (DynamicObject acct : account) {
            if (i != 0) {
                isOpen = false;
            }
            String number = acct.getString("number");
            String acctName = acct.getString("name");
            String parentNode = dealAcctTypeNode(map, acct, treeList, rootNode, isOpen);
            TreeNode acctNode = new TreeNode(parentNode, acct.getString("id"), number + " " + acctName);
            treeList.add(acctNode);
            i = 1;
        }

        return treeList;
    }

    /**
     * Returns the node id of the account's direct type, creating that type and each missing
     * ancestor type on the way up; nodes are cached by type name, so types with equal names share
     * one node. For a level-3 type A whose parent is B and whose grandparent is C, the loop adds A
     * under "Bt", loads B, adds B under "Ct" and loads C; after the loop C is added under the root
     * and "At" is returned.
     */
    private String dealAcctTypeNode(Map<String, String> map, DynamicObject acct, List<TreeNode> treeList, String rootNodeId, boolean isOpen) {
        String acctTypeName = acct.getString("typename");
        if (map.containsKey(acctTypeName)) {
            return map.get(acctTypeName);
        }

        int level = acct.getInt("level");

        long typeParent = acct.getLong("parent");
        long typeId = acct.getLong("accounttype");
        // The "t" suffix keeps type node ids apart from account ids in the same tree.
        String strTypeId = typeId + "t";
        String strParent = typeParent + "t";
        String nodeId = typeId + "t";

        // If a type name is already cached in the middle of the walk, no further parents are
        // loaded; the ancestors already exist from an earlier account.
        while (level > 1) {
            if (!map.containsKey(acctTypeName)) {
                TreeNode node = createTreeNode(strParent, strTypeId, acctTypeName, isOpen);
                treeList.add(node);
                map.put(acctTypeName, strTypeId);

                DynamicObject obj = getAccountTypeById(Long.valueOf(typeParent));
                typeParent = obj.getLong("parent");
                typeId = obj.getLong("id");
                acctTypeName = obj.getString("name");

                strTypeId = typeId + "t";
                strParent = typeParent + "t";
            }
            level--;
        }

        if (!map.containsKey(acctTypeName)) {
            TreeNode node = createTreeNode(rootNodeId, strTypeId, acctTypeName, isOpen);
            treeList.add(node);
            map.put(acctTypeName, strTypeId);
        }

        return nodeId;
    }

    /**
     * Takes the first matching row; if no type has this id, col.get(0) throws.
     */
    private DynamicObject getAccountTypeById(Long id) {
        QFilter fid = new QFilter("id", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query(SubLedgerTreeRpt.class.getName() + "getAccountTypeById", "bd_accounttype", "id,name,level,parent", fid
                .toArray(), null);
        return (DynamicObject) col.get(0);
    }

    /**
     * Wraps TreeNode creation so the open state is set in the same step.
     */
    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(Boolean.valueOf(isOpen));
        return node;
    }
}
