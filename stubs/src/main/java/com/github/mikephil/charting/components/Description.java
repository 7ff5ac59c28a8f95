// Small working replacement of MPAndroidChart's Description (not served here): only its on/off switch; the replacement PieChart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
