/*
 * Report schema for entity "gl_rpt_subledger", adding keys used when exporting across several
 * orgs, with one shared instance built at class initialization.
 */
package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.property.Prop;

public class SubLedgerSchema extends ReportFormSchema{
	
	public static final SubLedgerSchema INSTANCE = new SubLedgerSchema();
	
	public final Prop orgs4Export = new Prop(this.entity, "orgs4export");
	public final Prop multiOrgsExportBar = new Prop(this.entity, "multiorgsexport_bar");
	
	public SubLedgerSchema() {
		super("gl_rpt_subledger");	
	}	
}
