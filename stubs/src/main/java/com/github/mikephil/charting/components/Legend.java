// Small working replacement of MPAndroidChart's Legend (not served here): only its on/off switch; the replacement PieChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
