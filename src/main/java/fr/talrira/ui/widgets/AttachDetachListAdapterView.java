/*
 * List view that clips its children and tracks how much of a collapsible header should show as the
 * list scrolls, with the same attach and detach hooks as the other AttachDetach views. onPreLayout
 * records each scroll offset and moves a reference point so that the header size mSize stays
 * between 0 and mMaxSize. getHeaderSize sets the maximum and returns the current size.
 * setHeaderSizeZero rebases the reference around setScrollAmount calls. onAttached runs on window
 * attachment or on the first window-focus gain after onSaveInstanceState has run onDetached.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.ui.activities.AbstractActivity;

public abstract class AttachDetachListAdapterView extends ListAdapterView {
    
    /**
     * Stays -1 until the first getHeaderSize call, which also seeds mScrollRef and mSize.
     */
    private int mMaxSize = -1;
    /**
     * Scroll offset at which the header would be fully hidden; mSize is this minus the current
     * scroll, clamped.
     */
    private int mScrollRef = 0;
    private int mSize = 0;
    private int mScroll = 0;
    private boolean mAttached = false;
    
    public AttachDetachListAdapterView(Context context) {
        super(context);
        // Every constructor enables child clipping so rows are cut at the view's edges.
        setClipChildren(true);
    }

    public AttachDetachListAdapterView(Context context, int unitSize, int unitCount, int countMargin, int topMargin) {
        super(context, unitSize, unitCount, countMargin, topMargin);
        setClipChildren(true);
    }
    
    public AttachDetachListAdapterView(Context context, int unitSize, int unitCount, int countMargin, int topMargin, boolean dbChangeScrollAmount, int animDuration) {
        // animDuration is passed on both as is and multiplied by ten.
        super(context, unitSize, unitCount, countMargin, topMargin, dbChangeScrollAmount, animDuration, animDuration * 10, 0);
        setClipChildren(true);
    }
    
    public AttachDetachListAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(true);
    }

    public AttachDetachListAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(true);
    }
    
    @Override
    protected void onPreLayout(int scroll) {
        super.onPreLayout(scroll);
        mScroll = scroll;
        // With max 100 and reference 100: scroll 30 gives size 70; scroll 150 gives diff -50, so
        // the reference becomes 150 and the size 0; back at 120 the size is 30; back at 0 the diff
        // is 150, so the reference becomes 100 and the size 100.
        int diff = mScrollRef - scroll;
        if (diff < 0) {
            mScrollRef = scroll;
            mSize = 0;
        }
        else if (diff > mMaxSize) {
            // Moves the reference so that any further upward scroll keeps the header at full size.
            mScrollRef = scroll + mMaxSize;
            mSize = mMaxSize;
        }
        else {
            mSize = diff;
        }
    }

    /**
     * mScroll is the last offset recorded by onPreLayout. With max 100 and scroll 30, size and
     * reference both become 70; with scroll 150, size becomes 0 and the reference drops by 100.
     */
    public void setHeaderSizeZero() {
        setScrollAmount(mMaxSize);
        if (mScroll < mMaxSize) {
            mSize = mMaxSize - mScroll;
            mScrollRef = mSize;
        } else {
            mSize = 0;
            mScrollRef -= mMaxSize;
        }
        setScrollAmount(0);
    }

    /**
     * On the first call both size and reference start at maxSize, so at scroll 0 the header shows
     * in full; later calls with a new value only change the maximum and leave the current size
     * alone.
     */
    public int getHeaderSize(int maxSize) {
        if (mMaxSize != maxSize) {
            if (mMaxSize == -1) {
                mScrollRef = maxSize;
                mSize = maxSize;
            }
            mMaxSize = maxSize;
        }
        return mSize;
    }

    public int getHeaderMaxSize() {
        return mMaxSize;
    }
    
    public void setHeaderHeight(int height){
        // Writes the inherited top margin directly.
        mTopMargin = height;
    }
    
    protected final boolean isAttached() {
        return mAttached;
    }

    protected void onAttached() {
        
    }
    
    protected void onDetached() {
        
    }
    
    /**
     * Returns the context if it is an AbstractActivity and otherwise unwraps one ContextWrapper
     * level; any other context throws.
     */
    private AbstractActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractActivity) {
            return (AbstractActivity) context;
        }
        if (context instanceof ContextWrapper) {
            return (AbstractActivity) ((ContextWrapper)context).getBaseContext();
        }
        throw new RuntimeException();
    }
    
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // Removes itself on the first gain of focus, so onAttached runs at most once per
            // registration.
            if (hasWindowFocus) {
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any reattach left pending by onSaveInstanceState.
        if (!mAttached && !isInEditMode()) {
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // onDetached is not called here and mAttached keeps its value.
            getActivity().removeWindowFocusListener(mListener);
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable savedState = super.onSaveInstanceState();
        if (isInEditMode()) return savedState;
        // Detaches only when attached, then waits for the next window focus gain before calling
        // onAttached again.
        if (mAttached) {
            mAttached = false;
            onDetached();
            getActivity().addWindowFocusListener(mListener);
        }
        return savedState;
    }

}
