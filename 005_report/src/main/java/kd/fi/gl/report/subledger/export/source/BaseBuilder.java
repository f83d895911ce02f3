/*
 * Shared base for the subledger export source builders. The constructor captures the current
 * SubLedgerQueryContext, its filter info and the org array, so a builder has to be created while
 * that context is current. Subclasses use getSelectField to assemble select lists from the
 * context's column managers. They use wrapperAccountNumberCompare to insert a level-number column,
 * whose CustomCompareString values sort through the context's comparator.
 */
package kd.fi.gl.report.subledger.export.source;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

public class BaseBuilder {

    final SubLedgerQueryContext context;
    final Long[] orgs;
    final FilterInfo filterInfo;

    public BaseBuilder(Long[] orgs) {
        this.context = SubLedgerQueryContext.getCurrent();
        this.filterInfo = context.getFilterInfo();
        this.orgs = orgs;
        // 目前一个主题只会传一个核算组织
        assert orgs.length == 1;
    }

    /**
     * The source this builder reads, sorted by the order dimensions. Builders with several sources
     * (the balance builder) expose them by name and build none here.
     */
    public DataSet build() {
        return GLUtil.getEmptyDS(getClass());
    }

    /**
     * 根据有效列列表，组装选择的字段
     * @param selectorsSupplier 选择字段提供器
     * @return 选择的字段
     */
    String getSelectField(Function<SubLedgerColumnManager, ? extends Set<String>> selectorsSupplier) {
        // The set drops selectors repeated across column managers. Because it is a HashSet, field
        // order in the joined string is not fixed.
        Set<String> selectors = new HashSet<>(16);
        SubLedgerQueryContext.getCurrent().getCms().stream().map(selectorsSupplier).forEach(selectors::addAll);
        return String.join(", ", selectors);
    }

    DataSet wrapperAccountNumberCompare(DataSet oldDS) {
        // The input needs accountmasterid and org columns. A level-number column named
        // accountnumber is inserted right after accountmasterid.
        return oldDS.map(new ExportDimVchQuery.AccountNumOnLevelMapper(oldDS.getRowMeta(), "accountmasterid", "accountnumber"));
    }

    /**
     * 可比较的字符串包装，用于不同层级科目间排序
     *
     */
    static class CustomCompareString implements Comparable<CustomCompareString> {
        private final String innerStr;
        private final Comparator<Object> acctNumComparator;
        CustomCompareString(String innerStr, Comparator<Object> acctNumComparator) {
            // A null becomes "", so toString, hashCode and equals never meet a null inner string.
            if (innerStr == null) {
                innerStr = "";
            }
            this.innerStr = innerStr;
            this.acctNumComparator = acctNumComparator;
        }
        @Override
        public int compareTo(CustomCompareString o) {
            // A null other sorts before any wrapper.
            if (o == null) {
                return 1;
            }
            // The context's comparator receives the wrappers themselves, not their inner strings.
            return this.acctNumComparator.compare(this, o);
        }


        @Override
        public String toString() {
            return this.innerStr;
        }

        @Override
        public int hashCode() {
            return this.innerStr.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CustomCompareString &&
                    this.innerStr.equalsIgnoreCase(((CustomCompareString)obj).innerStr);
        }
    }

}
