/*
 * Runs the gl_initcashflow save with InitCashflowSaveOp and checks the rows it leaves. setUp seeds
 * a book of org 1 and book type 2 with cash-flow start period 203, which is period number 3, and
 * base currency 1, plus a leaf cash-flow item 50. The row helper builds an unsaved row without a
 * currency, so the currency a saved row carries comes from the book. Save replaces a stored row of
 * the same key and refuses non-leaf items, books that ended cash-flow initialization, duplicates
 * within one run, and a cash-flow start in period number 1.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 18: saving opening cash-flow data (gl_initcashflow). */
class InitCashflowSaveOpTest {

    private DynamicObject book;
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_initcashflow", "save", InitCashflowSaveOp.class);
        saved("bd_accounttable", "id", 5L);
        // Period 203 has period number 3, so the book's cash-flow start is not its first period.
        saved("bd_period", "id", 203L, "periodnumber", 3);
        book = saved("gl_accountbook", "org", 1L, "bookstype", 2L, "isbizunit", true, "cashinitperiod", 203L,
                "isendinitcashflow", false, "basecurrency", 1L, "accounttable", 5L);
        item = saved("gl_cashflowitem", "id", 50L, "masterid", 50L, "isleaf", true, "type", "1", "direction", "i");
    }

    /**
     * No currency or id is set; a test adds them when it needs them.
     */
    private static DynamicObject row(DynamicObject cfItem, String amount) {
        DynamicObject r = DataStore.newObject("gl_initcashflow");
        r.set("org", 1L);
        r.set("booktype", 2L);
        r.set("cfitem", cfItem);
        r.set("assgrp", 0L);
        r.set("amount", new BigDecimal(amount));
        return r;
    }

    @Test
    void saveTakesTheBookCurrencyAndReplacesTheRowOfTheSameKey() {
        DynamicObject old = row(item, "5");
        // Only the pre-stored row gets a currency, so that its key matches the row that save fills
        // in.
        old.set("currency", 1L);
        DataStore.save(old);
        assertTrue(run("save", "gl_initcashflow", row(item, "9")).isSuccess());
        List<DynamicObject> all = DataStore.all("gl_initcashflow");
        assertNull(DataStore.get("gl_initcashflow", old.getPkValue()));
        assertEquals(1, all.size());
        // The replacing row carries the book's base currency 1.
        assertEquals(1L, all.get(0).getLong("currency_id"));
    }

    @Test
    void saveRefusesNonLeafItemsAndBooksThatEndedInit() {
        DynamicObject parent = saved("gl_cashflowitem", "id", 51L, "masterid", 51L, "isleaf", false);
        String m = msgs(run("save", "gl_initcashflow", row(parent, "1")));
        // A non-leaf item is refused with a message that only detail cash-flow items can be
        // imported.
        assertTrue(m.contains("只支持导入明细现金流量项目"), m);
        book.set("isendinitcashflow", true);
        DataStore.save(book);
        m = msgs(run("save", "gl_initcashflow", row(item, "1")));
        assertTrue(m.contains("已结束初始化，无法新增初始余额"), m);
        // Neither refused save stored a row.
        assertTrue(DataStore.all("gl_initcashflow").isEmpty());
    }

    @Test
    void saveRefusesTheSameRowTwiceAndABookStartingCashFlowInItsFirstPeriod() {
        DynamicObject first = row(item, "1"), second = row(item, "2");
        first.set("id", 901L);   // rows with their ids, as the save's rows carry them
        second.set("id", 902L);
        // Two rows with the same key in one run.
        String m = msgs(run("save", "gl_initcashflow", first, second));
        assertTrue(m.contains("导入的数据中存在相同的数据"), m);
        assertEquals(1, DataStore.all("gl_initcashflow").size());
        // One row is stored, and it holds the second row's amount 2.
        assertEquals(0, new BigDecimal("2").compareTo(DataStore.all("gl_initcashflow").get(0).getBigDecimal("amount")));

        saved("bd_period", "id", 201L, "periodnumber", 1);
        // The cash-flow start moves to period 201, whose period number is 1, which the save
        // refuses.
        book.set("cashinitperiod", 201L);
        DataStore.save(book);
        m = msgs(run("save", "gl_initcashflow", row(item, "1")));
        assertTrue(m.contains("当前期间为1期，不能引入初始化余额"), m);
    }
}
