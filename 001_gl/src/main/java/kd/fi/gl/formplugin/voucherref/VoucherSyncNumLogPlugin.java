/*
 * Sets up the filters of a sync number log list from the parameters the opening view passes in.
 * The organization filter defaults to the "org" parameter or, when that is absent, to the value
 * cached in the page from a previous initialization. The book type filter is rebuilt for the
 * currently filtered organizations and defaults to the "booktype" parameter when it is valid,
 * otherwise to the first item; it is removed when at most one book type exists. The main voucher
 * number fast filter is preset to the bill numbers of the vouchers whose ids arrive in the
 * "mainvoucherid" parameter.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;

public class VoucherSyncNumLogPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 是否来自联查
        boolean customAndInital = false;
        // 获取组织
        List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
        // 常用过滤字段
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 获取界面传入的自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // 遍历所有过滤器
        Iterator<FilterColumn> filterColumns = listFilterColumns.iterator();

        while(filterColumns.hasNext()) {
            // Every common filter column is expected to be a CommonFilterColumn.
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumns.next();
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    String defaultOrg = null;
                    // A present parameter always overrides the default; an empty string or "0"
                    // sets it to null. An absent parameter falls back to the cached value.
                    String orgFilterObjId = (String)paramMap.get("org");
                    if (orgFilterObjId != null) {
                        if (!"".equals(orgFilterObjId) && !"0".equals(orgFilterObjId)) {
                            defaultOrg = orgFilterObjId;
                        }

                        commFilter.setDefaultValue(defaultOrg);
                    } else {
                        defaultOrg = this.getPageCache().get("defaultOrg");
                        if (defaultOrg != null) {
                            commFilter.setDefaultValue(defaultOrg);
                        }
                    }

                    // Caches the choice, possibly null, so a later initialization without an "org"
                    // parameter reuses it.
                    this.getPageCache().put("defaultOrg", defaultOrg);
                    if (customAndInital) {
                        commFilter.setDefaultValue(defaultOrg);
                    }
                    break;
                case "booktype.name":
                    List<ComboItem> comboItems;
                    // Without chosen organizations the combo keeps its existing items.
                    if (orgIds != null && !orgIds.isEmpty()) {
                        comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                        commFilter.setComboItems(comboItems);
                    } else {
                        comboItems = commFilter.getComboItems();
                    }

                    String cusBookType = (String)paramMap.get("booktype");
                    // Example: items "10","20" with parameter "20" give "20"; parameter "30" is
                    // not an item and gives "10"; an empty-string parameter is accepted as is.
                    String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                    List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                    if (cusBookType != null && (values.contains(cusBookType) || "".equals(cusBookType))) {
                        defBookType = cusBookType;
                    }

                    commFilter.setDefaultValue(defBookType);
                    int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                    // With zero or one book types the filter is removed through the iterator. The
                    // single type is cached under "bookstype" only when a non-blank default
                    // exists.
                    if (bookTypeCount <= 1) {
                        if (bookTypeCount == 1 && StringUtils.isNotBlank(defBookType)) {
                            this.getPageCache().put("bookstype", defBookType);
                        }

                        filterColumns.remove();
                    }
            }
        }

        // 主凭证号快速过滤设置默认值
        List<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = fastFilterColumns.iterator();
        while(filterColumnIterator.hasNext()) {
        	FilterColumn filter = filterColumnIterator.next();
        	String fieldName = filter.getFieldName();
        	if("mainvouchernum".equals(fieldName)) {
        		// Expects "mainvoucherid" to hold a JSON list of voucher ids whenever this fast
        		// filter is present.
        		List mainVoucherIds = SerializationUtils.fromJsonString(paramMap.get("mainvoucherid").toString(), List.class);
        		// 根据主凭证id查询出主凭证编号
        		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher", "billno", new QFilter[]{new QFilter("id", "in", mainVoucherIds)});
        		// Numbers are added in the order the query returns them, which need not match the
        		// id list.
        		List<String> mainVoucherNums = new ArrayList<String>(mainVoucherIds.size());
        		for(DynamicObject dyn : dynamicObjectCollection){
        			mainVoucherNums.add(dyn.getString("billno"));
        		}
        		// 过滤条件设置默认值
        		filter.setDefaultValues(mainVoucherNums.toArray());
        	}
        }
    }
}
