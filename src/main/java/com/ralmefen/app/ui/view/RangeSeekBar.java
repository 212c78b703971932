/*
 * A horizontal bar with two draggable thumbs that select a whole-number range, each thumb labelled
 * with its value above it. toX and toValue map between values and pixels along the track, which is
 * inset by a thumb radius at each end. onDraw places the thumbs with toX. onTouchEvent turns touch
 * positions into values with toValue and passes them to the setters. Each setter clamps its value
 * between its fixed bound and the other thumb, which keeps absoluteMin <= selectedMin <=
 * selectedMax <= absoluteMax.
 */
package com.ralmefen.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralmefen.app.R;

/**
 * Two thumbs choosing a range of whole numbers. The bounds come from the layout's absoluteMin and
 * absoluteMax attributes; the selection starts as the whole range.
 */
public class RangeSeekBar extends View {

    /**
     * Fixed at construction. The defaults 0 and 100 apply when the layout leaves out the
     * attributes.
     */
    private final int absoluteMin;

    private final int absoluteMax;

    private int selectedMin;

    private int selectedMax;

    /**
     * The thumb being dragged: true the min one, false the max one.
     */
    private boolean pressedMin;

    private final float thumbRadius;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        absoluteMin = a.getInt(R.styleable.RangeSeekBar_absoluteMin, 0);
        absoluteMax = a.getInt(R.styleable.RangeSeekBar_absoluteMax, 100);
        a.recycle();
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(3 * density);
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public void setSelectedMinValue(Integer value) {
        // Example: with bounds 0..100 and selectedMax 60, asking for 75 gives 60 and asking for -5
        // gives 0. The min thumb can reach the max thumb but not pass it.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(Integer value) {
        // Mirrors the min setter: the max thumb stops at selectedMin below and at absoluteMax
        // above.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    /**
     * Insetting by a thumb radius keeps a thumb at either end drawn fully inside the padding.
     */
    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(int value) {
        // Example: with left 20, right 220 and bounds 0..100, value 25 maps to 20 + 25 * 200 / 100
        // = 70.
        return left() + (value - absoluteMin) * (right() - left()) / (absoluteMax - absoluteMin);
    }

    private int toValue(float x) {
        // Inverse of toX, rounded and not clamped. Example: x = 71 gives 0 + round(51 * 100 / 200)
        // = round(25.5) = 26. A touch left of the track gives a value below absoluteMin, which the
        // setters then clamp.
        return absoluteMin + Math.round((x - left()) * (absoluteMax - absoluteMin) / (right() - left()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room for one and a half text lines and three thumb radii. Example: 14sp text at
        // scaledDensity 2 with a 20 px radius gives 42 + 60 = 102 px before padding.
        int height = (int) (paint.getTextSize() * 1.5f + 3 * thumbRadius) + getPaddingTop()
                + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textY = getPaddingTop() + paint.getTextSize();
        // Puts half a text line plus half a thumb radius between the label baseline and the top of
        // the thumb circle.
        float y = textY + paint.getTextSize() * 0.5f + 1.5f * thumbRadius;
        float minX = toX(selectedMin), maxX = toX(selectedMax);
        // One Paint does all the drawing, so its colour is reset before the full track, before the
        // selected span with its thumbs, and before the labels.
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(0xFF1565C0);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
        paint.setColor(0xFF424242);
        canvas.drawText(String.valueOf(selectedMin), minX, textY, paint);
        canvas.drawText(String.valueOf(selectedMax), maxX, textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar leaves the touch unconsumed, so its parents can handle it.
        if (!isEnabled())
            return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pager and scroll view around the filter must not take the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The comparison is strict, so equal distances pick the max thumb.
                pressedMin = Math.abs(x - toX(selectedMin)) < Math.abs(x - toX(selectedMax));
                // fall through: a tap moves the nearest thumb there
            case MotionEvent.ACTION_MOVE:
                int value = toValue(x);
                // Thumbs on one spot: the drag's direction picks which one moves.
                if (pressedMin && value > selectedMax)
                    pressedMin = false;
                else if (!pressedMin && value < selectedMin)
                    pressedMin = true;
                // Example: with a 30..30 selection and pressedMin false, a drag to 20 switches to
                // the min thumb, so selectedMin becomes 20 while selectedMax stays 30.
                if (pressedMin)
                    setSelectedMinValue(value);
                else
                    setSelectedMaxValue(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives touch interception back to the parents once the gesture ends, including
                // when a parent cancels it.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as a second pointer, are consumed without any effect.
        return true;
    }
}
