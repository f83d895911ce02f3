/*
 * Turns one row of an algo dataset into a flat record of ledger figures for the assist-balance
 * report. The constructor walks the field names by position and copies each recognised column into
 * the matching id, amount, quantity or count field. It then reads the special assist and
 * assist-dimension values by the column indexes carried in the tuples. Amount and quantity cells
 * pass through adapterNonBigDecimal, so a null cell becomes zero, but a column whose name is
 * absent from fieldIndexes leaves its field null.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 从 Algo 数据集中提取的 AssistBalance 科目数据行
 */
public class RawPLVoucherRow {

    public long orgId;
    public long accMid;
    public Long currencyId;
    public Long measureUnitId;
    /**
     * Special assist values in the order of comAssistFields, each read as a Long from the column
     * index in the tuple's item2.
     */
    public List<Long> comAssistVals;
    public Long period;
    /**
     * Assist-dimension values in the order of assistFields, kept as the raw cell objects rather
     * than converted.
     */
    public final List<Object> assistValues;
    public BigDecimal vdebitfor;
    public BigDecimal vcreditfor;
    public BigDecimal vbeginfor;
    public BigDecimal yearvdebitfor;
    public BigDecimal yearvcreditfor;
    public BigDecimal vdebitlocal;
    public BigDecimal vcreditlocal;
    public BigDecimal vbeginlocal;
    public BigDecimal yearvdebitlocal;
    public BigDecimal yearvcreditlocal;
    public BigDecimal vdebitqty;
    public BigDecimal vcreditqty;
    public BigDecimal vbeginqty;
    public BigDecimal yearvdebitqty;
    public BigDecimal yearvcreditqty;

    /**
     * Stays 0 unless the row carries a vcount column.
     */
    public int ventryCount = 0;


    /**
     * Position i of fieldIndexes names column i of dsRow, so the two lists must line up, and names
     * the switch does not list are skipped. The tuple lists are read afterwards by their own
     * column indexes, whether or not those columns were also named.
     */
    public RawPLVoucherRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String, Integer>> assistFields, List<Tuple<String, Integer>> comAssistFields) {
        int fieldSize = fieldIndexes.size();
        for (int i = 0; i < fieldSize; i++) {
            String fieldName = fieldIndexes.get(i);
            Object fieldValue = dsRow.get(i);
            switch (fieldName) {
                case "org":
                    // orgId and accMid are primitive, so the Long cell is unboxed here.
                    this.orgId = (Long) fieldValue;
                    break;
                case "account":
                    this.accMid = (Long) fieldValue;
                    break;
                case "currency":
                    this.currencyId = (Long) fieldValue;
                    break;
                case "measureunit":
                    this.measureUnitId = (Long) fieldValue;
                    break;
                case "period":
                    this.period = (Long) fieldValue;
                    break;
                case "vdebitfor":
                    this.vdebitfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditfor":
                    this.vcreditfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginfor":
                    this.vbeginfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitfor":
                    this.yearvdebitfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditfor":
                    this.yearvcreditfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vdebitlocal":
                    this.vdebitlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditlocal":
                    this.vcreditlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginlocal":
                    this.vbeginlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitlocal":
                    this.yearvdebitlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditlocal":
                    this.yearvcreditlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vdebitqty":
                    this.vdebitqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditqty":
                    this.vcreditqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginqty":
                    this.vbeginqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitqty":
                    this.yearvdebitqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditqty":
                    this.yearvcreditqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcount":
                    // The cell must hold an Integer for this cast to unbox.
                    this.ventryCount = (int) fieldValue;
                    break;
            }
        }
        // 专用辅助项
        comAssistVals = new ArrayList<>(comAssistFields.size());
        for (Tuple<String, Integer> comAssistInfo : comAssistFields) {
            comAssistVals.add(dsRow.getLong(comAssistInfo.item2));
        }
        // 核算维度
        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String, Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }


    /**
     * Null gives BigDecimal.ZERO, a BigDecimal is returned as is, and any other value is parsed
     * from its toString; e.g. Integer 12 becomes 12 and Double 1.5 becomes 1.5.
     */
    private BigDecimal adapterNonBigDecimal(Object value) {
        if (null == value) {
            return BigDecimal.ZERO;
        }
        return (value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(value.toString());
    }


    /**
     * Looks a column up by name instead of by position. A known name returns the cell at its
     * index. An unknown name returns null, unless isMustExist is set, in which case it throws a
     * KDBizException naming the column and the row.
     */
    protected Object getValue(Row dsRow, Map<String, Integer> columnIndexes, String columnName, boolean isMustExist) {
        Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) {
            return dsRow.get(colIndex);
        } else {
            if (isMustExist) {
                throw new KDBizException(GLErrorCode.BIZ_ERR, "'" + columnName + "' not exists on row:" + dsRow.toString());
            } else {
                return null;
            }
        }
    }

    public int getVentryCount() {
        return ventryCount;
    }
}
