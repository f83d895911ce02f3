/*
 * Mutable holder that exportData reads: the header texts, a map from each row's leading cells to
 * per-locale [name, full name] lists, and the ordered locale list that fixes the column pairs.
 */
package kd.fi.gl.formplugin.multilingual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多语导出数据：表头、各行（表头单元格 -> 语言 -> [名称, 全称]）及出现的语言
 */
public class MultilingualResultBean {
    private List<String> headNameList = new ArrayList<>();
    /**
     * The LinkedHashMap keeps rows in insertion order. Because keys are lists, two rows with equal
     * leading cells merge into one, and a key list must not change after it is inserted.
     */
    private Map<List<String>, Map<String, List<String>>> dataMap = new LinkedHashMap<>();
    private List<String> localeList = new ArrayList<>();

    public List<String> getHeadNameList() {
        return headNameList;
    }

    public void setHeadNameList(List<String> headNameList) {
        this.headNameList = headNameList;
    }

    public Map<List<String>, Map<String, List<String>>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<List<String>, Map<String, List<String>>> dataMap) {
        this.dataMap = dataMap;
    }

    public List<String> getLocaleList() {
        return localeList;
    }

    public void setLocaleList(List<String> localeList) {
        this.localeList = localeList;
    }
}
