/*
 * Builds a unique book number orgNumber-bookTypeNumber, trying the base and then base-1, base-2
 * and so on until no other book holds it. The book's own id (0 when null) is excluded, so
 * re-saving a book keeps its number.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿编码：组织编码-账簿类型编码，已被其他账簿占用时加序号
 */
public class AccountBookUtil {

    public static String getAccountBookNumber(String orgNumber, String bookTypeNumber, DynamicObject book) {
        String base = orgNumber + "-" + bookTypeNumber;
        long bookId = book == null ? 0L : book.getLong("id");
        String number = base;
        for (int i = 1; QueryServiceHelper.exists("gl_accountbook", new QFilter("number", "=", number).and("id", "!=", bookId).toArray()); i++) {
            number = base + "-" + i;
        }
        return number;
    }
}
