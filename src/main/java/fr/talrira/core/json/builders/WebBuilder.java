/*
 * Builds web page items from JSON at three levels, each enum constant naming its class. Overview
 * and Detailed both read an optional "url_params" object into a map from Web.Params to raw string
 * values, keeping only the keys that are present. Detailed also holds either inline HTML or a url,
 * never both, plus two account flags. Prebuilt is a Detailed that answers the overview-style
 * getters with fixed empty values and never disables history.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public enum WebBuilder implements Builder<Web> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class),
    PREBUILT(Prebuilt.class);

    /**
     * The class returned by getItemClass for each constant.
     */
    private Class<? extends Web> mClass;

    WebBuilder(Class<? extends Web> cls) {
        mClass = cls;
    }

    public Class<? extends Web> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Web.Overview {
        private final String mUrl;
        private final Map<Web.Params, String> mParams;

        Overview(String source, String domain, JSONObject data) {
            super(source, domain, data);
            // The url is optional here. When present it goes through Web.Utils.fixEncode; a
            // missing url leaves getUrl returning null.
            String url = stringValue(data, "url", null);
            mUrl = (url == null) ? null : Web.Utils.fixEncode(url);

            JSONObject params = objectValue(data, "url_params", null);
            // Without a params object, an immutable empty map is used. Otherwise a new HashMap
            // holds only the parameters present, so getUrlParams never returns null.
            if (params == null) {
                mParams = Collections.emptyMap();
            }
            else {
                mParams = new HashMap<>(4);
                // Each parameter is kept as raw text, so a latitude of "48.85" is stored as the
                // string "48.85" under LATITUDE. The language is read from the "lang" key.
                String lat = stringValue(params, "latitude", null);
                String lon = stringValue(params, "longitude", null);
                String lang = stringValue(params, "lang", null);
                String version = stringValue(params, "version", null);
                String color = stringValue(params, "main_color", null);
                String sharedLat = stringValue(params, "shared_latitude", null);
                String sharedLon = stringValue(params, "shared_longitude", null);

                if (lat != null) mParams.put(Web.Params.LATITUDE, lat);
                if (lon != null) mParams.put(Web.Params.LONGITUDE, lon);
                if (lang != null) mParams.put(Web.Params.LANGUAGE, lang);
                if (version != null) mParams.put(Web.Params.VERSION, version);
                if (color != null) mParams.put(Web.Params.MAIN_COLOR, color);
                if (sharedLat != null) mParams.put(Web.Params.SHARED_LATITUDE, sharedLat);
                if (sharedLon != null) mParams.put(Web.Params.SHARED_LONGITUDE, sharedLon);
            }
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public Map<Web.Params, String> getUrlParams() {
            return mParams;
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Web.Detailed, Item.ConfigurableHistory {
        private final String mContent;
        private final String mUrl;
        private final String mTitle;
        private final Map<Web.Params, String> mParams;
        private final boolean mNeedsAccount;
        private final boolean mIsAccountFeature;

        Detailed(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data);
            // Inline HTML takes precedence: when "html" is present, the url is not read at all and
            // stays null.
            mContent = stringValue(data, "html", null);
            mUrl = (mContent == null) ? Web.Utils.fixEncode(stringValue(data, "url")) : null;
            mTitle = stringValue(data, "title", null);
            mNeedsAccount = booleanValue(data, "needs_account", false);
            mIsAccountFeature = booleanValue(data, "account_feature", false);

            JSONObject params = objectValue(data, "url_params", null);
            if (params == null) {
                mParams = Collections.emptyMap();
            }
            else {
                mParams = new HashMap<>(4);
                String lat = stringValue(params, "latitude", null);
                String lon = stringValue(params, "longitude", null);
                // The language is read from the "language" key here. "account_name" is an extra
                // parameter that the overview level does not read.
                String lang = stringValue(params, "language", null);
                String version = stringValue(params, "version", null);
                String color = stringValue(params, "main_color", null);
                String sharedLat = stringValue(params, "shared_latitude", null);
                String sharedLon = stringValue(params, "shared_longitude", null);
                String accountName = stringValue(params, "account_name", null);

                if (lat != null) mParams.put(Web.Params.LATITUDE, lat);
                if (lon != null) mParams.put(Web.Params.LONGITUDE, lon);
                if (lang != null) mParams.put(Web.Params.LANGUAGE, lang);
                if (version != null) mParams.put(Web.Params.VERSION, version);
                if (color != null) mParams.put(Web.Params.MAIN_COLOR, color);
                if (sharedLat != null) mParams.put(Web.Params.SHARED_LATITUDE, sharedLat);
                if (sharedLon != null) mParams.put(Web.Params.SHARED_LONGITUDE, sharedLon);
                if (accountName != null) mParams.put(Web.Params.ACCOUNT_NAME, accountName);
            }
        }

        @Override
        public boolean isHistoryDisabled() {
            // History is disabled exactly for pages flagged with "account_feature".
            return mIsAccountFeature;
        }

        @Override
        public boolean needsAccount() {
            return mNeedsAccount;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
        
        @Override
        public String getHtmlContent() {
            return mContent;
        }

        @Override
        public String getUrl() {
            // A page with inline HTML has no url, so this call throws for it; check getHtmlContent
            // for null before calling.
            if (mContent != null) {
                throw new RuntimeException("This web has a data url content.");
            }
            return mUrl;
        }

        @Override
        public Map<Web.Params, String> getUrlParams() {
            return mParams;
        }
    }
    
    /**
     * A Detailed page usable where overview data is expected. The location, image, rating, deal,
     * offline, time span, menu and sticker getters all return fixed neutral values.
     */
    public static class Prebuilt extends Detailed implements Web.Prebuilt {
    
        public Prebuilt(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data, location);
        }
        
        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            // NaN, not 0, marks that there are no coordinates.
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }
        
        @Override
        public String getImageUrl() {
            return null;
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
            // A new empty array is returned on each call.
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return false;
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
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public boolean isHistoryDisabled() {
            // Overrides Detailed so history is never disabled for a prebuilt page, even when its
            // data sets "account_feature".
            return false;
        }
    }

}
