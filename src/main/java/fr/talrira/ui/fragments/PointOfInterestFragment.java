/*
 * Shows the points of interest of a route, or one point given through an overview, as swipeable
 * pages in a dialog, and plays their audio parts. The fragment reads the route or overview, the
 * selected id and an auto-play flag from its arguments or saved state, then hands them to a pager
 * adapter. The adapter builds each page from the point's items and handles clicks by posting data
 * events or opening a quiz dialog. It can also play the selected point's audio parts one after
 * another. A flag set while saving state keeps audio running and the dismiss listener silent when
 * the dialog is only being recreated.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.widgets.ActivationFrameLayout;
import fr.talrira.ui.widgets.LinkedSheetView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PointOfInterestFragment extends DialogFragment
{
    /**
     * Tag string that callers can use when showing this dialog, so it can be found again in the
     * fragment manager.
     */
    public static final String TAG = "POI_DIALOG";

    /**
     * The no-title style is set in the constructor so it is already in place when the framework
     * creates the dialog from this instance.
     */
    public PointOfInterestFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_PointOfInterest);
    }

    /**
     * Only one of these two is filled in, depending on which saveToBundle variant built the
     * arguments; the route is checked first when saving.
     */
    private Route.Detailed mRoute = null;
    private Route.PointOfInterest.POIOverview mOverview = null;
    private String mId = null;

    /**
     * True between onSaveInstanceState and the next view creation or resume, so a dismiss caused
     * by recreation does not stop audio or notify the listener.
     */
    private boolean mOrientationChange = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A new view means any earlier save has been handled, so later dismissals count as real
        // ones again.
        mOrientationChange = false;
        // On first creation there is no saved state, so the arguments written by saveToBundle are
        // read through the same bundle keys.
        if(savedInstanceState == null) savedInstanceState = getArguments();

        mRoute = bundleToRoute(savedInstanceState);
        mOverview = bundleToOverview(savedInstanceState);
        mId = bundleToId(savedInstanceState);
        boolean autoPlayAudio = bundleToPlayAudio(savedInstanceState);

        // The layout needs an Activity context; when the inflater holds a wrapper, one layer is
        // unwrapped and a new inflater is built on the base context, and any other context type
        // aborts with an exception.
        Context context = inflater.getContext();
        if(!(context instanceof Activity)) {
            if(context instanceof ContextWrapper) {
                context = ((ContextWrapper)context).getBaseContext();
                inflater = LayoutInflater.from((Activity) context);
            }
            else throw new RuntimeException("Could not get activity context.");
        }

        View view = inflater.inflate(R.layout.fragment_poi, container, false);

        ViewPager pager = (ViewPager)view.findViewById(R.id.poi_pager);
        Adapter adapter = new Adapter(this, mRoute, mOverview, autoPlayAudio, mId);
        pager.setAdapter(adapter);
        // Opens on the page of the requested point; an unknown or null id gives -1, which
        // ViewPager clamps to the first page.
        pager.setCurrentItem(adapter.indexOf(mId));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared again when the dialog comes back without its view being recreated.
        mOrientationChange = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Touching outside the dialog or pressing back dismisses it, which reaches onDismiss and
        // stops the audio.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns null when the arguments were built from an overview instead of a route.
     */
    private static Route.Detailed bundleToRoute(final Bundle bundle) {
        Bundle route = bundle.getBundle("ROUTE");
        if(route == null) return null;
        // Bundleable.Extractor rebuilds the object from the nested bundle; the cast assumes that
        // bundle came from Route.Detailed.toBundle.
        return (Route.Detailed) Bundleable.Extractor.fromBundle(route);
    }

    /**
     * Returns null when the arguments were built from a route instead of an overview.
     */
    private static Route.PointOfInterest.POIOverview bundleToOverview(final Bundle bundle) {
        Bundle overview = bundle.getBundle("POI_OVERVIEW");
        if(overview == null) return null;
        return (Route.PointOfInterest.POIOverview) Bundleable.Extractor.fromBundle(overview);
    }

    private static String bundleToId(final Bundle bundle) { return bundle.getString("POI_ID"); }

    private static boolean bundleToPlayAudio(final Bundle bundle) {
        // A missing key reads as false, so auto-play stays off unless it was asked for.
        return bundle.getBoolean("PLAY_AUDIO");
    }

    /**
     * Argument builder for the route case, in which every point of every track becomes a page; the
     * route must not be null because its toBundle is called.
     */
    public static void saveToBundle(final Bundle bundle, final Route.Detailed route, final String id,
                                    final boolean autoPlayAudio) {
        bundle.putBundle("ROUTE", route.toBundle());
        bundle.putString("POI_ID", id);
        bundle.putBoolean("PLAY_AUDIO", autoPlayAudio);
    }

    /**
     * Argument builder for the single-point case, in which the dialog shows one page plus a button
     * that opens the whole route.
     */
    public static void saveToBundle(final Bundle bundle,
                                    final Route.PointOfInterest.POIOverview overview, final String id,
                                    final boolean autoPlayAudio) {
        bundle.putBundle("POI_OVERVIEW", overview.toBundle());
        bundle.putString("POI_ID", id);
        bundle.putBoolean("PLAY_AUDIO", autoPlayAudio);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Set before anything else so that a dismiss following this save is treated as recreation
        // rather than a real close.
        mOrientationChange = true;

        super.onSaveInstanceState(bundle);
        final Route.Detailed route = mRoute;
        final Route.PointOfInterest.POIOverview overview = mOverview;
        final String id = mId;

        if(route != null) {
            // Auto-play is saved as false, so a recreated dialog does not start the audio queue a
            // second time.
            saveToBundle(bundle, route, id, false);
        }
        else if(overview != null) {
            saveToBundle(bundle, overview, id, false);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // On a real close, the shared player is stopped and the caller is told; during recreation
        // both steps are skipped and playback goes on.
        if(!mOrientationChange) {
            Audio.INSTANCE.stopPlaying();
            if(mDismissListener != null) mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * At most one listener is kept; setting a new one replaces the old one, and null turns the
     * notification off.
     */
    private DialogInterface.OnDismissListener mDismissListener = null;

    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Pager adapter that builds one page per point of interest, reuses detached pages and drives
     * the auto-play queue through its own event handler.
     */
    private static class Adapter extends PagerAdapter {
        private final DialogFragment mFragment;
        private final Route.Detailed mRoute;
        private final Route.PointOfInterest.POIOverview mOverview;
        private final String mSource;
        /**
         * Flat list of pages: all points of every track in track order, or just the overview's
         * point when there is no route.
         */
        private final Route.PointOfInterest[] mItems;

        /**
         * The adapter keeps its own observable for observers instead of the one in PagerAdapter,
         * so the register, unregister and notify overrides below all go through it.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        /**
         * Not final: a manual stop or the end of the queue clears it, which ends the auto-play
         * chain.
         */
        private boolean mAutoPlayAudio;
        private final String mIdPoi; // ID of POI passed as parameter : used to know whether it is the current POI or not

        // List for multiple parts of POI that must be automatically played in a row
        private List<Pair<View,String>> mAudioAuto = new ArrayList<>();

        public Adapter(final DialogFragment fragment, final Route.Detailed route, final Route.PointOfInterest.POIOverview overview,
                final boolean autoPlayAudio, final String idPoi) {
            super();
            mFragment = fragment;
            mRoute = route;
            mOverview = overview;
            // The source picks the theme colors and is passed to the audio player; it comes from
            // whichever of route or overview was supplied.
            mSource = (route == null ? overview.getSource() : route.getSource());
            mAutoPlayAudio = autoPlayAudio;
            mIdPoi = idPoi;

            if(route == null)
                mItems = new Route.PointOfInterest[]{overview.getPointOfInterest()};
            else {
                // First pass only counts the points so the array can be sized exactly; e.g. tracks
                // with 2 and 3 points give 5 pages, and the second pass copies the second track's
                // points to indices 2 to 4.
                Route.Track[] tracks = route.getTracks();
                int length = 0;

                for(Route.Track track : tracks)
                    length += track.getPointsOfInterest().length;

                Route.PointOfInterest[] items = new Route.PointOfInterest[length];
                tracks = route.getTracks();
                int index = 0;

                for(Route.Track track : tracks) {
                    Route.PointOfInterest[] trackItems = track.getPointsOfInterest();
                    System.arraycopy(trackItems, 0, items, index, trackItems.length);
                    index += trackItems.length;
                }

                mItems = items;
            }
        }

        /**
         * Compares by identity, so it only finds the same instance held in mItems; the result plus
         * one is the page number shown in the header.
         */
        public int indexOf(final Route.PointOfInterest item) {
            final int length = mItems.length;

            for(int i = 0; i < length; ++i)
                if(mItems[i] == item) return i;

            return -1;
        }

        /**
         * Compares ids with equals; a null id gives -1, as does an id that matches no page.
         */
        public int indexOf(final String id) {
            final int length = mItems.length;
            if(id == null) return -1;

            for(int i = 0; i < length; ++i)
                if(mItems[i].getId().equals(id)) return i;

            return -1;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        /**
         * Calls super so the pager updates itself, then tells the observers registered through the
         * overrides below.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mDataSetObservable.notifyChanged();
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Builds a fresh page whose header background and number text take the source's main
         * color.
         */
        private View newView(final LayoutInflater inflater, final ViewGroup container) {
            View view = inflater.inflate(R.layout.poi, container, false);
            View header = view.findViewById(R.id.poi_header);
            final int color = App.Colors.MAIN.getColor(mSource);
            header.setBackgroundColor(color);
            ((TextView)header.findViewById(R.id.poi_number)).setTextColor(color);
            return view;
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity is the right test
         * here.
         */
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        /**
         * Pages removed by destroyItem are pushed here and taken again by instantiateItem, so page
         * views are reused instead of inflated each time.
         */
        private LinkedList<View> mRecycle = new LinkedList<>();

        Route.PointOfInterest getItem(final int position) {
            return mItems[position];
        }

        /**
         * Fills a page, new or reused, for the point at the position: it clears the old item rows,
         * sets up the header and the go-to-route button, then adds one row per item with its click
         * handling.
         */
        public View getView(final int position, final View convertView, final ViewGroup container) {
            final Route.PointOfInterest item = mItems[position];
            final boolean isStage = (item instanceof Route.Stage);
            final boolean isSpecial = (isStage ? ((Route.Stage)item).isSpecial() : false);

            final Context context = container.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);

            View view = (convertView != null ?
                    convertView :
                    newView(inflater, container)); // Note if using convertView, ViewPager was already
                                                   // calling removeView method, do not use it again

            ViewGroup poiLayout = (ViewGroup)(view.findViewById(R.id.poi_container));
            // Child 0 is the header; every other child is removed by always removing index 1, e.g.
            // 4 children give 3 removals and leave only the header.
            final int childCount = poiLayout.getChildCount();
            for(int i = 1; i < childCount; ++i) poiLayout.removeViewAt(1);

            // The load bar lives in the fragment's own layout, so this needs the fragment view to
            // exist, which holds once onCreateView has set the adapter.
            final ListingUpdateBar loadBar = (ListingUpdateBar)(mFragment.getView()
                    .findViewById(R.id.poi_load_bar));
            final ListingUpdateBar updateBar = loadBar;

            // Closes fragment and update bar when data is fully loaded
            final Runnable dismissCallback = new Runnable() {
                // Used when the clicked item opens a new screen that replaces this dialog: the
                // load bar stops and the dialog closes once loading ends.
                @Override public void run() {
                    updateBar.stop(); // Stops load bar
                    mFragment.dismiss(); // And dialog fragment too
                }
            };

            // For elements with their own Activity or Fragment : only stop load bar when data is fully loaded
            // (do not close containing dialog)
            final Runnable stopCallback = new Runnable() {
                // Used when the clicked item opens its own screen over the dialog: only the load
                // bar stops, and the dialog stays open.
                @Override public void run() { updateBar.stop(); }
            };

            View goToRoute = view.findViewById(R.id.goto_route);
            // The button appears only in the single-point case, where the route itself is not
            // loaded yet.
            goToRoute.setVisibility(mOverview != null ? View.VISIBLE : View.GONE);
            if(goToRoute.getVisibility() == View.VISIBLE) {
                final Runnable callback = dismissCallback;
                goToRoute.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View v) {
                        // A minimal route overview built from the point's route id, enough for the
                        // data event to load that route; most fields are empty or neutral.
                        final Item.Overview overview = new Item.Overview() {
                            @Override public String getName() {
                                return "overview";
                            }
                            @Override public String getType() {
                                return "route";
                            }
                            @Override public String getFullId() {
                                return item.getRouteFullId();
                            }

                            @Override public boolean isAvailableOffline() { return true; }
                            @Override public boolean canDisplayAsMenu() { return false; }
                            @Override public String getSource() {
                                // The source is the part of the full id before the first colon,
                                // e.g. "abc:42" gives "abc".
                                return item.getRouteFullId().substring(0, item.getRouteFullId().indexOf(':'));
                            }
                            @Override public boolean hasDeals() { return false; }
                            @Override public String getParentId() { return null; }
                            @Override public String getLocationName() { return null; }
                            @Override public float getLatitude() { return Float.NaN; }
                            @Override public float getLongitude() { return Float.NaN; }
                            @Override public String getImageUrl() { return null; }
                            @Override public Item.LabelRating[] getLabelRatings() { return new Item.LabelRating[0]; }
                            @Override public long getStartTime() { return 0; }
                            @Override public long getEndTime() { return 0; }
                            @Override public int getRating() { return 0; }
                            @Override public int getRatingCount() { return 0; }
                            @Override public int getStickerImageResourceId() { return 0; }

                            @Override
                            public Bundle toBundle() {
                                // This overview is only passed within the running app and is never
                                // meant to be stored in a bundle.
                                throw new RuntimeException();
                            }
                        };

                        // The same callback serves as both callbacks of the event, so the load bar
                        // stops and the dialog closes in either case.
                        updateBar.start();
                        Events.DATA.post(new Item.OverviewEvent(overview, null, callback, callback));
                    }
                });
            }

            // Stages show their own label; other points show their 1-based position in the flat
            // list, e.g. the third page reads 3.
            View poiHeader = poiLayout.findViewById(R.id.poi_header);
            ((TextView)poiHeader.findViewById(R.id.poi_number)).setText(isStage ?
                    ((Route.Stage)item).getLabel() : indexOf(item)+1 + "");
            // The sticker appears only for stages marked special; it is hidden otherwise because a
            // reused page may still show it.
            View stageSticker = poiHeader.findViewById(R.id.poi_stage_sticker);
            if(isSpecial) stageSticker.setVisibility(View.VISIBLE);
            else stageSticker.setVisibility(View.GONE);
            ((TextView)poiHeader.findViewById(R.id.poi_name)).setText(item.getName());

            final int alternateColor = App.Colors.ALTERNATE.getColor(mSource);
            Item[] items = item.getItems();
            // Resource flag telling whether a stage's first item, when it is a sheet, is shown as
            // a linked sheet at the top.
            boolean autoLinkSheet = context.getResources().getBoolean(R.bool.auto_link_stage_first_sheet);

            // Toggled for each item: colored background on every other item, starting with the first one
            boolean first = false;
            // Index of the current item in the point's item list, counted from 0; only the sheet
            // branch reads it, to spot the first item.
            int id = -1;
            for(final Item it : items) {
                first = !first;
                ++id;

                // Each branch below casts to the detailed or overview type it expects and adds one
                // row; an item of any other type adds nothing but still moves the color toggle and
                // the index.
                if(it instanceof Pictures) {
                    // The cast assumes pictures are always delivered in detailed form here.
                    final Pictures.Detailed pictures = (Pictures.Detailed) it;

                    final View layout = inflater.inflate(R.layout.poi_pictures, poiLayout, false);
                    TextView pictureCount = (TextView) layout.findViewById(R.id.poi_picture_count);
                    pictureCount.setText(
                            "(" + pictures.getPictureUrls().length + ")");

                    final ViewGroup picturesGroup = (ViewGroup) layout.findViewById(R.id.poi_pictures);

                    for (String filename : pictures.getPictureUrls()) {
                        View pictureLayout = inflater.inflate(R.layout.poi_picture, picturesGroup,false);
                        ((RequestFixedWidthImageView) pictureLayout.findViewById(R.id.picture)).setBitmapAsync(filename, true);
                        picturesGroup.addView(pictureLayout);
                    }

                    if (first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);

                    // A click anywhere on the row is passed on to the picture strip, so both open
                    // the gallery the same way.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            picturesGroup.performClick();
                        }
                    });

                    final Runnable callback = stopCallback;
                    picturesGroup.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            updateBar.start();
                            // The route, which may be null, goes along with the pictures, and only
                            // the load bar stops when loading ends.
                            Events.DATA.post(new Item.DetailedEvent(pictures, mRoute, callback));
                        }
                    });
                }
                else if(it instanceof fr.talrira.core.types.Audio) {
                    final fr.talrira.core.types.Audio.Detailed audio = (fr.talrira.core.types.Audio.Detailed) it;

                    final View layout = inflater.inflate(R.layout.poi_audio, poiLayout, false);

                    final View button = layout.findViewById(R.id.poi_audio_button);
                    final MediaSeekBar bar = (MediaSeekBar)layout.findViewById(R.id.poi_audio_bar);
                    bar.setColor(App.Colors.MAIN.getColor(mSource));
                    final TextView duration = (TextView) layout.findViewById(R.id.poi_audio_time);
                    // Starts unselected because a reused or new row has no playback state; the
                    // attach listener below restores it if this url is already playing.
                    button.setSelected(false);

                    // This one object is both the click handler and the receiver of the player's
                    // end and duration events, so it must be registered with Events.MAIN to update
                    // its button and bar.
                    final View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(button.isSelected()) {
                                // The button and bar reset only when the player reports a stop;
                                // stopping by hand also cancels the rest of the auto-play queue.
                                if(Audio.INSTANCE.stopPlaying()) {
                                    button.setSelected(false);
                                    bar.stop();
                                    mAutoPlayAudio = false; // Stop and cancel any other audio for auto play
                                }
                            } else {
                                if (!Events.MAIN.isRegistered(this)) Events.MAIN.register(this);
                                // The button shows as playing only if the player accepts the url;
                                // the bar starts later, when the duration event arrives.
                                if(Audio.INSTANCE.startPlaying(audio.getUrl(), mSource)) {
                                    button.setSelected(true);
                                }
                            }
                        }

                        // Events carry the url, so each row checks that the event is for its own
                        // audio before changing its controls.
                        public void onEventMainThread(Audio.EndUrlEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                button.setSelected(false);
                                bar.stop();
                            }
                        }

                        public void onEventMainThread(Audio.AudioPlayDurationEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                // The bar is given the duration and the time label, plus a task
                                // that resets the controls when the bar finishes.
                                bar.setDuration(event.duration, duration, new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setSelected(false);
                                        bar.stop();
                                    }
                                });
                                bar.start();
                            }
                        }
                    };
                    button.setOnClickListener(listener);

                    // Registration follows the row's attachment, so rows of pages the pager has
                    // removed stop getting events and a row coming back picks up playback that is
                    // still running.
                    button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            if (!Events.MAIN.isRegistered(listener)) Events.MAIN.register(listener);
                            if (Audio.INSTANCE.isPlayingUrl(audio.getUrl())) {
                                button.setSelected(true);
                                // Resumes the bar from the player's start time and duration, so
                                // the progress matches audio that went on while the row was
                                // detached.
                                bar.resume(Audio.INSTANCE.getStartTime(), Audio.INSTANCE.getDuration(), duration,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                button.setSelected(false);
                                                bar.stop();
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            if (Events.MAIN.isRegistered(listener)) Events.MAIN.unregister(listener);
                        }
                    });

                    // If it is the POI which has been clicked in a route page and auto-play is on,
                    // then we start the audio part automatically
                    if (position == indexOf(mIdPoi) && mAutoPlayAudio) {
                        // Auto-play applies only on the page of the requested point; each of its
                        // audio rows joins the queue in item order.
                        boolean queued = false;
                        for (int i = 0; i < mAudioAuto.size(); ++i) {
                            // A recreated page has new rows for the same urls, so a url already
                            // queued has its row replaced instead of being added twice.
                            if (audio.getUrl().equals(mAudioAuto.get(i).second)) {
                                mAudioAuto.set(i, new Pair(layout, audio.getUrl()));
                                queued = true;
                            }
                        }
                        if (!queued) mAudioAuto.add(new Pair(layout, audio.getUrl()));
                        // Playback starts only when this is the first queued part and nothing
                        // plays it yet; later parts wait for the adapter's end handler to chain
                        // them.
                        if (!Audio.INSTANCE.isPlayingUrl(audio.getUrl()) && mAudioAuto.size() == 1) {
                            if (!Events.MAIN.isRegistered(listener))
                                Events.MAIN.register(listener);
                            startAutoPlay(button, audio.getUrl());
                        }
                    }

                    if (first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);
                }
                else if(it instanceof Video) {
                    // The thumbnail url comes through a callback, and the image is then loaded
                    // into the row's view.
                    final Video.Detailed video = (Video.Detailed)it;
                    View layout = inflater.inflate(R.layout.poi_video, poiLayout, false);
                    final RequestFixedWidthImageView thumbnail =
                            (RequestFixedWidthImageView)layout.findViewById(R.id.video_thumbnail);

                    Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
                        @Override public void onThumbnailUrl(final String url) {
                            thumbnail.setBitmapAsync(url, true);
                        }
                    });

                    ((TextView)layout.findViewById(R.id.poi_video_name)).setText(video.getName());
                    if(first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);

                    final Runnable callback = stopCallback;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            updateBar.start();
                            Events.DATA.post(new Item.DetailedEvent(video, mRoute, callback));
                        }
                    });
                }
                else if(it instanceof Quiz.Detailed) {
                    // The row previews the first question with its difficulty and points, and
                    // shows the total question count in brackets.
                    final Quiz.Detailed quiz = (Quiz.Detailed)it;
                    View layout = inflater.inflate(R.layout.poi_quiz, poiLayout, false);
                    TextView question = (TextView)layout.findViewById(R.id.poi_quiz_first_question);
                    TextView points = (TextView)layout.findViewById(R.id.poi_quiz_first_points);
                    TextView count = (TextView)layout.findViewById(R.id.poi_quiz_count);

                    final Quiz.Question[] questions = quiz.getQuestions();
                    count.setText("(" + questions.length + ")");

                    // A quiz with no questions shows only the count "(0)"; the preview fields keep
                    // whatever text the layout holds.
                    if(questions.length > 0) {
                        Quiz.Question firstQuestion = questions[0];
                        question.setText(firstQuestion.getText());
                        final Resources res = context.getResources();
                        points.setText(
                                firstQuestion.getDifficulty().getString(context) + " (" +
                                res.getQuantityString(R.plurals.number_of_points,
                                        firstQuestion.getPoints(),
                                        firstQuestion.getPoints()
                                ) + ")"
                        );
                    }

                    if(first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            Bundle args = new Bundle();
                            // With a route, totals cover every quiz question in the route;
                            // otherwise they are summed from this quiz alone, e.g. questions worth
                            // 2 and 3 give 5 points.
                            final int totalQuestionCount =
                                    (mRoute == null ?
                                            quiz.getQuestions().length :
                                            mRoute.getTotalQuizQuestionCount()
                                    );

                            final int totalPoints;
                            if(mRoute == null) {
                                int points = 0;
                                for(Quiz.Question q : quiz.getQuestions())
                                    points += q.getPoints();
                                totalPoints = points;
                            }
                            else totalPoints = mRoute.getTotalQuizQuestionPoints();

                            QuizFragment.saveToBundle(args, quiz, totalQuestionCount, totalPoints);
                            // The quiz opens as a child dialog of this fragment, so it is shown
                            // over this dialog and does not close it.
                            FragmentManager fm = mFragment.getChildFragmentManager();
                            QuizFragment fragment = new QuizFragment();
                            fragment.setArguments(args);
                            fragment.show(fm, "QUIZ_DIALOG");
                        }
                    });
                }
                else if(it instanceof Sheet.Overview) {
                    final Sheet.Overview overview = (Sheet.Overview)it;

                    // A stage's first sheet is linked when the resource flag allows it, and so is
                    // any sheet whose type is "linked_sheet".
                    if((isStage && id == 0 && autoLinkSheet) ||
                            "linked_sheet".equals(it.getType())) {
                        LinkedSheetView sheetView = new LinkedSheetView(context);
                        // The second argument tells the view whether the point has other items
                        // besides this sheet.
                        sheetView.link(overview, items.length > 1);
                        // Linked sheets go right after the header, ahead of rows added earlier,
                        // and take no alternate background.
                        poiLayout.addView(sheetView, 1); // The first child is the .poi_header

                        // Opening a sheet replaces this dialog, so the dialog closes when loading
                        // ends.
                        final Runnable callback = dismissCallback;
                        sheetView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                updateBar.start();
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, callback, callback));
                            }
                        });
                    }
                    else {
                        // Plain sheets use the usual list row with no subtitle and follow the same
                        // alternate background as the other rows.
                        final ItemAdapterView<Sheet.Overview> sheetView = new ItemAdapterView<Sheet.Overview>(context, false, false) {
                            @Override
                            protected String getSubtitle(Sheet.Overview overview) {
                                return null;
                            }
                        };

                        sheetView.inflate();
                        sheetView.link(overview, 0, false, false);

                        if (first) sheetView.setBackgroundColor(alternateColor);
                        poiLayout.addView(sheetView);

                        final Runnable callback = dismissCallback;
                        sheetView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                updateBar.start();
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, callback, callback));
                            }
                        });
                    }
                }
                else if(it instanceof Message.Detailed) {
                    // Text items are shown as they are, with no click handling.
                    final Message.Detailed message = (Message.Detailed)it;
                    View layout = inflater.inflate(R.layout.poi_text, poiLayout, false);
                    ((TextView)layout.findViewById(R.id.poi_text_content))
                            .setText(message.getText());
                    if(first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);
                }
                else if(it instanceof Panorama.Detailed) {
                    final Panorama.Detailed panorama = (Panorama.Detailed)it;
                    View layout = inflater.inflate(R.layout.poi_panorama, poiLayout, false);
                    ((TextView)layout.findViewById(R.id.poi_panorama_name)).setText(panorama.getName());
                    if(first) layout.setBackgroundColor(alternateColor);
                    poiLayout.addView(layout);

                    // Panoramas open over the dialog, so only the load bar stops when loading
                    // ends.
                    final Runnable callback = stopCallback;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(final View v) {
                            updateBar.start();
                            Events.DATA.post(new Item.DetailedEvent(panorama, mRoute, callback));
                        }
                    });
                }
            }

            return view;
        }

        /**
         * Adapter-level end handler that advances the auto-play queue; it is registered only by
         * startAutoPlay.
         */
        public void onEventMainThread(Audio.EndUrlEvent event) {
            // When auto-play was cancelled, by a manual stop or by finishing, the handler
            // unregisters itself and does nothing more.
            if (!mAutoPlayAudio) {
                if (Events.MAIN.isRegistered(this))
                    Events.MAIN.unregister(this);
                return;
            }

            for (int i = 0; i < mAudioAuto.size(); ++i) {
                if (event.url.equals(mAudioAuto.get(i).second)) {
                    // The index is moved forward inside the test; e.g. with queue [A, B], the end
                    // of A starts B, and the end of B finds no next part and finishes the chain.
                    if (mAudioAuto.size() > ++i) { // Next audio part
                        startAutoPlay(mAudioAuto.get(i).first.findViewById(R.id.poi_audio_button), mAudioAuto.get(i).second);
                    }
                    else {
                        // No more audio to play
                        mAutoPlayAudio = false;
                        if (Events.MAIN.isRegistered(this))
                            Events.MAIN.unregister(this);

                        // If no click on light modale then dismiss fragment
                        // Only check for the first audio part because it means its relative activation frame layout has/not
                        // been activated, unlike the others which will always be activated since here
                        if (mAudioAuto.size() > 0 && !wasActivated(mAudioAuto.get(0).first))
                            mFragment.dismiss();
                    }
                    // Stops the search after the ended url has been handled, since the index was
                    // changed above.
                    break;
                }
            }
        }

        /**
         * Checks if the nearest ActivationFrameLayout among a view and its parents has been activated.
         * @param v View to check.
         * @return Whether that ActivationFrameLayout has been activated; true if there is none.
         */
        private static boolean wasActivated(final View v) {
            // Walks from the view up through its parents to the first ActivationFrameLayout; a
            // null view, or no such layout up to the root, counts as activated.
            if (v == null)
                return true;
            if (v instanceof ActivationFrameLayout)
                return ((ActivationFrameLayout) v).wasActivated();
            final ViewParent viewParent = v.getParent();
            if (viewParent instanceof View)
                return wasActivated((View) viewParent);
            return true;
        }

        /**
         * Register event listener if needed and start playing provided audio.
         * @param button Button to select.
         * @param url Audio url.
         */
        private void startAutoPlay(final View button, final String url) {
            // Registering here lets onEventMainThread above chain the next part; the button is
            // marked playing whatever the player returns.
            if (!Events.MAIN.isRegistered(this))
                Events.MAIN.register(this);
            button.setSelected(true);
            Audio.INSTANCE.startPlaying(url, mSource);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // poll takes the most recently recycled page, or null when none is left, in which case
            // getView inflates a new one.
            final View view = getView(position, mRecycle.poll(), container);
            container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Only views are handled, since instantiateItem always returns its page view; the view
            // is removed, then kept for reuse.
            if(object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                mRecycle.push(view);
            }
        }
    }
}
