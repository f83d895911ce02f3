/*
 * Finds the non-detail and disabled values of an organization dimension. Parents come from the org
 * structure view of the tree type that matches the value source. Disabled values come either from
 * bos_org's enable flag or from frozen structure rows.
 */
package kd.fi.gl.validate.flex;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 组织类核算维度（业务单元、行政组织）值校验：禁用（行政组织为封存）及组织结构中的非明细
 */
public class OrgFlexValueValidator extends AbstractFlexValueValidator {

    private static String treeType(FlexProperty flexProperty) {
        // Only the value source "bos_org" maps to "15". Every other source maps to "01".
        return "bos_org".equals(flexProperty.getValueSource()) ? "15" : "01";
    }

    @Override
    public Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        String treeType = treeType(flexProperty);
        QFBuilder filter = new QFBuilder("view.treetype", "=", treeType).add("isleaf", "=", Boolean.FALSE);
        // The cache key joins the entity and tree type, for example "bos_org-15", so the two tree
        // types are cached separately.
        return flexValueDataGetter.getParentDataSet(String.join("-", "bos_org", treeType), filter, "bos_org_structure", "org.id");
    }

    @Override
    public Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        // A bos_org source is checked against enable = false on bos_org itself. Other sources use
        // isfreeze = true on bos_org_structure and read the org id from each structure row.
        if ("bos_org".equals(flexProperty.getValueSource())) {
            return flexValueDataGetter.getDisableDataSet("bos_org", new QFBuilder("enable", "=", Boolean.FALSE), "bos_org", "id");
        }
        return flexValueDataGetter.getDisableDataSet("bos_org_structure", new QFBuilder("isfreeze", "=", Boolean.TRUE), "bos_org_structure", "org.id");
    }
}
