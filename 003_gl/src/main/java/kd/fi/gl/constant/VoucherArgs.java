package kd.fi.gl.constant;

/**
 * VoucherArgs<p>
 * 凭证类获取Args参数列表
 */
public class VoucherArgs {
	/**
	 * Key names for entries in the voucher args map.
	 */
	public static final String ORG = "org";
	public static final String USER = "user";
    
    /**
     * 是否取系统日期<p>
     * 否则取原单据日期
     */
    public static final String IS_USE_SYS_TIME = "isusesystime";
    /**
     * 是否自动平衡分录
     */
    public static final String IS_AUTO_BALANCE = "isautobalance";
    /**
     * 数量，单价，原币中的两个修改的情况下，需要根据大类上配置的按固定项目进行重新计算， 规则配置如下：<p>
     * [重算原币本币_按数量&重算原币本币_按单价]
     * 数量配置项
     */
    public static final String QTY_PRICE_RE_CAL_RULE = "qtypricerecalrule";
    /**
     * 原币和汇率中的两个修改的情况下，需要根据大类上配置的按固定项目进行重新计算， 规则配置如下：<p>
     * [重算本币_按汇率&重算本币_按原币]
     */
    public static final String ORI_RATE_RE_CAL_RULE = "oriraterecalrule";
    /**
     * 是否自动保存
     */
    public static final String AUTO_SAVE = "autosave";
    /**
     * 是否取业务日期的汇率<p>
     * 否则取记账日期汇率
     */
    public static final String RATE_BIZDATE = "ratebybizdate";
    /**
     * Update Rate<p>
     * Whether to update currency's rate? default false.
     */
    public static final String UPDATE_RATE = "updaterate";
    /**
     * Expire Date 
     */
    public static final String EXPIRE_DATE = "expiredate";
    
    /**
     * Args key for the automatic move-down flag.
     */
    public static final String IS_AUTO_MOVEDOWN = "isautomovedown";
    
    /**
     * Joins field names with commas and no spaces, for example ("id","billno") gives "id,billno".
     * With no arguments it returns an empty string.
     */
    public static String buildFields(String... fields){
    	return String.join(",", fields);
    }
}
