/*
 * Simulates a balance write-off for one account: it rebuilds each dimension's balance as of the
 * booked date, then walks earlier current-account entries backwards in time and consumes that
 * balance until nothing is left. The entries that make up the remaining balance are returned as
 * rows. balanceWriteOff runs queryBalance, balanceToTreeCache, deductAllBal and buildDataSet in
 * that order. The balances sit in a MultiIndexTreeCache keyed by assist-dimension values plus
 * currency, and dimensionList keeps the same BalanceVO objects in query order. The writeOffParam
 * start and end booked dates and lastPeriodId are shared mutable state, moved backwards by each
 * getBeforeRangDate and addDay call.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.reciprocal.simulate.balance.vo.UnWriteOffVoucherVO;
import kd.fi.gl.util.AssistEntityQueryHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MultiIndexTreeCache;

public class AccCurrentOptService {

    private static final Log LOG = LogFactory.getLog(AccCurrentOptService.class);

    /**
     * Columns read from gl_acccurrent in deductAllBal; the aliases assgrpid and assval are the
     * names buildUnWriteOffRecords reads back from each row.
     */
    public static final List<String> ACCCURALLFILEDS = Splitter.on(",").trimResults().splitToList(
            "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, amountfor, amount , amountbalfor, amountbal, voucherid, "
                    + "voucherentry, description, biznum, entrydc,bizdate,expiredate, bookeddate, status");

    /**
     * Each start/stop pair in balanceWriteOff times one named stage, and watch.show() logs all of
     * them together.
     */
    private PerformanceWatch watch = new PerformanceWatch(AccCurrentOptService.class, "balanceWriteOff", true);

    /**
     * Set by queryBalance to the period holding the booked date's month; addDay uses it as the
     * upper bound on fendperiodid and moves it back to the last period it read. It stays 0 until
     * queryBalance has run.
     */
    private long lastPeriodId = 0L;

    /**
     * <p>
     * 增量核销参数
     * </p>
     */
    private WriteOffParam writeOffParam;

    /**
     * The parameter object is held and mutated: getBeforeRangDate rewrites its start and end
     * booked dates on every pass. Reusing an instance therefore starts from dates an earlier run
     * already moved.
     */
    public AccCurrentOptService(WriteOffParam writeOffParam) {
        this.writeOffParam = writeOffParam;
    }

    /**
     * 余额核销入口
     */
    public DataSet balanceWriteOff() {
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffParam:{}", writeOffParam);
        }
        // The stages must run in this order: the cache is built from the balance rows, and the
        // simulation mutates the cached BalanceVOs before they are turned into output.
        watch.start("queryBalance");
        // 查询余额数据 amountbalfor,amountbal 组合的维度字段
        DataSet balanceData = queryBalance();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_balanceData:", balanceData);
        }
        watch.stop();

        watch.start("balanceToTreeCache");

        // 转成缓存Tree
        // 余额/沉账记录 定位记录
        List<Tuple<Object[], BalanceVO>> dimensionList = new ArrayList<>(8);
        // dimensionList is filled in step with the cache, so output later follows the order the
        // balances were queried in.
        MultiIndexTreeCache<BalanceVO> balanceCache = balanceToTreeCache(balanceData, dimensionList);
        watch.stop();


        watch.start("executeSimulate");
        // 扣减历史余额和每期可抵消的金额
        DataSet ds = executeSimulate(balanceCache, dimensionList);
        // 按维度合计结果
        ds = DataSetUtils.gainSumDataSet(ds);
        watch.stop();

        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("==singleWroff:", ds);
        }
        LOG.info(watch.show());
        return ds;
    }

    /**
     * Consumes and closes balanceData, so that DataSet cannot be read again afterwards.
     */
    private MultiIndexTreeCache<BalanceVO> balanceToTreeCache(DataSet balanceData,
                                                              List<Tuple<Object[], BalanceVO>> dimensionList) {
        MultiIndexTreeCache<BalanceVO> balanceCache = new MultiIndexTreeCache<>("balance_deposit", 10000000);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
            BigDecimal amountbal = row.getBigDecimal("amountbal");
            // 余额方向同借贷方向-借方向试算平衡为1, 贷方向为-1
            int dc = writeOffParam.getAccountDc() * amountbalfor.compareTo(BigDecimal.ZERO)
                    > 0 ? 1 : -1;
            // Amounts are stored unsigned; the direction lives only in dc and is applied again
            // when deductions are recorded.
            BalanceVO balanceVO = new BalanceVO(amountbalfor.abs(), amountbal.abs(), dc);
            // The key is built the same way in deductAllBal, so later rows can find this balance.
            Object[] com = comAssgrpKey(row);
            balanceCache.addData(balanceVO, com);
            dimensionList.add(new Tuple<>(com, balanceVO));
        }
        balanceData.close();
        return balanceCache;
    }


    /**
     * deductAllBal mutates the BalanceVOs held in the cache by attaching the entries that absorb
     * them. buildDataSet then reads those same objects, so the two calls cannot be swapped.
     */
    public DataSet executeSimulate(MultiIndexTreeCache<BalanceVO> balanceCache,
                                   List<Tuple<Object[], BalanceVO>> dimensionList) {
        // 扣减历史余额和每期可抵消的金额
        deductAllBal(balanceCache, dimensionList);
        return buildDataSet(balanceCache, dimensionList);
    }

    /**
     * Adds back write-offs booked after the booked date, so entries in the window look as they did
     * on that date. The first query returns buyer-side entries carrying the logged amounts. The
     * second returns write-off-side entries carrying the logged amounts negated. Each query keeps
     * only log rows whose opposite side was booked after the booked date.
     */
    private DataSet writeOffRefoundRecord(ThreeTuple<Date, Date, List<Long>> beforeRangDate) {
        // 查询出之前的核销记录
        SqlBuilder buyerSql = new SqlBuilder();
        buyerSql.append("select ");
        // One leading column per assist flex field, aliased with the map key in double quotes, so
        // comAssgrpKey can read it by that key. The trailing comma lets the fixed column list
        // follow directly.
        writeOffParam.getAssistVOMap().forEach((k, v) -> buyerSql.append(k + ".fvalue").append(
                "\"" + k + "\",")
        );
        buyerSql.append(
                "buyer.fid id, buyer.forgid org, buyer.fbooktypeid booktype, buyer.faccountid account, buyer.fassgrpid assgrpid, ass.fvalue assval, "
                        + "buyer.fsourcetype sourcetype, buyer.fcurrencyid currency ,buyer.flocalcurrencyid localcurrency, 0 amount, 0 amountfor, l.famountfor  famountbalfor, l.famount  famountbal, "
                        + "buyer.fvoucherid voucherid, buyer.fvchentryid voucherentry, buyer.fdescription description, buyer.fbiznum biznum, buyer.fentrydc entrydc,"
                        + "buyer.fbizdate bizdate,buyer.fexpiredate expiredate, buyer.fbookeddate bookeddate, buyer.fstatus status");
        buyerSql.append(" from t_gl_reciprocal_log l")
                .append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid")
                .append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid")
                .append(" inner join t_gl_assist ass on buyer.fassgrpid = ass.fid");
        // One LEFT JOIN per flex field, aliased by the key itself; the key is also bound as the
        // fflexfield parameter.
        writeOffParam.getAssistVOMap().forEach((k, v) -> buyerSql.append(
                " LEFT JOIN t_gl_assist_bd " + k + " ON " + k + ".fid=buyer.fassgrpid and " + k
                        + ".fflexfield = ?", k));

        // The bizdate window is open at item1 and closed at item2, the same bounds deductAllBal
        // applies to gl_acccurrent, so consecutive windows never overlap.
        buyerSql.append(" where l.forgid = ?", writeOffParam.getOrgId())
                .append(" and l.fbooktypeid = ?", writeOffParam.getBookTypeId())
                .append(" and l.facctableid = ?", writeOffParam.getAcctTableId())
                .append(" and l.faccountid = ? ", writeOffParam.getAccount())
                .append(" and wf.forgid = ?", writeOffParam.getOrgId())
                .append(" and wf.fbooktypeid = ?", writeOffParam.getBookTypeId())
                .append(" and wf.facctableid = ?", writeOffParam.getAcctTableId())
                .append(" and wf.fbookeddate > ?", writeOffParam.getBookeddate())
                .append(" and ? < buyer.fbizdate and buyer.fbizdate <= ?", beforeRangDate.item1,
                        beforeRangDate.item2
                );

        // A flex field with a null or empty value set adds no restriction.
        writeOffParam.getAssistVOMap().forEach((k, v) -> {
            Set<Long> assValue = v.getAssValue();
            if (Objects.nonNull(assValue) && assValue.size() > 0) {
                buyerSql.appendIn(" and " + k + ".fvalue", new ArrayList<>(assValue));
            }
        });

        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffRefoundRecord_buyerSql sql:{}", buyerSql);
        }
        DataSet buyerDs = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), buyerSql);

        // 核销主体信息回退
        SqlBuilder wfSql = new SqlBuilder();
        wfSql.append("select ");
        writeOffParam.getAssistVOMap().forEach((k, v) -> wfSql.append(k + ".fvalue").append(
                "\"" + k + "\",")
        );
        // The logged amounts are negated here, unlike the buyer side, so write-off entries come
        // back with the opposite sign.
        wfSql.append(
                "wf.fid id, wf.forgid org, wf.fbooktypeid booktype, wf.faccountid account, wf.fassgrpid fassgrpid, ass.fvalue assval, "
                        + "wf.fsourcetype sourcetype, wf.fcurrencyid currency ,wf.flocalcurrencyid localcurrency, 0 amount, 0 amountfor, -1 * l.famountfor  famountbalfor, "
                        + "-1 * l.famount  famountbal, "
                        + "wf.fvoucherid voucherid, wf.fvchentryid voucherentry, wf.fdescription description, wf.fbiznum biznum, wf.fentrydc entrydc,"
                        + "wf.fbizdate bizdate,wf.fexpiredate expiredate, wf.fbookeddate bookeddate, wf.fstatus status");
        wfSql.append(" from t_gl_reciprocal_log l")
                .append(" inner join t_gl_acccurrent buyer on l.fbuyerentryid = buyer.fid")
                .append(" inner join t_gl_acccurrent wf on l.fwriteoffentryid = wf.fid")
                .append(" inner join t_gl_assist ass on wf.fassgrpid = ass.fid");
        writeOffParam.getAssistVOMap().forEach((k, v) -> wfSql.append(
                " LEFT JOIN t_gl_assist_bd " + k + " ON " + k + ".fid=buyer.fassgrpid and " + k
                        + ".fflexfield = ?", k));

        wfSql.append(" where l.forgid = ?", writeOffParam.getOrgId())
                .append(" and l.fbooktypeid = ?", writeOffParam.getBookTypeId())
                .append(" and l.facctableid = ?", writeOffParam.getAcctTableId())
                .append(" and l.faccountid = ? ", writeOffParam.getAccount())
                .append(" and buyer.forgid = ?", writeOffParam.getOrgId())
                .append(" and buyer.fbooktypeid = ?", writeOffParam.getBookTypeId())
                .append(" and buyer.facctableid = ?", writeOffParam.getAcctTableId())
                .append(" and buyer.fbookeddate > ?", writeOffParam.getBookeddate())
                .append(" and ? < wf.fbizdate and wf.fbizdate <= ?", beforeRangDate.item1,
                        beforeRangDate.item2
                );

        writeOffParam.getAssistVOMap().forEach((k, v) -> {
            Set<Long> assValue = v.getAssValue();
            if (Objects.nonNull(assValue) && assValue.size() > 0) {
                wfSql.appendIn(" and " + k + ".fvalue", new ArrayList<>(assValue));
            }
        });

        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_writeOffRefoundRecord_wfSql sql:{}", wfSql);
        }

        DataSet wfDs = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), wfSql);
        // The union needs both selects to produce the same column count and order, so any column
        // added to one must be added to the other.
        return buyerDs.union(wfDs);
    }

    /**
     * 扣除历史数据可抵消金额
     *
     * @param balanceCache
     */
    private void deductAllBal(MultiIndexTreeCache<BalanceVO> balanceCache,
                              List<Tuple<Object[], BalanceVO>> dimensionList) {

        // 切割访问 根据核销日期分段前推
        Date reciInitBeginDate = reciInitBeginDate();
        // Balances not yet seen as exhausted; once this set is empty the whole deduction stops.
        Set<BalanceVO> balVOSet = dimensionList.stream().map(v -> v.item2)
                .collect(Collectors.toSet());
        ThreeTuple<Date, Date, List<Long>> beforeRangDate;
        // Each pass reads one window further back in time. The loop ends after a pass whose window
        // starts at PreInitBeginDate(), which getBeforeRangDate returns once the window end falls
        // before the reciprocal init begin date or no such date exists.
        do {
            beforeRangDate = getBeforeRangDate(
                    reciInitBeginDate);
            // Only entries with status "0" or "1", booked on or before the booked date and with
            // bizdate inside the current window, are read.
            QFilter filter = new QFilter("status", "in", Arrays.asList("0", "1"));
            filter.and(new QFilter("bookeddate", "<=", writeOffParam.getBookeddate()));
            filter.and((new QFilter("bizdate", ">", beforeRangDate.item1)));
            filter.and(new QFilter("bizdate", "<=", beforeRangDate.item2));
            // 查询之前的沉账余额数据 id, org, booktype, account,assgrp,currency, localcurrency, amountfor, amount , amountbalfor, amountbal按分录进行加工
            // 倒叙排序，先扣减存入核销的沉账记录
            try (DataSet beforeAccCur = queryAccCurrentByDate(ACCCURALLFILEDS, filter,
                    " bizdate desc, id desc ")) {

                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_beforeAccCur:",
                            beforeAccCur);
                }

                // 查询出之前的核销记录
                try (DataSet refoundDs = writeOffRefoundRecord(beforeRangDate)) {
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_refoundDs:",
                                refoundDs);
                    }

                    // 合并所有的核销配平记录
                    DataSet beforeResult =
                            refoundDs.hasNext() ? beforeAccCur.union(refoundDs)
                                    .orderBy(new String[]{" bizdate desc", " id desc "})
                                    : beforeAccCur;
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("==AccCurrentOptService_deductAllBal_beforeResult:",
                                beforeResult);
                    }

                    while (beforeResult.hasNext()) {
                        final Row row = beforeResult.next();
                        // A row whose dimension key has no balance returns null and is skipped.
                        BalanceVO balanceVO = balanceCache.retrieval(comAssgrpKey(row));
                        // A balance whose leaving foreign amount has reached zero is dropped from
                        // the set; removing null for unmatched rows changes nothing.
                        if (Objects.isNull(balanceVO) || balanceVO.getLeavingAmountFor()
                                .compareTo(BigDecimal.ZERO)
                                == 0) {
                            balVOSet.remove(balanceVO);
                        }
                        // 所有余额都已扣减完毕，结束扣减
                        if (balVOSet.size() == 0) {
                            return;
                        }

                        if (Objects.nonNull(balanceVO)) {
                            buildWriteOffRecord(balanceVO, row);
                        }

                    }
                }
            }
        } while (PreInitBeginDate().compareTo(beforeRangDate.item1) != 0);

    }

    /**
     * Only an entry on the same side as the balance consumes it: a positive amountbalfor for dc 1,
     * a negative one for dc -1. Opposite-side entries are ignored. The amounts returned by
     * deductFor and deduct are recorded only when the foreign part is positive, signed again by
     * dc. For example, with dc -1 and deductFor returning 200, the leaving foreign amount is -200.
     */
    private void buildWriteOffRecord(BalanceVO balanceVO, Row row) {
        BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
        BigDecimal amountbal = row.getBigDecimal("amountbal");
        if ((balanceVO.getDc() == 1 && amountbalfor.compareTo(BigDecimal.ZERO) > 0) || (
                balanceVO.getDc() == -1 && amountbalfor.compareTo(BigDecimal.ZERO) < 0)) {
            BigDecimal deductAmountFor = balanceVO.deductFor(amountbalfor.abs());
            BigDecimal deductAmount = balanceVO.deduct(amountbal.abs());
            if (deductAmountFor.compareTo(BigDecimal.ZERO) > 0) {
                UnWriteOffVoucherVO acccurrent = buildUnWriteOffRecords(row);
                acccurrent.setLeavingAmountFor(
                        deductAmountFor.multiply(new BigDecimal(balanceVO.getDc())));
                acccurrent
                        .setLeavingAmount(deductAmount.multiply(new BigDecimal(balanceVO.getDc())));
                balanceVO.getDueVouchers().add(acccurrent);
            }
        }
    }

    /**
     * The key holds one slot per flex field in map iteration order, plus the currency in the last
     * slot. With two flex fields it is [value1, value2, currency]. Balance rows and entry rows go
     * through this same method against the same map, so their keys line up.
     */
    private Object[] comAssgrpKey(Row row) {
        Map<String, AssistVO> assistVOMap = writeOffParam.getAssistVOMap();
        // 设置其他核算维度，用于区分核算维度，核算项目
        Object[] dimensionKey = new Object[assistVOMap.size() + 1];
        int i = 0;
        for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {
            dimensionKey[i] = row.getString(entry.getKey());
            i++;
        }
        dimensionKey[dimensionKey.length - 1] = row.getLong("currency");
        return dimensionKey;
    }

    /**
     * entrydc "1" (after trimming) maps to 1 and any other value to -1; a null entrydc throws on
     * trim().
     */
    private UnWriteOffVoucherVO buildUnWriteOffRecords(Row row) {
        return new UnWriteOffVoucherVO.Builder()
                .setId(row.getLong("id"))
                .setVoucherId(row.getLong("voucherid"))
                .setVentryId(row.getLong("voucherentry"))
                .setAccount(row.getLong("account"))
                .setAssgrp(row.getLong("assgrpid"))
                .setAssgrpVal(row.getString("assval"))
                .setCurrency(row.getLong("currency"))
                .setLocalcurrency(row.getLong("localcurrency"))
                .setBizDate(row.getDate("bizdate"))
                .setExpireDate(row.getDate("expiredate"))
                .setDescription(row.getString("description"))
                .setBiznum(row.getString("biznum"))
                .setAmountfor(row.getBigDecimal("amountfor"))
                .setAmountbalfor(row.getBigDecimal("amountbalfor"))
                .setEntryDc(row.getString("entrydc").trim().equals("1") ? 1 : -1)
                .setAmount(row.getBigDecimal("amount"))
                .setAmountbal(row.getBigDecimal("amountbal"))
                .setStatus(row.getString("status"))
                .builder();
    }

    /**
     * 构建返回dataset， 注意一个维度应对应多笔未核销数据，所以需要将该维度下所有未核销数据
     *
     * @param balanceCache 试账余额缓存
     * @param dimensionList 维度列表
     */
    private DataSet buildDataSet(MultiIndexTreeCache<BalanceVO> balanceCache,
                                 List<Tuple<Object[], BalanceVO>> dimensionList) {
        // The schema is the write-off fields followed by one LongType column per flex field, in
        // the key set's order.
        List<WriteOffField> fields = RcpWriteOffUtils.writeoffAllField();
        List<String> buildFields = new ArrayList<>(16);
        List<DataType> buildDt = new ArrayList<>(16);
        for (WriteOffField field : fields) {
            buildFields.add(field.getFiled());
            buildDt.add(field.getType());
        }

        // 追加维度字段
        Set<String> assgrpFlexs = writeOffParam.getAssistVOMap().keySet();
        for (String assgrpFlex : assgrpFlexs) {
            buildFields.add(assgrpFlex);
            buildDt.add(DataType.LongType);
        }

        DataSetBuilder dataSetBuilder = RcpWriteOffUtils.buildWriteOffDs(buildFields, buildDt);
        // Output is grouped by balance in dimensionList order, and within a balance in deduction
        // order, newest bizdate first. A balance that absorbed nothing produces no rows.
        for (Tuple<Object[], BalanceVO> tuple : dimensionList) {
            // 按维度输出未核销记录
            BalanceVO retrieval = balanceCache.retrieval(tuple.item1);
            retrieval.getDueVouchers().forEach(record -> {
                List<Object> values = new ArrayList<>(buildFields.size());
                // The fifteen values added before the flex values must line up position by
                // position with the order returned by RcpWriteOffUtils.writeoffAllField.
                values.add(record.getId());
                values.add(writeOffParam.getOrgId());
                values.add(writeOffParam.getBookTypeId());
                values.add(record.getAccount());
                values.add(record.getAssgrp());
                values.add(record.getAssgrpValStr());
                values.add(record.getCurrency());
                values.add(record.getLocalcurrency());
                values.add(record.getLeavingAmount());
                values.add(record.getLeavingAmountFor());
                values.add(record.getBizDate());
                values.add(record.getExpireDate());
                values.add(record.getVoucherId());
                values.add(record.getDescription());
                values.add(record.getBiznum());
                // Flex values are appended in the same key-set order used for the schema columns
                // above.
                for (String assgrpFlex : assgrpFlexs) {
                    values.add(record.getAssgrpVal().get(assgrpFlex));
                }
                dataSetBuilder.append(values.toArray());
            });

        }
        return dataSetBuilder.build();
    }


    /**
     * Rebuilds each dimension's balance as of the booked date. The base is the closing balance of
     * the period found for the getMaxMonthDate result of the booked date. When the booked date is
     * not that period's end date, movements booked after it up to the period end are reversed out.
     */
    public DataSet queryBalance() {
        AccountBookInfo bookInfo = writeOffParam.getBookInfo();
        Date maxMonthDate = DateUtils.getMaxMonthDate(writeOffParam.getBookeddate());
        // 获取该日期所在期间 - 查询期初余额
        DynamicObject periodDy = PeriodUtil
                .getPeriodByDate(maxMonthDate, bookInfo.getPeriodTypeId());
        // Throws with the localized message when no period of the book's period type contains that
        // date.
        Preconditions.checkNotNull(periodDy, ResManager.loadKDString(
                "先进先出核销模式下查询不到记账日期所在期间", "AccCurrentOptService_1", "fi-gl-common",
                new Object[0]));
        // Seeds lastPeriodId for later addDay calls, so this method must run before any window
        // stepping by day.
        setLastPeriodId(periodDy.getLong("id"));

        DataSet balance = queryCurPeriodBalance(periodDy,
                getBalanceSelFields(Arrays.asList("endfor amountbalfor", "endlocal amountbal")));

        // 如果记账日期和期末相同，则不需要查期间数据
        if (!org.apache.commons.lang3.time.DateUtils
                .isSameDay(writeOffParam.getBookeddate(), periodDy.getDate("enddate"))) {
            ThreeTuple<Date, Date, List<Long>> rangDate = new ThreeTuple<>(
                    writeOffParam.getBookeddate(),
                    periodDy.getDate("enddate"), null);
            DataSet curPeriodAmount = getCurPeriodAmount(rangDate);

            balance = balance.union(curPeriodAmount);
            balance = DataSetUtils.gainSumDataSet(balance);
        }

        // Rows where either amount is zero are dropped, as are rows whose flex values fall outside
        // a non-empty filter set. Values are joined unquoted because they come from Long ids.
        StringBuilder filter = new StringBuilder(" amountbalfor != 0 and amountbal != 0");
        writeOffParam.getAssistVOMap().forEach((k, v) -> {
            if (Objects.nonNull(v.getAssValue())) {
                Set<String> assVals = v.getAssValue().stream().map(String::valueOf)
                        .collect(Collectors.toSet());
                if (assVals.size() > 0) {
                    filter.append(" and ").append(k).append(" in (")
                            .append(String.join(",", assVals)).append(")");
                }
            }
        });
        balance = balance.filter(filter.toString());
        // 追加本位币字段
        balance = balance.addField(writeOffParam.getBookInfo().getBaseCurrencyId() + "", "currencylocal");
        return balance;
    }

    /**
     * Amounts are multiplied by -1 times the account direction. With accountDc 1, an entry of 100
     * booked after the booked date contributes -100, which the later summing subtracts from the
     * closing balance. The start bound is open and the end bound closed.
     */
    private DataSet getCurPeriodAmount(ThreeTuple<Date, Date, List<Long>> rangDate) {
        String amtDc = "-1 * " + writeOffParam.getAccountDc();
        List<String> acccurFields = Splitter.on(",").trimResults().splitToList(
                "org, booktype, account, currency, " + " " + amtDc
                        + "* amountfor amountbalfor, "
                        + " " + amtDc + " * amount amountbal");

        QFilter filter = new QFilter("bookeddate", ">", rangDate.item1);
        filter.and(new QFilter("bookeddate", "<=", rangDate.item2));
        return queryAccCurrentByDate(acccurFields, filter, null);
    }

    /**
     * 查询指定期间范围余额
     *
     * @param periodDy
     * @param fileds   指定列
     */
    private DataSet queryCurPeriodBalance(DynamicObject periodDy, List<String> fileds) {
        List<QFilter> balanceFilters = new ArrayList<>(16);
        balanceFilters.add(new QFilter("org", "=", writeOffParam.getOrgId()));
        balanceFilters.add(new QFilter("booktype", "=", writeOffParam.getBookTypeId()));
        balanceFilters.add(new QFilter("accounttable", "=", writeOffParam.getAcctTableId()));
        // 核销期间
        long periodId = periodDy.getLong("id");
        // Integer division rounds periodId down to a multiple of PeriodUtil.TYPE_PERIOD_L, which
        // sets the lower period bound.
        balanceFilters.add((new QFilter("period", ">=",
                (periodId / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L)));
        balanceFilters.add((new QFilter("period", "<=", periodId)));
        // 查询核销记账日所在期间 所在年度的期初余额
        balanceFilters.add((new QFilter("endperiod", "in", PeriodUtil
                .getAvailableEndPeriodIds(">", periodId,
                        new Long[]{writeOffParam.getOrgId()}))));
        // 根据科目过滤
        balanceFilters.add(new QFilter("account", "=", writeOffParam.getAccount()));
        // 指定币别时按币别过滤
        Set<Long> currencys = writeOffParam.getCurrencys();
        // A null or empty currency set means all currencies.
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            balanceFilters.add(new QFilter("currency", "in", currencys));
        }
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_queryCurPeriodBalance filter:{}", balanceFilters);
        }

        DataSet balance = AssistEntityQueryHelper
                .queryWithORM("gl_balance", new ArrayList<>(writeOffParam.getAssistVOMap().keySet()),
                        balanceFilters,
                        fileds, "", null);
        // Rows are summed by dimension before being returned.
        return DataSetUtils.gainSumDataSet(balance);
    }

    /**
     * 查询指定日期沉账的余额
     *
     * @param selFields
     * @param qfilter   附加过滤条件
     * @param orderBy
     */
    private DataSet queryAccCurrentByDate(List<String> selFields, QFilter qfilter, String orderBy) {
        List<QFilter> filter = new ArrayList<>(8);
        filter.add(new QFilter("org", "=", writeOffParam.getOrgId()));
        filter.add(new QFilter("booktype", "=", writeOffParam.getBookTypeId()));
        filter.add(new QFilter("accounttable", "=", writeOffParam.getAcctTableId()));
        filter.add(new QFilter("account", "=", writeOffParam.getAccount()));
        Set<Long> currencys = writeOffParam.getCurrencys();
        if (Objects.nonNull(currencys) && currencys.size() > 0) {
            filter.add(new QFilter("currency", "in", currencys));
        }
        if (Objects.nonNull(qfilter)) {
            filter.add(qfilter);
        }
        if (DebugTrace.enable()) {
            LOG.info("==AccCurrentOptService_queryAccCurrentByDate filter:{}", filter);
        }
        DataSet dataSet = AssistEntityQueryHelper
                .queryWithORM("gl_acccurrent", new ArrayList<>(writeOffParam.getAssistVOMap().keySet()),
                        filter,
                        selFields, orderBy, null);

        // 再按核算维度值过滤一下
        StringBuilder appendFilter = new StringBuilder();
        writeOffParam.getAssistVOMap().forEach((k, v) -> {
            if (Objects.nonNull(v.getAssValue())) {
                Set<String> assVals = v.getAssValue().stream().map(String::valueOf)
                        .collect(Collectors.toSet());
                if (assVals.size() > 0) {
                    // The first clause always leaves the builder longer than one character, so
                    // every later clause is joined with " and ".
                    if (appendFilter.length() > 1) {
                        appendFilter.append(" and ");
                    }
                    appendFilter.append(k).append(" in (").append(String.join(",", assVals))
                            .append(")");
                }
            }
        });
        if (appendFilter.length() > 0) {
            dataSet = dataSet.filter(appendFilter.toString());
        }
        return dataSet;
    }


    /**
     * 获取范围时间
     *
     * @param reciInitBeginDate
     * @return three tuple, item1 范围开始时间, item2 范围结束时间, item3 涉及期间信息
     */
    private ThreeTuple<Date, Date, List<Long>> getBeforeRangDate(Date reciInitBeginDate) {
        // The previous window's start becomes this window's end, so windows chain backwards
        // without gaps. Initially the end is whatever start booked date the caller set.
        writeOffParam.setEndBookedDate(writeOffParam.getStartBookedDate());
        // With no reciprocal init date, or once the window end is before it, the last window
        // reaches back to PreInitBeginDate(). That start value is what ends the loop in
        // deductAllBal.
        if (Objects.isNull(reciInitBeginDate)
                || writeOffParam.getEndBookedDate().compareTo(reciInitBeginDate) < 0) {
            // 直接加载沉账初始化期初日期之前所有沉账
            return new ThreeTuple<>(PreInitBeginDate(), writeOffParam.getEndBookedDate(), null);
        }
        // The new start is stored back so the next call uses it as its end. With the default of 6,
        // each window spans six months.
        Date startBookedDate = getStartDate(writeOffParam.getStartBookedDate());
        writeOffParam.setStartBookedDate(startBookedDate);
        List<Long> periodIdsLastYear = getYearPeriods(writeOffParam.getBookInfo().getPeriodTypeId(),
                writeOffParam.getStartBookedDate(), writeOffParam.getEndBookedDate());
        return new ThreeTuple<>(writeOffParam.getStartBookedDate(), writeOffParam.getEndBookedDate(),
                periodIdsLastYear);
    }

    /**
     * 获取往来结束初始化期间的开始日期
     */
    private Date reciInitBeginDate() {
        AccountBookInfo bookInfo = writeOffParam.getBookInfo();
        QFilter filter = new QFilter("org", "=", bookInfo.getOrgId());
        filter.and(new QFilter("booktype", "=", bookInfo.getBookTypeId()));
        filter.and(new QFilter("account", "=", writeOffParam.getAccount()));
        filter.and(new QFilter("isendinit", "=", true));
        // 按结束初始化期间升序，取第一条
        try (DataSet acctDs = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "gl_reci_init_state",
                        "endinitperiod.begindate", filter.toArray(),
                        " endinitperiod asc")) {
            if (!acctDs.hasNext()) {
                return null;
            }
            return acctDs.next().getDate("endinitperiod.begindate");
        }
    }

    /**
     * 获取范围开始时间
     *
     * @param date
     */
    private Date getStartDate(Date date) {
        // The value "0" in fi.gl.writeOff.months switches to count-based day steps; any other
        // value is read as a number of months.
        if ("0".equals(
                AppHelper.getSystemProperty("fi.gl.writeOff.months", "6"))) {
            return addDay(date);
        } else {
            return addMonths(date);
        }

    }

    /**
     * Moves the date back by the configured number of months, for example 6 by default; a
     * non-numeric setting throws NumberFormatException.
     */
    public Date addMonths(Date date) {
        int amount = getRetralMonths() * -1;
        return add(date, Calendar.MONTH, amount);
    }

    /**
     * Reads balance rows for the org and account with fendperiodid at or below lastPeriodId,
     * newest period first. Each row moves lastPeriodId back and adds its fcount to a running
     * total. Normally each row adds 30 more days of step. Once the total passes 500000 the step
     * becomes exactly 10 days; once it passes 400000 it becomes exactly 20; either case stops the
     * loop. For example, counts 100000, 150000 and 200000 give -30, then -60, then a total of
     * 450000 and a step of -20. With no rows the step is zero and the date comes back unchanged.
     */
    public Date addDay(Date date) {
        // 控制查询条数
        int amount = 0;
        Long allCount = 0L;
        String balQuerySql = "select fperiodid,fcount from t_gl_balance where forgid = ? and faccountid = ? and fendperiodid <= ? order by fperiodid desc";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"),
                balQuerySql, new Object[]{writeOffParam.getOrgId(), writeOffParam.getAccount(),
                        getLastPeriodId()})) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Because the filter uses <=, the next call starts again at the last period read
                // here.
                this.setLastPeriodId(next.getLong("fperiodid"));
                // 统计条数
                Long fcount = next.getLong("fcount");
                allCount += fcount;
                if (allCount > 500000L) {
                    amount = -10;
                    break;
                }
                if (allCount > 400000L) {
                    amount = -20;
                    break;
                }
                amount -= 30;
            }

        }

        return add(date, Calendar.DAY_OF_MONTH, amount);
    }

    /**
     * Adds a number of the specified field to the specified calendar's time.
     *
     * @param date          the date, not null
     * @param calendarField the calendar field to increment
     * @param amount        the amount to add, may be negative
     * @return the new {@link Date} with the amount added
     * @throws IllegalArgumentException if the date is null
     */
    public Date add(final Date date, final int calendarField, final int amount) {
        if (date == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Calendar.getInstance uses the default time zone and locale; adding months clamps the day
        // to the target month's length.
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }


    /**
     * 根据期间范围，查询期间。
     *
     * @param periodType
     * @param startDate
     * @param endDate
     */
    private static List<Long> getYearPeriods(long periodType, Date startDate, Date endDate) {
        // Selects periods of the given type that overlap the closed range from startDate to
        // endDate, newest id first.
        QFilter f = new QFilter("beginDate", "<=", endDate);
        QFilter g = new QFilter("enddate", ">=", startDate);
        QFilter t = new QFilter("periodtype", "=", periodType);
        return QueryServiceHelper
                .query("bd_period", "id", new QFilter[]{f, g, t}, "id desc")
                .stream()
                .map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    private List<String> getBalanceSelFields(List<String> fields) {
        // The fixed dimension columns come first and are followed by the caller's amount aliases.
        List<String> allFields = new ArrayList<>(5 + fields.size());
        allFields.add("org");
        allFields.add("booktype");
        allFields.add("account");
        allFields.add("currency");
        allFields.addAll(fields);
        return allFields;
    }


    private Integer getRetralMonths() {
        return Integer.parseInt(
                AppHelper.getSystemProperty("fi.gl.writeOff.months", "6"));
    }

    /**
     * 系统初始化期初日期的前一天
     */
    private Date PreInitBeginDate() {
        // 系统初始化期初期间
        return org.apache.commons.lang3.time.DateUtils
                .addDays(GLUtil.getInitBeginDate(), -1);
    }

    public long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }
}
