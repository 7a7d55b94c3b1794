/*
 * Draws a centred row of dots, one per page of the attached pager's adapter, with the current
 * page's dot opaque and the others faint. attach hooks a page-change listener to the pager and a
 * data-set observer to its adapter. Both only invalidate, so each redraw reads the page count and
 * current item afresh. The adapter is read once, at attach time.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the attached pager, the current one drawn opaque.
 */
public class ViewPagerIndicator extends View
{
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private int mColor = Color.WHITE;

    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            invalidate();
        }
    };

    private final ViewPager.OnPageChangeListener mListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(final int position)
        {
            invalidate();
        }
    };

    public ViewPagerIndicator(final Context context)
    {
        super(context);
    }

    public ViewPagerIndicator(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void attach(final ViewPager pager)
    {
        // Unhooks the previous pager and adapter so that reattaching leaves no old listener
        // invalidating this view.
        if(mPager != null)
            mPager.removeOnPageChangeListener(mListener);
        if(mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mPager = pager;
        mAdapter = pager.getAdapter();
        pager.addOnPageChangeListener(mListener);
        if(mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        invalidate();
    }

    public void setColor(final int color)
    {
        mColor = color;
        invalidate();
    }

    public int getCount()
    {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        final int count = getCount();
        if(count == 0)
            return;
        // Dots have a diameter of half the view's height, and their centres sit three radii apart.
        // For example, a height of 40 gives radius 10 and step 30, so three dots on a 200-wide
        // view are centred at (200 - 60) / 2 = 70, then 100 and 130.
        final float radius = getHeight() / 4f;
        final float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2f;
        final float y = getHeight() / 2f;
        // A nonzero count means attach has run, so mPager is set here.
        final int current = mPager.getCurrentItem();
        for(int i = 0; i < count; i++)
        {
            mPaint.setColor(mColor);
            mPaint.setAlpha(i == current ? 255 : 96);
            canvas.drawCircle(x, y, radius, mPaint);
            x += step;
        }
    }
}
