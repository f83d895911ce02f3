/*
 * Checks FinancialBooksServiceImpl.queryAccountBooks, which takes a map with appNum and orgIds and
 * returns the matching books as JSON. Three books are saved across orgs 1 and 2 and book types 2
 * and 3, and orgs 1 and 3 are queried. Removing appNum must then make the same call throw.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import org.junit.jupiter.api.Test;

/** Job 22: the finance centre asks which GL books of its orgs are in business accounting, and their periods. */
class FinancialBooksServiceImplTest {

    @Test
    void onlyEnabledBusinessBooksOfTheOrgsComeBack() throws Exception {
        DataStore.reset();
        Fixture.save("bd_accountbookstype", "id", 2L, "accounttype", "1");
        Fixture.save("bd_accountbookstype", "id", 3L, "accounttype", "2");
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 2L, "isbizunit", true, "enable", "1", "isendinit", true,
                "curperiod", 20240004L, "startperiod", 20240001L, "periodtype", 9L);
        // This book differs from the returned one both in isbizunit and in its type's accounttype,
        // so the test does not show which of the two drops it.
        Fixture.save("gl_accountbook", "org", 1L, "bookstype", 3L, "isbizunit", false, "enable", "1", "isendinit", true);
        // Org 2 is not among the queried orgIds, so its book stays out whatever its flags.
        Fixture.save("gl_accountbook", "org", 2L, "bookstype", 2L, "isbizunit", true, "enable", "1", "isendinit", false);
        Map<String, Object> param = new HashMap<>();
        param.put("appNum", "gl");
        // Org 3 has no book and adds nothing.
        param.put("orgIds", Arrays.asList(1L, 3L));
        FinancialBooksServiceImpl service = new FinancialBooksServiceImpl();
        List<Map<String, Object>> books = JSONUtils.cast(service.queryAccountBooks(param), List.class);
        assertEquals(1, books.size(), books.toString());
        assertEquals(2, ((Number) books.get(0).get("bookTypeId")).intValue());
        assertEquals(20240004L, ((Number) books.get(0).get("currentPeriodId")).longValue());
        // The boolean isendinit comes back as the string "1".
        assertEquals("1", books.get(0).get("isEndInit"));
        param.remove("appNum");
        KDBizException e = assertThrows(KDBizException.class, () -> service.queryAccountBooks(param));
        assertTrue(e.getMessage().contains("应用编码为空。"), e.getMessage());
    }
}
