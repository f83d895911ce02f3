/*
 * Schema for the gl_transplprogram form; its book type is keyed "book".
 */
package kd.fi.gl.model.schema;

public class TransPLSchema extends EndingProcessSchema {
  
  public static final TransPLSchema instance = new TransPLSchema();
  
  public TransPLSchema() {
    super("gl_transplprogram");
    super.bookType.overrideKey("book");
  }
}
