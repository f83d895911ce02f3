/*
 * Checks that the permission upgrade services succeed and hand the permission service the expected
 * item lists. The checks read the calls recorded in CallLog, not any stored permission data. Some
 * services work on a pool, so grants polls the log until the expected number of
 * addPermItemsByExistPermItem calls appears. Each test clears the log first, so counts start at
 * zero.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.CallLog;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 54: permission upgrades hand the permission service (not rebuilt) the items to grant. */
class Job54PermissionUpgradeTest {
    /**
     * The trailing space separates the method name from its logged argument list. grants matches
     * on this prefix, so other logged calls are not counted.
     */
    private static final String ADD = "PermissionUpgradeServiceImpl.addPermItemsByExistPermItem ";

    @BeforeEach
    void clear() {
        // Without this, calls logged by an earlier test would be counted here.
        CallLog.clear();
    }

    /** The grants recorded so far, waiting up to 5 s for the expected number (the services work on a pool). */
    private static List<String> grants(int expected) throws InterruptedException {
        // 100 tries at 50 ms each give the 5 s limit. If the count is never reached, whatever was
        // logged is returned, and the size assertions then show the actual calls.
        List<String> calls = null;
        for (int i = 0; i < 100; i++) {
            calls = CallLog.calls().stream().filter(c -> c.startsWith(ADD)).collect(Collectors.toList());
            // The check uses >= rather than ==, so extra calls also end the wait and then show up
            // in the exact-size assertions.
            if (calls.size() >= expected) {
                break;
            }
            Thread.sleep(50);
        }
        return calls;
    }

    @Test
    void attachmentItemsGoToVoucherAndAttachmentManagerViewers() throws Exception {
        UpgradeResult result = new GLVchPerssionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess());
        // Waiting for 2 and then asserting exactly 2 also checks that no third grant arrived by
        // then.
        List<String> calls = grants(2);
        assertEquals(2, calls.size());
        String items = "[2NJ5SR4NUEJ=, 2NJ5XVVCMBCL, 2NJ5YJOIS+MJ]";
        // The same three items go to two targets under the voucher form: the voucher form itself
        // here and the attachment manager form on the next line.
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_voucher, 83bfebc8000017ac, gl_voucher, 83bfebc8000017ac, " + items + "]"));
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_voucher, 83bfebc8000017ac, gl_manageattach, 83bfebc8000017ac, " + items + "]"));
    }

    @Test
    void controlInfoViewAndEditFollowVoucherTypeViewers() throws Exception {
        UpgradeResult result = new CtrlInforPermissionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess());
        // This service's single grant is read straight after waiting for one call.
        assertEquals(ADD + "[47150e89000000ac, gl_vouchertype, 83bfebc8000017ac, gl_controlinformation, 83bfebc8000017ac, "
                + "[47150e89000000ac, 4715a0df000000ac]]", grants(1).get(0));
    }

    @Test
    void pooledServicesGrantOncePerForm() throws Exception {
        new GLPermissionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        new NoticePermissionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        new GLFPPermissionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        new GLFinRptPerssionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        new ReportPerssionUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        // All five services log into the same CallLog, and 23 grants are expected from them
        // together.
        List<String> calls = grants(5 + 2 + 3 + 4 + 9);
        assertEquals(23, calls.size());
        // These spot-checks each cover one form's grant; the other grants are only counted.
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_voucher, 83bfebc8000017ac, gl_voucher, 83bfebc8000017ac, [/KT6ZLHIL0Y8, 4730fc9f000027ae]]"));
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_cfnotice, 83bfebc8000017ac, gl_cfnotice, 83bfebc8000017ac, [1M6O2Z4ZZFL7, 1M6O5VUKVGNK]]"));
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_autotrans, 83bfebc8000017ac, gl_autotrans, 83bfebc8000017ac, [/LRTO/JV2TYZ]]"));
        assertTrue(calls.contains(ADD + "[47150e89000000ac, gl_taxshow, 83bfebc8000017ac, gl_taxshow, 83bfebc8000017ac, [4730fc9f000004ae, 4730fc9e000000ac]]"));
        assertTrue(calls.contains(ADD + "[47150e89000000ac, t_rpt_aux_subledger, 83bfebc8000017ac, t_rpt_aux_subledger, 83bfebc8000017ac, [4730fc9f000004ae]]"));
    }
}
