// Small working replacement of MPAndroidChart's PieData (not served here): one data set and its value formatter.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class PieData {
    private final PieDataSet dataSet;
    private PercentFormatter formatter;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public PieDataSet getDataSet() { return dataSet; }

    public void setValueFormatter(PercentFormatter formatter) { this.formatter = formatter; }

    public PercentFormatter getValueFormatter() { return formatter; }
}
