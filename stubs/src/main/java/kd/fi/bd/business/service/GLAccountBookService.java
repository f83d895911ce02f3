// Stand-in for the host platform (its other module, fi.bd): GLAccountBookService, written from its callers.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * The links between general ledger books and business applications' books, as kept on the book
 * (gl_accountbook): b_entry (b_app, b_relatebook) links books, o_entry (o_app, o_relateorg) links orgs.
 */
public interface GLAccountBookService {
    /** By application number: the related book ids (or org ids, for applications whose books are orgs). */
    static Map<String, List<Long>> queryAllBizAccountBook(long glBookId) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        DynamicObject book = BusinessDataServiceHelper.loadSingle(glBookId, "gl_accountbook");
        if (book == null) {
            return map;
        }
        collect(book, "b_entry", "b_app", "b_relatebook", map);
        collect(book, "o_entry", "o_app", "o_relateorg", map);
        return map;
    }

    static void collect(DynamicObject book, String entry, String app, String related, Map<String, List<Long>> map) {
        for (DynamicObject row : book.getDynamicObjectCollection(entry)) {
            DynamicObject a = row.getDynamicObject(app);
            if (a == null) {
                continue;
            }
            List<Long> ids = map.computeIfAbsent(a.getString("number"), k -> new ArrayList<>());
            for (DynamicObject r : row.getDynamicObjectCollection(related)) {
                DynamicObject target = r.getDynamicObject("fbasedataid");
                ids.add(target != null ? (Long) target.getPkValue() : r.getLong("fbasedataid_id"));
            }
        }
    }

    /** The general ledger books linked to a business book (or, with book id 0, to an org) of an application. */
    static Set<Long> queryGlAccountBook(String bizAppId, long bizBookId, long bizOrgId) {
        Set<Long> result = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("gl_accountbook", "id", new QFilter[0], null)) {
            long id = r.getLong("id");
            queryAllBizAccountBook(id).values().forEach(ids -> {
                if (ids.contains(bizBookId != 0 ? bizBookId : bizOrgId)) {
                    result.add(id);
                }
            });
        }
        return result;
    }
}
