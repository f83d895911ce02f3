/*
 * Import builder that turns an account number in an imported row into an account id. It resolves
 * the row's organization and book type (booktype, else book) to ids. It then looks up the account
 * book and queries accounts in that book's account table by number, limited by the organization's
 * base-data filter. Any missing piece yields null.
 */
package kd.fi.gl.formplugin.importexport.builder.repository;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.formplugin.importexport.builder.IImportBuilder;

/**
 * 科目：按本行的核算组织和账簿类型（book/booktype，缺省为主账簿类型）所用科目表，以编码找科目id
 */
public class AcctBuilder implements IImportBuilder {

    @Override
    public Object build(AbstractFormPlugin plugin, BeforeImportDataEventArgs e, String buildOn) {
        Map<String, Object> data = e.getSourceData();
        // The buildOn column is cast straight to a map, so it must be present in the source data;
        // a missing number key returns null below.
        Object number = ((Map<?, ?>) data.get(buildOn)).get("number");
        Long orgId = getId(data.get("org"), "bos_org");
        if (number == null || orgId == null) {
            return null;
        }
        // booktype wins whenever its key exists, even with a null value; book is read only when
        // booktype is absent.
        Object bookTypeCol = data.containsKey("booktype") ? data.get("booktype") : data.get("book");
        Long bookTypeId = getId(bookTypeCol, "bd_accountbookstype");
        // When no book type id can be resolved, the main book type is used.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId == null ? AccSysUtil.getMainBookTypeId() : bookTypeId);
        if (book == null) {
            return null;
        }
        QFilter filter = new QFilter("accounttable", "=", book.getAccountTableId()).and(new QFilter("number", "=", number))
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview", "id", filter.toArray());
        return acct == null ? null : acct.getLong("id");
    }

    private static Long getId(Object col, String entity) {
        // Any value that is not a map, null included, gives null.
        if (!(col instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) col;
        // An id in the cell is used directly; otherwise the entity is queried by the cell's
        // number, and no match gives null.
        if (map.get("id") != null) {
            return Long.valueOf(map.get("id").toString());
        }
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", map.get("number")).toArray());
        return obj == null ? null : obj.getLong("id");
    }
}
