/*
 * Turns sheet JSON objects into read-only Sheet values at two levels of detail, chosen through the
 * OVERVIEW and DETAILED enum constants, each of which names the class that parses its level.
 * Overview reads a category, a sticker URL and a rating summary on top of the generic fields.
 * Detailed does all its parsing in one constructor pass that fills final fields from the top-level
 * keys and nested arrays, and it skips or defaults malformed entries rather than failing. The
 * small private Impl classes at the end hold the parsed sub-items. Both levels build on
 * GenericBuilder, and Detailed.simplify re-parses its stored JSON into a new Overview, so the two
 * levels never share field state.
 */
package fr.talrira.core.json.builders;

import android.content.res.Resources;
import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Prices;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Builder}s for {@link Sheet}s.
 */
public enum SheetBuilder implements Builder<Sheet> {

    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    /**
     * Matches a whole string made of two runs of decimal digits joined by an asterisk and captures
     * each run: for "640*480", group 1 is "640" and group 2 is "480".
     */
    private static final Pattern mSizePattern = Pattern.compile("^([0-9]+)\\*([0-9]+)$");

    /**
     * Class that this constant reports through getItemClass; it is set once by the constructor and
     * not reassigned in this file.
     */
    private Class<? extends Sheet> mClass;

    /**
     * Each constant passes the nested class that parses sheets at its level of detail.
     */
    private SheetBuilder(Class<? extends Sheet> sheetClass) {
        mClass = sheetClass;
    }

    /**
     * Returns the class given to this constant: Overview for OVERVIEW and Detailed for DETAILED.
     */
    @Override
    public Class<? extends Sheet> getItemClass() {
        return mClass;
    }

    /**
     * Lightweight sheet view. Besides what GenericBuilder.Overview reads, it keeps the
     * description, a category decoded from the bordereau code, the first subtheme's sticker URL
     * and a Fairguest rating summary, all set once in the constructor.
     */
    static class Overview extends GenericBuilder.Overview implements Sheet.Overview {

        private final String mDescription;
        private final Sheet.Category mCategory;
        private final String mSticker;

        /**
         * Counts only reviews under the rated_count_not_older_than_one_year key, while Detailed
         * reads rated_count, so the two views of one sheet can report different counts.
         */
        private final int mFairguestRatingReviewCount;
        private final float mFairguestRating;
        /**
         * False whenever the fairguest object is absent; otherwise decided by the constructor's
         * fallback rule.
         */
        private final boolean mFairguestRatingValid;

        /**
         * Runs the generic overview parser first, then reads the sheet-specific keys; a missing
         * key falls back to null, zero or NONE instead of throwing.
         */
        Overview(String source, String parentId, JSONObject json) {
            super(source, parentId, json);

            mDescription = stringValue(json, "description", null);

            // The bordereau code is compared case-sensitively against fixed strings, and both null
            // and any unlisted code give Category.NONE. For example "RES" gives DINING, while
            // "res" gives NONE.
            String value = stringValue(json, "bordereau", null);

            if (value == null)
                mCategory = Sheet.Category.NONE;
            else if ("FMA".equals(value))
                mCategory = Sheet.Category.EVENT;
            else if ("RES".equals(value))
                mCategory = Sheet.Category.DINING;
            else if ("HPA".equals(value) || "HLO".equals(value) || "HOT".equals(value) || "LOC".equals(value) || "VIL".equals(value))
                mCategory = Sheet.Category.ACCOMMODATION;
            else if ("PCU".equals(value)) {
                // The PCU code is split further: only when the first subtheme's title is exactly
                // ClippCity does the sheet become CLIPP_CITY. Otherwise, including when the
                // subtheme array is absent or empty, it becomes MONUMENT.
                boolean isClippCity = false;
                JSONArray subthemes = arrayValue(json, "subtheme", null);

                if (subthemes != null && subthemes.length() > 0)
                    isClippCity = "ClippCity".equals(stringValue(subthemes.optJSONObject(0), "title"));

                mCategory = isClippCity ? Sheet.Category.CLIPP_CITY : Sheet.Category.MONUMENT;
            }
            else if ("ASC".equals(value) || "LOI".equals(value) || "PNA".equals(value) ||
                     "DEG".equals(value) || "PRD".equals(value))
                mCategory = Sheet.Category.ACTIVITY;
            else if ("ORG".equals(value))
                mCategory = Sheet.Category.SERVICES;
            else if ("ITI".equals(value))
                mCategory = Sheet.Category.ROUTE;
            else
                mCategory = Sheet.Category.NONE;

            // The subtheme array is fetched again because the earlier lookup only exists inside
            // the PCU branch, and every category reads its sticker from this array.
            JSONArray subthemes = arrayValue(json, "subtheme", null);

            // The sticker is the url of the first subtheme only. No array, an empty array, a first
            // element that is not an object, or an empty url all leave it null, so callers get
            // either null or a non-empty URL.
            if (subthemes == null || subthemes.length() == 0)
                value = null;
            else {
                JSONObject o = subthemes.optJSONObject(0);
                // optString without a fallback gives an empty string for a missing url, and the
                // check below turns that into null.
                value = (o == null ? null : o.optString("url"));

                if (value == null || value.length() == 0)
                    value = null;
            }

            mSticker = value;

            // A missing fairguest object gives a zero count, a zero rating and an invalid flag.
            JSONObject sub = objectValue(json, "fairguest", null);

            mFairguestRatingReviewCount = (sub == null ? 0 : sub.optInt("rated_count_not_older_than_one_year", 0));
            mFairguestRating = (sub == null ? 0f : (float) sub.optDouble("weighted_rating", 0f));
            // optBoolean uses its second argument when the key is missing or cannot be read as a
            // boolean, so an explicit weighted_rating_is_valid always wins. Without it the rating
            // counts as valid only with more than ten reviews: 11 reviews make it valid, exactly
            // 10 do not.
            mFairguestRatingValid = (sub != null && sub.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10));
        }

        @Override
        public String getStickerUrl() {
            // Null or a non-empty URL, as settled in the constructor.
            return mSticker;
        }

        @Override
        public Sheet.Category getCategory() {
            return mCategory;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public int getFairguestRatingReviewCount() {
            return mFairguestRatingReviewCount;
        }

        @Override
        public float getFairguestRating() {
            return mFairguestRating;
        }

        @Override
        public boolean isFairguestRatingValid() {
            return mFairguestRatingValid;
        }
    }

    /**
     * Full sheet view built in one constructor pass from the sheet JSON. List fields are empty
     * arrays rather than null when their key is absent, except the three business-hours arrays and
     * the per-star Fairguest counts, which stay null. Getters hand back the stored arrays and maps
     * themselves.
     */
    static class Detailed extends GenericBuilder.Detailed implements Sheet.Detailed {

        /**
         * True only when the first subtheme is an object whose title is exactly ClippCity.
         * getJSONObject throws JSONException when element 0 is not an object, and that case is
         * reported as false instead of escaping the constructor.
         */
        private static boolean isClippCity(JSONObject json) {
            JSONArray subthemes = arrayValue(json, "subtheme", null);

            if (subthemes == null || subthemes.length() == 0)
                return false;

            try {
                JSONObject o = subthemes.getJSONObject(0);

                return (o == null ? false : "ClippCity".equals(stringValue(o, "title", null)));
            } catch (JSONException ex) {
                return false;
            }
        }
        
        private final String mSubtitle;

        /**
         * Postal address assembled by the constructor from four separate keys, or null when all
         * four are absent.
         */
        private final String mAddress;

        private final String mPhoneNumber;

        /**
         * Website, availability and booking URLs pass through Web.Utils.fixEncode; phone, e-mail
         * and texts are kept exactly as read.
         */
        private final String mWebsite;

        private final String mEmail;

        private final String mDescription;

        private final String mCatchphrase;

        private final String mAvailabilityUrl;

        private final String mBookingUrl;

        /**
         * Start and end as returned by Dates.longValue, or 0 when the key is absent, so 0 stands
         * for an unknown date.
         */
        private final long mStart;

        private final long mEnd;

        /**
         * NaN when the geolocation object or the coordinate key is missing. Test with Float.isNaN,
         * because NaN fails every == comparison, including with itself.
         */
        private final float mLatitude;

        private final float mLongitude;

        /**
         * Count and average from comment_summary, both 0 when it is absent. The average is read
         * with optInt, so a fractional JSON value such as 3.7 is truncated to 3.
         */
        private final int mRatingCount;

        private final int mRating;

        /**
         * Read from the rated_count key, unlike Overview, which uses the one-year count.
         */
        private final int mFairguestRatingReviewCount;

        private final float mFairguestRating;

        private final boolean mFairguestRatingValid;

        /**
         * Never null: an empty map when fairguest, expressions or the most array is missing.
         * Iteration follows the order of the most array.
         */
        private final LinkedHashMap<String, Integer> mFairguestExpressions;

        /**
         * Five counts ordered from five stars down to one, so index 0 holds count_rating_5 and
         * index 4 holds count_rating_1; null when fairguest is absent.
         */
        private final int[] mFairguestRatings;

        /**
         * True when can_link_to_museums is true or the sheet is a ClippCity sheet.
         */
        private final boolean mCanLinkToApp;

        /**
         * Null when neither the canonicals keys nor the diffusion domain give a URL.
         */
        private final String mShareUrl;

        private final Item.LabelRating[] mLabelRatings;

        private final Sheet.Logo[] mLogos;

        private final Sheet.Video[] mVideos;

        private final Sheet.Picture[] mPictures;

        /**
         * Audio URLs after fixEncode, taken only from entries with a non-empty url.
         */
        private final String[] mAudioUrls;

        private final Sheet.Service[] mServices;

        private final Sheet.Accessibility[] mAccessibilities;

        private final Sheet.Price[] mPrices;

        /**
         * Null when hours2 is absent, and possibly empty when it is present; mDates70 and mDates
         * follow the same rule, unlike the other array fields.
         */
        private final Sheet.BusinessHours2[] mDates2;

        /**
         * Null when group_capacity is absent.
         */
        private final Sheet.GroupCapacity mGroupCapacity;

        private final Sheet.BusinessHours70[] mDates70;

        private final Sheet.BusinessHours[] mDates;

        private final Sheet.AcceptedPayment[] mPayments;

        private final Locales.Languages[] mLanguages;
        
        /**
         * Holds only the networks whose key was present. It is the immutable Collections.emptyMap
         * when social is absent and a mutable HashMap otherwise.
         */
        private final Map<Sheet.SocialMedia, String> mSocialMediaUrls;

        /**
         * Parses sections in a fixed top-to-bottom order, reusing the local value as scratch for
         * several keys, so each section must assign value before it reads it. App.get() is used
         * for the share URL and the prices, so the application instance must be available while a
         * sheet is parsed.
         */
        Detailed(String source, String parentId, JSONObject json, Location currentLocation) {
            super(source, parentId, json);

            mSubtitle = stringValue(json, "subtitle", null);

            String city = stringValue(json, "city", null);
            String address = stringValue(json, "address", null);
            String zipcode = stringValue(json, "zipcode", null);
            String neighborhood = stringValue(json, "neighborhood", null);

            if (city == null && address == null && zipcode == null && neighborhood == null)
                mAddress = null;
            else {
                // The address goes on the first line; the zipcode, the upper-cased city and the
                // bracketed neighborhood form the second. With address "A", zipcode "Z", city "c"
                // and neighborhood "N" the result is "A\nZ C (N)", and without the city it is
                // "A\nZ N". A zipcode is written only next to a city or neighborhood, so a sheet
                // with only a zipcode gets an empty string, not null.
                StringBuilder builder = new StringBuilder(255);

                if (address != null) {
                    builder.append(address);

                    // The line break is added only when a second line follows, so an address alone
                    // has no trailing newline.
                    if (city != null || neighborhood != null)
                        builder.append('\n');
                }

                if (city != null || neighborhood != null) {
                    if (zipcode != null)
                        builder.append(zipcode).append(' ');

                    if (city != null) {
                        // toUpperCase without an argument uses the device's default locale, so the
                        // casing of some letters can depend on that locale.
                        builder.append(city.toUpperCase());

                        if (neighborhood != null)
                            builder.append(' ').append('(').append(neighborhood).append(')');
                    }
                    else
                        builder.append(neighborhood);
                }

                mAddress = builder.toString();
            }

            mPhoneNumber = stringValue(json, "telephone", null);

            // A missing key stays null without calling fixEncode; the same pattern is used for the
            // availability and reservation URLs below.
            String value = stringValue(json, "website", null);
            mWebsite = (value == null ? null : Web.Utils.fixEncode(value));

            mEmail = stringValue(json, "email", null);

            mDescription = stringValue(json, "description", null);

            mCatchphrase = stringValue(json, "catchphrase", null);

            value = stringValue(json, "availability_url", null);
            mAvailabilityUrl = (value == null ? null : Web.Utils.fixEncode(value));

            value = stringValue(json, "reservation_url", null);
            mBookingUrl = (value == null ? null : Web.Utils.fixEncode(value));

            value = stringValue(json, "start_date", null);
            // 0 means no start_date, not a parsed date; getStartTime callers see the same 0.
            mStart = (value == null ? 0 : Dates.longValue(value));

            value = stringValue(json, "end_date", null);
            mEnd = (value == null ? 0 : Dates.longValue(value));

            JSONObject sub = objectValue(json, "geolocation", null);

            if (sub == null) {
                mLatitude = Float.NaN;
                mLongitude = Float.NaN;
            }
            else {
                // Each coordinate falls back on its own, so one of the two can be NaN while the
                // other is set.
                mLatitude = (float) sub.optDouble("latitude", Float.NaN);
                mLongitude = (float) sub.optDouble("longitude", Float.NaN);
            }

            sub = objectValue(json, "comment_summary", null);

            mRatingCount = (sub == null ? 0 : sub.optInt("count", 0));
            mRating = (sub == null ? 0 : sub.optInt("average", 0));

            // fairguest is read again, this time with the all-time rated_count key. The validity
            // fallback is the same as in Overview: with no weighted_rating_is_valid key, 11
            // reviews make the rating valid and 10 do not.
            sub = objectValue(json, "fairguest", null);

            mFairguestRatingReviewCount = (sub == null ? 0 : sub.optInt("rated_count", 0));
            mFairguestRating = (sub == null ? 0f : (float) sub.optDouble("weighted_rating", 0f));
            mFairguestRatingValid = (sub != null && sub.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10));

            // Without fairguest the per-star counts stay null while the expressions map is still
            // created empty, so getFairguestExpressions never returns null.
            if (sub == null) {
                mFairguestRatings = null;
                mFairguestExpressions = new LinkedHashMap<String, Integer>(0);
            }
            else {
                // Each missing star count defaults to 0 independently, so a partial object still
                // yields all five slots.
                mFairguestRatings = new int[] {
                    sub.optInt("count_rating_5", 0),
                    sub.optInt("count_rating_4", 0),
                    sub.optInt("count_rating_3", 0),
                    sub.optInt("count_rating_2", 0),
                    sub.optInt("count_rating_1", 0)
                };

                // The expressions object is looked up on the sheet JSON itself, and its most array
                // supplies the entries.
                JSONObject subsub = objectValue(json, "expressions");

                if (subsub == null)
                    mFairguestExpressions = new LinkedHashMap<String, Integer>(0);
                else {
                    JSONArray array = arrayValue(subsub, "most");

                    if (array == null)
                        mFairguestExpressions = new LinkedHashMap<String, Integer>(0);
                    else {
                        // The map is sized to the array, then filled only with object entries
                        // whose count is positive. As a LinkedHashMap it keeps the JSON order, and
                        // a repeated expression replaces the earlier count while keeping its first
                        // position.
                        mFairguestExpressions = new LinkedHashMap<String, Integer>(array.length());

                        for (int p = 0; p < array.length(); p++) {
                            JSONObject o = array.optJSONObject(p);

                            if (o != null) {
                                // A missing expression key yields an empty string from optString,
                                // and that empty text is stored if its count is positive.
                                String text = o.optString("expression");
                                int count = o.optInt("count", 0);

                                if (text != null && count > 0)
                                    mFairguestExpressions.put(text, count);
                            }
                        }
                    }
                }
            }

            mCanLinkToApp = booleanValue(json, "can_link_to_museums", false) || isClippCity(json);

            // The share URL is chosen in order: canonicals.website_prod, then the diffusion domain
            // for the current app source plus /allsheets/ and the sheet id, then
            // canonicals.website. Without canonicals only the domain form is tried, and otherwise
            // the result is null. For domain D and id 42 the built URL is D/allsheets/42.
            String id = stringValue(json, "id", null);
            JSONObject canonicals = objectValue(json, "canonicals", null);

            if (canonicals != null) {
                value = stringValue(canonicals, "website_prod", null);

                if (value == null) {
                    // The domain is looked up per App source, so the same JSON can yield different
                    // share URLs under different sources.
                    String domaineUrl = App.Names.DIFFUSION_DOMAINE.get(App.get().getSource());

                    if (domaineUrl == null)
                        value = stringValue(canonicals, "website", null);
                    else
                        value = domaineUrl + "/allsheets/" + id;
                }
            }
            else {
                String domaineUrl = App.Names.DIFFUSION_DOMAINE.get(App.get().getSource());

                if (domaineUrl == null)
                    value = null;
                else
                    value = domaineUrl + "/allsheets/" + id;
            }

            mShareUrl = value;

            // Only entries with a positive score and a non-empty type are kept, and the rest are
            // dropped silently, so the result can be shorter than the JSON array.
            JSONArray ratings = arrayValue(json, "ratings", null);

            if (ratings == null)
                mLabelRatings = new Item.LabelRating[0];
            else {
                int count = ratings.length();
                // Each list section sizes its ArrayList to the JSON length as an upper bound and
                // copies it into an exactly sized array at the end, so dropped entries never leave
                // null gaps.
                ArrayList<LabelRatingImpl> array = new ArrayList<LabelRatingImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = ratings.optJSONObject(p);

                    if (o != null) {
                        int score = o.optInt("score", 0);
                        String type = o.optString("type", null);

                        if (score > 0 && type != null && type.length() != 0)
                            array.add(new LabelRatingImpl(score, type));
                    }
                }

                mLabelRatings = new Item.LabelRating[array.size()];
                array.toArray(mLabelRatings);
            }

            // A logo needs an img object with a non-empty url; LogoImpl encodes that URL itself,
            // so the raw value is passed.
            JSONArray logos = arrayValue(json, "logos", null);

            if (logos == null)
                mLogos = new Sheet.Logo[0];
            else {
                int count = logos.length();
                List<LogoImpl> array = new ArrayList<LogoImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = logos.optJSONObject(p);

                    if (o != null) {
                        JSONObject o2 = o.optJSONObject("img");

                        if (o2 != null) {
                            value = o2.optString("url", null);

                            if (value != null && value.length() > 0)
                                array.add(new LogoImpl(value));
                        }
                    }
                }

                mLogos = new Sheet.Logo[array.size()];
                array.toArray(mLogos);
            }

            // A video is kept only when name, source, externalId and url are all non-empty and
            // source is exactly youtube, vimeo or dailymotion. The comparison is case-sensitive,
            // so "YouTube" drops the entry.
            JSONArray videos = arrayValue(json, "videos", null);

            if (videos == null)
                mVideos = new Sheet.Video[0];
            else {
                int count = videos.length();
                List<VideoImpl> array = new ArrayList<VideoImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = videos.optJSONObject(p);

                    if (o != null) {
                        String name = o.optString("name", null);
                        String originStr = o.optString("source", null);
                        String id2 = o.optString("externalId", null);
                        String url = o.optString("url", null);
                        Sheet.Video.Origin origin = null;

                        if ("youtube".equals(originStr))
                            origin = Sheet.Video.Origin.YOUTUBE;
                        else if ("vimeo".equals(originStr))
                            origin = Sheet.Video.Origin.VIMEO;
                        else if ("dailymotion".equals(originStr))
                            origin = Sheet.Video.Origin.DAILYMOTION;

                        if (name != null && name.length() > 0 && originStr != null && originStr.length() > 0 && id2 != null &&
                            id2.length() > 0 && url != null && url.length() > 0 && origin != null)
                            array.add(new VideoImpl(name, origin, id2, url));
                    }
                }

                mVideos = new Sheet.Video[array.size()];
                array.toArray(mVideos);
            }

            // Gallery pictures take priority. The main img url becomes a single picture both when
            // pictures is missing and when none of its entries has a url, and the result is empty
            // only when neither gives a URL.
            JSONArray pictures = arrayValue(json, "pictures", null);

            if (pictures == null) {
                // Fall back on the main image
                JSONObject subsub = objectValue(json, "img", null);
                value = (subsub == null ? null : stringValue(subsub, "url", null));

                mPictures = (value == null ? new Sheet.Picture[0] : new Sheet.Picture[] {new PictureImpl(Web.Utils.fixEncode(value))});
            }
            else {
                int count = pictures.length();
                List<PictureImpl> array = new ArrayList<PictureImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = pictures.optJSONObject(p);

                    if (o != null) {
                        String url = o.optString("url", null);
                        String author = o.optString("author", null);
                        String copyright = o.optString("copyright", null);

                        if (url != null && url.length() != 0)
                            array.add(new PictureImpl(Web.Utils.fixEncode(url), author, copyright));
                    }
                }

                if (array.size() == 0) {
                    // Fall back on the main image
                    value = null;
                    JSONObject subsub = objectValue(json, "img", null);

                    if (subsub != null)
                        value = stringValue(subsub, "url", null);

                    mPictures = (value == null ? new Sheet.Picture[0] : new Sheet.Picture[] {new PictureImpl(Web.Utils.fixEncode(value))});
                }
                else {
                    mPictures = new Sheet.Picture[array.size()];
                    array.toArray(mPictures);
                }
            }

            // Entries that are not objects or lack a url are skipped, and each kept URL is encoded
            // before storage.
            JSONArray audios = arrayValue(json, "audios", null);

            if (audios == null)
                mAudioUrls = new String[0];
            else {
                int count = audios.length();
                List<String> array = new ArrayList<String>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = audios.optJSONObject(p);

                    if (o != null) {
                        value = o.optString("url", null);

                        if (value != null && value.length() != 0)
                            array.add(Web.Utils.fixEncode(value));
                    }
                }

                mAudioUrls = new String[array.size()];
                array.toArray(mAudioUrls);
            }

            // A service needs a non-empty label and a non-empty values array. Blank values are
            // filtered out only afterwards, so a service whose values are all blank is still kept
            // with an empty values array.
            JSONArray services = arrayValue(json, "services", null);
            
            if (services == null)
                mServices = new Sheet.Service[0];
            else {
                int count = services.length();
                ArrayList<ServiceImpl> array = new ArrayList<ServiceImpl>(count);
                
                for (int p = 0; p < count; p++) {
                    JSONObject o = services.optJSONObject(p);
                    
                    if (o != null) {
                        String label = o.optString("label", null);
                        JSONArray vals = o.optJSONArray("values");
                        
                        if (label != null && label.length() > 0 && vals != null && vals.length() > 0) {
                            int len2 = vals.length();
                            List<String> array2 = new ArrayList<String>(len2);
                            
                            for (int q = 0; q < len2; q++) {
                                String val = vals.optString(q);
                                
                                if (val != null && val.length() > 0)
                                    array2.add(val);
                            }
                            
                            array.add(new ServiceImpl(label, array2.toArray(new String[array2.size()])));
                        }
                    }
                }
                
                mServices = new Sheet.Service[array.size()];
                array.toArray(mServices);
            }
            
            // Every object entry is kept without filtering, and its label or value may be null
            // when the key is missing.
            JSONArray accessibilities = arrayValue(json, "accessibility", null);
            
            if (accessibilities == null)
                mAccessibilities = new Sheet.Accessibility[0];
            else {
                int count = accessibilities.length();
                ArrayList<AccessibilityImpl> array = new ArrayList<AccessibilityImpl>(count);
                
                for (int p = 0; p < count; p++) {
                    JSONObject o = accessibilities.optJSONObject(p);
                    
                    if (o != null) {
                        String label = o.optString("label", null);
                        String val = o.optString("value", null);
                    
                        array.add(new AccessibilityImpl(label, val));
                    }
                }
                
                mAccessibilities = new Sheet.Accessibility[array.size()];
                array.toArray(mAccessibilities);
            }

            // Resources are fetched once for all entries because Prices.format needs them to build
            // the range text.
            JSONArray prices = arrayValue(json, "prices", null);

            if (prices == null)
                mPrices = new Sheet.Price[0];
            else {
                Resources resources = App.get().getResources();
                int count = prices.length();
                ArrayList<PriceImpl> array = new ArrayList<PriceImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = prices.optJSONObject(p);

                    if (o != null) {
                        String label = o.optString("label", null);
                        String name = o.optString("name", null);
                        String desc = o.optString("description", null);
                        String min = o.optString("min_price", null);
                        String max = o.optString("max_price", null);
                        String val = o.optString("regular_price", null);

                        // An entry without a label is skipped. The display text joins the parts as
                        // follows: label alone gives "L", label and description give "L - D", name
                        // and label give "N(L)", and all three give "N(L) - D", with no space
                        // before the bracket.
                        if (label != null) {
                            if (name == null)
                                value = (desc == null ? label : label + " - " + desc);
                            else if (desc == null)
                                value = name + "(" + label + ")";
                            else
                                value = name + "(" + label + ") - " + desc;

                            // The value is the regular price, with Prices.format of min and max
                            // appended after "; " when either bound exists. With no regular price
                            // the formatted range alone is used, even when both bounds are null.
                            if (val != null) {
                                if (min != null || max != null)
                                    val += "; " + Prices.format(resources, min, max);
                            }
                            else
                                val = Prices.format(resources, min, max);

                            array.add(new PriceImpl(value, val));
                        }
                    }
                }

                mPrices = new Sheet.Price[array.size()];
                array.toArray(mPrices);
            }

            JSONArray hours2 = arrayValue(json, "hours2", null);

            if (hours2 == null)
                mDates2 = null;
            else {
                int count = hours2.length();
                ArrayList<BusinessHours2Impl> array = new ArrayList<BusinessHours2Impl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = hours2.optJSONObject(p);

                    if (o != null) {
                        long start, end;

                        // Dates become timestamps, with -1 standing for a missing date. A start
                        // ending in -01-01 together with an end ending in -12-31 gives 0 for both;
                        // only the suffixes are compared, so the two years need not match.
                        value = stringValue(o, "start_date", null);

                        // A whole calendar year means "always"
                        if (value != null && value.endsWith("-01-01")) {
                            String value2 = stringValue(o, "end_date", null);

                            if (value2 != null && value2.endsWith("-12-31")) {
                                start = 0;
                                end = 0;
                            }
                            else {
                                start = Dates.longValue(value);
                                end = (value2 == null ? -1 : Dates.longValue(value2));
                            }
                        }
                        else {
                            start = (value == null ? -1 : Dates.longValue(value));

                            String value2 = stringValue(o, "end_date", null);
                            end = (value2 == null ? -1 : Dates.longValue(value2));
                        }

                        // Entries without a start date are dropped, while a missing end date (-1)
                        // is kept; the 0,0 whole-year case also passes.
                        if (start > -1 && end >= -1) {
                            value = stringValue(o, "text", null);

                            // The seven weekday keys and everyday are each turned into their own
                            // array by the same loop shape below, so a change to how one day is
                            // parsed has to be repeated for the other seven to keep them
                            // consistent.
                            JSONArray an = arrayValue(o, "monday", null);
                            JSONArray mar = arrayValue(o, "tuesday", null);
                            JSONArray mer = arrayValue(o, "wednesday", null);
                            JSONArray jeu = arrayValue(o, "thursday", null);
                            JSONArray ven = arrayValue(o, "friday", null);
                            JSONArray sam = arrayValue(o, "saturday", null);
                            JSONArray dim = arrayValue(o, "sunday", null);
                            JSONArray qdj = arrayValue(o, "everyday", null);

                            // Each weekday array is null when its key is absent. A slot is null where
                            // the element is not an object.
                            Sheet.BusinessHours2.Period[] monday;

                            if (an == null) monday = null;
                            else {
                                int count2 = an.length();
                                monday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = an.optJSONObject(q);

                                    if (o2 == null) monday[q] = null;
                                    else {
                                        // optString without a fallback returns an empty string for
                                        // a missing key, so a period's start and end are never
                                        // null but may be empty.
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        monday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] tuesday;

                            if (mar == null) tuesday = null;
                            else {
                                int count2 = mar.length();
                                tuesday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = mar.optJSONObject(q);

                                    if (o2 == null) tuesday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        tuesday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] wednesday;

                            if (mer == null) wednesday = null;
                            else {
                                int count2 = mer.length();
                                wednesday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = mer.optJSONObject(q);

                                    if (o2 == null) wednesday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        wednesday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] thursday;

                            if (jeu == null) thursday = null;
                            else {
                                int count2 = jeu.length();
                                thursday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = jeu.optJSONObject(q);

                                    if (o2 == null) thursday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        thursday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] friday;

                            if (ven == null) friday = null;
                            else {
                                int count2 = ven.length();
                                friday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = ven.optJSONObject(q);

                                    if (o2 == null) friday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        friday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] saturday;

                            if (sam == null) saturday = null;
                            else {
                                int count2 = sam.length();
                                saturday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = sam.optJSONObject(q);

                                    if (o2 == null) saturday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        saturday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] sunday;

                            if (dim == null) sunday = null;
                            else {
                                int count2 = dim.length();
                                sunday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = dim.optJSONObject(q);

                                    if (o2 == null) sunday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        sunday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            Sheet.BusinessHours2.Period[] everyday;

                            if (qdj == null) everyday = null;
                            else {
                                int count2 = qdj.length();
                                everyday = new Sheet.BusinessHours2.Period[count2];

                                for (int q = 0; q < count2; q++) {
                                    JSONObject o2 = qdj.optJSONObject(q);

                                    if (o2 == null) everyday[q] = null;
                                    else {
                                        String p1 = o2.optString("start_time");
                                        String p2 = o2.optString("end_time");

                                        everyday[q] = new BusinessHours2Impl.PeriodImpl(p1, p2);
                                    }
                                }
                            }

                            // Day arrays are passed by position, Monday through Sunday and then
                            // everyday, which is how BusinessHours2Impl assigns them to its
                            // getters.
                            array.add(new BusinessHours2Impl(start, end, value, monday, tuesday, wednesday, thursday, friday, saturday, sunday, everyday));
                        }
                    }
                }

                mDates2 = new Sheet.BusinessHours2[array.size()];
                array.toArray(mDates2);
            }

            // -1 marks a missing capacity. The object is created as soon as group_capacity exists,
            // even when every key inside it is missing.
            sub = objectValue(json, "group_capacity", null);

            if (sub == null)
                mGroupCapacity = null;
            else {
                int mrc = intValue(sub, "group_meeting_rooms_capacity_person", -1);
                int mc = intValue(sub, "group_capacity_max", -1);
                value = stringValue(sub, "group_description", null);

                mGroupCapacity = new GroupCapacityImpl(mrc, mc, value);
            }

            // The date rules are the same as for hours2: a -01-01 to -12-31 span becomes 0,0, a
            // missing start drops the entry, and a missing end is kept as -1.
            JSONArray hours70 = arrayValue(json, "hours70", null);

            if (hours70 == null)
                mDates70 = null;
            else {
                int count = hours70.length();
                ArrayList<BusinessHours70Impl> array = new ArrayList<BusinessHours70Impl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = hours70.optJSONObject(p);

                    if (o != null) {
                        long start, end;

                        value = stringValue(o, "start_date", null);

                        // A whole calendar year means "always"
                        if (value != null && value.endsWith("-01-01")) {
                            String value2 = stringValue(o, "end_date", null);

                            if (value2 != null && value2.endsWith("-12-31")) {
                                start = 0;
                                end = 0;
                            }
                            else {
                                start = Dates.longValue(value);
                                end = (value2 == null ? -1 : Dates.longValue(value2));
                            }
                        }
                        else {
                            start = (value == null ? -1 : Dates.longValue(value));

                            String value2 = stringValue(o, "end_date", null);
                            end = (value2 == null ? -1 : Dates.longValue(value2));
                        }

                        if (start > -1 && end >= -1) {
                            value = stringValue(o, "text", null);

                            JSONArray an = arrayValue(o, "monday", null);
                            JSONArray mar = arrayValue(o, "tuesday", null);
                            JSONArray mer = arrayValue(o, "wednesday", null);
                            JSONArray jeu = arrayValue(o, "thursday", null);
                            JSONArray ven = arrayValue(o, "friday", null);
                            JSONArray sam = arrayValue(o, "saturday", null);
                            JSONArray dim = arrayValue(o, "sunday", null);
                            JSONArray qdj = arrayValue(o, "everyday", null);

                            // In hours70 each day is a list of plain strings rather than Period
                            // objects.
                            String[] monday;

                            if (an == null) monday = null;
                            else {
                                int count2 = an.length();
                                monday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    monday[q] = an.optString(q);
                            }

                            String[] tuesday;

                            if (mar == null) tuesday = null;
                            else {
                                int count2 = mar.length();
                                tuesday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    tuesday[q] = mar.optString(q);
                            }

                            String[] wednesday;

                            if (mer == null) wednesday = null;
                            else {
                                int count2 = mer.length();
                                wednesday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    wednesday[q] = mer.optString(q);
                            }

                            String[] thursday;

                            if (jeu == null) thursday = null;
                            else {
                                int count2 = jeu.length();
                                thursday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    thursday[q] = jeu.optString(q);
                            }

                            String[] friday;

                            if (ven == null) friday = null;
                            else {
                                int count2 = ven.length();
                                friday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    friday[q] = ven.optString(q);
                            }

                            String[] saturday;

                            if (sam == null) saturday = null;
                            else {
                                int count2 = sam.length();
                                saturday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    saturday[q] = sam.optString(q);
                            }

                            String[] sunday;

                            if (dim == null) sunday = null;
                            else {
                                int count2 = dim.length();
                                sunday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    sunday[q] = dim.optString(q);
                            }

                            String[] everyday;

                            if (qdj == null) everyday = null;
                            else {
                                int count2 = qdj.length();
                                everyday = new String[count2];

                                for (int q = 0; q < count2; q++)
                                    everyday[q] = qdj.optString(q);
                            }

                            // Day arrays are again passed by position, Monday through Sunday and
                            // then everyday.
                            array.add(new BusinessHours70Impl(start, end, value, monday, tuesday, wednesday, thursday, friday, saturday, sunday, everyday));
                        }
                    }
                }

                mDates70 = new Sheet.BusinessHours70[array.size()];
                array.toArray(mDates70);
            }

            // Unlike hours2 and hours70, a missing date becomes 0 here, and an entry is kept when
            // either date is positive, so an entry with neither date is dropped.
            JSONArray hours = arrayValue(json, "hours", null);

            if (hours == null)
                mDates = null;
            else {
                int count = hours.length();
                ArrayList<BusinessHoursImpl> array = new ArrayList<BusinessHoursImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = hours.optJSONObject(p);

                    if (o != null) {
                        value = stringValue(o, "start_date", null);
                        long start = (value == null ? 0 : Dates.longValue(value));
                        value = stringValue(o, "end_date", null);
                        long end = (value == null ? 0 : Dates.longValue(value));
                        String desc = stringValue(o, "description", null);
                        String label = stringValue(o, "label", null);

                        // Description comes before label in the constructor, ahead of the two
                        // times.
                        if (start > 0 || end > 0)
                            array.add(new BusinessHoursImpl(desc, label, start, end));
                    }
                }

                mDates = new Sheet.BusinessHours[array.size()];
                array.toArray(mDates);
            }

            // Only payments with a non-empty title are kept, in JSON order.
            JSONArray payments = arrayValue(json, "payments", null);

            if (payments == null)
                mPayments = new Sheet.AcceptedPayment[0];
            else {
                int count = payments.length();
                ArrayList<PaymentImpl> array = new ArrayList<PaymentImpl>(count);

                for (int p = 0; p < count; p++) {
                    JSONObject o = payments.optJSONObject(p);

                    if (o != null) {
                        value = o.optString("title", null);

                        if (value != null && value.length() > 0)
                            array.add(new PaymentImpl(value));
                    }
                }

                mPayments = new Sheet.AcceptedPayment[array.size()];
                array.toArray(mPayments);
            }

            // Codes for which Locales.Languages.fromCode returns null are dropped, so unknown
            // language codes disappear without an error.
            JSONArray langs = arrayValue(json, "spoken_languages", null);

            if (langs == null)
                mLanguages = new Locales.Languages[0];
            else {
                int count = langs.length();
                ArrayList<Locales.Languages> array = new ArrayList<Locales.Languages>(count);

                for (int p = 0; p < count; p++) {
                    value = langs.optString(p);

                    if (value != null) {
                        Locales.Languages l = Locales.Languages.fromCode(value);

                        if (l != null)
                            array.add(l);
                    }
                }

                mLanguages = new Locales.Languages[array.size()];
                array.toArray(mLanguages);
            }

            // Six networks are read from fixed keys. An initial capacity of 8 with the default
            // 0.75 load factor gives a threshold of 6, so all six entries fit without a resize.
            sub = objectValue(json, "social", null);
            
            if (sub == null)
                mSocialMediaUrls = Collections.emptyMap();
            else {
                mSocialMediaUrls = new HashMap<Sheet.SocialMedia, String>(8);
                value = stringValue(sub, "facebook", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.FACEBOOK, value);
                value = stringValue(sub, "twitter", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.TWITTER, value);
                value = stringValue(sub, "google_plus", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.GOOGLE_PLUS, value);
                value = stringValue(sub, "instagram", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.INSTAGRAM, value);
                value = stringValue(sub, "pinterest", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.PINTEREST, value);
                value = stringValue(sub, "trip_advisor", null);
                if (value != null) mSocialMediaUrls.put(Sheet.SocialMedia.TRIP_ADVISOR, value);
            }
        }

        @Override
        public Sheet.Overview simplify() {
            // Builds a new Overview from the same source, parent id and stored JSON, re-parsing
            // rather than copying fields; its Fairguest count comes from the one-year key and may
            // differ from this object's.
            return new SheetBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        @Override
        public Sheet.Picture[] getPictures() {
            // Holds at least one entry whenever either the gallery or the main image gave a URL.
            return mPictures;
        }

        @Override
        public String[] getAudioUrls() {
            return mAudioUrls;
        }

        @Override
        public Sheet.Video[] getVideos() {
            return mVideos;
        }

        @Override
        public String getSubtitle() {
            return mSubtitle;
        }

        @Override
        public String getAddress() {
            return mAddress;
        }

        @Override
        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        @Override
        public String getWebsiteUrl() {
            return mWebsite;
        }

        @Override
        public String getEmailAddress() {
            return mEmail;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getCatchphrase() {
            return mCatchphrase;
        }

        @Override
        public String getAvailabilityCalendarUrl() {
            return mAvailabilityUrl;
        }

        @Override
        public String getBookingUrl() {
            return mBookingUrl;
        }

        @Override
        public long getStartTime() {
            // 0 when start_date was absent; getEndTime follows the same rule for end_date.
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public float getLatitude() {
            // NaN when unknown; getLongitude follows the same rule.
            return mLatitude;
        }

        @Override
        public float getLongitude() {
            return mLongitude;
        }

        @Override
        public int getRatingCount() {
            return mRatingCount;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public int getFairguestRatingReviewCount() {
            return mFairguestRatingReviewCount;
        }

        @Override
        public float getFairguestRating() {
            return mFairguestRating;
        }

        @Override
        public boolean isFairguestRatingValid() {
            return mFairguestRatingValid;
        }

        @Override
        public LinkedHashMap<String, Integer> getFairguestExpressions() {
            // Returns the stored map itself, so a caller that modifies it changes this sheet's
            // data.
            return mFairguestExpressions;
        }

        @Override
        public int[] getFairguestRatings() {
            // Null when the sheet had no fairguest object; otherwise five counts, with index 0 for
            // five stars.
            return mFairguestRatings;
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return mLabelRatings;
        }

        @Override
        public Sheet.Logo[] getLogos() {
            return mLogos;
        }

        @Override
        public Sheet.Service[] getServices() {
            return mServices;
        }

        @Override
        public Sheet.Accessibility[] getAccessibilities() {
            return mAccessibilities;
        }

        @Override
        public Sheet.Price[] getPrices() {
            return mPrices;
        }

        @Override
        public Sheet.BusinessHours[] getBusinessHours() {
            // Null when hours was absent, which callers must tell apart from an empty array left
            // after every entry lacked dates.
            return mDates;
        }

        @Override
        public Sheet.BusinessHours2[] getBusinessHours2() {
            // Null when hours2 was absent; an entry with 0 for both start and end covers a whole
            // calendar year.
            return mDates2;
        }

        @Override
        public Sheet.BusinessHours70[] getBusinessHours70() {
            // Null when hours70 was absent, with the same 0,0 whole-year rule as hours2.
            return mDates70;
        }

        @Override
        public Sheet.GroupCapacity getGroupCapacity() {
            // Null when group_capacity was absent.
            return mGroupCapacity;
        }

        @Override
        public Sheet.AcceptedPayment[] getAcceptedPayments() {
            return mPayments;
        }

        @Override
        public Locales.Languages[] getSpokenLanguages() {
            return mLanguages;
        }
        
        @Override
        public Map<Sheet.SocialMedia, String> getSocialMediaLinks() {
            // In the empty case this is Collections.emptyMap, which throws
            // UnsupportedOperationException on modification.
            return mSocialMediaUrls;
        }

        @Override
        public String getShareUrl() {
            return mShareUrl;
        }

        @Override
        public boolean canLinkToApp() {
            // Combines the can_link_to_museums flag with the ClippCity subtheme test.
            return mCanLinkToApp;
        }
    }

    private static class PictureImpl implements Sheet.Picture {

        private final String mUrl;
        private final String mAuthor;
        private final String mCopyright;

        public PictureImpl(String url, String author, String copyright) {
            mUrl = url;
            mAuthor = author;
            mCopyright = copyright;
        }

        public PictureImpl(String url) {
            this(url, null, null);
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public String getAuthor() {
            return mAuthor;
        }

        @Override
        public String getCopyright() {
            return mCopyright;
        }
    }

    /**
     * Unlike PictureImpl, it encodes its URL in the constructor, so callers pass the raw JSON
     * value.
     */
    private static class VideoImpl implements Sheet.Video {

        /**
         * mId holds the externalId from the JSON and is exposed through getOriginId.
         */
        private final String mName, mId;
        private final Sheet.Video.Origin mOrigin;
        private final String mUrl;

        public VideoImpl(String name, Sheet.Video.Origin origin, String id, String url) {
            mName = name;
            mOrigin = origin;
            mId = id;
            mUrl = Web.Utils.fixEncode(url);
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getOriginId() {
            return mId;
        }

        @Override
        public Sheet.Video.Origin getOrigin() {
            return mOrigin;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }
    }

    private static class PaymentImpl implements Sheet.AcceptedPayment {

        private final String mName;

        public PaymentImpl(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }
    }

    /**
     * Start or end is 0 when that date was missing, and at least one of the two is positive for
     * every instance the parser creates.
     */
    private static class BusinessHoursImpl implements Sheet.BusinessHours {

        private final long mStart, mEnd;
        private final String mDescription, mLabel;

        public BusinessHoursImpl(String description, String label, long start, long end) {
            mStart = start;
            mEnd = end;
            mDescription = description;
            mLabel = label;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }
    }

    /**
     * Stores a date range, free text, one Period array per weekday and an everyday array. Any of
     * these arrays may be null when its key was absent, a slot may be null where the JSON element
     * was not an object, and start and end are both 0 for a whole-year range.
     */
    private static class BusinessHours2Impl implements Sheet.BusinessHours2 {

        private final long mStart, mEnd;
        private final String mText;
        private final Sheet.BusinessHours2.Period[] mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday, mSunday, mEveryday;

        /**
         * Parameters are positional, Monday through Sunday and then everyday, so swapping two
         * arguments would silently move periods to the wrong day.
         */
        public BusinessHours2Impl(long start, long end, String text, Sheet.BusinessHours2.Period[] monday, Sheet.BusinessHours2.Period[] tuesday, Sheet.BusinessHours2.Period[] wednesday,
                                  Sheet.BusinessHours2.Period[] thursday, Sheet.BusinessHours2.Period[] friday, Sheet.BusinessHours2.Period[] saturday, Sheet.BusinessHours2.Period[] sunday,
                                  Sheet.BusinessHours2.Period[] everyday) {
            mStart = start;
            mEnd = end;
            mText = text;
            mMonday = monday;
            mTuesday = tuesday;
            mWednesday = wednesday;
            mThursday = thursday;
            mFriday = friday;
            mSaturday = saturday;
            mSunday = sunday;
            mEveryday = everyday;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getMondayPeriods() {
            return mMonday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getTuesdayPeriods() {
            return mTuesday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getWednesdayPeriods() {
            return mWednesday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getThursdayPeriods() {
            return mThursday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getFridayPeriods() {
            return mFriday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getSaturdayPeriods() {
            return mSaturday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getSundayPeriods() {
            return mSunday;
        }

        @Override
        public Sheet.BusinessHours2.Period[] getEverydayPeriods() {
            return mEveryday;
        }

        /**
         * Holds start_time and end_time as raw strings, empty when the JSON omitted them; no time
         * parsing happens here.
         */
        private static class PeriodImpl implements Sheet.BusinessHours2.Period {

            private final String mStart;
            private final String mEnd;

            public PeriodImpl(String start, String end) {
                mStart = start;
                mEnd = end;
            }

            @Override
            public String getStart() { return mStart; }

            @Override
            public String getEnd() { return mEnd; }

        }
    }

    /**
     * Same layout as BusinessHours2Impl, but each day is a list of plain strings; the getters keep
     * the Periods names while returning String arrays.
     */
    private static class BusinessHours70Impl implements Sheet.BusinessHours70 {

        private final long mStart, mEnd;
        private final String mText;
        private final String[] mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday, mSunday, mEveryday;

        public BusinessHours70Impl(long start, long end, String text, String[] monday, String[] tuesday, String[] wednesday,
                                   String[] thursday, String[] friday, String[] saturday, String[] sunday, String[] everyday) {
            mStart = start;
            mEnd = end;
            mText = text;
            mMonday = monday;
            mTuesday = tuesday;
            mWednesday = wednesday;
            mThursday = thursday;
            mFriday = friday;
            mSaturday = saturday;
            mSunday = sunday;
            mEveryday = everyday;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public String[] getMondayPeriods() {
            return mMonday;
        }

        @Override
        public String[] getTuesdayPeriods() {
            return mTuesday;
        }

        @Override
        public String[] getWednesdayPeriods() {
            return mWednesday;
        }

        @Override
        public String[] getThursdayPeriods() {
            return mThursday;
        }

        @Override
        public String[] getFridayPeriods() {
            return mFriday;
        }

        @Override
        public String[] getSaturdayPeriods() {
            return mSaturday;
        }

        @Override
        public String[] getSundayPeriods() {
            return mSunday;
        }

        @Override
        public String[] getEverydayPeriods() {
            return mEveryday;
        }
    }

    /**
     * Capacities are -1 when the JSON omitted them, and the description may be null.
     */
    private static class GroupCapacityImpl implements Sheet.GroupCapacity {

        private final int mMeetingsRoomCapacity, mMaxCapacity;
        private final String mDescription;

        public GroupCapacityImpl(int meetingsRoomCapacity, int maxCapacity, String description) {
            mMeetingsRoomCapacity = meetingsRoomCapacity;
            mMaxCapacity = maxCapacity;
            mDescription = description;
        }

        @Override
        public int getMeetingsRoomsCapacity() {
            return mMeetingsRoomCapacity;
        }

        @Override
        public int getMaxCapacity() {
            return mMaxCapacity;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * The description is the combined name, label and description text, and the value is the
     * regular price, the formatted range, or both, as built by the parser.
     */
    private static class PriceImpl implements Sheet.Price {

        private final String mDescription, mValue;

        public PriceImpl(String description, String value) {
            mDescription = description;
            mValue = value;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getValue() {
            return mValue;
        }
    }

    /**
     * The JSON label is stored as the category, and both strings may be null.
     */
    private static class AccessibilityImpl implements Sheet.Accessibility {

        private final String mCategory, mValue;

        public AccessibilityImpl(String category, String value) {
            mCategory = category;
            mValue = value;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public String getValue() {
            return mValue;
        }
    }

    /**
     * values may be empty when every value in the JSON was blank.
     */
    private static class ServiceImpl implements Sheet.Service {

        private final String mCategory;
        private final String[] mValues;

        public ServiceImpl(String category, String[] values) {
            mCategory = category;
            mValues = values;
        }

        @Override
        public String getCategory() {
            return mCategory;
        }

        @Override
        public String[] getValues() {
            return mValues;
        }
    }

    /**
     * Encodes the image URL itself, so callers pass the raw img.url value.
     */
    private static class LogoImpl implements Sheet.Logo {

        private final String mUrl;

        public LogoImpl(String url) {
            mUrl = Web.Utils.fixEncode(url);
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }
    }

    /**
     * Keeps the JSON score as the rating and the type for choosing a display character; the parser
     * only creates it with a positive score and a non-empty type.
     */
    private static class LabelRatingImpl implements Item.LabelRating {

        private final int mCount;
        private final String mType;

        public LabelRatingImpl(int count, String type) {
            mCount = count;
            mType = type;
        }

        @Override
        public int getRating() {
            return mCount;
        }

        /**
         * Maps the four known types, compared case-sensitively, to fixed characters from the
         * Unicode private use area. Any other type, including a known one in different case, gives
         * a plain space.
         */
        @Override
        public char getImageChar() {
            if ("star".equals(mType))
                return '\ue651';
            if ("key".equals(mType))
                return '\ue650';
            if ("ear".equals(mType))
                return '\ue64e';
            if ("flower".equals(mType))
                return '\ue64f';

            return ' ';
        }
    }
}
