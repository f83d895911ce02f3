/*
 * Helpers for a tree entry grid whose columns are keyed by a prefix plus an index. One helper sets
 * a column's header and its "vi" and "l" properties. One turns "vi" off for the tree name column
 * and for each indexed column. One checks two indexes against the column limits, showing a tip on
 * the view and returning true at the first limit reached.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;

/**
 * 左树路工具类
 */
public class LeftTreeUtil {

    private static final String PREFIX_BD = "basedata";
    private static final String PREFIX_AD = "assistantdata";
    private static final String PREFIX_TXT = "textfield";
    private static final String PREFIX_TREE_NAME = "treename";

    /**
     * Column counts per prefix; keys run from the prefix plus 0 to the prefix plus count minus
     * one, e.g. basedata0 to basedata19.
     */
    private static final int LENGTH_BD = 20;
    private static final int LENGTH_AD = 5;
    private static final int LENGTH_TXT = 3;

    /**
     * 列设置其抬头，以及显示与隐藏状态
     *
     * @param treeEntryGrid gird
     * @param key           列标识
     * @param title         抬头
     * @param isShow        是否显示与隐藏
     */
    public static void gridSetHVL(TreeEntryGrid treeEntryGrid, String key, String title, boolean isShow) {
        treeEntryGrid.setColumnProperty(key, "header", new LocaleString(title));
        treeEntryGrid.setColumnProperty(key, "vi", isShow);
        treeEntryGrid.setColumnProperty(key, "l", isShow);
    }

    /**
     * 隐藏所有列
     */
    public static void hideTreeEntryColumns(TreeEntryGrid treeEntryGrid) {
        treeEntryGrid.setColumnProperty(PREFIX_TREE_NAME, "vi", false);
        for (int i = 0; i < LENGTH_BD; i++) {
            treeEntryGrid.setColumnProperty(PREFIX_BD + i, "vi", false);
        }
        // The assistantdata columns use the same count of 20 as basedata, so keys assistantdata0
        // through assistantdata19 are set.
        for (int i = 0; i < LENGTH_BD; i++) {
            treeEntryGrid.setColumnProperty(PREFIX_AD + i, "vi", false);
        }
        for (int i = 0; i < LENGTH_TXT; i++) {
            treeEntryGrid.setColumnProperty(PREFIX_TXT + i, "vi", false);
        }
    }

    /**
     * 校验核算维度类型组合（最多20个）及文本类型核算维度（最多3个）是否超限，超限时给出提示
     */
    public static boolean isOutOfIndex(IFormView view, int basedataIndex, int assistantdataIndex) {
        // Indexes are zero-based, so basedataIndex 20 would address a 21st basedata column; when
        // it fails, the tip shows and the second check is skipped.
        if (basedataIndex >= LeftTreeUtil.LENGTH_BD) {
            view.showTipNotification(ResManager.loadKDString("核算维度类型组合不能超过20个。", "SubsiDiaryTreeFormRpt_8", "fi-gl-formplugin",
                    new Object[0]));
            return true;
        }
        // assistantdataIndex is bounded by the text-field count, so a value of 3 or more returns
        // true.
        if (assistantdataIndex >= LeftTreeUtil.LENGTH_TXT) {
            view.showTipNotification(ResManager.loadKDString("文本类型核算维度不能超过3个。", "SubsiDiaryTreeFormRpt_9",
                    "fi-gl-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
}
