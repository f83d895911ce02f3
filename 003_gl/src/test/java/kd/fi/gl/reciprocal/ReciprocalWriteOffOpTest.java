/*
 * Tests reciprocal write-off two ways: ReciprocalUtils.preciseWriteOff on chosen records, and the
 * reciprocal_writeoff operation driven by a scheme. Every record is written both to the entity
 * store and to the t_gl_acccurrent table on the gl route. status() reads fstatus from that table
 * in id order, so the assertions check what the write-off wrote to the table. setUp clears the
 * store, the thread cache and the table, then binds the operation to ReciprocalWriteOffOp.
 */
package kd.fi.gl.reciprocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/** Job 24: a manual (precise) write-off pairs only the chosen records, in the default scheme of an account no scheme names, logged as manual. */
class ReciprocalWriteOffOpTest {
    /**
     * The gl database route that holds t_gl_acccurrent.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        // Rows left by earlier tests are deleted from the table directly, alongside the store
        // reset.
        DB.execute(GL, "delete from t_gl_acccurrent");
        OperationHost.clear();
        // Makes executeOperate with key reciprocal_writeoff on gl_reci_autowriteoff run
        // ReciprocalWriteOffOp.
        OperationHost.register("gl_reci_autowriteoff", "reciprocal_writeoff", ReciprocalWriteOffOp.class);
    }

    @Test
    void preciseWriteOffPairsOnlyTheChosenRecords() throws Exception {
        // 100 against two -100 records; choosing 101 and 103 must pair only those two and leave
        // 102 open.
        record(101L, "100");
        record(102L, "-100");
        record(103L, "-100");

        // Arguments: org 1, book type 7, account table 3, account 50 in both lists, and the chosen
        // record ids.
        ReciprocalUtils.preciseWriteOff(1L, 7L, 3L, Collections.singletonList(50L), Collections.singletonList(50L),
                new HashSet<>(Arrays.asList(101L, 103L)));
        // The write-off's result is awaited by polling up to 250 times every 20 ms, about five
        // seconds, until record 103 reaches status "2". If it never does, the loop ends and the
        // next assertion fails.
        for (int i = 0; i < 250 && !"2".equals(status().get(2)); i++) {
            Thread.sleep(20);
        }
        // Records 101 and 103 are written off ("2") and 102 stays "0".
        assertEquals(Arrays.asList("2", "0", "2"), status());
        DynamicObject log = DataStore.all("gl_reciprocal_log").get(0);
        assertEquals(1, DataStore.all("gl_reciprocal_log").size());
        // The single log row names 103 as its write-off entry.
        assertEquals(103L, log.getLong("writeoffentry"));
        assertEquals("0", log.getString("writeofftype"));
    }

    @Test
    void orderSchemeRunsTheLogicUnits() {
        // An enabled scheme RS02 for org 1 and table 3 in mode "order"; the pairs are read two at
        // a time as in record().
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_reciprocal_scheme");
        Object[] kv = {"number", "RS02", "useorg", 1L, "accounttable", 3L, "enable", "1", "writeoffmode", "order", "verifiorder", "0",
            "verifidiffbusino", true};
        for (int i = 0; i < kv.length; i += 2) {
            scheme.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // 100 against -60 and -40 sums to zero, so all three can be written off.
        record(101L, "100");
        record(102L, "-60");
        record(103L, "-40");
        OperateOption o = OperateOption.create();
        o.setVariableValue("org", "1");
        o.setVariableValue("booktype", "7");
        o.setVariableValue("accounttable", "3");
        // The account ids are passed as a Base64-serialized ArrayList, like the other operation
        // variables, which are strings.
        o.setVariableValue("accountmater", SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(50L))));
        OperationResult r = OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff")}, o);
        assertTrue(r.isSuccess(), r.getMessage());
        assertEquals(Arrays.asList("2", "2", "2"), status());
        // The three records give two log rows, and the first has writeofftype "1", not the "0" of
        // the precise case.
        assertEquals(2, DataStore.all("gl_reciprocal_log").size());
        assertEquals("1", DataStore.all("gl_reciprocal_log").get(0).getString("writeofftype"));
    }

    private static List<String> status() {
        // Ordered by fid, so positions 0, 1 and 2 are records 101, 102 and 103.
        return DB.query(GL, "select fstatus from t_gl_acccurrent order by fid", rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    /** An open record of account 50, in the store and in its table. */
    private static void record(long id, String amount) {
        BigDecimal a = new BigDecimal(amount);
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        // Each record is its own master, its bizdate follows its id, and its balances equal its
        // full amount, so it is entirely open with status "0".
        Object[] kv = {"id", id, "masterid", id, "org", 1L, "booktype", 7L, "accounttable", 3L, "account", 50L, "assgrp", 0L, "currency", 5L,
            "localcurrency", 5L, "sourcetype", "0", "biznum", " ", "bizdate", new java.util.Date(id), "amountfor", a, "amount", a, "amountbalfor", a, "amountbal", a, "status", "0",
            "uneffectivedate", BalanceTransferUtils.getEndDate()};
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        // The same record is written into the table with status '0', which status() and the
        // write-off read back.
        DB.execute(GL, "insert into t_gl_acccurrent (fid, fmasterid, famount, famountfor, famountbal, famountbalfor, fstatus) values (?, ?, ?, ?, ?, ?, '0')",
                new Object[] {id, id, a, a, a, a});
    }
}
