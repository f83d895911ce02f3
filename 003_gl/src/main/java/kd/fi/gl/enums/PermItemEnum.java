/*
 * Holds permission item ids as String constants, one per operation named by each constant; it is a
 * plain class rather than an enum, so values are compared with equals.
 */
package kd.fi.gl.enums;

public class PermItemEnum {
	
	public static final String VIEW = "47150e89000000ac";
	
	public static final String ADDNEW = "47156aff000000ac";
	
	public static final String EDIT = "4715a0df000000ac";
	
	public static final String ADJUST = "0A3J+YT5CUD4";
	
	public static final String DELETE = "4715e1f1000000ac";
	
	public static final String DISABLE = "47160c2b000000ac";

	public static final String AUDIT = "47162f66000000ac";
	
	public static final String ANTIAUDIT = "47165e8e000000ac";

	public static final String ANTIDISABLE = "4730fc5d000000ac";

	public static final String EXPORTEXCEL = "0YH1MN9OTQ4J";

	public static final String PRESET = "0YH1QK63ECUV";

	public static final String PRINT = "4730fc9e000000ac";
}
