/*
 * Runs the gl_accountbook delete with GLAccountBookDeleteValidator and checks whether the book
 * survives. setUp seeds org ORG1 and book type BT1, and the book helper saves a business-unit book
 * for them. Dependent records are matched on org 1 and book type 2, so a record of another type
 * must not block.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 21: deleting a GL account book is refused while initial data or schemes of its org and book type exist. */
class AccountBookDeleteTest {

    private DynamicObject org;
    private DynamicObject type;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // Only the validator is bound to delete; no operation plugin is registered.
        OperationHost.op("gl_accountbook", "delete").validators(GLAccountBookDeleteValidator.class);
        org = saved("bos_org", "id", 1L, "number", "ORG1");
        type = saved("bd_accountbookstype", "id", 2L, "number", "BT1");
    }

    private DynamicObject book() {
        return saved("gl_accountbook", "org", org, "bookstype", type, "isbizunit", true);
    }

    @Test
    void aBookWithoutDataIsDeleted() {
        DynamicObject book = book();
        // With no dependent records the run succeeds and the book is gone from the store.
        assertTrue(run("delete", "gl_accountbook", book).isSuccess());
        assertNull(DataStore.get("gl_accountbook", book.getPkValue()));
    }

    @Test
    void initialDataReciprocalDataAndSchemesKeepTheBook() {
        DynamicObject book = book();
        saved("gl_initbalance", "org", 1L, "booktype", 2L);
        saved("gl_reci_init_state", "org", 1L, "booktype", 2L);
        // The transfer scheme links to the book type through a field named book, not booktype.
        saved("gl_transplprogram", "org", 1L, "book", 2L);
        // The cash-flow record uses book type 3, not the book's 2, so it must not block the
        // delete.
        saved("gl_cashflow", "org", 1L, "booktype", 3L);
        OperationResult r = run("delete", "gl_accountbook", book);
        assertFalse(r.isSuccess());
        String m = msgs(r);
        // The messages name opening balances, reciprocal initial data, and the org and book type
        // by number for the scheme.
        assertTrue(m.contains("科目余额初始化") && m.contains("往来初始化数据") && m.contains("编码为 ORG1 的组织在编码为 BT1"), m);
        assertFalse(m.contains("现金流量初始化"), m);
        assertEquals(book.getPkValue(), DataStore.get("gl_accountbook", book.getPkValue()).getPkValue());
    }
}
