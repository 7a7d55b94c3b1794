/*
 * Builds the zone-picker items: a zones listing whose single page holds one zone overview per
 * known source. createZonesDetailed writes the full id of the first entry of each loaded global
 * side menu into the JSON under "<source>_first". The Detailed constructor reads those keys back
 * to build the overviews, using Missing overviews where a key is absent. Display names come from
 * App.Sources.ZONES, falling back to the global zone name when no zone label matches the source.
 * Everything else a listing can do is answered with fixed values.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum ZonesBuilder implements Builder<Item> {

    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Item> mClass;

    ZonesBuilder(Class<? extends Item> clazz) {
        mClass = clazz;
    }

    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }

    /**
     * Precondition: the menu's content must have at least one entry, since get(0) is read. Its
     * full id becomes the zone's id, and the zone list comes from App.Sources.ZONES.
     */
    public static ZoneBuilder.Overview createZoneOverview(SideMenu.Detailed global) {
        String source = global.getSource();
        String fullId = global.getContent().get(0).getFullId();
        return createZoneOverview(source, fullId, App.Sources.ZONES.get());
    }

    public static interface Zones {
    }

    /**
     * The loop has no break, so when several zones share the source label the last one wins. A
     * null fullId yields id "/missing" and a ZoneBuilder.Missing; otherwise it yields a
     * ZoneBuilder.Overview with that id. The key passed on is null in both cases.
     */
    private static ZoneBuilder.Overview createZoneOverview(String source, String fullId, SideMenu.Zone[] zones) {
        String zoneName = null;
        for (SideMenu.Zone zone : zones)
            if (source.equals(zone.label))
                zoneName = zone.name;
        if (zoneName == null)
            zoneName = App.Sources.ZONES.getGlobalZoneName();
        JSONObject json = new JSONObject();
        try {
            json.put("id", fullId == null ? "/missing" : fullId);
            json.put("name", zoneName);
            json.put("type", "zone");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return fullId == null ?
                new ZoneBuilder.Missing(source, null, json) :
                new ZoneBuilder.Overview(source, null, json);
    }

    /**
     * Uses the same name lookup as createZoneOverview, but the item gets id "/" and type "zones",
     * and no first item is read from the menu.
     */
    public static Overview createZonesOverview(SideMenu.Detailed global, SideMenu.Zone[] zones) {
        String source = global.getSource();
        String zoneName = null;
        for (SideMenu.Zone zone : zones)
            if (source.equals(zone.label))
                zoneName = zone.name;
        if (zoneName == null)
            zoneName = App.Sources.ZONES.getGlobalZoneName();
        JSONObject json = new JSONObject();
        try {
            json.put("id", "/");
            json.put("name", zoneName);
            json.put("type", "zones");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new Overview(source, null, json);
    }

    /**
     * The source comes from App.get() rather than from the menus. Menus that are Item.Missing are
     * skipped, so their "<source>_first" key is absent; each other menu must have a non-empty
     * content list.
     */
    public static Detailed createZonesDetailed(SideMenu.Detailed local, List<SideMenu.Detailed> global) {
        String source = App.get().getSource();
        JSONObject json = new JSONObject();
        try {
            json.put("id", "/");
            json.put("name", App.Sources.ZONES.getGlobalZoneName());
            json.put("type", "zones");
            for (SideMenu.Detailed s : global)
                if (!(s instanceof Item.Missing))
                    json.put(s.getSource() + "_first", s.getContent().get(0).getFullId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new Detailed(source, null, json, null);
    }

    public static class Overview extends GenericBuilder.Overview implements Zones {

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
     * A one-page, non-paging listing built entirely in the constructor; its mutating methods are
     * no-ops.
     */
    public static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed, Zones {

        private final Listing.Detailed.Page mPage;

        public Detailed(String source, String fullId, JSONObject json, Location location) {
            super(source, fullId, json);
            // Worked example: zones labelled a and b, with json holding only a_first = "/x". The
            // list gets the entry for this listing's own source, then an Overview for a with id
            // "/x", then a Missing for b with id "/missing". That makes zones.length + 1 = 3
            // entries, the capacity reserved here.
            SideMenu.Zone[] zones = App.Sources.ZONES.get();
            final List<ZoneBuilder.Overview> list = new ArrayList<>(zones.length+1);
            list.add(createZoneOverview(source, stringValue(json, source + "_first"), zones));
            for (SideMenu.Zone zone : zones)
                list.add(createZoneOverview(zone.label, stringValue(json, zone.label + "_first", null), zones));
            // The page wraps the fixed list, so getCount on the listing and on the page both
            // report the list's size.
            mPage = new Page() {
                @Override
                public List<? extends Item.Overview> getContent() {
                    return list;
                }

                @Override
                public int getCount() {
                    return list.size();
                }
            };
        }

        @Override
        public List<Listing.Detailed.Page> getPages() {
            // A new one-element list is returned on each call, so a caller changing it does not
            // change mPage.
            List<Listing.Detailed.Page> list = new ArrayList<>(1);
            list.add(mPage);
            return list;
        }

        @Override
        public int getCount() {
            return mPage.getCount();
        }

        /**
         * addPage, replacePages and revertFacets do nothing: the listing never loads further
         * pages, which matches hasMore false and isSinglePage true.
         */
        @Override
        public void addPage(Page page) {}

        @Override
        public void replacePages(int index, Listing.Detailed detailed) {}

        @Override
        public void revertFacets() {}

        @Override
        public boolean hasMore() {
            return false;
        }

        @Override
        public boolean isSinglePage() {
            return true;
        }

        @Override
        public List<Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

        @Override
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @Override
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        /**
         * Returns null, unlike the empty arrays from getComments and getDeals, so callers must
         * check for null.
         */
        @Override
        public Route.PointOfInterestItem[] getPois() {
            return null;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public Display getDefaultDisplay() {
            return null;
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
        }

        /**
         * All display flags are false, so this listing asks for no list, map, grid,
         * augmented-reality view or count.
         */
        @Override
        public boolean displayList() {
            return false;
        }

        @Override
        public boolean displayMap() {
            return false;
        }

        @Override
        public boolean displayGrid() {
            return false;
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        @Override
        public boolean displayCount() {
            return false;
        }
    }
}
