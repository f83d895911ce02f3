/*
 * Holds field-key strings for the account entity bd_accountview, its check-item and currency
 * entries, and the direction codes "1" for debit and "-1" for credit. These are the same codes
 * WriteOffBalance uses for its balance side. Six static getters return localized profit-and-loss
 * type names. Each passes ResManager.loadKDString a default text, a resource key and the project
 * id "fi-gl-common", with no format arguments. The class ends with a constant id for the
 * account-type tree root.
 */
package kd.fi.gl.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目实体
 */
public class Account extends GLField {
    /** 会计科目 */
    public static final String ENTITY = "bd_accountview";
    /** 级别 */
    public static final String LEVEL = "level";
    /** 是否为叶子节点 */
    public static final String IS_LEAF = "isleaf";
    /** 父科目 */
    public static final String PARENT = "parent";
    /** 科目全名 */
    public static final String FULL_NAME = "fullname";
    /** 科目方向 */
    public static final String DC = "dc";

    /**
     * Same key text as AccCurrent.MASTERID.
     */
    public static final String MASTER_ID = "masterid";
    /** 方向-借 */
    public static final String DEBIT = "1";
    /** 方向-贷 */
    public static final String CREDIT = "-1";
    public static final String HELPCODE = "helpcode";
    public static final String LONGNUMBER = "longnumber";

    /** 科目表 */
    public static final String ACCOUNTTABLE = "accounttable";
    /** 科目类型 */
    public static final String ACCOUNTTYPE = "accounttype";
    /**
     * The "_id" form of ACCOUNTTYPE, the same pattern AccountRelation.getDyo_id builds at run
     * time.
     */
    public static final String ACCOUNTTYPE_ID = "accounttype_id";
    /** 科目属性 */
    public static final String ACCOUNTTYPE_ACC_TYPE = "accounttype.accounttype";
    /** 损益类型 */
    public static final String PLTYPE = "pltype";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    /** 是否有效 */
    public static final String ENABLE = "enable";
    /** 科目方向 */
    public static final String DIRECTION = "accrualdirection";
    /** 管理维度 */
    public static final String CONTROLLEVEL = "orgcontrollevel";
    /** 允许挂辅助帐的类别 */
    public static final String ISALLOWCA = "isallowca";
    /** 是否允许手工修改方向 */
    public static final String ISMANUAL = "ismanual";
    /** 是否现金类科目 */
    public static final String ISCASH = "iscash";
    /** 是否银行类科目 */
    public static final String ISBANK = "isbank";
    /** 是否现金等价物 */
    public static final String ISCASHEQUIVALENT = "iscashequivalent";
    /** 是否调整汇率 */
    public static final String ISCHANGECURRENCY = "ischangecurrency";
    /** 是否数量金额核算 */
    public static final String ISQTY = "isqty";
    /** 计量单位组 */
    public static final String MEASUREUNITGROUP = "measureunitgroup";
    /**
     * The "_id" form of MEASUREUNITGROUP.
     */
    public static final String MEASUREUNITGROUP_ID = "measureunitgroup_id";
    /** 计量单位 */
    public static final String MEASUREUNIT = "measureunit";
    /** 辅助核算 */
    public static final String ISASSIST = "isassist";
    /** 允许外系统不校验辅助属性 */
    public static final String ACCHECK = "accheck";
    public static final String ISACNOTICE = "acnotice";
    /** 借贷方向 */
    public static final String BW = "bw";

    /** 辅助核算实体 */
    public static final String ASSIST_ENTRY = "checkitementry";
    /** 辅助核算项，分录实体字段 */
    public static final String ASSIST_ITEM = "asstactitem";
    /** 必输 */
    public static final String ISREQUIRE = "isrequire";
    /** 明细核算 */
    public static final String ISDETAIL = "isdetail";
    /** 是否允许外系统不校验辅助属性 */
    public static final String ENACCHECK = "enaccheck";
    /**
     * CashFlowItem declares the same value under the same name; changing one leaves the other as
     * it is.
     */
    public static final int MAXITEM = 8;

    /** 科目币别 */
    public static final String CURRENCY_ENTRY = "currencyentry";
    /** 币别方案 */
    public static final String CURRENCY_TYPE = "acctcurrency";
    /** 币别 */
    public static final String CURRENCY = "currency";
    /** 币别标识 */
    public static final String CURRENCY_SYMBOL = "currencysymbol";
    /** 控制科目设置币别，无币别 */
    public static final String NO_CURRENCY = "nocurrency";
    /** 控制科目设置币别，指定币别 */
    public static final String DES_CURRENCY = "descurrency";
    /** 控制科目设置币别，所有币别 */
    public static final String ALL_CURRENCY = "allcurrency";

    /**
     * The number in each getter name is one more than its resource key: getPLTYPE_1 reads
     * Account_0, up to getPLTYPE_6 reading Account_5. Changing a key or the project id changes
     * which translated text is found.
     */
    public static String getPLTYPE_1() {
        return ResManager.loadKDString("收入要素", "Account_0", "fi-gl-common", new Object[0]);
    }

    public static String getPLTYPE_2() {
        return ResManager.loadKDString("成本要素", "Account_1", "fi-gl-common", new Object[0]);
    }

    public static String getPLTYPE_3() {
        return ResManager.loadKDString("管理费用", "Account_2", "fi-gl-common", new Object[0]);
    }

    public static String getPLTYPE_4() {
        return ResManager.loadKDString("销售费用", "Account_3", "fi-gl-common", new Object[0]);
    }

    public static String getPLTYPE_5() {
        return ResManager.loadKDString("财务费用", "Account_4", "fi-gl-common", new Object[0]);
    }

    public static String getPLTYPE_6() {
        return ResManager.loadKDString("其它损益类型", "Account_5", "fi-gl-common", new Object[0]);
    }

    /**
     * 会计科目树根节点id
     */
    public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
}
