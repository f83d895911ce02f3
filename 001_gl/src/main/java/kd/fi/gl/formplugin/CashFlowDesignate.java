/*
 * Serializable holder for one summarized designation: an amount, the ids behind it, and name,
 * type, level and superior texts, with only getters and setters.
 */
package kd.fi.gl.formplugin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * 现金流量指定：一个汇总项（科目、辅助项或现金流量项目）的金额及其凭证id
 */
public class CashFlowDesignate implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The amount starts at zero rather than null, so a summary with no rows still reports 0;
     * setAmt stores whatever it is given, null included.
     */
    private BigDecimal amt = BigDecimal.ZERO;
    /**
     * This field stays null until setEntryIds is called, and the getter returns the stored set
     * itself, so changes a caller makes to it show up here.
     */
    private Set<Long> entryIds;
    private String name;
    /** 类型：科目、现金流量项目等 */
    private String type;
    private String level;
    /** 上级 */
    private String superior;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    /** 凭证id */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSuperior() {
        return superior;
    }

    public void setSuperior(String superior) {
        this.superior = superior;
    }
}
