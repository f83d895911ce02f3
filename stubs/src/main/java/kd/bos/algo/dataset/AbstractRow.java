// Stand-in for the host platform: AbstractRow, written from its callers.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A row over an array of values laid out by its RowMeta. */
public abstract class AbstractRow implements Row {
    private final RowMeta rowMeta;
    protected Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return get(field, true);
    }

    /** The value of the field; null for a missing field when failIfMissing is false. */
    public Object get(String field, boolean failIfMissing) {
        int i = rowMeta.getFieldIndex(field, failIfMissing);
        return i < 0 ? null : values[i];
    }

    /** A copy of this row that keeps its values when the source moves on. */
    public Row persist() {
        return new PersistedArrayRow(rowMeta, values.clone(), false);
    }

    @Override
    public Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    @Override
    public String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    @Override
    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        // callers unbox it (a left join's missing side, a null flag column): null reads as false
        return Boolean.TRUE.equals(DataType.convertValue(DataType.BooleanType, get(field)));
    }

    @Override
    public Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) DataType.convertValue(DataType.DateType, get(index));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
