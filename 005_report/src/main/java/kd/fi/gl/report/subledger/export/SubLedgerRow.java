/*
 * One output row of the subledger export, laid out by the current context's RowMeta and backed by
 * a value array taken from the context's row storage. Every field starts at a default for its
 * type, and the rowtype code ("1" to "5") maps to RowType for the is-checks.
 */
package kd.fi.gl.report.subledger.export;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.SettableArrayRow;

public class SubLedgerRow extends SettableArrayRow {

  public SubLedgerRow(String rowType) {
    // Needs an open context on this thread, since both the layout and the value array come from
    // it.
    super(SubLedgerQueryContext.getCurrent().getRowMeta(), null, false);
    RowMeta rowMeta = getRowMeta();
    super.setValues(SubLedgerQueryContext.getCurrent().getRowStorage().useOne(rowMeta));
    Arrays.stream(rowMeta.getFields())
        .forEach(
            field -> {
              DataType dataType = field.getDataType();
              // Long, BigDecimal, String and Integer fields start at 0L, ZERO, "" and 0; other
              // types stay null.
              Object defaultValue = null;
              if (dataType == DataType.LongType) {
                defaultValue = 0L;
              } else if (dataType == DataType.BigDecimalType) {
                defaultValue = BigDecimal.ZERO;
              } else if (dataType == DataType.StringType) {
                defaultValue = "";
              } else if (dataType == DataType.IntegerType) {
                defaultValue = 0;
              }

              super.setValue(rowMeta.getFieldIndex(field.getAlias()), defaultValue);
            });
    super.setValue(rowMeta.getFieldIndex("rowtype"), rowType);
  }

  public SubLedgerRow copy() {
    // The copy starts with an empty row type, and arraycopy then overwrites every value, rowtype
    // included, so the copy keeps the source's type.
    SubLedgerRow copy = new SubLedgerRow("");
    System.arraycopy(this.values(), 0, copy.values(), 0, this.values().length);
    return copy;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Field field : getRowMeta().getFields()) {
      Object value = get(field.getName(), false);
      sb.append(field).append(":").append(value == null ? "null" : value.toString()).append(", ");
    }
    if (sb.length() > 0) {
      // Removes the trailing ", " after the last field.
      sb.delete(sb.length() - 2, sb.length());
    }
    return sb.toString();
  }

  public boolean isBegin() {
    return rowType() == RowType.begin;
  }

  public boolean isLeaf() {
    return rowType() == RowType.leaf;
  }

  public boolean isDaily() {
    return rowType() == RowType.dailySum;
  }

  public boolean isPeriod() {
    return rowType() == RowType.periodSum;
  }

  public boolean isYear() {
    return rowType() == RowType.yearSum;
  }

  public RowType rowType() {
    // Any other code, the empty string included, throws IllegalStateException.
    switch (getString("rowtype")) {
      case "1":
        return RowType.begin;
      case "2":
        return RowType.leaf;
      case "3":
        return RowType.dailySum;
      case "4":
        return RowType.periodSum;
      case "5":
        return RowType.yearSum;
      default:
        throw new IllegalStateException(this.getClass().getName());
    }
  }

  public enum RowType {
    begin,
    leaf,
    dailySum,
    periodSum,
    yearSum,
  }
}
