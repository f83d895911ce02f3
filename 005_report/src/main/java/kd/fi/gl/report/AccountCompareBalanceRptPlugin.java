/*
 * Builds a comparison trial balance between two account tables: source-table balances are mapped
 * onto target accounts, summed per target account and currency, and set against the target table's
 * own balances to show the difference. query must call intiParam first, because it fills the
 * account mapping and the sameTable flag that queryBalance and getAccountCompareSet then read.
 * queryBalance runs twice, once per table. buildAccountRefRst then chains getAccountCompareSet,
 * sumOldBalByRef, joinNewBalanceSet and diffBalanceSet. At each stage a signed end balance is
 * split by its sign into a debit column and a credit column.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.MappingTypeEnum;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.util.GLUtil;

/**
 * @Description: 科目对应试算平衡表报表插件
 */
public class AccountCompareBalanceRptPlugin extends AbstractReportListDataPlugin {
    /**
     * Built in intiParam from the filter; queryBalance takes the organization ids for the balance
     * query from its filtered child orgs.
     */
    private MulOrgQPRpt qParam;
    /**
     * Maps source account master id to target account master id, filled by intiParam; an empty map
     * makes getAccountCompareSet return null and leaves the target query without an account filter
     * unless sameTable is set.
     */
    Map<Long, Long> sourceToTargetAcc = new HashMap<>(40);
    /**
     * Set only when no mapping was loaded and the source and target account tables are the same
     * id, so each account then compares with itself.
     */
    boolean sameTable = false;
    /**
     * 查询所需字段
     */
    private static final String SELECT_FIELDS = "account, currency currencyfor, debitfor, creditfor, endfor, debitlocal, creditlocal";
    /**
     * Column name for the target account, shared by the mapping set, the summed set and both
     * joins.
     */
    private static final String ACCOUNT_TO = "accountto";
    private static final String ACCOUNT_FOR = "accountfor";
    private static final String SUM = "sum";

    /**
     * The two balance queries must come after intiParam, because both read sourceToTargetAcc and
     * sameTable.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object options) throws Throwable {
        //初始化过滤器参数
        FilterInfo filterInfo = queryParam.getFilter();
        intiParam(filterInfo);
        //查询原来的科目余额
        DataSet oldBalanceSet = queryBalance(queryParam,true);
        //查询名称变换后目标科目余额
        DataSet newBalanceSet = queryBalance(queryParam,false);
        //组装参照科目
        return buildAccountRefRst(oldBalanceSet,newBalanceSet);
    }

    /**
     * 初始化过滤器参数
     * @param filterInfo 过滤器
     */
    private void intiParam(FilterInfo filterInfo) {
        // Loads enabled primary-secondary account mappings visible to the chosen org whose source
        // table is the filter's account table and whose goal table is the target table.
        qParam = new MulOrgQPRpt(filterInfo, "gl_balance_compare");
        //加载基础资料实体过滤器
        QFilter baseDataAmF = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping",Long.valueOf(filterInfo.getLong("org")));
        QFilter enableF = new QFilter("enable","=", true);
        QFilter srcAcctTblF = new QFilter("srcacttable","=",filterInfo.getLong("accounttable"));
        QFilter goalAcctViewF = new QFilter("goalacttable.fbasedataid_id","=",filterInfo.getLong("toaccounttable"));
        QFilter mappingTypeF = new QFilter("mappingtype","=", MappingTypeEnum.PRIMARY_SECONDARY.getValue());
        final String acctKey = "bd_accountmapping";
        Map<Object, DynamicObject> accountMappingMap = BusinessDataServiceHelper.loadFromCache(acctKey,"srcacttable,goalacttable,goalacttable.masterid,mappinginfoentry,mappinginfoentry.srcact,mappinginfoentry.goalact,mappinginfoentry.goalact.accounttable",
            new QFilter[]{baseDataAmF,enableF,srcAcctTblF,goalAcctViewF,mappingTypeF});
        if (null != accountMappingMap && accountMappingMap.size() != 0) {
            for (Map.Entry<Object, DynamicObject> entry : accountMappingMap.entrySet()) {
                for (DynamicObject source : entry.getValue().getDynamicObjectCollection("mappinginfoentry")){
                    // Only mapping rows whose goal account belongs to the chosen target table are
                    // kept; a later row with the same source master id overwrites the earlier one.
                    if (source.getLong("goalact.accounttable.id") == filterInfo.getLong("toaccounttable")){
                        sourceToTargetAcc.put(source.getLong("srcact.masterid"), source.getLong("goalact.masterid"));
                    }
                }
            }
        } else {
            // With no mapping, comparing two different tables cannot proceed, but the same table
            // can compare each account with itself.
            if (filterInfo.getLong("accounttable") != filterInfo.getLong("toaccounttable")){
                throw new KDBizException(ResManager.loadKDString("未找到符合条件的科目对照关系","AccountCompareBalanceRptPlugin_1","fi-gl-report", new Object[0]));
            }else {
                sameTable = true;
            }
        }
    }

    /**
     * 查询名称变换前或者变换后的科目余额
     */
    private DataSet queryBalance(ReportQueryParam queryParam, boolean isQueryOldBal) {
        FilterInfo filterInfo = queryParam.getFilter();

        QueryParam param = new QueryParam();
        String currencyId = filterInfo.getString("currency");
        long booktype = 0L;
        // Any currency value other than the two keywords is taken as a currency id, so it must
        // parse as a long.
        if (!"basecurrency".equals(currencyId) && !"allcurrency".equals(currencyId)) {
            param.setCurrencyIds(new Long[]{Long.valueOf(currencyId)}); //设置币别id
        }
        //查询条件设置
        param.setOnlyLeafAcctBal(true);//只查询末级科目余额
        Long acctTblId = 0L;
        //查询开始期间
        Long periodId = filterInfo.getLong("startperiod");
        List<Long> accounts = new ArrayList(16);
        //科目
        DynamicObjectCollection accountcoll = filterInfo.getDynamicObjectCollection("account");
        if(accountcoll != null) {
            for(DynamicObject account : accountcoll) {
                accounts.add(Long.valueOf(account.getLong("id")));
            }
        }
        // The source query uses the filter's own table, book type and selected accounts.
        if (isQueryOldBal) {
            //查询原来的科目余额
            acctTblId = filterInfo.getLong("accounttable");
            booktype = filterInfo.getLong("booktype");
            if (accounts.size() != 0){
                param.setAccountFilter(new QFilter("id", "in", accounts));
            }
        } else {
            //查询名称变换后的科目余额
            acctTblId = filterInfo.getLong("toaccounttable");
            booktype = filterInfo.getLong("tobooktype");
            // For the target query the selected ids are used as is only for the same table;
            // otherwise each id is looked up as a key in sourceToTargetAcc, and with an empty map
            // no account filter is set.
            if (accounts.size() != 0 && sameTable){
                param.setAccountFilter(new QFilter("id", "in", accounts));
            } else if (accounts.size() != 0 && sourceToTargetAcc.size() !=0) {
                List<Long> accountTos = new ArrayList<>(accounts.size());
                for (Long account : accounts) {
                    accountTos.add(sourceToTargetAcc.get(account));
                }
                param.setAccountFilter(new QFilter("id","in", accountTos));
            }
        }
        // Debit and credit amounts are renamed below rather than kept, so that source and target
        // columns keep distinct names once joined.
        DataSet dSet = BalanceQueryExecutor.getInstance().getBalance(SELECT_FIELDS, qParam.getFilteredChildOrg().toArray(new Long[0]), booktype, acctTblId, periodId, periodId,
            param);
        List<String> list = GLUtil.getDataSetCols(dSet);
        //原币发生额列重命名后再加入
        list.remove("debitfor");
        list.remove("creditfor");
        if (isQueryOldBal) {
            //查询原来的科目余额
            list.remove("endfor");
            //借方期末余额
            list.add("case when endfor>0 then endfor else 0.0 end as debitendfor");
            //贷方期末余额
            list.add("case when endfor>0 then 0.0 else -1*endfor end as creditendfor");
            //借方发生额
            list.add("debitfor debitcurfor");
            //贷方发生额
            list.add("creditfor creditcurfor");
        } else {
            //查询名称变换后的科目余额
            //科目
            list.remove("account");
            // Target columns carry the "to" suffix so joinNewBalanceSet can match them against
            // source rows by account and currency.
            list.add("account accountto");
            //币别
            list.remove("currencyfor");
            list.add("currencyfor currencyto");
            //期末原币
            list.remove("endfor");
            //借方期末余额
            list.add("case when endfor>0 then endfor else 0.0 end as debitendto");
            //贷方期末余额
            list.add("case when endfor>0 then 0.0 else -1*endfor end as creditendto");
            //借方发生额
            list.add("debitfor debitcurto");
            //贷方发生额
            list.add("creditfor creditcurto");
        }
        return dSet.select(list.toArray(new String[0]));
    }

    /**
     *组装参照科目
     */
    private DataSet buildAccountRefRst(DataSet oldBalanceSet, DataSet newBalanceSet) {
        DataSet accountCompareSet = getAccountCompareSet();

        List<String> balCols = GLUtil.getDataSetCols(oldBalanceSet);
        balCols.remove("account");//科目变换前
        DataSet resultSet;
        // With a mapping, the inner join keeps only source rows whose account has a target, and
        // each row then carries both accountfor and accountto.
        if (accountCompareSet != null) {
            List<String> compareCols = new ArrayList<>(8);
            compareCols.add(ACCOUNT_TO);
            compareCols.add(ACCOUNT_FOR);
            JoinDataSet oJoinDataSet = oldBalanceSet.join(accountCompareSet, JoinType.INNER).on("account",ACCOUNT_FOR);//内连接原来的科目余额和科目对照关系
            resultSet = oJoinDataSet.select(balCols.toArray(new String[0]), compareCols.toArray(new String[0])).finish();
        } else {
            // Without a mapping each account is its own target, so both reference columns copy the
            // account.
            balCols.add("account accountto");
            balCols.add("account accountfor");
            resultSet = oldBalanceSet.select(balCols.toArray(new String[0]));
        }

        // Sums are taken from resultSet before it is replaced by the joined set, so they reflect
        // source balances only.
        DataSet sumSet = sumOldBalByRef(resultSet);
        //合并两个dataset
        resultSet = joinNewBalanceSet(newBalanceSet, resultSet);
        //统计差额
        resultSet = diffBalanceSet(resultSet,sumSet);
        return resultSet;
    }

    /**
     * 获取科目对照关系
     */
    private DataSet getAccountCompareSet() {
        RowMeta meta = new RowMeta(
            new String[] {ACCOUNT_FOR, ACCOUNT_TO},
            new DataType[] {DataType.LongType, DataType.LongType});
        List<Object[]> datas = new ArrayList<>(1024);
        // Returns null for an empty mapping, which buildAccountRefRst treats as the self-mapping
        // case.
        if(sourceToTargetAcc.size() == 0){
            return null;
        }
        for (Map.Entry<Long, Long> entrys : sourceToTargetAcc.entrySet()){
            datas.add(new Object[] {entrys.getKey(), entrys.getValue()});
        }
        return Algo.create(this.getClass().getName()).createDataSet(datas.iterator(), meta);
    }

    /**
     * 按参照科目分组求和
     * @param resultSet 原科目余额表
     * @return 分组求和结果
     */
    private DataSet sumOldBalByRef(DataSet resultSet) {
        List<String> groupFields = new ArrayList<>(8);
        groupFields.add(ACCOUNT_TO);
        groupFields.add("currencyfor");
        // A copy is passed because resultSet is read again by joinNewBalanceSet after this method
        // returns.
        DataSet sumSet = MulOrgQPRpt.gainSumSet(resultSet.copy(), groupFields.toArray(new String[0]),
            new String[] {"debitcurfor","creditcurfor","debitendfor","creditendfor"});
        List<String> cols = GLUtil.getDataSetCols(sumSet);
        //借方发生额
        cols.remove("debitcurfor");
        // Each summed column gets a "sum" suffix so it cannot clash with the per-row source
        // columns when diffBalanceSet joins it back.
        cols.add("debitcurfor debitcurforsum");
        //贷方发生额
        cols.remove("creditcurfor");
        cols.add("creditcurfor creditcurforsum");
        //期末借方余额
        cols.remove("debitendfor");
        cols.add("debitendfor debitendforsum");
        //期末贷方余额
        cols.remove("creditendfor");
        cols.add("creditendfor creditendforsum");
        return sumSet.select(cols.toArray(new String[0]));
    }

    /**
     * 合并两个dataset
     */
    private DataSet joinNewBalanceSet(DataSet newBalanceSet, DataSet resultSet) {
        List<String> leftCols = GLUtil.getDataSetCols(resultSet);
        leftCols.remove(ACCOUNT_TO);
        leftCols.add("accountto accounttoleft");
        List<String> rightCols = new ArrayList<>(8);
        rightCols.add("debitcurto");
        rightCols.add("creditcurto");
        rightCols.add("debitendto");
        rightCols.add("creditendto");
        rightCols.add("accountto accounttoright");
        rightCols.add("currencyto");
        // The full join keeps source rows with no target balance and target rows with no source
        // balance, matching on target account and currency.
        JoinDataSet nJoinDataSet =
            resultSet.join(newBalanceSet, JoinType.FULL).on(ACCOUNT_TO, ACCOUNT_TO).on("currencyfor","currencyto");
        DataSet rstSet = nJoinDataSet.select(leftCols.toArray(new String[0]), rightCols.toArray(new String[0])).finish();
        List<String> rstCols = GLUtil.getDataSetCols(rstSet);
        // The missing side of a one-sided row comes back null, so its amounts become 0 for the
        // difference arithmetic that follows.
        replaceNullCol(rstCols,"debitcurto");
        replaceNullCol(rstCols,"creditcurto");
        replaceNullCol(rstCols,"debitendto");
        replaceNullCol(rstCols,"creditendto");
        replaceNullCol(rstCols,"debitcurfor");
        replaceNullCol(rstCols,"creditcurfor");
        replaceNullCol(rstCols,"debitendfor");
        replaceNullCol(rstCols,"creditendfor");
        rstCols.remove("accounttoleft");
        rstCols.remove("accounttoright");
        // Takes the account and currency from whichever side of the full join is present.
        rstCols.add("case when accounttoright is null then accounttoleft else accounttoright end as accountto");
        rstCols.remove("currencyfor");
        rstCols.remove("currencyto");
        rstCols.add("case when currencyfor is null then currencyto else currencyfor end as currencyfor");
        rstSet = rstSet.select(rstCols.toArray(new String[0]));
        return rstSet;
    }
    /**
     * Rewrites the column as itself or 0 under the same name; it is appended to the end, so column
     * order changes.
     */
    private void replaceNullCol(List<String> rstCols, String field) {
       rstCols.remove(field);
       rstCols.add(String.format("case when %s is null then 0 else %s end %s", field, field, field));
    }
    /**
     * 统计差额
     */
    private DataSet diffBalanceSet(DataSet resultSet, DataSet sumSet) {
        List<String> cols = GLUtil.getDataSetCols(resultSet);
        // leftCols holds only the joined columns, while cols gets the two difference expressions
        // added to it.
        List<String> leftCols = new ArrayList<>(cols.size());
        leftCols.addAll(cols);
        //原币余额差额
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "debitcurto","creditcurto","debitcurforsum","creditcurforsum","debitdiffcur"));
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "debitendto","creditendto","debitendforsum","creditendforsum","debitdiffend"));

        // A target-only row finds no source sum, so its sums are zero-filled below and the
        // difference equals the target net.
        JoinDataSet rJoinDataSet = resultSet.join(sumSet, JoinType.LEFT).on(ACCOUNT_TO, ACCOUNT_TO).on("currencyfor","currencyfor");
        List<String> rightCol = new ArrayList<>(4);
        rightCol.add("debitcurforsum");
        rightCol.add("creditcurforsum");
        rightCol.add("debitendforsum");
        rightCol.add("creditendforsum");
        DataSet rstSet = rJoinDataSet.select(leftCols.toArray(new String[0]),rightCol.toArray(new String[0])).finish();
        List<String> rstCols = GLUtil.getDataSetCols(rstSet);
        replaceNullCol(rstCols,"debitcurforsum");
        replaceNullCol(rstCols,"creditcurforsum");
        replaceNullCol(rstCols,"debitendforsum");
        replaceNullCol(rstCols,"creditendforsum");
        rstSet = rstSet.select(rstCols.toArray(new String[0]));
        // Selecting cols computes the differences and drops the four sum columns, which appear
        // only inside those expressions.
        rstSet = rstSet.select(cols.toArray(new String[0]));
        //期末余额差额拆分为借方、贷方
        List<String> rstCols2 = GLUtil.getDataSetCols(rstSet);

        rstCols2.remove("debitdiffend");
        rstCols2.remove("creditdiffend");
        // Both expressions read the signed debitdiffend from the previous set, so -25 gives
        // debitdiffend 0 and creditdiffend 25.
        rstCols2.add("case when debitdiffend>0 then debitdiffend else 0.0 end as debitdiffend");
        rstCols2.add("case when debitdiffend>0 then 0.0 else -1*debitdiffend end as creditdiffend");
        return rstSet.select(rstCols2.toArray(new String[0]));
    }
}
