/*
 * Builds the drop-down options for the income tax reports from the fetch rule enum values, in
 * declaration order. The year-begin local currency rule is always left out. The report type then
 * trims items from the front or the back of the list.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.gl.enums.TaxReportFetchrule;

/**
 * 所得税查询工具
 */
public class TaxReportUtil {

    /**
     * 组装下拉列表参数
     *
     * @param type 报表类型
     * @return 下拉项
     */
    public static List<ComboItem> getComboItems(String type) {
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        TaxReportFetchrule[] all = TaxReportFetchrule.values();
        ComboItem item;
        // Each remaining rule becomes one item whose value is the rule's type code and whose
        // caption is its localized name.
        for (TaxReportFetchrule taxReportFetchrule : all) {
            // 去掉年初本位币
            if (TaxReportFetchrule.YEARBEGINLOCAL == taxReportFetchrule) {
                continue;
            }
            item = new ComboItem();
            item.setValue(taxReportFetchrule.getType());
            item.setCaption(new LocaleString(taxReportFetchrule.getNameLang()));
            comboItems.add(item);
        }

        // Java throws NullPointerException on a switch over a null String. Any type other than the
        // two cases returns the full list.
        switch (type) {
            // 所得税调整表
            case "income":
                // Each remove(0) drops the current head, so these three calls drop the first three
                // items. With N items after the skip, "income" leaves N-3, and at least three
                // items are needed.
                comboItems.remove(0);
                comboItems.remove(0);
                comboItems.remove(0);
                break;
            // 应纳税所得额计算表
            case "taxshow":
                // This drops the last two items, so "taxshow" leaves N-2.
                comboItems.remove(comboItems.size() - 1);
                comboItems.remove(comboItems.size() - 1);
                break;
            default:
                break;
        }
        return comboItems;
    }
}
