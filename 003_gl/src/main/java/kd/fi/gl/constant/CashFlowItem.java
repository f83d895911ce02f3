/*
 * Holds field keys for the cash-flow item entity gl_cashflowitem. These cover its organization,
 * parent and tree fields, and an assist entry with its own keys. Its type field takes "1" for
 * main-table items and "3" for supplementary ones. Several keys come as a base key plus an "_id"
 * form that sits right below it.
 */
package kd.fi.gl.constant;

/**
 * 现金流量项目
 */
public class CashFlowItem extends GLField {

    /**
     * Same key text as AccCurrent.MASTERID.
     */
    public static final String MASTERID = "masterid";
    public static final String ENTITY = "gl_cashflowitem";

    /** 创建组织 */
    public static final String CREATEORG = "createorg";
    
    /**
     * The "_id" form of CREATEORG.
     */
    public static final String CREATEORG_ID = "createorg_id";

    /** 使用组织 */
    public static final String USEORG = "useorg";
    
    /**
     * The "_id" form of USEORG.
     */
    public static final String USEORG_ID = "useorg_id";

    /** 父节点 */
    public static final String PARENT = "parent";
    
    /**
     * The "_id" form of PARENT.
     */
    public static final String PARENT_ID = "parent_id";

    /** 控制策略 */
    public static final String CTLSTRATEGY = "ctrlstrategy";

    /** 级别 */
    public static final String LEVEL = "level";

    /** 是否启用 */
    public static final String ENABLE = "enable";

    /** 是否为叶子节点 */
    public static final String ISLEAF = "isleaf";

    /** 是否预置项目 */
    public static final String ISPREFIT = "isprefit";

    /** 提示 */
    public static final String NOTICE = "notice";

    /** 是否辅助核算 */
    public static final String ISASSIST = "isassist";

    /** 辅助核算分录单据体标识 */
    public static final String ASSISTENTRY = "assistentry";

    /** 必输 */
    public static final String ENTRY_ISREQUIRE = "isrequire";

    /** 明细核算 */
    public static final String ENTRY_ISDETAIL = "isdetail";

    /** 辅助核算项，分录实体字段 */
    public static final String ENTRY_ITEM = "asstypeid";

    /** 借贷方向 */
    public static final String DIRECTION = "direction";

    /** 是否为筹资投资活动 */
    public static final String DEALACTIVITY = "isdealactivity";

    /** 类型 */
    public static final String TYPE = "type";

    /** 主表类型 */
    public static final String TYPE_MAIN = "1";

    /** 补充资料类型 */
    public static final String TYPE_SUPP = "3";

    /** 是否为汇率变动影响项目 */
    public static final String EXCHANGERATE = "isexchangerate";

    /** 是否为调整项目 */
    public static final String SCHEDULEITEM = "isscheduleitem";

    public static final String LONGNUMBER = "longnumber";
    /**
     * Account declares the same name and value; the two are separate constants.
     */
    public static final int MAXITEM = 8;
}
