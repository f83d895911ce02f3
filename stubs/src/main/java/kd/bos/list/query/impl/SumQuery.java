// Stand-in for the host platform: SumQuery, written from its callers.
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** The totals of a list's sum fields over the rows its filters give. */
public class SumQuery {
    public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
        List<SummaryResult> results = new ArrayList<>();
        if (queryBuilder.getSumFields().isEmpty()) return results;
        StringBuilder select = new StringBuilder();
        for (ListField f : queryBuilder.getSumFields()) select.append(select.length() == 0 ? "" : ",").append(f.getFieldName()).append(" ").append(alias(f));
        DynamicObjectCollection rows = QueryServiceHelper.query(queryBuilder.getEntityName(), select.toString(), queryBuilder.getFilters());
        for (ListField f : queryBuilder.getSumFields()) {
            SummaryResult r = new SummaryResult(alias(f), BigDecimal.ZERO, f.getSummary());
            for (DynamicObject row : rows) r.addResult(row.getBigDecimal(alias(f)));
            results.add(r);
        }
        return results;
    }
    private static String alias(ListField f) { return f.getListFieldKey().replace('.', '_'); }
}
