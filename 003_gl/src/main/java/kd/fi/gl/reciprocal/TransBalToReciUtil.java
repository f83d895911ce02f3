/*
 * Turns an account's opening balances into reciprocal initialization records (gl_initacccurrent)
 * and later checks that the two still agree. transBalanceToReciprocalAndSave reads balance rows in
 * batches of 5000. For each batch, handleSaveReciprocal cuts every balance assist group down to
 * its reciprocal-check dimensions, handleSaveMap merges records that share currency and reduced
 * group, and validateReciprocalInit reconciles base-currency amounts before saving.
 * compareBalanceWithReciprocal compares account totals, then walks both data sets in step,
 * collecting mismatches as (account, currency, group) entries that become message lines.
 * collectNotAccheckFlexField must run first, because the dimension lists it fills and the group
 * mappings live on the instance across batches.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 期初余额导入
 *
 */
public class TransBalToReciUtil {


    //已建立的辅助维度值到辅助组id的映射，key为gl_assist的assvals
    private Map<String, Long> assgrpValues = new HashMap<>();

    //原有的assgrp的id到新的assgrp的id的映射
    private Map<Long, Long> assgrpReplace = new HashMap<>();

    //日志
    private static Log logger = LogFactory.getLog(TransBalToReciUtil.class);

    /**
     * Returns the group id that handleSaveReciprocal recorded for a raw assvals JSON text. Only
     * groups that needed no rebuilding are recorded here, so the key of a rebuilt group gives
     * null.
     */
    protected Long getAssgrpValues(String key) {
        return assgrpValues.get(key);
    }


    /**
     * 根据科目余额表的期初原币、期初本位币金额引入往来初始化
     */
    public StringBuilder transBalanceToReciprocalAndSave(DynamicObject account, Set<Long> assIdSet,
        Long periodId, Long[] currencyIds, AccountBookInfo accountBookInfo) {
        // Merged records keyed by currency and rebuilt group; its values are what a batch saves.
        Map<String, DynamicObject> readyToSaveMap = new HashMap<>();
        // Records built from balance rows that still carry the balance's original assist group id.
        List<DynamicObject> notReadySaveList = new ArrayList<>();
        // Keys are the original group ids seen in the batch; handleSaveReciprocal clears it and
        // refills it with the reduced dimension maps of groups that need rebuilding.
        Map<Long, Map<String, Object>> assgrpMap = new HashMap<>();
        //重新加载科目
        account = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
        String number = account.getString("number");
        String fullName = account.getString("fullname");
        String accountShow = number + fullName;
        // Fills the reciprocal and non-reciprocal dimension lists that handleSaveReciprocal reads,
        // so it has to run before any batch is processed.
        collectNotAccheckFlexField(account);
        // Every balance amount is multiplied by this value, so a dc of -1 turns a beginfor of 100
        // into an amountfor of -100.
        BigDecimal dc = new BigDecimal(account.getString("dc"));//金额方向
        //期初期间
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        // Base currency id, used by validateReciprocalInit to pick the records whose two amounts
        // must agree.
        long curLocal = accountBookInfo.getBaseCurrencyId();
        StringBuilder validateMsg = new StringBuilder();

        // A null data set means there is no opening balance; then only the final call below runs,
        // with an empty batch.
        try (DataSet ds = ReciprocalInitUtils.getBalanceNoAccheck(accountBookInfo, account, assIdSet, periodId,
            currencyIds)) {
            //为空说明没有期初余额数据
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Rows whose original and local opening amounts are both zero produce no
                    // record.
                    if (row.getBigDecimal("beginfor").compareTo(BigDecimal.ZERO) == 0 && row.getBigDecimal("beginlocal")
                        .compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    DynamicObject reciprocalInit = initReciprocalInit(accountBookInfo);
                    //往来的日期使用期初期间起始日期的前一天
                    Date date = period.getDate("begindate");
                    // Subtracts 86,400,000 ms, one day, so a period beginning on the 1st gives the
                    // last day of the previous month as both business date and due date.
                    date = new Date(date.getTime() - 1000 * 60 * 60 * 24);
                    //币别
                    Long currencyId = row.getLong("currency");
                    reciprocalInit.set("account", account.get("id"));
                    reciprocalInit.set("currency", currencyId);
                    reciprocalInit.set("amountfor",
                        row.getBigDecimal("beginfor").multiply(dc));
                    reciprocalInit.set("amountlocal",
                        row.getBigDecimal("beginlocal").multiply(dc));
                    reciprocalInit.set("description", ResManager.loadKDString("初始化金额", "TransBalToReciUtil_0",
                        "fi-gl-common", new Object[0]));
                    reciprocalInit.set("bizdate", date);
                    reciprocalInit.set("deadlinedate", date);
                    //余额的辅助核算组
                    Long balAssgrpId = row.getLong("assgrp");
                    // The balance's own group is kept for now; handleSaveReciprocal later swaps it
                    // for a group holding only reciprocal-check dimensions.
                    reciprocalInit.set("assgrp", balAssgrpId);
                    // A null value only registers the id; handleSaveReciprocal loads the group
                    // details for every key.
                    assgrpMap.put(balAssgrpId, null);

                    notReadySaveList.add(reciprocalInit);
                    //每5000条数据处理一批
                    if (notReadySaveList.size() >= 5000) {
                        validateAndSaveReciprocalInit(account, readyToSaveMap, notReadySaveList, assgrpMap, accountShow,
                            curLocal, validateMsg);
                        if (validateMsg.length() > 0) {
                            return validateMsg;
                        }
                        // All three collections are emptied for the next batch; assgrpValues and
                        // assgrpReplace on the instance are kept.
                        notReadySaveList.clear();
                        readyToSaveMap.clear();
                        assgrpMap.clear();
                    }

                }


            }
        }
        // Handles the last partial batch; it also runs when no row was read.
        validateAndSaveReciprocalInit(account, readyToSaveMap, notReadySaveList, assgrpMap, accountShow, curLocal,
            validateMsg);
        return validateMsg;

    }

    /**
     * 校验并保存
     */

    private void validateAndSaveReciprocalInit(DynamicObject account, Map<String, DynamicObject> readyToSaveMap,
        List<DynamicObject> notReadySaveList, Map<Long, Map<String, Object>> assgrpMap, String accountShow,
        long curLocal, StringBuilder validateMsg) {
        // handleSaveReciprocal returns an empty text on success or a missing-dimension message.
        // Only on that message is nothing saved. Otherwise the map's live values view is checked
        // by validateReciprocalInit and then saved, so records it removes for mismatched amounts
        // are left out of the save.
        validateMsg.append(handleSaveReciprocal(account, readyToSaveMap, notReadySaveList, assgrpMap));
        if (!validateMsg.toString().isEmpty()) {
            //存在错误，不保存
            return;
        }

        //待保存的往来初始化数据
        Collection<DynamicObject> reciprocalColl = readyToSaveMap.values();
        //校验本位币初始化金额
        validateMsg.append(validateReciprocalInit(accountShow, curLocal, reciprocalColl));
        //保存数据
        SaveServiceHelper.save(reciprocalColl.toArray(new DynamicObject[0]));
    }

    /**
     * 校验往来初始化中的本位币与原币金额是否相等
     */
    private StringBuilder validateReciprocalInit(String accountShow, long curLocal,
        Collection<DynamicObject> reciprocalColl) {
        //记录金额不一致的辅助核算组，用于最后拼接错误信息
        Set<Long> assgrpIdSet = new HashSet<>();
        //记录初始化金额错误的币别，用于最后拼接错误信息
        Set<Long> currencyIdSet = new HashSet<>();
        // Each entry holds account text, currency id and group id. The ids are also collected in
        // the two sets so the names are looked up once after the loop.
        List<List<Object>> msgCacheList = new ArrayList<>();
        StringBuilder validateMsg = new StringBuilder();

        // Loops over an array copy so that removing a record from the collection inside the loop
        // does not disturb the iteration.
        DynamicObject[] reciprocalArray = reciprocalColl.toArray(new DynamicObject[0]);
        for (int i = 0; i < reciprocalArray.length; i++) {
            DynamicObject reciprocalInit = reciprocalArray[i];
            // Only base-currency records need equal original and local amounts; foreign-currency
            // records pass unchanged.
            if (curLocal != reciprocalInit.getLong("currency")) {
                continue;
            }
            BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
            BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");
            amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
            amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;
            // A zero on one side is filled from the other, so amountfor 0 with amountlocal 80
            // becomes 80 and 80. Only two different non-zero amounts, such as 80 and 75, are
            // rejected.
            if (amountFor.signum() == 0) {
                reciprocalInit.set("amountfor", amountLocal);
            } else if (amountLocal.signum() == 0) {
                reciprocalInit.set("amountlocal", amountFor);
            } else if (amountFor.compareTo(amountLocal) != 0) {
                Long assgrpId = reciprocalInit.getLong("assgrp");
                // curLocal is passed as the currency because only base-currency records reach this
                // point.
                addMsgCache(accountShow, assgrpIdSet, currencyIdSet, msgCacheList, curLocal, assgrpId);
                //金额不一致不允许导入往来初始化
                reciprocalColl.remove(reciprocalInit);
            }
        }

        Map<Long, String> assgrpNameMap = ReciprocalInitUtils.analyzeAssgrpNameById(assgrpIdSet);

        Map<Long, String> currencyNameMap = ReciprocalInitUtils.getCurrencyName(currencyIdSet);
        for (int i = 0; i < msgCacheList.size(); i++) {
            List<Object> msgCache = msgCacheList.get(i);
            String currencyName = currencyNameMap.get((Long) msgCache.get(1));
            String assgrpName = assgrpNameMap.get((Long) msgCache.get(2));
            // One line per cached mismatch, each ending in CRLF, with the currency and group names
            // resolved from the sets.
            validateMsg.append(
                String.format(ResManager.loadKDString(
                    "本位币与原币币别一致，%1$s科目下%2$s币别的%3$s核算维度的原币金额与本位币金额不一致，不能引入余额。",
                    "TransBalToReciUtil_1", "fi-gl-common", new Object[0]) + "\r\n", accountShow,
                    currencyName, assgrpName));
        }
        return validateMsg;
    }

    /**
     * 比较期初余额和往来初始化余额并返回错误信息
     */
    public String compareBalanceWithReciprocal(DynamicObject account, Long periodId, AccountBookInfo accountBookInfo) {
        StringBuilder compareMsg = new StringBuilder();
        // Start time for the total-cost log line at the end.
        long tick = System.currentTimeMillis();

        String number = account.getString("number");
        String fullName = account.getString("fullname");
        String accountShow = number + fullName;
        BigDecimal dc = new BigDecimal(account.getString("dc"));//金额方向
        // The returned reciprocal-check fields shape both data sets and drive the
        // dimension-by-dimension comparison.
        List<String> accheckFlexField = collectNotAccheckFlexField(account);

        //记录初始化金额错误的辅助核算组，用于最后拼接错误信息，List中元素分别为科目名称、币别、核算组
        List<List<Object>> msgCacheList = new ArrayList<>();
        //记录初始化金额错误的辅助核算组，用于最后拼接错误信息
        Set<Long> assgrpIdSet = new HashSet<>();
        //记录初始化金额错误的币别，用于最后拼接错误信息
        Set<Long> currencyIdSet = new HashSet<>();

        // The balance side keeps only rows where the original or the local opening amount is
        // non-zero.
        try (DataSet initDs = ReciprocalInitUtils.getDynamicOrmDataSet(accountBookInfo, account, periodId,
            accheckFlexField, "gl_initacccurrent");
            DataSet balDs = ReciprocalInitUtils.getDynamicOrmDataSet(accountBookInfo, account, periodId,
                accheckFlexField, "gl_balance").filter("beginfor != 0 or beginlocal != 0");) {
            String wrongType = null;
            Row balRow = null;
            Row initRow = null;
            // Totals per account are computed on copies so that the data sets themselves remain
            // for the row-by-row walk below.
            DataSet accountBalDs = balDs.copy().groupBy(new String[] {"account"}).sum("beginfor").sum("beginlocal")
                .finish();
            DataSet accountInitDs = initDs.copy().groupBy(new String[] {"account"}).sum("amountfor")
                .sum("amountlocal").finish();

            // Account-level check first: balance totals times dc must equal the reciprocal totals.
            // With no reciprocal rows, any non-zero balance total fails. With no balance rows, the
            // check is skipped.
            if (accountBalDs.hasNext()) {
                Row accountBalRow = accountBalDs.next();
                BigDecimal accbeginFor = accountBalRow.getBigDecimal("beginfor").multiply(dc);
                BigDecimal accbeginLocal = accountBalRow.getBigDecimal("beginlocal").multiply(dc);
                if (accountInitDs.isEmpty()) {
                    if (accbeginFor.compareTo(BigDecimal.ZERO) != 0
                        || accbeginLocal.compareTo(BigDecimal.ZERO) != 0) {
                        compareMsg.append(
                            String.format(ResManager.loadKDString("%s的科目余额与往来初始化科目余额不一致，不能结束初始化。",
                                "TransBalToReciUtil_4", "fi-gl-common", new Object[0]), accountShow));
                        return compareMsg.toString();
                    }
                } else if (accountInitDs.hasNext()) {
                    Row accountInitRow = accountInitDs.next();
                    BigDecimal initAmountFor = accountInitRow.getBigDecimal("amountfor");
                    BigDecimal initAmountLocal = accountInitRow.getBigDecimal("amountlocal");
                    if (accbeginFor.compareTo(initAmountFor) != 0 || accbeginLocal.compareTo(initAmountLocal) != 0) {
                        compareMsg.append(
                            String.format(ResManager.loadKDString("%s的科目余额与往来初始化科目余额不一致，不能结束初始化。",
                                "TransBalToReciUtil_4", "fi-gl-common", new Object[0]), accountShow));
                        return compareMsg.toString();
                    }
                }
            }
            // Merge walk. wrongType names the side whose key was smaller in the last comparison,
            // and only that side advances; null advances both. For example, balance currencies
            // [1,2] against reciprocal [2]: 1 vs 2 gives "bal", the balance row is recorded, then
            // balance moves to 2, which matches and has its amounts compared. When one side runs
            // out, the remaining rows of the other side each go through handleWrong.
            while (true) {
                if ("bal".equals(wrongType)) {
                    if (!balDs.hasNext()) {
                        //余额表数据已遍历完，把金额不为0的辅助核算组和币别记录下来。
                        while (initDs.hasNext()) {
                            initRow = initDs.next();
                            if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
                                currencyIdSet)) {
                                break;
                            }
                        }
                        break;
                    } else {
                        balRow = balDs.next();
                    }
                } else if ("init".equals(wrongType)) {
                    if (!initDs.hasNext()) {
                        while (balDs.hasNext()) {
                            balRow = balDs.next();
                            if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet,
                                currencyIdSet)) {
                                break;
                            }
                        }
                        break;
                    } else {
                        initRow = initDs.next();
                    }
                } else {
                    if (!balDs.hasNext()) {
                        while (initDs.hasNext()) {
                            initRow = initDs.next();
                            if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
                                currencyIdSet)) {
                                break;
                            }
                        }
                        break;
                    }
                    if (!initDs.hasNext()) {
                        while (balDs.hasNext()) {
                            balRow = balDs.next();
                            if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet,
                                currencyIdSet)) {
                                break;
                            }
                        }
                        break;
                    }
                    balRow = balDs.next();
                    initRow = initDs.next();
                }

                // t2 true means a balance row lacks a value for a reciprocal-check dimension,
                // which ends the whole check with a single message.
                Tuple2<String, Boolean> result = compareAssist(balRow, initRow, accheckFlexField);
                if (result.t2) {
                    compareMsg.append(String.format(ResManager
                        .loadKDString("%s科目，存在没有往来维度的余额数据,不能结束初始化。", "TransBalToReciUtil_5",
                            "fi-gl-common", new Object[0]), accountShow));
                    return compareMsg.toString();
                }
                wrongType = result.t1;
                // "bal" means the balance row has no reciprocal row with the same key; "init"
                // means the reverse. The unmatched row is recorded.
                if ("bal".equals(wrongType)) {
                    if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet, currencyIdSet)) {
                        break;
                    }
                } else if ("init".equals(wrongType)) {
                    if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet, currencyIdSet)) {
                        break;
                    }
                } else if (balRow != null && initRow != null) {
                    BigDecimal beginFor = balRow.getBigDecimal("beginfor").multiply(dc);
                    BigDecimal beginLocal = balRow.getBigDecimal("beginlocal").multiply(dc);
                    BigDecimal amountFor = initRow.getBigDecimal("amountfor");
                    BigDecimal amountLocal = initRow.getBigDecimal("amountlocal");
                    if (beginFor.compareTo(amountFor) == 0 && beginLocal.compareTo(amountLocal) == 0) {
                        //比较下一行
                        continue;
                    } else {
                        if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
                            currencyIdSet)) {
                            break;
                        }
                    }

                }
            }
        }
        // Resolves the names of all collected groups and currencies in one call each before
        // building the lines.
        Map<Long, String> assgrpNameMap = ReciprocalInitUtils.analyzeAssgrpNameById(assgrpIdSet);

        Map<Long, String> currencyNameMap = ReciprocalInitUtils.getCurrencyName(currencyIdSet);
        for (int i = 0; i < msgCacheList.size(); i++) {
            List<Object> msgCache = msgCacheList.get(i);
            String currencyName = currencyNameMap.get((Long) msgCache.get(1));
            String assgrpName = assgrpNameMap.get((Long) msgCache.get(2));
            compareMsg.append(String.format(ResManager
                .loadKDString("%1$s科目下%2$s币别的%3$s核算维度的余额与辅助账不一致，不能结束初始化。", "TransBalToReciUtil_2",
                    "fi-gl-common", new Object[0]) + "\r\n", accountShow, currencyName,
                assgrpName));
        }
        logger.info("endreciprocalinit compareBalanceWithReciprocal totalcost:{}ms",
            System.currentTimeMillis() - tick);
        return compareMsg.toString();
    }

    /**
     * Groups reciprocal records by account, currency and group, then collapses them to
     * reciprocal-check dimension values via joinAccheck.
     */
    private DataSet queryValidateInitDataSet(DynamicObject account, AccountBookInfo accountBookInfo,
        List<String> accheckFlexField) {
        long tick = System.currentTimeMillis();
        //获取所有往来初始化的数据
        DataSet initDs = queryReciprocalInitDataSet(account, accountBookInfo);
        //拼接上核算维度上的字段
        initDs = joinAccheck(accheckFlexField, initDs, "amountfor", "amountlocal");
        logger.info("endreciprocalinit queryValidateInitDataSet cost:{}ms",
            System.currentTimeMillis() - tick);
        return initDs;
    }

    /**
     * Balance rows go through the same joinAccheck collapse, so their columns and sort order line
     * up with queryValidateInitDataSet.
     */
    public DataSet queryValidateBalDataSet(DynamicObject account, Set<Long> assIdSet,
        Long periodId, Long[] currencyIds, AccountBookInfo accountBookInfo, List<String> accheckFlexField) {
        long tick = System.currentTimeMillis();
        //获取所有余额数据
        DataSet balDataSet =
            ReciprocalInitUtils.getBalanceNoAccheck(
                accountBookInfo,
                account, assIdSet,
                periodId, currencyIds);
        //拼接上核算维度上的字段
        balDataSet = joinAccheck(accheckFlexField, balDataSet, "beginfor", "beginlocal");
        logger.info("endreciprocalinit queryValidateBalDataSet cost:{}ms",
            System.currentTimeMillis() - tick);
        return balDataSet;
    }

    /**
     * 根据往来核算维度，对原数据拼接这些维度字段
     */
    private DataSet joinAccheck(List<String> accheckFlexField, DataSet ds, String sumFieldFor,
        String sumFieldLocal) {
        //查询字段
        List<String> selectField = new ArrayList<>(accheckFlexField.size() + 5);
        // Columns start as account, currency, assgrp and the two sums. Once assgrp is dropped, the
        // sums sit at positions 2 and 3, which is where handleWrong reads them.
        selectField.add("account");
        selectField.add("currency");
        selectField.add("assgrp");
        selectField.add(sumFieldFor);
        selectField.add(sumFieldLocal);
        //汇总字段
        List<String> groupByField = new ArrayList<>(accheckFlexField.size() + 2);
        groupByField.add("account");
        groupByField.add("currency");
        //排序字段
        List<String> orderByField = new ArrayList<>();
        // Sorting by currency and then each dimension in list order gives the key order that
        // compareAssist compares by.
        orderByField.add("currency");
        orderByField.addAll(accheckFlexField);
        // For each reciprocal-check dimension, gl_assist_bd rows of that type supply the value per
        // group id hg, in a column named after the field. The left join keeps groups without that
        // dimension, with a null value there, which compareAssist treats as missing on the balance
        // side.
        for (int i = 0; i < accheckFlexField.size(); i++) {
            String flexField = accheckFlexField.get(i);
            QFilter flexFieldFilter = new QFilter("asstype", "=", flexField);
            DataSet assistDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "joinAccheck",
                "gl_assist_bd",
                "hg,assval " + flexField, flexFieldFilter.toArray(), null);

            selectField.add(flexField);
            groupByField.add(flexField);
            ds = ds.join(assistDs, JoinType.LEFT).on("assgrp", "hg").select(selectField.toArray(new String[0]))
                .finish();
        }
        // Grouping by account, currency and dimension values merges groups that differ only in
        // non-reciprocal dimensions. For example, {customer A, department X} and {customer A,
        // department Y}, with only customer checked, become one row summing both.
        selectField.remove("assgrp");
        ds = ds.groupBy(groupByField.toArray(new String[0])).sum(sumFieldFor).sum(sumFieldLocal).finish();
        ds = ds.orderBy(orderByField.toArray(new String[0]));
        ds = ds.select(selectField.toArray(new String[0]));
        return ds;
    }


    /**
     * Records one mismatch for a row unless both amounts at positions 2 and 3 are zero. The row's
     * dimension values are turned back into a group id with ReciprocalUtils.rebuildAssgrpId so the
     * message can name the group; a result of 0 records nothing.
     */
    private boolean handleWrong(String accountShow, List<String> accheckFlexField, Row row,
        List<List<Object>> msgCacheList, Set<Long> assgrpIdSet, Set<Long> currencyIdSet) {
        if (row.getBigDecimal(2).signum() == 0 && row.getBigDecimal(3).signum() == 0) {
            //原币和本位币都为0的不记录
            return false;
        }

        Map<String, Object> assist = new HashMap<>(accheckFlexField.size());
        for (int i = 0; i < accheckFlexField.size(); i++) {
            String valColumn = accheckFlexField.get(i);
            Long balVal = row.getLong(valColumn);
            assist.put(valColumn, balVal);
        }
        Long assgrpId = ReciprocalUtils.rebuildAssgrpId(assist);
        if (assgrpId == 0) {
            return false;
        }
        Long currencyId = row.getLong("currency");
        addMsgCache(accountShow, assgrpIdSet, currencyIdSet, msgCacheList, currencyId, assgrpId);
        return false;
    }

    /**
     * Orders two rows by currency (null as 0) and then by each dimension value in list order. It
     * returns the side that is smaller, or null when all are equal. For example, with equal
     * currencies and customer values 5 and 9, it returns "bal". A balance dimension that is null
     * or 0 returns true in t2 before any comparison of that field.
     */
    private Tuple2<String, Boolean> compareAssist(Row balRow, Row initRow, List<String> accheckFlexField) {
        Long balCur = balRow.getLong("currency");
        balCur = balCur == null ? NumberUtils.LONG_ZERO : balCur;
        Long initCur = initRow.getLong("currency");
        initCur = initCur == null ? NumberUtils.LONG_ZERO : initCur;

        if (balCur.compareTo(initCur) < 0) {
            return new Tuple2<>("bal", false);
        } else if (balCur.compareTo(initCur) > 0) {
            return new Tuple2<>("init", false);
        }
        for (int i = 0; i < accheckFlexField.size(); i++) {
            String valColumn = accheckFlexField.get(i);
            Long balVal = balRow.getLong(valColumn);

            if (balVal == null || balVal == 0L) {
                return new Tuple2<>("bal", true);
            }

            Long initVal = initRow.getLong(valColumn);
            initVal = initVal == null ? NumberUtils.LONG_ZERO : initVal;
            if (balVal.compareTo(initVal) < 0) {
                return new Tuple2<>("bal", false);
            } else if (balVal.compareTo(initVal) > 0) {
                return new Tuple2<>("init", false);
            }
        }
        return new Tuple2<>(null, false);
    }


    private String handleSaveReciprocal(DynamicObject account, Map<String, DynamicObject> readyToSaveMap,
        List<DynamicObject> notReadySaveList, Map<Long, Map<String, Object>> assgrpMap) {
        // Loads the stored dimension values (assvals JSON) of every group seen in the batch.
        QFilter balAssgrpIdFilter = new QFilter("id", "in", assgrpMap.keySet());
        DynamicObjectCollection assistColl = QueryServiceHelper
            .query("gl_assist", "id,assvals", balAssgrpIdFilter.toArray());
        // Cleared right after its keys are used, then reused to hold only the groups that must be
        // rebuilt.
        assgrpMap.clear();
        Set<Long> assgrpIdNotAllData = new HashSet<>(16);
        for (DynamicObject assist : assistColl) {
            //辅助核算组辅助维度信息
            String assval = assist.getString("assvals");
            Map<String, Object> value = SerializationUtils.fromJsonString(assval, Map.class);
            //是否需要重新构建核算组辅助维度信息
            boolean needRebuild = false;
            // Strips non-reciprocal dimensions. needRebuild turns true if the group had any:
            // {customer, department} with only customer checked becomes {customer} and is rebuilt.
            for (String flexField : notAccheckFlexField) {
                if (!needRebuild) {
                    needRebuild = value.containsKey(flexField);
                }
                value.remove(flexField);
            }
            // Every reciprocal-check dimension needs a value. The first gap ends the batch with a
            // message naming the account and the dimension, or the raw field name when no flex
            // property exists.
            for (String flexField : accheckFlexField) {
                Object flexVal = value.get(flexField);
                //只要有一个辅助核算为空，则提示
                if (flexVal == null) {
                    assgrpIdNotAllData.add(assist.getLong("id"));
                    FlexProperty fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                    if (fp == null) {
                        return flexField + " not exist";
                    }
                    return String.format(
                        ResManager.loadKDString(
                            "%1$s科目往来核算维度%2$s存在未录入维度值的余额，请进行调整后再进行往来余额初始化。",
                            "TransBalToReciUtil_3", "fi-gl-common",
                            new Object[0]),
                        account.getString("name"), fp.getName().getLocaleValue());
                }
            }

            Long assistId = assist.getLong("id");
            //需要重新构建的核算组辅助维度信息放入assgrpMap
            if (needRebuild) {
                assgrpMap.put(assistId, value);
            } else {
                assgrpValues.put(assval, assistId);
                assgrpReplace.put(assistId, assistId);
            }
        }

        // Fills assgrpReplace for the rebuilt groups.
        genFlexEntireData(assgrpMap);
        // Records whose group has no replacement (null or 0) never enter readyToSaveMap and so are
        // not saved.
        for (DynamicObject reciprocalInit : notReadySaveList) {
            Long oldAssgrpId = reciprocalInit.getLong("assgrp");
            Long assgrpIdRebuilt = assgrpReplace.get(oldAssgrpId);
            if (assgrpIdRebuilt == null || assgrpIdRebuilt == 0) {
                continue;
            }
            reciprocalInit.set("assgrp", assgrpIdRebuilt);
            Long currencyId = reciprocalInit.getLong("currency");
            // The key is the currency id text followed by the group id text.
            String key = "" + currencyId + assgrpIdRebuilt;
            handleSaveMap(readyToSaveMap, reciprocalInit, key);
        }
        return "";
    }


    //未启用往来核算的辅助维度
    private List<String> notAccheckFlexField;
    //启用往来核算的辅助维度
    private List<String> accheckFlexField = new ArrayList<>();

    /**
     * 收集科目中未启用往来核算的维度字段，返回启用往来核算的维度字段
     */
    public List<String> collectNotAccheckFlexField(DynamicObject account) {
        // Each checkitementry row goes into one of the two lists, by its enaccheck flag and under
        // the dimension's flex field name. notAccheckFlexField gets a fresh list on each call.
        notAccheckFlexField = new ArrayList<>();
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assistRow : assistEntry) {
            Boolean enaccheck = assistRow.getBoolean("enaccheck");
            String flexField = assistRow.getString("asstactitem.flexfield");
            if (enaccheck) {
                accheckFlexField.add(flexField);
            } else {
                notAccheckFlexField.add(flexField);
            }
        }
        // Returns the instance list itself, the same one that handleSaveReciprocal reads.
        return accheckFlexField;
    }


    /**
     * The first record for a key gets a new global id, unless both its amounts are zero. Later
     * records with the same key are added into it: 100/700 plus 50/350 gives 150/1050.
     */
    private void handleSaveMap(Map<String, DynamicObject> readyToSaveMap,
                               DynamicObject reciprocalInit, String key) {
        //存放先前就没有的辅助核算组
        if (!readyToSaveMap.containsKey(key)) {
            BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
            BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");
            if (amountFor.signum() == 0 && amountLocal.signum() == 0) {
                return;
            }
            reciprocalInit.set("id", DB.genGlobalLongId());
            readyToSaveMap.put(key, reciprocalInit);
        } else {
            //先前已有的辅助核算组累加金额
            readyToSaveMap.compute(key, (k, v) -> {

                BigDecimal amountFor = v.getBigDecimal("amountfor")
                        .add(reciprocalInit.getBigDecimal("amountfor"));
                v.set("amountfor", amountFor);

                BigDecimal amountLocal = v.getBigDecimal("amountlocal")
                        .add(reciprocalInit.getBigDecimal("amountlocal"));
                v.set("amountlocal", amountLocal);

                return v;
            });
        }
    }

    /**
     * Links each reduced map, through its toString text, to the concatenated flex text under which
     * saveNewAssgrpVal returns ids. Old groups that reduce to equal values therefore get the same
     * new id. An id missing from the result stores null, and handleSaveReciprocal then skips those
     * records.
     */
    private void genFlexEntireData(Map<Long, Map<String, Object>> assgrpMap) {
        List<FlexEntireData> flexEntireDatas = new ArrayList<>(assgrpMap.size());
        Map<String, String> mapToConcatData = new HashMap<>(16);
        //构造辅助项目数据
        for (Map.Entry<Long, Map<String, Object>> entry : assgrpMap.entrySet()) {
            Map<String, Object> flexFieldValueMap = entry.getValue();
            FlexEntireData flexEntireData = ReciprocalUtils.buildFlexEntireData(flexFieldValueMap);
            mapToConcatData.put(flexFieldValueMap.toString(), flexEntireData.concatFlexData());
            flexEntireDatas.add(flexEntireData);
        }
        //保存辅助项目数据并获取对应的辅助组ID
        Map<String, Long> newVal = ReciprocalUtils.saveNewAssgrpVal(flexEntireDatas);
        for (Map.Entry<Long, Map<String, Object>> entry : assgrpMap.entrySet()) {
            Map<String, Object> flexFieldValueMap = entry.getValue();
            Long assgrpIdRebuilt = newVal.get(mapToConcatData.get(flexFieldValueMap.toString()));
            assgrpReplace.put(entry.getKey(), assgrpIdRebuilt);
        }
    }

    /**
     * New reciprocal record carrying the book's org, book type, account table and base currency;
     * the caller fills in the rest.
     */
    private DynamicObject initReciprocalInit(AccountBookInfo accountBookInfo) {
        DynamicObject reciprocalInit = BusinessDataServiceHelper
                .newDynamicObject("gl_initacccurrent");
        reciprocalInit.set("org", accountBookInfo.getOrgId());
        reciprocalInit.set("booktype", accountBookInfo.getBookTypeId());
        reciprocalInit.set("accounttable", accountBookInfo.getAccountTableId());
        reciprocalInit.set("curlocal", accountBookInfo.getBaseCurrencyId());
        return reciprocalInit;
    }

    /**
     * Index 1 holds the currency and index 2 the group, which are the positions the message loops
     * read.
     */
    private void addMsgCache(String accountShow, Set<Long> assgrpIdSet, Set<Long> currencyIdSet,
                             List<List<Object>> msgCacheList,
                             Long currencyId, Long assgrpId) {
        assgrpIdSet.add(assgrpId);
        currencyIdSet.add(currencyId);
        List<Object> msgCache = new ArrayList<>();
        msgCache.add(accountShow);
        msgCache.add(currencyId);
        msgCache.add(assgrpId);
        msgCacheList.add(msgCache);
    }

    /**
     * 查询往来初始化数据表数据
     */
    public DataSet queryReciprocalInitDataSet(DynamicObject account, AccountBookInfo accountBookInfo) {
        //查询数据
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        // Filters and returns the account by masterid instead of id, so the account column carries
        // the master id.
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        String selectFields = "account.masterid account, currency, assgrp, amountfor, amountlocal";
        DataSet ds = QueryServiceHelper
            .queryDataSet((this.getClass().getName() + "queryReciprocalInitDataSet"), "gl_initacccurrent", selectFields,
                new QFilter[] {orgFilter,
                    bookTypeFilter, acctFilter}, null);
        // 按科目、币别、辅助核算组分组
        GroupbyDataSet groupByDs = ds.groupBy(new String[] {"account", "currency", "assgrp"});
        // 累计求和指定列的值
        ds = groupByDs.sum("amountfor").sum("amountlocal").finish();
        // One row per account, currency and group, with summed amounts.
        return ds;

    }


}
