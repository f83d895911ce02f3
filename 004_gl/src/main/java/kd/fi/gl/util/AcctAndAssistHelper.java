/*
 * Fetches period balances for a set of accounts, each paired with dimension combinations, and
 * returns one data set that holds a column for every dimension involved. getAssFilterAndAssDs
 * first collects the dimensions and their values, then groups accounts by combination. It resolves
 * those accounts to leaf accounts that carry all the combination's dimension types, and finally
 * queries balances per group of dimension names and joins the assist data. Leaf resolution walks
 * the account tree level by level through the parent field, merging account versions that share a
 * number and filtering leaves by the organisation's base-data filter. The caller's QueryParam is
 * changed while balances are fetched.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.BalanceQueryParam;

/**
 * Holds no state besides the logger; every map used by a call is built inside that call and passed
 * down explicitly.
 */
public class AcctAndAssistHelper {

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * 按科目及维度组合查询余额，并补出维度字段
     *
     * @param sels 查询字段
     * @param param 查询过滤条件
     * @param queryParam 余额查询参数
     * @param accountAssgrp 科目和维度组合
     * @param deriveMap 字段别名（aliasAcct、aliasAssgrp）
     * @return 带维度字段的余额数据集
     */
    public DataSet getAssFilterAndAssDs(String sels, BalanceQueryParam param, QueryParam queryParam,
                                        Map<Long, List<Map<String, Long>>> accountAssgrp, Map<String, Object> deriveMap) {

        // With no accounts, every derived map stays empty, no balance query runs, and the method
        // returns null rather than an empty data set.
        if (accountAssgrp == null) {
            accountAssgrp = new HashMap<>();
        }

        //收集所有维度及其维度值
        Map<String, Set<Long>> flexToIdsMap = collectFlexsAndVal(accountAssgrp);

        //key:科目维度组合或科目下所有维度组合  value ：完全符合该组合的科目集合
        Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap = new HashMap<>();
        //将科目维度组合都放入flexsAcctIdsMap中
        putFlexsToDsMap(accountAssgrp, flexToIdsMap, flexsAcctIdsMap);
        /*获取这些维度组合可能对应的科目的所有末级*/
        Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap = getLeafAcctByFlexs(flexsAcctIdsMap, param);

        // Logs the intermediate maps so that a balance that comes out wrong can be traced back to
        // the combinations and leaf accounts used.
        log.info("余额表取数accountAssgrp：" + accountAssgrp.toString());
        log.info("余额表取数flexToIdsMap：" + flexToIdsMap.toString());
        log.info("余额表取数flexsAcctIdsMap：" + flexsAcctIdsMap.toString());
        log.info("余额表取数allFlexsToLeafAcctMap: " + allFlexsToLeafAcctMap.toString());
        //按维度字段集合分段取余额，再按维度组合过滤出对应科目的余额，并拼接其维度字段
        return joinAssistSet(param, queryParam, sels, allFlexsToLeafAcctMap, flexsAcctIdsMap, deriveMap, flexToIdsMap);
    }

    /*按维度组合取余额，并关联辅助资料数据集补出维度字段，生成合并后的余额数据集*/
    private DataSet joinAssistSet(BalanceQueryParam param, QueryParam queryParam, String sels, Map<Set<String>, Set<Long>> allFlexsToLeafAcctMap,
                                  Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap, Map<String, Object> deriveMap, Map<String, Set<Long>> flexToIdsMap) {
        // One assist data set per dimension, mapping an assist group id to that dimension's value;
        // these are joined onto the balances below.
        Map<String, DataSet> flexToDSMap = putFlexToDSMap(flexToIdsMap);
        Set<String> allFlexs = flexToIdsMap.keySet();

        DataSet resultSet = null;
        List<String> resultList = new ArrayList<>();
        // The caller names the balance columns holding the account id and the assist group id;
        // both are needed for the filter and the join.
        String acctKey = (String) deriveMap.get("aliasAcct");
        String hgKey = (String) deriveMap.get("aliasAssgrp");

        //取到这些科目相对应的余额后，根据维度组合拆分到flexsAcctIdsMap，使科目余额和其维度组合一一对应
        for (Map.Entry<Set<String>, Set<Long>> allFlexEntry : allFlexsToLeafAcctMap.entrySet()) {

            Set<String> allFlexsSet = allFlexEntry.getKey();
            Set<Long> leafAcctSet = allFlexEntry.getValue();
            // The caller's queryParam is overwritten on each pass, so after this method returns,
            // its account filter is the last group's leaf set.
            queryParam.setAccountFilter(new QFilter("id", "in", leafAcctSet));
            queryParam.setSpecialAccount(false);
            queryParam.setOnlyLeafAcctBal(false);
            // One balance query per distinct set of dimension names, covering the leaf accounts
            // found for that set.
            DataSet balanceSet = queryBalance(param, sels, queryParam);
            List<String> balList = ReportUtils.getSetField(balanceSet);

            //按维度组合拆分余额
            for (Map.Entry<Map<String, Long>, Set<Long>> entry : flexsAcctIdsMap.entrySet()) {
                Map<String, Long> flexMap = entry.getKey();
                Set<Long> acctIds = entry.getValue();
                Set<String> flexs = flexMap.keySet();
                // Each query serves only the combinations whose dimension names equal this group's
                // names; for example, the group {a} skips {a:1,b:2} but handles {a:1} and
                // {a:null}.
                if (!allFlexsSet.equals(flexs) || acctIds == null || acctIds.isEmpty()) {
                    continue;
                }
                Map<String, Object> acctIdsMap = new HashMap<>();
                acctIdsMap.put("acctIds", acctIds);
                // Keeps only the balance rows whose account column is one of the accounts that
                // declared this exact combination.
                DataSet assistBalSet = balanceSet.filter(acctKey + " in acctIds", acctIdsMap);
                // An empty combination requests no dimension, so every dimension column is added
                // empty to match the shape of the other pieces.
                if (flexMap.isEmpty()) {
                    //维度组合为空时，所有维度字段补空值
                    assistBalSet = assistBalSet.addNullField(allFlexs.toArray(new String[]{}));
                } else {
                    for (Entry<String, Long> flexEntry : flexMap.entrySet()) {
                        String flex = flexEntry.getKey();
                        DataSet flexSet = flexToDSMap.get(flex);
                        JoinType joinType;
                        // A fixed value narrows the assist set to that value and uses an inner
                        // join, dropping balances without it; a null value uses a left join, which
                        // keeps every balance row.
                        if (flexEntry.getValue() != null) {
                            flexSet = flexSet.filter(flex + "=" + flexEntry.getValue());
                            joinType = JoinType.INNER;
                        } else {
                            joinType = JoinType.LEFT;
                        }
                        List<String> balFields = ReportUtils.getSetField(assistBalSet);
                        // Joins the group id to the assist id and keeps the current balance
                        // columns plus the single new dimension column, so the next join sees the
                        // widened field list.
                        assistBalSet = assistBalSet.join(flexSet, joinType).on(hgKey, "id").select(balFields.toArray(new String[]{}), new String[]{flex}).finish();
                    }
                    List<String> selNull = new ArrayList<>(balList.size() + flexs.size());
                    selNull.addAll(balList);
                    for (String flex : flexs) {
                        // A left join leaves the dimension empty where no assist row matched; this
                        // select turns those nulls into 0.
                        selNull.add("case when " + flex + "=null then 0L else " + flex + " end as " + flex);
                    }
                    assistBalSet = assistBalSet.select(selNull.toArray(new String[]{}));//维度值为空时置为0
                    // Dimensions used elsewhere but absent from this combination are added as
                    // empty columns, so all pieces end up with the same column names.
                    List<String> nullFlexList = new ArrayList<>();
                    nullFlexList.addAll(allFlexs);
                    nullFlexList.removeAll(flexs);
                    assistBalSet = assistBalSet.addNullField(nullFlexList.toArray(new String[]{}));
                }

                // The first piece fixes the column order; each later piece is reselected in that
                // order before the union, so the union lines up by position.
                if (resultSet != null) {
                    if (resultList.isEmpty()) {
                        resultList = ReportUtils.getSetField(resultSet);
                    }
                    assistBalSet = assistBalSet.select(resultList.toArray(new String[]{}));
                    resultSet = resultSet.union(assistBalSet);
                } else {
                    resultSet = assistBalSet;
                }
            }
        }

        // Null when no combination produced a piece, for example when there are no accounts.
        return resultSet;
    }

    /*查询当期余额*/
    private DataSet queryBalance(BalanceQueryParam param, String sels, QueryParam queryParam) {
        DataSet balanceSet;
        // Prefers the organisation array when it has entries, otherwise wraps the single
        // organisation id; the period is passed as both start and end, so one period is read.
        if (param.getOrgIds() != null && param.getOrgIds().length > 0) {
            balanceSet = BalanceQueryExecutor.getInstance().getBalance(sels, toLongArray(param.getOrgIds()), param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(), queryParam);
        } else {
            balanceSet = BalanceQueryExecutor.getInstance().getBalance(sels, new Long[]{param.getOrgId()}, param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(), queryParam);
        }
        return balanceSet;
    }


    /**
     * Boxes each primitive id into a new array of the same length; an empty input gives an empty
     * array.
     */
    public Long[] toLongArray(long[] values) {
        Long[] value = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            value[i] = values[i];
        }
        return value;
    }

    /*收集所有维度及其维度值，某维度出现空值或0时该维度不限定取值*/
    private Map<String, Set<Long>> collectFlexsAndVal(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        // An empty set means any value of that dimension is allowed. For [{a:1},{a:2,b:null}] the
        // result is a:{1,2}, b:{}; a later {a:0} resets a to {}.
        Map<String, Set<Long>> flexToIdsMap = new HashMap<>();
        for (Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            List<Map<String, Long>> listFlexs = entry.getValue();
            if (listFlexs == null) {
                continue;
            }
            for (Map<String, Long> map : listFlexs) {
                for (Entry<String, Long> entryFlex : map.entrySet()) {
                    String flex = entryFlex.getKey();
                    if (flexToIdsMap.get(flex) == null) {
                        Set<Long> ids = new HashSet<>();
                        if (entryFlex.getValue() != null && entryFlex.getValue() != 0) {
                            ids.add(entryFlex.getValue());
                        }
                        flexToIdsMap.put(flex, ids);
                    } else if (flexToIdsMap.get(flex).isEmpty()) {
                        continue;
                    } else if (entryFlex.getValue() == null || entryFlex.getValue() == 0) {
                        flexToIdsMap.put(flex, new HashSet<>());
                    } else {
                        flexToIdsMap.get(flex).add(entryFlex.getValue());
                    }
                }
            }
        }
        return flexToIdsMap;
    }

    /*按维度字段集合汇总科目*/
    private Map<Set<String>, Set<Long>> flexsToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        // Regroups by dimension names alone: {a:1}→{10} and {a:2}→{11} become {a}→{10,11}.
        Map<Set<String>, Set<Long>> flexsToAcctMap = new HashMap<>();
        for (Entry<Map<String, Long>, Set<Long>> entry : flexsAcctIdsMap.entrySet()) {
            Set<String> flexs = entry.getKey().keySet();
            Set<Long> acctIds = flexsToAcctMap.computeIfAbsent(flexs, x -> new HashSet<>());
            acctIds.addAll(entry.getValue());
        }
        return flexsToAcctMap;
    }

    /*一种或多种维度组合对应一种或多种科目，找出科目对应的所有末级科目，并按维度字段集合归类*/
    private Map<Set<String>, Set<Long>> getLeafAcctByFlexs(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap, BalanceQueryParam param) {
        // Nothing to resolve; returning early avoids running queries with empty filters.
        if (flexsAcctIdsMap.isEmpty()) {
            return new HashMap<>();
        }
        long orgId;
        // Only the first organisation feeds the base-data filter used to keep leaf accounts, even
        // when several organisations are queried.
        if (param.getOrgIds() != null && param.getOrgIds().length > 0) {
            orgId = param.getOrgIds()[0];
        } else {
            orgId = param.getOrgId();
        }

        //将key为维度组合的集合，改为key为维度字段集合的集合
        Map<Set<String>, Set<Long>> flexsToAcctMap = flexsToAcct(flexsAcctIdsMap);
        //收集所有维度和科目
        Set<String> allFlexs = new HashSet<>();
        Set<Long> allAcctIds = new HashSet<>();
        for (Entry<Set<String>, Set<Long>> entry : flexsToAcctMap.entrySet()) {
            allFlexs.addAll(entry.getKey());
            allAcctIds.addAll(entry.getValue());
        }
        //查询维度对应的核算项目类型id
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter("flexfield", "in", allFlexs).toArray());
        Map<String, Long> typeMap = new HashMap<>();
        for (DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }

        //找到所有的明细科目
        Map<Long, Set<Long>> idToLeafMap = new HashMap<>();
        // Afterwards every account in allAcctIds has an entry, which is at least the account
        // itself.
        getAcctLeaf(allAcctIds, idToLeafMap, orgId);//key 科目id value 所有末级科目id

        /*按维度组合筛选挂有这些核算项目的末级科目*/
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = dbFlexs(flexsToAcctMap, idToLeafMap, typeMap);
        return flexsToLeafAcctMap;
    }

    /*查询科目和维度关系表*/
    private Map<Set<String>, Set<Long>> dbFlexs(Map<Set<String>, Set<Long>> flexsToAcctMap, Map<Long, Set<Long>> idToLeafMap, Map<String, Long> typeMap) {
        Map<Set<String>, Set<Long>> flexsToLeafAcctMap = new HashMap<>(flexsToAcctMap.size());
        for (Entry<Set<String>, Set<Long>> entry : flexsToAcctMap.entrySet()) {
            Set<Long> leafAcctIds = new HashSet<>();
            Set<Long> acctIds = entry.getValue();
            for (Long acctId : acctIds) {
                // getAcctLeaf gave each queried account an entry, so the get here never returns
                // null for accounts taken from flexsToAcctMap.
                leafAcctIds.addAll(idToLeafMap.get(acctId));
            }

            Set<String> flexs = entry.getKey();
            //找到组合维度对应的科目
            StringBuilder sql = new StringBuilder();
            // The joins are appended to sql and their conditions to where; since where is appended
            // after all joins, its placeholders appear in the same order as the values in sp.
            sql.append("select a.fid from T_BD_Account a ");
            StringBuffer where = new StringBuffer();
            List<Long> sp = new ArrayList<>(32);
            where.append(" WHERE a.fid in (");
            for (Long acctId : leafAcctIds) {
                where.append("?,");
                sp.add(acctId);
            }
            where = where.deleteCharAt(where.length() - 1);
            where.append(')');

            Set<Long> flexAcctIds = new HashSet<>(32);
            int i = 1;
            for (String s : flexs) {
                // Each dimension gets its own alias of the link table, so an account matches only
                // if it has a link row for every dimension in the set; with no dimensions, every
                // listed leaf matches.
                sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a")
                        .append(i).append(".fid");
                where.append(" and a").append(i).append(".fasstactitemid = ? ");
                // Type ids follow the leaf ids in sp, matching the order of the placeholders in
                // where.
                sp.add(typeMap.get(s));
                i++;
            }

            // The data set is closed by try-with-resources once its ids have been read.
            try (DataSet dataSet = queryDataSetMethod(this.getClass().getName(), DBRoute.of("gl"), sql.append(where).toString(), sp.toArray())) {

                while (dataSet.hasNext()) {
                    flexAcctIds.add(dataSet.next().getLong("fid"));
                }
            }
            flexsToLeafAcctMap.put(flexs, flexAcctIds);
        }
        return flexsToLeafAcctMap;
    }

    /**
     * Thin wrapper around the gl database route query, taking the SQL with positional parameters.
     */
    private DataSet queryDataSetMethod(String name, DBRoute gl, String toString, Object[] toArray) {
        return DB.queryDataSet(name, gl, toString, toArray);
    }

    /*如果有末级为否的科目就需要递归找到该科目的所有明细科目id*/
    private void getAcctLeaf(Set<Long> acctIds, Map<Long, Set<Long>> idToLeafMap, long orgId) {
        // Works on a copy, because the helpers below add and clear ids, while acctIds must stay
        // the original request for the self-leaf step at the end.
        Set<Long> allAcctIds = new HashSet<>();
        allAcctIds.addAll(acctIds);
        Map<String, Long> numberToIdMap = new HashMap<>();

        /*查询科目及其主版本科目，并将编码与科目id的对应关系放在 numberToIdMap中*/
        getMidAndNumByAcctId(allAcctIds, numberToIdMap);//allAcctIds中包含了所有的版本科目id

        //key 科目id value 科目id
        Map<Long, Set<Long>> pIdToIdMap = new HashMap<>(allAcctIds.size());
        // At the start, each account is the only requested account it stands for; child levels
        // inherit these sets as the walk goes down.
        for (long acctId : allAcctIds) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(acctId);
            pIdToIdMap.put(acctId, idSet);//此时是一一对应的关系
        }
        /*递归查找下级科目，将末级科目id放入idToLeafMap*/
        queryAcctAllLeaf(allAcctIds, pIdToIdMap, idToLeafMap, 0);//key 科目id value 末级科目id
        // Base-data visibility for the chosen organisation decides which leaf accounts survive.
        QFilter fbasedata = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        /*按编码合并各版本科目的末级科目，并按组织过滤*/
        uLeafAcctIdAndMid(idToLeafMap, fbasedata, numberToIdMap);
        /*未找到末级科目的科目以自身作为末级*/
        for (long acctId : acctIds) {
            Set<Long> allLeafAcctIds = idToLeafMap.computeIfAbsent(acctId, x -> new HashSet<>());
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);//本身就是末级科目
            }
        }
    }

    /**
     * 补充科目的主版本及同主版本的科目，并按编码记录科目id
     *
     * @param acctIds      所有版本科目id
     * @param numberToIdMap 所有编码科目的 Code-Id键值对
     */
    private void getMidAndNumByAcctId(Set<Long> acctIds, Map<String, Long> numberToIdMap) {
        /*查询科目的编码和主版本*/
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, number",
                new QFilter[]{new QFilter("id", "in", acctIds)});
        // For numbers repeated among the requested ids, put keeps the last id read; the master id
        // is added so that the next query can reach sibling versions.
        for (Row row : acctSet) {
            long masterId = row.getLong("masterid");
            numberToIdMap.put(row.getString("number"), row.getLong("id"));
            acctIds.add(masterId);
        }

        /*根据主版本查询所有版本科目，补充上一步没有的编码*/
        DataSet numebrAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id,number,masterid",
                new QFilter[]{new QFilter("masterid", "in", acctIds)});

        // putIfAbsent keeps the ids recorded by the first query and only fills numbers seen for
        // the first time.
        for (Row row : numebrAcctSet) {
            numberToIdMap.putIfAbsent(
                    row.getString("number"), row.getLong("id"));
            acctIds.add(row.getLong("id"));
        }

    }

    /**
     * 按科目编码合并各版本科目的末级科目，并只保留符合基础资料过滤条件的末级科目
     */
    private void uLeafAcctIdAndMid(Map<Long, Set<Long>> idToLeafMap, QFilter fbasedata, Map<String, Long> numberToIdMap ) {
        // The keys are every version id that received leaves during the walk.
        Set<Long> idSet = idToLeafMap.keySet();

        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",
                new QFilter[]{new QFilter("id", "in", idSet)});
        Map<Long, String> idToNumberMap = new HashMap<>(16);//存储科目id为key 科目number为 value的map
        for (Row row : acctSet) {
            idToNumberMap.put(row.getLong("id"), row.getString("number"));
        }
        //将所有科目的number匹配到对应的末级科目
        Map<String, Set<Long>> numberToLeafMap = new HashMap<>();
        // Versions sharing a number pool their leaves: ids 101 and 102, both numbered 1002 with
        // leaves {201} and {202}, give 1002→{201,202}.
        for (Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            String number = idToNumberMap.get(entry.getKey());
            Set<Long> ids = numberToLeafMap.computeIfAbsent(number, x -> new HashSet<>());//key:科目编码 value:末级科目
            ids.addAll(entry.getValue());//所有相同编码下的末级科目id
        }
        for (Entry<String, Set<Long>> entry : numberToLeafMap.entrySet()) {
            String number = entry.getKey();
            // The pooled set is stored under the id recorded for that number, overwriting its
            // previous entry; other version keys keep their own sets.
            long acctId = numberToIdMap.get(number);
            Set<Long> accleafId=entry.getValue();
                idToLeafMap.put(acctId,accleafId);
        }

        //收集所有末级科目id
        Set<Long> allLeafSet = new HashSet<>();
        Collection<Set<Long>> collLeafIds = idToLeafMap.values();
        for (Set<Long> set : collLeafIds) {
            allLeafSet.addAll(set);
        }
        //通过这些所有末级科目的id，找到符合过滤条件的末级科目
        DataSet leafAcctDS = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",new QFilter[]{new QFilter("id", "in", allLeafSet), fbasedata});
        Set<Long> leafAcctSet = new HashSet<>();
        for (Row row : leafAcctDS) {
            leafAcctSet.add(row.getLong("id"));
        }
        //只保留符合条件的末级科目
        Map<Long, Set<Long>> resultMap = new HashMap<>(idToLeafMap.size());
        for (Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            Set<Long> leafSet = entry.getValue();
            // Filters each set in place; sets are shared between keys here, so a set reached twice
            // is simply filtered again.
            leafSet.retainAll(leafAcctSet);
            resultMap.put(entry.getKey(), leafSet);
        }
        // The caller's map object is kept and refilled, since getAcctLeaf reads it after this
        // call.
        idToLeafMap.clear();
        idToLeafMap.putAll(resultMap);
    }

    /**
     * 寻找所有的末级科目，
     * @param acctIds 上级科目
     * @param leafIdsToAcctIdsMap key:上级科目id value:对应的查询科目id
     * @param idToAllLeafMap 末级科目
     * @param isRepeatIndex 递归深度
     */
    private void queryAcctAllLeaf(Set<Long> acctIds, Map<Long, Set<Long>> leafIdsToAcctIdsMap, Map<Long, Set<Long>> idToAllLeafMap, int isRepeatIndex) {
        /*通过科目的parent字段来进行父子级关系的匹配*/
        try (DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id,number, masterid, parent, isleaf",
                new QFilter[]{new QFilter("parent", "in", acctIds)})) {
            // The set of parents has served as this level's filter; it is refilled with the
            // non-leaf children, which become the next level.
            acctIds.clear();
            for (Row row : acctSet) {
                long pid = row.getLong("parent");
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // Maps a parent to the requested accounts it descends from; each parent in this
                // level was registered before this query.
                Set<Long> acctIdSet = leafIdsToAcctIdsMap.get(pid);
                boolean isLeaf = row.getBoolean("isleaf");
                // A leaf child adds both its id and its master id to the leaf set of every
                // requested ancestor.
                if (isLeaf) {
                    for (Long acctId : acctIdSet) {
                        Set<Long> allLeaf = idToAllLeafMap.get(acctId) == null ? new HashSet<>() : idToAllLeafMap.get(acctId);
                        allLeaf.add(id);//所有的末级科目id和masterid
                        allLeaf.add(masterId);

                        idToAllLeafMap.put(acctId, allLeaf);
                    }
                } else {
                    // Non-leaf children continue the walk under both their id and master id, and
                    // inherit the parent's requested accounts.
                    acctIds.add(id);
                    acctIds.add(masterId);
                    Set<Long> idSet = leafIdsToAcctIdsMap.get(id) == null ? new HashSet<>() : leafIdsToAcctIdsMap.get(id);
                    idSet.addAll(acctIdSet);
                    leafIdsToAcctIdsMap.put(id, idSet);
                    // Both keys point to the same set, so ancestors added through either version
                    // are seen by both.
                    leafIdsToAcctIdsMap.put(masterId, idSet);
                }
            }
            // The walk ends when a level has no non-leaf children, or after more than a thousand
            // levels.
            if (acctIds.isEmpty()) {
                return;
            }
            if (isRepeatIndex <= 1000) {
                isRepeatIndex++;
                queryAcctAllLeaf(acctIds, leafIdsToAcctIdsMap, idToAllLeafMap, isRepeatIndex);
            }
        }
    }

    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        // Wraps the ORM data set query with no sort order.
        DataSet assistSet = QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);

        return assistSet;
    }

    private void putFlexsToDsMap(Map<Long, List<Map<String, Long>>> accountAssgrp, Map<String, Set<Long>> flexToIdsMap, Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap) {
        for (Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            //key:科目id value:维度组合
            long acctId = entry.getKey();
            List<Map<String, Long>> mapList = entry.getValue();

            // An account with no combinations is registered under the empty combination, which
            // requests no dimension columns.
            if (mapList == null || mapList.isEmpty()) {
                Map<String, Long> flexMap = new HashMap<>();
                //科目未设置维度组合时，以空组合登记
                putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                continue;
            }

            for (Map<String, Long> singFlexs : mapList) {
                if (singFlexs != null && !singFlexs.isEmpty()) {
                    //将科目和科目的维度组合放入flexsAcctIdsMap中
                    putFlexToAcct(flexsAcctIdsMap, singFlexs, acctId);
                } else {
                    Map<String, Long> flexMap = new HashMap<>();
                    putFlexToAcct(flexsAcctIdsMap, flexMap, acctId);
                }
            }
            // Counted after each account: more than 200 distinct combinations across accounts
            // raises a business exception; identical combinations merge and count once.
            if (flexsAcctIdsMap.size() > 200) {
                throw new KDBizException(ResManager.loadKDString("一次查询维度组合不能超过200种", "AcctAndAssistHelper_0", "fi-gl-mservice", new Object[0]));
            }
        }
    }

    private void putFlexToAcct(Map<Map<String, Long>, Set<Long>> flexsAcctIdsMap, Map<String, Long> flexMap, long acctId) {
        //维度组合作为key
        Set<Long> acctIds = flexsAcctIdsMap.get(flexMap) == null ? new HashSet<>() : flexsAcctIdsMap.get(flexMap);
        acctIds.add(acctId);
        flexsAcctIdsMap.put(flexMap, acctIds);
    }

    /*根据维度查辅助资料，得到辅助维度的数据集，key:维度*/
    private Map<String, DataSet> putFlexToDSMap(Map<String, Set<Long>> flexToIdsMap) {
        Map<String, DataSet> flexToDSMap = new HashMap<>(flexToIdsMap.size());
        for (Entry<String, Set<Long>> entry : flexToIdsMap.entrySet()) {
            String flex = entry.getKey();
            Set<Long> assVals = entry.getValue();
            // Renames hg to id for the join and assval to the dimension name, so the joined column
            // carries that name.
            String selectFields = "hg id, assval " + flex;
            QFilter fasstype = new QFilter("asstype", "=", flex);
            //指定了维度值时按维度值过滤
            QFilter fassval = null;
            // fassval stays null when the set is empty, which is the case where any value of the
            // dimension is wanted.
            if (!assVals.isEmpty()) {
                fassval = new QFilter("assval", "in", assVals);
            }

            DataSet assValSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd", selectFields, fasstype.and(fassval).toArray(), null);
            flexToDSMap.put(flex, assValSet);
        }

        return flexToDSMap;
    }
}
