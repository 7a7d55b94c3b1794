/*
 * Turns listing JSON into listing objects. An enum picks between a light overview and a detailed
 * listing. The detailed listing parses pages of items, search facets, coordinates and points of
 * interest, and works out which display modes (list, grid, map) are offered. It can be built from
 * raw JSON plus a request location, or rebuilt from attachment lists saved earlier; later
 * responses are merged in through addPage and replacePages, and replacePages carries the user's
 * facet choices onto the new facets through syncFacets. Each facet keeps a working value and a
 * committed value: setValue edits the working value, commitValue copies it to the committed one,
 * revertValue restores it, and writeValue writes the working value into a request JSON object.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant records the concrete listing class it produces, and getItemClass reports that
 * class to callers of the Builder interface.
 */
public enum ListingBuilder implements Builder<Listing> {

    OVERVIEW(Overview.class),
    DETAILED(Detailed.class),
    ;

    /**
     * Set once by the enum constructor and only read afterwards.
     */
    private Class<? extends Listing> mClass;

    ListingBuilder(Class<? extends Listing> clazz) {
        mClass = clazz;
    }

    @Override
    public Class<? extends Listing> getItemClass() {
        return mClass;
    }

    /**
     * Light listing summary that reads three extra fields on top of what GenericBuilder.Overview
     * already parses.
     */
    static class Overview extends GenericBuilder.Overview implements Listing.Overview {

        private final String mPlaylistId;
        private final int mCount;
        private final boolean mDisplayCount;

        Overview(String id, String fullId, JSONObject json) {
            super(id, fullId, json);

            // A missing count becomes -1 here, which keeps "unknown" apart from an empty listing;
            // the detailed listing uses 0 instead.
            mCount = intValue(json, "count", -1);
            mPlaylistId = stringValue(json, "id_playlist", null);
            // The count is shown unless the JSON sets display_count to false.
            mDisplayCount = booleanValue(json, "display_count", true);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public String getPlaylistId() {
            return mPlaylistId;
        }

        @Override
        public boolean displayCount() {
            return mDisplayCount;
        }

    }

    /**
     * Full listing with pages, facets, coordinates, points of interest and display flags. Most
     * parsed parts are kept in Bundleable.AttachmentList fields so they can be saved with the
     * listing and handed back to the second constructor, which recognises each list by the type of
     * its first element.
     */
    static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed {

        /**
         * Null when default_view is absent or names a mode that the options did not enable.
         */
        protected final Display mDefaultDisplay;
        /**
         * The JSON constructor and replacePages put at most one AllCoordinates in this list, and
         * getAllCoordinates only reads the first entry.
         */
        private final Bundleable.AttachmentList<AllCoordinates> mCoordinates;
        private final boolean mDisplaySelectionByDefault;
        private final boolean mDisplayCount;
        private final boolean mList;
        private final boolean mGrid;
        private final boolean mMap;
        private final boolean mAugmentedReality;
        /**
         * Starts with the first page from the constructor and grows through addPage; replacePages
         * clears it and refills it.
         */
        private final Bundleable.AttachmentList<PageImpl> mPages;
        private final Bundleable.AttachmentList<FacetImpl> mFacets;
        private final String mPlaylistId;
        /**
         * False only when the options array holds "pageable"; isSinglePage can still report true
         * for small listings.
         */
        private final boolean mSinglePage;
        private final Bundleable.AttachmentList<PointsOfInterest> mPois;
        /**
         * Holds the request location wrapped as an attachment; getRequestLocation reads its first
         * entry.
         */
        private Bundleable.AttachmentList<LocationAttachment> mLocations;
        /**
         * Not final because replacePages overwrites it with the total from a newer response.
         */
        private int mCount;

        /**
         * Builds the listing from a fresh server response. The device location, when given, is
         * stored as an attachment; content becomes the first page; facets, coordinates and points
         * of interest are parsed; and the options array sets the display flags.
         */
        Detailed(String id, String fullId, JSONObject json, Location location) {
            super(id, fullId, json);

            mPlaylistId = stringValue(json, "id_playlist", null);

            // With a null location the object stays empty, so LocationAttachment finds no lat/lng
            // and stores a null Location, and getRequestLocation later returns null.
            JSONObject geoPoint = new JSONObject();
            if (location != null) {
                // JSONObject.put rejects NaN or infinite doubles with a JSONException. Any failure
                // is swallowed, and LocationAttachment then keeps a location only if both lat and
                // lng were written before the failure.
                try {
                    geoPoint.put("lat", location.getLatitude());
                    geoPoint.put("lng", location.getLongitude());
                    geoPoint.put("src", location.getProvider());
                } catch (Exception e) {
                }
            }
            // Even without a location, exactly one LocationAttachment is added here, so
            // getRequestLocation has a first element to read for listings built by this
            // constructor.
            mLocations = new Bundleable.AttachmentList<>(1);
            mLocations.add(new LocationAttachment(id, fullId, geoPoint, null));

            mPages = new Bundleable.AttachmentList<>(1);
            // A missing count becomes 0, which makes isSinglePage true, because 0 is below 40.
            mCount = intValue(json, "count", 0);
            mDisplayCount = booleanValue(json, "display_count", true);

            JSONArray content;
            // Offline listings are sorted on the device by distance from the current location.
            // Non-object entries are dropped first, so the sorted array holds only JSON objects.
            if (booleanValue(json, "offline", false)) {
                List<JSONObject> elements = new ArrayList<>();
                JSONArray array = arrayValue(json, "content");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject element = array.optJSONObject(i);
                    if (element != null) {
                        elements.add(element);
                    }
                }
                // DistanceComparator's no-argument constructor reads the location from
                // Locations.LISTENER at this moment. Entries without a usable geolocation sort
                // ahead of located ones. Collections.sort is stable, so entries at equal distance
                // keep their server order.
                Collections.sort(elements, new DistanceComparator());
                // Wraps the sorted list back into a JSONArray so PageImpl can take it the same way
                // as online content.
                content = new JSONArray(elements);
            } else {
                // Online content keeps the server order, including non-object entries, which
                // PageImpl counts but does not turn into items.
                content = arrayValue(json, "content");
            }

            // The first page gets the listing's full id, so the items built from it carry that id
            // as their parent.
            mPages.add(new PageImpl(id, getFullId(), content, null));

            mFacets = new Bundleable.AttachmentList<>();
            // Facets are optional; a missing array gives an empty one, so both loops below run
            // zero times.
            JSONArray facets = arrayValue(json, "facets", new JSONArray());
            // First pass: decides whether any facet is named "daterange". If one is, the second
            // pass drops every facet named "periods", so only one date filter appears. The loop
            // does not stop early, but once the flag is set it is not touched again.
            boolean skipPeriods = false;
            final int facetCount = facets.length();
            for (int i = 0; i < facetCount; i++) {
                JSONObject facetJson = facets.optJSONObject(i);
                if (facetJson == null) continue;
                String key = stringValue(facetJson, "facetName", null);
                if (!skipPeriods && "daterange".equals(key)) {
                    skipPeriods = true;
                }
            }
            // Second pass builds the facets in JSON order, skipping null entries and, when a
            // daterange facet exists, the periods facet.
            for (int i = 0; i < facetCount; i++) {
                JSONObject facetJson = facets.optJSONObject(i);
                if (facetJson == null) continue;

                String key = stringValue(facetJson, "facetName", null);
                if (skipPeriods && "periods".equals(key)) {
                    continue;
                }

                // newFacet returns null for types it does not know, and those are simply left out.
                // An exception from malformed facet JSON is logged and only that facet is skipped,
                // so one bad facet does not stop the listing from being built.
                try {
                    FacetImpl facet = FacetImpl.newFacet(id, getFullId(), facetJson);
                    if (facet != null) {
                        mFacets.add(facet);
                    }
                } catch (Exception e) {
                    Log.e("Talrira", "Failed to create facet.", e);
                }
            }

            // Coordinates for every result, when the server sends them. Without geolocs the list
            // stays empty, and getAllCoordinates then tries to rebuild them from the loaded page.
            mCoordinates = new Bundleable.AttachmentList<>();
            JSONArray geolocs = arrayValue(json, "geolocs", null);
            if (geolocs != null) {
                mCoordinates.add(new AllCoordinates(id, getFullId(), geolocs, null));
            }

            // Points of interest are optional as well; when present, getAllCoordinates merges
            // their positions into the coordinate map.
            mPois = new Bundleable.AttachmentList<>();
            JSONArray pois = arrayValue(json, "pois", null);
            if (pois != null) {
                mPois.add(new PointsOfInterest(id, getFullId(), pois, null));
            }

            // Display flags start as single page, with no mode enabled, before the options array
            // is read.
            boolean singlePage = true;
            boolean grid = false;
            boolean list = false;
            boolean map = false;
            boolean ar = false;
            JSONArray options = arrayValue(json, "options", null);
            if (options != null) {
                int size = options.length();
                for (int i = 0; i < size; i++) {
                    // Each option is matched against fixed strings; unknown values and null
                    // entries match no branch and are ignored.
                    String option = options.optString(i, null);

                    // "pageable" is the only option that turns off single-page mode.
                    if ("pageable".equals(option)) {
                        singlePage = false;
                    } else if ("grid".equals(option)) {
                        grid = true;
                    } else if ("list".equals(option)) {
                        list = true;
                    } else if ("ar".equals(option)) {
                        // augmented reality is not handled
                    } else if ("map".equals(option)) {
                        map = true;
                    } else if ("search".equals(option)) {
                        list = true;
                        map = true;
                    }
                }
            }

            mSinglePage = singlePage;

            // True as soon as any mode option was given; autoGrid applies only when none was.
            boolean viewOptions = list || grid || map || ar;
            // without explicit list/grid options, non-android devices default to the grid
            boolean autoGrid = !viewOptions && !"android".equals(App.get().getDeviceSelector());
            // With no mode options, Android gets list only and other devices get grid only. For
            // example, options ["map"] give list false, grid false and map true; options ["grid"]
            // give grid only; options ["search"] give list and map but no grid.
            mList = list || (!grid && !map && !autoGrid);
            // Grid is on when requested, or when nothing else is on and autoGrid holds, so list
            // and grid are never both turned on by the defaults alone.
            mGrid = grid || (!list && !map && autoGrid);
            mMap = map;
            mAugmentedReality = ar;

            // default_view counts only if the mode it names is enabled. For example, default_view
            // "map" with options ["list"] fails the map test and leaves the default display null.
            String defaultView = stringValue(json, "default_view", null);
            Display defaultDisplay;
            if ("grid".equals(defaultView) && mGrid) {
                defaultDisplay = Display.GRID;
            } else if ("list".equals(defaultView) && mList) {
                defaultDisplay = Display.LIST;
            } else if ("map".equals(defaultView) && mMap) {
                defaultDisplay = Display.MAP;
            } else {
                defaultDisplay = null;
            }
            mDefaultDisplay = defaultDisplay;

            // Selection display stays off unless the JSON enables it.
            mDisplaySelectionByDefault = booleanValue(json, "display_poi_stages_by_default", false);
        }

        /**
         * Rebuilds a listing from attachment lists saved earlier. Each list is recognised by the
         * class of its first element; empty lists and attachments that are not lists are skipped;
         * if two lists hold the same element type, the later one wins. Display flags are parsed
         * again from the JSON rather than restored.
         */
        Detailed(String id, String fullId, JSONObject json, List<Bundleable.Attachment> attachments) {
            super(id, fullId, json);

            mPlaylistId = stringValue(json, "id_playlist", null);

            JSONObject geoPoint = new JSONObject();

            Bundleable.AttachmentList<PageImpl> Pages = null;
            Bundleable.AttachmentList<FacetImpl> Facets = null;
            Bundleable.AttachmentList<LocationAttachment> Locations = null;
            Bundleable.AttachmentList<AllCoordinates> Coordinates = null;
            Bundleable.AttachmentList<PointsOfInterest> Pois = null;

            for (Bundleable.Attachment attachment : attachments) {
                // Only attachment lists carry listing parts; any other attachment is ignored.
                if (!(attachment instanceof Bundleable.AttachmentList<?>)) {
                    continue;
                }
                Bundleable.AttachmentList<?> list = (Bundleable.AttachmentList<?>) attachment;
                // An empty list cannot be recognised by its first element, so it is skipped and
                // that part ends up as a fresh empty list below.
                if (list.isEmpty()) {
                    continue;
                }
                // Only the first element is checked, and the cast to the matching list type is
                // unchecked.
                Object item = list.get(0);
                if (item instanceof PageImpl) {
                    Pages = (Bundleable.AttachmentList<PageImpl>) list;
                    continue;
                }
                if (item instanceof FacetImpl) {
                    Facets = (Bundleable.AttachmentList<FacetImpl>) list;
                    continue;
                }
                if (item instanceof LocationAttachment) {
                    Locations = (Bundleable.AttachmentList<LocationAttachment>) list;
                    continue;
                }
                if (item instanceof AllCoordinates) {
                    Coordinates = (Bundleable.AttachmentList<AllCoordinates>) list;
                    continue;
                }
                if (item instanceof PointsOfInterest) {
                    Pois = (Bundleable.AttachmentList<PointsOfInterest>) list;
                }
            }

            // Any part not found becomes an empty list, so the getters and replacePages never meet
            // a null field.
            if (Pages == null) Pages = new Bundleable.AttachmentList<>(0);
            if (Facets == null) Facets = new Bundleable.AttachmentList<>(0);
            if (Locations == null) Locations = new Bundleable.AttachmentList<>(0);
            if (Coordinates == null) Coordinates = new Bundleable.AttachmentList<>(0);
            if (Pois == null) Pois = new Bundleable.AttachmentList<>(0);

            mPages = Pages;
            mFacets = Facets;
            mLocations = Locations;
            mCoordinates = Coordinates;
            mPois = Pois;

            // Count and display_count come from the JSON with the same defaults as the JSON
            // constructor.
            mCount = intValue(json, "count", 0);
            mDisplayCount = booleanValue(json, "display_count", true);

            // Same option parsing as the JSON constructor, so a restored listing ends up with the
            // same display flags as one built fresh from that JSON.
            boolean singlePage = true;
            boolean grid = false;
            boolean list = false;
            boolean map = false;
            boolean ar = false;
            JSONArray options = arrayValue(json, "options", null);
            if (options != null) {
                int size = options.length();
                for (int i = 0; i < size; i++) {
                    String option = options.optString(i, null);

                    if ("pageable".equals(option)) {
                        singlePage = false;
                    } else if ("grid".equals(option)) {
                        grid = true;
                    } else if ("list".equals(option)) {
                        list = true;
                    } else if ("ar".equals(option)) {
                        // augmented reality is not handled
                    } else if ("map".equals(option)) {
                        map = true;
                    } else if ("search".equals(option)) {
                        list = true;
                        map = true;
                    }
                }
            }

            mSinglePage = singlePage;

            boolean viewOptions = list || grid || map || ar;
            // without explicit list/grid options, non-android devices default to the grid
            boolean autoGrid = !viewOptions && !"android".equals(App.get().getDeviceSelector());
            // The non-short-circuit | gives the same boolean result as ||, because the right side
            // has no side effects.
            mList = list | (!grid && !map && !autoGrid);
            mGrid = grid || (!list && !map && autoGrid);
            mMap = map;
            mAugmentedReality = ar;

            // Default display is chosen by the same rule as in the JSON constructor.
            String defaultView = stringValue(json, "default_view", null);
            Display defaultDisplay;
            if ("grid".equals(defaultView) && mGrid) {
                defaultDisplay = Display.GRID;
            } else if ("list".equals(defaultView) && mList) {
                defaultDisplay = Display.LIST;
            } else if ("map".equals(defaultView) && mMap) {
                defaultDisplay = Display.MAP;
            } else {
                defaultDisplay = null;
            }
            mDefaultDisplay = defaultDisplay;

            mDisplaySelectionByDefault = booleanValue(json, "display_poi_stages_by_default", false);
        }

        /**
         * Returns item id to position for every result. Without a geolocs attachment, the map is
         * rebuilt from the single loaded page and the POIs. It is rebuilt only when exactly one
         * page is loaded and that page holds the full count; otherwise the map would be partial,
         * so an empty map is returned. With geolocs, their map is returned, merged with POI
         * positions when POIs exist.
         */
        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            boolean coordinatesEmpty = mCoordinates.isEmpty();
            if (coordinatesEmpty) {
                List<Page> pages = getPages();
                // Zero pages or several pages both give an empty map, so this path never merges
                // pages.
                if (pages.size() != 1) {
                    return Collections.emptyMap();
                }
                Page page = pages.get(0);
                int totalCount = getCount();
                // page.getCount is the raw array length. For example, count 95 with a 40-entry
                // page gives an empty map, while count 30 with a 30-entry page goes on.
                if (page.getCount() < totalCount) {
                    return Collections.emptyMap();
                }
                // Sized by the total count only as a capacity hint; the map may end up smaller
                // after NaN or id-less items are skipped.
                Map<String, Locations.Coordinates> allCoordinates = new HashMap<>(totalCount);
                for (Item.Overview item : page.getContent()) {
                    float lat = item.getLatitude();
                    float lng = item.getLongitude();
                    if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                        String fullId = item.getFullId();
                        // Items whose full id has no "/detail/" segment cannot be keyed and are
                        // skipped.
                        int index = fullId.indexOf("/detail/");
                        if (index == -1) {
                            continue;
                        }
                        // 8 is the length of "/detail/", so a full id ending in "/detail/42" gives
                        // the key "42".
                        String id = fullId.substring(index + 8);
                        allCoordinates.put(id, new Locations.Coordinates(lat, lng));
                    }
                }

                // POIs are added after the page items, so a POI with the same key replaces the
                // page item's coordinates.
                Route.PointOfInterestItem[] pois = null;
                if (!mPois.isEmpty()) {
                    pois = mPois.get(0).getItems();
                }
                if (pois != null) {
                    for (Item.Overview item : pois) {
                        float lat = item.getLatitude();
                        float lng = item.getLongitude();
                        if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                            String fullId = item.getFullId();
                            int index = fullId.indexOf("/detail/");
                            if (index == -1) {
                                continue;
                            }
                            String id = fullId.substring(index + 8);
                            allCoordinates.put(id, new Locations.Coordinates(lat, lng));
                        }
                    }
                }
                return allCoordinates;
            }

            // Geolocs path: the server-supplied coordinates are the base.
            Route.PointOfInterestItem[] pois = null;
            if (!mPois.isEmpty()) {
                pois = mPois.get(0).getItems();
            }
            if (pois == null || pois.length == 0) {
                // With no POIs, the attachment's own map is returned rather than a copy.
                return mCoordinates.get(0).getCoordinates();
            }
            // Copies the attachment's map before merging POIs, so the stored coordinates are not
            // changed by the merge.
            Map<String, Locations.Coordinates> allCoordinates = new HashMap<>(mCoordinates.get(0).getCoordinates());
            for (Item.Overview item : pois) {
                float lat = item.getLatitude();
                float lng = item.getLongitude();
                if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                    String fullId = item.getFullId();
                    int index = fullId.indexOf("/detail/");
                    if (index == -1) {
                        continue;
                    }
                    String id = fullId.substring(index + 8);
                    allCoordinates.put(id, new Locations.Coordinates(lat, lng));
                }
            }
            return allCoordinates;
        }

        /**
         * Null when the listing has no POI attachment; otherwise the items built by
         * PointsOfInterest.
         */
        @Override
        public Route.PointOfInterestItem[] getPois() {
            if (mPois != null && mPois.size() > 0) {
                return mPois.get(0).getItems();
            }
            return null;
        }

        @Override
        public String getPlaylistId() {
            return mPlaylistId;
        }

        /**
         * Reads the first location attachment; it is null when the listing was built without a
         * location or without usable lat/lng.
         */
        @Override
        public Location getRequestLocation() {
            return mLocations.get(0).getLocation();
        }

        /**
         * Null unless default_view named an enabled mode.
         */
        @Override
        public Display getDefaultDisplay() {
            return mDefaultDisplay;
        }

        @Override
        public boolean displayCount() {
            return mDisplayCount;
        }

        @Override
        public boolean displayList() {
            return mList;
        }

        @Override
        public boolean displayGrid() {
            return mGrid;
        }

        @Override
        public boolean displayMap() {
            return mMap;
        }

        @Override
        public boolean displayAugmentedReality() {
            return mAugmentedReality;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return mDisplaySelectionByDefault;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * Reports whether the server holds items beyond the loaded pages, by subtracting each
         * page's raw entry count from the total. For example, count 95 with two 40-entry pages
         * leaves 15, so the result is true; single-page listings always report false.
         */
        @Override
        public boolean hasMore() {
            if (isSinglePage()) {
                return false;
            }
            int remaining = mCount;
            for (Page page : mPages) {
                remaining -= page.getCount();
            }
            return remaining > 0;
        }

        /**
         * Read-only view over the live page list, so later addPage or replacePages calls show
         * through it.
         */
        @Override
        public List<Page> getPages() {
            return Collections.unmodifiableList(mPages);
        }

        /**
         * Also true when the listing has fewer than 40 items, whatever the options say. For
         * example, count 39 with "pageable" is still single-page; count 40 with "pageable" is not.
         */
        @Override
        public boolean isSinglePage() {
            return mSinglePage || mCount < 40;
        }

        /**
         * The page is cast to PageImpl; a Page from any other implementation throws a
         * ClassCastException.
         */
        @Override
        public void addPage(Page page) {
            mPages.add((PageImpl) page);
        }

        /**
         * Replaces the loaded data with that of a newer listing while keeping the user's facet
         * selections. Count and pages are always replaced. Coordinates and POIs are replaced only
         * when the other listing is this class, taking at most its first entry of each. Facets are
         * then swapped through syncFacets.
         */
        @Override
        public void replacePages(int totalCount, Listing.Detailed item) {
            mCount = totalCount;
            // The pages are cleared before copying, so no page from the old response is left
            // behind.
            mPages.clear();
            for (Page page : item.getPages()) {
                mPages.add((PageImpl) page);
            }

            // Coordinates and POIs live in private fields, so they can only be copied from another
            // ListingBuilder.Detailed; for other Listing types the current ones are kept.
            if (item instanceof ListingBuilder.Detailed) {
                mCoordinates.clear();
                ListingBuilder.Detailed d = (ListingBuilder.Detailed) item;
                Bundleable.AttachmentList<AllCoordinates> coords = d.mCoordinates;
                if (coords != null && coords.size() > 0) {
                    mCoordinates.add(coords.get(0));
                }

                mPois.clear();
                Bundleable.AttachmentList<PointsOfInterest> pois = d.mPois;
                if (pois != null && pois.size() > 0) {
                    mPois.add(pois.get(0));
                }
            }

            // Facets are swapped last, after pages and coordinates.
            syncFacets(item.getFacets());
        }

        /**
         * Read-only view over the live facet list; syncFacets replaces what it shows.
         */
        @Override
        public List<Facet> getFacets() {
            return Collections.unmodifiableList(mFacets);
        }

        /**
         * Replaces the facet list with the incoming facets, copying each old facet's value into
         * the new facet with the same key. Each facet's sync keeps only values that are still
         * valid choices and commits them. Old facets whose key is gone are dropped, and incoming
         * facets that are not FacetImpl are left out.
         */
        private void syncFacets(List<Facet> sync) {
            // Indexes the current facets by key; if two share a key, the later one wins.
            Map<String, Facet> syncMap = new HashMap<>(mFacets.size());
            for (Facet facet : mFacets) {
                syncMap.put(facet.getKey(), facet);
            }
            mFacets.clear();
            // The incoming facets are changed in place by sync, so the other listing's facet
            // objects become this listing's facets.
            for (Facet facet : sync) {
                Facet oldFacet = syncMap.get(facet.getKey());
                if (oldFacet != null) {
                    facet.sync(oldFacet);
                }
                if (facet instanceof FacetImpl) {
                    mFacets.add((FacetImpl) facet);
                }
            }
        }

        /**
         * Throws away uncommitted edits on every facet, putting back the last committed values.
         */
        @Override
        public void revertFacets() {
            for (Facet facet : mFacets) {
                facet.revertValue();
            }
        }

        /**
         * One page of results. The count is the raw length of the JSON array, while the content
         * holds only the entries that became items.
         */
        protected static class PageImpl extends GenericBuilder.ArrayAttachment implements Page {

            private final int mCount;
            private List<Item.Overview> mContent;

            PageImpl(String id, String fullId, JSONArray json, Location location) {
                super(id, fullId, json);

                // Counts every array entry, including non-objects and entries that fail to build,
                // so getCount can exceed getContent().size(); hasMore and getAllCoordinates rely
                // on this raw count.
                mCount = json.length();
                mContent = new ArrayList<>(mCount);
                for (int i = 0; i < mCount; i++) {
                    JSONObject item = json.optJSONObject(i);
                    if (item != null) {
                        try {
                            // Each item is built by Builder.Helper.buildOverview; a failure is
                            // logged and only that item is left out.
                            mContent.add(Builder.Helper.buildOverview(id, fullId, item));
                        } catch (Exception e) {
                            Log.e("Talrira", e.getMessage(), e);
                        }
                    }
                }
            }

            /**
             * Read-only view of the items built for this page.
             */
            @Override
            public List<? extends Item.Overview> getContent() {
                return Collections.unmodifiableList(mContent);
            }

            @Override
            public int getCount() {
                return mCount;
            }

        }

        /**
         * Rebuilds an android.location.Location from a small JSON object with lat, lng and src, so
         * the request location can be stored as an attachment.
         */
        private static class LocationAttachment extends GenericBuilder.ObjectAttachment {

            private final Location mLocation;

            LocationAttachment(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json);
                double lat = json.optDouble("lat", Double.NaN);
                double lng = json.optDouble("lng", Double.NaN);
                String src = json.optString("src", null);
                // A Location is made only when both coordinates are present. The provider comes
                // from src and may be null when the JSON had none.
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    mLocation = new Location(src);
                    mLocation.setLatitude(lat);
                    mLocation.setLongitude(lng);
                } else {
                    mLocation = null;
                }
            }

            public Location getLocation() {
                return mLocation;
            }
        }

        /**
         * Maps each result id to its position, read from the geolocs array.
         */
        private static class AllCoordinates extends GenericBuilder.ArrayAttachment {

            private final Map<String, Locations.Coordinates> mCoordinates;

            protected AllCoordinates(String id, String fullId, JSONArray Data, Location location) {
                super(id, fullId, Data);
                mCoordinates = new HashMap<>(Data.length());
                int total = Data.length();
                for (int i = 0; i < total; i++) {
                    JSONObject coordinate = Data.optJSONObject(i);
                    if (coordinate == null) {
                        continue;
                    }
                    String itemId = coordinate.optString("id", null);
                    double lat = coordinate.optDouble("lat", Double.NaN);
                    double lng = coordinate.optDouble("lng", Double.NaN);
                    // Entries with no id, an empty id, or a missing coordinate are skipped; a
                    // repeated id keeps the last entry's position.
                    if (itemId == null || itemId.length() == 0 || Double.isNaN(lat) || Double.isNaN(lng)) {
                        continue;
                    }
                    mCoordinates.put(itemId, new Locations.Coordinates(lat, lng));
                }
            }

            /**
             * Returns the stored map itself; getAllCoordinates passes it on unchanged when there
             * are no POIs.
             */
            public Map<String, Locations.Coordinates> getCoordinates() {
                return mCoordinates;
            }
        }

        /**
         * Builds the listing's points of interest with
         * RouteBuilder.Detailed.buildPointsOfInterest, passing a null second argument and no route
         * coordinates, then wraps each one as a POIOverview under this listing's ids.
         */
        private static class PointsOfInterest extends GenericBuilder.ArrayAttachment {

            private final Route.PointOfInterestItem[] mPois;

            protected PointsOfInterest(String id, String fullId, JSONArray pois, Location location) {
                super(id, fullId, pois);

                Route.PointOfInterest[] pList = RouteBuilder.Detailed.buildPointsOfInterest(id, null, pois,
                        new Locations.Coordinates[0]);
                Route.PointOfInterestItem[] poiItems = new Route.PointOfInterestItem[pList.length];
                for (int i = 0; i < pList.length; i++) {
                    // One overview per built point, in the same order as the array returned by
                    // buildPointsOfInterest.
                    poiItems[i] = new Route.PointOfInterest.POIOverview(id, fullId, pList[i], false);
                }
                mPois = poiItems;
            }

            /**
             * Returns the stored array itself, which getPois and getAllCoordinates pass on.
             */
            public Route.PointOfInterestItem[] getItems() {
                return mPois;
            }
        }

        /**
         * Orders JSON items by distance from a fixed reference point, putting items without a
         * usable geolocation first. The result buffer mRes is shared between calls, so one
         * instance must not be used by two sorts at the same time.
         */
        public static class DistanceComparator implements Comparator<JSONObject> {

            private final float mLat;
            private final float mLng;
            /**
             * Location.distanceBetween writes the distance into element 0 of this one-element
             * array; it is reused to avoid an allocation per comparison.
             */
            private final float[] mRes = new float[1];

            public DistanceComparator() {
                // Uses the current or override location at the moment of construction; the
                // reference point does not change for the comparator's life.
                Location location = Locations.LISTENER.getLocationOrOverride();
                mLat = (float) location.getLatitude();
                mLng = (float) location.getLongitude();
            }

            public DistanceComparator(float lat, float lng) {
                mLat = lat;
                mLng = lng;
            }

            /**
             * Narrows double coordinates to float, which is the precision the comparator works at.
             */
            public DistanceComparator(double lat, double lng) {
                this((float) lat, (float) lng);
            }

            /**
             * Reads geolocation.latitude and longitude from each item; a missing object or field
             * becomes NaN and counts as not located.
             */
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                JSONObject lhsGeo = objectValue(lhs, "geolocation", null);
                JSONObject rhsGeo = objectValue(rhs, "geolocation", null);

                float lhsLat = lhsGeo == null ? Float.NaN : floatValue(lhsGeo, "latitude", Float.NaN);
                float lhsLng = lhsGeo == null ? Float.NaN : floatValue(lhsGeo, "longitude", Float.NaN);

                float rhsLat = rhsGeo == null ? Float.NaN : floatValue(rhsGeo, "latitude", Float.NaN);
                float rhsLng = rhsGeo == null ? Float.NaN : floatValue(rhsGeo, "longitude", Float.NaN);

                // Two unlocated items are equal. An unlocated item is smaller than a located one,
                // so it sorts first.
                if (Float.isNaN(lhsLat) || Float.isNaN(lhsLng)) {
                    if (Float.isNaN(rhsLat) || Float.isNaN(rhsLng)) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (Float.isNaN(rhsLat) || Float.isNaN(rhsLng)) {
                        return 1;
                    } else {
                        // Location.distanceBetween gives distances in meters from the reference
                        // point to each item.
                        Location.distanceBetween(mLat, mLng, lhsLat, lhsLng, mRes);
                        float lhsDistance = mRes[0];

                        Location.distanceBetween(mLat, mLng, rhsLat, rhsLng, mRes);
                        float rhsDistance = mRes[0];

                        // Compares the sign of the difference instead of casting it to int, so a
                        // gap of 0.4 m still orders the items instead of collapsing to 0.
                        float diff = lhsDistance - rhsDistance;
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

        /**
         * Shared base for every facet type: a display name and a key. syncFacets matches facets by
         * key, and writeValue uses the key as the field name in the request JSON.
         */
        private static abstract class FacetImpl extends GenericBuilder.ObjectAttachment implements Facet {

            final String mName;
            final String mKey;

            FacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json);

                // The name is optional and stays null when absent.
                mName = stringValue(json, "name", null);
                mKey = stringValue(json, "id");
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getKey() {
                return mKey;
            }

            /**
             * Maps the facet's type string to an implementation; unknown types give null. Branch
             * order matters: "slider" with displayAs "distance" becomes SliderFacetImpl, and any
             * other "slider" falls through to NumberRangeFacetImpl.
             */
            public static FacetImpl newFacet(String id, String fullId, JSONObject json) {
                String type = stringValue(json, "type");
                // "checkboxes" and "check" build the same facet type.
                if ("checkboxes".equals(type) || "check".equals(type)) {
                    return new CheckBoxesFacetImpl(id, fullId, json, null);
                } else if ("avis_checkboxes".equals(type)) {
                    return new CheckBoxesHorizontalFacetImpl(id, fullId, json, null);
                } else if ("expandable_checkboxes".equals(type)) {
                    return new ExpandableCheckBoxesFacetImpl(id, fullId, json, null);
                } else if ("radio".equals(type)) {
                    return new RadioButtonsFacetImpl(id, fullId, json, null);
                } else if ("slider".equals(type) && "distance".equals(stringValue(json, "displayAs", null))) {
                    return new SliderFacetImpl(id, fullId, json, null);
                } else if ("numberrange".equals(type) || "number_range".equals(type) || "range_slider".equals(type) || "slider".equals(type)) {
                    return new NumberRangeFacetImpl(id, fullId, json, null);
                } else if ("daterange".equals(type) || "date_range".equals(type)) {
                    return new DateRangePeriodFacetImpl(id, fullId, json, null);
                }
                return null;
            }
        }

        /**
         * Single-choice facet whose value is one choice key, or null when nothing is selected.
         */
        private static class RadioButtonsFacetImpl extends FacetImpl implements RadioButtonsFacet {

            private final List<Choice> mChoices;
            /**
             * Committed copy of mValue, restored by revertValue.
             */
            private String mCommited = null;
            private String mValue = null;

            RadioButtonsFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                // Choices lacking a key or a name are dropped; a missing count becomes -1. Because
                // of this, sync can call getKey on every choice without a null check.
                JSONArray choices = arrayValue(json, "choices");
                int count = choices.length();
                mChoices = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JSONObject c = choices.optJSONObject(i);
                    if (c == null) continue;
                    String key = stringValue(c, "key", null);
                    String name = stringValue(c, "name", null);
                    int total = intValue(c, "count", -1);
                    if (key != null && name != null) {
                        // Each anonymous Choice captures the final locals of its loop pass, so
                        // every entry keeps its own key, name and count.
                        mChoices.add(new Choice() {

                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public String getKey() {
                                return key;
                            }

                            @Override
                            public int getCount() {
                                return total;
                            }
                        });
                    }
                }
            }

            /**
             * Saves the working value, not the committed one, under FACET_VALUE.
             */
            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putString("FACET_VALUE", mValue);
                return bundle;
            }

            /**
             * fromBundle restores the saved value and commits it, so a later revertValue goes back
             * to the saved state.
             */
            public static RadioButtonsFacetImpl fromBundle(Bundle bundle) {
                RadioButtonsFacetImpl facet = Serializer.unpack(bundle);
                String value = bundle.getString("FACET_VALUE");
                facet.setValue(value);
                facet.commitValue();
                return facet;
            }

            @Override
            public List<Choice> getChoices() {
                return mChoices;
            }

            /**
             * Takes the other facet's value only if it matches one of this facet's choice keys;
             * then it sets and commits it. A null or unknown value leaves this facet untouched and
             * uncommitted.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof RadioButtonsFacet)) {
                    return;
                }
                RadioButtonsFacet f = (RadioButtonsFacet) facet;
                String value = f.getValue();
                boolean valid = false;
                for (Choice choice : mChoices) {
                    if (choice.getKey().equals(value)) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    setValue(value);
                    commitValue();
                }
            }

            @Override
            public void resetValue() {
                mValue = null;
            }

            @Override
            public void setValue(String choice) {
                mValue = choice;
            }

            @Override
            public String getValue() {
                return mValue;
            }

            /**
             * Writes {key: {values: [choice]}} only when a choice is selected; a null value writes
             * nothing. A JSONException is swallowed.
             */
            @Override
            public void writeValue(JSONObject json) {
                String value = mValue;
                if (value != null) {
                    Set<String> filtered = new HashSet<>(1);
                    filtered.add(value);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("values", new JSONArray(filtered));
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            /**
             * Restores the committed value, dropping any setValue calls made since the last
             * commit.
             */
            @Override
            public void revertValue() {
                mValue = mCommited;
            }

            @Override
            public void commitValue() {
                mCommited = mValue;
            }
        }

        /**
         * Multi-choice facet whose value is the set of selected choice keys; it is parsed and
         * stored the same way as CheckBoxesFacetImpl.
         */
        private static class CheckBoxesHorizontalFacetImpl extends FacetImpl implements CheckBoxesHorizontalFacet {

            private final List<Choice> mChoices;
            /**
             * commitValue and revertValue copy the sets, so the working and committed sets are
             * never the same object.
             */
            private Set<String> mCommited = new HashSet<>(4);
            private Set<String> mValue = new HashSet<>(4);

            CheckBoxesHorizontalFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONArray choices = arrayValue(json, "choices");
                int count = choices.length();
                mChoices = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JSONObject c = choices.optJSONObject(i);
                    if (c == null) continue;
                    String key = stringValue(c, "key", null);
                    String name = stringValue(c, "name", null);
                    int total = intValue(c, "count", -1);
                    if (key != null && name != null) {
                        mChoices.add(new Choice() {

                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public String getKey() {
                                return key;
                            }

                            @Override
                            public int getCount() {
                                return total;
                            }
                        });
                    }
                }
            }

            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                // Saves the working selection as a string array under FACET_VALUE.
                bundle.putStringArray("FACET_VALUE", mValue.toArray(new String[mValue.size()]));
                return bundle;
            }

            public static CheckBoxesHorizontalFacetImpl fromBundle(Bundle bundle) {
                CheckBoxesHorizontalFacetImpl facet = Serializer.unpack(bundle);
                String[] values = bundle.getStringArray("FACET_VALUE");
                facet.setValue(values);
                facet.commitValue();
                return facet;
            }

            @Override
            public List<Choice> getChoices() {
                return mChoices;
            }

            /**
             * Copies the other facet's selection, drops keys that are not among this facet's
             * choices, then sets and commits the rest. For example, other {a, z} with own choices
             * a and b gives {a}.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof CheckBoxesHorizontalFacet)) {
                    return;
                }
                CheckBoxesHorizontalFacet f = (CheckBoxesHorizontalFacet) facet;
                Set<String> choices = new HashSet<>(f.getValue());
                Iterator<String> iterator = choices.iterator();
                while (iterator.hasNext()) {
                    boolean valid = false;
                    String value = iterator.next();
                    for (Choice choice : mChoices) {
                        if (choice.getKey().equals(value)) {
                            valid = true;
                            break;
                        }
                    }
                    if (!valid) {
                        iterator.remove();
                    }
                }
                setValue(choices);
                commitValue();
            }

            @Override
            public void resetValue() {
                mValue.clear();
            }

            @Override
            public void setValue(String choice, boolean checked) {
                if (checked) {
                    mValue.add(choice);
                } else {
                    mValue.remove(choice);
                }
            }

            /**
             * Array overload used by fromBundle; it replaces the whole selection with the saved
             * keys.
             */
            private void setValue(String[] values) {
                mValue.clear();
                mValue.addAll(Arrays.asList(values));
            }

            @Override
            public void setValue(Set<String> choices) {
                mValue.clear();
                mValue.addAll(choices);
            }

            /**
             * Returns the live working set, so changes made by the caller change the facet's
             * value.
             */
            @Override
            public Set<String> getValue() {
                return mValue;
            }

            /**
             * Writes {key: {values: [...]}} only when at least one choice is selected.
             */
            @Override
            public void writeValue(JSONObject json) {
                Set<String> value = mValue;
                if (value.size() > 0) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("values", new JSONArray(value));
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            /**
             * Installs a fresh copy of the committed set, so later edits do not reach the
             * committed state.
             */
            @Override
            public void revertValue() {
                mValue = new HashSet<>(mCommited);
            }

            @Override
            public void commitValue() {
                mCommited = new HashSet<>(mValue);
            }
        }

        /**
         * Checkbox facet where each choice owns a nested CheckBoxesFacetImpl built from its only
         * subValues entry. The value maps each selected choice key to a Bundle, a snapshot of that
         * sub-facet plus an "expanded" flag. commitValue, revertValue and resetValue each pass the
         * call on to every sub-facet.
         */
        private static class ExpandableCheckBoxesFacetImpl extends FacetImpl implements ExpandableCheckBoxesFacet {

            private final List<Choice> mChoices;
            /**
             * Map copies are shallow: committed and working maps share the same Bundle objects.
             */
            private Map<String, Bundle> mCommited = new HashMap<>(4);
            private Map<String, Bundle> mValue = new HashMap<>(4);

            ExpandableCheckBoxesFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONArray choices = arrayValue(json, "choices");
                int count = choices.length();
                mChoices = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JSONObject c = choices.optJSONObject(i);
                    if (c == null) continue;
                    String key = stringValue(c, "key", null);
                    String name = stringValue(c, "name", null);
                    int total = intValue(c, "count", -1);
                    JSONArray subValues = arrayValue(c, "subValues", null);
                    // Choices are kept only with a key, a name and exactly one subValues entry, so
                    // every choice has a sub-facet and getFacet is never null for these choices.
                    if (key == null || name == null || subValues == null || subValues.length() != 1) continue;
                    JSONObject subValue = subValues.optJSONObject(0);
                    if (subValue == null) continue;
                    CheckBoxesFacet facet = new CheckBoxesFacetImpl(id, fullId, subValue, location);
                    mChoices.add(new Choice() {

                        @Override
                        public String getName() {
                            return name;
                        }

                        @Override
                        public String getKey() {
                            return key;
                        }

                        @Override
                        public int getCount() {
                            return total;
                        }

                        @Override
                        public CheckBoxesFacet getFacet() {
                            return facet;
                        }
                    });
                }
            }

            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                // Selected keys go under FACET_VALUE. Every choice's sub-facet is then saved under
                // FACET_VALUE_ followed by its key, selected or not.
                bundle.putStringArray("FACET_VALUE", mValue.keySet().toArray(new String[mValue.size()]));
                for (Choice choice : mChoices) {
                    CheckBoxesFacet facet = choice.getFacet();
                    bundle.putBundle("FACET_VALUE_" + choice.getKey(), facet.toBundle());
                }
                return bundle;
            }

            /**
             * Rebuilds the key-to-bundle map for the selected keys from their per-choice bundles.
             * For example, FACET_VALUE ["a"] reads the bundle at "FACET_VALUE_a". setValue then
             * pushes those bundles into the sub-facets, and commitValue commits them all.
             */
            public static ExpandableCheckBoxesFacetImpl fromBundle(Bundle bundle) {
                ExpandableCheckBoxesFacetImpl facet = Serializer.unpack(bundle);
                String[] values = bundle.getStringArray("FACET_VALUE");
                Map<String, Bundle> map = new HashMap<>(values.length);
                for (String value : values) {
                    Bundle sub = bundle.getBundle("FACET_VALUE_" + value);
                    map.put(value, sub);
                }
                facet.setValue(map);
                facet.commitValue();
                return facet;
            }

            @Override
            public List<Choice> getChoices() {
                return mChoices;
            }

            /**
             * Filters the other facet's selected keys down to this facet's choices and applies
             * them. It then syncs each selected sub-facet with the other facet's sub-facet of the
             * same key and commits everything, sub-facets included.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof ExpandableCheckBoxesFacet)) {
                    return;
                }
                ExpandableCheckBoxesFacet f = (ExpandableCheckBoxesFacet) facet;
                // Works on a copy, so removing invalid keys does not change the other facet's map.
                Map<String, Bundle> values = new HashMap<>(f.getValue());
                Iterator<Map.Entry<String, Bundle>> iterator = values.entrySet().iterator();
                while (iterator.hasNext()) {
                    boolean valid = false;
                    String value = iterator.next().getKey();
                    for (Choice choice : mChoices) {
                        if (choice.getKey().equals(value)) {
                            valid = true;
                            break;
                        }
                    }
                    if (!valid) {
                        iterator.remove();
                    }
                }
                setValue(values);
                // Collects the other facet's sub-facets for the kept keys. If the other facet
                // lacks one, get returns null and the sub-facet's sync ignores it, because a null
                // reference fails the instanceof test.
                Map<String, CheckBoxesFacet> subFacets = new HashMap<>(values.size());
                for (Choice choice : f.getChoices()) {
                    if (values.containsKey(choice.getKey())) {
                        subFacets.put(choice.getKey(), choice.getFacet());
                    }
                }
                for (Choice choice : mChoices) {
                    if (values.containsKey(choice.getKey())) {
                        choice.getFacet().sync(subFacets.get(choice.getKey()));
                    }
                }
                // Committed last, so the sub-facets' synced values are committed along with the
                // outer map.
                commitValue();
            }

            /**
             * Clears the outer selection and resets each sub-facet, so no sub-choice stays
             * selected under a cleared choice.
             */
            @Override
            public void resetValue() {
                mValue.clear();
                for (Choice choice : mChoices) {
                    choice.getFacet().resetValue();
                }
            }

            /**
             * Checking a choice stores a snapshot of its sub-facet's current bundle with the
             * expanded flag; checking an unknown key does nothing. Unchecking removes the entry
             * whatever the key.
             */
            @Override
            public void setValue(String choice, boolean checked, boolean expanded) {
                if (checked) {
                    for (Choice c : mChoices) {
                        if (choice.equals(c.getKey())) {
                            Bundle bundle = c.getFacet().toBundle();
                            bundle.putBoolean("expanded", expanded);
                            mValue.put(choice, bundle);
                            return;
                        }
                    }
                } else {
                    mValue.remove(choice);
                }
            }

            /**
             * Replaces the selection with the given key-to-bundle map, then brings each sub-facet
             * in line: reset when its choice has no bundle or the bundle has no FACET_VALUE,
             * otherwise loaded with the values decoded from that bundle.
             */
            @Override
            public void setValue(Map<String, Bundle> bundles) {
                mValue.clear();
                for (String choice : bundles.keySet()) {
                    Bundle child = bundles.get(choice);
                    Bundle current = mValue.get(choice);
                    boolean expanded = false;
                    if (current != null) {
                        expanded = current.getBoolean("expanded");
                        if (child == null) {
                            if (expanded) {
                                Bundle saveExpandedBundle = new Bundle();
                                saveExpandedBundle.putBoolean("expanded", true);
                                bundles.put(choice, saveExpandedBundle);
                            }
                        } else {
                            child.putBoolean("expanded", expanded);
                        }
                    }
                    // Stores the caller's Bundle objects themselves, not copies.
                    mValue.put(choice, child);
                }
                for (Choice choice : mChoices) {
                    Bundle facet = bundles.get(choice.getKey());
                    if (facet == null || !facet.containsKey("FACET_VALUE")) {
                        choice.getFacet().resetValue();
                    } else {
                        // A temporary facet is rebuilt from the bundle only to decode its value
                        // set, which is then copied into the choice's own sub-facet.
                        CheckBoxesFacetImpl subFacet = CheckBoxesFacetImpl.fromBundle(facet);
                        choice.getFacet().setValue(subFacet.getValue());
                    }
                }
            }

            /**
             * Returns the live working map, so changes made by the caller change the facet's
             * value.
             */
            @Override
            public Map<String, Bundle> getValue() {
                return mValue;
            }

            /**
             * Writes {key: {values: [selected keys], subValues: {choiceKey: sub-facet output}}}
             * when something is selected. A selected choice whose sub-facet writes nothing is left
             * out of subValues, and subValues is left out when it ends up empty.
             */
            @Override
            public void writeValue(JSONObject json) {
                Map<String, Bundle> value = mValue;
                if (value.size() > 0) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("values", new JSONArray(value.keySet()));
                        JSONObject filters = new JSONObject();
                        for (Choice choice : mChoices) {
                            if (value.containsKey(choice.getKey())) {
                                JSONObject filter = new JSONObject();
                                choice.getFacet().writeValue(filter);
                                if (filter.length() > 0) {
                                    filters.put(choice.getKey(), filter);
                                }
                            }
                        }
                        if (filters.length() > 0) {
                            obj.put("subValues", filters);
                        }

                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            /**
             * Restores a shallow copy of the committed map and reverts every sub-facet as well.
             */
            @Override
            public void revertValue() {
                mValue = new HashMap<>(mCommited);
                for (Choice choice : mChoices) {
                    choice.getFacet().revertValue();
                }
            }

            /**
             * Commits a shallow copy of the working map and commits every sub-facet.
             */
            @Override
            public void commitValue() {
                mCommited = new HashMap<>(mValue);
                for (Choice choice : mChoices) {
                    choice.getFacet().commitValue();
                }
            }
        }

        /**
         * Plain multi-choice facet holding the set of selected keys; it is used on its own and as
         * the nested facet of each expandable choice.
         */
        private static class CheckBoxesFacetImpl extends FacetImpl implements CheckBoxesFacet {

            private final List<Choice> mChoices;
            private Set<String> mCommited = new HashSet<>(4);
            private Set<String> mValue = new HashSet<>(4);

            CheckBoxesFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONArray choices = arrayValue(json, "choices");
                int count = choices.length();
                mChoices = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JSONObject c = choices.optJSONObject(i);
                    if (c == null) continue;
                    String key = stringValue(c, "key", null);
                    String name = stringValue(c, "name", null);
                    int total = intValue(c, "count", -1);
                    if (key != null && name != null) {
                        mChoices.add(new Choice() {

                            @Override
                            public String getName() {
                                return name;
                            }

                            @Override
                            public String getKey() {
                                return key;
                            }

                            @Override
                            public int getCount() {
                                return total;
                            }
                        });
                    }
                }
            }

            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putStringArray("FACET_VALUE", mValue.toArray(new String[mValue.size()]));
                return bundle;
            }

            public static CheckBoxesFacetImpl fromBundle(Bundle bundle) {
                CheckBoxesFacetImpl facet = Serializer.unpack(bundle);
                String[] values = bundle.getStringArray("FACET_VALUE");
                facet.setValue(values);
                facet.commitValue();
                return facet;
            }

            @Override
            public List<Choice> getChoices() {
                return mChoices;
            }

            /**
             * Keeps only the other facet's keys that exist among this facet's choices, then sets
             * and commits them. A null argument fails the instanceof test and is ignored.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof CheckBoxesFacet)) {
                    return;
                }
                CheckBoxesFacet f = (CheckBoxesFacet) facet;
                Set<String> choices = new HashSet<>(f.getValue());
                Iterator<String> iterator = choices.iterator();
                while (iterator.hasNext()) {
                    boolean valid = false;
                    String value = iterator.next();
                    for (Choice choice : mChoices) {
                        if (choice.getKey().equals(value)) {
                            valid = true;
                            break;
                        }
                    }
                    if (!valid) {
                        iterator.remove();
                    }
                }
                setValue(choices);
                commitValue();
            }

            @Override
            public void resetValue() {
                mValue.clear();
            }

            @Override
            public void setValue(String choice, boolean checked) {
                if (checked) {
                    mValue.add(choice);
                } else {
                    mValue.remove(choice);
                }
            }

            /**
             * Used by fromBundle to load a saved string array as the whole selection.
             */
            private void setValue(String[] values) {
                mValue.clear();
                mValue.addAll(Arrays.asList(values));
            }

            @Override
            public void setValue(Set<String> choices) {
                mValue.clear();
                mValue.addAll(choices);
            }

            /**
             * Returns the live working set, so changes made by the caller change the facet's
             * value.
             */
            @Override
            public Set<String> getValue() {
                return mValue;
            }

            /**
             * Writes {key: {values: [...]}} when the selection is not empty; the expandable facet
             * relies on an empty selection writing nothing.
             */
            @Override
            public void writeValue(JSONObject json) {
                Set<String> value = mValue;
                if (value.size() > 0) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("values", new JSONArray(value));
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            /**
             * Restores a fresh copy of the committed set.
             */
            @Override
            public void revertValue() {
                mValue = new HashSet<>(mCommited);
            }

            @Override
            public void commitValue() {
                mCommited = new HashSet<>(mValue);
            }
        }

        /**
         * Date range facet with bounds from config.min and config.max and optional default start
         * and end values. Its writeValue falls back to the defaults when no full range was chosen,
         * and sends nothing when the default end lies far ahead.
         */
        private static class DateRangePeriodFacetImpl extends FacetImpl implements DateRangePeriodFacet {

            private final Date mMin;
            private final Date mDefaultMin;
            private final Date mMax;
            private final Date mDefaultMax;
            private Date mCommitedMin = null;
            private Date mCommitedMax = null;
            private Date mValueMin = null;
            private Date mValueMax = null;

            DateRangePeriodFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONObject config = objectValue(json, "config");
                mMin = dateValue(config, "min");
                mMax = dateValue(config, "max");

                // The default block is optional; without it both default dates stay null.
                JSONObject defaultConfig = objectValue(json, "default");
                mDefaultMin = defaultConfig == null ? null : dateValue(defaultConfig, "start");
                mDefaultMax = defaultConfig == null ? null : dateValue(defaultConfig, "end");
            }

            /**
             * Saves the committed range, not the working one, as epoch milliseconds; 0 stands for
             * no value, and fromBundle maps 0 back to null.
             */
            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putLong("FACET_VALUE_MIN", mCommitedMin == null ? 0 : mCommitedMin.getTime());
                bundle.putLong("FACET_VALUE_MAX", mCommitedMax == null ? 0 : mCommitedMax.getTime());
                return bundle;
            }

            public static DateRangePeriodFacetImpl fromBundle(Bundle bundle) {
                DateRangePeriodFacetImpl facet = Serializer.unpack(bundle);
                long min = bundle.getLong("FACET_VALUE_MIN", 0);
                long max = bundle.getLong("FACET_VALUE_MAX", 0);
                facet.setValue(min == 0 ? null : new Date(min), max == 0 ? null : new Date(max));
                facet.commitValue();
                return facet;
            }

            @Override
            public Date getMin() {
                return mMin;
            }

            @Override
            public Date getMax() {
                return mMax;
            }

            @Override
            public Date getDefaultMinValue() {
                return mDefaultMin;
            }

            @Override
            public Date getDefaultMaxValue() {
                return mDefaultMax;
            }

            /**
             * Copies the other facet's working range through setValue, so it is clamped to this
             * facet's bounds, then commits it.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof DateRangePeriodFacet)) {
                    return;
                }
                DateRangePeriodFacet f = (DateRangePeriodFacet) facet;
                setValue(f.getMinValue(), f.getMaxValue());
                commitValue();
            }

            @Override
            public void resetValue() {
                mValueMin = null;
                mValueMax = null;
            }

            /**
             * Clamps each given bound into the facet's limits: a start before mMin is raised to
             * mMin, and an end after mMax is lowered to mMax. For example, with mMin at 1000 ms, a
             * start of 500 ms becomes 1000 ms. A non-null argument needs the matching bound to be
             * set; a null argument clears that side.
             */
            @Override
            public void setValue(Date min, Date max) {
                mValueMin = min == null ? null : new Date(Math.max(mMin.getTime(), min.getTime()));
                mValueMax = max == null ? null : new Date(Math.min(mMax.getTime(), max.getTime()));
            }

            @Override
            public Date getMinValue() {
                return mValueMin;
            }

            @Override
            public Date getMaxValue() {
                return mValueMax;
            }

            /**
             * Builds the request range from the working values, or from both defaults when either
             * working value is missing.
             */
            @Override
            public void writeValue(JSONObject json) {
                Date valueMin = mValueMin;
                Date valueMax = mValueMax;
                // Both checks test whether the working range is incomplete, so either both
                // defaults replace the range or neither does.
                if (valueMin == null || valueMax == null) {
                    valueMin = mDefaultMin;
                }
                if (mValueMin == null || mValueMax == null) {
                    valueMax = mDefaultMax;
                }
                if (valueMin != null || valueMax != null) {
                    // The identity test matches only the default end object itself. setValue
                    // always creates new Date objects, so a date chosen by the user never matches
                    // here.
                    if (valueMax != null && valueMax == mDefaultMax) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, 2);
                        // If the default end lies more than two months from now, nothing is
                        // written, so the default does not narrow the request. A default end one
                        // month ahead is still sent.
                        if (valueMax.getTime() > calendar.getTimeInMillis()) {
                            return;
                        }
                    }
                    try {
                        JSONObject values = new JSONObject();
                        // A side still missing after the fallback is filled from the config bound
                        // before being formatted with Dates.format.
                        values.put("start", Dates.format(valueMin == null ? mMin : valueMin));
                        values.put("end", Dates.format(valueMax == null ? mMax : valueMax));

                        JSONObject obj = new JSONObject();
                        obj.put("values", values);
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            /**
             * Restores the committed range.
             */
            @Override
            public void revertValue() {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue() {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Date range facet without defaults: bounds come from config, and a range is written only
         * when the user has set at least one side.
         */
        private static class DateRangeFacetImpl extends FacetImpl implements DateRangeFacet {

            private final Date mMin;
            private final Date mMax;
            private Date mCommitedMin = null;
            private Date mCommitedMax = null;
            private Date mValueMin = null;
            private Date mValueMax = null;

            DateRangeFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONObject config = objectValue(json, "config");
                mMin = dateValue(config, "min");
                mMax = dateValue(config, "max");
            }

            /**
             * Saves the committed range as epoch milliseconds, with 0 meaning no value, the same
             * encoding as the period facet.
             */
            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putLong("FACET_VALUE_MIN", mCommitedMin == null ? 0 : mCommitedMin.getTime());
                bundle.putLong("FACET_VALUE_MAX", mCommitedMax == null ? 0 : mCommitedMax.getTime());
                return bundle;
            }

            public static DateRangeFacetImpl fromBundle(Bundle bundle) {
                DateRangeFacetImpl facet = Serializer.unpack(bundle);
                long min = bundle.getLong("FACET_VALUE_MIN", 0);
                long max = bundle.getLong("FACET_VALUE_MAX", 0);
                facet.setValue(min == 0 ? null : new Date(min), max == 0 ? null : new Date(max));
                facet.commitValue();
                return facet;
            }

            @Override
            public Date getMin() {
                return mMin;
            }

            @Override
            public Date getMax() {
                return mMax;
            }

            /**
             * Copies and clamps the other facet's working range, then commits it.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof DateRangeFacet)) {
                    return;
                }
                DateRangeFacet f = (DateRangeFacet) facet;
                setValue(f.getMinValue(), f.getMaxValue());
                commitValue();
            }

            @Override
            public void resetValue() {
                mValueMin = null;
                mValueMax = null;
            }

            /**
             * Clamps each non-null bound into the config limits, as the period facet does.
             */
            @Override
            public void setValue(Date min, Date max) {
                mValueMin = min == null ? null : new Date(Math.max(mMin.getTime(), min.getTime()));
                mValueMax = max == null ? null : new Date(Math.min(mMax.getTime(), max.getTime()));
            }

            @Override
            public Date getMinValue() {
                return mValueMin;
            }

            @Override
            public Date getMaxValue() {
                return mValueMax;
            }

            /**
             * Writes {key: {values: {start, end}}} when either side is set, filling a missing side
             * from the config bound.
             */
            @Override
            public void writeValue(JSONObject json) {
                Date valueMin = mValueMin;
                Date valueMax = mValueMax;
                if (valueMin != null || valueMax != null) {
                    try {
                        JSONObject values = new JSONObject();
                        values.put("start", Dates.format(valueMin == null ? mMin : valueMin));
                        values.put("end", Dates.format(valueMax == null ? mMax : valueMax));

                        JSONObject obj = new JSONObject();
                        obj.put("values", values);
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void revertValue() {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue() {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Integer range facet where -1 marks an unset value, both for the config bounds and for
         * the selected low and high values.
         */
        private static class NumberRangeFacetImpl extends FacetImpl implements NumberRangeFacet {

            private final int mMin;
            private final int mMax;
            /**
             * Starts with no committed range, so revertValue before any commit clears the
             * selection.
             */
            private int mCommitedMin = -1;
            private int mCommitedMax = -1;
            private int mValueMin = -1;
            private int mValueMax = -1;
            private int mStep = -1;
            private String mUnit = null;

            NumberRangeFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);

                JSONObject config = objectValue(json, "config", null);
                // Without a config object, both bounds become -1.
                mMin = config == null ? -1 : intValue(config, "min", -1);
                mMax = config == null ? -1 : intValue(config, "max", -1);
                // defaultStep reads mMin and mMax, so it must run after both are assigned. For
                // example, min 0 and max 100 give a difference of 100 and a step of 5; min 0 and
                // max 30 give 1; no config gives a difference of 0 and a step of 1.
                int defaultStep = defaultStep();
                mStep = config == null ? defaultStep : intValue(config, "step", defaultStep);

                // displayAs and unit are read from the facet JSON itself, not from config, but
                // only when a config object exists. currency takes the JSON unit or null; euros
                // defaults to the euro sign; minutes defaults to "mins"; distance is always "m".
                String displayAs = config == null ? null : stringValue(json, "displayAs", null);
                if ("currency".equals(displayAs)) {
                    mUnit = stringValue(json, "unit", null);
                } else if ("euros".equals(displayAs)) {
                    mUnit = stringValue(json, "unit", "\u20AC");
                } else if ("minutes".equals(displayAs)) {
                    mUnit = stringValue(json, "unit", "mins");
                } else if ("distance".equals(displayAs)) {
                    mUnit = "m";
                }
            }

            /**
             * Uses a coarse step of 5 only for spans wider than 50.
             */
            private int defaultStep() {
                int diff = mMax - mMin;
                return diff > 50 ? 5 : 1;
            }

            @Override
            public int getStep() {
                return mStep;
            }

            @Override
            public String getUnit() {
                return mUnit;
            }

            /**
             * Saves the committed low and high values; -1 round-trips as unset through
             * fromBundle's default.
             */
            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putInt("FACET_VALUE_MIN", mCommitedMin);
                bundle.putInt("FACET_VALUE_MAX", mCommitedMax);
                return bundle;
            }

            /**
             * Restores the saved range through setValue, so it is clamped again to the bounds,
             * then commits it.
             */
            public static NumberRangeFacetImpl fromBundle(Bundle bundle) {
                NumberRangeFacetImpl facet = Serializer.unpack(bundle);
                int min = bundle.getInt("FACET_VALUE_MIN", -1);
                int max = bundle.getInt("FACET_VALUE_MAX", -1);
                facet.setValue(min, max);
                facet.commitValue();
                return facet;
            }

            @Override
            public int getMin() {
                return mMin;
            }

            @Override
            public int getMax() {
                return mMax;
            }

            /**
             * Copies the other facet's low and high values through setValue, then commits them.
             */
            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof NumberRangeFacet)) {
                    return;
                }
                NumberRangeFacet f = (NumberRangeFacet) facet;
                setValue(f.getLowValue(), f.getHighValue());
                commitValue();
            }

            @Override
            public void resetValue() {
                mValueMin = -1;
                mValueMax = -1;
            }

            /**
             * A value of -1 stays unset; any other value is clamped. For example, with bounds 10
             * and 100, setValue(5, 200) stores 10 and 100.
             */
            @Override
            public void setValue(int min, int max) {
                mValueMin = min == -1 ? -1 : Math.max(mMin, min);
                mValueMax = max == -1 ? -1 : Math.min(mMax, max);
            }

            @Override
            public int getLowValue() {
                return mValueMin;
            }

            @Override
            public int getHighValue() {
                return mValueMax;
            }

            /**
             * Writes {key: {values: {min, max, unit}}} when either side is set, filling an unset
             * side with the config bound; the unit is added only when one was derived.
             */
            @Override
            public void writeValue(JSONObject json) {
                int valueMin = mValueMin;
                int valueMax = mValueMax;
                if (valueMin != -1 || valueMax != -1) {
                    try {
                        JSONObject values = new JSONObject();
                        values.put("min", valueMin == -1 ? mMin : valueMin);
                        values.put("max", valueMax == -1 ? mMax : valueMax);
                        if (mUnit != null) {
                            values.put("unit", mUnit);
                        }

                        JSONObject obj = new JSONObject();
                        obj.put("values", values);
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void revertValue() {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue() {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Single-value slider; -1 marks no value. isDistance changes the JSON shape that
         * writeValue produces.
         */
        private static class SliderFacetImpl extends FacetImpl implements SliderFacet {

            private final int mMin;
            private final int mMax;
            private final String mDisplayAs;
            private int mCommited = -1;
            private int mValue = -1;

            SliderFacetImpl(String id, String fullId, JSONObject json, Location location) {
                super(id, fullId, json, location);
                JSONObject config = objectValue(json, "config", null);
                // Without a config object the range defaults to 0 to 100.
                mMin = config == null ? 0 : intValue(config, "min", 0);
                mMax = config == null ? 100 : intValue(config, "max", 100);
                // displayAs is read from the facet JSON, and only when a config object exists;
                // otherwise isDistance is false.
                mDisplayAs = config == null ? null : stringValue(json, "displayAs", null);
            }

            @Override
            public boolean isDistance() {
                return "distance".equals(mDisplayAs);
            }

            /**
             * Saves the committed value, with -1 meaning none.
             */
            @Override
            public Bundle toBundle() {
                Bundle bundle = super.toBundle();
                bundle.putInt("FACET_VALUE", mCommited);
                return bundle;
            }

            /**
             * A saved -1 is not passed to setValue, because clamping would turn it into mMin; the
             * facet keeps its initial -1 instead.
             */
            public static SliderFacetImpl fromBundle(Bundle bundle) {
                SliderFacetImpl facet = Serializer.unpack(bundle);
                int value = bundle.getInt("FACET_VALUE", -1);
                if (value != -1) facet.setValue(value);
                facet.commitValue();
                return facet;
            }

            @Override
            public void sync(Facet facet) {
                if (!(facet instanceof SliderFacet)) {
                    return;
                }
                SliderFacet f = (SliderFacet) facet;
                // An unset value on the other facet resets this one instead of being clamped, then
                // the result is committed.
                if (f.getValue() == -1) resetValue(); else setValue(f.getValue());
                commitValue();
            }

            @Override
            public void resetValue() {
                mValue = -1;
            }

            @Override
            public int getMin() {
                return mMin;
            }

            @Override
            public int getMax() {
                return mMax;
            }

            /**
             * Clamps into the slider's limits. For example, with min 0 and max 100, setValue(150)
             * stores 100 and setValue(-1) stores 0, so clearing must go through resetValue.
             */
            @Override
            public void setValue(int value) {
                mValue = Math.max(Math.min(value, mMax), mMin);
            }

            @Override
            public int getValue() {
                return mValue;
            }

            /**
             * Writes nothing while unset. A distance slider writes {key: {values: {max: v}}}; any
             * other slider writes {key: {values: v}}.
             */
            @Override
            public void writeValue(JSONObject json) {
                int value = mValue;
                if (value != -1) {
                    try {
                        JSONObject obj = new JSONObject();
                        if (isDistance()) {
                            JSONObject values = new JSONObject();
                            values.put("max", mValue);
                            obj.put("values", values);
                        } else {
                            obj.put("values", value);
                        }
                        json.put(getKey(), obj);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void revertValue() {
                mValue = mCommited;
            }

            @Override
            public void commitValue() {
                mCommited = mValue;
            }
        }

    }
}
