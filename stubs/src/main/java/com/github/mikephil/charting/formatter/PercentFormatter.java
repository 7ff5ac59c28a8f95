// Small working replacement of MPAndroidChart's PercentFormatter (not served here): "12.3 %" when the chart uses percent values, the plain value otherwise.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;
import java.text.DecimalFormat;

public class PercentFormatter {
    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");
    private final PieChart chart;

    public PercentFormatter(PieChart chart) { this.chart = chart; }

    public String getFormattedValue(float value) {
        return chart != null && chart.isUsePercentValuesEnabled() ? format.format(value) + " %" : format.format(value);
    }
}
