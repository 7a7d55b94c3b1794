package fr.talrira.ui.views;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MenuEventTextView;

import java.util.Date;
import java.util.Map;

/**
 * Listing view of people, with a map showing their positions.
 */
public class PeopleView extends ListingView implements ViewWithInit {

    /**
     * True while the flipper shows a detail child. People updates wait until the listing is back.
     */
    private boolean mDetails = false;
    /**
     * Set by every PeopleEvent. Cleared only when a flip back to the listing runs the waiting
     * update.
     */
    private boolean mPendingUpdate = false;

    public PeopleView(final Context context, final People.Detailed people, final ItemFragment<People.Detailed> fragment) {
        super(context, people, fragment);
    }

    @Override
    protected AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> createMapView(Context context) {
        return new PeopleListingMapView(context, R.id.map, false);
    }

    @Override
    protected void onFlipperChildChanged(boolean showingDetail) {
        // Also runs on an unchanged flip while an update is waiting, so a waiting update is not
        // lost.
        if (mDetails != showingDetail || mPendingUpdate) {
            mDetails = showingDetail;
            if (!mDetails && mPendingUpdate) {
                mPendingUpdate = false;
                Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
                update();
            }
        }
        super.onFlipperChildChanged(showingDetail);
    }

    public void onEvent(People.PeopleEvent event) {
        mPendingUpdate = true;
        if (!mDetails) {
            // Only FORCE_UPDATE asks for a forced retry.
            update(event == People.PeopleEvent.FORCE_UPDATE);
        }
    }

    /**
     * Social status changes are turned into CHANGED, so they follow the same deferral as people
     * events.
     */
    public void onEvent(SocialStatus.SocialStatusEvent event) {
        Events.MAIN.post(People.PeopleEvent.CHANGED);
    }

    public void onEvent(SocialStatus.SocialStatusChangeEvent event) {
        Events.MAIN.post(People.PeopleEvent.CHANGED);
    }

    private void update () {
        update(false);
    }

    private void update (final boolean forceRetry) {
        final Listing.Detailed listing = mListing;
        // The same callback goes with both the success and the failure event.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };
        People.Data.MANAGER.request(listing.getName(), forceRetry, new Requests.ItemEventCreator<Listing.Detailed>() {
            @Override
            public RefreshEvent success(int code, Listing.Detailed data) {
                return new RefreshEvent(true, data, code, callback);
            }

            @Override
            public RefreshEvent failure(int code) {
                return new RefreshEvent(false, null, code, callback);
            }
        });
    }

    public void onEvent(People.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    public void onEvent(People.NoUpdateEvent event) {
        Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
    }

    /**
     * Sums unread counts of people who are not blacklisted, across all pages, for the chat menu
     * badge. Then the shared refresh handling runs.
     */
    public void onEventMainThread (RefreshEvent event) {
        short count = 0;
        for (Listing.Detailed.Page page : ((People.Detailed) event.item).getPages()) {
            for (Item.Overview overview : page.getContent()) {
                if (overview instanceof Person.Overview) {
                    Person.Overview person = (Person.Overview) overview;
                    if (!person.isBlacklisted()) {
                        count += ((Person.Overview) overview).getUnreadCount();
                    }
                }
            }
        }
        Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", count));
        onRefreshEvent(event);
    }

    private static class RefreshEvent extends ListingView.AbstractRefreshEvent {
        public RefreshEvent (boolean success, Listing.Detailed item, int index, Runnable callback) {
            super(success, item, index, callback);
        }
    }

    private class PeopleListingMapView extends ListingMapView {
        public PeopleListingMapView(Context context, int contentId, boolean indoor) {
            super(context, contentId, indoor);
        }

        @Override
        protected float zoomLevel(float centralLatitude, float latDelta, float longitude) {
            // Before layout, or without a map, the stored zoom is kept.
            if (mMap != null && getWidth() > 0 && getHeight() > 0) {
                // zoom that fits both the latitude span and the longitude span into the view
                double topWorldPixel = latRad(centralLatitude + latDelta);
                double bottomWorldPixel = latRad(centralLatitude - latDelta);
                double latitudeFraction = (topWorldPixel - bottomWorldPixel) / Math.PI;

                // A negative span gets 360 added, so -10 becomes 350.
                if (longitude < 0) {
                    longitude = longitude + 360;
                }
                double longitudeFraction = longitude / 360;

                double latitudeZoom = zoom(getHeight(), 256, latitudeFraction);
                double longitudeZoom = zoom(getWidth(), 256, longitudeFraction);

                // Takes the larger of the two zooms minus one, capped at 18. For example, 12.4 and
                // 11.0 give 11.4.
                return (float) Math.min(18, Math.max(latitudeZoom, longitudeZoom) - 1);
            } else {
                return mZoom;
            }
        }

        @Override
        public boolean fit(boolean animated, boolean forceDefault) {
            // The result of super.fit is returned unchanged. Without a map the result is false.
            boolean isLiveContainer = super.fit(animated, forceDefault);

            if (mMap == null) {
                return false;
            }

            final String source = App.get().getSource();

            // RectF holds latitude on x and longitude on y, so width() is the latitude span. A
            // negative inset grows the box by half the extent on each side. Example: center (10.0,
            // 20.0) with extent (0.2, 0.4) gives x 9.9 to 10.1 and y 19.8 to 20.2.
            final RectF source_area = new RectF(
                    App.Geolocation.CENTER.getLatitude(source),
                    App.Geolocation.CENTER.getLongitude(source),
                    App.Geolocation.CENTER.getLatitude(source),
                    App.Geolocation.CENTER.getLongitude(source)
            );
            source_area.inset(App.Geolocation.EXTENT.getLatitude(source) / -2,
                    App.Geolocation.EXTENT.getLongitude(source) / -2);
            float lat_diff = source_area.width();
            float lng_diff = source_area.height();

            // Passes the current time and 3,600,000 ms, which is one hour.
            final Location user_location = Locations.LISTENER.getLocation(new Date().getTime(), 1000 * 60 * 60);
            if (user_location == null) {
                // A span under 0.00001 degrees falls back to a fixed 0.001. Otherwise the span is
                // divided by 1.2, so 0.2 becomes about 0.167.
                if (lat_diff < 0.00001 || lng_diff < 0.00001) {
                    setCenterAndZoom(source_area.centerX(), source_area.centerY(), 0.001f, 0.001f, forceDefault);
                } else {
                    setCenterAndZoom(source_area.centerX(), source_area.centerY(), lat_diff / 1.2f, lng_diff / 1.2f, forceDefault);
                }
            } else {
                if (lat_diff < 0.00001 || lng_diff < 0.00001) {
                    setZoom(0.001f, 0.001f, forceDefault);
                } else {
                    setZoom(lat_diff / 1.2f, lng_diff / 1.2f, forceDefault);
                }
                // With a known location, the map is centred on the user but zoomed to the source
                // area.
                setCenter((float) user_location.getLatitude(), (float) user_location.getLongitude(), forceDefault);
            }
            return isLiveContainer;
        }
    }

}
