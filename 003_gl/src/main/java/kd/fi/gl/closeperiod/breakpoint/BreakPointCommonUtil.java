package kd.fi.gl.closeperiod.breakpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 凭证断号公共方法: the voucher code rule of an org, the book's current period, org captions, and the
 * adjustment records (gl_voucherbreakpoint) of renumbered vouchers.
 */
public class BreakPointCommonUtil {

    private BreakPointCommonUtil() {
    }

    /** The voucher code rule in use for the org (the submit rule, else the temporary-save rule). */
    public static CodeRuleInfo getCodeRuleInfo(String orgId) {
        return VoucherNumberUtils.getCodeRuleInfoWithPriority(Long.parseLong(orgId));
    }

    /** The current period of the org's book of the books type, 0 without a book. */
    public static long getCurentPeriod(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        return book == null ? 0L : book.getLong("curperiod");
    }

    public static List<ComboItem> getOrgComboItems(List<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { new QFilter("id", "in", orgIds) }, "number")) {
            ComboItem item = new ComboItem();
            item.setValue(org.getString("id"));
            item.setCaption(new LocaleString(org.getString("name")));
            items.add(item);
        }
        return items;
    }

    public static String getOrgName(String orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] { new QFilter("id", "=", Long.parseLong(orgId)) });
        return org == null ? "" : org.getString("name");
    }

    /** An adjustment record of the voucher, holding its book, period, type and number before the adjustment. */
    public static DynamicObject buildVoucherBreakPoint(DynamicObject voucher, MainEntityType voucherBreakPointType) {
        DynamicObject breakPoint = new DynamicObject(voucherBreakPointType);
        breakPoint.set("voucherid", voucher.getPkValue());
        breakPoint.set("org", voucher.get("org"));
        breakPoint.set("booktype", voucher.get("booktype"));
        breakPoint.set("period", voucher.get("period"));
        breakPoint.set("vouchertype", voucher.get("vouchertype"));
        breakPoint.set("voucherno", voucher.getString("billno"));
        breakPoint.set("isadjust", "1");
        return breakPoint;
    }

    /** The vouchers by id, with the fields the adjustment records copy. */
    public static Map<Long, DynamicObject> getVoucherMap(List<Long> voucherIds) {
        Map<Long, DynamicObject> result = new HashMap<>(voucherIds.size());
        if (voucherIds.isEmpty()) {
            return result;
        }
        for (DynamicObject voucher : BusinessDataServiceHelper.load("gl_voucher", "id,billno,org,booktype,period,vouchertype",
                new QFilter[] { new QFilter("id", "in", voucherIds) })) {
            result.put((Long) voucher.getPkValue(), voucher);
        }
        return result;
    }
}
