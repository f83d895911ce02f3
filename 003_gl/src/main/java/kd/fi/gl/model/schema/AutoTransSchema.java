/*
 * Field schema for the gl_autotrans form. Header fields sit on the form entity and row fields on
 * the autotransentry entry. The book type key is moved to "bookstype", and one shared instance is
 * kept in a static field.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.basedata.CurrencySchema;
import kd.fi.bd.model.schema.basedata.MeasureUnitSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * Auto-Transaction inherent class
 *
 */
public class AutoTransSchema extends EndingProcessSchema {
  
  public static final AutoTransSchema instance = new AutoTransSchema();
  
  
  /**
   * Parent of the row fields below; it is declared first because field initializers run in order
   * and those fields read it.
   */
  public final ParentProp entry = new ParentProp(super.entity, "autotransentry");
  public final Prop rowID = new Prop(entry, "autorowid");
  public final Prop account = new Prop(entry, "accountid");
  public final Prop price = new Prop(entry, "price");
  public final BaseDataProp<MeasureUnitSchema> measureUnit = new BaseDataProp<>(new MeasureUnitSchema(),entry,"measureunitid");
  public final Prop rate = new Prop(entry, "rate");
  public final BaseDataProp<CurrencySchema> currency = new BaseDataProp<>(new CurrencySchema(),entry,"currencyid");
  /**
   * Keyed on the form entity, not the entry, although it sits among the entry fields.
   */
  public final Prop assistAccountSetupType = new Prop(super.entity, "assisttranstype");
  public final Prop fixQty = new Prop(entry, "qty");

  public final Prop qtyFrom = new Prop(entry, "qtyfrom");
  public final Prop qtyFormulaShow = new Prop(entry, "qtyformulashow");
  public final Prop qtyFormula = new Prop(entry, "qtyformula");

  /**
   * amt and amtFrom both use the key "datasourcetype", so either one reads the same column.
   */
  public final Prop amt = new Prop(entry, "datasourcetype");
  public final Prop amtFrom = new Prop(entry, "datasourcetype");
  public final Prop amtFormula = new Prop(entry, "bcmformulajson");
  public final Prop amtFormulaShow = new Prop(entry, "dataexedesc");

  /**
   * Special Props
   * */
  public final Prop Key_bcmFormulaPicker = new Prop(entry,"bcm_formulapicker");
  /**
   * These fields use the form entity, not the entry, with keys that name per-row results.
   */
  public final Prop Key_rptFormula_CalculateRes = new Prop(entity,"row2rptFormulaCalculateInfo");
  public final Prop Key_bcmFormula_CalculateRes = new Prop(entity,"row2bcmFormulaCalculateInfo");
  public final Prop PreFetch_AppointedAccountSetup = new Prop(entity, "row2appointedAccountSetup");
  public final Prop PreFetch_AssistItemSetup = new Prop(entity, "row2assistItemSetup");
  
  
  public AutoTransSchema() {
    super("gl_autotrans");
    // Replaces the "booktype" key inherited from EndingProcessSchema.
    super.bookType.overrideKey("bookstype");
  }
}
