/*
 * Form helpers for period-end views. exchangeBook rebuilds a form's data model around a new book
 * while keeping its accounting org. It reads the org first, resets the model between beginInit and
 * endInit, sets the org back after endInit, then refreshes the view. The other two helpers copy
 * list control filter values into the custom params of a bill that is about to be opened from the
 * list.
 */
package kd.fi.gl.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.util.CollectionUtils;

/**
 * 期末处理表单操作工具
 *
 */
public class PeriodEndingSolveUtil {

    /***
     * 切换账簿
     */
    public static void exchangeBook(IFormView formView, Object bookId, String bookIdField){
        //-----------------
        // 上下文标记为忽略重新加载数据模型时，不做处理
        //-----------------
        IDataModel model = formView.getModel();
        // The switch is skipped only when IGNORE_RELOADDATAMODEL is Boolean.TRUE; null or any
        // other value lets it run.
        boolean ignore = Boolean.TRUE.equals(model.getContextVariable("IGNORE_RELOADDATAMODEL"));
        if (ignore) {
            return;
        }

        IPageCache pageCache = formView.getService(IPageCache.class);
        // The org is read before createNewData resets the model so it can be restored afterwards;
        // unboxing to long throws a NullPointerException if org_id is empty.
        long orgId = (Long) model.getValue("org_id");

        //-----------------
        // 切换账簿
        //-----------------
        model.beginInit();
        // The key is in the page cache only while new data is created and the book id is set, and
        // it is removed before endInit.
        pageCache.put("PeriodEndingSolveUtil_exchangeBook", "true"); // 设置一个标记
        model.createNewData();
        model.setValue(bookIdField, bookId);
        pageCache.remove("PeriodEndingSolveUtil_exchangeBook");
        model.endInit();

        // 通知前端重置
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        clientViewProxy.addAction("reset", null);

        //-----------------
        // 设置核算组织
        //-----------------
        model.setValue("org", orgId);

        formView.updateView();
    }

    /**
     * 将列表过滤中选中字段的值设置到单据自定义参数上
     *
     * @param selectedValue
     */
    public static void setCustomParamsToBill(final BeforeShowBillFormEvent event, final IFormView view, final String selectedValue) {
        final BillShowParameter parameter = (BillShowParameter) event.getParameter();
        final ControlFilters ctrlFilter = ((IListView) view).getControlFilters();
        // Reads the filter on the field's id key, e.g. selectedValue "org" reads "org.id"; only
        // the first value is used.
        final List<Object> ctrlF = (List<Object>) ctrlFilter.getFilter(selectedValue + ".id");
        Object valueId = null;
        // valueId stays null when the list is empty or its first item's text is empty, and that
        // null is still stored under selectedValue.
        if (!CollectionUtils.isEmpty(ctrlF) && !StringUtils.isEmpty(ctrlF.get(0).toString())) {
            valueId = ctrlF.get(0);
        }
        // The existing custom params map is changed in place and then set back on the parameter.
        final Map<String, Object> map = (Map<String, Object>) parameter.getCustomParams();
        map.put(selectedValue, valueId);
        parameter.setCustomParams((Map) map);
    }
    /**
     * 设置辅助资料过滤到单据上
     *
     * @param event
     * @param view
     */
    public static void setComAssistFilterToBill(BeforeShowBillFormEvent event, IFormView view) {
        BillShowParameter parameter = (BillShowParameter)event.getParameter();
        Map<String, ControlFilter> filters = ((IListView)view).getControlFilters().getFilters();

        for (Map.Entry<String, ControlFilter> filterEntry : filters.entrySet()) {
            String fieldKey = filterEntry.getKey();
            // Each filter whose key starts with comassist is copied under the same key, with
            // entries that StringUtils.isNotBlank rejects removed, e.g. ["a", "", " "] becomes
            // ["a"].
            if (fieldKey.startsWith("comassist")) {
                List<Object> comAssistValue = filterEntry.getValue().getValue();
                comAssistValue = comAssistValue.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());

                Map<String, Object> map = (Map<String, Object>)parameter.getCustomParams();
                map.put(fieldKey, comAssistValue);
                parameter.setCustomParams(map);
            }
        }
    }
}
