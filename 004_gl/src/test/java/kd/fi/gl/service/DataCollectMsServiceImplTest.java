/*
 * Checks DataCollectMsServiceImpl.getLinkParam, which turns an ACCT formula into drill-down page
 * parameters and an error object. Both tests reuse ReClassBalanceServiceImplTest's book, account
 * 1001 and JF_1001 formula, so changes there affect these tests too.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 49: a report cell's ACCT formula is turned into the parameters of the ledger report it drills into. */
class DataCollectMsServiceImplTest {

    @Test
    void aFormulaDrillsIntoTheGeneralLedgerOfItsAccountAndPeriod() throws Exception {
        ReClassBalanceServiceImplTest.bookWithAccount1001();
        JSONObject result = JSONObject.parseObject(new DataCollectMsServiceImpl().getLinkParam(ReClassBalanceServiceImplTest.JF_1001));
        JSONArray pages = result.getJSONArray("pageParam");
        // One formula cell yields one page, and an empty error object means nothing was refused.
        assertEquals(1, pages.size(), result.toJSONString());
        String page = pages.getString(0);
        // The page names the general ledger report and carries period id 20240003, the id the
        // shared fixture gives period 3.
        assertTrue(page.contains("gl_rpt_generalledger") && page.contains("20240003"), page);
        assertTrue(result.getJSONObject("error").isEmpty(), result.toJSONString());
    }

    @Test
    void anAttributeValueBeforeAResolvedOneStillRefusesTheDrillDown() throws Exception {
        ReClassBalanceServiceImplTest.bookWithAccount1001();
        Fixture.save("bd_asstacttype", "number", "A", "flexid", 2L, "valuetype", "3", "flexfield", "fa");
        Fixture.save("bd_asstacttype", "number", "B", "flexid", 2L, "valuetype", "3", "flexfield", "fb");
        // flex fa (attribute form, unresolved) is looked at before fb (resolved)
        String formula = ReClassBalanceServiceImplTest.JF_1001.replace("\"1001\"", "\"1001|A|f:x|B|01\"");
        JSONObject result = JSONObject.parseObject(new DataCollectMsServiceImpl().getLinkParam(formula));
        // The refusal comes back inside the returned JSON rather than as an exception.
        assertTrue(result.toJSONString().contains("当前公式暂不支持属性取数联查"), result.toJSONString());
    }
}
