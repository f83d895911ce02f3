/*
 * Reads a print field as a BigDecimal, returning zero for a NullField and otherwise casting it to
 * DecimalField.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

public class PrintUtil {
	public static BigDecimal safeGetDecimalFieldValue(Field field) {
		if(field instanceof NullField) return BigDecimal.ZERO;
		return ((DecimalField) field).getValue();
	}
}
