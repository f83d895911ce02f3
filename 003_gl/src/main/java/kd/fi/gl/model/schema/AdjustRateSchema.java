/*
 * Field schema for the gl_adjustexchangerate form, with a direction-control field and the book
 * type read from "bookstype".
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.property.Prop;

public class AdjustRateSchema extends EndingProcessSchema {
  
  public static final AdjustRateSchema instance = new AdjustRateSchema();
  
  
  public final Prop plAccountDirectionCtrl = new Prop(entity, "pldirectionctrl");
  
  public AdjustRateSchema() {
    super("gl_adjustexchangerate");
    super.bookType.overrideKey("bookstype");
  }
}
