/*
 * Turns route JSON into Route objects, and each enum constant names the class it builds: a
 * lightweight Overview or a full Detailed route. Both decode the "coordinates" string with decode,
 * which accepts either an encoded polyline or plain "lat,lng" text. They wrap the geometry in a
 * TrackImpl. Detailed also builds stages and points of interest placed on those coordinates, then
 * observation points that refer back to them by id, plus ratings, transportations and pictures. A
 * RouteSection cuts a slice of one track between two points of interest, in either direction, and
 * saves to an Android Bundle by indices rather than ids.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.AnalyticsTracker;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant carries the concrete Route class it stands for, which callers read back through
 * getItemClass.
 */
public enum RouteBuilder implements Builder<Route> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    RouteBuilder(Class<? extends Route> itemClass) {
        this.itemClass = itemClass;
    }

    public Class<? extends Route> getItemClass() {
        return itemClass;
    }

    /**
     * Set once per constant by the constructor. Being private to this enum, it is never reassigned
     * anywhere.
     */
    private Class<? extends Route> itemClass;

    /**
     * Returns an empty array for null or empty input. Otherwise it picks between the two text
     * formats by looking for a comma near the start, and always returns a new array, never null.
     */
    private static Locations.Coordinates[] decode(String encodedArray) {
        if (encodedArray == null || encodedArray.length() == 0) return new Locations.Coordinates[0];
        // Encoded polyline characters are all at or above code 63, so a comma can never occur in
        // one. A comma within the first 20 characters (or the whole string if shorter) therefore
        // marks the plain "lat,lng" format.
        if (encodedArray.substring(0, encodedArray.length() < 20 ? encodedArray.length() : 20).indexOf(",") == -1) {
            List<Locations.Coordinates> track = new ArrayList<Locations.Coordinates>();
            decodePolyline(encodedArray, track);
            return track.toArray(new Locations.Coordinates[track.size()]);
        } else {
            List<Locations.Coordinates> track = new ArrayList<>(128);
            // Defaults to a newline when the scan below finds no separator, for example for a
            // single pair such as "48.85,2.35".
            char terminator = '\n';
            // The pair separator is taken to be the first character that cannot belong to a number
            // or to the comma inside a pair. For "48.85,2.35;48.86,2.36" that is ';'.
            for (int i = 0; i < encodedArray.length(); i++) {
                char c;
                if ((c = encodedArray.charAt(i)) != '0'
                        && c != '1'
                        && c != '2'
                        && c != '3'
                        && c != '4'
                        && c != '5'
                        && c != '6'
                        && c != '7'
                        && c != '8'
                        && c != '9'
                        && c != '.'
                        && c != ','
                        && c != '-'
                        && c != '+') {
                    terminator = c;
                    break;
                }
            }
            // i starts at -1 so the first ++i lands on index 0. After each pair, i points at the
            // separator, and the next ++i steps past it.
            int i = -1;
            do {
                // Once no comma is left after i, the loop ends. This also covers i being one past
                // the end after the last pair.
                final int j = encodedArray.indexOf(',', ++i);
                if (j != -1) {
                    final String latitude = encodedArray.substring(i, j);
                    int k = encodedArray.indexOf(terminator, j + 1);
                    final String longitude;
                    // The last pair has no trailing separator, so its longitude runs to the end of
                    // the string.
                    if (k == -1) k = encodedArray.length();
                    longitude = encodedArray.substring(j + 1, k);
                    try {
                        track.add(new Locations.Coordinates(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                    } catch (NumberFormatException exc) {
                        // malformed pairs are skipped
                    }
                    // Moves i to the separator that ended this pair. For "1,2;3,4" the first pass
                    // sets i to 3, and the next search starts at 4.
                    i = k;
                } else i = -1;
            } while (i != -1);
            return track.toArray(new Locations.Coordinates[track.size()]);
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
     * Plain holder for a track's geometry, points and colour. It keeps the arrays passed in and
     * returns those same array objects from its getters.
     */
    private static class TrackImpl implements Route.Track {
        private final Locations.Coordinates[] mCoordinates;
        private final Route.PointOfInterest[] mPointsOfInterest;
        private final Route.ObservationPoint[] mObservationPoints;
        private final int mColor;

        public TrackImpl(Locations.Coordinates[] coordinates, Route.PointOfInterest[] pointsOfInterest, Route.ObservationPoint[] observationPoints, int color) {
            mCoordinates = coordinates;
            mPointsOfInterest = pointsOfInterest;
            mObservationPoints = observationPoints;
            mColor = color;
        }

        @Override
        public Locations.Coordinates[] getCoordinates() {
            return mCoordinates;
        }

        @Override
        public Route.PointOfInterest[] getPointsOfInterest() {
            return mPointsOfInterest;
        }

        @Override
        public Route.ObservationPoint[] getObservationPoints() {
            return mObservationPoints;
        }

        @Override
        public int getColor() {
            return mColor;
        }

        /**
         * The section is cut from this very object, so the given detailed route must list this
         * track in getTracks, or the RouteSection constructor throws.
         */
        @Override
        public Route.Section section(String name, Route.Detailed detailed, String startId, String finishId) {
            return new RouteSection(name, detailed, this, startId, finishId);
        }
    }

    /**
     * A slice of one track of a parent route, between two points of interest. It stores only the
     * parent, the track index and the two POI indices, and rebuilds its POI and coordinate arrays
     * from those in init.
     */
    private static class RouteSection implements Route.Section, AnalyticsTracker.CustomTrack {
        private final String mName;
        private final Route.Detailed mParent;
        /**
         * Position of the sliced track in the parent's getTracks array. It is kept so that
         * toBundle and fromBundle can find the track again.
         */
        private final int mTrackIndex;
        private final int mStart;
        private final int mFinish;
        /**
         * Both are filled by init and read lazily by the anonymous mTrack below.
         */
        private Locations.Coordinates[] mCoordinates;
        private Route.PointOfInterest[] mPois;

        /**
         * Resolves the start and finish POI ids to indices in the track's POI array, then slices.
         * The ids are compared with equals, so they must not be null.
         */
        public RouteSection(String name, Route.Detailed parent, Route.Track track, String start, String finish) {
            mName = name;
            mParent = parent;
            int i;
            // The match is by identity, not equals, so the track object must be the very instance
            // the parent returns.
            for (i=0; i<parent.getTracks().length; i++) if (parent.getTracks()[i] == track) break;
            if (i == parent.getTracks().length) throw new RuntimeException();
            mTrackIndex = i;
            int s = -1, f = -1;
            int index = -1;
            // Stops as soon as both ids have been seen. If an id appears more than once before the
            // other is found, the later index wins.
            for (Route.PointOfInterest point : track.getPointsOfInterest()) {
                index++;
                if (start.equals(point.getId())) {
                    s = index;
                    if (f != -1) break;
                }
                if (finish.equals(point.getId())) {
                    f = index;
                    if (s != -1) break;
                }
            }
            // An id that matches no point of interest leaves its index at -1.
            mStart = s;
            mFinish = f;
            init(track);
        }

        /**
         * Used by fromBundle, where the indices are already known, so no id lookup is needed.
         */
        private RouteSection(String name, Route.Detailed parent, Route.Track track, int start, int finish) {
            mName = name;
            mParent = parent;
            int i;
            for (i=0; i<parent.getTracks().length; i++) if (parent.getTracks()[i] == track) break;
            if (i == parent.getTracks().length) throw new RuntimeException();
            mTrackIndex = i;
            mStart = start;
            mFinish = finish;
            init(track);
        }

        /**
         * Copies the POIs from mStart to mFinish inclusive, walking backwards when finish comes
         * before start. The coordinate slice spans the lowest to the highest coordinate index
         * among the Stage entries in that range.
         */
        private void init(Route.Track track) {
            // Counts both ends. For start 3 and finish 1 this gives 3 slots: POIs 3, 2, 1.
            mPois = new Route.PointOfInterest[Math.abs(mFinish - mStart) + 1];
            int i,
                j = -1,
                coordsStart = Integer.MAX_VALUE,
                coordsEnd = Integer.MIN_VALUE;
            final Route.PointOfInterest[] pois = track.getPointsOfInterest();
            if (mStart < mFinish) {
                for (i = mStart; i<=mFinish; i++) {
                    mPois[++j] = pois[i];
                    if (pois[i] instanceof Route.Stage) {
                        Route.Stage stage;
                        // Only stages carry a coordinate index, so plain points of interest do not
                        // widen the coordinate slice.
                        if (coordsStart > (stage = (Route.Stage) pois[i]).getCoordinateIndex()) coordsStart = stage.getCoordinateIndex();
                        if (coordsEnd < (stage = (Route.Stage) pois[i]).getCoordinateIndex()) coordsEnd = stage.getCoordinateIndex();
                    }
                }
            } else {
                for (i = mStart; i>=mFinish; i--) {
                    mPois[++j] = pois[i];
                    if (pois[i] instanceof Route.Stage) {
                        Route.Stage stage;
                        if (coordsStart > (stage = (Route.Stage) pois[i]).getCoordinateIndex()) coordsStart = stage.getCoordinateIndex();
                        if (coordsEnd < (stage = (Route.Stage) pois[i]).getCoordinateIndex()) coordsEnd = stage.getCoordinateIndex();
                    }
                }
            }
            // With no stage in range, the min stays at MAX_VALUE and the max at MIN_VALUE, giving
            // an empty slice. Stages at indices 10, 25 and 40 give 31 coordinates.
            mCoordinates = new Locations.Coordinates[coordsEnd < coordsStart ? 0 : coordsEnd - coordsStart + 1];
            final Locations.Coordinates[] coordinates = track.getCoordinates();
            j = -1;
            // The coordinate slice follows the POI direction. For a backward section the stages
            // above yield coordinates 40 down to 10, so the path is walked from the start POI.
            if (mStart < mFinish) {
                for (i = coordsStart; i<=coordsEnd; i++) {
                    mCoordinates[++j] = coordinates[i];
                }
            } else {
                for (i = coordsEnd; i>=coordsStart; i--) {
                    mCoordinates[++j] = coordinates[i];
                }
            }
        }

        /**
         * The single track of a section is the anonymous mTrack. It is wrapped in a fresh array on
         * each call, but the element is always the same instance, which the identity search of a
         * nested section relies on.
         */
        @Override
        public Route.Track[] getTracks() {
            return new Route.Track[] { mTrack };
        }

        /**
         * Keeps only the parent's last path segment. A parent id ending in "/detail/42" gives
         * "/section/42".
         */
        @Override
        public String getCustomTrackId() {
            String id = getParentRoute().getFullId();
            return "/section/"+id.substring(id.lastIndexOf('/') + 1);
        }

        /**
         * Uses the names of the first and last Stage in the section. With no stage, both stay null
         * and string concatenation yields "null->null".
         */
        @Override
        public String getCustomTrackName() {
            String start = null,
                   end = null;
            for (Route.PointOfInterest poi : mTrack.getPointsOfInterest()) {
                if (poi instanceof Route.Stage) {
                    end = poi.getName();
                    if (start == null) start = end;
                }
            }
            return start+"->"+end;
        }

        /**
         * A section has no JSON of its own from which to build an Overview.
         */
        @Override
        public Route.Overview simplify() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return "route";
        }

        /**
         * Derived from the parent, so all sections of one route share this id.
         */
        @Override
        public String getFullId() {
            return mParent.getFullId()+"/selection";
        }

        @Override
        public String getSource() {
            return mParent.getSource();
        }

        @Override
        public String getCatchphrase() {
            return "";
        }

        /**
         * A section has no ratings, reviews, length, description, transportations or pictures of
         * its own. These getters return zero, empty or null values.
         */
        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        public String getParentId() {
            return mParent.getFullId();
        }

        @Override
        public float getLength() {
            return 0;
        }

        @Override
        public String getLongDescription() {
            return null;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return new Route.Transportation[0];
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return new Sheet.Picture[0];
        }

        @Override
        public Route.Detailed getParentRoute() {
            return mParent;
        }

        /**
         * Stores the parent's own bundle and the three indices, not the POI ids. Restoring
         * therefore goes through the index constructor and repeats no id search.
         */
        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", RouteSection.class.getName());
            b.putString("SECTION_NAME", mName);
            b.putBundle("PARENT_ROUTE", mParent.toBundle());
            b.putInt("TRACK_INDEX", mTrackIndex);
            b.putInt("SECTION_START", mStart);
            b.putInt("SECTION_FINISH", mFinish);
            return b;
        }

        /**
         * Rebuilds the parent from its nested bundle first, then picks the track by the saved
         * index. Missing keys read as -1.
         */
        public static RouteSection fromBundle(Bundle b) {
            Route.Detailed parent = (Route.Detailed) Bundleable.Extractor.fromBundle(b.getBundle("PARENT_ROUTE"));
            int trackIndex = b.getInt("TRACK_INDEX", -1);
            Route.Track track = parent.getTracks()[trackIndex];
            int start = b.getInt("SECTION_START", -1);
            int finish = b.getInt("SECTION_FINISH", -1);
            // Falls back to the parent's name when no section name was saved.
            String name = b.getString("SECTION_NAME", parent.getName());
            return new RouteSection(name, parent, track, start, finish);
        }

        @Override
        public LinkedHashMap<String, Integer> getFairguestExpressions() {
            return new LinkedHashMap<String, Integer>(0);
        }

        @Override
        public boolean isFairguestRatingValid() {
            return false;
        }

        @Override
        public float getFairguestRating() {
            return 0;
        }

        @Override
        public int getFairguestRatingReviewCount() {
            return 0;
        }

        @Override
        public int[] getFairguestRatings() {
            // Null rather than an empty array, matching a Detailed route without a "fairguest"
            // object.
            return null;
        }

        @Override
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @Override
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return 0;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return 0;
        }

        /**
         * Field initialisers run before the constructor body, so this track exists before init.
         * Because its getters read mCoordinates and mPois on each call, they see the arrays init
         * assigns.
         */
        private final Route.Track mTrack = new Route.Track() {
            @Override
            public Locations.Coordinates[] getCoordinates() {
                return mCoordinates;
            }

            @Override
            public Route.PointOfInterest[] getPointsOfInterest() {
                return mPois;
            }

            @Override
            public Route.ObservationPoint[] getObservationPoints() {
                return new Route.ObservationPoint[0];
            }

            @Override
            public int getColor() {
                return 0xffee3333;
            }

            // Passing RouteSection.this as the parent works because its getTracks returns this
            // anonymous track, so the identity search finds it at index 0.
            @Override
            public Route.Section section(String name, Route.Detailed detailed, String startId, String finishId) {
                // a sub-section is cut from this section's own track
                return new RouteSection(name, RouteSection.this, this, startId, finishId);
            }
        };
    }

    /**
     * Full route parsed from one JSON object. Every collection is built once in the constructor
     * and held in final fields, and a single TrackImpl carries the geometry, stages and
     * observation points.
     */
    static class Detailed extends GenericBuilder.Detailed implements Route.Detailed {
        private final Sheet.Picture[] mPictures;
        private final String mCatchPhrase;
        private final float mLength;
        private final String mDescription;
        private final int mRatingCount,
                          mRating,
                          mFairguestRatingReviewCount;
        private final float mFairguestRating;
        private final boolean mFairguestRatingValid;
        private final LinkedHashMap<String, Integer> mFairguestExpressions;
        private final int[] mFairguestRatings;
        private final Route.Transportation[] mTransportations;
        private final Route.Track mTrack;
        private final int mTotalPoints,
                          mTotalQuestions;

        /**
         * Order matters here. Coordinates come first because stages take their position from them,
         * and points of interest come before observation points, which look them up by id. A
         * missing array becomes an empty one, never null.
         */
        Detailed(String sourceId, String type, JSONObject item, Location location) {
            super(sourceId, type, item);
            mCatchPhrase = stringValue(item, "catchphrase", "");
            mLength = floatValue(item, "length", 0);
            mDescription = stringValue(item, "description", null);
            // The location parameter is not read by this constructor.
            Locations.Coordinates[] coords = null;
            String coords_string = stringValue(item, "coordinates", null);
            if (coords_string == null) coords = new Locations.Coordinates[0];
            else coords = buildCoordinates(coords_string);
            JSONArray pois = null;
            Route.PointOfInterest[] points = null;
            // getFullId() is passed as the shared id, so every point gets the same route id and
            // the per-id counter numbers them 1, 2, 3 in order.
            pois = arrayValue(item, "pois", null);
            if (pois == null) points = new Route.PointOfInterest[0];
            else points = buildPointsOfInterest(sourceId, getFullId(), pois, coords);
            // Count and average default to 0 when the summary or its keys are absent.
            JSONObject rating = objectValue(item, "comment_summary", null);
            mRatingCount = rating == null ? 0 : rating.optInt("count", 0);
            mRating = rating == null ? 0 : rating.optInt("average", 0);
            rating = objectValue(item, "fairguest", null);
            mFairguestRatingReviewCount = rating == null ? 0 : rating.optInt("rated_count_not_older_than_one_year", 0);
            mFairguestRating = rating == null ? 0 : (float) rating.optDouble("weighted_rating", 0);
            // When the flag is absent, validity falls back to having more than 10 reviews. For
            // example, 12 reviews and no flag gives true, and no "fairguest" object gives false.
            mFairguestRatingValid = rating != null ? rating.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10) : false;
            LinkedHashMap<String, Integer> expressions = null;
            if (rating == null) {
                expressions = new LinkedHashMap<String, Integer>(0);
                mFairguestRatings = null;
            } else {
                // Ordered from five stars down to one. Missing counts read as 0.
                mFairguestRatings = new int[] {
                        rating.optInt("count_rating_5", 0),
                        rating.optInt("count_rating_4", 0),
                        rating.optInt("count_rating_3", 0),
                        rating.optInt("count_rating_2", 0),
                        rating.optInt("count_rating_1", 0)
                };
                // Expressions are read from the item itself, not from the rating object, but only
                // when a "fairguest" object exists.
                JSONObject expressions_ = objectValue(item, "expressions");
                if (expressions_ == null) expressions = new LinkedHashMap<String, Integer>(0);
                else {
                    JSONArray best = arrayValue(expressions_, "most");
                    if (best == null) expressions = new LinkedHashMap<String, Integer>(0);
                    else {
                        expressions = new LinkedHashMap<String, Integer>(best.length());
                        for (int i=0; i<best.length(); i++) {
                            JSONObject obj = best.optJSONObject(i);
                            if (obj == null) continue;
                            String expression = obj.optString("expression");
                            int count = obj.optInt("count", 0);
                            // Entries whose count is zero or negative are dropped. A repeated
                            // expression keeps its first position in the LinkedHashMap but takes
                            // the later count.
                            if (expression == null || count <= 0) continue;
                            expressions.put(expression, count);
                        }
                    }
                }
            }
            mFairguestExpressions = expressions;
            // A transportation is kept only with a positive duration, a difficulty that
            // Route.Difficulty.parse recognises, and a non-empty image URL. Any other entry is
            // silently skipped.
            JSONArray transportations = arrayValue(item, "transportations", null);
            if (transportations == null) mTransportations = new Route.Transportation[0];
            else {
                int length = transportations.length();
                List<Route.Transportation> transportationList = new ArrayList<Route.Transportation>(length);
                for (int i=0; i<length; i++) {
                    JSONObject transportation = transportations.optJSONObject(i);
                    if (transportation == null) continue;
                    int duration = transportation.optInt("duration");
                    Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                    if (duration > 0 && difficulty != null) {
                        JSONObject img_ = transportation.optJSONObject("img");
                        if (img_ == null) continue;
                        String url = img_.optString("url", null);
                        if (url == null || url.length() == 0) continue;
                        transportationList.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                    }
                }
                mTransportations = transportationList.toArray(new Route.Transportation[transportationList.size()]);
            }
            // Quiz totals default to 0 when the keys are absent.
            mTotalPoints = intValue(item, "total_points", 0);
            mTotalQuestions = intValue(item, "total_count_questions", 0);
            // Runs after the points have been built, because observation points resolve their
            // "ids" against them.
            JSONArray obsPoints = arrayValue(item, "observationPoints", null);
            Route.ObservationPoint[] observationPoints = null;
            if (obsPoints == null) observationPoints = new Route.ObservationPoint[0];
            else observationPoints = buildPoints(obsPoints, points);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // aborts the whole constructor.
            int color = Color.parseColor(stringValue(item, "color", "#ff7f1c"));
            mTrack = new TrackImpl(coords, points, observationPoints, color);
            JSONArray pictures = arrayValue(item, "pictures", null);
            if (pictures == null) {
                JSONObject img = objectValue(item, "img", null);
                String url = img == null ? null : stringValue(img, "url", null);
                mPictures = url == null ? new Sheet.Picture[0] : new Sheet.Picture[] { new PictureImpl(Web.Utils.fixEncode(url)) };
            } else {
                int length = pictures.length();
                List<Sheet.Picture> pictureList = new ArrayList<Sheet.Picture>(length);
                for (int i=0; i<length; i++) {
                    JSONObject obj = pictures.optJSONObject(i);
                    if (obj == null) continue;
                    String url = obj.optString("url", null);
                    String author = obj.optString("author", null);
                    String copyright = obj.optString("copyright", null);
                    if (url == null || url.length() == 0) continue;
                    pictureList.add(new PictureImpl(Web.Utils.fixEncode(url), author, copyright));
                }
                // If the array yields no usable picture, the single "img" URL is used instead, as
                // when the array is absent.
                if (pictureList.size() == 0) {
                    JSONObject img = objectValue(item, "img", null);
                    String url = img == null ? null : stringValue(img, "url", null);
                    mPictures = url == null ? new Sheet.Picture[0] : new Sheet.Picture[] { new PictureImpl(Web.Utils.fixEncode(url)) };
                } else mPictures = pictureList.toArray(new Sheet.Picture[pictureList.size()]);
            }
        }

        /**
         * Builds a fresh Overview from the same JSON this route was parsed from, so the summary
         * fields are re-read rather than copied.
         */
        @Override
        public Route.Overview simplify() {
            return new RouteBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        /**
         * Delegates to decode, so both the polyline and the plain-text formats are accepted.
         */
        static Locations.Coordinates[] buildCoordinates(String stringCoordinates) {
            return decode(stringCoordinates);
        }

        /**
         * Qualifies a POI's "route_id" with the source, or returns null when the key is absent.
         * "42" becomes sourceId+":/allsheets/detail/42". "other:/a/1" is kept, because its colon
         * comes before its first slash. "/a/b:c" gets sourceId+":" in front.
         */
        private static String fullId(String sourceId, JSONObject r) {
            String route_id = r.optString("route_id", null);
            if (route_id == null) return null;
            final int slash_i = route_id.indexOf('/');
            if (slash_i == -1) route_id = sourceId+":/allsheets/detail/"+route_id;
            else if (route_id.indexOf(':') > slash_i || route_id.indexOf(':') == -1)
                route_id = sourceId+":"+route_id;
            return route_id;
        }

        /**
         * Walks the POI array once and keeps two kinds of entries: stages pinned to a coordinate
         * index in c, and "multi" points with their own geolocation. Entries of any other type, or
         * missing the required fields, are skipped.
         */
        static Route.PointOfInterest[] buildPointsOfInterest(String sourceId, String fid, JSONArray obj, Locations.Coordinates[] c) {
            String full_id = null;
            List<Route.PointOfInterest> list = new ArrayList<Route.PointOfInterest>(32);
            int length = obj.length(),
                stage = 0;
            Map<String, Integer> ids = new HashMap<String, Integer>();
            for (int i=0; i<length; i++) {
                JSONObject poi = obj.optJSONObject(i);
                if (poi == null) continue;
                // With no shared route id, each POI is attributed to the route named by its own
                // "route_id".
                if (fid == null) full_id = fullId(sourceId, poi);
                else full_id = fid;
                // The counter counts every POI object under its route id before the checks below
                // may skip it, so skipped entries still use up a number. A stage, a stage with a
                // bad coordinate index, then a multi point get ids "1" and "3".
                Integer i_id = ids.get(full_id);
                i_id = i_id == null ? 1 : i_id + 1;
                ids.put(full_id, i_id);
                final String req_id = String.valueOf(i_id);
                final String poi_name = poi.optString("name", null);
                final String type = poi.optString("type", null);
                // && binds tighter than ||, so a POI is a stage when its type is "stage", or when
                // it is "multi" with "stage" set to true.
                if ("stage".equals(type) || "multi".equals(type) && booleanValue(poi, "stage", false)) {
                    // Stages are counted even if they are later skipped, and this count is the
                    // default label. The third stage in the array is labelled "3".
                    ++stage;
                    final int request = poi.optInt("coordinate_index", 0);
                    final boolean special = booleanValue(poi, "special", false);
                    final JSONObject measures = objectValue(poi, "topography_metrics", null);
                    // Unlike the route-level filter, a stage transportation needs only a positive
                    // duration. Its difficulty and image URL may both be null.
                    JSONArray trans = arrayValue(poi, "transportations", null);
                    final Route.Transportation[] transportations;
                    if (trans == null) transportations = new Route.Transportation[0];
                    else {
                        int len = trans.length();
                        List<Route.Transportation> transportationList = new ArrayList<Route.Transportation>(length);
                        for (int j=0; j<len; j++) {
                            JSONObject transportation = trans.optJSONObject(j);
                            if (transportation == null) continue;
                            int duration = transportation.optInt("duration");
                            Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                            if (duration > 0) {
                                JSONObject img = transportation.optJSONObject("img");
                                final String url;
                                if (img == null) url = null;
                                else url = img.optString("url", null);
                                transportationList.add(new Route.Transportation() {

                                    @Override
                                    public Route.Difficulty getDifficulty() {
                                        return difficulty;
                                    }

                                    @Override
                                    public int getDuration() {
                                        return duration;
                                    }

                                    @Override
                                    public String getImageUrl() {
                                        // The URL is re-encoded on each call rather than once when
                                        // parsed.
                                        return url == null ? null : Web.Utils.fixEncode(url);
                                    }
                                });
                            }
                        }
                        transportations = transportationList.toArray(new Route.Transportation[transportationList.size()]);
                    }
                    // Stages whose coordinate index falls outside the decoded coordinates are
                    // dropped, since their position is read from that array.
                    if (request < 0 || request >= c.length) continue;
                    final int length0 = measures == null ? 0 : intValue(measures, "length", 0);
                    final int ascent0 = measures == null ? 0 : intValue(measures, "positive_elevation", 0);
                    // The descent is stored negated, so a "negative_elevation" of 120 gives -120.
                    final int descent0 = measures == null ? 0 : -intValue(measures, "negative_elevation", 0);
                    // A stage's position comes from the track, not from any geolocation in its
                    // JSON.
                    final double latitude = c[request].latitude;
                    final double longitude = c[request].longitude;
                    final int coordinateIndex = request;
                    JSONArray medias = poi.optJSONArray("medias");
                    final Item[] items;
                    if (medias == null) items = new Item[0];
                    else items = buildItems(sourceId, full_id, medias, req_id);
                    // Falls back to the stage ordinal computed above when no "label" is given.
                    final String label = stringValue(poi, "label", String.valueOf(stage));
                    final String poi_id = full_id;
                    list.add(new Route.Stage() {

                        @Override
                        public String getRouteFullId() {
                            return poi_id;
                        }

                        @Override
                        public String getId() {
                            return req_id;
                        }

                        @Override
                        public String getName() {
                            return poi_name;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) latitude;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) longitude;
                        }

                        @Override
                        public Item[] getItems() {
                            return items;
                        }

                        @Override
                        public int getCoordinateIndex() {
                            return coordinateIndex;
                        }

                        @Override
                        public int getLength() {
                            return length0;
                        }

                        @Override
                        public int getAscent() {
                            return ascent0;
                        }

                        @Override
                        public int getDescent() {
                            return descent0;
                        }

                        @Override
                        public String getLabel() {
                            return label;
                        }

                        @Override
                        public boolean isSpecial() {
                            return special;
                        }

                        @Override
                        public Route.Transportation[] getTransportations() {
                            return transportations;
                        }

                        @Override
                        public int getTriggerDistance() {
                            // Stages always use a trigger distance of 30, while "multi" points may
                            // set their own.
                            return 30;
                        }
                    });
                } else if ("multi".equals(type)) {
                    // A non-stage "multi" point needs a non-empty name and a geolocation object.
                    JSONObject position = poi.optJSONObject("geolocation");
                    if (poi_name == null || poi_name.length() == 0 || position == null) continue;
                    final double lat = position.optDouble("latitude");
                    final double lng = position.optDouble("longitude");
                    // optDouble yields NaN for a missing or non-numeric value, so such points are
                    // dropped.
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                    JSONArray medias = poi.optJSONArray("medias");
                    final Item[] items;
                    if (medias == null) items = new Item[0];
                    else items = buildItems(sourceId, full_id, medias, req_id);
                    final String poi_id = full_id,
                                 req_name = poi_name;
                    // Defaults to 30, the same value stages use.
                    final int trigger_distance = poi.optInt("trigger_distance", 30);
                    list.add(new Route.PointOfInterest() {

                        @Override
                        public String getRouteFullId() {
                            return poi_id;
                        }

                        @Override
                        public String getId() {
                            return req_id;
                        }

                        @Override
                        public String getName() {
                            return req_name;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) lat;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) lng;
                        }

                        @Override
                        public Item[] getItems() {
                            return items;
                        }

                        @Override
                        public int getTriggerDistance() {
                            return trigger_distance;
                        }
                    });
                }
            }
            return list.toArray(new Route.PointOfInterest[list.size()]);
        }

        /**
         * Builds the items attached to one point of interest. A media entry with no id becomes a
         * detailed item with an id made up from its position. An entry with an id becomes an
         * overview item. Entries that fail to build are logged and left out.
         */
        private static Item[] buildItems(String source, String poi_id, JSONArray medias, String request) {
            List<Item> list = new ArrayList<Item>(4);
            final int length = medias.length();
            for (int i=0; i<length; i++) {
                JSONObject obj = medias.optJSONObject(i);
                if (obj == null) continue;
                String item_id = obj.optString("id", null),
                       id = null;
                // Point id "src:/allsheets/detail/42", request "2" and the third media entry give
                // ".../42/2/3". i counts positions in the array, including null entries that were
                // skipped.
                if (item_id == null || item_id.length() == 0) {
                    id = poi_id+"/"+request+"/"+(i+1);
                    try {
                        // Writes into the caller's JSON object, so the made-up id and name are
                        // visible to whatever still holds it.
                        obj.put("id", id);
                    } catch (JSONException exc) {}
                    String name = obj.optString("name", null);
                    if (name == null || name.length() == 0)
                        try { obj.put("name", "POI "+(i+1)); } catch (JSONException exc) {}
                    try {
                        // Built with a null location. Any exception here only drops this entry.
                        Item item = Builder.Helper.buildDetailed(source, poi_id, obj, null);
                        list.add(item);
                    } catch (Exception exc) {
                        Log.e("Talrira", "Failed to parse poi item.", exc);
                    }
                } else try {
                    // A given id is rewritten in place to the source-qualified detail form before
                    // the overview item is built.
                    id = source+":/allsheets/detail/"+obj.getString("id");
                    obj.put("id", id);
                    Item item = Builder.Helper.buildOverview(source, poi_id, obj);
                    list.add(item);
                } catch (Exception exc) {
                    Log.e("Talrira", "Failed to parse poi item with id: "+item_id+".", exc);
                }
            }
            return list.toArray(new Item[list.size()]);
        }

        /**
         * Links observation points to the already built points of interest by their ids. An
         * observation point needs a non-empty id, a non-empty "ids" array and a geolocation with
         * numeric latitude and longitude.
         */
        private Route.ObservationPoint[] buildPoints(JSONArray obsPoints, Route.PointOfInterest[] pois) {
            final int length = obsPoints.length();
            List list = new ArrayList(length);
            if (length > 0) {
                // Keyed by the per-route id ("1", "2", ...). A repeated id maps to the last point
                // with that id.
                Map<String, Route.PointOfInterest> map = new HashMap<String, Route.PointOfInterest>(pois.length);
                for (Route.PointOfInterest poi : pois) {
                    if (poi == null) continue;
                    map.put(poi.getId(), poi);
                }
                for (int i=0; i<length; i++) {
                    JSONObject obs = obsPoints.optJSONObject(i);
                    if (obs == null) continue;
                    JSONObject geolocation = obs.optJSONObject("geolocation");
                    JSONArray poiIds = obs.optJSONArray("ids");
                    final String id = obs.optString("id", null);
                    if (id == null || id.length() <= 0 || poiIds == null || poiIds.length() <= 0 || geolocation == null || geolocation.length() == 0) continue;
                    final double lat = geolocation.optDouble("latitude");
                    final double lng = geolocation.optDouble("longitude");
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                    List _list = new ArrayList(4);
                    // Ids that match no point are ignored, so an observation point can end up with
                    // an empty POI array.
                    for (int t=0, e=poiIds.length(); t<e; t++) {
                        String poiId = poiIds.optString(t);
                        if (poiId == null) continue;
                        Route.PointOfInterest poi = map.get(poiId);
                        if (poi == null) continue;
                        _list.add(poi);
                    }
                    final Route.PointOfInterest[] pois_ = (Route.PointOfInterest[]) _list.toArray(new Route.PointOfInterest[_list.size()]);
                    list.add(new Route.ObservationPoint() {
                        @Override
                        public String getId() {
                            return id;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) lat;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) lng;
                        }

                        @Override
                        public Route.PointOfInterest[] getPointsOfInterest() {
                            return pois_;
                        }
                    });
                }
            }
            return (Route.ObservationPoint[]) list.toArray(new Route.ObservationPoint[list.size()]);
        }

        @Override
        public String getLongDescription() {
            return mDescription;
        }

        /**
         * Wraps the same TrackImpl each time, which keeps the identity check in RouteSection
         * working across calls.
         */
        @Override
        public Route.Track[] getTracks() {
            return new Route.Track[] { mTrack };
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
            return mFairguestExpressions;
        }

        @Override
        public int[] getFairguestRatings() {
            return mFairguestRatings;
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public Sheet.Picture[] getPictures() {
            return mPictures;
        }

        @Override
        public String getCatchphrase() {
            return mCatchPhrase;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return mTotalPoints;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return mTotalQuestions;
        }
    }

    /**
     * Summary form of a route, used in lists. It keeps the catchphrase, length, rating summary,
     * transportations and, when coordinates are present, a bare track without any points.
     */
    public static class Overview extends GenericBuilder.Overview implements Route.Overview {
        private final Route.Track mTrack;
        private final String mCatchPhrase;
        private final float mLength,
                            mFairguestRating;
        private final int mFairguestRatingReviewCount;
        private final boolean mFairguestRatingValid;
        private final Route.Transportation[] mTransportations;

        Overview(String sourceId, String type, JSONObject item) {
            super(sourceId, type, item);
            mCatchPhrase = stringValue(item, "catchphrase", "");
            // -1 marks a missing length here, whereas Detailed uses 0.
            mLength = floatValue(item, "length", -1);
            JSONObject rating = objectValue(item, "fairguest", null);
            // Reads "rated_count", while Detailed reads the one-year count, so the two forms of
            // one route can report different review counts.
            mFairguestRatingReviewCount = rating == null ? 0 : rating.optInt("rated_count", 0);
            mFairguestRating = rating == null ? 0 : (float) rating.optDouble("weighted_rating", 0);
            // Same fallback as in Detailed: with no flag, validity means more than 10 reviews.
            mFairguestRatingValid = rating != null ? rating.optBoolean("weighted_rating_is_valid", mFairguestRatingReviewCount > 10) : false;
            Locations.Coordinates[] coords;
            String coords_string = stringValue(item, "coordinates", null);
            // No coordinates means no track at all. getTrack then returns null rather than an
            // empty track.
            if (coords_string == null) mTrack = null;
            else {
                coords = decode(coords_string);
                int color = Color.parseColor(stringValue(item, "color", "#ff7f1c"));
                mTrack = new TrackImpl(coords, new Route.PointOfInterest[0], new Route.ObservationPoint[0], color);
            }
            // Same filtering as in Detailed: positive duration, recognised difficulty and a
            // non-empty image URL.
            JSONArray transportations = arrayValue(item, "transportations", null);
            if (transportations == null) mTransportations = new Route.Transportation[0];
            else {
                int length = transportations.length();
                List<Route.Transportation> transportationList = new ArrayList<Route.Transportation>(length);
                for (int i=0; i<length; i++) {
                    JSONObject transportation = transportations.optJSONObject(i);
                    if (transportation == null) continue;
                    int duration = transportation.optInt("duration");
                    Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                    if (duration > 0 && difficulty != null) {
                        JSONObject img_ = transportation.optJSONObject("img");
                        if (img_ == null) continue;
                        String url = img_.optString("url", null);
                        if (url == null || url.length() == 0) continue;
                        transportationList.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                    }
                }
                mTransportations = transportationList.toArray(new Route.Transportation[transportationList.size()]);
            }
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public String getCatchphrase() {
            return mCatchPhrase;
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
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        /**
         * May return null, as set above. The track holds no points of interest or observation
         * points.
         */
        public Route.Track getTrack() {
            return mTrack;
        }

        /**
         * Overviews never expose pictures, even when the JSON has them.
         */
        @Override
        public Sheet.Picture[] getPictures() {
            return new Sheet.Picture[0];
        }
    }

    /**
     * Immutable value built from a route-level transportation entry after its URL has been
     * re-encoded.
     */
    private static class TransportationImpl implements Route.Transportation {
        private final int mDuration;
        private final Route.Difficulty mDifficulty;
        private final String mUrl;

        public TransportationImpl(int duration, Route.Difficulty difficulty, String url) {
            mDuration = duration;
            mDifficulty = difficulty;
            mUrl = url;
        }

        @Override
        public String getImageUrl() {
            return mUrl;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        @Override
        public Route.Difficulty getDifficulty() {
            return mDifficulty;
        }
    }

    /**
     * Decodes an encoded polyline into the given list of {@link Locations.Coordinates}.
     * A newline character ends the input.
     *
     * @param encoded the encoded polyline
     * @param decoded the list receiving the decoded coordinates
     */
    private static boolean decodePolyline(String encoded, List<Locations.Coordinates> decoded) {
        // Returns false only for null or empty input, and true in every other case.
        if (encoded == null || encoded.length() == 0) {
            return false;
        }

        final int len = encoded.length();
        // Each character carries a 5-bit chunk plus a continuation bit, shifted by 63 so that it
        // is printable.
        final int charOffset = 63;

        // The encoded values are deltas, so latitude and longitude are running sums in units of
        // 1e-5 degrees.
        int lat = 0, lng = 0;

        for (int i = 0; i < len; ) {
            int result = 0;
            int shift = 0;
            int b;

            // Gathers 5-bit chunks, least significant first, until one arrives without the 0x20
            // continuation bit.
            do {
                b = encoded.charAt(i++);
                if (b == '\n')
                    return true;
                b -= charOffset;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // The low bit holds the sign. For an odd value the rest is inverted, so 1 decodes to
            // -1 and 2 to +1.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            result = 0;
            shift = 0;

            do {
                b = encoded.charAt(i++);
                if (b == '\n') return true;
                b -= charOffset;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            // Scales the running sums to degrees. "A?@?" decodes to (0.00001, 0) and then back to
            // (0, 0).
            decoded.add(new Locations.Coordinates(lat * 1e-5, lng * 1e-5));
        }
        return true;
    }
}
