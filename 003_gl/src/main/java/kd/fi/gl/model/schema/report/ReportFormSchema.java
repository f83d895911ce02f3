/*
 * Declares the property keys of a report form entity, whose name each subclass passes in. Org,
 * book type, start period and end period are base-data keys built on the parent key
 * "reportlistap". The progress bar and export keys sit directly on the entity.
 */
package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.AbstractFormSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.basedata.PeriodSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

public class ReportFormSchema extends AbstractFormSchema{
	
	/**
	 * Field initializers run after super(entity) returns, so this.entity is already set here, and
	 * the four base-data props below take this parent as their second argument.
	 */
	public final ParentProp reportListAp = new ParentProp(this.entity, "reportlistap");
	public final BaseDataProp<OrgSchema> org = new BaseDataProp<>(new OrgSchema(), reportListAp, "org");
	public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<>(new BookTypeSchema(), reportListAp, "booktype");
	public final BaseDataProp<PeriodSchema> startPeriod = new BaseDataProp<>(new PeriodSchema(), reportListAp, "startperiod");
	public final BaseDataProp<PeriodSchema> endPeriod = new BaseDataProp<>(new PeriodSchema(), reportListAp, "endperiod");
	public final Prop progressBar = new Prop(this.entity, "progressbarap");
	public final Prop Filter_ExportExcel = new Prop(this.entity, "exportexcel");
	
	public ReportFormSchema(String entity) {
		super(entity);
	}

}
