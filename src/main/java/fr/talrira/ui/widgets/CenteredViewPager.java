/*
 * A pager that shows a narrower centred page with its neighbours peeking in. The adapter is
 * wrapped so the pager always sees full-width pages, while the delegate's page-0 width is kept. A
 * one-shot pre-draw listener turns that width into equal side padding with clipToPadding off. The
 * wrapper records the views it creates by position, so setPrimaryItem can make the current page
 * opaque and the others half transparent, and onPageScrolled cross-fades them while dragging.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class CenteredViewPager extends ViewPagerCopy {
    /**
     * The object last passed with setCurrentItem; when the delegate's data changes, its position
     * from the delegate is handed to dataSetChanged.
     */
    private Object mSelection = null;

    public CenteredViewPager(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPreDrawListener();
    }

    public CenteredViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPreDrawListener();
    }

    public void setCurrentItem(int item, Object selection) {
        super.setCurrentItem(item);
        mSelection = selection;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Every adapter is wrapped, which the WrapperAdapter casts elsewhere rely on; callers
        // reach the original through Wrapped.getDelegate.
        super.setAdapter(new WrapperAdapter(adapter));
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        final WrapperAdapter adapter = (WrapperAdapter) getAdapter();
        if (adapter != null) {
            // Offsets positions into mViews by one when mAddItems is set.
            final int shift = adapter.mAddItems ? 1 : 0;
            final View v = adapter.mViews.get(position + shift);
            final View w;
            float x;
            // Example: offset 0.6 gives x 0.3, so the current page fades to 0.7 and the next rises
            // to 0.8. At offset 0 they are 1.0 and 0.5, matching setPrimaryItem.
            if (positionOffset < 0) {
                w = adapter.mViews.get(position + shift - 1);
                x = -positionOffset;
            } else {
                w = adapter.mViews.get(position + shift + 1);
                x = positionOffset;
            }
            x /= 2;
            if (v != null) {
                v.setAlpha(1.0f - x);
            }
            if (w != null) {
                w.setAlpha(0.5f + x);
            }
        }
    }

    private void setPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so the padding is set only once; returning false skips that
                // frame so the next draw uses the new padding.
                getViewTreeObserver().removeOnPreDrawListener(this);
                WrapperAdapter adapter = (WrapperAdapter) getAdapter();
                if (adapter != null) {
                    int width = getMeasuredWidth();
                    float pageWidth = adapter.mPageWidth;
                    if (pageWidth != 1.0f) {
                        setClipToPadding(false);
                        // Example: width 1000 and page width 0.8 give 100 px on each side, leaving
                        // 800 for the page.
                        int padding = Math.round(width * (1.0f - pageWidth) / 2);
                        setPadding(padding, 0, padding, 0);
                    }
                }
                return false;
            }
        });
    }

    public interface Wrapped {
        PagerAdapter getDelegate();
    }

    private class WrapperAdapter extends PagerAdapter implements Wrapped {
        private final PagerAdapter mDelegate;
        private final float mPageWidth;
        private boolean mAddItems;
        private SparseArray<View> mViews = new SparseArray<View>();

        private WrapperAdapter(PagerAdapter delegate) {
            mDelegate = delegate;
            // Only page 0's width is read and applied to all pages; an empty delegate yields 1.0,
            // so no padding is added.
            mPageWidth = (mDelegate.getCount() == 0) ? 1.0f : mDelegate.getPageWidth(0);
            mDelegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    dataSetChanged(getItemPosition(mSelection));
                }
            });
        }

        @Override
        public PagerAdapter getDelegate() {
            return mDelegate;
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mDelegate.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View v = (View) mDelegate.instantiateItem(container, position);
            // Keyed by position for setPrimaryItem and onPageScrolled, and removed again in
            // destroyItem.
            mViews.put(position, v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mViews.remove(position);
            mDelegate.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Any child that is not the recorded primary view, including one missing from mViews,
            // gets 0.5.
            final View w = mViews.get(position);
            final int n = container.getChildCount();
            for (int i = 0; i < n; i++) {
                final View v = container.getChildAt(i);
                if (v != null) {
                    v.setAlpha((w == v) ? 1.0f : 0.5f);
                }
            }
            mDelegate.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mDelegate.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mDelegate.getPageTitle(position);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mDelegate.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mDelegate.finishUpdate(container);
        }

        @Override
        public float getPageWidth(int position) {
            // Always full width so the pager lays out whole pages; the narrowing comes only from
            // the padding.
            return 1.0f;
        }
    }
}
