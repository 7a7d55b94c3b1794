/*
 * Defines the builder for a single zone entry: the enum's one constant maps to Overview, an item
 * overview built from source, key and JSON whose other accessors all return fixed defaults.
 * ZonesBuilder creates these objects directly. It chooses Missing instead of Overview when a zone
 * has no first item id, so callers can tell the two apart through the Item.Missing interface.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.types.Item;

import org.json.JSONObject;

public enum ZoneBuilder implements Builder<Item> {

    OVERVIEW(Overview.class);

    /**
     * Set once by the constructor for each constant; OVERVIEW holds Overview.class, which
     * getItemClass hands out.
     */
    private Class<? extends Item> mClass;

    ZoneBuilder(Class<? extends Item> clazz) {
        mClass = clazz;
    }

    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }


    /**
     * Marker interface with no members; it lets code recognise zone overviews by their type.
     */
    public static interface ZoneOverview extends Item.Overview {
    }

    /**
     * Placeholder for a zone whose first item id is unknown; ZonesBuilder gives it the id
     * "/missing". Its overrides return the same constants as Overview, so only its Item.Missing
     * type sets it apart.
     */
    static class Missing extends Overview implements Item.Missing {

        public Missing(String source, String key, JSONObject json) {
            super(source, key, json);
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public int getRating() {
            return -1;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }
    }

    /**
     * Zone entry for the side menu: apart from what the parent reads from the JSON, nothing is
     * looked up, and every accessor below returns a constant.
     */
    public static class Overview extends GenericBuilder.Overview implements ZoneOverview {

        public Overview(String source, String key, JSONObject json) {
            super(source, key, json);
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public float getLongitude() {
            // NaN rather than 0 keeps the zone from being taken for a point at latitude and
            // longitude zero; getLatitude does the same.
            return Float.NaN;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public int getRating() {
            // -1 is returned as the no-rating value, paired with a rating count of 0.
            return -1;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }
    }
}
