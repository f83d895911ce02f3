// Stand-in for the host platform: Row, written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet; getters by field name or index convert the value to the asked type. */
public interface Row {
    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    Long getLong(int index);

    String getString(String field);

    String getString(int index);

    BigDecimal getBigDecimal(String field);

    BigDecimal getBigDecimal(int index);

    Integer getInteger(String field);

    Integer getInteger(int index);

    Boolean getBoolean(String field);

    Date getDate(String field);

    Date getDate(int index);
}
