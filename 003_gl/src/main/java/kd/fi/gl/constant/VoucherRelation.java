package kd.fi.gl.constant;

/**
 * 凭证关联
 */
public class VoucherRelation {
	/**
	 * 凭证编号
	 */
	public static final String BILL_NO = "billno";
	/**
	 * 是否生效
	 */
	public static final String IS_EFFECTIVE = "iseffective";
	/**
	 * 关联类型
	 */
	public static final String TYPE = "type";
	/**
	 * 源数据适用实体
	 */
	public static final String SRC_ENTITY = "srcentity";
	/**
	 * 目标数据适用实体
	 */
	public static final String TARG_ENTITY = "targentity";
	/**
	 * 期间
	 */
	public static final String PERIOD = "period";
}
