package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The support ViewPager plus the hook CenteredViewPager calls when the adapter it wraps changes.
 */
public class ViewPagerCopy extends ViewPager {

    public ViewPagerCopy(Context context) {
        super(context);
    }

    public ViewPagerCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-populates the pages from the adapter, then moves to newCurrentItem when it is a page
     * (POSITION_UNCHANGED and POSITION_NONE are negative and keep the current page).
     */
    protected void dataSetChanged(int newCurrentItem) {
        final PagerAdapter adapter = getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        if (newCurrentItem >= 0 && newCurrentItem < adapter.getCount() && newCurrentItem != getCurrentItem()) {
            setCurrentItem(newCurrentItem, false);
        }
    }
}
