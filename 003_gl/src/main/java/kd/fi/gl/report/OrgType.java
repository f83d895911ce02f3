/*
 * Report query org types, each mapped to the string value of the orgtype filter field.
 */
package kd.fi.gl.report;

/**
 * 报表查询组织类型
 */
public enum OrgType {
    /**
     * 单个实体核算组织
     */
    ENTITY("1"),
    /**
     * 虚拟组织，下级组织本位币相同
     */
    VIRTUAL_S("2"),
    /**
     * 虚拟组织，下级组织本位币不同
     */
    VIRTUAL_M("3");

    /** 过滤字段 orgtype 的取值 */
    private final String value;

    OrgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
