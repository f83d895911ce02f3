/*
 * Collects raw balance rows and merges those that share the same composite key. push looks the key
 * up in a MultiIndexTreeCache: a match absorbs the new row, and otherwise the row is indexed and
 * appended to a list until the cache holds CAPCITY rows. listRowsAndClear hands back that list and
 * clears the index. The two counters record merges and refused rows.
 */
package kd.fi.gl.report.assistbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 按索引合并原始余额行的聚合缓存
 */
public class AssistBalanceAggregateCache {
    private static final Log LOG = LogFactory.getLog(AssistBalanceAggregateCache.class);
    private static final int CAPCITY = 100_000;
    private List<RawBalanceRow> _data = new ArrayList<>(CAPCITY);
    private MultiIndexTreeCache<RawBalanceRow> indexCache = new MultiIndexTreeCache<>("AssistBalanceAggregateCache",
            Integer.MAX_VALUE);
    private int _mergeTimes = 0;
    private int _outLimitTimes = 0;

    /**
     * 合并或缓存一行原始余额; 缓存已达 CAPCITY 且无可合并的行时返回 false
     *
     * @param rawBalanceRow 原始余额行
     * @return 是否已合并或缓存
     */
    public boolean push(RawBalanceRow rawBalanceRow) {
        // 索引: 辅助核算项目 - 组合辅助值 - 核算组织 - 科目 - 币别 - 计量单位 - 期初期间 - 期末期间 - 借贷方向
        int realDC = rawBalanceRow.debitlocal.subtract(rawBalanceRow.creditlocal).compareTo(BigDecimal.ZERO) > 0 ? 1
                : 0;
        Object[] indexParams = {rawBalanceRow.assistValues, rawBalanceRow.comAssistVals,
                rawBalanceRow.orgId, rawBalanceRow.accMid, rawBalanceRow.currencyId, rawBalanceRow.measureUnitId,
                rawBalanceRow.period, rawBalanceRow.endPeriod, realDC};
        RawBalanceRow existRow = indexCache.retrieval(indexParams);
        if (null != existRow) {
            existRow.merge(rawBalanceRow);
            _mergeTimes++;
            return true;
        } else {
            // At capacity, with 100,000 rows indexed, a row matching an existing key still merges
            // above. Only a new key is refused: it is counted in _outLimitTimes and the caller
            // gets false.
            if (indexCache.getSize() >= CAPCITY) {
                _outLimitTimes++;
                return false;
            } else {
                indexCache.addData(rawBalanceRow, indexParams);
                _data.add(rawBalanceRow);
                return true;
            }
        }
    }

    public Collection<RawBalanceRow> listRowsAndClear() {
        try {
            if (DebugTrace.enable()) {
                for (RawBalanceRow rawRow : _data) {
                    LOG.info("AssistBalanceAggregateCache aggregated row: {}", rawRow);
                }
            }
            return _data;
        } finally {
            // The index is cleared after the list reference is taken, so later pushes can no
            // longer merge into the rows returned.
            indexCache.clearAll();
        }
    }

    public int getMergeTimes() {
        return _mergeTimes;
    }

    public int getOutLimitTimes() {
        return _outLimitTimes;
    }

}
