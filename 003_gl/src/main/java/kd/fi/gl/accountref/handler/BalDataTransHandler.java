/*
 * Carries each old account's balance over to its mapped new account in four passes over one shared
 * context. First it builds a new row for each old row and maps its assist group. Then it saves any
 * new assist combinations in one batch and caches their ids. Next it merges rows that share a
 * balance key. Finally it merges each merged row with the new account's existing rows: later rows
 * are raised by the carried amounts, a row starting in the transfer period absorbs them, and
 * otherwise a row is queued for insert. Nothing is written to the database here; results go only
 * to the context's update and insert queues.
 */
package kd.fi.gl.accountref.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.reciprocal.FlexSaveService;
import kd.fi.gl.util.GLUtil;

/**
 * 科目余额转换: carries each old account's balance of the previous period over to its new account from
 * the transfer period on (begin = end = the old closing balance; the year amounts only within the same
 * year), with the assist group mapped to the new account's dimensions. Rows falling on one new key are
 * summed; a new-account row starting in the transfer period is updated, otherwise a row is inserted.
 */
public class BalDataTransHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        AccountTableRef ref = context.getAcctTblRef();
        List<FlexEntireData> flexEntireDatas = new ArrayList<>(INIT_CAPACITY);
        List<BalData> mapped = new ArrayList<>(INIT_CAPACITY);
        for (AbstractBalData oldData : context.getOldBalDatas()) {
            // Rows without an account id, or whose account has no mapping in the table reference,
            // are skipped, so unmapped accounts carry nothing over.
            Long newAccountId = oldData.getAcctPKId() == null ? null : ref.getNewAccountId(oldData.getAcctPKId());
            if (newAccountId == null) {
                continue;
            }
            // The old rows must be BalData, as BalanceDataHandler loads them.
            BalData newData = carry(context, (BalData) oldData, newAccountId);
            // This call either sets the assist group id directly and marks the row matched, or
            // leaves an assval string on the row and may queue a FlexEntireData for saving.
            mapAssgrp(context, (BalData) oldData, newData, newAccountId, flexEntireDatas);
            mapped.add(newData);
        }
        // New combinations are saved before any key is built, because the balance key contains the
        // assist group id and unmatched rows get that id only from the cache filled here.
        if (!flexEntireDatas.isEmpty()) {
            MainEntityType mainEntity = new MainEntityType();
            mainEntity.setAlias(T_GL_ASSIST);
            mainEntity.setDBRouteKey(GL);
            for (Map.Entry<String, Long> entry : FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas).entrySet()) {
                context.getAssistCache().cacheAssvalAndAssgrp(entry.getKey(), entry.getValue());
            }
        }
        // The LinkedHashMap keeps the order in which keys were first seen, so inserts are queued
        // in the order of the old rows.
        Map<String, BalData> byKey = new LinkedHashMap<>();
        for (BalData data : mapped) {
            if (!data.isAssgrpMatch()) {
                // A row without assval gets group 0. Any other row takes the id cached for its
                // combination, either earlier or by the batch save above.
                Long assgrpId = data.getAssval() == null ? Long.valueOf(0L) : context.getAssistCache().getNewAssgrpId(data.getAssval());
                // A combination that is neither cached nor saved stops the whole transfer with an
                // error.
                if (assgrpId == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("核算维度组合%s找不到对应的assgrpid，余额生成失败。",
                            "BalDataTransHandler_0", "fi-gl-common"), data.getAssval()));
                }
                data.setAssgrpId(assgrpId);
            }
            // The first row of a key becomes the sum, and later rows of that key add into it, year
            // amounts included. Example: two old accounts that map to one new account, with ends
            // of 100 and 50, give one row with begin = end = 150.
            BalData sum = byKey.putIfAbsent(BalanceDataHandler.getBalKey(data), data);
            if (sum != null) {
                add(sum, data, true);
            }
        }
        Long periodId = context.getPeriodId();
        for (Map.Entry<String, BalData> entry : byKey.entrySet()) {
            BalData data = entry.getValue();
            BalData current = null;
            // The existing rows are loaded ordered by fperiodid, so the last one not after the
            // transfer period is the row covering it, if there is one.
            List<AbstractBalData> exists = context.getExistNewAcctBalDatas(entry.getKey());
            if (exists != null) {
                for (AbstractBalData exist : exists) {
                    if (exist.getPeriodId() <= periodId) {
                        current = (BalData) exist;
                    }
                }
            }
            // Later rows are raised with the carried row before it may be replaced by merged
            // below, so they receive only the carried amounts.
            addToFuture(context, exists, data, periodId);
            // A row that starts exactly in the transfer period takes the carried amounts in place
            // and is updated instead of a new row being inserted.
            if (current != null && current.getPeriodId().equals(periodId)) {
                add(current, data, true);
                context.addUpdateBalData(current);
                continue;
            }
            if (current != null) {
                // the new row continues the spanning one: it keeps its amounts plus the carried ones
                BalData merged = copy(current);
                // The spanning row's closing balance becomes the new row's opening balance; its
                // end amounts stay as they are.
                merged.setBeginFor(merged.getEndFor()).setBeginLocal(merged.getEndLocal()).setBeginQty(merged.getEndQty());
                // The integer quotient of a period id by YEAR_PERIOD_L is compared as the year.
                // When the spanning row began in an earlier year, its year amounts are dropped by
                // zeroing and then adding back only begin and end.
                if (current.getPeriodId() / GLUtil.YEAR_PERIOD_L != periodId / GLUtil.YEAR_PERIOD_L) {
                    BalData year = copy(merged);
                    zero(merged);
                    add(merged, year, false);
                }
                add(merged, data, true);
                // The new row keeps the spanning row's end period. UpdateNoRefFutureBalHandler
                // then ends the spanning row at the transfer period, so the two rows split its
                // range.
                data = merged.setEndPeriodId(current.getEndPeriodId());
            } else {
                // Without a covering row, the new row runs up to the first later existing row of
                // the key, or to MAX_PERIOD when there is none.
                data.setEndPeriodId(firstFuturePeriod(exists, periodId));
            }
            context.addInsertBalData(data);
        }
    }

    /** Later new-account rows of the key take the carried balance too (the year amounts within the same year). */
    private void addToFuture(SingleAccountRefContext context, List<AbstractBalData> exists, BalData carried, Long periodId) {
        if (exists == null) {
            return;
        }
        for (AbstractBalData exist : exists) {
            if (exist.getPeriodId() > periodId) {
                // Begin and end always take the carried amounts. Year amounts are added only when
                // the later row falls in the same year as the transfer period.
                add((BalData) exist, carried, exist.getPeriodId() / GLUtil.YEAR_PERIOD_L == periodId / GLUtil.YEAR_PERIOD_L);
                context.addUpdateBalData(exist);
            }
        }
    }

    /**
     * Returns the nearest later start only because exists is ascending by period.
     */
    private long firstFuturePeriod(List<AbstractBalData> exists, Long periodId) {
        if (exists != null) {
            for (AbstractBalData exist : exists) {
                if (exist.getPeriodId() > periodId) {
                    return exist.getPeriodId();
                }
            }
        }
        return GLUtil.MAX_PERIOD;
    }

    /**
     * Begin and end both equal the old row's end. The assist group is not set here; mapAssgrp sets
     * it afterwards.
     */
    private BalData carry(SingleAccountRefContext context, BalData old, Long newAccountId) {
        BalData data = new BalData();
        data.setAcctPKId(newAccountId);
        // Details must exist for every mapped new account; a null here would throw.
        data.setAcctMasterId(context.getAccountCache().getNewAccountDetails(newAccountId).getMasterId());
        data.setCurrencyId(old.getCurrencyId());
        data.setPeriodId(context.getPeriodId());
        // Across a year boundary the year debit and credit amounts restart at zero; within the
        // same year they carry over.
        boolean keepYear = !context.isCrossYear();
        data.setMeasureUnitId(old.getMeasureUnitId())
                .setBeginFor(old.getEndFor()).setBeginLocal(old.getEndLocal()).setBeginQty(old.getEndQty())
                .setEndFor(old.getEndFor()).setEndLocal(old.getEndLocal()).setEndQty(old.getEndQty())
                .setYearDebitFor(keepYear ? old.getYearDebitFor() : BigDecimal.ZERO)
                .setYearDebitLocal(keepYear ? old.getYearDebitLocal() : BigDecimal.ZERO)
                .setYearDebitQty(keepYear ? old.getYearDebitQty() : BigDecimal.ZERO)
                .setYearCreditFor(keepYear ? old.getYearCreditFor() : BigDecimal.ZERO)
                .setYearCreditLocal(keepYear ? old.getYearCreditLocal() : BigDecimal.ZERO)
                .setYearCreditQty(keepYear ? old.getYearCreditQty() : BigDecimal.ZERO);
        return data;
    }

    /**
     * Returns a separate row with the same key fields and periods, marked matched. The id is not
     * copied, so the result is a new row. Amounts come from zeroing and then adding src.
     */
    static BalData copy(BalData src) {
        BalData data = new BalData();
        data.setAcctPKId(src.getAcctPKId());
        data.setAcctMasterId(src.getAcctMasterId());
        data.setCurrencyId(src.getCurrencyId());
        data.setAssgrpId(src.getAssgrpId());
        data.setAssgrpMatch(true);
        data.setPeriodId(src.getPeriodId());
        data.setMeasureUnitId(src.getMeasureUnitId()).setEndPeriodId(src.getEndPeriodId());
        zero(data);
        add(data, src, true);
        return data;
    }

    /**
     * Sets all twelve amount fields to zero, because add needs non-null amounts on both rows.
     */
    static void zero(BalData data) {
        data.setBeginFor(BigDecimal.ZERO).setBeginLocal(BigDecimal.ZERO).setBeginQty(BigDecimal.ZERO)
                .setEndFor(BigDecimal.ZERO).setEndLocal(BigDecimal.ZERO).setEndQty(BigDecimal.ZERO)
                .setYearDebitFor(BigDecimal.ZERO).setYearDebitLocal(BigDecimal.ZERO).setYearDebitQty(BigDecimal.ZERO)
                .setYearCreditFor(BigDecimal.ZERO).setYearCreditLocal(BigDecimal.ZERO).setYearCreditQty(BigDecimal.ZERO);
    }

    /** to += from (begin and end; the year amounts when withYear). */
    static void add(BalData to, BalData from, boolean withYear) {
        // A null amount on either row would throw, so rows must be zeroed or loaded through nz
        // first.
        to.setBeginFor(to.getBeginFor().add(from.getBeginFor())).setBeginLocal(to.getBeginLocal().add(from.getBeginLocal()))
                .setBeginQty(to.getBeginQty().add(from.getBeginQty()))
                .setEndFor(to.getEndFor().add(from.getEndFor())).setEndLocal(to.getEndLocal().add(from.getEndLocal()))
                .setEndQty(to.getEndQty().add(from.getEndQty()));
        if (withYear) {
            to.setYearDebitFor(to.getYearDebitFor().add(from.getYearDebitFor()))
                    .setYearDebitLocal(to.getYearDebitLocal().add(from.getYearDebitLocal()))
                    .setYearDebitQty(to.getYearDebitQty().add(from.getYearDebitQty()))
                    .setYearCreditFor(to.getYearCreditFor().add(from.getYearCreditFor()))
                    .setYearCreditLocal(to.getYearCreditLocal().add(from.getYearCreditLocal()))
                    .setYearCreditQty(to.getYearCreditQty().add(from.getYearCreditQty()));
        }
    }

    /**
     * Keeps the old assist group when its dimensions are exactly the new account's; otherwise builds the
     * new combination from the old values, then the new account's default values.
     */
    private void mapAssgrp(SingleAccountRefContext context, BalData old, BalData data, Long newAccountId,
                           List<FlexEntireData> flexEntireDatas) {
        Set<String> newFlexFields = context.getAccountCache().getNewAccountDetails(newAccountId).getFlexFields();
        // A group id of null or 0 means the old row has no assist values.
        Map<String, Object> oldVals = old.getAssgrpId() == null || old.getAssgrpId() == 0L ? null
                : context.getAssistCache().getOldAssvalFromCache(old.getAssgrpId());
        // A new account without dimensions gets group 0, whatever the old row had.
        if (newFlexFields == null || newFlexFields.isEmpty()) {
            data.setAssgrpId(0L);
            data.setAssgrpMatch(true);
            return;
        }
        // Equal size plus containment means exactly the same field names, so the old group id is
        // reused and no new combination is needed.
        if (oldVals != null && oldVals.size() == newFlexFields.size() && oldVals.keySet().containsAll(newFlexFields)) {
            data.setAssgrpId(old.getAssgrpId());
            data.setAssgrpMatch(true);
            return;
        }
        AssGrpDefaultVal defaults = context.getAcctTblRef().getNewDefaultAssgrp(old.getAcctPKId());
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexData> flexDatas = new ArrayList<>(newFlexFields.size());
        for (String flexField : newFlexFields) {
            // Old values take priority, and a default fills only a missing one. Example: new
            // fields {a, b}, old values {a: 1} and default b = 2 give a = 1, b = 2.
            Object value = oldVals == null ? null : oldVals.get(flexField);
            if (value == null && defaults != null) {
                value = defaults.getDefaultAssgrpId(flexField);
            }
            // A field with neither an old value nor a default fails the whole transfer.
            if (value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("科目%1$s的核算维度%2$s找不到对应值，请检查原科目维度，或未设置维度默认值。",
                        "BalDataTransHandler_1", "fi-gl-common"), newAccountId, flexField));
            }
            FlexData flexData = flexEntireData.new FlexData();
            // String values are stored as string type; every other value is stored as long.
            flexData.setDbType(value instanceof String ? FlexFieldDataType.STRING : FlexFieldDataType.LONG);
            flexData.setPropId(flexField);
            flexData.setValue(value);
            flexDatas.add(flexData);
        }
        flexEntireData.setFlexDatas(flexDatas);
        // The concatenated string is the cache key for the group id. Only combinations not yet
        // cached are queued for the batch save in handle.
        String assval = flexEntireData.concatFlexData();
        data.setAssval(assval);
        if (!context.getAssistCache().existsNewAssgrpCache(assval)) {
            flexEntireDatas.add(flexEntireData);
        }
    }
}
