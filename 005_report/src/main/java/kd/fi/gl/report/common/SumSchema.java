/*
 * Holds the data schemas for leaf, parent and total rows, plus the results of calling copy() on
 * the leaf and parent schemas when it is constructed.
 */
package kd.fi.gl.report.common;

public class SumSchema {
	private DataSchema leafDataSchema;
	private DataSchema parentDataSchema;
	private DataSchema totalDataSchema;
	private DataSchema rawLeafDataSchema;
	private DataSchema rawParentDataSchema;
	

	
	public SumSchema(DataSchema leafDataSchema, DataSchema parentDataSchema, DataSchema totalDataSchema) {
		this.leafDataSchema = leafDataSchema;
		this.parentDataSchema = parentDataSchema;
		this.totalDataSchema = totalDataSchema;
		// The raw schemas stay null when the matching argument is null; the plain getters return
		// the passed objects, and the raw getters return what copy() produced.
		rawLeafDataSchema = leafDataSchema == null ? null : leafDataSchema.copy();
		rawParentDataSchema = parentDataSchema == null ? null : parentDataSchema.copy();
	}
	
	public DataSchema getLeafDataSchema() {
		return leafDataSchema;
	}
	
	public DataSchema getParentDataSchema() {
		return parentDataSchema;
	}
	
	public DataSchema getTotalDataSchema() {
		return totalDataSchema;
	}
	
	public DataSchema getRawLeafDataSchema() {
		return rawLeafDataSchema;
	}
	
	public DataSchema getRawParentDataSchema() {
		return rawParentDataSchema;
	}
	

	
}
