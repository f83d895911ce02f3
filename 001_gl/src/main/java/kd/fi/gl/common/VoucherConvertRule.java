/*
 * Empty serializable class with no fields or methods.
 */
package kd.fi.gl.common;

import java.io.Serializable;

public class VoucherConvertRule implements Serializable {// NOSONAR

}
