package kd.fi.gl.report.assistbalance.model;

/**
 * A higher sequence marks a coarser subtotal. New values are placed by number into the gaps
 * between existing levels.
 */
public enum SubtotalType { //分组小计类型
    //如果添加新类型，增加此枚举的 sequence ，根据新类型的归属加到合适的数字上
    Account(16), //按科目小计
    Currency(12), //按币别小计
    Org(9), //按核算组织小计
    MeasureUnit(6),//按计量单位小计
    ComAssist(3), //按专用辅助项小计
    Total(0);  //合计

    private int sequence;

    SubtotalType(int seq) {
        this.sequence = seq;
    }

    public int getSequence() {
        return sequence;
    }
}
