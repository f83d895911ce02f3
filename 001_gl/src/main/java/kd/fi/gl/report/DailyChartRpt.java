/*
 * Draws a bar chart of daily debit and credit amounts into the barchartap control when the form's
 * data is created. The chart data comes from JSON stored in the report distributed cache under
 * dailyQuery-chartMap. afterCreateNewData deserialises that JSON into a map, and setBarData splits
 * its dataList so that even positions are debit values and odd positions are credit values,
 * labelled by axisList. It then builds two bar series, a category x axis and a value y axis. When
 * the cache entry is absent the chart is left untouched; when either list is absent it is left
 * empty.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 科目日结情况表-钻取到柱状图
 */
public class DailyChartRpt extends AbstractFormPlugin {

    private static final String BAR_WIDTH = "30%";
    private static final String AXIS_COLOR = "#666666";
    private static final String DEBIT_COLOR = "#B775FF";
    private static final String CREDIT_COLOR = "#7775FF";

    @Override
    public void afterCreateNewData(EventObject e) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        String str = cache.get("dailyQuery-chartMap");
        // A missing cache entry returns before clearData, so the chart keeps whatever it already
        // showed.
        if (str == null) {
            return;
        }
        Map<String, List<?>> barChartData = (Map<String, List<?>>) SerializationUtils.fromJsonString(str, Map.class);
        setBarData(barChartData);
    }

    private void setBarData(Map<String, List<?>> barChartData) {
        Chart chart = this.getControl("barchartap");
        // Existing data is cleared before the null checks, so a map without axisList or dataList
        // leaves an empty chart.
        chart.clearData();
        if (barChartData == null) {
            return;
        }
        List<?> axisList = barChartData.get("axisList");
        List<?> dataList = barChartData.get("dataList");
        if (axisList == null || dataList == null) {
            return;
        }
        String[] xLabel = axisList.toArray(new String[0]);
        BigDecimal[] data = dataList.toArray(new BigDecimal[0]);
        List<BigDecimal> debitlocal = new ArrayList();
        List<BigDecimal> creditlocal = new ArrayList();
        // Values alternate debit, credit: for dataList [100, 40, 0, 25], debit becomes [100, 0]
        // and credit becomes [40, 25], giving two bars per date category.
        for (int i = 0; i < data.length; i++) {
            if (i % 2 == 0) {
                debitlocal.add(data[i]);
            } else {
                creditlocal.add(data[i]);
            }
        }

        BarSeries barSeries = chart
            .createBarSeries(ResManager.loadKDString("本日借方发生额", "DailyChartRpt_0", "fi-gl-formplugin"));
        barSeries.setData(getItemValue(debitlocal, DEBIT_COLOR));
        barSeries.setType(ChartType.bar);
        barSeries.setColor(DEBIT_COLOR);
        barSeries.setBarWidth(BAR_WIDTH);
        barSeries.setLabel(null);
        BarSeries barSeries2 = chart
            .createBarSeries(ResManager.loadKDString("本日贷方发生额", "DailyChartRpt_1", "fi-gl-formplugin"));
        barSeries2.setData(getItemValue(creditlocal, CREDIT_COLOR));
        barSeries2.setColor(CREDIT_COLOR);
        barSeries2.setType(ChartType.bar);
        barSeries2.setBarWidth(BAR_WIDTH);
        barSeries2.setLabel(null);
        Axis xaxis = chart.createXAxis(ResManager.loadKDString("日期", "DailyChartRpt_2", "fi-gl-formplugin"),
            AxisType.category);
        xaxis.setCategorys(Arrays.asList(xLabel));
        // The same axisTick map (interval 0, show false) is set on both the x and y axes.
        Map<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        setLineColor(xaxis, AXIS_COLOR);
        Axis yaxis = chart.createYAxis(ResManager.loadKDString("元", "DailyChartRpt_3", "fi-gl-formplugin"),
            AxisType.value);
        yaxis.setPropValue("axisTick", axisTick);
        setLineColor(yaxis, AXIS_COLOR);
        chart.setShowTooltip(true);
        chart.setShowLegend(true);
        // Data is bound last, after both series and both axes have been configured.
        chart.bindData(null);
    }

    /**
     * Converts each amount to a double paired with the series colour, keeping the list's order and
     * length.
     */
    private ItemValue[] getItemValue(List<BigDecimal> data, String color) {
        ItemValue[] values = new ItemValue[data.size()];
        for (int i = 0, size = data.size(); i < size; i++) {
            ItemValue value = new ItemValue(data.get(i).doubleValue(), color);
            values[i] = value;
        }
        return values;
    }

    /**
     * Sets the axis line colour through nested maps under axisLine.lineStyle.color; both axes here
     * get AXIS_COLOR.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

}
