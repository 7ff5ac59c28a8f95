/*
 * Draws a toggle switch on a canvas: a rounded track with a square thumb that slides from one end
 * to the other, horizontally when width is at least height and vertically otherwise, while an
 * active color fades in over the track. Construction first builds the paints, then reads styled
 * attributes to fix size, colors and the thumb's travel limit. Touch events move and clamp the
 * thumb, and on release it snaps to an end by a threshold, or toggles on a short tap;
 * setButtonState does the same from code. Changes go to an optional listener, and the on and
 * enabled flags survive instance-state save through ButtonSaveState.
 */
package com.zalvoto.zqfaeandroid.component.view.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvoto.zqfaeandroid.R;
import com.zalvoto.zqfaeandroid.util.ScreenUtil;

import java.util.HashMap;

public class CanvasSwitchButton extends View {

    /**
     * Clamped from attributes, but onDraw replaces it with half the shorter side whenever isCircle
     * is set.
     */
    private float cornerRadius;
    private float borderWidth;
    /**
     * Kept within 0 to 0.8, it moves the release threshold away from mid-travel by this fraction
     * of half the travel.
     */
    private float sensitivity;
    /**
     * Inset of the thumb inside its square on every side, kept between one and six times minDis.
     */
    private float distance;

    /**
     * Drawn over the track fill; its alpha is 0 when off, 255 when on and proportional to thumb
     * position while dragging.
     */
    private Paint activeBackgroundPaint;

    private Paint backgroundPaint;
    private Paint backgroundBorderPaint;

    private Paint foregroundPaint;
    private Paint foregroundBorderPaint;

    private Paint maskPaint;

    private int backgroundColor;
    private int backgroundBorderColor;
    private int foregroundColor;
    private int foregroundBorderColor;
    private int activeBackgroundColor;

    private boolean isCircle;
    private boolean isEnable;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    private int buttonState;
    private boolean isHorizontal;
    /**
     * Pixel size taken from attributes; onMeasure always reports exactly these values.
     */
    private int w;
    private int h;
    /**
     * Farthest thumb offset, (w - h, 0) for horizontal or (0, h - w) for vertical; blockPt is the
     * current offset, lastPt the previous touch and downPt the press point.
     */
    private PointF blockMaxPt;
    private PointF blockPt;
    private PointF distPt;
    private PointF lastPt;
    private PointF downPt;
    private CanvasSwitchButton.SwitchButtonInterface listener;

    /**
     * Palette for the disabled-and-off look, in the order setAllPaintsColor(int[]) applies it,
     * with a fully transparent active color last.
     */
    private static int[] ENABLE_FLASE_STATE_OFF_PAINTS_COLOR = {Color.argb(255, 223, 223, 223),
            Color.argb(255, 226, 226, 226), Color.argb(255, 206, 206, 206),
            Color.argb(255, 189, 189, 189),
            Color.argb(0, 0, 0, 0)};

    public CanvasSwitchButton(Context context) {
        super(context);
        initControl();
        initAttrs(context, null);
    }

    public CanvasSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
        initAttrs(context, attrs);
    }

    public CanvasSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
        initAttrs(context, attrs);
    }

    public void setSwitchButtonInterface(CanvasSwitchButton.SwitchButtonInterface inf) {
        listener = inf;
    }

    public interface SwitchButtonInterface {
        void onButtonStateChange(CanvasSwitchButton view, int currentState);
    }

    @Override
    public void setEnabled(boolean enable) {
        isEnable = enable;

        if (!enable && buttonState == STATE_OFF) {
            setAllPaintsColor(ENABLE_FLASE_STATE_OFF_PAINTS_COLOR);
        } else {
            setAllPaintsColor();

            if (buttonState == STATE_ON)
                activeBackgroundPaint.setAlpha(255);
            else
                activeBackgroundPaint.setAlpha(0);
        }

        invalidate();
    }

    public boolean getEnabled() {
        return isEnable;
    }

    /**
     * Returns false without change when disabled or when there is no travel (square view). The
     * listener is told only if the state really changed and data_change is set; ui_change decides
     * whether to redraw.
     */
    public boolean setButtonState(boolean on, boolean ui_change, boolean data_change) {
        if (!isEnable)
            return false;

        if (blockMaxPt.x <= 0 && blockMaxPt.y <= 0)
            return false;

        int oldState = buttonState;

        if (on) {
            buttonState = STATE_ON;
            activeBackgroundPaint.setAlpha(255);

            if (isHorizontal)
                blockPt.x = blockMaxPt.x;
            else
                blockPt.y = blockMaxPt.y;
        } else {
            buttonState = STATE_OFF;
            activeBackgroundPaint.setAlpha(0);

            if (isHorizontal)
                blockPt.x = 0;
            else
                blockPt.y = 0;
        }

        if (listener != null && oldState != buttonState && data_change)
            listener.onButtonStateChange(this, buttonState);

        if (ui_change)
            invalidate();

        return true;
    }

    public boolean isButtonStateOn() {
        return buttonState == STATE_ON;
    }

    public int getButtonState() {
        return buttonState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnable)
            return true;

        // Stops the parent from taking over the gesture, so a drag is not stolen mid-way.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPt = new PointF(event.getX(), event.getY());
                // lastPt is replaced with a new object on each later event, so downPt keeps the
                // press position for tap detection.
                downPt = lastPt;

                break;
            case MotionEvent.ACTION_MOVE:
                // The movement since the previous event is added on both axes; change() then
                // clamps, and the axis with zero travel is pinned back to 0.
                distPt = new PointF(event.getX() - lastPt.x, event.getY() - lastPt.y);
                lastPt = new PointF(event.getX(), event.getY());
                blockPt.x += distPt.x;
                blockPt.y += distPt.y;
                change();
                break;
            case MotionEvent.ACTION_UP:
                lastPt = new PointF(event.getX(), event.getY());
                changeButtonState();
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel the thumb snaps back to the current state's end without notifying the
                // listener.
                setButtonState(buttonState == STATE_ON, true, false);
                break;
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int side = Math.min(w, h);
        cornerRadius = isCircle ? side / 2.0f : cornerRadius;

        RectF all = new RectF(borderWidth, borderWidth, w - borderWidth, h - borderWidth);
        canvas.drawRoundRect(all, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawRoundRect(all, cornerRadius, cornerRadius, activeBackgroundPaint);
        canvas.drawRoundRect(all, cornerRadius, cornerRadius, backgroundBorderPaint);

        RectF fore = new RectF(blockPt.x + distance, blockPt.y + distance, blockPt.x + side
                - distance, blockPt.y + side - distance);
        canvas.drawRoundRect(fore, cornerRadius, cornerRadius, foregroundPaint);

        RectF foreBorder = new RectF(blockPt.x + distance, blockPt.y + distance, blockPt.x + side
                - distance, blockPt.y + side - distance);
        canvas.drawRoundRect(foreBorder, cornerRadius, cornerRadius, foregroundBorderPaint);

        if (!isEnable) {
            canvas.drawRoundRect(all, cornerRadius, cornerRadius, maskPaint);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        HashMap<String, Integer> status = new HashMap<String, Integer>();
        status.put("isEnable", isEnable ? 1 : 0);
        status.put("isOn", buttonState);
        return new ButtonSaveState(superState, status);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        ButtonSaveState status = (ButtonSaveState) state;
        super.onRestoreInstanceState(status.getSuperState());
        // setButtonState refuses while disabled, so the flag is forced on first; setEnabled then
        // applies the saved flag and matching palette.
        isEnable = true;
        setButtonState(((Integer) status.stateInfo.get("isOn")).intValue() == 1, false, false);
        setEnabled(((Integer) status.stateInfo.get("isEnable")).intValue() != 0);
    }

    /**
     * Must run before initAttrs, which sets stroke widths on these paints and calls setEnabled;
     * the 1.5 stroke widths are later replaced by borderWidth.
     */
    private void initControl() {
        listener = null;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundBorderPaint.setStyle(Paint.Style.STROKE);
        backgroundBorderPaint.setStrokeWidth(1.5f);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundBorderPaint.setStyle(Paint.Style.STROKE);
        foregroundBorderPaint.setStrokeWidth(1.5f);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.argb(127, 225, 225, 225));

        super.setBackgroundColor(Color.TRANSPARENT);

        buttonState = STATE_OFF;
        isHorizontal = true;
        blockMaxPt = blockPt = distPt = lastPt = downPt = new PointF(0, 0);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Reads the styleable by index. Lengths scale from minDis, the value ScreenUtil gives for
        // 1.0f; for example, with minDis = 2 a distance of 20 is clamped to 12 and the default
        // size is 130 by 74.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SwitchButton);
        boolean isOn;

        {
            float minDis = ScreenUtil.Companion.dp2px(context, 1.0f);
            float dis = ta.getDimension(7, minDis);
            distance = limitInScope(dis, minDis, 6 * minDis);

            isCircle = ta.getBoolean(10, true);

            float cr = ta.getDimension(6, 2 * minDis);
            cornerRadius = limitInScope(cr, 2 * minDis, 6 * minDis);

            sensitivity = limitInScope(
                    ta.getFloat(13, 0.00f),
                    0.00f, 0.80f);

            w = (int) (ta.getDimension(5,
                    65 * minDis));
            h = (int) (ta.getDimension(4,
                    37 * minDis));

            isOn = ta.getBoolean(12, false);

            float bw = ta.getDimension(3, minDis);
            borderWidth = limitInScope(bw, 0, 3 * minDis);
            backgroundBorderPaint.setStrokeWidth(borderWidth);
            foregroundBorderPaint.setStrokeWidth(borderWidth);
        }

        {
            backgroundColor = ta.getColor(2, Color.argb(
                    255, 208, 208, 208));
            backgroundBorderColor = ta.getColor(
                    1,
                    Color.argb(255, 203, 203, 203));

            foregroundColor = ta.getColor(9, Color.argb(
                    255, 238, 238, 238));
            foregroundBorderColor = ta.getColor(
                    8,
                    Color.argb(255, 203, 203, 203));

            activeBackgroundColor = ta.getColor(
                    0, Color.argb(0, 40, 164, 232));

            // Runs before blockMaxPt is known; the alpha is zeroed because the view always starts
            // off.
            setEnabled(ta.getBoolean(11, true));
            activeBackgroundPaint.setAlpha(0);
        }

        ta.recycle();

        // With w = 130 and h = 74 the thumb travels 56 px along x and the switch is horizontal.
        blockMaxPt = (w >= h) ? new PointF(w - h, 0) : new PointF(0, h - w);
        isHorizontal = (w >= h);

        if (isOn) {
            // The enabled flag is forced on so setButtonState is not refused, then restored
            // through setEnabled, which also picks the palette for the disabled-and-on case.
            boolean enable = isEnable;
            isEnable = true;
            setButtonState(true, false, false);
            setEnabled(enable);
        }
    }

    private void setAllPaintsColor() {
        backgroundPaint.setColor(backgroundColor);
        backgroundBorderPaint.setColor(backgroundBorderColor);
        foregroundPaint.setColor(foregroundColor);
        foregroundBorderPaint.setColor(foregroundBorderColor);
        activeBackgroundPaint.setColor(activeBackgroundColor);
    }

    /**
     * Ignores a null array or any array that does not hold exactly five colors.
     */
    private void setAllPaintsColor(int[] colors) {
        if (colors == null || colors.length != 5)
            return;

        backgroundPaint.setColor(colors[0]);
        backgroundBorderPaint.setColor(colors[1]);
        foregroundPaint.setColor(colors[2]);
        foregroundBorderPaint.setColor(colors[3]);
        activeBackgroundPaint.setColor(colors[4]);
    }

    /**
     * Keeps the thumb within 0 to blockMaxPt on each axis before updating the fade and redrawing.
     */
    private void change() {
        if (blockPt.x > blockMaxPt.x)
            blockPt.x = blockMaxPt.x;

        if (blockPt.y > blockMaxPt.y)
            blockPt.y = blockMaxPt.y;

        if (blockPt.x < 0)
            blockPt.x = 0;

        if (blockPt.y < 0)
            blockPt.y = 0;

        changeActiveBackgroundPaint();
        invalidate();
    }

    private void changeActiveBackgroundPaint() {
        // Alpha follows travel linearly; with a travel of 56, a thumb at 28 gives (int)(28 * 255 /
        // 56) = 127.
        int nowAl = (isHorizontal) ? (int) (blockPt.x * 255 / blockMaxPt.x)
                : (int) (blockPt.y * 255 / blockMaxPt.y);
        activeBackgroundPaint.setAlpha(nowAl);
    }

    private void changeButtonState() {
        int old = buttonState;

        // A release within 6 px of the press on both axes counts as a tap: onClickButton moves the
        // thumb to the other end, and the threshold code below then settles on that opposite
        // state.
        if (Math.abs(lastPt.x - downPt.x) <= 6
                && Math.abs(lastPt.y - downPt.y) <= 6)
            onClickButton();

        // Thresholds depend on the state before release; with travel 56 and sensitivity 0.5,
        // turning on from off needs x >= 14, and staying on needs x >= 42.
        if (isHorizontal)
            if (old == STATE_OFF) {
                if (blockPt.x >= blockMaxPt.x / 2.0f
                        - sensitivity * blockMaxPt.x / 2.0f) {
                    blockPt.x = blockMaxPt.x;
                    buttonState = STATE_ON;
                } else {
                    blockPt.x = 0;
                    buttonState = STATE_OFF;
                }
            } else if (blockPt.x >= blockMaxPt.x / 2.0f
                    + sensitivity * blockMaxPt.x / 2.0f) {
                blockPt.x = blockMaxPt.x;
                buttonState = STATE_ON;
            } else {
                blockPt.x = 0;
                buttonState = STATE_OFF;
            }
        else {
            if (old == STATE_OFF) {
                if (blockPt.y >= blockMaxPt.y / 2.0f
                        - sensitivity * blockMaxPt.y / 2.0f) {
                    blockPt.y = blockMaxPt.y;
                    buttonState = STATE_ON;
                } else {
                    blockPt.y = 0;
                    buttonState = STATE_OFF;
                }
            } else if (blockPt.y >= blockMaxPt.y / 2.0f
                    + sensitivity * blockMaxPt.y / 2.0f) {
                blockPt.y = blockMaxPt.y;
                buttonState = STATE_ON;
            } else {
                blockPt.y = 0;
                buttonState = STATE_OFF;
            }
        }

        // The listener is told only when the state differs from the one held at release.
        if (listener != null && old != buttonState)
            listener.onButtonStateChange(this, buttonState);

        changeActiveBackgroundPaint();
        invalidate();
    }

    /**
     * Only flips the state and moves the thumb; changeButtonState does the notifying and
     * redrawing.
     */
    private void onClickButton() {
        int old = buttonState;

        if (old == STATE_OFF) {
            buttonState = STATE_ON;

            if (isHorizontal)
                blockPt.x = blockMaxPt.x;
            else
                blockPt.y = blockMaxPt.y;
        } else if (old == STATE_ON) {
            buttonState = STATE_OFF;

            if (isHorizontal)
                blockPt.x = 0;
            else
                blockPt.y = 0;
        }
    }

    /**
     * The lower bound is tested first, so it wins if min exceeds max.
     */
    private float limitInScope(float src, float min, float max) {
        if (src < min)
            return min;

        if (src > max)
            return max;

        return src;
    }
}
