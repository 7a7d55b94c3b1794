/*
 * A scrollable, adapter-backed ViewGroup that shows items either as single-column rows or as a
 * grid of cells, with optional full-width header rows, top and bottom bars, an overscroll glow and
 * a scrollbar handle. Four methods handle geometry: computeTopLeft, computePosition,
 * computeRowHeight and computeTotalHeight turn adapter positions into content coordinates and
 * back. onLayout uses them with the scroll offset mScroll to find the visible positions, recycle
 * children by view type and place the rest. Touch, mouse-wheel and fling input all end in
 * updatePosition, which clamps the scroll, keeps any excess as overscroll and requests a new
 * layout. Checked items and keyboard focus are stored by position together with the item id, and
 * datasetChanged remaps them by id whenever the adapter reports a change.
 */
package com.uncopt.android.widget.listadapterview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract so that subclasses decide grid mode, mixed layout, full-width positions, bars and which
 * positions may be checked. Each item child carries its item id as its tag, and check and focus
 * updates find a position's on-screen view through findViewWithTag.
 */
public abstract class ListAdapterView extends ViewGroup {
	/**
	 * Mutable x/y pair returned by computeTopLeft, in content coordinates: measured from the top
	 * of the content before scrolling and before padding.
	 */
	private static final class Int2 {
		public int x;
		public int y;

		public Int2(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Set only by the layout-resource constructor. In list mode it makes the positions from
	 * getFullWidthCellPositions use mRowHeaderHeight instead of mRowHeight.
	 */
	private boolean                         mComplexList          = false;
	/**
	 * Cached result of isGrid for the current adapter, refreshed in setAdapter and in
	 * datasetChanged.
	 */
	private boolean                         mGrid                 = false;
	/**
	 * Never null in practice: both full constructors install an empty adapter, so layout and focus
	 * code can call it before setAdapter.
	 */
	private ListAdapter                     mAdapter;
	private final List<AdapterChangeListener> mListeners            = new LinkedList<AdapterChangeListener>();
	/**
	 * Recycled item views keyed by adapter view type. onLayout adds children that scroll out and
	 * hands them back as convertView to getView; datasetChanged destroys and empties every list.
	 */
	private final Map<Integer, List<View>>  mConverts             = new HashMap<Integer, List<View>>();
	/**
	 * Checked items, mapping adapter position to the item id at check time. A stored value of -1
	 * reads as unchecked in isItemChecked.
	 */
	private final SparseArrayLong              mSelections           = new SparseArrayLong();
	private OnItemClickListener             mOnItemClickListener  = null;
	private OnItemLongClickListener         mOnItemLongClickListener  = null;
	private OnCheckedStatesListener         mOnCheckedStatesListener  = null;
	/**
	 * True between gainFocus and loseFocus. While it is false, onLayout never marks a child as
	 * selected.
	 */
	private boolean                         mFocusActive          = false;
	/**
	 * -1 when nothing has focus. The matching id is kept so datasetChanged can find the focused
	 * item again after positions shift.
	 */
	private int                             mFocusIndex           = -1;
	private long                            mFocusItemId          = -1;
	/**
	 * Content offset in pixels, kept within 0..maxScroll by updatePosition; any drag beyond either
	 * end goes into mOverscroll instead.
	 */
	private int                             mScroll               = 0;
	/**
	 * Last touch y, used to compute drag deltas; NaN outside a gesture.
	 */
	private float                           mPrevY                = Float.NaN;
	/**
	 * Becomes true once a move passes both the tap timeout and the touch slop; only then do moves
	 * scroll the list and the later up or cancel fling it.
	 */
	private boolean                         mTracking             = false;
	private boolean                         mFlinging              = false;
	/**
	 * Checked on up or cancel to skip the fling. Every write in the shown code sets it to false.
	 */
	private boolean                         mDatasetChanged       = false;
	/**
	 * Adapter position of item child 0. onLayout compares it with the new top position to decide
	 * which children to recycle at each end.
	 */
	private int                             mStart                = 0;
	/**
	 * Signed pull past the ends: negative above the top, positive below the bottom, limited in
	 * size to mMaxOverscroll.
	 */
	private int                             mOverscroll           = 0;
	/**
	 * One third of the view height, set in onLayout. It is zero before the first layout, so
	 * updatePosition allows no overscroll until then.
	 */
	private int                             mMaxOverscroll        = 0;
	/**
	 * Extra space above the first item, below the bottom, counted in total height and in every
	 * position offset.
	 */
	protected int                           mTopMargin            = 0;
	protected int                           mBottomMargin         = 0;
	/**
	 * Height of a plain list row; mRowHeaderHeight is used for full-width positions and as the
	 * mouse-wheel step.
	 */
	private final int                       mRowHeight;
	private final int                       mRowHeaderHeight;
	protected final View                           mTopBar;
	/**
	 * Gap between the top bar and the first item, read from the inflated bar's bottom margin.
	 */
	private final int                       mTopBarMargin;
	private final int                       mTopBarHeight;
	protected final View                           mBottomBar;
	private final int                       mBottomBarMargin;
	private final int                       mBottomBarHeight;
	private final int                       mCellHeight;
	/**
	 * Minimum grid cell width. The column count is the content width divided by it, never less
	 * than 1.
	 */
	private final int                       mCellMinWidth;
	/**
	 * Converts the fixed dp sizes used here (the 300dp default size, the 12dp handle width and the
	 * 16dp minimum handle height) to pixels.
	 */
	private final float                     mDensity;
	/**
	 * Decoration views that onLayout adds back only when they are needed; destroy() never touches
	 * them.
	 */
	private final ImageView                 mGlowTop;
	private final ImageView                 mGlowBottom;
	private final ImageView                 mScrollBar;
	/**
	 * Touch constants from ViewConfiguration; mMaxVelocity caps fling speed, and mTouchSlop with
	 * mTapTimeout decide when a drag starts tracking.
	 */
	private final float                     mMinVelocity;
	private final float                     mMaxVelocity;
	private final float                     mTouchSlop;
	private final long                      mTapTimeout;
	/**
	 * Registered on whichever adapter is current, and forwards change and invalidate notifications
	 * to this view.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			datasetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			datasetInvalidated();
		}
	};
	/**
	 * Obtained once for each view and reused across gestures through clear().
	 */
	private final VelocityTracker           mVelocityTracker;
	/**
	 * Drives fling, spring-back and wheel animations. Posted runnables feed its current y to
	 * updatePosition.
	 */
	private final Scroller                  mScroller;

	/**
	 * Inflates the given layouts only to read their sizes. A fixed height is taken as is;
	 * WRAP_CONTENT is measured against the screen width (exactly) and height (at most);
	 * FILL_PARENT or missing layout params leave the size at 0, so a default dimension applies. A
	 * layout id of 0 means none.
	 */
	public ListAdapterView(Context context, int rowLayout, int cellLayout, int topBarLayout, int bottomBarLayout, boolean complexList, int rowHeaderHeight, int topMargin, int bottomMargin) {
		super(context);
		mComplexList = complexList;
		Resources res = getResources();

		int rowHeight = 0;

		// The row view is measured and then discarded; only its height is kept.
		if (rowLayout != 0) {
			View view = LayoutInflater.from(context).inflate(rowLayout, this, false);

			if (view != null) {
				LayoutParams lp = view.getLayoutParams();

				if (lp != null && lp.height != LayoutParams.FILL_PARENT) {
					if (lp.height != LayoutParams.WRAP_CONTENT) {
						rowHeight = lp.height;
					} else {
						DisplayMetrics dm = res.getDisplayMetrics();
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						int widthMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
						int heightMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
						view.measure(widthMs, heightMs);
						rowHeight = view.getMeasuredHeight();
					}
				}
			}
		}

		this.mTopMargin = topMargin;
		this.mBottomMargin = bottomMargin;
		mRowHeight = (rowHeight != 0)? rowHeight : res.getDimensionPixelSize(R.dimen.default_row_height);
		// A zero rowHeaderHeight makes header rows as tall as normal rows, whether that height was
		// measured or defaulted.
		mRowHeaderHeight = rowHeaderHeight != 0? rowHeaderHeight : (rowHeight != 0? rowHeight : mRowHeight);

		int topBarHeight = 0;

		if (topBarLayout != 0) {
			View view = LayoutInflater.from(context).inflate(topBarLayout, this, false);

			if (view != null) {
				LayoutParams lp = view.getLayoutParams();

				if (lp != null && lp.height != LayoutParams.FILL_PARENT) {
					if (lp.height != LayoutParams.WRAP_CONTENT) {
						topBarHeight = lp.height;
					} else {
						DisplayMetrics dm = res.getDisplayMetrics();
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						int widthMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
						int heightMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
						view.measure(widthMs, heightMs);
						topBarHeight = view.getMeasuredHeight();
					}
				}

				// The inflated bar view itself becomes the bar child. A margin is read only when
				// its params are MarginLayoutParams, which generateLayoutParams supplies because
				// the view was inflated with this view as root.
				this.mTopBar = view;
				this.mTopBarMargin = (lp instanceof MarginLayoutParams)? ((MarginLayoutParams)lp).bottomMargin : 0;
			} else {
				// An empty placeholder keeps mTopBar non-null; whether any bar is shown is decided
				// by hasTopBar.
				this.mTopBar = new View(context);
				this.mTopBarMargin = 0;
			}
		} else {
			this.mTopBar = new View(context);
			this.mTopBarMargin = 0;
		}

		// A bar height of 0 (no layout, FILL_PARENT or an unmeasurable view) falls back to the
		// default bar height, even when no bar layout was given.
		mTopBarHeight = topBarHeight != 0? topBarHeight : res.getDimensionPixelSize(R.dimen.default_bar_height);

		int bottomBarHeight = 0;

		if (bottomBarLayout != 0) {
			View view = LayoutInflater.from(context).inflate(bottomBarLayout, this, false);

			if (view != null) {
				LayoutParams lp = view.getLayoutParams();

				if (lp != null && lp.height != LayoutParams.FILL_PARENT) {
					if (lp.height != LayoutParams.WRAP_CONTENT) {
						bottomBarHeight = lp.height;
					} else {
						DisplayMetrics dm = res.getDisplayMetrics();
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						int widthMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
						int heightMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
						view.measure(widthMs, heightMs);
						bottomBarHeight = view.getMeasuredHeight();
					}
				}

				this.mBottomBar = view;
				this.mBottomBarMargin = (lp instanceof MarginLayoutParams)? ((MarginLayoutParams)lp).topMargin : 0;
			} else {
				this.mBottomBar = new View(context);
				this.mBottomBarMargin = 0;
			}
		} else {
			this.mBottomBar = new View(context);
			this.mBottomBarMargin = 0;
		}

		mBottomBarHeight = bottomBarHeight != 0? bottomBarHeight : res.getDimensionPixelSize(R.dimen.default_bar_height);

		int cellHeight = 0;
		int cellMinWidth = 0;

		// The cell is measured AT_MOST the screen width, so a WRAP_CONTENT cell reports its
		// natural size, which later becomes the minimum column width.
		if (cellLayout != 0) {
			View view = LayoutInflater.from(context).inflate(cellLayout, this, false);

			if (view != null) {
				LayoutParams lp = view.getLayoutParams();

				if (lp != null) {
					if (lp.height != LayoutParams.FILL_PARENT) {
						if (lp.height != LayoutParams.WRAP_CONTENT) {
							cellHeight = lp.height;
						} else {
							DisplayMetrics dm = res.getDisplayMetrics();
							int width = dm.widthPixels;
							int height = dm.heightPixels;
							int widthMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
							int heightMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
							view.measure(widthMs, heightMs);
							cellHeight = view.getMeasuredHeight();
						}
					}

					// Both FILL_PARENT and WRAP_CONTENT widths are measured, bounded in height by
					// the cell height or, failing that, the default cell height.
					if (lp.width != LayoutParams.FILL_PARENT && lp.width != LayoutParams.WRAP_CONTENT) {
						cellMinWidth = lp.width;
					} else {
						int width = res.getDisplayMetrics().widthPixels;
						int height = cellHeight != 0? cellHeight : res.getDimensionPixelSize(R.dimen.default_cell_height);
						int widthMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
						int heightMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
						view.measure(widthMs, heightMs);
						cellMinWidth = view.getMeasuredWidth();
					}
				}
			}
		}
		this.mCellHeight = cellHeight != 0? cellHeight : res.getDimensionPixelSize(R.dimen.default_cell_height);
		// Without a measurable width, cells are treated as square: the minimum width equals the
		// cell height.
		this.mCellMinWidth = cellMinWidth != 0? cellMinWidth : this.mCellHeight;

		mDensity = res.getDisplayMetrics().density;
		mGlowTop = new ImageView(context);
		mGlowTop.setScaleType(ImageView.ScaleType.FIT_XY);
		mGlowTop.setImageResource(R.drawable.default_glow_top);
		mGlowBottom = new ImageView(context);
		mGlowBottom.setScaleType(ImageView.ScaleType.FIT_XY);
		mGlowBottom.setImageResource(R.drawable.default_glow_bottom);
		mScrollBar = new ImageView(context);
		mScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
		mScrollBar.setImageResource(R.drawable.default_scrollbar_handle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mMinVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxVelocity = vc.getScaledMaximumFlingVelocity();
		mTouchSlop = vc.getScaledTouchSlop();
		mTapTimeout = ViewConfiguration.getTapTimeout();
		mVelocityTracker = VelocityTracker.obtain();
		mScroller = new Scroller(context);
		// An empty placeholder adapter. setAdapter unregisters the observer from the current
		// adapter, so the observer is registered here.
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public boolean isEmpty() {
				return true;
			}
		};
		mAdapter.registerDataSetObserver(mObserver);
		setClipToPadding(true);
		setupMouseScroll();
	}

	/**
	 * Attribute-based setup: sizes come from styled attributes with resource defaults. Both bars
	 * are plain views whose backgrounds are resource attributes, they share bar_height, and no
	 * margins or header rows apply.
	 */
	public ListAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources res = getResources();
		mDensity = res.getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListAdapterView);
		mComplexList = false;
		mRowHeight = a.getDimensionPixelSize(R.styleable.ListAdapterView_row_height, res.getDimensionPixelSize(R.dimen.default_row_height));
		mCellHeight = a.getDimensionPixelSize(R.styleable.ListAdapterView_cell_height, res.getDimensionPixelSize(R.dimen.default_cell_height));
		mCellMinWidth = a.getDimensionPixelSize(R.styleable.ListAdapterView_cell_min_width, mCellHeight);
		mBottomBarHeight = a.getDimensionPixelSize(R.styleable.ListAdapterView_bar_height, res.getDimensionPixelSize(R.dimen.default_bar_height));
		// The top bar has no attribute of its own for height, so it takes the bottom bar's height.
		mTopBarHeight = mBottomBarHeight;
		mTopBarMargin = 0;
		mBottomBarMargin = 0;
		mRowHeaderHeight = mRowHeight;
		mTopMargin = 0;
		mBottomMargin = 0;
		mGlowTop = new ImageView(context);
		mGlowTop.setScaleType(ImageView.ScaleType.FIT_XY);
		mGlowTop.setImageResource(a.getResourceId(R.styleable.ListAdapterView_glow_top, R.drawable.default_glow_top));
		mGlowBottom = new ImageView(context);
		mGlowBottom.setScaleType(ImageView.ScaleType.FIT_XY);
		mGlowBottom.setImageResource(a.getResourceId(R.styleable.ListAdapterView_glow_bottom, R.drawable.default_glow_bottom));
		mScrollBar = new ImageView(context);
		mScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
		mScrollBar.setImageResource(a.getResourceId(R.styleable.ListAdapterView_scrollbar_handle, R.drawable.default_scrollbar_handle));
		mTopBar = new View(context);
		// A missing attribute yields 0, which leaves the bar without a background.
		mTopBar.setBackgroundResource(a.getResourceId(R.styleable.ListAdapterView_top_bar, 0));
		mBottomBar = new View(context);
		mBottomBar.setBackgroundResource(a.getResourceId(R.styleable.ListAdapterView_bottom_bar, 0));
		ViewConfiguration vc = ViewConfiguration.get(context);
		mMinVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxVelocity = vc.getScaledMaximumFlingVelocity();
		mTouchSlop = vc.getScaledTouchSlop();
		mTapTimeout = ViewConfiguration.getTapTimeout();
		mVelocityTracker = VelocityTracker.obtain();
		mScroller = new Scroller(context);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public boolean isEmpty() {
				return true;
			}
		};
		mAdapter.registerDataSetObserver(mObserver);
		setClipToPadding(true);
		setupMouseScroll();
	}

	public ListAdapterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Delegates with every layout id at 0, so all sizes come from default dimensions.
	 */
	public ListAdapterView(Context context) {
		this(context, 0, 0, 0, 0);
	}

	public ListAdapterView(Context context, int rowLayout, int cellLayout, int topBarLayout, int bottomBarLayout) {
		this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, false, 0, 0, 0);
	}

	public ListAdapterView(Context context, int rowLayout, int cellLayout, int topBarLayout, int bottomBarLayout, int topMargin, int bottomMargin) {
		this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, false, 0, topMargin, bottomMargin);
	}

	public ListAdapterView(Context context, int rowLayout, int cellLayout, int topBarLayout, int bottomBarLayout, boolean complexList, int rowHeaderHeight) {
		this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, complexList, rowHeaderHeight, 0, 0);
	}

	/**
	 * The listener is read at click time by the handlers that onLayout installs on each child, so
	 * changing it takes effect without a relayout.
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.mOnItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * On API levels above 11, vertical wheel events scroll by one header height per wheel unit. A
	 * positive AXIS_VSCROLL gives a negative amount, which moves toward the top; for example, 1.0
	 * with a 48 px header calls scroll(-48).
	 */
	private void setupMouseScroll() {
		if (Build.VERSION.SDK_INT > 11) {
			setOnGenericMotionListener(new OnGenericMotionListener() {
				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					if (event.getAction() == android.view.MotionEvent.ACTION_SCROLL) {
						float average = event.getAxisValue(android.view.MotionEvent.AXIS_VSCROLL);
						float amount = -average * mRowHeaderHeight;
						scroll(amount);

						return true;
					} 
						return false;
				}
			});
		}
	}

	/**
	 * In grid mode, true when getFullWidthCellPositions should be asked for cells that span the
	 * width at header height.
	 */
	protected abstract boolean isMixed(ListAdapter adapter);

	/**
	 * Gates every change of check state; the check methods skip positions for which this returns
	 * false.
	 */
	protected abstract boolean canCheck(int position);

	/**
	 * Re-read whenever the adapter is set or reports a change.
	 */
	protected abstract boolean isGrid(ListAdapter adapter);

	/**
	 * Called many times per layout. The returned list is sorted in place with Collections.sort, so
	 * it must be mutable; its entries are adapter positions.
	 */
	protected abstract List<Integer> getFullWidthCellPositions(ListAdapter adapter);

	/**
	 * Queried in every geometry computation. When true, the bar height plus its margin is added
	 * above the first item.
	 */
	protected abstract boolean hasTopBar(ListAdapter adapter);

	protected abstract boolean hasBottomBar(ListAdapter adapter);

	/**
	 * When overridden to return true, an end that has a bar shows no overscroll glow.
	 */
	protected boolean disableOverscrollGlowWhenHasBar() {
		return false;
	}

	protected int getFocus() {
		return mFocusIndex;
	}

	protected int getScroll() {
		return mScroll;
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Clears checks first, since positions from the old adapter mean nothing for the new one. It
	 * then moves the observer and runs datasetChanged to reset scroll state and rebuild the
	 * children. The adapter must not be null, because the observer is registered on it.
	 */
	public void setAdapter(ListAdapter adapter) {
		mSelections.clear();
		mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mGrid = isGrid(adapter);
		mAdapter.registerDataSetObserver(mObserver);
		datasetChanged();
	}

	/**
	 * Lazy-loading hooks, all empty by default. Pause runs at the start of onLayout and resume at
	 * its end; stop runs when a drag starts, and restart when a gesture, fling or wheel animation
	 * ends.
	 */
	protected void startLazyLoading() {
	}

	protected void resumeLazyLoading() {
	}

	protected void pauseLazyLoading() {
	}

	protected void stopLazyLoading() {
	}

	protected void restartLazyLoading() {
	}

	/**
	 * The boolean result is not used by the click handlers that onLayout installs.
	 */
	public interface OnItemClickListener
	{
		boolean onItemClick(ListAdapterView parent, View view, int position, long id);
	}

	/**
	 * The result is returned from the child's onLongClick, so true consumes the long press.
	 */
	public interface OnItemLongClickListener
	{
		boolean onItemLongClick(ListAdapterView parent, View view, int position, long id);
	}

	/**
	 * Called after check-state changes. The single-position setItemChecked calls it only when that
	 * item's view is on screen and Checkable.
	 */
	public static interface OnCheckedStatesListener {
		public void onCheckedStatesChanged(ListAdapterView parent);
	}

	/**
	 * Listeners are told in datasetChanged, after all children are torn down and before focus is
	 * restored and layout is requested.
	 */
	public void addAdapterChangeListener(AdapterChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeAdapterChangeListener(AdapterChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Ignored when canCheck refuses the position. The id stored is the adapter's current id, and
	 * the on-screen view is found by that id through its tag, so an off-screen item updates only
	 * mSelections.
	 */
	public void setItemChecked(int position, boolean value) {
		if (!canCheck(position)) {
			return;
		}

		long id = mAdapter.getItemId(position);

		if (value) {
			mSelections.put(position, id);
		} else {
			mSelections.remove(position);
		}

		View view = findViewWithTag(id);

		if (view instanceof Checkable) {
			((Checkable) view).setChecked(value);

			if (mOnCheckedStatesListener != null) {
				mOnCheckedStatesListener.onCheckedStatesChanged(this);
			}
		}
	}

	/**
	 * Works like the single-position form but notifies the listener once at the end, even when no
	 * position could be checked.
	 */
	public void setItemChecked(Collection<Integer> positions, boolean value) {
		for (int position : positions) {
			if (!canCheck(position)) {
				continue;
			}

			long id = mAdapter.getItemId(position);

			if (value) {
				mSelections.put(position, id);
			} else {
				mSelections.remove(position);
			}

			View view = findViewWithTag(id);

			if (view instanceof Checkable) {
				((Checkable) view).setChecked(value);
			}
		}

		if (mOnCheckedStatesListener != null) {
			mOnCheckedStatesListener.onCheckedStatesChanged(this);
		}
	}

	/**
	 * Visits every adapter position, so the cost grows with the item count. Each toggle reads the
	 * current state through isItemChecked before writing the opposite.
	 */
	public void invertItemsChecked() {
		int count = mAdapter.getCount();

		for (int i = 0; i < count; ++i) {
			if (!canCheck(i)) {
				continue;
			}

			long id = mAdapter.getItemId(i);
			boolean value = !isItemChecked(i);

			if (value) {
				mSelections.put(i, id);
			} else {
				mSelections.remove(i);
			}

			View view = findViewWithTag(id);

			if (view instanceof Checkable) {
				((Checkable) view).setChecked(value);
			}
		}

		if (mOnCheckedStatesListener != null) {
			mOnCheckedStatesListener.onCheckedStatesChanged(this);
		}
	}

	public void uncheckAllItems() {
		uncheckAllItems(true);
	}

	/**
	 * Clearing mSelections alone would leave visible Checkable views showing as checked, so each
	 * checkable position's view is also reset. Passing false lets callers skip the listener.
	 */
	protected void uncheckAllItems(boolean notify) {
		mSelections.clear();

		int count = mAdapter.getCount();

		for (int i = 0; i < count; ++i) {
			if (!canCheck(i)) {
				continue;
			}

			long id = mAdapter.getItemId(i);
			View view = findViewWithTag(id);

			if (view instanceof Checkable) {
				((Checkable) view).setChecked(false);
			}
		}

		if (notify && mOnCheckedStatesListener != null) {
			mOnCheckedStatesListener.onCheckedStatesChanged(this);
		}
	}

	public int getCheckedItemCount() {
		return mSelections.size();
	}

	/**
	 * -1 is the marker for a missing entry, so an item whose stored id is -1 reads as unchecked.
	 */
	public boolean isItemChecked(int position) {
		return mSelections.get(position, -1L) != -1L;
	}

	/**
	 * Positions are read out in mSelections' index order, matching the order of getCheckedItemIds.
	 */
	public int [] getCheckedItemPositions() {
		int n = mSelections.size();
		int [] positions = new int[n];

		for (int i = 0; i < n; ++i) {
			positions[i] = mSelections.keyAt(i);
		}

		return positions;
	}

	public long [] getCheckedItemIds() {
		int n = mSelections.size();
		long [] ids = new long[n];

		for (int i = 0; i < n; ++i) {
			ids[i] = mSelections.valueAt(i);
		}

		return ids;
	}

	/**
	 * Scans all children, decorations included, and returns the first selected one.
	 */
	protected View findSelected() {
		int n = getChildCount();

		for (int i = 0; i < n; i++) {
			View view = getChildAt(i);

			if (view == null) {
				continue;
			}

			if (view.isSelected()) {
				return view;
			}
		}

		return null;
	}

	/**
	 * Every event first asks the parent not to intercept, so the list keeps the whole gesture.
	 * ACTION_DOWN always reaches the children and is always consumed, because handleTouch returns
	 * true for it. Later events go to handleTouch first.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean eat = true;

		((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(true);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			boolean result = handleTouch(event);
			eat = super.dispatchTouchEvent(event) || result;
		} else {
			if (handleTouch(event)) {
				// The list took over the gesture, so the children get a cancel instead.
				MotionEvent motionEvent = MotionEvent.obtain(event);
				motionEvent.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(motionEvent);
				motionEvent.recycle();
				return true;
			} 
				eat = super.dispatchTouchEvent(event);
		}

		return eat;
	}

	public int getCurrentScrollAmount() {
		return mScroll;
	}

	/**
	 * The position at the top-left of the viewport, which may be partly scrolled out.
	 */
	public int getCurrentTopPosition() {
		return computePosition(0, mScroll);
	}

	/**
	 * Goes through updatePosition, so values past either end become overscroll of up to
	 * mMaxOverscroll rather than being stored as given.
	 */
	public void setScrollAmount(int y) {
		updatePosition(y);
	}

	/**
	 * Scrolls so the position's top edge, including any top bar and margin offset, reaches the
	 * viewport top, subject to updatePosition's clamping.
	 */
	public void setTopPosition(int position) {
		int y = computeTopLeft(position).y;
		updatePosition(y);
	}

	/**
	 * Picks the first enabled position only when nothing had focus; an existing focus index is
	 * kept. The view is not scrolled to the new focus here.
	 */
	protected void gainFocus() {
		mFocusActive = true;

		int count = mAdapter.getCount();

		if (mFocusIndex == -1) {
			for (int i = 0; i < count; ++i) {
				if (mAdapter.isEnabled(i)) {
					mFocusIndex = i;
					mFocusItemId = mAdapter.getItemId(i);
					focus(i);
					return;
				}
			}
		}
	}

	protected void loseFocus() {
		mFocusActive = false;
		mFocusIndex = -1;
		mFocusItemId = -1;
		focus(-1);
	}

	/**
	 * A dry run of focusUp. It is also true while scrolled down, because focusUp scrolls to the
	 * very top when no earlier item exists.
	 */
	public boolean canFocusUp() {
		return focusUp(true) != mFocusIndex || mScroll > 0;
	}

	protected int focusUp() {
		return focusUp(false);
	}

	/**
	 * With justCheck set, the target is computed without moving focus. In a list it is the
	 * previous enabled position. In a grid it probes the cell one row higher in the same column,
	 * repeating while it lands on a disabled item.
	 */
	private int focusUp(boolean justCheck) {
		int oldIndex = mFocusIndex;
		int newIndex = oldIndex;

		if (!mGrid) {
			newIndex = focusPrev(justCheck);
		} else if (mFocusIndex > 1) {
			Int2 topLeft = computeTopLeft(mFocusIndex);
			// The probe point sits half a minimum cell width into the column and half a header
			// height above the row's bottom edge; each loop step moves it up by one row height.
			// Example: cells 100 tall, header 40, row top 300: the probe starts at 380, and the
			// first step tests y 280.
			int x = topLeft.x + mCellMinWidth / 2;
			int y = topLeft.y + computeRowHeight(mFocusIndex) - mRowHeaderHeight / 2;
			int i = mFocusIndex;
			
			do {
				i = computePosition(x, y -= computeRowHeight(i));
			} while (i > 0 && !mAdapter.isEnabled(i));

			// Running off the top, or ending on a disabled position 0, falls back to the first
			// enabled item.
			if (i < 0 || !mAdapter.isEnabled(i)) {
				newIndex = focusFirst(justCheck);
			} else {
				newIndex = i;

				if (!justCheck) {
					mFocusIndex = i;
					mFocusItemId = mAdapter.getItemId(i);
					focus();
				}
			}
		} else {
			newIndex = focusFirst(justCheck);
		}

		// When focus cannot move up, a real move scrolls to the very top instead, so a header or
		// top bar comes into view.
		if (oldIndex == newIndex && !justCheck && mScroll > 0) {
			updatePosition(0);
		}

		return newIndex;
	}

	public boolean canFocusDown() {
		return focusDown(true) != mFocusIndex;
	}

	protected int focusDown() {
		return focusDown(false);
	}

	/**
	 * Grid probing mirrors focusUp, starting half a header below the row top and adding row
	 * heights. A result at or past count ends the loop and falls back to focusLast.
	 */
	private int focusDown(boolean justCheck) {
		int oldIndex = mFocusIndex;
		int newIndex = oldIndex;

		if (!mGrid) {
			newIndex = focusNext(justCheck);
		} else if (mFocusIndex != -1) {
			Int2 topLeft = computeTopLeft(mFocusIndex);
			int x = topLeft.x + mCellMinWidth / 2;
			int y = topLeft.y + mRowHeaderHeight / 2;
			int i = mFocusIndex;
			
			do {
				i = computePosition(x, y += computeRowHeight(i));
			} while (i < mAdapter.getCount() && !mAdapter.isEnabled(i));

			if (i < mAdapter.getCount()) {
				newIndex = i;

				if (!justCheck) {
					mFocusIndex = i;
					mFocusItemId = mAdapter.getItemId(i);
					focus();
				}
			} else {
				newIndex = focusLast(justCheck);
			}
		} else {
			newIndex = focusFirst(justCheck);
		}

		return newIndex;
	}

	public boolean canFocusLeft() {
		return focusLeft(true) != mFocusIndex;
	}

	protected int focusLeft() {
		return focusLeft(false);
	}

	/**
	 * Left and right move only in a grid, as previous and next position. In a list they return the
	 * current index, so canFocusLeft is false.
	 */
	private int focusLeft(boolean justCheck) {
		if (!mGrid) {
			return mFocusIndex;
		}

		return focusPrev(justCheck);
	}

	protected boolean canFocusRight() {
		return focusRight(true) != mFocusIndex;
	}

	protected int focusRight() {
		return focusRight(false);
	}

	private int focusRight(boolean justCheck) {
		if (!mGrid) {
			return mFocusIndex;
		}

		return focusNext(justCheck);
	}

	protected int focusPrev() {
		return focusPrev(false);
	}

	/**
	 * Scans backward from the position before the focus down to 0 for an enabled item, and leaves
	 * the index unchanged if there is none. With no focus, it takes the first enabled item.
	 */
	private int focusPrev(boolean justCheck) {
		int oldIndex = mFocusIndex;
		int newIndex = oldIndex;

		if (mFocusIndex == -1) {
			newIndex = focusFirst(justCheck);
		} else {
			for (int i = 0; i < mFocusIndex; ++i) {
				int candidate = mFocusIndex - 1 - i;

				if (mAdapter.isEnabled(candidate)) {
					newIndex = candidate;

					if (!justCheck) {
						mFocusIndex = newIndex;
						mFocusItemId = mAdapter.getItemId(newIndex);
						focus();
						newIndex = mFocusIndex;
					}

					break;
				}
			}
		}

		return newIndex;
	}

	protected int focusNext() {
		return focusNext(false);
	}

	/**
	 * Scans forward from the position after the focus to the last position for an enabled item,
	 * and leaves the index unchanged if none is found.
	 */
	private int focusNext(boolean justCheck) {
		int newIndex = mFocusIndex;

		if (newIndex == -1) {
			newIndex = focusFirst(justCheck);
		} else {
			int count = mAdapter.getCount();

			for (int i = newIndex + 1; i < count; ++i) {
				if (mAdapter.isEnabled(i)) {
					newIndex = i;

					if (!justCheck) {
						mFocusIndex = newIndex;
						mFocusItemId = mAdapter.getItemId(newIndex);
						focus();
						newIndex = mFocusIndex;
					}

					break;
				}
			}
		}

		return newIndex;
	}

	/**
	 * Targets the item one viewport height above the focused one, probing from the focused cell's
	 * centre. Example: 50 px rows and headers, no bar, viewport 500, focus at 25 (y 1250): the
	 * probe y is 775, which is position 15. The first enabled item in 15..24 wins; if there is
	 * none, the search goes backward from 14 down to 0.
	 */
	protected void focusPageUp() {
		if (mFocusIndex == -1) {
			focusFirst(false);
		} else if (mFocusIndex != 0) {
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			Int2 topLeft = computeTopLeft(mFocusIndex);
			int i = computePosition(topLeft.x + mCellMinWidth / 2, topLeft.y + mRowHeaderHeight / 2 - h);
			boolean set = false;

			for (int j = Math.max(0, i); j < mFocusIndex; ++j) {
				if (mAdapter.isEnabled(j)) {
					mFocusIndex = j;
					mFocusItemId = mAdapter.getItemId(j);
					focus();
					set = true;
					break;
				}
			}

			if (!set) {
				for (int j = Math.max(0, i - 1); j >= 0; --j) {
					if (mAdapter.isEnabled(j)) {
						mFocusIndex = j;
						mFocusItemId = mAdapter.getItemId(j);
						focus();
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors focusPageUp: probe one viewport height below, search backward from the target
	 * (clamped to the last position) toward the focus, then forward beyond the target.
	 */
	protected void focusPageDown() {
		if (mFocusIndex == -1) {
			focusFirst(false);
		} else {
			int count = mAdapter.getCount();

			if (mFocusIndex != count - 1) {
				int h = getHeight() - getPaddingTop() - getPaddingBottom();
				Int2 topLeft = computeTopLeft(mFocusIndex);
				int i = computePosition(topLeft.x + mCellMinWidth /2, topLeft.y + mRowHeaderHeight /2 + h);
				boolean set = false;

				for (int j = Math.min(count - 1, i); j > mFocusIndex; --j) {
					if (mAdapter.isEnabled(j)) {
						mFocusIndex = j;
						mFocusItemId = mAdapter.getItemId(j);
						focus();
						set = true;
						break;
					}
				}

				if (!set) {
					for (int j = Math.min(count - 1, i + 1); j < count; ++j) {
						if (mAdapter.isEnabled(j)) {
							mFocusIndex = j;
							mFocusItemId = mAdapter.getItemId(j);
							focus();
							break;
						}
					}
				}
			}
		}
	}

	protected int focusFirst() {
		return focusFirst(false);
	}

	/**
	 * Returns the unchanged index when no position is enabled, which includes an empty adapter.
	 */
	private int focusFirst(boolean justCheck) {
		int newIndex = mFocusIndex;
		int count = mAdapter.getCount();

		for (int i = 0; i < count; ++i) {
			if (mAdapter.isEnabled(i)) {
				newIndex = i;

				if (!justCheck) {
					mFocusIndex = newIndex;
					mFocusItemId = mAdapter.getItemId(newIndex);
					focus();
					newIndex = mFocusIndex;
				}

				break;
			}
		}

		return newIndex;
	}

	protected int focusLast() {
		return focusLast(false);
	}

	/**
	 * Scans from the last position backward; with no enabled item the index stays as it was.
	 */
	private int focusLast(boolean justCheck) {
		int newIndex = mFocusIndex;
		int count = mAdapter.getCount();

		for (int i = 0; i < count; ++i) {
			int candidate = count - 1 - i;

			if (mAdapter.isEnabled(candidate)) {
				newIndex = candidate;

				if (!justCheck) {
					mFocusIndex = newIndex;
					mFocusItemId = mAdapter.getItemId(newIndex);
					focus();
					newIndex = mFocusIndex;
				}

				break;
			}
		}

		return newIndex;
	}

	/**
	 * Makes the focused item fully visible. It finds i and j, the first and last fully visible
	 * positions. When the item lies before i it is aligned with the viewport top, and when it lies
	 * after j its bottom is aligned with the viewport bottom. Then its view is marked selected.
	 */
	protected void focus() {
		int y = computeTopLeft(mFocusIndex).y;
		int i = computePosition(0, mScroll);

		// Skip a first row that is only partly visible.
		if (computeTopLeft(i).y - mScroll < 0) {
			int h = computeRowHeight(i);
			i = computePosition(0, mScroll + h);
		}

		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Probes the viewport's bottom-right corner, so in a grid j is the last column of the
		// bottom row.
		int j = computePosition(viewWidth, mScroll + h);

		int rowHeight = computeRowHeight(j);
		int topLeftY = computeTopLeft(j).y;

		// Skip a last row that is only partly visible.
		if (topLeftY + rowHeight - mScroll - h > 0) {
			j = computePosition(viewWidth, mScroll + h - rowHeight);
		}

		if (mFocusIndex < i) {
			// Only a layout is requested here. If the item's view is not yet a child, the next
			// onLayout marks it selected from mFocusIndex while focus is active.
			updatePosition(y);
			focus(mFocusIndex);
		} else if (mFocusIndex > j) {
			// Example: item top 1000, height 50, viewport 500: scrolling to 550 puts its bottom
			// edge on the viewport bottom.
			updatePosition(y + computeRowHeight(mFocusIndex) - h);
			focus(mFocusIndex);
		} else {
			focus(mFocusIndex);
		}
	}

	/**
	 * Deselects whichever child is selected, then selects the view whose tag equals the position's
	 * item id; -1 only deselects.
	 */
	protected void focus(int position) {
		View view = findSelected();

		if (view != null) {
			view.setSelected(false);
		}

		if (position > -1) {
			view = findViewWithTag(mAdapter.getItemId(position));

			if (view != null) {
				view.setSelected(true);
			}
		}
	}

	/**
	 * Invalidation is ignored; only onChanged triggers a rebuild.
	 */
	private void datasetInvalidated() {
	}

	/**
	 * Resets gesture and animation state and re-reads grid mode. It then remaps checks and focus
	 * by item id, clamps the scroll, tears down every child and cached view, tells the listeners,
	 * restores focus and requests a layout.
	 */
	private void datasetChanged() {
		mDatasetChanged = false;
		mVelocityTracker.clear();
		mScroller.abortAnimation();
		mPrevY -= mOverscroll;
		mFlinging = false;
		mTracking = false;
		mGrid = isGrid(mAdapter);

		int count = mSelections.size();

		if (count > 0) {
			// Remap the checked items to their new positions by id.
			Set<Long> checkedItems = new HashSet<Long>(count);

			for (int i = 0; i < count; ++i) {
				checkedItems.add(mSelections.valueAt(i));
			}

			mSelections.clear();
			count = mAdapter.getCount();

			// With nothing focused but focus active, the same pass focuses the first enabled
			// position; the local flag stops it after the first one.
			if (mFocusIndex == -1) {
				boolean focusActive = mFocusActive;

				for (int i = 0; i < count; ++i) {
					long id = mAdapter.getItemId(i);

					if (focusActive && mAdapter.isEnabled(i)) {
						mFocusIndex = i;
						mFocusItemId = id;
						focusActive = false;
					}

					if (checkedItems.contains(id)) {
						mSelections.put(i, id);
					}
				}
			} else {
				// Otherwise the focused item is found again by its id, and the last matching
				// position wins if ids repeat. If the id is gone, focus is cleared.
				mFocusIndex = -1;

				for (int i = 0; i < count; ++i) {
					long id = mAdapter.getItemId(i);

					if (id == mFocusItemId) {
						mFocusIndex = i;
					}

					if (checkedItems.contains(id)) {
						mSelections.put(i, id);
					}
				}

				if (mFocusIndex == -1) {
					mFocusItemId = -1;
				}
			}
		} else if (mFocusIndex != -1) {
			count = mAdapter.getCount();

			mFocusIndex = -1;

			for (int i = 0; i < count; ++i) {
				if (mAdapter.getItemId(i) == mFocusItemId) {
					mFocusIndex = i;
					break;
				}
			}

			if (mFocusIndex == -1) {
				mFocusItemId = -1;
			}
		} else if (mFocusActive) {
			count = mAdapter.getCount();

			for (int i = 0; i < count; ++i) {
				if (mAdapter.isEnabled(i)) {
					mFocusIndex = i;
					mFocusItemId = mAdapter.getItemId(i);
					break;
				}
			}
		}

		// Clamps the scroll so a shrinking dataset does not leave the view past its end. Example:
		// total 800, height 600, no padding gives maxScroll 200.
		int maxScroll = Math.max(0, computeTotalHeight() - getHeight() + getPaddingTop() + getPaddingBottom());

		mScroll = Math.min(maxScroll, mScroll);

		// Every child is removed just below, so onLayout starts again from an empty list with
		// mStart at 0.
		mStart = 0;

		// destroy(this) removes every child, bars and handle included (onLayout adds them back),
		// and detaches the drawable callbacks of item views.
		destroy(this);

		// Cached views are destroyed too, so no view bound to the old data is reused as
		// convertView.
		for (List<View> views : mConverts.values()) {
			while (views.size() > 0) {
				destroy(views.remove(0));
			}
		}

		for (AdapterChangeListener listener : mListeners) {
			listener.adapterChanged();
		}

		if (mFocusIndex == -1) {
			focus(-1);
		} else if (mFocusActive) {
			focus();
		}

		requestLayout();
		mScrollBar.requestLayout();
	}

	/**
	 * Height of the row that holds a position: the header height for full-width positions in a
	 * mixed grid or complex list, otherwise the cell or row height.
	 */
	private int computeRowHeight(int position) {
		if (mGrid) {
			if (isMixed(mAdapter)) {
				List<Integer> fullWidth = getFullWidthCellPositions(mAdapter);
				return fullWidth.contains(position)? mRowHeaderHeight : mCellHeight;
			} 
				return mCellHeight;
		} 
			if (mComplexList) {
				List<Integer> fullWidth = getFullWidthCellPositions(mAdapter);
				return fullWidth.contains(position)? mRowHeaderHeight : mRowHeight;
			} 
				return mRowHeight;
	}

	/**
	 * A variant taking the full-width list onLayout already fetched, so getFullWidthCellPositions
	 * is not called again; in list mode it returns mRowHeight.
	 */
	private int computeRowHeight(int position, Collection<Integer> fullWidth) {
		if (mGrid) {
			if (isMixed(mAdapter)) {
				return fullWidth != null && fullWidth.contains(position)? mRowHeaderHeight : mCellHeight;
			} 
				return mCellHeight;
		} 
			return mRowHeight;
	}

	/**
	 * Content height in pixels, including margins and bars. Example: a plain grid 1000 wide with a
	 * 300 minimum cell width has 3 columns, so 10 items 100 tall take ceil(10/3) = 4 rows, or 400
	 * px plus bars.
	 */
	private int computeTotalHeight() {
		int totalHeight = 0;
		int count = mAdapter.getCount();
		boolean topBar = hasTopBar(mAdapter);
		boolean bottomBar = hasBottomBar(mAdapter);
		int bars = mTopMargin + mBottomMargin 
			+ (topBar? mTopBarHeight + mTopBarMargin : 0)
			+ (bottomBar? mBottomBarHeight + mBottomBarMargin : 0);

		if (mGrid) {
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			// Uses the current view width; before the first layout getWidth() is 0, so the grid
			// counts as one column.
			int cols = Math.max(1, width / mCellMinWidth);

			if (isMixed(mAdapter)) {
				List<Integer> cs = getFullWidthCellPositions(mAdapter);
				List<Integer> positions = cs;
				int num = positions.size();

				if (num == 0) {
					totalHeight += mCellHeight * (int) Math.ceil((double) count / cols);
				} else {
					// Sorting changes the list the subclass returned.
					Collections.sort(positions);
					int y = 0;
					// Each full-width cell ends a block of regular cells.
					for (int i = 0; i < num; ++i) {
						// Example: full-width [4, 9], 3 columns, cells 100, header 40, 12 items.
						// The block 0..3 gives 2 rows plus a header (240), the block 5..8 another
						// 240, and the tail 10..11 one row (100), for 580 in total.
						int s = (i == 0? -1 : positions.get(i - 1)) + 1;
						int e = positions.get(i);
						y += mRowHeaderHeight + mCellHeight * ((int) Math.ceil((e - s) / (double) cols));
					}

					int s = positions.get(num - 1) + 1;
					y += mCellHeight * ((int) Math.ceil((count - s) / (double)cols));
					totalHeight = y;
				}
			} else {
				totalHeight += mCellHeight * (int) Math.ceil((double) count / cols);
			}
		} else if (mComplexList) {
			List<Integer> cs = getFullWidthCellPositions(mAdapter);
			List<Integer> positions = cs;
			int num = positions.size();
			// Every full-width position counts as one header row and the rest as plain rows.
			totalHeight += mRowHeight * (count - num);
			totalHeight += mRowHeaderHeight * num;
		} else {
			totalHeight += mRowHeight * count;
		}

		return totalHeight + bars;
	}

	/**
	 * Content-space top-left corner of a position, before scrolling and without padding; the top
	 * bar, its margin and the top margin are included.
	 */
	private Int2 computeTopLeft(int position) {
		boolean topBar = hasTopBar(mAdapter);
		int topBarHeight = mTopMargin + (topBar? mTopBarHeight + mTopBarMargin : 0);

		if (mGrid) {
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			int cols = Math.max(1, width / mCellMinWidth);

			if (isMixed(mAdapter)) {
				List<Integer> cs = getFullWidthCellPositions(mAdapter);
				List<Integer> positions = cs;
				int num = positions.size();

				if (num == 0) {
					return new Int2(width / cols * (position % cols), topBarHeight + mCellHeight * (position / cols));
				}
				
				Collections.sort(positions);
				int y = 0;
				int found = -1;

				// Walks the sorted full-width positions, adding each earlier block's cell rows and
				// its header. A full-width position itself starts at x 0 just below its block's
				// cells. Example with [4, 9] and 3 columns of 100 px cells: position 4 is at y
				// 200, and position 7 is at y 240 in column 2.
				for (int i = 0; i < num; ++i) {
					int s = (i == 0? -1 : positions.get(i - 1)) + 1;
					int e = positions.get(i);

					if (e == position) {
						y += mCellHeight * ((int) Math.ceil((e - s) / (double) cols));
						return new Int2(0, topBarHeight + y);
					}

					if (e > position) {
						break;
					}

					y += mRowHeaderHeight + mCellHeight * ((int) Math.ceil((e - s) / (double) cols));
					found = i;
				}

				// Index of the cell within its block after the last full-width cell before it.
				int pos = found == -1? position : position - positions.get(found) - 1;
				y += mCellHeight * (pos / cols);
				int x = width * (pos % cols) / cols;
				return new Int2(x, topBarHeight + y);
			}
			
			return new Int2(width / cols * (position % cols), topBarHeight + mCellHeight * (position / cols));
		} 
			if (mComplexList) {
				List<Integer> cs = getFullWidthCellPositions(mAdapter);
				List<Integer> positions = cs;
				int num = positions.size();

				if (num == 0) {
					return new Int2(0, topBarHeight + mRowHeight * position);
				}
				
				Collections.sort(positions);

				// The first full-width position at or after this one gives i, the number of
				// headers above it. Example: rows 50, header 30, full-width [2, 5]: position 4
				// finds 5 at i 1, so y = 50 × 3 + 30 = 180.
				for (int i = 0; i < num; ++i) {
					if (positions.get(i) >= position) {
						return new Int2(0, topBarHeight + mRowHeight * (position - i) + mRowHeaderHeight * i);
					}
				}

				return new Int2(0, topBarHeight + mRowHeight * (position - num) + mRowHeaderHeight * num);
			} 
				return new Int2(0, topBarHeight + mRowHeight * position);
	}

	/**
	 * The inverse of computeTopLeft: maps a content-space point to an adapter position. The result
	 * is never negative, but it can reach or pass count below the content; mixed grids and complex
	 * lists return exactly count there.
	 */
	private int computePosition(int x, int y) {
		boolean topBar = hasTopBar(mAdapter);
		int topBarHeight = mTopMargin + (topBar? mTopBarHeight + mTopBarMargin : 0);

		if (mGrid) {
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			int cols = Math.max(1, width / mCellMinWidth);

			if (isMixed(mAdapter)) {
				int count = mAdapter.getCount();
				List<Integer> cs = getFullWidthCellPositions(mAdapter);
				List<Integer> positions = cs;
				int num = positions.size();

				if (num == 0) {
					// cols * x / getWidth() picks the column, and min(cols - 1, …) keeps x equal
					// to the full width in the last column.
					return Math.max(0,
						cols * ((y - topBarHeight) / mCellHeight) + Math.min(cols - 1, cols * x / getWidth()));
				}

				Collections.sort(positions);

				for (int i = 0; i < num; ++i) {
					int s = (i == 0? -1 : positions.get(i - 1)) + 1;
					int e = positions.get(i);
					// h is the bottom of this block's cell rows. A point inside them maps to a
					// cell, capped at the block's last cell; a point in the following header band
					// maps to the full-width position; otherwise the next block starts below that
					// header.
					int h = topBarHeight + mCellHeight * ((int) Math.ceil((e - s) / (double) cols));

					if (h > y) {
						return Math.max(0, Math.min(s + (cols * ((y - topBarHeight) / mCellHeight)) + (cols * x / width), e - 1));
					} 
						if (h + mRowHeaderHeight > y) {
							return Math.max(0, e);
						} 
							topBarHeight = h + mRowHeaderHeight;
				}

				int s = positions.get(num - 1) + 1;
				int e = count;
				int h = topBarHeight + mCellHeight * ((int) Math.ceil((e - s) / (double) cols));

				if (h > y) {
					return Math.max(0, Math.min(s + (cols * ((y - topBarHeight) / mCellHeight)) + (cols * x / width), e - 1));
				}

				// The point lies below all content.
				return count;
			} 
				// Plain grid; a zero width before the first layout returns 0 rather than dividing
				// by it.
				return getWidth() == 0? 0 : Math.max(0, cols * ((y - topBarHeight) / mCellHeight) + Math.min(cols - 1, cols * x / getWidth()));
		} 
			if (mComplexList) {
				int count = mAdapter.getCount();
				List<Integer> cs = getFullWidthCellPositions(mAdapter);
				List<Integer> positions = cs;
				int num = positions.size();

				if (num == 0) {
					return Math.max(0, (y - topBarHeight) / mRowHeight);
				} 

				// Adds each position's height until it passes y, so the cost is linear in the
				// position found.
				for (int i = 0; i < count; ++i) {
					topBarHeight += positions.contains(i)? mRowHeaderHeight : mRowHeight;

					if (topBarHeight > y) {
						return i;
					}
				}

				return count;
			} 
				return Math.max(0, (y - topBarHeight) / mRowHeight);
	}

	/**
	 * Takes the offered size for AT_MOST and EXACTLY, and 300dp otherwise. Content size never
	 * affects the result, so WRAP_CONTENT fills the available space; children are measured in
	 * onLayout, not here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = 0, height = 0;

		if ((widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY)) {
			width = widthSize;
		} else {
			// For example, a density of 2.0 gives 600 px.
			width = Math.round(300 * mDensity);
		}

		if ((heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY)) {
			height = heightSize;
		} else {
			height = Math.round(300 * mDensity);
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Recomputes the visible range from mScroll, recycles children that left it and creates new
	 * ones around the kept ones, then positions all of them row by row. Bars, the scrollbar handle
	 * and the glow are added last, after the items.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		pauseLazyLoading();

		// Decorations are removed first so that item child indexes from 0 map exactly to positions
		// from mStart.
		removeViewInLayout(mScrollBar);
		removeViewInLayout(mGlowTop);
		removeViewInLayout(mGlowBottom);
		removeViewInLayout(mTopBar);
		removeViewInLayout(mBottomBar);

		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		int paddingLeft = getPaddingLeft();

		int viewWidth = r - l;
		int contentWidth = viewWidth - paddingLeft - paddingRight;
		int viewHeight = b - t;
		int contentHeight = viewHeight - paddingTop - paddingBottom;
		ListAdapter adapter = mAdapter;
		int count = adapter.getCount();
		boolean topBar = hasTopBar(mAdapter);
		boolean bottomBar = hasBottomBar(mAdapter);
		boolean showGlow = !disableOverscrollGlowWhenHasBar();

		int totalTopHeight = mTopMargin + (topBar? mTopBarHeight + mTopBarMargin : 0);

		// Example: 50 px rows, no bar, content height 500, mScroll 120: the top position is 2 and
		// the bottom is computePosition at y 620, which is 12, so 11 children.
		int topPosition = computePosition(0, mScroll);
		int bottomPosition = computePosition(contentWidth, mScroll + contentHeight);
		int newChildCount = bottomPosition - topPosition + 1;
		newChildCount = Math.min(count, newChildCount);

		// clen is the column count and clen2 the column width. Example: content 1000 with a 300
		// minimum gives 3 columns of 333 px, leaving 1 px unused.
		int clen = Math.max(1, contentWidth / mCellMinWidth);
		int clen2 = contentWidth / clen;

		// Params and exact specs for each kind of child: a full-width row, a full-width header
		// (rHalfWrapSpec is the exact header height), and a grid cell of column width by cell
		// height.
		LayoutParams lpRow = new LayoutParams(LayoutParams.FILL_PARENT, mRowHeight);
		LayoutParams lpRiw = new LayoutParams(LayoutParams.FILL_PARENT, mRowHeaderHeight);
		LayoutParams lpCell = new LayoutParams(clen2, mCellHeight);

		int rFullFullSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
		int rFullHalfSpec = MeasureSpec.makeMeasureSpec(clen2, MeasureSpec.EXACTLY);
		int rFullWrapSpec = MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY);
		int rHalfHalfSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		int rHalfWrapSpec = MeasureSpec.makeMeasureSpec(mRowHeaderHeight, MeasureSpec.EXACTLY);

		Int2 topLeft = computeTopLeft(topPosition);

		// Screen y of the first visible position; it is negative when that row is partly scrolled
		// off.
		int top = topLeft.y - mScroll + paddingTop;

		int viewCount = getChildCount();

		// Recycle the children that scrolled out at the bottom.
		if (mStart - topPosition > newChildCount - viewCount) {
			int index = Math.max(0, topPosition + newChildCount - mStart);
			int numberToDetach = viewCount - index;
			int cachedNumberToDetach = numberToDetach;

			for (int i = index; i < index + numberToDetach; ++i) {
				View child = getChildAt(i);

				if (child != null) {
					// The view type is looked up by the child's old position. That holds because
					// datasetChanged removes all children whenever the data changes.
					int type = adapter.getItemViewType(mStart + i);
					List<View> convertViews = mConverts.get(type);

					if (convertViews == null) {
						convertViews = new ArrayList<View>(8);
						mConverts.put(type, convertViews);
					}

					// Cached views are deselected so a reused view does not show an old focus.
					child.setSelected(false);
					convertViews.add(child);
				}
			}

			numberToDetach = Math.min(numberToDetach, cachedNumberToDetach);

			removeViewsInLayout(index, numberToDetach);
		}

		// Recycle the children that scrolled out at the top.
		if (topPosition > mStart) {
			int index = 0;
			// Example: mStart 10, topPosition 13: the first three children are cached and mStart
			// becomes 13.
			int numberToDetach = topPosition - mStart;

			for (int i = index; i < index + numberToDetach; ++i) {
				View child = getChildAt(i);

				if (child != null) {
					int type = adapter.getItemViewType(mStart + i);
					List<View> convertViews = mConverts.get(type);

					if (convertViews == null) {
						convertViews = new ArrayList<View>(8);
						mConverts.put(type, convertViews);
					}

					child.setSelected(false);
					convertViews.add(child);
				}
			}

			// There can be fewer children than that when scrolling jumped past the whole old
			// range.
			numberToDetach = Math.min(getChildCount(), numberToDetach);

			removeViewsInLayout(index, numberToDetach);

			mStart = topPosition;
		}

		// viewCount now counts only the kept item children, at indexes 0..viewCount-1 for
		// positions mStart onward.
		viewCount = getChildCount();

		int y = top;
		int x = paddingLeft;

		int stop = Math.min(topPosition + newChildCount, count);
		int position = topPosition;
		int index = 0;

		// Fetched once for each layout; null for plain lists and plain grids.
		List<Integer> fullWidthCells = (mGrid && isMixed(mAdapter)) || mComplexList? getFullWidthCellPositions(mAdapter) : null;

		// New children above the ones kept.
		while (position < Math.min(stop, mStart)) {
			int type = adapter.getItemViewType(position);
			List<View> convertViews = mConverts.get(type);
			// Reuses a cached view of the same type when one is available; a null from getView is
			// rejected.
			View child = adapter.getView(position, convertViews == null || convertViews.size() == 0? null : convertViews.remove(0), this);

			if (child == null) {
				throw new NullPointerException();
			}

			final long id = adapter.getItemId(position);

			// This tag is how focus and check updates find the view for an item.
			child.setTag(id);
			child.setSelected(mFocusActive && mFocusIndex == position);

			// The click handlers capture the position and id at bind time, and are set again
			// whenever the view is handed out by getView.
			final int p = position;
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(ListAdapterView.this, v, p, id);
					}
				}
			});

			child.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(ListAdapterView.this, child, p, id);
				}
			});

			if (child instanceof Checkable) {
				Checkable checkable = (Checkable) child;
				checkable.setChecked(mSelections.get(position, -1L) != -1L);
			}

			int height = 0;
			int rowWidthSpec = 0;
			int rowHeightSpec = 0;
			LayoutParams lp = null;
			int w = 0;
			boolean full = false;

			if (mGrid) {
				if (fullWidthCells != null && fullWidthCells.contains(position)) {
					height = mRowHeaderHeight;
					rowWidthSpec = rFullFullSpec;
					rowHeightSpec = rHalfWrapSpec;
					lp = lpRiw;
					w = contentWidth;
					full = true;
				} else {
					height = mCellHeight;
					rowWidthSpec = rFullHalfSpec;
					rowHeightSpec = rHalfHalfSpec;
					lp = lpCell;
					w = clen2;
				}
			} else if (mComplexList && fullWidthCells.contains(position)) {
				height = mRowHeaderHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rHalfWrapSpec;
				lp = lpRiw;
				w = contentWidth;
			} else {
				height = mRowHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rFullWrapSpec;
				lp = lpRow;
				w = contentWidth;
			}

			// Inserted at the running index, so new children above come before the kept ones and
			// index order stays equal to position order.
			addViewInLayout(child, index++, lp, true);

			// A full-width cell after a partly filled grid row first moves down past that row,
			// using the row height of the previous position.
			if (full && x > paddingLeft) {
				y += computeRowHeight(position - 1, fullWidthCells);
				x = paddingLeft;
			}

			// Children that are already laid out are only shifted to the new x and y, which avoids
			// a measure and layout on every scroll step.
			if (child.isLayoutRequested()) {
				child.measure(rowWidthSpec, rowHeightSpec);
				child.layout(x, y, x + w, y + height);

				// Cells advance one column and wrap once clen columns are filled; rows and
				// full-width items always end their row. Example: 3 columns of 333 give x 0, 333,
				// 666, then 999 wraps.
				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			} else {
				child.offsetLeftAndRight(x - child.getLeft());
				child.offsetTopAndBottom(y - child.getTop());

				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			}

			++position;
		}

		// Kept children get their focus and check state updated, then are repositioned like new
		// ones.
		position = mStart;

		// Children kept from the previous layout.
		while (position < Math.min(stop, mStart + viewCount)) {
			View child = getChildAt(index++);

			if (child == null) {
				throw new NullPointerException();
			}

			child.setSelected(mFocusActive && mFocusIndex == position);

			if (child instanceof Checkable) {
				Checkable checkable = (Checkable) child;
				checkable.setChecked(mSelections.get(position, -1L) != -1L);
			}

			int height = 0;
			int rowWidthSpec = 0;
			int rowHeightSpec = 0;
			LayoutParams lp = null;
			int w = 0;
			boolean full = false;

			if (mGrid) {
				if (fullWidthCells != null && fullWidthCells.contains(position)) {
					height = mRowHeaderHeight;
					rowWidthSpec = rFullFullSpec;
					rowHeightSpec = rHalfWrapSpec;
					lp = lpRiw;
					w = contentWidth;
					full = true;
				} else {
					height = mCellHeight;
					rowWidthSpec = rFullHalfSpec;
					rowHeightSpec = rHalfHalfSpec;
					lp = lpCell;
					w = clen2;
				}
			} else if (mComplexList && fullWidthCells.contains(position)) {
				height = mRowHeaderHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rHalfWrapSpec;
				lp = lpRiw;
				w = contentWidth;
			} else {
				height = mRowHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rFullWrapSpec;
				lp = lpRow;
				w = contentWidth;
			}

			if (full && x > paddingLeft) {
				y += computeRowHeight(position - 1, fullWidthCells);
				x = paddingLeft;
			}

			if (child.isLayoutRequested()) {
				child.measure(rowWidthSpec, rowHeightSpec);
				child.layout(x, y, x + w, y + height);

				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			} else {
				child.offsetLeftAndRight(x - child.getLeft());
				child.offsetTopAndBottom(y - child.getTop());

				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			}

			++position;
		}

		// New children after the kept ones start at the first position past them.
		position = mStart + viewCount;

		// New children below the ones kept.
		while (position < stop) {
			int type = adapter.getItemViewType(position);
			List<View> convertViews = mConverts.get(type);
			View child = adapter.getView(position, convertViews == null || convertViews.size() == 0? null : convertViews.remove(0), this);

			if (child == null) {
				throw new NullPointerException();
			}

			final long id = adapter.getItemId(position);

			child.setTag(id);
			child.setSelected(mFocusActive && mFocusIndex == position);

			final int p = position;
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(ListAdapterView.this, v, p, id);
					}
				}
			});

			child.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(ListAdapterView.this, child, p, id);
				}
			});

			if (child instanceof Checkable) {
				Checkable checkable = (Checkable) child;
				checkable.setChecked(mSelections.get(position, -1L) != -1L);
			}

			int height = 0;
			int rowWidthSpec = 0;
			int rowHeightSpec = 0;
			LayoutParams lp = null;
			int w = 0;
			boolean full = false;

			if (mGrid) {
				if (fullWidthCells != null && fullWidthCells.contains(position)) {
					height = mRowHeaderHeight;
					rowWidthSpec = rFullFullSpec;
					rowHeightSpec = rHalfWrapSpec;
					lp = lpRiw;
					w = contentWidth;
					full = true;
				} else {
					height = mCellHeight;
					rowWidthSpec = rFullHalfSpec;
					rowHeightSpec = rHalfHalfSpec;
					lp = lpCell;
					w = clen2;
				}
			} else if (mComplexList && fullWidthCells.contains(position)) {
				height = mRowHeaderHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rHalfWrapSpec;
				lp = lpRiw;
				w = contentWidth;
			} else {
				height = mRowHeight;
				rowWidthSpec = rFullFullSpec;
				rowHeightSpec = rFullWrapSpec;
				lp = lpRow;
				w = contentWidth;
			}

			addViewInLayout(child, index++, lp, true);

			if (full && x > paddingLeft) {
				y += computeRowHeight(position - 1, fullWidthCells);
				x = paddingLeft;
			}

			if (child.isLayoutRequested()) {
				child.measure(rowWidthSpec, rowHeightSpec);
				child.layout(x, y, x + w, y + height);

				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			} else {
				child.offsetLeftAndRight(x - child.getLeft());
				child.offsetTopAndBottom(y - child.getTop());

				if (lp == lpCell) {
					x += clen2;

					if (x >= paddingLeft + clen * clen2) {
						y += height;
						x = paddingLeft;
					}
				} else {
					y += height;
					x = paddingLeft;
				}
			}

			++position;
		}

		// mStart now names the position of child 0 for the next layout.
		mStart = topPosition;

		int totalHeight = computeTotalHeight();

		// The overscroll limit follows the view height; for example, 900 px allows 300 px.
		mMaxOverscroll = viewHeight / 3;

		// The top bar is laid out only while part of it can still be in view, that is, while the
		// scroll is below its height plus the top margin.
		if (topBar && mScroll < mTopBarHeight + mTopMargin) {
			mTopBar.measure(
				MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mTopBarHeight, MeasureSpec.EXACTLY)
			);
			mTopBar.layout(paddingLeft, paddingTop + mTopMargin, contentWidth, paddingTop + mTopMargin + mTopBarHeight);
			Drawable background = mTopBar.getBackground();

			if (background != null) {
				if (mOverscroll < 0) {
					// The background level grows with the pull past the top: overscroll -150 with
					// a maximum of 300 gives level 5000 of 10000.
					background.setLevel(-mOverscroll * 10000 / mMaxOverscroll);
				} else {
					background.setLevel(0);
				}
			}

			LayoutParams lpTopBar = new LayoutParams(contentWidth, mTopBarHeight);
			MarginLayoutParams mlpTopBar = new MarginLayoutParams(lpTopBar);
			mlpTopBar.bottomMargin = mTopBarMargin;
			addViewInLayout(mTopBar, getChildCount(), mlpTopBar, true);
		}

		if (bottomBar) {
			// stopRows is the content still below the viewport, not counting the bottom margin.
			// Once it is smaller than the bar height, the bar enters view and slides up with the
			// content.
			int stopRows = totalHeight - mBottomMargin - mScroll - contentHeight;

			if (stopRows < mBottomBarHeight) {
				mBottomBar.measure(
					MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mBottomBarHeight, MeasureSpec.EXACTLY)
				);
				mBottomBar.layout(paddingLeft, paddingTop + contentHeight - mBottomBarHeight - mBottomMargin + stopRows, contentWidth, paddingTop + contentHeight - mBottomMargin);
				Drawable background = mBottomBar.getBackground();

				if (background != null) {
					if (mOverscroll > 0) {
						background.setLevel(mOverscroll * 10000 / mMaxOverscroll);
					} else {
						background.setLevel(0);
					}
				}

				LayoutParams lpBar = new LayoutParams(contentWidth, mBottomBarHeight);
				MarginLayoutParams mlpBar = new MarginLayoutParams(lpBar);
				mlpBar.topMargin = mBottomBarMargin;
				addViewInLayout(mBottomBar, getChildCount(), mlpBar, true);
			}
		}

		int scrollHandleHeight = computeScrollbarThumbExtent(totalHeight);

		if (scrollHandleHeight > 0) {
			int scrollHandleWidth = Math.round(12 * mDensity);
			// The handle offset is scroll progress over the range, spread across the free track.
			// Example: content 600, total 1200, handle 300, no margins: scroll 300 gives ratio 0.5
			// and an offset of 150.
			int remaining = contentHeight - mTopMargin - mBottomMargin - scrollHandleHeight;
			int range = totalHeight - contentHeight;
			int progress = mScroll - mTopMargin;
			float ratio = progress / (float) range;
			int adjust = Math.round(remaining * ratio);

			top = paddingTop + mTopMargin + adjust;

			if (mScrollBar.isLayoutRequested()) {
				mScrollBar.measure(
					MeasureSpec.makeMeasureSpec(scrollHandleWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(scrollHandleHeight, MeasureSpec.EXACTLY)
				);
				// The handle sits at the right edge of the whole view, over the padding; drawChild
				// leaves it unclipped.
				mScrollBar.layout(viewWidth - scrollHandleWidth, top, viewWidth, top + scrollHandleHeight);
			} else {
				mScrollBar.offsetLeftAndRight(viewWidth - scrollHandleWidth - mScrollBar.getLeft());
				mScrollBar.offsetTopAndBottom(top - mScrollBar.getTop());
			}

			LayoutParams lp = new LayoutParams(scrollHandleWidth, scrollHandleHeight);
			addViewInLayout(mScrollBar, getChildCount(), lp, true);
		}
 
		// At most one glow is shown, sized to a third of the overscroll. It is hidden at an end
		// with a bar when disableOverscrollGlowWhenHasBar returns true.
		if (mOverscroll < 0 && (showGlow || !topBar)) {
			mGlowTop.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(-mOverscroll / 3, MeasureSpec.EXACTLY));
			mGlowTop.layout(paddingLeft, paddingTop + mTopMargin, contentWidth, paddingTop - mOverscroll / 3);
			LayoutParams lp = new LayoutParams(contentWidth, -mOverscroll / 3);
			addViewInLayout(mGlowTop, getChildCount(), lp, true);
		} else if (mOverscroll > 0 && (showGlow || !bottomBar)) {
			mGlowBottom.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mOverscroll / 3, MeasureSpec.EXACTLY));
			mGlowBottom.layout(paddingLeft, paddingTop + contentHeight - mOverscroll / 3 - mBottomMargin, contentWidth, paddingTop + contentHeight);
			LayoutParams lp = new LayoutParams(contentWidth, mOverscroll / 3);
			addViewInLayout(mGlowBottom, getChildCount(), lp, true);
		}

		resumeLazyLoading();
	}

	/**
	 * Asks every child to lay out again, so the next onLayout remeasures it at the new width
	 * instead of only offsetting it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);

			if (child == null) {
				continue;
			}

			child.requestLayout();
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Drag state machine. Down stops any animation and records the start. Move starts tracking
	 * only after the tap timeout and beyond the touch slop, then scrolls by the finger delta. Up
	 * or cancel flings when tracking. Returns true when the list owns the event.
	 */
	private boolean handleTouch(MotionEvent event) {
		boolean eat = false;

		float y = event.getY();
		float dt = 0;
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDatasetChanged = false;
				mVelocityTracker.clear();
				mVelocityTracker.addMovement(event);
				// abortAnimation jumps the scroller to its final y, so setting that to mScroll
				// first means a still-posted animation runnable ends at the current scroll.
				mScroller.setFinalY(mScroll);
				mScroller.abortAnimation();
				mPrevY = y;
				mFlinging = false;
				mTracking = false;
				eat = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTracking && !mDatasetChanged) {
					mVelocityTracker.addMovement(event);
					fling(y);
				} else {
					restartLazyLoading();
				}

				mDatasetChanged = false;
				mVelocityTracker.clear();
				mPrevY = Float.NaN;
				mTracking = false;
				break;

			case MotionEvent.ACTION_MOVE:
				mVelocityTracker.addMovement(event);

				if (mTracking) {
					dt = mPrevY - y;
					int scroll = mScroll;
					// Starting from mScroll plus mOverscroll lets a drag run smoothly into and out
					// of overscroll. Example: scroll 0, overscroll -40, finger down 10 px gives a
					// request of -50.
					scroll += mOverscroll;
					scroll += Math.round(dt);
					mPrevY = y;
					updatePosition(scroll);
				} else if (System.currentTimeMillis() - event.getDownTime() > mTapTimeout) {
					if (Math.abs(y - mPrevY) > mTouchSlop) {
						mTracking = true;
						stopLazyLoading();
					}
				}

				eat = mTracking;
				break;
		}

		return eat;
	}

	/**
	 * Wheel scrolling: clamps the step to the scroll range, animates it over 100 ms, and drives it
	 * with a runnable that reposts itself until finishFling reports done. Example: mScroll 30 and
	 * amount -48 give a step of -30.
	 */
	private void scroll(float amount) {
		int dt = amount < 0? (int) amount : (int) amount;
		mTracking = false;
		mFlinging = true;
		int totalHeight = computeTotalHeight();
		int invisibleHeight = getHeight();
		int maxScroll = Math.max(0, totalHeight - invisibleHeight + getPaddingTop() + getPaddingBottom());

		if (mScroll + dt < 0.0f) {
			dt = -mScroll;
		} else if (mScroll + dt > maxScroll) {
			dt = maxScroll - mScroll;
		}

		if (dt != 0) {
			mScroller.startScroll(0, mScroll, 0, dt, 100);
		}

		post(new Runnable() {
			@Override
			public void run() {
				if (finishFling()) {
					post(this);
				}
			}
		});
	}

	/**
	 * Applies the last finger delta, then either springs back from overscroll or flings with the
	 * tracked velocity capped at the maximum.
	 */
	private void fling(float y) {
		int scroll = mScroll;

		int dt = Math.round(mPrevY - y);
		mPrevY = y;
		scroll += dt;

		updatePosition(scroll);

		mTracking = false;
		mFlinging = true;

		int totalHeight = computeTotalHeight();
		int invisibleHeight = getHeight();
		int maxScroll = Math.max(0, totalHeight - invisibleHeight + getPaddingTop() + getPaddingBottom());

		mVelocityTracker.computeCurrentVelocity(1000);

		float yVelocity = mVelocityTracker.getYVelocity();
		// The sign is inverted because a finger moving down scrolls toward the top. Example:
		// yVelocity +2000 px/s with a 8000 cap gives -2000.
		float velocity = -Math.min(Math.abs(yVelocity), mMaxVelocity) * Math.signum(yVelocity);

		// A velocity of at most 1 px/s with no overscroll ends the gesture without animation.
		if ((Math.abs(velocity) > 1) || (mOverscroll != 0)) {
			if (mOverscroll != 0) {
				// Spring back from the overscroll.
				dt = -mOverscroll;
				// The duration in ms equals the overscroll in dp; for example, 60 px at density 2
				// gives 30 ms.
				int duration = (int) Math.abs(mOverscroll / mDensity);

				mScroller.startScroll(0, mScroll + mOverscroll, 0, dt, duration);
			} else {
				// The fling bounds keep the scroller within 0..maxScroll, so a fling never
				// produces overscroll.
				mScroller.fling(0, mScroll, 0, (int) velocity, 0, 0, 0, maxScroll);
			}

			post(new Runnable() {
				@Override
				public void run() {
					if (finishFling()) {
						post(this);
					}
				}
			});
		} else {
			restartLazyLoading();
			mFlinging = false;
		}
	}

	/**
	 * Runs one animation step and returns true while the scroller still moves, so the caller posts
	 * itself again. When the scroller has finished, it applies the final y and restarts lazy
	 * loading.
	 */
	private boolean finishFling() {
		boolean more = false;

		if (mScroller.isFinished()) {
			mFlinging = false;
			restartLazyLoading();
			updatePosition(mScroller.getFinalY());
			return more;
		}

		more = mScroller.computeScrollOffset();
		int cy = mScroller.getCurrY();

		updatePosition(cy);

		// It also stops once the current y equals the final y, which avoids extra frames.
		if (more && cy != mScroller.getFinalY()) {
			return true;
		} 

			restartLazyLoading();
			mFlinging = false;
			return false;
	}

	/**
	 * The single entry point for scroll changes. It splits a requested offset into mScroll within
	 * 0..maxScroll and mOverscroll beyond either end, capped at mMaxOverscroll, and calls move
	 * only when something changed. Example: maxScroll 500 and a request of 560 with a 300 cap give
	 * mScroll 500 and mOverscroll 60.
	 */
	private void updatePosition(int scroll) {
		// Zero and negative requests pin the scroll at 0 and keep the negative part as overscroll.
		if (scroll <= 0) {
			scroll = Math.max(scroll, -mMaxOverscroll);

			if (mOverscroll != scroll || mScroll != 0) {
				mOverscroll = scroll;
				mScroll = 0;
				move();
			}

			return;
		} 
			int totalHeight = computeTotalHeight();
			int invisibleHeight = getHeight();
			int maxScroll = Math.max(0, totalHeight - invisibleHeight + getPaddingTop() + getPaddingBottom());

			if (scroll >= maxScroll) {
				scroll = Math.min(scroll - maxScroll, mMaxOverscroll);

				if (mOverscroll != scroll || mScroll != maxScroll) {
					mOverscroll = scroll;
					mScroll = maxScroll;
					move();
				}

				return;
			} if (mScroll != scroll) {
				mOverscroll = 0;
				mScroll = scroll;
				move();
			}
	}

	/**
	 * Requests layout and a redraw. The hooks run around the request, not around the layout
	 * itself, which happens later.
	 */
	private void move() {
		onPreLayout(mScroll);
		requestLayout();
		invalidate();
		onPostLayout(mScroll);
	}

	protected void onPreLayout(int scroll) {
	}

	protected void onPostLayout(int scroll) {
	}

	/**
	 * Clips every child except the scrollbar handle to the padded area, so items scrolled into the
	 * padding are hidden while the handle can draw there.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mScrollBar) {
			return super.drawChild(canvas, child, drawingTime);
		}

		int save = canvas.save();

		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);

		return result;
	}

	/**
	 * Inflating bar layouts with this view as root yields MarginLayoutParams, which is how the
	 * layout constructor reads bar margins.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * The handle height is proportional to the visible fraction, at least 16dp, and 0 when
	 * everything fits. Example: 600 visible out of 1200 gives 300 px.
	 */
	private int computeScrollbarThumbExtent(int totalHeight) {
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom() - mTopMargin - mBottomMargin;
		int count = 0;
		int minHeight = Math.round(16 * mDensity);

		if (viewHeight != 0 && totalHeight > viewHeight) {
			count = Math.max(minHeight, Math.round((float) viewHeight * viewHeight / totalHeight));
		}

		return count;
	}

	// Detaches drawable callbacks so discarded views can be collected.
	private void destroy(View view) {
		// Decorations are skipped so they survive and can be added back in onLayout.
		if (view == mScrollBar || view == mGlowTop || view == mGlowBottom || view == mTopBar || view == mBottomBar) {
			return;
		}

		// The list's own background keeps its callback.
		if (view != this) {
			Drawable background = view.getBackground();

			if (background != null) {
				background.setCallback(null);
			}
		}

		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();

			if (drawable != null) {
				drawable.setCallback(null);
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Drawable [] drawables = textView.getCompoundDrawables();

			if (drawables != null) {
				for (Drawable drawable : drawables) {
					if (drawable != null) {
						drawable.setCallback(null);
					}
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)view;

			for (int i = 0; i < parent.getChildCount(); ++i) {
				View child = parent.getChildAt(i);

				if (child == null) {
					continue;
				}

				destroy(child);
			}

			// Exceptions from removeAllViews are swallowed; AdapterView subclasses, for example,
			// throw UnsupportedOperationException from it.
			try
			{
				parent.removeAllViews();
			}
			catch (Exception e)
			{
			}
		}
	}
}
