/*
 * Draws one point of a gesture-lock grid as a circle whose look follows a three-value status. With
 * no finger it draws only a stroked outer ring. While touched it adds a filled inner dot. On
 * release it adds the dot and an optional rotated triangle, in the positive or negative colour
 * chosen by positiveEnd. The constructor sets defaults, builds the paints and then applies XML
 * attributes. onSizeChanged derives the centre, radii and triangle path, onDraw picks the drawing
 * by status, and contains hit-tests a point against the outer ring.
 */
package com.zalvoto.zqfaeandroid.component.view.gesture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvoto.zqfaeandroid.R;
import com.zalvoto.zqfaeandroid.util.MathUtil;
import com.zalvoto.zqfaeandroid.util.ScreenUtil;

public class LockPointView extends View {

    /**
     * 外圆环画笔对象
     */
    private Paint outerPaint;
    /**
     * 内圆环画笔对象
     */
    private Paint innerPaint;
    /**
     * 当前点的状态
     */
    private Status currentStatus;

    /**
     * 九宫格控件宽度
     */
    private int controlWidth;
    /**
     * 九宫格控件高度
     */
    private int controlHeight;

    /**
     * 外圆环半径、圆心坐标、内圆半径
     */
    private float radius, centerX, centerY, innerRadius;

    /**
     * 上下文对象
     */
    private Context context;

    /**
     * 手势结束时是否为正确状态
     */
    private boolean positiveEnd;

    /**
     * 内圆半径占比
     */
    private float innerRadiusRate;
    /**
     * 三角形占比
     */
    private float triangleRate;

    /**
     * 显示的三角形的绘制路径
     */
    private Path trianglePath;

    /**
     * 三角形绕圆心旋转的角度
     */
    private float triangleRotateAngle;

    /**
     * 控制线划宽度的大小
     */
    private float strokeWidth;

    /**
     * 状态码
     */
    public enum Status {
        /**
         * 无手指触碰
         */
        NO_FINGER,
        /**
         * 手指在屏幕上
         */
        FINGER_ON,
        /**
         * 手指离开屏幕
         */
        FINGER_UP;
    }

    /**
     * 手势选中的颜色
     */
    private int positiveColor;

    /**
     * 手势错误时的颜色
     */
    private int negativeColor;
    /**
     * 是否显示三角形
     */
    private boolean showTriangle;

    public LockPointView(Context context) {
        this(context, null);
    }

    public LockPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Copies the measured size again after every layout pass, so controlWidth and
        // controlHeight match the view's current measurement.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            controlWidth = getMeasuredWidth();
            controlHeight = getMeasuredHeight();
        });
        this.context = context;

        // radius stays 1 and the centre stays at 0,0 until onSizeChanged computes the real
        // geometry.
        radius = 1;
        positiveEnd = true;
        innerRadiusRate = 0.2f;
        triangleRate = 0.3f;
        triangleRotateAngle = 0f;
        // One dp in pixels, used as the outer ring's stroke and also taken off the size when the
        // radius is computed.
        strokeWidth = ScreenUtil.Companion.dp2px(context,1f);
        positiveColor = Color.argb(255, 52, 152, 219);
        negativeColor = Color.argb(255, 231, 76, 60);
        showTriangle = false;


        trianglePath = new Path();

        // initControl must run first, because initAttrs ends in setCurrentStatus, which writes
        // colours into the paints.
        initControl();
        initAttrs(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        controlWidth = getMeasuredWidth();
        controlHeight = getMeasuredHeight();
    }

    /**
     * Only takes effect at the next setCurrentStatus(FINGER_UP), since colours are copied into the
     * paints there.
     */
    public void setPositiveEnd(boolean positiveEnd) {
        this.positiveEnd = positiveEnd;
    }

    /**
     * 设置当前点的状态
     *
     * @param currentStatus 状态编码值
     */
    public void setCurrentStatus(Status currentStatus) {
        this.currentStatus = currentStatus;

        // A null status throws NullPointerException here. Colours are copied into both paints only
        // in this switch, so new colours or a new positiveEnd show only after the status is set
        // again.
        switch (this.currentStatus) {
            case FINGER_UP:
                // On a positive end the positive colour is used, otherwise the negative colour.
                if (!positiveEnd) {
                    innerPaint.setColor(negativeColor);
                    outerPaint.setColor(negativeColor);
                } else {
                    innerPaint.setColor(positiveColor);
                    outerPaint.setColor(positiveColor);
                }
                break;
            default:
                innerPaint.setColor(positiveColor);
                outerPaint.setColor(positiveColor);
                break;
        }

        invalidate();
    }


    /**
     * @param width 线划的宽度
     */
    public void setStrokeWidth(int width) {
        // Changes only the outer paint's stroke. The geometry in onSizeChanged uses the new width
        // at the next size change.
        this.strokeWidth = width;
        if (outerPaint == null) {
            return;
        }
        outerPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * @return 当前控件状态
     */
    public Status getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Like setNegativeColor, this only stores the value; the paints change at the next
     * setCurrentStatus call.
     */
    public void setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
    }


    public void setNegativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
    }

    /**
     * 设置内圆的占比
     *
     * @param innerRadiusRate 内圆占比
     */
    public void setInnerRadiusRate(float innerRadiusRate) {
        // innerRadius is recomputed only in onSizeChanged, so a change after layout shows up at
        // the next size change.
        this.innerRadiusRate = MathUtil.Companion.limitValue(innerRadiusRate, 0.01f, 1);
    }


    /**
     * @param triangleRate 三角形占整径的比例
     */
    public void setTriangleRate(float triangleRate) {
        // The triangle path is rebuilt only in onSizeChanged, so a new rate needs a size change to
        // show.
        this.triangleRate = MathUtil.Companion.limitValue(triangleRate, 0.01f, 1);
    }

    public void setTriangleRotateAngle(float triangleRotateAngle) {
        // This overload always turns the triangle on.
        this.setTriangleRotateAngle(triangleRotateAngle, true);
    }

    /**
     * @param triangleRotateAngle 三角形旋转的角度，0表示正三角形
     * @param show                是否显示三角形
     */
    public void setTriangleRotateAngle(float triangleRotateAngle, boolean show) {
        // Neither this setter nor the other triangle setters call invalidate; they take effect at
        // the next draw.
        this.triangleRotateAngle = triangleRotateAngle;
        showTriangle = show;
    }

    public void setShowTriangle(boolean showTriangle) {
        this.showTriangle = showTriangle;
    }

    /**
     * @param point 待判断点
     * @return 如果点在控件中，返回真
     */
    public boolean contains(Point point) {
        // Euclidean distance test that counts the border as inside. For example, with centre
        // (50,50) and radius 40, point (74,82) gives dx 24 and dy 32, so the distance is 40 and
        // the result is true.
        return Math.sqrt(Math.pow(point.x - centerX, 2.0) + Math.pow(point.y - centerY, 2.0)) <= radius;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        /**
         * 注意此处控件的宽高为整个View的宽高，未去掉Padding值
         */

        centerX = controlWidth / 2f;
        centerY = controlHeight / 2f;

        // The centre is taken from the full size, then the stroke is subtracted so the ring's
        // outer edge fits. For a 100x80 view with a 3px stroke, the centre is (50,40) and the
        // radius is 77/2 = 38.5. Half the stroke then reaches 40, exactly to the edge.
        controlWidth = (int) (controlWidth - strokeWidth);
        controlHeight = (int) (controlHeight - strokeWidth);

        radius = Math.min(controlWidth, controlHeight) / 2f;

        // For example, 38.5 * 0.2 gives an inner radius of 7.7.
        innerRadius = radius * innerRadiusRate;

        // Clearing first stops repeated size changes from adding a second triangle to the path.
        trianglePath.reset();

        float triangleHeight = triangleRate * radius;
        // Half the base equals height * tan(30°), which makes the triangle equilateral. For
        // example, radius 38.5 and rate 0.3 give a height of 11.55 and a half base of about 6.67.
        float buttomWidth = (float) (triangleHeight * Math.tan(Math.PI / 6));
        // The apex sits on the vertical through the centre, two stroke widths inside the ring's
        // top, so angle 0 points up.
        PointF top = new PointF(centerX, centerY - radius + strokeWidth * 2);
        PointF bLeft = new PointF(centerX - buttomWidth, top.y + triangleHeight);

        PointF bRight = new PointF(centerX + buttomWidth, bLeft.y);
        trianglePath.moveTo(top.x, top.y);
        trianglePath.lineTo(bLeft.x, bLeft.y);
        trianglePath.lineTo(bRight.x, bRight.y);

        trianglePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (currentStatus) {
            case FINGER_ON:
                drawFingerOn(canvas);
                break;
            case FINGER_UP:
                drawFingerUp(canvas);
                break;
            default:
                drawNoFinger(canvas);
                break;
        }

    }

    /**
     * 无手指触碰时的绘制代码
     *
     * @param canvas 画布
     */
    private void drawNoFinger(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, outerPaint);
    }

    /**
     * 手指初次按下屏幕时的绘制代码
     *
     * @param canvas 画布
     */
    private void drawFingerOn(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, outerPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
    }

    /**
     * 手指放开屏幕时的绘制代码
     *
     * @param canvas 画布
     */
    private void drawFingerUp(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, outerPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);

        // The triangle appears only in FINGER_UP and only when showTriangle is set.
        if (!showTriangle) {
            return;
        }

        // save and restore keep the rotation, given in degrees around the centre, from affecting
        // later drawing on this canvas.
        canvas.save();
        canvas.rotate(triangleRotateAngle, centerX, centerY);

        canvas.drawPath(trianglePath, innerPaint);

        canvas.restore();
    }


    private void initControl() {

        // 初始状态
        currentStatus = Status.NO_FINGER;

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The inner dot and triangle are filled, while the outer paint draws just the ring
        // outline.
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(positiveColor);

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(strokeWidth);
        outerPaint.setColor(positiveColor);
    }


    /**
     * 初始化控件属性
     */
    private void initAttrs(AttributeSet attrs) {
        // The numeric indices below are positions in the LockPointView styleable array, so they
        // depend on its attribute order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LockPointView);

        // positiveEnd and the colours are set before the status, so a FINGER_UP status from XML
        // picks the intended colour.
        setPositiveEnd(typedArray.getBoolean(4, true));
        setPositiveColor(typedArray.getColor(3, positiveColor));
        setNegativeColor(typedArray.getColor(2, negativeColor));

        setInnerRadiusRate(typedArray.getFloat(1, 0.2f));
        setTriangleRate(typedArray.getFloat(5, 0.3f));
        // The one-argument overload also sets showTriangle to true, so every view created here
        // starts with the triangle enabled.
        setTriangleRotateAngle(typedArray.getFloat(6, 0));

        // 获取界面状态
        int status = typedArray.getInt(0, 0);
        setCurrentStatus(status);
        typedArray.recycle();
    }

    /**
     * 设置控件的状态
     *
     * @param status 状态编码
     */
    private void setCurrentStatus(int status) {
        // Maps status code 1 to FINGER_ON and 2 to FINGER_UP. Any other code, including the
        // default 0, gives NO_FINGER.
        Status currentStatus = Status.NO_FINGER;
        switch (status) {
            case 1:
                currentStatus = Status.FINGER_ON;
                break;
            case 2:
                currentStatus = Status.FINGER_UP;
                break;
            default:
                break;
        }
        setCurrentStatus(currentStatus);
    }

}
