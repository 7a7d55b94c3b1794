/*
 * Shows a loading animation, then a web bitmap fetched at the view's inner size, with a scale type
 * chosen from the result. setBitmapAsync works out that size from fixed layout params or from a
 * delegate view and calls Version.CURRENT.requestWebBitmap. If the size is not yet known,
 * onSizeChanged or onAttached sends the request later, because mUrl is kept and mRequestId stays
 * 0. The view registers with Events.IMAGE before each request, and onEventMainThread acts only on
 * the event whose id matches, then unregisters. Detaching cancels the request and any posted
 * callback.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Method;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

public class RequestFixedWidthImageView extends AttachDetachImageView {

    private String mUrl = null;
    private boolean mCrop = false;
    /**
     * The id of the pending request, or 0 when there is none; the result handler and every reissue
     * check it.
     */
    private int mRequestId = 0;

    private Callback mCallback = null;
    /**
     * The posted callback runnable, kept so that a new load or a detach can remove it before it
     * runs.
     */
    private Runnable mPosted = null;
    private long mDelay = 0;

    /**
     * The size last requested, which is compared with the bitmap's size to pick the scale type.
     */
    private int mW = 0, mH = 0;

    public RequestFixedWidthImageView(Context context) {
        super(context);
    }

    public RequestFixedWidthImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestFixedWidthImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // While a request is pending, switching to WRAP_CONTENT throws.
        if(mRequestId != 0)
            checkLayoutParams(params);
    }

    public void setBitmapAsync(final String url, boolean crop) {
        setBitmapAsync(url, crop, null, null, 0);
    }

    public void setBitmapAsync(final String url, boolean crop, final View parent, final Callback callback, long delayMs) {

        final ViewGroup.LayoutParams params = getLayoutParams();
        checkLayoutParams(params);

        // A new load cancels the earlier one, so the earlier result cannot replace this URL's
        // image.
        if(mRequestId != 0) {
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;

            Events.IMAGE.unregister(this);
        }

        final Drawable loading = getResources().getDrawable(R.drawable.ic_loading_anim);

        try {
            // Passes 60 to setFramesDuration(int) when the drawable's class declares that method;
            // any failure is ignored.
            Method m = loading.getClass().getDeclaredMethod("setFramesDuration", Integer.TYPE);
            m.invoke(loading, 60);
        }
        catch (final Exception t) {
        }

        setScaleType(ScaleType.CENTER);
        setImageDrawable(loading);
        loading.setVisible(true, true);

        mUrl = url;
        mCrop = crop;

        if(mPosted != null) {
            removeCallbacks(mPosted);
        }

        mPosted = null;
        mCallback = callback;
        mDelay = delayMs;

        if(params != null) {

            // MATCH_PARENT gives no pixel size, so a delegate view must supply one.
            if((params.width == ViewGroup.LayoutParams.MATCH_PARENT || params.height == ViewGroup.LayoutParams.MATCH_PARENT) && parent == null)
                throw new IllegalStateException("RequestFixedWidthImageView with MATCH_PARENT layout params requires a delegate view.");

            int w, h;

            if(parent == null) {
                // Both dimensions are fixed here because WRAP_CONTENT was already rejected; a
                // width of 200 with 8 padding on each side requests 184.
                w = params.width - getPaddingLeft() - getPaddingRight();
                h = params.height - getPaddingTop() - getPaddingBottom();
            }
            else {
                // A parent that has been laid out gives its real size; before layout, its measured
                // size is used instead.
                if(parent.getWidth() != 0 && parent.getHeight() != 0) {
                    w = parent.getWidth() - getPaddingLeft() - getPaddingRight();
                    h = parent.getHeight() - getPaddingTop() - getPaddingBottom();
                }
                else {
                    w = parent.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                    h = parent.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                }
            }

            // A zero or negative size sends nothing now, and the load waits for onSizeChanged or
            // onAttached.
            if (w > 0 && h > 0) {
                Events.IMAGE.register(this);

                mW = w;
                mH = h;

                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, w, h, mCrop);
            }
        }
        else {

            // With no layout params, the size can come only from the delegate view.
            if(parent == null) {
                throw new IllegalStateException("RequestFixedWidthImageView with MATCH_PARENT layout params requires a delegate view.");
            }

            int w, h;

            if(parent.getWidth() != 0 && parent.getHeight() != 0) {
                w = parent.getWidth() - getPaddingLeft() - getPaddingRight();
                h = parent.getHeight() - getPaddingTop() - getPaddingBottom();
            }
            else {
                w = parent.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                h = parent.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            }

            if (w > 0 && h > 0) {
                Events.IMAGE.register(this);

                mW = w;
                mH = h;

                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, w, h, mCrop);
            }
        }
    }

    private void checkLayoutParams(final ViewGroup.LayoutParams params) {
        if(params != null && (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT))
            throw new IllegalStateException("RequestFixedWidthImageView requires fixed layout width and height dimensions.");
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs only when the view first gets a non-zero size, and uses the full w and h without
        // subtracting padding.
        if((oldw == 0 || oldh == 0) && w > 0 && h > 0) {
            if(mRequestId == 0 && mUrl != null) {
                Events.IMAGE.register(this);

                mW = w;
                mH = h;

                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, w, h, mCrop);
            }
        }
    }

    @Override
    protected void onAttached() {

        // Reissues a load that was cancelled on detach, as long as the bitmap has not been
        // delivered yet.
        if(mRequestId == 0 && mUrl != null) {
            int w = getWidth() - getPaddingLeft() - getPaddingRight();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();

            if (w > 0 && h > 0) {
                Events.IMAGE.register(this);

                mW = w;
                mH = h;

                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, w, h, mCrop);
            }
        }
    }

    @Override
    protected void onDetached() {

        Version.CURRENT.cancelRequest(mRequestId);
        mRequestId = 0;
        Events.IMAGE.unregister(this);

        if(mPosted != null) {
            final Runnable cached = mPosted;

            mPosted = null;
            removeCallbacks(cached);
        }
    }

    public void onEventMainThread(Requests.BitmapEvent e) {

        if(e.requestId == mRequestId) {

            // Clearing mUrl stops onAttached and onSizeChanged from requesting the same image
            // again.
            mUrl = null;
            mRequestId = 0;
            Events.IMAGE.unregister(this);

            if(e.success) {

                if(mCallback != null) {
                    final Callback callback = mCallback;
                    postDelayed(mPosted = new Runnable() {
                        @Override
                        public void run() {
                            callback.onAsyncBitmapDone(true);
                        }
                    }, mDelay);
                }

                // Without cropping, a bitmap smaller than the requested size in both dimensions,
                // such as 150x80 for a 200x100 slot, is scaled up with FIT_CENTER.
                if(!mCrop && e.bitmap != null && e.bitmap.getWidth() < mW && e.bitmap.getHeight() < mH)
                    setScaleType(ScaleType.FIT_CENTER);
                else
                    setScaleType(mCrop ? ScaleType.CENTER_CROP : ScaleType.CENTER_INSIDE);

                setImageBitmap(e.bitmap);
            }
            else {

                if(mCallback != null) {
                    final Callback callback = mCallback;
                    postDelayed(mPosted = new Runnable() {
                        @Override
                        public void run() {
                            callback.onAsyncBitmapDone(false);
                        }
                    }, mDelay);
                }

                // On failure the image is cleared and a fixed background colour is shown in its
                // place.
                setScaleType(ScaleType.CENTER);
                setBackgroundColor(0x10808080);
                setImageDrawable(null);
            }
        }
    }

    public interface Callback {
        /** Called if loading is done. */
        public void onAsyncBitmapDone(boolean success);
    }
}
