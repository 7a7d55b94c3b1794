/*
 * Declares the settings item types and the fixed list of settings entries. Each Elements constant
 * is a list item whose ids are built from the app source read at enum initialization, in the form
 * "<source>:/settings/<id>". The entries carry no ratings, deals, times or position, and they
 * cannot be bundled.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.App;

import java.util.Collection;

public interface Settings extends Item {

    interface Overview extends Settings, Item.Overview {

    }

    interface Detailed extends Settings, Item.Detailed {

        Web.Detailed getPrivacyPolicy();

        Web.Detailed getUserTerms();

        Web.Detailed getCredits();

        Collection<Settings.Elements> getContent();

    }

    /**
     * Each constant calls App.get().getSource() when the enum class initializes, so App must be
     * ready before Elements is first used.
     */
    enum Elements implements Item.Overview {
        LOCATE_ME("locate_me", true),
        OFFLINE("offline_mode", false),
        SOCIAL("social", false),
        ADVANCED("advanced", true),
        ;

        private final String mId;

        private final String mSource;

        private final boolean mAvailableOffline;

        Elements(String id, boolean availableOffline) {
            mId = id;
            // Read once per constant at initialization; a later change of source is not reflected
            // in the ids.
            mSource = App.get().getSource();
            mAvailableOffline = availableOffline;
        }

        @Override
        public boolean isAvailableOffline() {
            return mAvailableOffline;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public String getName() {
            // Returns the raw id, such as "offline_mode", rather than a display label.
            return mId;
        }

        @Override
        public String getFullId() {
            // Example: source "s" and OFFLINE give "s:/settings/offline_mode", and getParentId
            // gives "s:/settings" for every constant.
            return getSource() + ":/settings/" + mId;
        }

        @Override
        public String getParentId() {
            return getSource() + ":/settings";
        }

        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public String getType() {
            return "settings_element";
        }

        @Override
        public Bundle toBundle() {
            // Elements cannot be placed in a Bundle; calling this always throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            // NaN marks "no position". Comparisons with NaN are always false, so callers must test
            // it with Float.isNaN.
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public long getStartTime() {
            return 0L;
        }

        @Override
        public long getEndTime() {
            return 0L;
        }

    }

}
