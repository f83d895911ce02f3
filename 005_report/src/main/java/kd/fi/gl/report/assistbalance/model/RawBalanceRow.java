/*
 * Turns one dataset row into a mutable record of key fields plus foreign-currency, local-currency
 * and quantity amounts, then adjusts and combines such records. The constructor copies named
 * columns by position and collects assist values by column index. preprocess then zeroes or moves
 * amounts for a requested period range, and merge adds another row's amounts into this one. equals
 * and hashCode look only at the key fields, so rows with equal keys collide in hash-based
 * collections where they can be merged.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.DataSetHelper;

public class RawBalanceRow {
    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);
    /**
     * preprocess rounds endPeriodId down to a multiple of this value, for example 30005 / 10000 *
     * 10000 = 30000.
     */
    private static final Long YEAR_PERIOD_L = 10000L;
    public long orgId;
    public long accMid;
    public Long currencyId;
    public Long measureUnitId;
    public long period;
    /**
     * The constructor replaces this list with one sized to comAssistFields, so this initial list
     * is never kept.
     */
    public List<Long> comAssistVals = new ArrayList<>(64);
    public Long endPeriod;
    // 按照数据顺序构建为 cacheKey 部分
    public final List<Object> assistValues;
    /**
     * Amounts without a zero initializer (debit and credit of every group, and endlocal) stay null
     * when the dataset has no column of that name.
     */
    public BigDecimal debitfor;
    public BigDecimal creditfor;
    public BigDecimal beginfor = BigDecimal.ZERO;
    public BigDecimal endfor = BigDecimal.ZERO;
    public BigDecimal yeardebitfor = BigDecimal.ZERO;
    public BigDecimal yearcreditfor = BigDecimal.ZERO;
    public BigDecimal debitlocal;
    public BigDecimal creditlocal;
    public BigDecimal beginlocal = BigDecimal.ZERO;
    public BigDecimal endlocal;
    public BigDecimal yeardebitlocal = BigDecimal.ZERO;
    public BigDecimal yearcreditlocal = BigDecimal.ZERO;
    public BigDecimal debitqty;
    public BigDecimal creditqty;
    public BigDecimal beginqty = BigDecimal.ZERO;
    public BigDecimal endqty = BigDecimal.ZERO;
    public BigDecimal yeardebitqty = BigDecimal.ZERO;
    public BigDecimal yearcreditqty = BigDecimal.ZERO;
    /**
     * Taken from the count column; preprocess clears it for rows outside the period range.
     */
    public int ventryCount = 0;


    /**
     * The name at position i of fieldIndexes labels column i of dsRow, and item2 of each assist
     * tuple is a column index. Ids and periods are cast to Long, amounts to BigDecimal and count
     * to Integer. Any other type throws ClassCastException, and a null orgid, account, period or
     * count throws NullPointerException when unboxed.
     */
    public RawBalanceRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String, Integer>> assistFields, List<Tuple<String, Integer>> comAssistFields) {
        // 1. 遍历所有字段，初始化常用字段数据
        int fieldSize = fieldIndexes.size();
        for (int i = 0; i < fieldSize; i++) {
            String fieldName = fieldIndexes.get(i);
            Object fieldValue = dsRow.get(i);
            // Unknown names are ignored; if a name repeats, its last column wins.
            switch(fieldName) {
                case "orgid":
                    orgId = (Long)fieldValue;
                    break;
                case "account":
                    accMid = (Long)fieldValue;
                    break;
                case "currencyid":
                    currencyId = (Long)fieldValue;
                    break;
                case "measureunit":
                    measureUnitId = (Long)fieldValue;
                    break;
                case "period":
                    period = (Long)fieldValue;
                    break;
                case "endperiod":
                    endPeriod = (Long)fieldValue;
                    break;
                case "debitfor":
                    debitfor = (BigDecimal)fieldValue;
                    break;
                case "creditfor":
                    creditfor = (BigDecimal)fieldValue;
                    break;
                case "beginfor":
                    beginfor = (BigDecimal)fieldValue;
                    break;
                case "endfor":
                    endfor = (BigDecimal)fieldValue;
                    break;
                case "yeardebitfor":
                    yeardebitfor = (BigDecimal)fieldValue;
                    break;
                case "yearcreditfor":
                    yearcreditfor = (BigDecimal)fieldValue;
                    break;
                case "debitlocal":
                    debitlocal = (BigDecimal)fieldValue;
                    break;
                case "creditlocal":
                    creditlocal = (BigDecimal)fieldValue;
                    break;
                case "beginlocal":
                    beginlocal = (BigDecimal)fieldValue;
                    break;
                case "endlocal":
                    endlocal = (BigDecimal)fieldValue;
                    break;
                case "yeardebitlocal":
                    yeardebitlocal = (BigDecimal)fieldValue;
                    break;
                case "yearcreditlocal":
                    yearcreditlocal = (BigDecimal)fieldValue;
                    break;
                case "debitqty":
                    debitqty = (BigDecimal)fieldValue;
                    break;
                case "creditqty":
                    creditqty = (BigDecimal)fieldValue;
                    break;
                case "beginqty":
                    beginqty = (BigDecimal)fieldValue;
                    break;
                case "endqty":
                    endqty = (BigDecimal)fieldValue;
                    break;
                case "yeardebitqty":
                    yeardebitqty = (BigDecimal)fieldValue;
                    break;
                case "yearcreditqty":
                    yearcreditqty = (BigDecimal)fieldValue;
                    break;
                case "count":
                    ventryCount = (Integer)fieldValue;
                    break;
                default:
                    // 忽略其他字段
            }
        }
        // 2. 遍历所有字段构建cacheKey
        comAssistVals = new ArrayList<>(comAssistFields.size());
        // Common assist values are read as longs through getLong, while assistValues keep whatever
        // object each column holds; both follow the order of their field lists.
        for (Tuple<String, Integer> comAssistInfo : comAssistFields) {
            comAssistVals.add(dsRow.getLong(comAssistInfo.item2));
        }
        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String, Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }

    /**
     * Treats a row as covering periods from period up to just before endPeriod and trims it to
     * startPeriodId..endPeriodId. Foreign amounts change only with isShowOrigin, and quantities
     * only with isShowQty. Local amounts always change.
     */
    public void preprocess(long startPeriodId, long endPeriodId, boolean isShowOrigin, boolean isShowQty) {
        // 数据预处理，根据期间重置行初值，避免统计时再判断
        if (this.period != startPeriodId) {
            // A row that starts before the range and is still open after startPeriodId carries its
            // end balance in as its opening balance. With start 5 and period 3, endPeriod 8 copies
            // end into begin, while endPeriod 5 zeroes begin. A row at exactly startPeriodId keeps
            // its own begin.
            if (this.period < startPeriodId && this.endPeriod > startPeriodId) {
                if (isShowOrigin) {
                    this.beginfor = this.endfor;
                }
                this.beginlocal = this.endlocal;
                if (isShowQty) {
                    this.beginqty = this.endqty;
                }
            } else {
                if (isShowOrigin) {
                    this.beginfor = BigDecimal.ZERO;
                }
                this.beginlocal = BigDecimal.ZERO;
                if (isShowQty) {
                    this.beginqty = BigDecimal.ZERO;
                }
            }
        }
        // Movement before the range is dropped; rows after endPeriodId keep their debit and credit
        // here.
        if (this.period < startPeriodId) {
            if (isShowOrigin) {
                this.debitfor = BigDecimal.ZERO;
                this.creditfor = BigDecimal.ZERO;
            }
            this.debitlocal = BigDecimal.ZERO;
            this.creditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.debitqty = BigDecimal.ZERO;
                this.creditqty = BigDecimal.ZERO;
            }
        }

        // Year totals survive only when endPeriod is 0, or when endPeriod is after endPeriodId and
        // period lies above the rounded-down endPeriodId but not after endPeriodId. For example,
        // endPeriodId 30005 rounds to 30000: period 30002 with endPeriod 30007 keeps them, while
        // period 29012 or endPeriod 30005 clears them.
        if (this.endPeriod != 0 && (this.endPeriod <= endPeriodId || this.period > endPeriodId
                || this.period <= (endPeriodId / YEAR_PERIOD_L) * YEAR_PERIOD_L)) {
            if (isShowOrigin) {
                this.yeardebitfor = BigDecimal.ZERO;
                this.yearcreditfor = BigDecimal.ZERO;
            }
            this.yeardebitlocal = BigDecimal.ZERO;
            this.yearcreditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.yeardebitqty = BigDecimal.ZERO;
                this.yearcreditqty = BigDecimal.ZERO;
            }
        }

        // End balances stay only when the row covers endPeriodId, meaning period is at or before
        // it and endPeriod is after it. An endPeriod of 0 with a positive endPeriodId clears them.
        if (this.period > endPeriodId || this.endPeriod <= endPeriodId) {
            if (isShowOrigin) {
                this.endfor = BigDecimal.ZERO;
            }
            this.endlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.endqty = BigDecimal.ZERO;
            }
        }
        // Only rows whose period lies within startPeriodId..endPeriodId inclusive keep their
        // voucher count.
        if (ventryCount > 0 && (period < startPeriodId || period > endPeriodId)) {
            ventryCount = 0;
        }
    }

    /**
     * A null other throws KDBizException. Foreign and quantity groups are added only when this
     * row's debitfor or debitqty is non-null, and then every field of other in that group must be
     * non-null, because BigDecimal.add throws on null.
     */
    public void merge(RawBalanceRow other) {
        if (null == other) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        // 原币金额字段可能为null, 加法时要当心空指针
        if (null != debitfor) {
            debitfor = debitfor.add(other.debitfor);
            creditfor = creditfor.add(other.creditfor);
            beginfor = beginfor.add(other.beginfor);
            endfor = endfor.add(other.endfor);
            yeardebitfor = yeardebitfor.add(other.yeardebitfor);
            yearcreditfor = yearcreditfor.add(other.yearcreditfor);
        }

        debitlocal = debitlocal.add(other.debitlocal);
        creditlocal = creditlocal.add(other.creditlocal);
        beginlocal = beginlocal.add(other.beginlocal);
        endlocal = endlocal.add(other.endlocal);
        yeardebitlocal = yeardebitlocal.add(other.yeardebitlocal);
        yearcreditlocal = yearcreditlocal.add(other.yearcreditlocal);

        if (null != debitqty) {
            debitqty = debitqty.add(other.debitqty);
            creditqty = creditqty.add(other.creditqty);
            beginqty = beginqty.add(other.beginqty);
            endqty = endqty.add(other.endqty);
            yeardebitqty = yeardebitqty.add(other.yeardebitqty);
            yearcreditqty = yearcreditqty.add(other.yearcreditqty);
        }
        // 凭证数累加
        ventryCount += other.ventryCount;
    }

    /**
     * Finds a column by name rather than by position. A missing column returns defaultValue, or,
     * with isMustExist, logs the row and throws KDBizException. A present column returns its value
     * even when null.
     */
    protected Object getValue(Row dsRow, Map<String, Integer> columnIndexes, String columnName, boolean isMustExist, Object defaultValue) {
        Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) {
            return dsRow.get(colIndex);
        } else if (isMustExist) {
            LOG.error("'" + columnName + "' not exists on row:" + dsRow.toString());
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        return defaultValue;
    }

    /**
     * Compares only the eight key fields, never amounts or ventryCount; hashCode hashes the same
     * eight. currencyId and measureUnitId are compared with equals, so both must be non-null on
     * this row.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RawBalanceRow that = (RawBalanceRow) o;
        return assistValues.equals(that.assistValues)
                && orgId == that.orgId
                && accMid == that.accMid
                && period == that.period
                && currencyId.equals(that.currencyId)
                && comAssistVals.equals(that.comAssistVals)
                && measureUnitId.equals(that.measureUnitId)
                && Objects.equals(endPeriod, that.endPeriod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, accMid, currencyId, comAssistVals, measureUnitId, period, endPeriod, assistValues);
    }

    @Override
    public String toString() {
        return "RawBalanceRow{" +
                "orgId=" + orgId +
                ", accMid=" + accMid +
                ", currencyId=" + currencyId +
                ", comAssistVals=" + comAssistVals +
                ", measureUnitId=" + measureUnitId +
                ", period=" + period +
                ", endPeriod=" + endPeriod +
                ", assistValues=" + assistValues +
                ", debitfor=" + debitfor +
                ", creditfor=" + creditfor +
                ", beginfor=" + beginfor +
                ", endfor=" + endfor +
                ", yeardebitfor=" + yeardebitfor +
                ", yearcreditfor=" + yearcreditfor +
                ", debitlocal=" + debitlocal +
                ", creditlocal=" + creditlocal +
                ", beginlocal=" + beginlocal +
                ", endlocal=" + endlocal +
                ", yeardebitlocal=" + yeardebitlocal +
                ", yearcreditlocal=" + yearcreditlocal +
                ", debitqty=" + debitqty +
                ", creditqty=" + creditqty +
                ", beginqty=" + beginqty +
                ", endqty=" + endqty +
                ", yeardebitqty=" + yeardebitqty +
                ", yearcreditqty=" + yearcreditqty +
                ", ventryCount=" + ventryCount +
                '}';
    }
}
