// Stand-in for the host platform: BookDAOFactory, written from its callers.
package kd.bos.ext.fi.gl.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The book reader of an application: one registered with {@link #register}, else one over its registered
 * book entity (gl_accountbook for gl) reading the org and book type fields, isendinit and curperiod.
 */
public class BookDAOFactory {
    private static final Map<String, IBookDAO> DAOS = new ConcurrentHashMap<>();

    public static void register(String bizApp, IBookDAO dao) {
        DAOS.put(bizApp, dao);
    }

    public static IBookDAO getBookDAO(String bizApp) {
        return DAOS.getOrDefault(bizApp, BookDAOFactory::query);
    }

    private static Table<Long, Long, BookVO> query(String bizApp, java.util.List<Long> orgIds,
            java.util.List<Long> bookTypeIds) {
        Table<Long, Long, BookVO> table = HashBasedTable.create();
        BookRegisterInfo info = BookRegisterService.queryByBizApp(bizApp);
        String entity = "gl".equals(bizApp) ? "gl_accountbook" : info == null ? null : info.getBookEntityId();
        if (entity == null || entity.isEmpty()) {
            return table;
        }
        String org = "gl".equals(bizApp) ? "org" : info.getOrgFieldOnBookEntity();
        String type = "gl".equals(bizApp) ? "bookstype" : info.getBookTypeFieldOnBookEntity();
        boolean typed = type != null && !type.isEmpty();
        for (DynamicObject r : QueryServiceHelper.query(entity, org + " org," + (typed ? type + " btype," : "")
                + "isendinit,curperiod", new QFilter[] { new QFilter(org, "in", orgIds) }, null)) {
            long bt = typed ? r.getLong("btype") : 0L;
            if (bookTypeIds == null || bookTypeIds.contains(bt)) {
                table.put(r.getLong("org"), bt, new BookVO(r.getLong("org"), bt, r.getBoolean("isendinit"),
                        r.getLong("curperiod")));
            }
        }
        return table;
    }
}
