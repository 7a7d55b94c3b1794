/*
 * Builds the home screen from a Home.Detailed: a two-slot image slideshow cycling through the
 * home's content images, a scrollable column of web blocks loaded with the current location, and a
 * postcard button that follows the scroll so it never passes the blocks button. The constructor
 * wires all three. onAttached and onDetached start and stop the slideshow timer and subscribe to
 * the main event bus, so that onEventMainThread can reload blocks when connectivity returns.
 * mIndex is shared by the slideshow step, the restore step and the saved state, so after a state
 * restore the saved image is reloaded into the visible slot.
 */
package fr.talrira.ui.views;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PostcardActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.NotifyingScrollView;
import fr.talrira.ui.widgets.PostcardButton;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Frame layout whose attach and detach hooks drive the slideshow timer and event-bus registration.
 */
public class HomeView extends AttachDetachFrameLayout {

    /**
     * Milliseconds between slideshow advances; the next advance is posted only after the previous
     * image load reports back, so the real period is this plus the load time.
     */
    private static final long DELAY = 8000;

    /**
     * Position in the home's content list of the image shown or being loaded; it wraps modulo the
     * content count.
     */
    private int mIndex = 0;
    /**
     * Slideshow step; it stays null when the home has no content, which is why the attach and
     * detach hooks check it.
     */
    private Runnable mCallback = null;
    /**
     * Reloads the image at mIndex into the displayed slot after a state restore; null when the
     * home has no content.
     */
    private Runnable mRestore = null;

    public HomeView (final Context context, final Home.Detailed home, final ItemFragment<Home.Detailed> fragment) {
        super(context);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setSaveEnabled(true);
        // A fixed id is needed for the framework to save and restore this view's state through
        // onSaveInstanceState and onRestoreInstanceState.
        setId(R.id.home);

        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.home, this, false);
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.slideshow);
        final List<? extends Item.Overview> items = home.getContent();
        final int count = items.size();

        if (count > 0) {
            MainActivity activity;
            // The context may be the activity itself or a wrapper around it; only one level of
            // unwrapping is tried, and anything else aborts construction.
            if (context instanceof MainActivity) {
                activity = (MainActivity) context;
            } else if (context instanceof ContextWrapper) {
                activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
            } else {
                throw new RuntimeException("Could not get activity context.");
            }

            final View frame = activity.findViewById(R.id.main_fragment);
            // A width of 0 means layout has not run yet; the outermost ancestor is then measured
            // exactly at the root view's size, so sizes exist before the first image request uses
            // frame.
            if (frame.getWidth() == 0) {
                View parent = lastParent(frame);
                View root = frame.getRootView();
                parent.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.EXACTLY));
            }

            // Slot 0 shows item 0 straight away, with no callback and no delay.
            RequestFixedWidthImageView item = (RequestFixedWidthImageView) flipper.getChildAt(0);
            item.setBitmapAsync(items.get(0).getImageUrl(), true, frame, null, 0);

            // Each run loads the next image into the hidden slot ((i + 1) % 2) and flips to it
            // only if the load succeeded. With 3 items and mIndex 2, the next index is 0. On
            // failure the index has still advanced, so that image is skipped on this pass.
            mCallback = new Runnable() {
                @Override
                public void run() {
                    final int i = flipper.getDisplayedChild();
                    RequestFixedWidthImageView item = (RequestFixedWidthImageView) flipper.getChildAt((i + 1) % 2);
                    mIndex = (mIndex + 1) % count;
                    item.setBitmapAsync(items.get(mIndex).getImageUrl(), true, frame,
                            new RequestFixedWidthImageView.Callback() {
                        @Override
                        public void onAsyncBitmapDone(boolean success) {
                            if (success) {
                                flipper.setDisplayedChild((i + 1) % 2);
                            }
                            // The step reschedules itself from the load callback, so the next
                            // advance waits until this load has finished.
                            postDelayed(mCallback, DELAY);
                        }
                    }, 500);
                }
            };

            mRestore = new Runnable() {
                @Override
                public void run() {
                    // Loads into whichever slot is displayed now, because the restored mIndex may
                    // differ from the image that slot holds.
                    final int i = flipper.getDisplayedChild();
                    RequestFixedWidthImageView item = (RequestFixedWidthImageView) flipper.getChildAt(i);
                    item.setBitmapAsync(items.get(mIndex).getImageUrl(), true, frame, null, 0);
                }
            };
        }

        NotifyingScrollView scrollView = (NotifyingScrollView) view.findViewById(R.id.scroller);

        setupFriction(scrollView);

        final LinearLayout blocks = (LinearLayout) view.findViewById(R.id.blocks);
        List<Home.Detailed.Block> blockList = home.getBlocks();
        // With no blocks, the whole scroller is hidden.
        scrollView.setVisibility(blockList.size() == 0 ? View.GONE : View.VISIBLE);
        final float density = getResources().getDisplayMetrics().density;

        // One location is read once and appended to every block URL as the lat and lng query
        // parameters.
        Location location = Locations.LISTENER.getLocationOrOverride();

        for (Home.Detailed.Block block : blockList) {
            // Block heights are in dp; for example, 150 at density 2.0 gives 300 px. The width is
            // fixed at 320 dp when the block is added.
            int height = Math.round(block.getHeight() * density);
            Uri uri = Uri.parse(block.getUrl()).buildUpon()
                    .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lng", String.valueOf(location.getLongitude()))
                    .build();
            final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Records the x of each down event; once a move drifts horizontally past the touch
            // slop, the scroll view is told to stop intercepting, so horizontal gestures reach the
            // page instead of scrolling the column.
            WebView blockView = new WebView(context) {
                private float mDownX = Float.NaN;
                @Override public boolean onTouchEvent(MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            if (!Float.isNaN(mDownX) && Math.abs(mDownX - event.getX()) > touchSlop) {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_DOWN: mDownX = event.getX(); break;
                    }
                    return super.onTouchEvent(event);
                }
            };
            blockView.getSettings().setJavaScriptEnabled(true);
            // Load errors hide the block; the connectivity-restored handler shows it again and
            // reloads it.
            blockView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    blockView.setVisibility(View.GONE);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The pages signal through custom schemes: ms-error: hides the block, and each
                    // ms- scheme is consumed by returning true so the WebView does not navigate to
                    // it.
                    if (url.startsWith("ms-error:")) {
                        blockView.setVisibility(View.GONE);
                        return true;
                    } else if (url.startsWith("ms-goto:")) {
                        // The payload follows the 8-character "ms-goto:" prefix. An http URL is
                        // posted as a web item, and a path starting with "/" is requested
                        // asynchronously. Success posts the item with home as its parent; failure
                        // posts an empty event. Any other payload is consumed with no action.
                        final String itemPath = url.substring(8);
                        if (itemPath.startsWith("http")) { // full URL: open as a web item
                            Events.MAIN.post(new Item.DetailedEvent(Version.CURRENT.createWeb(
                                            home.getSource(), home.getFullId(), "web", itemPath, itemPath, false),
                                    home));
                        } else if (itemPath.startsWith("/")) { // item path: request the item
                            Version.CURRENT.requestItem(home.getSource(), home.getFullId(), itemPath,
                                    new Requests.ItemEventCreator<Item.Detailed>() {
                                @Override
                                public Events.Event success(int code, final Item.Detailed item) {
                                    return new Item.DetailedEvent(item, home);
                                }

                                @Override
                                public Events.Event failure(int code) {
                                    return new Events.Event() {};
                                }
                            });
                        }
                        return true;
                    } else if (url.startsWith("ms-goto-ext:")){
                        // The text after the 12-character "ms-goto-ext:" prefix is opened by any
                        // browsable handler; if none exists, the error is only printed.
                        final Intent goToUrl = new Intent(Intent.ACTION_VIEW);
                        goToUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                        goToUrl.setComponent(null);
                        goToUrl.setData(Uri.parse(url.substring(12)));
                        try {
                            getContext().startActivity(goToUrl);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    } else if  (url.startsWith("ms-goto-app:")){
                        // The target package name comes from a string resource looked up by name
                        // at runtime. An installed app is launched; otherwise its store listing is
                        // opened through a market: URI, falling back to the web store page when no
                        // market handler exists.
                        String packageName = App.get().getPackageName();
                        final String appName = getResources().getString(
                                getResources().getIdentifier("museums_link_package","string",packageName));
                        if(appIsInstalled(appName)){
                            try {
                                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(appName);
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                 ex.printStackTrace();
                            }
                        }else{
                            try {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appName)));
                            } catch (ActivityNotFoundException anfe) {
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                            }
                        }
                        return true;
                    }
                    // Any other URL gets the default WebViewClient handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            blockView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The transparent background lets whatever lies behind the block show through
            // transparent parts of the page.
            blockView.setBackgroundColor(Color.TRANSPARENT);
            blocks.addView(blockView, new LinearLayout.LayoutParams(Math.round(320 * density), height));
            // Loading starts only after the block has been added to the column.
            blockView.loadUrl(uri.toString());
        }

        PostcardButton postcardButton = (PostcardButton) view.findViewById(R.id.postcard_button);
        if (home.hasPostcard()) {
            postcardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without camera permission the click goes to the permission screen; with it,
                    // PostcardActivity opens with the postcard frames URL.
                    if(ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(context, CameraPermissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, PostcardActivity.class);
                        intent.putExtra("url", home.getPostcardFramesUrl());
                        context.startActivity(intent);
                    }

                }
            });
        } else {
            postcardButton.setVisibility(GONE);
        }

        final ImageView blocksButton = (ImageView) view.findViewById(R.id.blocks_button);

        scrollView.setSaveEnabled(true);
        // Keeps the postcard button from moving past the blocks button, where t is the scroll
        // offset. With topMargin 20, height 60, blocksButtonTop 300 and t 250, 250 + 60 + 20 - 300
        // = 30 > 0, so the new top is 300 - 250 - 60 = -10 and the button's bottom moves up with
        // the blocks button. Once that sum is no longer positive, the button returns to topMargin.
        // setOffsetY records the shift from the margin.
        scrollView.setOnScrollListener(new NotifyingScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) postcardButton.getLayoutParams();
                final int topMargin = params.topMargin;
                final int height = postcardButton.getHeight();
                final int blocksButtonTop = blocksButton.getTop();
                int delta;
                if (t + height + topMargin - blocksButtonTop > 0) {
                    delta = blocksButtonTop - t - height - postcardButton.getTop();
                    if (delta != 0) {
                        postcardButton.setOffsetY(postcardButton.getTop() + delta - topMargin);
                        postcardButton.offsetTopAndBottom(delta);
                    }
                } else {
                    delta = topMargin - postcardButton.getTop();
                    if (delta != 0) {
                        postcardButton.setOffsetY(0);
                        postcardButton.offsetTopAndBottom(delta);
                    }
                }
            }
        });
    }

    /**
     * True when the package manager finds the package; NameNotFoundException maps to false.
     */
    private boolean appIsInstalled(String appName){
        PackageManager pm = App.get().getPackageManager();
        try{
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        }catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    // fix scrolling friction
    private void setupFriction (ScrollView scroller) {
        // Reaches ScrollView's private mScroller field by reflection and sets its OverScroller
        // friction to 0.1; any exception is swallowed, leaving the scroller's own friction.
        try {
            Field f = ScrollView.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            ((OverScroller) f.get(scroller)).setFriction(0.1f);
        } catch (Exception e) {
        }
    }

    /**
     * Climbs parents while they are Views and returns the last one reached; a null input returns
     * null.
     */
    private View lastParent (View in) {
        View out;
        while ((out = in) != null) {
            final ViewParent p = in.getParent();
            if (p instanceof View) {
                in = (View) p;
            } else {
                break;
            }
        }
        return out;
    }

    @Override
    protected void onAttached() {
        // Any pending step is removed before posting, so reattaching never queues two slideshow
        // timers, and the delay always starts from zero.
        if (mCallback != null) {
            removeCallbacks(mCallback);
            postDelayed(mCallback, DELAY);
        }
        Events.MAIN.register(this);
    }

    @Override
    protected void onDetached() {
        // Unregisters from the bus and cancels the pending slideshow step.
        Events.MAIN.unregister(this);
        if (mCallback != null) {
            removeCallbacks(mCallback);
        }
    }

    /**
     * Called by the event bus on the main thread; every WebView block is made visible and
     * reloaded, including blocks hidden by an earlier error.
     */
    public void onEventMainThread(ConnectivityReceiver.ConnectivityRestoredEvent event) {
        LinearLayout blocks = (LinearLayout) findViewById(R.id.blocks);
        for (int i = 0, n = blocks.getChildCount(); i < n; ++i) {
            View view = blocks.getChildAt(i);
            if (view instanceof WebView) {
                view.setVisibility(View.VISIBLE);
                ((WebView) view).reload();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves mIndex plus the outermost ancestor's size, so that a restore can measure the
        // hierarchy before layout and size the reloaded image.
        Parcelable superState = super.onSaveInstanceState();

        Context context = getContext();
        MainActivity activity;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        } else if (context instanceof ContextWrapper) {
            activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        View parent = lastParent(activity.findViewById(R.id.main_fragment));
        return new SavedState(superState, mIndex, parent.getWidth(), parent.getHeight());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not written by this class are passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mIndex = ss.index;

        Context context = getContext();
        MainActivity activity;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        } else if (context instanceof ContextWrapper) {
            activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        View frame = activity.findViewById(R.id.main_fragment);
        // Same pre-layout measuring as in the constructor, but using the saved size, because the
        // root may not have dimensions yet.
        if (frame.getWidth() == 0) {
            View parent = lastParent(frame);
            parent.measure(MeasureSpec.makeMeasureSpec(ss.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ss.height, MeasureSpec.EXACTLY));
        }
        // mRestore exists only when the home had content.
        if (mRestore != null) {
            mRestore.run();
        }
    }

    /**
     * Parcelable state holding the slideshow index and the ancestor size; writeToParcel and the
     * Parcel constructor must keep the same order: index, width, height.
     */
    public static class SavedState extends BaseSavedState {
        /**
         * Creator that the Parcelable contract requires, used to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final int index;
        private final int width;
        private final int height;

        public SavedState(Parcelable superState, int index, int width, int height) {
            super(superState);
            this.index = index;
            this.width = width;
            this.height = height;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(index);
            parcel.writeInt(width);
            parcel.writeInt(height);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            index = parcel.readInt();
            width = parcel.readInt();
            height = parcel.readInt();
        }
    }

}
