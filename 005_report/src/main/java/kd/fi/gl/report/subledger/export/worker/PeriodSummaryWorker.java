/*
 * Builds one type 4 period-total row per base dimension and accounting period by summing type 1
 * and type 2 rows. Each total takes its period from an iterator over the period ids running from
 * the organisation's start period to the query end period. Those ids are loaded once per
 * organisation and cached. When the dimension changes while the iterator still has periods, the
 * next total is copied from the previous product instead of from the new row. outputWhenFinished
 * drains every remaining period using the last product as the template.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;

/**
 * 本期合计
 * 输入： 分录行&科目行
 * 输出： 业务汇总行&合计行
 * 任务： 合并分录行，输出合计行
 * note： 初期和结束直接消费
 */
public class PeriodSummaryWorker extends SubLedgerSummaryWorker {
    private Iterator<Long> periodIDItr;

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextDetailRow) {
        String rowType = nextDetailRow.getString("rowtype");
        // Only type 1 and type 2 rows are added into a total, on top of the base check.
        return super.needConsumeNext(currentProduct, nextDetailRow)
                && ("1".equals(rowType) || "2".equals(rowType));
    }

    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
        super.consumeGoods(current, nextDetailRow);

        // 消除重复计数
        if ("1".equals(nextDetailRow.getString("rowtype"))) {
            current.setValue(detailCountIndex, current.getInteger(detailCountIndex) - 1);
        }
    }

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        if (currentProduct == null) {
            return false;
        }
        // 只处理业务汇总行
        if (!("1".equals(nextGoods.getString("rowtype")) || "2".equals(nextGoods.getString("rowtype")))) {
            return false;
        }

        // A new total is due when the dimension or the period differs; rows of other types never
        // close one.
        boolean baseDimensionMatched = isBaseDimensionMatched(currentProduct, nextGoods);
        boolean isPeriodMatched = Objects.equals(currentProduct.get("period").toString(), nextGoods.get("period").toString());
        return !baseDimensionMatched || !isPeriodMatched;
    }

    @Override
    protected List<SubLedgerRow> outputWhenFinished() {
        List<SubLedgerRow> res = new LinkedList<>(super.outputWhenFinished());

        SubLedgerRow current = super.getCurrent();
        if (current != null) {
            // Each remaining period gets its own row, built from the last product; only the copy
            // fields, period, date and description are set on it.
            while (hasNextPeriodToWork()) {
                res.add(doCreateProduct(current));
            }
        }

        return res;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextDetailRow) {
        // start from cur input, end at next input.
        String rowType = nextDetailRow.getString("rowtype");
        if (!("1".equals(rowType) || "2".equals(rowType))) {
            return null;
        }

        if (preSumProduct == null) {
            return doCreateProduct(nextDetailRow);
        }

        boolean baseDimensionMatch = super.isBaseDimensionMatched(preSumProduct, nextDetailRow);
        // On a dimension change with periods left, the old product is copied again, so the
        // leftover period still belongs to the old dimension. Otherwise the new row is the
        // template, and a spent iterator is restarted from that row's organisation.
        SubLedgerRow rowToCopy = !baseDimensionMatch && hasNextPeriodToWork() ? preSumProduct : nextDetailRow;
        return doCreateProduct(rowToCopy);
    }

    private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
        // A spent or never-started iterator is rebuilt from the template row's organisation; null
        // is returned when that organisation has no periods in range.
        if (!this.hasNextPeriodToWork()) {
            resetWorkPeriod(rowToCopy);
            if (!hasNextPeriodToWork()) return null;
        }

        SubLedgerRow newCurrent = new SubLedgerRow("4");
        getCopyFields().forEach(column -> newCurrent.setValue(rowMeta.getFieldIndex(column), rowToCopy.get(column)));
        Long nextWorkPeriod = getNextWorkPeriod();
        // The period comes from the iterator, not from the template row.
        newCurrent.setValue(rowMeta.getFieldIndex("period"), nextWorkPeriod);
        // 结束时间不超过查询结束日期
        Date periodEndDate = context.getPeriodFromCache(nextWorkPeriod).getDate("enddate");
        Date queryEndDate = context.getEndDate();
        // The date is the earlier of the period end and the query end, so a query that stops
        // mid-period shows its own end date.
        newCurrent.setValue(rowMeta.getFieldIndex("bookeddate"), queryEndDate.compareTo(periodEndDate) < 0 ? queryEndDate : periodEndDate);
        newCurrent.setValue(rowMeta.getFieldIndex("desc"), ResManager.loadKDString("本期合计", "AbstractSummaryWorker_2", GLApp.instance.reportModule()));
        return newCurrent;
    }

    private boolean hasNextPeriodToWork() {
        // periodIDItr is null until resetWorkPeriod first runs.
        return periodIDItr != null && periodIDItr.hasNext();
    }

    private final Map<Long, List<Long>> workPeriodCache = new HashMap<>();

    private void resetWorkPeriod(SubLedgerRow rowToCopy) {
        Long org = rowToCopy.getLong("org");

        // The query runs once per organisation; later resets only start a new iterator over the
        // cached list, which is ordered by ascending id.
        workPeriodCache.computeIfAbsent(org, orgKey -> {
            QFilter beginF = new QFilter("id", ">=", context.getStartPeriod(org));
            QFilter endF = new QFilter("id", "<=", context.getEndPeriod());
            return QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{beginF, endF}, "id asc", -1)
                    .stream().map(Long.class::cast).collect(Collectors.toList());
        });

        periodIDItr = workPeriodCache.get(org).iterator();
    }

    private Long getNextWorkPeriod() {
        return periodIDItr.next();
    }
}
