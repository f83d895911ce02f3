/*
 * Runs the cash-flow query straight through ReportHost with assist details shown and two flexfield
 * filters, one for each assist dimension type. Two assist items each carry only the first
 * dimension and have one flow each. The check keeps the rows that have an item but no assist group
 * and expects both items' flows, so neither item is dropped for lacking the second queried
 * dimension.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.ReportHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** The cash-flow statement's query with assist details shown: which cash-flow items carry the queried dimensions. */
public class CashFlowQueryParamFaultTest {
    @Test
    void everyItemCarryingAQueriedDimensionIsKeptWhateverItsPlace() throws Throwable {
        book();
        // Two assist types, bound to flexfields f0001 and f0002; the filter items below name these
        // flexfields.
        Rows.save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuetype", "1");
        Rows.save("bd_asstacttype", "id", 402L, "number", "supplier", "name", "Supplier", "flexfield", "f0002", "valuetype", "1");
        for (long id = 302L; id <= 303L; id++) {   // two assist items, each carrying only the first of the two queried dimensions
            // Worked: the number is "010" + (id - 300), so 302 gives 0102 and 303 gives 0103.
            kd.bos.dataentity.entity.DynamicObject item = Rows.save("gl_cashflowitem", "id", id, "masterid", id, "number", "010" + (id - 300), "longnumber", "010" + (id - 300), "name", "I" + id,
                    "level", 1, "isleaf", true, "parent", 0L, "direction", "0", "type", "1", "isprefit", false, "createorg", ORG, "enable", true,
                    "isassist", true);
            // Each item's assist entry references only type 401, the f0001 dimension.
            item.getDynamicObjectCollection("assistentry").addNew().set("asstypeid", ref("bd_asstacttype", 401L));
            // Saved again so the assist entry added after the first save is stored with the item.
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {item});
            // Worked: both amounts are id - 290, so item 302 gives 12 and item 303 gives 13, the
            // figures checked below.
            Rows.save("gl_cashflow", "org", ORG, "booktype", BOOKTYPE, "period", P3, "endperiod", MAX, "cfitem", id, "currency", CNY, "assgrp", 0L,
                    "amount", BigDecimal.valueOf(id - 290), "yearamount", BigDecimal.valueOf(id - 290));
        }
        // itemlevel 1 matches both items' level, and showassist asks the query for assist detail
        // rows.
        ReportQueryParam p = ReportHost.param("org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "periodtype", 5L, "startperiod", P3, "endperiod", P3, "currency", String.valueOf(CNY),
                "isquerybyperiod", true, "itemlevel", 1, "showassist", true);
        // Each filter names a flexfield with an empty id set; together they are the two queried
        // dimensions.
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new java.util.HashSet<Long>()));
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0002", new java.util.HashSet<Long>()));
        List<Map<String, Object>> rows = ReportHost.run(new CashFlowQueryRpt(), p);
        // both items carry f0001, so both keep their cash flows (the last item read was held to carry every queried dimension)
        assertEquals("302:12,303:13", rows.stream().filter(r -> r.get("cfitemid") != null && r.get("assgrp") == null)
                .map(r -> r.get("cfitemid") + ":" + r.get("amount")).collect(java.util.stream.Collectors.joining(",")));
    }
}
