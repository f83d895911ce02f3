/*
 * Checks CashflowServiceImpl's cash flow query for org 1, book type 2 and period PERIOD. The JSON
 * entry point sums the period amounts per item, while the data entry point refuses a query naming
 * no item. setUp saves two items and four flow rows, and param builds a query asking for amount
 * grouped by cfitem for the given item ids.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import kd.fi.gl.exception.GLException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 49: other apps fetch the cash flow amounts of a period through the cash flow micro-service. */
class CashflowServiceImplTest {

    private static final long PERIOD = 20240003L;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        Fixture.save("gl_cashflowitem", "id", 21L, "masterid", 21L);
        Fixture.save("gl_cashflowitem", "id", 22L, "masterid", 22L);
        // Rows are item, period and amount: item 21 has 30 and 20 in PERIOD plus 7 in the period
        // before, and item 22 has 5 in PERIOD.
        for (Object[] r : new Object[][] {{21L, PERIOD, "30"}, {21L, PERIOD, "20"}, {22L, PERIOD, "5"}, {21L, PERIOD - 1, "7"}}) {
            Fixture.save("gl_cashflow", "org", 1L, "booktype", 2L, "period", r[1], "cfitem", r[0], "currency", 1L,
                    "amount", new BigDecimal((String) r[2]), "yearamount", new BigDecimal("100"));
        }
    }

    private static CashflowQueryParam param(long... cfitems) {
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(1L);
        param.setBookTypeId(2L);
        param.setPeriodId(PERIOD);
        param.addSelector("amount");
        param.addGroupBy("cfitem");
        // Varargs: param() with no ids passes an empty array, which the refusal test relies on.
        param.setCfitemIds(cfitems);
        return param;
    }

    @Test
    void thePeriodAmountOfEachItemIsSummed() throws Exception {
        String json = new CashflowServiceImpl().getCashFlowAmount(JSONUtils.toString(param(21L)));
        List<Map<String, Object>> rows = JSONUtils.cast(json, List.class);
        assertEquals(1, rows.size(), json);
        assertEquals(21L, ((Number) rows.get(0).get("cfitem")).longValue());
        // Worked: 30 + 20 = 50, while the 7 of PERIOD - 1 and item 22's 5 are left out; compareTo
        // ignores whatever scale the JSON number comes back with.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(rows.get(0).get("amount").toString())), json);
    }

    @Test
    void withoutAnyCashFlowItemTheQueryIsRefused() {
        // getCashFlowAmountData takes the param object directly rather than JSON, and throws
        // GLException for the empty item array.
        GLException e = assertThrows(GLException.class, () -> new CashflowServiceImpl().getCashFlowAmountData(param()));
        assertTrue(e.getMessage().contains("请填写现金流量项目。"), e.getMessage());
    }
}
