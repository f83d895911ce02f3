/*
 * Runs the gl_initbalance save and delete operations and checks what stays in the store. setUp
 * seeds a book for org 1 and book type 2 that has not ended initialization, and a leaf account 9.
 * The helper builds an unsaved opening balance keyed by org, book type, account table, account,
 * assistant group, currency and measure unit. Save replaces a stored row with the same key and
 * refuses non-leaf accounts and ended books. Delete leaves a row marked as deleted.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 20: saving and deleting opening balances (gl_initbalance). */
class InitBalanceOpsTest {

    private DynamicObject book;
    private DynamicObject leaf;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_initbalance", "save", InitBalanceSaveOp.class);
        OperationHost.register("gl_initbalance", "delete", InitBalanceDeleteOp.class);
        saved("bd_accounttable", "id", 5L);
        // Tests flip isendinit on this book and save it to switch between an open and an ended
        // book.
        book = saved("gl_accountbook", "org", 1L, "bookstype", 2L, "isendinit", false);
        leaf = saved("bd_accountview", "id", 9L, "masterid", 9L, "number", "1002", "isleaf", true);
    }

    /**
     * Every field but the account and beginlocal is fixed, so two rows built for the same account
     * share one key.
     */
    private static DynamicObject initBal(DynamicObject account, String amount) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
        Object[] kv = {"org", 1L, "booktype", 2L, "accounttable", 5L, "account", account, "assgrp", 0L, "currency", 1L,
            "measureunit", 0L, "beginlocal", new BigDecimal(amount)};
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        return b;
    }

    @Test
    void saveReplacesTheStoredBalanceOfTheSameKey() {
        // The old row is stored directly, without the operation.
        DynamicObject old = DataStore.save(initBal(leaf, "5"))[0];
        assertTrue(run("save", "gl_initbalance", initBal(leaf, "8")).isSuccess());
        List<DynamicObject> all = DataStore.all("gl_initbalance");
        // The old row's id is gone and a single row with 8 remains, so save replaced it rather
        // than adding one.
        assertNull(DataStore.get("gl_initbalance", old.getPkValue()));
        assertEquals(1, all.size());
        assertEquals(0, new BigDecimal("8").compareTo(all.get(0).getBigDecimal("beginlocal")));
    }

    @Test
    void saveRefusesANonLeafAccountAndAnEndedBook() {
        DynamicObject parent = saved("bd_accountview", "id", 8L, "masterid", 8L, "number", "10", "isleaf", false);
        String m = msgs(run("save", "gl_initbalance", initBal(parent, "1")));
        // Account 10 is refused as not a detail account.
        assertTrue(m.contains("科目10不是明细科目"), m);
        book.set("isendinit", true);
        DataStore.save(book);
        m = msgs(run("save", "gl_initbalance", initBal(leaf, "1")));
        assertTrue(m.contains("账簿已结束初始化"), m);
        // Neither refused save stored a row.
        assertTrue(DataStore.all("gl_initbalance").isEmpty());
    }

    @Test
    void deleteLeavesADeletedMarkAndIsRefusedAfterTheBookEndsInit() {
        DynamicObject bal = DataStore.save(initBal(leaf, "5"))[0];
        book.set("isendinit", true);
        DataStore.save(book);
        // Delete is refused while the book has ended initialization.
        assertTrue(msgs(run("delete", "gl_initbalance", bal)).contains("已结束初始化，不允许删除"));
        book.set("isendinit", false);
        DataStore.save(book);
        assertTrue(run("delete", "gl_initbalance", bal).isSuccess());
        List<DynamicObject> all = DataStore.all("gl_initbalance");
        // The deleted row stays with isdeleted set and its account 9 kept.
        assertEquals(1, all.size());
        assertTrue(all.get(0).getBoolean("isdeleted"));
        assertEquals(9L, all.get(0).getLong("account_id"));
    }
}
