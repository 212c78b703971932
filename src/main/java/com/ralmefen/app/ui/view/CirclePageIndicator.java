/*
 * Draws a row of page dots for a ViewPager and keeps the filled dot in step with the pager.
 * setViewPager registers this view as a page-change listener, so onPageSelected updates
 * mCurrentPage and redraws. setCurrentItem moves the pager and the dot together, and needs
 * setViewPager to have been called first. All three pager callbacks are forwarded to the optional
 * listener from setOnPageChangeListener, so a caller can watch the pager through the indicator.
 */
package com.ralmefen.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the bound ViewPager, the current one filled. The page count is read from the
 * adapter at every draw, so pages added later show up at the next redraw.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * A length of 4 density-independent pixels. The stroke width, the dot spacing and the measured
     * height are all derived from it.
     */
    private final float radius;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;

    private ViewPager.OnPageChangeListener mListener;

    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: at density 2.0 the radius is 8 px, the stroke 8/3 ≈ 2.67 px, and dot centres
        // are 24 px apart.
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF757575);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(0xFF757575);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three radii tall, which is the dot diameter plus one radius of margin (24 px at density
        // 2), plus vertical padding. An exact or smaller spec from the parent overrides this
        // through resolveSize.
        int height = (int) (2 * radius + radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;
        int count = mViewPager.getAdapter().getCount();
        float step = 3 * radius;
        // Centres the row. Example: 3 pages, radius 8 and a 300 px wide view give a step of 24, a
        // first x of (300 - 48) / 2 = 126, and dots at 126, 150 and 174.
        float x = (getWidth() - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++, x += step)
            canvas.drawCircle(x, y, radius, i == mCurrentPage ? fillPaint : strokePaint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Added, not set, so the listeners the callers add to the pager keep working.
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // Read from the pager so the right dot is filled even if the pager was moved before
        // binding.
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // Set directly so the dot follows right away, without relying on the pager's
        // onPageSelected callback.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // A redraw is enough because onDraw reads the adapter count on every pass.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }
}
