/*
 * Lists the control keys of the report field setting page as two matching groups, display and
 * filter, each with a field combo, an alias text and a system flag.
 */
package kd.fi.gl.constant;

/**
 * 报表字段设置页面字段列表
 */
public class ReportFieldSetting  {
	
    /*显示设置*/
	public static final String DISPLAY_COMBO_FIELD      = "displaycombofield";//显示字段
	public static final String DISPLAY_TEXT_FIELD       = "displaytextfield"; //显示别名
	public static final String DISPLAY_IS_SYS           = "displayissys";
	
    /*过滤设置*/
	public static final String FILTER_COMBO_FIELD       = "filtercombofield";//过滤字段
	public static final String FILTER_TEXT_FIELD        = "filtertextfield"; //过滤别名
	public static final String FILTER_IS_SYS            = "filterissys";

	public static final String SET_FIELD_PERMISSION     = "3+T3DWZJF6/L";
}
