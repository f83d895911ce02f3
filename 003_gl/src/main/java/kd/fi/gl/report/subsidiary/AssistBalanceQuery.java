package kd.fi.gl.report.subsidiary;

import kd.bos.entity.flex.FlexProperty;

/**
 * 辅助余额查询中的核算维度属性
 */
public class AssistBalanceQuery {

    private static final String ASSGRP_PREFIX = "assgrp_";

    /**
     * An assist dimension joined to the assist group column as its own property, named
     * assgrp_ + flex field.
     */
    public static class CustomFlexProperty {

        public final FlexProperty property;

        public CustomFlexProperty(FlexProperty property) {
            this.property = property;
        }

        public String getCustomPropKey() {
            return ASSGRP_PREFIX + property.getFlexField();
        }

        /**
         * The select alias under which the value of a non-detail (summary) dimension is read.
         */
        public static String ofNoneDetailAlia(String alias) {
            return alias;
        }
    }
}
