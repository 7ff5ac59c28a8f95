/*
 * Shows a square grid of lock points and turns a finger drag across them into an ordered list of
 * 0-based point indices, then runs a set, confirm and verify flow on that list. Move events select
 * points by their view ids (1-based, row-major), also adding the grid points that checkChoose
 * finds between the last chosen point and the new one. They extend a Path through the point
 * centres, which onDraw strokes together with a trailing line to the finger. On lift,
 * dealWithGesture compares the list with firstRightGesture or rightGesture and reports through
 * GestureLockListener; its result code picks success or failure colouring before a delayed reset
 * clears the grid. The points are created from the styled attributes in the constructor and
 * positioned once, on the first pre-draw, when the measured size is known.
 */
package com.zalvoto.zqfaeandroid.component.view.gesture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.zalvoto.zqfaeandroid.R;
import com.zalvoto.zqfaeandroid.util.MathUtil;
import com.zalvoto.zqfaeandroid.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends RelativeLayout {

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLockView(Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);

        // A ViewGroup skips onDraw by default, so without this neither the path nor the trailing
        // line would be painted.
        setWillNotDraw(false);
        this.context = context;

        choseIds = new ArrayList<>();
        startPt = new Point(0, 0);
        endPt = new Point(0, 0);
        linePath = new Path();

        positiveColor = Color.argb(0xff, 0x34, 0x98, 0xdb);
        negativeColor = Color.argb(0xff, 0xe7, 0x4c, 0x3c);
        // One dp converted to pixels is the default line width until setStrokeWidth is called.
        strokeWidth = (int) ScreenUtil.Companion.dp2px(context, 1);
        positiveEnd = true;
        hideGesture = false;

        listener = null;

        // Default minimum of four points; initAttrs passes it as the fallback when the attribute
        // is absent.
        leastPointCount = 0x04;

        rightGesture = null;
        firstRightGesture = null;

        // initAttrs must run before initControl, because the count read from the attributes fixes
        // how many point views initControl creates.
        initAttrs(att);
        initControl();

        // Layout is deferred until the view has been measured; the listener removes itself, so
        // gridLayout runs only once and later size changes do not reposition the points.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);

                height = getMeasuredHeight();
                width = getMeasuredWidth();

                gridLayout();

                return true;
            }
        });
    }

    /**
     * Every callback comes from dealWithGesture on finger lift, and gesture lists hold 0-based
     * row-major indices, i.e. view id minus one.
     */
    public interface GestureLockListener {
        void firstSetGesture(List<Integer> gesture);

        void secondSetGesture(List<Integer> gesture, boolean equal);

        void verifyGesture(boolean equal);

        void fewPoints(int leastCount);
    }

    /**
     * Only read by gridLayout, which runs once at the first pre-draw, so the interval must be set
     * before the view is first drawn.
     */
    public void setPointInterval(float pointInterval) {
        this.pointInterval = pointInterval;
    }

    /**
     * When hidden, points are not highlighted during the drag, and onDraw skips the path until the
     * first chosen point shows FINGER_UP.
     */
    public void setHideGesture(boolean hideGesture) {
        this.hideGesture = hideGesture;
    }

    public void setPositiveColor(int positiveColor) {
        this.positiveColor = positiveColor;
        if (lockPointViews == null) {
            return;
        }
        for (LockPointView pointView : lockPointViews) {
            pointView.setPositiveColor(positiveColor);
        }
    }

    public void setNegativeColor(int negativeColor) {
        this.negativeColor = negativeColor;
        if (lockPointViews == null) {
            return;
        }
        for (LockPointView pointView : lockPointViews) {
            pointView.setNegativeColor(negativeColor);
        }
    }

    /**
     * Clamps to [0.01, 1] (1.5 becomes 1.0) and forwards the value to the existing points; this
     * view does not keep it.
     */
    public void setInnerRadiusRate(float innerRadiusRate) {
        innerRadiusRate = MathUtil.Companion.limitValue(innerRadiusRate, 0.01f, 1.0f);

        if (lockPointViews == null) {
            return;
        }
        for (LockPointView pointView : lockPointViews) {
            pointView.setInnerRadiusRate(innerRadiusRate);
        }
    }

    /**
     * Values must be 0-based row-major indices, because dealWithGesture compares them against view
     * id minus one.
     */
    public void setRightGesture(int[] rightGesture) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i : rightGesture) {
            list.add(i);
        }
        setRightGesture(list);
    }

    /**
     * Copies the elements, so the caller's list is not kept; a non-empty list puts dealWithGesture
     * straight into verify mode, while an empty one does not.
     */
    public void setRightGesture(List<Integer> rightGesture) {
        if (this.rightGesture == null) {
            this.rightGesture = new ArrayList<>();
        } else {
            this.rightGesture.clear();
        }
        this.rightGesture.addAll(rightGesture);
    }

    public void setTriangleRate(float triangleRate) {
        triangleRate = MathUtil.Companion.limitValue(triangleRate, 0.01f, 1.f);

        if (lockPointViews == null) {
            return;
        }
        for (LockPointView pointView : lockPointViews) {
            pointView.setTriangleRate(triangleRate);
        }
    }

    /**
     * The null check covers calls made before initControl creates the paint; in that case the
     * points are not updated either.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (linePaint == null) {
            return;
        }
        linePaint.setStrokeWidth(strokeWidth);

        if (lockPointViews == null) {
            return;
        }
        for (LockPointView pointView : lockPointViews) {
            pointView.setStrokeWidth(strokeWidth);
        }
    }

    public void setLeastPointCount(int leastPointCount) {
        // The upper bound depends on count, so count must already be known; with count 3 a request
        // for 12 becomes 9, and 0 lets any non-empty gesture pass the length check.
        this.leastPointCount = MathUtil.Companion.limitValue(leastPointCount, 0, count * count);
    }

    /**
     * Expects a first gesture to have been recorded, because the list is cleared before being
     * dropped; the next gesture then starts setup again as firstSetGesture.
     */
    public void setGestureFailedRedrawGesture() {
        firstRightGesture.clear();
        firstRightGesture = null;

        reset();
        invalidate();
    }

    public void resetGesture() {
        reset();
        invalidate();
    }

    public void setGestureLockListener(GestureLockListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ex = (int) event.getX();
        int ey = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down only clears the previous state; points are picked up in move events, so a
                // tap without movement selects nothing and lift then yields -1.
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                LockPointView viewOnTouch = getChildByPos(ex, ey);
                if (viewOnTouch != null) {
                    int viewId = viewOnTouch.getId();
                    // Re-entering an already chosen point adds nothing, although the trailing line
                    // end still follows the finger.
                    if (!choseIds.contains(viewId)) {
                        // The copy advances past each intermediate that checkChoose finds, so the
                        // next check measures from it. For example, from id 1 to 9 in a 3x3 grid,
                        // the first check finds 5, and the check from 5 to 9 ends the loop because
                        // the points are adjacent.
                        List<Integer> tmpList = new ArrayList<>(choseIds);
                        int chosenId;
                        while ((chosenId = checkChoose(viewId, tmpList)) != -1) {
                            // An intermediate that is already chosen still advances tmpList but is
                            // not added or drawn a second time.
                            if (!choseIds.contains(chosenId)) {
                                choseIds.add(chosenId);
                                LockPointView innerViewChosen = (LockPointView) findViewById(chosenId);
                                if (!hideGesture) {
                                    innerViewChosen.setCurrentStatus(LockPointView.Status.FINGER_ON);
                                }
                                // Centre of the point in this layout's coordinates, which is where
                                // the path runs and the trailing line starts.
                                startPt = new Point(
                                        (int) ((innerViewChosen.getLeft() + innerViewChosen.getRight()) / 2.0f),
                                        (int) ((innerViewChosen.getTop() + innerViewChosen.getBottom()) / 2.0f));

                                linePath.lineTo(startPt.x, startPt.y);
                            }
                            tmpList.add(chosenId);
                        }
                        // The touched point is appended after its intermediates, so the list
                        // follows the order of the stroke.
                        choseIds.add(viewId);
                        if (!hideGesture) {
                            viewOnTouch.setCurrentStatus(LockPointView.Status.FINGER_ON);
                        }
                        startPt = new Point(
                                (int) ((viewOnTouch.getLeft() + viewOnTouch.getRight()) / 2.0f),
                                (int) ((viewOnTouch.getTop() + viewOnTouch.getBottom()) / 2.0f));

                        // Only the very first point starts the path; every later point extends it.
                        if (choseIds.size() == 0x01) {
                            linePath.moveTo(startPt.x, startPt.y);
                        } else {
                            linePath.lineTo(startPt.x, startPt.y);
                        }
                    }
                }
                endPt = new Point(ex, ey);
                break;
            case MotionEvent.ACTION_UP:
                // Collapsing the end onto the last centre removes the trailing line once the
                // finger lifts.
                endPt = startPt;
                int dealStep = dealWithGesture();
                // Codes 1, 2 and 4 (first entry, confirmation match, verify match) are successes;
                // 0, 3 and 5 (too short, confirmation mismatch, verify mismatch) are failures.
                switch (dealStep) {
                    case 0x01:
                    case 0x02:
                    case 0x04:
                        positiveEnd = true;
                        break;
                    case 0x00:
                    case 0x03:
                    case 0x05:
                        positiveEnd = false;
                        break;
                    case -1:
                        // Nothing was chosen, so this returns before any colouring and without the
                        // final invalidate.
                        return true;
                }
                if (!positiveEnd) {
                    linePaint.setColor(negativeColor);
                }
                // A successful hidden gesture leaves the points unmarked and posts no reset; the
                // grid stays as it is until the next down event.
                if (positiveEnd && hideGesture) {
                    break;
                }
                for (Integer chosenId : choseIds) {
                    LockPointView innerViewChosen = (LockPointView) findViewById(chosenId);
                    innerViewChosen.setPositiveEnd(positiveEnd);
                    innerViewChosen.setCurrentStatus(LockPointView.Status.FINGER_UP);
                    innerViewChosen.setShowTriangle(false);
                }
                // Each point except the last gets the direction to its successor; the last keeps
                // the angle set by reset.
                for (int i = 0; i < choseIds.size() - 1; i++) {
                    int idPrev = choseIds.get(i);
                    int idNext = choseIds.get(i + 1);
                    LockPointView viewPrev = (LockPointView) findViewById(idPrev);
                    LockPointView viewNext = (LockPointView) findViewById(idNext);

                    // Neighbours have equal size, so the top-left delta equals the centre delta.
                    // For a next point to the right, atan2 gives 0 and the angle becomes 90; for
                    // one directly below, it becomes 180.
                    double angle = Math.atan2(viewNext.getTop() - viewPrev.getTop(),
                            viewNext.getLeft()- viewPrev.getLeft());
                    int rotateAngle = (int) Math.toDegrees(angle);
                    rotateAngle += 90;

                    viewPrev.setTriangleRotateAngle(rotateAngle);
                }

                // The handler uses the touch thread's looper. The delay is 100 ms after success
                // and 660 ms after failure, and the reset only runs if some point still shows
                // FINGER_UP, so a newer gesture begun meanwhile is not wiped.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    for (LockPointView pointView : lockPointViews) {
                        LockPointView.Status status = pointView.getCurrentStatus();
                        if (status == LockPointView.Status.FINGER_UP) {
                            reset();
                            invalidate();
                            break;
                        }
                    }
                }, positiveEnd ? 100 : 66 * 10);
                break;
        }

        // Redraws after every handled event so the path and trailing line track the finger.
        invalidate();

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These are refreshed on every measure, but the grid reads them only in the one-time
        // pre-draw layout.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While hidden, nothing is drawn until the first chosen point reaches FINGER_UP, which
        // only happens after a failed result, because a successful hidden gesture breaks out
        // before marking points.
        if (hideGesture &&
                choseIds.size() > 0x00 &&
                ((LockPointView) findViewById(choseIds.get(0))).getCurrentStatus() != LockPointView.Status.FINGER_UP) {
            super.onDraw(canvas);
            return;
        } else {
            linePaint.setColor(positiveEnd ? positiveColor : negativeColor);
        }

        if (!linePath.isEmpty()) {
            canvas.drawPath(linePath, linePaint);
        }
        // An end point with a zero coordinate, as at construction, draws no trailing line.
        if (choseIds.size() > 0x00 && endPt.x != 0x00 && endPt.y != 0x00) {
            canvas.drawLine(startPt.x, startPt.y, endPt.x, endPt.y, linePaint);
        }

        super.onDraw(canvas);
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GestureLockView);

        // The count is read before setLeastPointCount, whose clamp depends on it; a 3x3 grid is
        // the default.
        count = typedArray.getInteger(0, 0x03);
        // The default gap of 36 dp is converted to pixels.
        float pointInterval = typedArray.getDimension(0x03, ScreenUtil.Companion.dp2px(context, 36));
        setPointInterval(pointInterval);

        setHideGesture(typedArray.getBoolean(0x01, false));

        // Falls back to the current value, four from the constructor.
        setLeastPointCount(typedArray.getInteger(0x02, leastPointCount));

        typedArray.recycle();
    }

    private void initControl() {
        //生成LockPoint
        int dim = count * count;
        lockPointViews = new LockPointView[dim];
        for (int i = 0; i < lockPointViews.length; i++) {
            lockPointViews[i] = new LockPointView(context);
            // Ids run from 1 to count squared in row-major order (id = row * count + column + 1).
            // checkChoose, dealWithGesture, findViewById and the RelativeLayout rules in
            // gridLayout all rely on this numbering.
            lockPointViews[i].setId(i + 1);

            addView(lockPointViews[i]);
        }

        //画图的画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(positiveColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void gridLayout() {
        if (lockPointViews.length <= 0x00) {
            return;
        }

        // Any extra child would break the id-to-index mapping, so the layout refuses to hold other
        // views.
        if (getChildCount() != lockPointViews.length) {
            throw new RuntimeException("GestureLockView can not hold child.");
        }

        float minEdge = Math.min(
                width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom());
        // This is the side length of each square point. For example, a 300 px edge with a 36 px
        // interval and count 3 gives (300 - 72) / 3 = 76.
        float radius = (minEdge - pointInterval * (count - 1)) / count;
        // If the view is too small, the points keep their default layout params and no grid is
        // built.
        if (radius <= 0x00) {
            Log.e(TAG, "GestureLockView size is too small to display");
            return;
        }

        int dist = (int) pointInterval;

        int leftMarginDist;
        int topMarginDist;
        RelativeLayout.LayoutParams lp;
        for (int i = 0; i < lockPointViews.length; i++) {
            int tmpDist = (int) radius;
            lp = new RelativeLayout.LayoutParams(tmpDist, tmpDist);

            //第一列无需左偏移，后面各列均偏移
            if (i % count != 0x00) {
                // Each column after the first sits to the right of its left neighbour, separated
                // by the interval.
                lp.addRule(RelativeLayout.RIGHT_OF, lockPointViews[i - 0x01].getId());
                leftMarginDist = dist;
                lp.leftMargin = leftMarginDist;
            }
            if (i / count != 0x00) {
                // Each row after the first sits below the point one row up; in a 3x3 grid, index 4
                // is right of index 3 and below index 1.
                lp.addRule(RelativeLayout.BELOW, lockPointViews[i - count].getId());
                topMarginDist = dist;
                lp.topMargin = topMarginDist;
            }
            getChildAt(i).setLayoutParams(lp);
        }
    }

    /**
     * Converts the touch into each point's local coordinates and returns the first point that
     * contains it, or null when the finger is between points.
     */
    private LockPointView getChildByPos(int ex, int ey) {
        for (LockPointView pointView : lockPointViews) {
            int left = pointView.getLeft();
            int top = pointView.getTop();

            Point tmpPt = new Point(ex - left, ey - top);
            if (pointView.contains(tmpPt)) {
                return pointView;
            }
        }
        return null;
    }

    /**
     * Leaves rightGesture and firstRightGesture untouched, so the set, confirm and verify progress
     * survives each new touch.
     */
    private void reset() {
        choseIds.clear();
        linePath.reset();

        positiveEnd = true;

        for (LockPointView pointView : lockPointViews) {
            pointView.setCurrentStatus(LockPointView.Status.NO_FINGER);
            pointView.setTriangleRotateAngle(0);
        }
    }

    /**
     * Returns the id of the next grid point lying between the last id in idList and viewId, or -1
     * when there is none. For example, in 3x3, 1 to 3 gives 2, 1 to 9 gives 5, and 1 to 6 gives
     * -1.
     */
    private int checkChoose(int viewId, List<Integer> idList) {
        if (idList == null || idList.size() < 0x01) {
            return -1;
        }
        int tmpId = idList.get(idList.size() - 0x01);
        int xPrev = (tmpId - 0x01) % count;
        int yPrev = (tmpId - 0x01) / count;

        int xCur = (viewId - 0x01) % count;
        int yCur = (viewId - 0x01) / count;

        int cmpX = compare(xPrev, xCur);
        int cmpY = compare(yPrev, yCur);

        int distX = (xCur - xPrev) * cmpX;
        int distY = (yCur - yPrev) * cmpY;

        // On a straight row or column, distMin is 0, which is why that case is handled before
        // distMin is ever used as a divisor.
        int distMin = Math.min(distX, distY);
        // 与上一个点相邻时中间没有可经过的点
        if (distX == 0x01 || distY == 0x01) {
            return -1;
        }
        // On a straight line, the answer is the one-step neighbour toward viewId; the caller's
        // loop repeats until the remaining step is adjacent.
        if (cmpX == 0x00 || cmpY == 0x00) {
            int xNext = (xPrev + cmpX);
            int yNext = (yPrev + cmpY);

            int chosenId = xNext + yNext * count + 0x01;
            return chosenId;
        } else if (distMin > 0x01 &&
                (distX % distMin == 0x00 && distY % distMin == 0x00)) {
            // Steps by the reduced direction; in a 5x5 grid, (0,0) to (2,4) has distMin 2, giving
            // the point (1,2).
            int chosenX = xPrev + distX / distMin * cmpX;
            int chosenY = yPrev + distY / distMin * cmpY;

            int chosenId = chosenX + chosenY * count + 0x01;
            return chosenId;
        }

        return -1;
    }

    /**
     * Returns -1 for an empty selection, otherwise the result code that onTouchEvent maps to
     * success or failure colouring.
     */
    private int dealWithGesture() {
        if (choseIds.size() <= 0x00) {
            return -1;
        }

        // A too-short gesture changes no stored gesture, so the flow stays at its current stage.
        if (choseIds.size() < leastPointCount) {
            if (listener != null) {
                listener.fewPoints(leastPointCount);
            }
            return 0x00;
        }

        List<Integer> currentGesture = new ArrayList<>();
        for (Integer idChosen : choseIds) {
            currentGesture.add(idChosen - 0x01);
        }

        // Once a right gesture exists, every gesture is checked against it and setup is skipped.
        if (rightGesture != null && rightGesture.size() > 0x00) {
            if (verifyGesture(rightGesture, currentGesture)) {
                if (listener != null) {
                    listener.verifyGesture(true);
                }
                return 0x04;
            }

            if (listener != null) {
                listener.verifyGesture(false);
            }
            return 0x05;
        }

        // A match promotes the entry into rightGesture; a mismatch keeps firstRightGesture, so the
        // next gesture is another confirmation attempt.
        if (firstRightGesture != null && firstRightGesture.size() > 0x00) {
            if (verifyGesture(firstRightGesture, currentGesture)) {
                if (rightGesture == null) {
                    rightGesture = new ArrayList<>();
                } else {
                    rightGesture.clear();
                }
                rightGesture.addAll(currentGesture);

                if (listener != null) {
                    listener.secondSetGesture(currentGesture, true);
                }
                return 0x02;
            }

            if (listener != null) {
                listener.secondSetGesture(currentGesture, false);
            }
            return 0x03;
        }

        // With nothing stored, this gesture becomes the first entry and awaits confirmation.
        firstRightGesture = new ArrayList<>();
        firstRightGesture.addAll(currentGesture);
        if (listener != null) {
            listener.firstSetGesture(firstRightGesture);
        }

        return 0x01;
    }

    /**
     * True only when both lists are non-empty, of equal length and equal at every position.
     */
    private boolean verifyGesture(List<Integer> gestureLeft, List<Integer> gestureRight) {
        if (gestureLeft == null ||
                gestureLeft.size() <= 0x00 ||
                gestureRight == null ||
                gestureRight.size() <= 0x00) {
            return false;
        }

        if (gestureLeft.size() != gestureRight.size()) {
            return false;
        }

        for (int i = 0; i < gestureLeft.size(); i++) {
            // Unboxing into int makes the comparison by value rather than by Integer identity.
            int valueLeft = gestureLeft.get(i);
            int valueRight = gestureRight.get(i);

            if (valueLeft != valueRight) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the sign of next minus prev, which is the step direction along one axis.
     */
    private int compare(int prev, int next) {
        if (next > prev) {
            return 1;
        } else if (next < prev) {
            return -1;
        } else {
            return 0;
        }
    }

    private static final String TAG = "GestureLockView";

    private Context context;

    //总共有多少列
    private int count;
    //xml属性
    private boolean hideGesture;
    /**
     * Gap in pixels between adjacent points, applied as left and top margins.
     */
    private float pointInterval;
    //布局的宽高
    private int width;
    private int height;
    //锁的点的view
    private LockPointView[] lockPointViews;
    //记录选中的GestureLock
    private List<Integer> choseIds;

    //手指当前划到的点
    private Point startPt;
    /**
     * The finger position the trailing line is drawn to; a zero coordinate suppresses that line.
     */
    private Point endPt;
    //绘制GestureLock点间的直线的画笔
    private Paint linePaint;
    /**
     * Runs through the centres of the chosen points in selection order.
     */
    private Path linePath;

    //颜色
    private int positiveColor;
    private int negativeColor;
    private int strokeWidth;
    /**
     * Outcome of the last gesture; onDraw uses it to choose the positive or negative line colour.
     */
    private boolean positiveEnd;

    //其它
    private GestureLockListener listener;
    /**
     * Minimum number of chosen points, kept within 0 to count squared.
     */
    private int leastPointCount;

    //记录输入和密码
    private List<Integer> rightGesture;
    /**
     * The first entry awaiting confirmation; while it is null or empty, the next gesture starts
     * setup.
     */
    private List<Integer> firstRightGesture;

    /**
     * Gives empty bodies for the set and length callbacks only, so subclasses must still implement
     * verifyGesture.
     */
    public abstract static class SimpleGestureLockListener implements GestureLockListener {
        @Override
        public void firstSetGesture(List<Integer> gesture) {

        }

        @Override
        public void secondSetGesture(List<Integer> gesture, boolean equal) {

        }

        @Override
        public void fewPoints(int leastCount) {

        }
    }
}
