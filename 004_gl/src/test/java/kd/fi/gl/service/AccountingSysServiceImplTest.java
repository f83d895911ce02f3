/*
 * Tests checkBizOrgsIsAcrossLegal, which returns a map whose "code" entry is compared here. The
 * fixtures are a legal accounting system SYS, orgs 11 and 12 marked as accounting and 13 not, and
 * raw bizorg rows mapping 11 to 101 and 12 to 102 under SYS. The expected codes are 0 for org 11
 * alone, 5 for 11 with 12, 1 for an empty list, 2 when an org is non-accounting or unknown, and 3
 * once SYS is no longer legal.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 22: other apps ask whether business units' accounting orgs span more than one legal entity. */
class AccountingSysServiceImplTest {

    private static final DBRoute GL = DBRoute.of("gl");
    private static final long SYS = 9131401L;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        Fixture.save("bd_accountingsys", "id", SYS, "islegal", true);
        Fixture.save("bos_org", "id", 11L, "name", "A", "fisaccounting", true);
        Fixture.save("bos_org", "id", 12L, "name", "B", "fisaccounting", true);
        Fixture.save("bos_org", "id", 13L, "name", "C", "fisaccounting", false);
        // These rows go straight into the gl database rather than through DataStore, so cleanUp
        // deletes them by fid after each test.
        DB.execute(GL, "insert into t_bd_accountingsys_bizorg (fid, fbizorgid, fbizacctorgid) values (?, 11, 101)", new Object[] {SYS});
        DB.execute(GL, "insert into t_bd_accountingsys_bizorg (fid, fbizorgid, fbizacctorgid) values (?, 12, 102)", new Object[] {SYS});
    }

    @AfterEach
    void cleanUp() {
        DB.execute(GL, "delete from t_bd_accountingsys_bizorg where fid = ?", new Object[] {SYS});
    }

    /**
     * The ids are copied into an ArrayList, so the service gets a resizable list instead of the
     * fixed-size view from Arrays.asList.
     */
    private static Object code(Long... orgs) {
        Map<String, Object> result = new AccountingSysServiceImpl().checkBizOrgsIsAcrossLegal(new ArrayList<>(Arrays.asList(orgs)));
        return result.get("code");
    }

    @Test
    void unitsOfOneLegalEntityPassAndOfTwoAreAcross() {
        assertEquals(0, code(11L));
        // Orgs 11 and 12 map to different rows, 101 and 102, and the expected code is 5.
        assertEquals(5, code(11L, 12L));
    }

    @Test
    void unknownOrNonAccountingOrgsAndAMissingLegalSystemAreReported() {
        assertEquals(1, code());
        assertEquals(2, code(11L, 13L));
        // Org 99 has no org row at all and gets the same code as the non-accounting org 13.
        assertEquals(2, code(11L, 99L));
        // The flag is changed on the object DataStore.all returned, without a save, and the next
        // call already sees it.
        DataStore.all("bd_accountingsys").get(0).set("islegal", false);
        assertEquals(3, code(11L));
    }
}
