/*
 * Builds the nested subtotal rows and the grand total rows of an assist-balance report from detail
 * balance rows, using the query parameters in qParam. calculateSubtotal groups rows by assist
 * values and account, adding currency when AssistBalanceContext enables currency grouping. It then
 * splits each account subtotal's detail rows layer by layer by currency, organisation, measure
 * unit and common assist values, attaching each layer as the nested subtotals of its parent.
 * calculateTotalFromSubtotal picks the account subtotals at the requested level, copies their
 * amounts and groups the copies into total rows. Every grouping runs through groupByCondition with
 * a key function carried by GroupOptions.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.FastKey;

/**
 * 计算合计行
 */
public class SubTotalCalculator {

    private static final Log LOG = LogFactory.getLog(SubTotalCalculator.class);

    /**
     * 查询参数
     */
    protected final MulOrgQPRpt qParam;

    // 构造函数
    public SubTotalCalculator(MulOrgQPRpt qParam) {
        // qParam is read by every later step to choose the layers, the key functions and the
        // account-level filters.
        this.qParam = qParam;
    }

    /**
     * 计算行合计
     * @param balanceRows 辅助余额数据
     */
    public List<AssistBalanceSubtotal> calculateSubtotal(List<BalanceRow> balanceRows) {
        // 若没有数据
        if (CollectionUtils.isEmpty(balanceRows)) {
            // An empty input yields an immutable empty list, so callers must not add to the
            // result.
            return Collections.emptyList();
        }
        // Measure unit names are loaded once, by a single bd_measureunits query over the distinct
        // unit ids in the rows, and are used later when measure-unit subtotals are built; without
        // showQty the map stays empty.
        Map<Long, String> unitIdNameMap = new HashMap<>();
        if(qParam.isShowQty()){
            Set<Long> measureUnitIds = balanceRows.stream().map(x -> x.getBalanceKey().getMeasureUnitId()).collect(Collectors.toSet());
            DataSet measureUnitDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_measureunits", "id,name", new QFilter("id", "in", measureUnitIds).toArray(), null);
            while (measureUnitDataSet.hasNext()) {
                Row row = measureUnitDataSet.next();
                unitIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }

        // 计算科目合计
        List<AssistBalanceSubtotal> accSubtotals = calculateSubtotalByAccount(balanceRows);

        // 若无科目合计(即count=0)，则不需要后续的一层层合计
        if (!accSubtotals.isEmpty()) {
            // The order of this list is the nesting order: currency subtotals sit under the
            // account subtotal, organisation subtotals under currency, and so on. A type is added
            // only when its key function will exist, matching the checks in the
            // getSubtotalFunctionBy methods.
            List<SubtotalType> types = new ArrayList<>(3);
            // 原币合计
            if (qParam.getCurType() == CurType.ALL) {
                types.add(SubtotalType.Currency);
            }

            // 是否需要组织汇总
            boolean isNeedCalOrg = qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg();
            // Organisation subtotals need both a non-ENTITY org type and showOrg, while
            // getSubtotalFunctionByOrg checks only the org type.
            if (isNeedCalOrg) {
                types.add(SubtotalType.Org);
            }
            // 是否需要计量单位汇总
            if (qParam.isShowQty()) {
                types.add(SubtotalType.MeasureUnit);
            }
            if (!qParam.getComAssistEntityList().isEmpty()) {
                types.add(SubtotalType.ComAssist);
            }

            // 后续新增其他分组则在这里继续添加分组计算

            // 层层往下合计
            for (AssistBalanceSubtotal accSubtotal : accSubtotals) {
                // 初始化, 添加科目层合计
                List<AssistBalanceSubtotal> parentSubtotals = Collections.singletonList(accSubtotal);
                // 重复 层次数 次, 完成每一层的合计
                for (int i = 0; i < types.size(); i++) {
                    // 当前合计层
                    SubtotalType currentType = types.get(i);
                    // 开始合计
                    List<AssistBalanceSubtotal> newSubtotals = new ArrayList<>(128);
                    // Each pass groups only one parent's detail rows, so a child group never mixes
                    // rows from different parents. With types [Currency, Org], an account subtotal
                    // holding CNY and USD rows yields two currency children, and the next pass
                    // splits each of those by organisation.
                    for (AssistBalanceSubtotal parentSubtotal : parentSubtotals) {
                        List<AssistBalanceSubtotal> childSubtotals;
                        if (SubtotalType.Currency == currentType) {
                            childSubtotals = this.calculateSubtotalByCurrency(parentSubtotal.getDetailRows());
                        } else if (SubtotalType.Org == currentType) {
                            childSubtotals = this.calculateSubtotalByOrg(parentSubtotal.getDetailRows());
                        } else if (SubtotalType.MeasureUnit == currentType) {
                            childSubtotals = this.calculateSubtotalByMeasureUnit(parentSubtotal.getDetailRows());
                            // Names are filled in after grouping, on each subtotal's sample key,
                            // from the map loaded at the start; HashMap.get gives a null name for
                            // an id the query did not return.
                            childSubtotals.stream().forEach(x -> {
                                AssistBalanceKey key = x.getSampleBalanceKey();
                                key.setMeasureUnitName(unitIdNameMap.get(key.getMeasureUnitId()));
                            });
                        } else if (SubtotalType.ComAssist == currentType) {
                            childSubtotals = this.calculateSubtotalByComAssist(parentSubtotal.getDetailRows());
                        } else {
                            // 若无法识别分组类型
                            throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);
                        }
                        // 将子树归属于父树
                        parentSubtotal.setNestSubtotals(childSubtotals);
                        // The children of all parents become the parents of the next pass, so each
                        // layer's output feeds the next layer's grouping.
                        newSubtotals.addAll(childSubtotals);
                    }
                    // 下一轮就用下一层进行合计
                    parentSubtotals = newSubtotals;
                }
            }
        }

        // 移除不需要的
        accSubtotals.forEach(x -> x.clearDetailRows());
        // 返回计算结果
        return accSubtotals;
    }

    /**
     * 计算总计行
     *
     * @param accSubtotals 行合计数据
     */
    public List<AssistBalanceSubtotal> calculateTotalFromSubtotal(List<AssistBalanceSubtotal> accSubtotals) {
        // 从行合计中提取明细科目等级
        AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
        // The account index maps each account subtotal's account to its number and level.
        Map<String,Integer> accNumbers = accSubtotals.stream().map(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()))
                // 编码重复时保留第一个
                .collect(Collectors.toMap(x -> x.getNumber(), x -> x.getLevel(), (first, second) -> first));

        // The entries are copied into a list because HashMap iteration gives no level order, and
        // the loop below depends on one.
        List<Tuple<String,Integer>> accNumList = accNumbers.entrySet().stream() // <!> Key: AccNumbers, val: AccLevels
                .map(x -> Tuple.create(x.getKey(), x.getValue()))
                .collect(Collectors.toList());
        // Ascending level puts every possible parent of an account before it, so only the sublist
        // (0, i) has to be searched.
        accNumList.sort((x, y) -> Integer.compare(x.item2, y.item2));
        Set<String> topLevelAccNums = new HashSet<>(8);
        for (int i = 0; i < accNumList.size(); i++) {
            String curAccNum = accNumList.get(i).item1;
            int curAccLevel = accNumList.get(i).item2;
            //有没有匹配的前缀, 若有:前缀的level应≤本科目的level
            boolean match = accNumList.subList(0, i).stream().anyMatch(e -> {
                String otherAccNum = e.item1;
                int otherAccLevel = e.item2;
                // An account counts as nested when its number starts with another's number and its
                // level is higher. With 1001 at level 1 and 100101 at level 2, only 1001 stays in
                // topLevelAccNums; 1001 and 1002 would both stay.
                return !curAccNum.equals(otherAccNum) && curAccNum.startsWith(otherAccNum) && curAccLevel > otherAccLevel;
            });
            if (!match) {
                topLevelAccNums.add(curAccNum);
            }
        }
        // The top-level set is logged only when debug tracing is enabled.
        if (DebugTrace.enable()) {
            LOG.info("all accounts used to final total list as:  {}", topLevelAccNums);
        }

        // 从行合计中提取明细等级，生成合计
        Predicate<AssistBalanceSubtotal> levelFilter;
        // With showLeafAccount, only leaf accounts feed the total.
        if (qParam.isShowLeafAccount()) {
            levelFilter = x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf();
        } else {

            levelFilter = x -> {
                AccountVO accountVO = accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId());
                int level = accountVO.getLevel();
                boolean isLeaf = accountVO.isLeaf();
                // With accountLevel 2, a level-2 account is kept and a level-1 leaf is kept. A
                // level-1 account that is not a leaf is dropped, and so is a level-3 account.
                return Objects.equals(level, qParam.getAccountLevel()) || ((level < qParam.getAccountLevel()) && isLeaf);
            };
        }
        List<AssistBalanceSubtotal> detailRows = accSubtotals.stream().filter(levelFilter).collect(Collectors.toList());

        // With showOrg, totals are summed from the organisation-layer subtotals under each
        // selected account, not from the account subtotals themselves. The nodes returned by
        // collect() are the candidates, and only those of type Org are kept.
        if(qParam.isShowOrg()){
            List<AssistBalanceSubtotal> orgSubtotals = new ArrayList<>(8);
            detailRows.stream().forEach(x -> orgSubtotals.addAll(x.collect()));
            detailRows = orgSubtotals.stream().filter(x -> x.getType() == SubtotalType.Org).collect(Collectors.toList());
        }

        // 复制一份金额数据进行总计，不改动行合计的金额
        List<BalanceRow> balanceRows = detailRows.stream().map(x -> {
            try {
                // If cloning fails, the error is logged and rethrown as a KDBizException carrying
                // the message, which aborts the whole total.
                return new BalanceRow(x.getSampleBalanceKey(), x.getAmount().clone());
            } catch (CloneNotSupportedException e) {
                LOG.error("failed to clone on :"+e.getMessage(),e);
                throw new KDBizException("failed to clone:"+ e.getMessage());
            }
        }).collect(Collectors.toList());
        // When isShowDataByDC is false, each copied amount is adjusted with autoAdjustByAmountDc
        // before summing, and the subtotal rows keep their unadjusted amounts.
        if (!qParam.isShowDataByDC()) {
            balanceRows.stream().forEach(x -> x.getAmount().autoAdjustByAmountDc());
        }
        // calculateTotal groups the copies either per currency or into one row.
        return calculateTotal(balanceRows);
    }


    /**
     * 计算合计
     */
    private List<AssistBalanceSubtotal> calculateTotal(List<BalanceRow> balanceRows) {
        // 若无数据，直接返回
        if (CollectionUtils.isEmpty(balanceRows)) {
            return Collections.emptyList();
        }

        // Built fresh for each call, with no key function until one is set below.
        GroupOptions groupOptions = new GroupOptions();
        // 是否有原币金额, 是否需要增加币别分组
        Function<AssistBalanceKey, FastKey> groupFunc;
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            // With currency grouping there is one total row per currency id: rows in currencies 1,
            // 1 and 2 give two totals.
            groupFunc = x -> new FastKey(x.getCurrencyId());
        } else {
            // Otherwise every row maps to FastKey.EMPTY, giving a single total row, and
            // original-currency handling is skipped, as in the other base-currency branches.
            groupFunc = x -> FastKey.EMPTY;
            groupOptions.setSkipOriginCur(true);
        }
        groupOptions.setGroupKeyFunc(groupFunc);

        // The Total type bypasses the account-level filter in groupByCondition, because the rows
        // were already chosen by level above.
        return groupByCondition(SubtotalType.Total, balanceRows, groupOptions);
    }

    /**
     * 计算科目合计
     *
     * @param assistBalances 辅助核算数据
     * @return 分科目合计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByAccount(List<BalanceRow> assistBalances) {
        // 根据参数获取分组方法及相应的数据源
        GroupOptions groupOptions = this.getSubtotalFunctionByAccount();
        // The result is empty when groupByCondition drops every row by account level, and
        // calculateSubtotal then builds no nested layers.
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            return groupByCondition(SubtotalType.Account, assistBalances, groupOptions);
        }
        return Collections.emptyList();
    }

    /**
     * 根据币别合计
     *
     * @param assistBalances 需要合计币别的数据
     * @return 币别合计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByCurrency(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = this.getSubtotalFunctionByCurrency();
        // 若分组方式存在则表示需要合计行
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            // groupByCondition returns groups in HashMap order, so they are sorted by the sample
            // key's currency id to give a stable display order.
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.Currency, assistBalances, groupOptions);
            // 按币别ID排序
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getCurrencyId)));
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 根据组织合计
     *
     * @param assistBalances 需要合计组织的数据
     * @return 组织合计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByOrg(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = this.getSubtotalFunctionByOrg();
        // 若分组方式存在则表示需要合计行
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            // Sorted by the sample key's organisation id, for the same reason as the currency
            // layer.
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.Org, assistBalances, groupOptions);
            // 按组织ID排序
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getOrgId)));
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 根据计量单位合计
     *
     * @param assistBalances 需要合计计量单位的数据
     * @return 计量单位合计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByMeasureUnit(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = this.getSubtotalFunctionByMeasureUnit();
        // 若分组方式存在则表示需要合计行
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            // Sorted by measure unit id. Because the name is part of the key, rows with the same
            // id but different names form separate subtotals.
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.MeasureUnit, assistBalances, groupOptions);
            // 按计量单位ID排序
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getMeasureUnitId)));
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 根据自定义核算维度合计
     *
     * @param assistBalances 需要合计自定义核算维度的数据
     * @return 自定义核算维度合计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByComAssist(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = this.getSubtotalFunctionByComAssist();
        // 若分组方式存在则表示需要合计行
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            // Common assist subtotals are not sorted and keep HashMap order.
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.ComAssist, assistBalances, groupOptions);
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 获取按科目分组的FastKey生成函数策略.
     *
     * @return groupOptions
     */
    public GroupOptions getSubtotalFunctionByAccount() {
        // The account key combines the assist values with the account VO's convertTo() value, so
        // one account with different assist values gives separate subtotals.
        GroupOptions groupOptions = new GroupOptions();
        // 启用币别分组时, 额外按币别分组
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            groupOptions.setGroupKeyFunc(x -> {
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                // Adding the currency id keeps each currency in its own account subtotal: one
                // account with CNY and USD rows gives two subtotals.
                fastKey.addFactor(x.getCurrencyId());
                return fastKey;
            });
        } else {
            // 反之则为全本位币
            groupOptions.setGroupKeyFunc(x -> {
                // Without currency grouping, all currencies of one account fold into a single
                // subtotal, and the options flag tells accept to skip original-currency handling.
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                return fastKey;
            });
            //视为已经转换本位币，跳过原币处理
            groupOptions.setSkipOriginCur(true);
        }
        return groupOptions;
    }

    /**
     * 获取按币别分组的FastKey生成函数策略.
     *
     * @return groupOptions
     */
    private GroupOptions getSubtotalFunctionByCurrency() {
        GroupOptions groupOptions = new GroupOptions();
        // 只有全部原币币别才有合计
        if (CurType.ALL == qParam.getCurType()) {
            // The key repeats the assist values and the account next to the currency. For any
            // other currency type no key is set, and calculateSubtotalByCurrency returns an empty
            // list.
            groupOptions.setGroupKeyFunc(x -> {
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                fastKey.addFactor(x.getCurrencyId());
                return fastKey;
            });
        }
        return groupOptions;
    }

    /**
     * 获取按组织分组的FastKey生成函数策略.
     *
     * @return groupOptions
     */
    private GroupOptions getSubtotalFunctionByOrg() {
        // For the ENTITY org type no key function is set, so organisation grouping yields nothing.
        GroupOptions groupOptions = new GroupOptions();
        // 非核算组织类型时才分组：本位币只按组织分组，其他按组织+原币分组
        if (qParam.getOrgType() != OrgType.ENTITY) {
            // In base currency the currency id is left out of the key and original-currency
            // handling is skipped. In other modes each organisation-and-currency pair gets its own
            // row.
            if (CurType.BASE == qParam.getCurType()) {
                groupOptions.setGroupKeyFunc(x -> {
                    FastKey fastKey = new FastKey();
                    fastKey.addFactor(x.getAssistValues());
                    fastKey.addFactor(x.getOrgId());
                    fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                    return fastKey;
                });
                //视为已经转换本位币，跳过原币处理
                groupOptions.setSkipOriginCur(true);
            } else {
                groupOptions.setGroupKeyFunc(x -> {
                    FastKey fastKey = new FastKey();
                    fastKey.addFactor(x.getAssistValues());
                    fastKey.addFactor(x.getOrgId());
                    fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                    fastKey.addFactor(x.getCurrencyId());
                    return fastKey;
                });
            }
        }
        return groupOptions;
    }

    /**
     * 获取按计量单位分组的FastKey生成函数策略.
     *
     * @return groupOptions
     */
    private GroupOptions getSubtotalFunctionByMeasureUnit() {
        GroupOptions groupOptions = new GroupOptions();
        // Only the unit id and name form the key; assist values and account are already shared by
        // the parent subtotal whose rows are being split.
        groupOptions.setGroupKeyFunc(x -> {
            FastKey fastKey = new FastKey();
            fastKey.addFactor(x.getMeasureUnitId());
            fastKey.addFactor(x.getMeasureUnitName());
            return fastKey;
        });
        return groupOptions;
    }

    /**
     * 获取按自定义核算维度分组的FastKey生成函数策略.
     *
     * @return groupOptions
     */
    private GroupOptions getSubtotalFunctionByComAssist() {
        GroupOptions groupOptions = new GroupOptions();
        groupOptions.setGroupKeyFunc(x -> {
            FastKey fastKey = new FastKey();
            // One factor is added per common assist value, in list order.
            for (Long val : x.getComAssistVals()) {
                fastKey.addFactor(val);
            }
            return fastKey;
        });
        return groupOptions;
    }

    /**
     * 根据分组条件获取合计数据
     *
     * @param type         分组类型，用于输出
     * @param detailData   源数据
     * @param groupOptions 分组逻辑
     * @return 合计数据
     */
    private List<AssistBalanceSubtotal> groupByCondition(SubtotalType type, List<BalanceRow> detailData, GroupOptions groupOptions) {
        // Rows whose FastKeys are equal accumulate into one subtotal.
        Map<FastKey, AssistBalanceSubtotal> subtotalMap = new HashMap<>(8);
        for (BalanceRow entry : detailData) {
            AssistBalanceKey balanceKey = entry.getBalanceKey();
            // Except for totals and leaf-account mode, rows of accounts deeper than the requested
            // level are skipped: with accountLevel 2, a level-3 row adds to no subtotal.
            if (SubtotalType.Total != type && !qParam.isShowLeafAccount() && AssistBalanceContext.getAccountVOById(balanceKey.getAccountId()).getLevel() > qParam.getAccountLevel()) {
                continue;
            }
            // get() is called without a presence check, because every caller either confirms or
            // sets a key function first.
            FastKey groupKey = groupOptions.getGroupKeyFunc().get().apply(balanceKey);
            AssistBalanceSubtotal subtotal = subtotalMap.get(groupKey);
            if (null == subtotal) {
                // The first row of a group supplies the sample key, which is later used for
                // sorting, unit names and account lookups.
                subtotal = new AssistBalanceSubtotal(type, balanceKey, groupKey);
                subtotalMap.put(groupKey, subtotal);
            }
            // accept adds the row to the subtotal, passing the options' skip-original-currency
            // flag.
            subtotal.accept(entry, groupOptions.isSkipOriginCur());
        }

        // The list follows HashMap iteration order, which is undefined, which is why the callers
        // that need order sort the result themselves.
        return new ArrayList<>(subtotalMap.values());
    }
}
