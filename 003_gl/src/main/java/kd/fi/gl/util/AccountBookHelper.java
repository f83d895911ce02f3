/*
 * Looks up account books. queryAcctBooks fetches the books for lists of orgs and book types in one
 * query and indexes them by an org and book-type Key. checkAccountBookIsRefered reports whether
 * any voucher or balance carries a book's org and book type.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿查询：按（组织, 账簿类型）批量取账簿、账簿是否已被业务引用
 */
public class AccountBookHelper {

    private static final AccountBookHelper INSTANCE = new AccountBookHelper();

    /**
     * An org and book type pair.
     */
    public static class Key {
        private final long orgId;
        private final long bookTypeId;

        public Key(long orgId, long bookTypeId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, bookTypeId);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares both ids, in step with hashCode, so a Key built from request
            // values finds the Key built from a queried row.
            return obj instanceof Key && ((Key) obj).orgId == orgId && ((Key) obj).bookTypeId == bookTypeId;
        }
    }

    public static AccountBookHelper get() {
        return INSTANCE;
    }

    /**
     * The books of the orgs and book types (with the given fields), by org and book type.
     */
    public Map<Key, DynamicObject> queryAcctBooks(List<Long> orgIds, List<Long> bookTypeIds, String fields) {
        Map<Key, DynamicObject> result = new HashMap<>(orgIds.size());
        // Duplicate ids are dropped and every org is paired with every book type, so pairs that
        // have no book are simply absent from the map.
        QFilter filter = new QFilter("org", "in", new HashSet<>(orgIds)).and("bookstype", "in", new HashSet<>(bookTypeIds));
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org,bookstype," + fields, filter.toArray())) {
            // A later book with the same org and book type replaces the earlier one.
            result.put(new Key(book.getLong("org"), book.getLong("bookstype")), book);
        }
        return result;
    }

    /**
     * Whether vouchers or balances already use the book's org and book type.
     */
    public static boolean checkAccountBookIsRefered(Object bookId) {
        // A null or 0 id counts as no saved book and so as unused; the id is parsed from its text,
        // so a non-numeric value throws NumberFormatException.
        if (bookId == null || Long.valueOf(0L).equals(Long.valueOf(bookId.toString()))) {
            return false;
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype", new QFilter("id", "=", Long.valueOf(bookId.toString())).toArray());
        if (book == null) {
            return false;
        }
        // Books store the type under bookstype, but vouchers and balances store it under booktype.
        QFilter[] filters = new QFilter("org", "=", book.getLong("org")).and("booktype", "=", book.getLong("bookstype")).toArray();
        return QueryServiceHelper.exists("gl_voucher", filters) || QueryServiceHelper.exists("gl_balance", filters);
    }
}
