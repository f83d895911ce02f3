/*
 * Runs P&L transfer voucher generation with entry merging on, for two schemes whose book ids and
 * period ids add up to the same sum, and checks that two vouchers come out. It registers
 * genvoucher with Persist.NONE and stores one org, one account table and one P&L account type. For
 * each scheme it then stores a book type, a period, an account book, one P&L account with a
 * balance of -100, and the scheme itself.
 */
package kd.fi.gl.common;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.OpKit;
import kd.fi.gl.finalprocessing.operateservice.TransPLProgramsGenVchOperateService;
import kd.fi.gl.util.DateUtil;
import org.junit.jupiter.api.Test;

/** VoucherInfo.getGruopKey: merged P&L transfer vouchers are grouped by book, period and voucher type. */
class VoucherInfoFaultTest {

    @Test
    void mergedGenerationKeepsVouchersOfBooksWhoseIdsSumAlikeApart() {
        OpKit.reset();
        OperationHost.register("gl_transplprogram", "genvoucher", TransPLProgramsGenVchOperateService.class).persist(OperationHost.Persist.NONE);
        DynamicObject org = saved("bos_org", "id", 1L, "name", "Org One");
        saved("bd_accounttable", "id", 5L);
        Object plType = saved("bd_accounttype", "accounttype", "4").getPkValue();
        DynamicObject[] schemes = new DynamicObject[2];
        // book 10 in period 202 and book 11 in period 201, same voucher type: 10+202 == 11+201
        for (int i = 0; i < 2; i++) {
            // The first pass gives book type 2, period 202 and book id 10; the second gives book
            // type 3, period 201 and book id 11.
            long bookType = 2L + i, period = 202L - i;
            DynamicObject bt = saved("bd_accountbookstype", "id", bookType);
            saved("bd_period", "id", period, "periodtype", 3L, "isadjustperiod", false, "begindate", new Date(0),
                    "enddate", DateUtil.makeDateOnDayEnd(new Date(4102444800000L)));
            saved("gl_accountbook", "id", 10L + i, "org", 1L, "bookstype", bookType, "curperiod", period, "enable", "1",
                    "isendinit", true, "accounttable", 5L, "periodtype", 3L, "basecurrency", 1L);
            DynamicObject acct = saved("bd_accountview", "number", "600" + i, "dc", "-1", "pltype", "0", "accounttype", plType, "org", 1L);
            // masterid can only be set to the account's own id after the first save has given it
            // an id, so the account is saved again; the balance row below refers to that same id.
            acct.set("masterid", acct.getPkValue());
            DataStore.save(acct);
            // The balance runs from the scheme's period to PeriodUtil.MAX_PERIOD, so it is open in
            // the book's current period.
            saved("gl_balance", "org", 1L, "booktype", bookType, "accounttable", 5L, "account", acct.getPkValue(), "currency", 1L,
                    "measureunit", 0L, "assgrp", 0L, "period", period, "endperiod", PeriodUtil.MAX_PERIOD,
                    "endlocal", new BigDecimal("-100"), "endfor", new BigDecimal("-100"));
            // billstatus 1 is the enabled state; the other test shows 0 being refused as disabled.
            schemes[i] = saved("gl_transplprogram", "org", org, "book", bt, "billno", "PL0" + i, "billstatus", "1",
                    "isdesacct", false, "yearprofitacct", saved("bd_accountview", "number", "4103", "startdate", new Date(0),
                            "enddate", new Date(4133980800000L), "acctcurrency", "allcurrency", "measureunitgroup", 0L, "measureunit", 0L),
                    "vouchertypeid", saved("bd_vouchertype", "id", 7L));
        }
        OperateOption option = OperateOption.create();
        // With merging on, the generated vouchers are grouped, which is the path this test
        // exercises.
        option.setVariableValue("MergeVoucherEntries", "true");
        String m = msgs(run("genvoucher", "gl_transplprogram", option, schemes));
        // Passing m as the assertion message shows the errors if generation reports any.
        assertTrue(m.isEmpty(), m);
        // Two vouchers means the two book and period pairs were kept in separate groups rather
        // than merged into one.
        assertEquals(2, DataStore.all("gl_voucher").size());
    }
}
