/*
 * Schema for the gl_voucheramortacheme form, whose book type field is keyed "accountbooks".
 */
package kd.fi.gl.model.schema;

public class VchAmortSchema extends EndingProcessSchema {
  
  public static final VchAmortSchema instance = new VchAmortSchema();
  
  public VchAmortSchema() {
    super("gl_voucheramortacheme");
    super.bookType.overrideKey("accountbooks");
  }
}
