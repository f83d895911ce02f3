/*
 * Checks each cash-flow initialization row during import before it is accepted. beforeImportData
 * requires the org, booktype and cfitem references in the source data. When a year amount is
 * present, it also resolves the org and book type by number and finds their account book. It then
 * rejects the amount if it has more decimal places than the book's base currency precision. Each
 * failed check throws KDBizException with a localized message.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;

public class InitCashflowEdit extends AbstractComAssistBillPlugin implements IBillWebApiPlugin {
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        Map<String, String> orgMap = (Map<String, String>) data.get("org");
        if (orgMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入核算组织", "InitCashflowEdit_0", "fi-gl-formplugin", new Object[0]));
        }
        Map<String, String> bookTypeMap = (Map<String, String>) data.get("booktype");
        if (bookTypeMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入账簿类型", "InitCashflowEdit_1", "fi-gl-formplugin", new Object[0]));
        }
        Map<String, String> cfitemMap = (Map<String, String>) data.get("cfitem");
        if (cfitemMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入现金流量项目", "InitCashflowEdit_3", "fi-gl-formplugin", new Object[0]));
        }

        // The year amount is optional. Without it, none of the lookups below run, so an org or
        // book type number missing from the database is only caught here when an amount is given.
        String yearAmount = (String) data.get("yearamount");
        if (yearAmount != null) {
            QFilter org_filter = new QFilter("number", "=", orgMap.get("number"));
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org","id", new QFilter[]{org_filter});
            if (orgDyn == null) {
                throw new KDBizException(ResManager.loadKDString("核算组织不存在，请检查数据。", "InitCashflowEdit_4", "fi-gl-formplugin", new Object[0]));

            }
            Long orgId = orgDyn.getLong("id");

            QFilter booktype_filter = new QFilter("number", "=", bookTypeMap.get("number"));
            DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype","id", new QFilter[]{booktype_filter});
            if (bookTypeDyn == null) {
                throw new KDBizException(ResManager.loadKDString("账簿类型不存在，请检查数据。", "InitCashflowEdit_5", "fi-gl-formplugin", new Object[0]));

            }
            Long bookTypeId = bookTypeDyn.getLong("id");

            QFilter filter_org = new QFilter("org", "=", orgId);
            QFilter filter_booktype = new QFilter("bookstype", "=", bookTypeId);
            // The account book is looked up by the resolved org and book type pair. The base
            // currency's amount precision is read under the alias amtprecision, which getInt reads
            // back below.
            DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency.amtprecision amtprecision", new QFilter[]{filter_org, filter_booktype});
            if (accountBookDyn == null) {
                throw new KDBizException(ResManager.loadKDString("账簿不存在，请检查数据。", "InitCashflowEdit_6", "fi-gl-formplugin", new Object[0]));
            }
            int amtprecision = accountBookDyn.getInt("amtprecision");

            // A non-numeric string makes this constructor throw NumberFormatException instead of
            // the localized error.
            BigDecimal amount = new BigDecimal(yearAmount);
            // scale() counts the digits after the point as written. With precision 2, "12.345" has
            // scale 3 and is rejected, while "12.30" has scale 2 and passes.
            if (amount.scale() > amtprecision) {
                throw new KDBizException(ResManager.loadKDString("金额精度超出本位币精度，请检查数据。", "InitCashflowEdit_7", "fi-gl-formplugin", new Object[0]));

            }
        }
    }
}
