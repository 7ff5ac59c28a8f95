// Small working replacement of MPAndroidChart's PieChart (not served here): draws the entries as pie
// slices with a hole, a center text, entry labels and formatted values; only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import java.util.List;

public class PieChart extends View {
    private PieData data;
    private String noDataText = "No chart data available.";
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Legend and description are kept only for their on/off switches; this view never draws
     * either, whereas MPAndroidChart's PieChart draws both when they are enabled.
     */
    private final Legend legend = new Legend();
    private final Description description = new Description();
    /**
     * Rotation and tap highlighting are only stored. With no touch handling here, slices neither
     * turn with a drag nor highlight on a tap, as they do in MPAndroidChart.
     */
    private boolean rotationEnabled = true;
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private boolean drawEntryLabels = true;
    private boolean highlightPerTap = true;
    private float offLeft, offTop, offRight, offBottom;
    private float phaseY = 1f;

    public PieChart(Context context) { this(context, null); }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        noDataPaint.setTextAlign(Paint.Align.CENTER);
        noDataPaint.setTextSize(sp(12f));
        noDataPaint.setColor(Color.rgb(247, 189, 51));
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setTextSize(sp(12f));
        centerPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(13f));
        labelPaint.setColor(Color.WHITE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextColor(int color) { noDataPaint.setColor(color); }
    public void setNoDataTextTypeface(Typeface tf) { noDataPaint.setTypeface(tf); }
    public boolean isRotationEnabled() { return rotationEnabled; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    public boolean isDrawHoleEnabled() { return drawHole; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public float getHoleRadius() { return holeRadius; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public float getTransparentCircleRadius() { return transparentCircleRadius; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public CharSequence getCenterText() { return centerText; }
    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; }
    public void setCenterTextSize(float sizeSp) { centerPaint.setTextSize(sp(sizeSp)); }
    public void setCenterTextColor(int color) { centerPaint.setColor(color); }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    public boolean isHighlightPerTapEnabled() { return highlightPerTap; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public void setEntryLabelColor(int color) { labelPaint.setColor(color); }
    public void setEntryLabelTextSize(float sizeSp) { labelPaint.setTextSize(sp(sizeSp)); }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offLeft = dp(left); offTop = dp(top); offRight = dp(right); offBottom = dp(bottom);
    }

    public PieData getData() { return data; }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data, so the chart shows its no-data text. */
    public void clear() { setData(null); }

    /** Grows the slices' radius from 0 to full over the given time along the easing curve. */
    public void animateY(int durationMillis, final Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (Float) a.getAnimatedValue();
                phaseY = easing == null ? f : easing.getInterpolation(f);
                invalidate();
            }
        });
        animator.start();
    }

    /** The entry's value as drawn (a share of the sum when percent values are on), or null when values are off. */
    private String valueText(PieDataSet set, PieEntry e, float sum) {
        if (!set.isDrawValuesEnabled()) return null;
        float value = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
        return data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || set.getEntries().isEmpty() || set.getValueSum() <= 0f) {
            canvas.drawText(noDataText, w / 2f, h / 2f, noDataPaint);
            return;
        }
        float left = getPaddingLeft() + offLeft, top = getPaddingTop() + offTop;
        float right = w - getPaddingRight() - offRight, bottom = h - getPaddingBottom() - offBottom;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        float radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f - dp(set.getSelectionShift()));
        List<PieEntry> entries = set.getEntries();
        float sum = set.getValueSum();
        valuePaint.setTextSize(sp(set.getValueTextSize()));
        if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
            // Outside labels need room beside the pie: the lines' reach, then the widest text.
            float textWidth = 0f;
            for (PieEntry e : entries) {
                if (drawEntryLabels && e.getLabel() != null) textWidth = Math.max(textWidth, labelPaint.measureText(e.getLabel()));
                String valueText = valueText(set, e, sum);
                if (valueText != null) textWidth = Math.max(textWidth, valuePaint.measureText(valueText));
            }
            float reach = 1f + set.getValueLinePart1Length();
            float roomX = (right - left) / 2f - dp(4f) - textWidth;
            float roomY = (bottom - top) / 2f - dp(2f) - Math.max(labelPaint.getTextSize(), valuePaint.getTextSize());
            radius = Math.max(0f, Math.min(radius, Math.min(roomX / (reach + set.getValueLinePart2Length()), roomY / reach)));
        }
        float r = radius * Math.max(0f, phaseY);
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float start = 270f;
        valuePaint.setColor(set.getValueTextColor());
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(set.getValueLineColor());
        linePaint.setStrokeWidth(dp(1f));
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = e.getValue() / sum * 360f;
            // Slice space is taken as degrees cut from each slice's sweep, capped at half the
            // sweep, whereas MPAndroidChart reads it as a gap in dp of at most 20.
            float space = entries.size() > 1 ? Math.min(set.getSliceSpace(), sweep / 2f) : 0f;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, start + space / 2f, sweep - space, true, slicePaint);
            double mid = Math.toRadians(start + sweep / 2f);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            String valueText = valueText(set, e, sum);
            String label = drawEntryLabels ? e.getLabel() : null;
            // Entry labels follow the y value position here too; MPAndroidChart places entry
            // labels by the x value position and values by the y one.
            if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
                float p1 = r * set.getValueLinePart1OffsetPercentage() / 100f;
                float p2 = r * (1f + set.getValueLinePart1Length());
                float x1 = cx + p1 * cos, y1 = cy + p1 * sin;
                float x2 = cx + p2 * cos, y2 = cy + p2 * sin;
                float x3 = x2 + (cos >= 0 ? 1 : -1) * r * set.getValueLinePart2Length();
                canvas.drawLine(x1, y1, x2, y2, linePaint);
                canvas.drawLine(x2, y2, x3, y2, linePaint);
                Paint.Align align = cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
                valuePaint.setTextAlign(align);
                labelPaint.setTextAlign(align);
                float tx = x3 + (cos >= 0 ? dp(2f) : -dp(2f));
                if (label != null) canvas.drawText(label, tx, y2 - dp(2f), labelPaint);
                if (valueText != null) canvas.drawText(valueText, tx, y2 + valuePaint.getTextSize(), valuePaint);
            } else {
                float p = r * 0.75f;
                valuePaint.setTextAlign(Paint.Align.CENTER);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                float tx = cx + p * cos, ty = cy + p * sin;
                if (label != null) canvas.drawText(label, tx, ty, labelPaint);
                if (valueText != null) canvas.drawText(valueText, tx, ty + valuePaint.getTextSize(), valuePaint);
            }
            start += sweep;
        }
        if (drawHole) {
            Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            holePaint.setColor(Color.WHITE);
            holePaint.setAlpha(100);
            canvas.drawCircle(cx, cy, r * transparentCircleRadius / 100f, holePaint);
            holePaint.setAlpha(255);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, holePaint);
        }
        if (drawCenterText && centerText.length() > 0) {
            float ty = cy - (centerPaint.descent() + centerPaint.ascent()) / 2f;
            // The centre text is drawn as one line of plain text, so line breaks and spans are
            // lost; MPAndroidChart lays it out over several lines and keeps its styling.
            canvas.drawText(centerText.toString(), cx, ty, centerPaint);
        }
    }
}
