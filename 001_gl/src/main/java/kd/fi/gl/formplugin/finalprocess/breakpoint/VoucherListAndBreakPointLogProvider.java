/*
 * Extends the voucher list provider so that, when a modifier column is shown, each page of
 * vouchers reports who adjusted it through a breakpoint record since the page was first loaded.
 * getData takes the base page, blanks modifier and registers two extra row properties. It then
 * queries gl_voucherbreakpoint for adjusted records at or after a timestamp kept in the page
 * cache. Records are grouped by voucher and sorted by adjust date: the earliest gives the original
 * voucher number, and the latest gives the adjust date and the adjuster, whose user object is
 * loaded from cache.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;

public class VoucherListAndBreakPointLogProvider extends VoucherListDataProvider {
    /**
     * Taken from the view so that "EntryTimestmp" survives across successive getData calls on the
     * same page.
     */
    private IPageCache pageCache;

    public VoucherListAndBreakPointLogProvider(IFormView view) {
        super(view);
        pageCache = view.getPageCache();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection voucherListData = super.getData(start, limit);
        if (CollectionUtils.isEmpty(voucherListData)) {
            return voucherListData;
        }
        //判断用户选择的字段是否有modifier
        Set<String> fields = getVisibleSelectFieldList().stream()
                .filter(x -> x.getKey().startsWith("modifier"))
                .map(x -> x.getKey())
                .collect(Collectors.toSet());
        //如果没有直接返回
        if (fields.isEmpty()) {
            return voucherListData;
        }
        // The user type is read from the first row before modifier is cleared, because
        // loadFromCache needs it later; this relies on that row carrying a modifier object.
        DynamicObjectType modifierDT = ((DynamicObject) voucherListData.get(0)).getDynamicObject("modifier").getDynamicObjectType();

        //先清空modifier，后面按断点记录中的调整人重新设置
        voucherListData.stream().forEach(e -> e.set("modifier", null));

        //注册动态属性，原始凭证号和调整日期
        DynamicObjectType dynamicObjectType = voucherListData.getDynamicObjectType();
        // Registered on the collection's type, so every row of the page can hold originvchno and
        // adjustdate.
        dynamicObjectType.registerSimpleProperty(new DynamicSimpleProperty("originvchno", String.class, null));
        dynamicObjectType.registerSimpleProperty(new DynamicSimpleProperty("adjustdate", Date.class, null));

        List<Long> voucherIdList = voucherListData.stream().map(e -> (Long) e.getPkValue())
                .collect(Collectors.toList());

        // On the first call the current time is stored and the page is returned with modifier
        // already cleared and no records queried. Example: a first load at time T stores T, and a
        // later refresh only picks records with adjustdate >= T.
        String entryTimestmp = pageCache.get("EntryTimestmp");
        if (null == entryTimestmp) {
            entryTimestmp = String.valueOf(System.currentTimeMillis());
            pageCache.put("EntryTimestmp", entryTimestmp);
            return voucherListData;
        }
        // 查询进入页面后已调整过的凭证断点记录
        QFilter qfilter = new QFilter("voucherid", "in", voucherIdList)
                .and(new QFilter("isadjust", "!=", Character.valueOf('0')))
                .and(new QFilter("adjustdate", ">=", new Date(Long.parseLong(entryTimestmp))));

        DynamicObjectCollection voucherBreakPoints = QueryServiceHelper.query("gl_voucherbreakpoint",
                "voucherid, voucherno, adjuster, adjustdate",
                new QFilter[]{qfilter});
        if (CollectionUtils.isEmpty(voucherBreakPoints)) {
            return voucherListData;
        }

        //格式 key:凭证id value：voucherBreakPoint 集合
        Map<String, List<DynamicObject>> voucherBreakPointMap = voucherBreakPoints.stream()
                .collect(Collectors.groupingBy(e -> e.getString("voucherid")));
        //按时间升序排序
        voucherBreakPointMap.values().stream().forEach(e -> e.sort(Comparator.nullsFirst(Comparator.comparing(d -> d.getDate("adjustdate")))));
        // Each list is now sorted ascending by adjust date. Example: records at 10:00 and 10:05
        // for one voucher give the number from 10:00 and the adjuster and date from 10:05. One
        // adjuster id is collected per voucher.
        List<Long> adjusterIdList = new ArrayList<>(voucherBreakPointMap.size());
        for (List<DynamicObject> voucherBreakPointList : voucherBreakPointMap.values()) {
            DynamicObject lastVoucherBreakPoint = voucherBreakPointList.get(voucherBreakPointList.size() - 1);
            Long adjusterId = lastVoucherBreakPoint.getLong("adjuster");
            adjusterIdList.add(adjusterId);
        }
        // Returns users keyed by primary key; the raw adjuster value of the latest record is used
        // as the lookup key below.
        Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(adjusterIdList.toArray(), modifierDT);


        //设置修改人和原来凭证号
        voucherListData.stream().forEach(e -> {

            Object voucherId = e.getPkValue();
            List<DynamicObject> voucherBreakPointList = voucherBreakPointMap.get(String.valueOf(voucherId));
            // Vouchers with no matching record keep a null modifier and empty originvchno and
            // adjustdate.
            if (CollectionUtils.isEmpty(voucherBreakPointList)) {
                return;
            }
            DynamicObject firstVoucherBreakPoint = voucherBreakPointList.get(0);
            DynamicObject lastVoucherBreakPoint = voucherBreakPointList.get(voucherBreakPointList.size() - 1);
            String oldVchNo = firstVoucherBreakPoint.getString("voucherno");
            Date adjustdate = lastVoucherBreakPoint.getDate("adjustdate");

            e.set("originvchno", oldVchNo);
            e.set("adjustdate", adjustdate);

            Object adjusterId = lastVoucherBreakPoint.get("adjuster");
            DynamicObject adjuster = userInfoMap.get(adjusterId);
            e.set("modifier", adjuster);
        });
        return voucherListData;
    }
}
