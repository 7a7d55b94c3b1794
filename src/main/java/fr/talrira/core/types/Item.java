/*
 * Base contract for content items, with Overview and Detailed variants and several marker
 * subinterfaces that declare no members. Three final event classes carry an item, an optional
 * detailed parent and optional callbacks, a redirect Uri or a clear flag as Events.Event objects.
 * DistanceComparator orders overviews by straight-line distance from a reference point fixed at
 * construction, taken either from Locations.LISTENER or from given coordinates.
 */
package fr.talrira.core.types;

import android.location.Location;
import android.net.Uri;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;

import java.util.Comparator;
import java.util.Date;

public interface Item extends Bundleable {

    String getFullId();

    String getType();

    String getSource();

    String getParentId();

    String getName();

    /**
     * All fields are final and set once; constructors that omit callback or redirect leave them
     * null and default clear to false.
     */
    final class DetailedEvent implements Events.Event {

        public final Detailed parent;

        public final Detailed item;
        public final Runnable callback;
        public final Uri redirect;
        public final boolean clear;


        public DetailedEvent(Detailed item, Detailed parent) {
            this(item, parent, null, null, false);
        }

        public DetailedEvent(Detailed item, Detailed parent, boolean clear) {
            this(item, parent, null, null, clear);
        }

        /**
         * Delegates to the four-argument constructor, so redirect is null and clear is false.
         */
        public DetailedEvent(Detailed item, Detailed parent, Runnable callback) {
            this(item, parent, callback, false);
        }

        /**
         * Leaves redirect null; only the five-argument constructor sets it.
         */
        public DetailedEvent(Detailed item, Detailed parent, Runnable callback, boolean clear) {
            this.item = item;
            this.callback = callback;
            this.parent = parent;
            this.clear = clear;
            redirect = null;
        }

        public DetailedEvent(Detailed item, Detailed parent, Runnable callback, Uri redirect, boolean clear) {
            this.item = item;
            this.callback = callback;
            this.parent = parent;
            this.redirect = redirect;
            this.clear = clear;
        }

    }

    /**
     * Like DetailedEvent but with separate success and failure callbacks and no redirect; omitted
     * callbacks are null.
     */
    final class OverviewEvent implements Events.Event {

        public final Detailed parent;

        public final Overview item;
        public final Runnable success;
        public final Runnable failure;
        public final boolean clear;


        public OverviewEvent(Overview item, Detailed parent) {
            this(item, parent, null, null, false);
        }

        public OverviewEvent(Overview item, Detailed parent, boolean clear) {
            this(item, parent, null, null, clear);
        }

        public OverviewEvent(Overview item, Detailed parent, Runnable success, Runnable failure) {
            this(item, parent, success, failure, false);
        }

        public OverviewEvent(Overview item, Detailed parent, Runnable success, Runnable failure, boolean clear) {
            this.item = item;
            this.parent = parent;
            this.success = success;
            this.failure = failure;
            this.clear = clear;
        }

    }

    final class NavigationEvent implements Events.Event {

        public final Item item;
        public final Detailed parent;


        /**
         * Leaves parent null for navigation without a detailed parent.
         */
        public NavigationEvent(Item item) {
            this.item = item;
            parent = null;
        }

        public NavigationEvent(Item item, Detailed parent) {
            this.item = item;
            this.parent = parent;
        }

    }

    // Re-types

    interface Overview extends Item {

        /**
         * Latitude and longitude are floats, and DistanceComparator treats NaN in either as having
         * no location.
         */
        boolean canDisplayAsMenu();

        String getImageUrl();

        int getStickerImageResourceId();

        String getLocationName();

        float getLatitude();

        float getLongitude();

        int getRating();

        int getRatingCount();

        LabelRating[] getLabelRatings();

        long getStartTime();

        long getEndTime();

        boolean hasDeals();

        boolean isAvailableOffline();

    }

    interface Detailed extends Item {

        Comment[] getComments();

        Deal[] getDeals();

    }

    interface Missing extends Item {
        // No constraint
    }

    interface Hidden extends Overview {
    }

    interface FromWeb extends Overview {
        // No constraint
    }

    interface Prebuilt extends Item {
    }

    interface Simplifiable extends Detailed {
    }

    interface WithStringParam extends Item {

        String getParam();

        void setParam(String value);

    }

    /**
     * T is chosen by the caller's target type, so the implementation returns whatever that type is
     * asked to be.
     */
    interface Selector extends Detailed {
        <T extends Detailed> T getSelection();
    }

    interface SelectorStep extends Detailed {
        // No constraint
    }

    interface SelectorEndPoint extends Detailed {
        // No constraint
    }

    interface ConfigurableHistory extends Detailed {

        boolean isHistoryDisabled();

    }

    // Sub Types

    interface LabelRating {

        int getRating();

        char getImageChar();

    }

    interface Comment {

        String getAuthorEmail();

        String getAuthorName();

        UserProfile getAuthorUserProfile();

        long getTime();

        Date getDate();

        String getTextMessage();

        String getAudioUrl();

        int getRating();

        long getReplyTime();

        Date getReplyDate();

        String getReplyTextMessage();

        boolean allowClientEmails();

        boolean allowItemEmails();

        String getTitle();

        enum UserProfile {

            ALONE,
            WITH_PARTNER,
            WITH_FAMILY,
            AS_A_GROUP,
            ON_BUSINESS

        }

    }

    interface Deal {

        long getStartTime();

        long getEndTime();

        String getName();

        String getReferenceCode();

        String getShortDescription();

        String getLongDescription();

    }

    /**
     * Reference coordinates are stored as floats, so the double constructor narrows its inputs
     * before use.
     */
    class DistanceComparator<T extends Overview> implements Comparator<T> {

        private final float mLat;
        private final float mLng;

        /**
         * Output buffer reused by every distanceBetween call, holding the result in metres at
         * index 0, so compare allocates nothing per call.
         */
        private final float[] mRes = new float[1];


        /**
         * Reads the current or overridden location once; later location changes do not move the
         * reference point of an existing comparator.
         */
        public DistanceComparator() {
            Location location = Locations.LISTENER.getLocationOrOverride();

            mLat = (float) location.getLatitude();
            mLng = (float) location.getLongitude();
        }

        public DistanceComparator(float lat, float lng) {
            mLat = lat;
            mLng = lng;
        }

        public DistanceComparator(double lat, double lng) {
            this((float) lat, (float) lng);
        }

        @Override
        public int compare(T a, T b) {
            // A null element counts as having no location, the same as NaN coordinates.
            float aLat = a == null ? Float.NaN : a.getLatitude();
            float aLng = a == null ? Float.NaN : a.getLongitude();

            float bLat = b == null ? Float.NaN : b.getLatitude();
            float bLng = b == null ? Float.NaN : b.getLongitude();

            // Items without a location are ordered before located ones
            if (Float.isNaN(aLat) || Float.isNaN(aLng)) {
                if (Float.isNaN(bLat) || Float.isNaN(bLng)) {
                    return 0;

                } else {
                    return -1;
                }

            } else if (Float.isNaN(bLat) || Float.isNaN(bLng)) {
                return 1;

            } else {
                // Both measurements write into mRes, so distA is copied out before the second call
                // overwrites it.
                Location.distanceBetween(mLat, mLng, aLat, aLng, mRes);
                float distA = mRes[0];

                Location.distanceBetween(mLat, mLng, bLat, bLng, mRes);
                float distB = mRes[0];

                // Only the sign of the difference matters: a at 100 m and b at 250 m give -150, so
                // a sorts first; equal distances return 0.
                float diff = distA - distB;

                if (diff == 0) {
                    return 0;

                } else if (diff < 0) {
                    return -1;

                } else {
                    return 1;
                }
            }
        }

    }

}
