/*
 * Parses the side-menu JSON, which carries app-wide configuration in its "metadata" object as well
 * as the menu entries. Building a Detailed item publishes that configuration as separate events on
 * Events.DATA, in a fixed order: names, banner, options, links, API credentials, account features,
 * languages, geolocation, colors, default image and zones. It then builds the menu content as
 * overview items. Zones are parsed only for the app's own source, and they are also pushed to the
 * Offline and OfflineMap singletons. createMissingSideMenu builds a Missing item from a zone
 * alone, and asking that item for its content throws.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the detailed level has an enum constant; the Overview class below is not reachable through
 * a constant.
 */
public enum SideMenuBuilder implements Builder<SideMenu> {
    DETAILED(Detailed.class);

    private Class<? extends SideMenu> mClass;

    SideMenuBuilder(Class<? extends SideMenu> cls) {
        mClass = cls;
    }

    public Class<? extends SideMenu> getItemClass() {
        return mClass;
    }

    /**
     * The id is the zone label followed by ":/", so label "paris" gives "paris:/", and the type is
     * "sidebar". The label is passed as the source argument and the domain is null. JSONObject.put
     * cannot fail for these literal keys and string values, so the checked exception is only
     * wrapped as unchecked.
     */
    public static SideMenu.Detailed createMissingSideMenu(SideMenu.Zone zone) {
        String domain = zone.label;
        String id = domain + ':' + '/';

        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", zone.name);
            object.put("type", "sidebar");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return new Missing(domain, null, object, null);
    }

    /**
     * Carries only the generic fields. getContent throws UnsupportedOperationException, so content
     * must not be requested from this item.
     */
    static class Missing extends GenericBuilder.Detailed implements SideMenu.Detailed, Item.Missing {
        public Missing(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data);
        }

        @Override
        public List<? extends Item.Overview> getContent() {
            throw new UnsupportedOperationException();
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements SideMenu.Detailed {
        private List<Item.Overview> mContent;

        Detailed(String source, String domain, JSONObject data, Location location) {
            super(source, domain, data);
            
            // App metas
            JSONObject metas = objectValue(data, "metadata");
            
            // App
            JSONObject app = objectValue(metas, "app");
            
            String name = stringValue(app, "app_name");
            String clientName = stringValue(app, "client_name");
            // The diffusion domain tag falls back to null when absent.
            String tag = stringValue(app, "domaine_diffusion", null);
            
            //App names
            Events.DATA.post(new SideMenu.Detailed.NamesEvent(source, name, clientName, tag));
            
            //App banner
            JSONObject banner = objectValue(app, "banner", null);
            if (banner != null) {
                String url = stringValue(banner, "url", null);
                JSONObject image = objectValue(banner, "img", null);
                // The duration is given in seconds, defaults to 3, and is rounded to whole
                // milliseconds: 2.5 gives 2500, and a missing value gives 3000.
                long postponedTime = Math.round(floatValue(banner, "duration", 3) * 1000);
                // The banner event is posted only when the link, the image object and the image's
                // "url" are all present.
                if (url != null && image != null) {
                    String fileName = stringValue(image, "url", null);
                    if (fileName != null) {
                        int urlIndex = url.indexOf(':');
                        // A link without a colon is made relative to this source, so "promo" under
                        // source "guide" becomes "guide:promo". A link that has a colon but does
                        // not start with "http" keeps its scheme and is passed as a string. Only
                        // links starting with "http" are parsed into a Uri.
                        if (urlIndex == -1 || !url.startsWith("http")) {
                            Events.DATA.post(new SideMenu.Detailed.BannerEvent(
                                    ((urlIndex == -1) ? (source + ':' + url) : url), fileName, postponedTime));
                        }
                        else {
                            Events.DATA.post(new SideMenu.Detailed.BannerEvent(Uri.parse(url), fileName, postponedTime));
                        }
                    }
                }
            }
            
            // Options
            boolean disableComments = booleanValue(app, "disable_comments", false);
            // Both options default to false when absent.
            boolean bookingNeedsAccount = booleanValue(app, "booking_needs_account", false);
            
            Events.DATA.post(new SideMenu.Detailed.OptionsEvent(disableComments, bookingNeedsAccount));
            
            // App links
            String appTalriraWebsite = stringValue(app, "url_app_talrira", "http://www.guideapp.example");
            // The two app website links share the same fixed default when missing; the client
            // website may be null.
            String talriraWebsite = stringValue(app, "url_all_apps_talrira", "http://www.guideapp.example");
            String clientWebsite = stringValue(app, "client_website", null);
            
            Events.DATA.post(new SideMenu.Detailed.LinksEvent(appTalriraWebsite, talriraWebsite, clientWebsite));

            // App api
            String api_code = stringValue(app, "api_token", null);
            String api_login = stringValue(app, "api_login", null);
            String api_password = stringValue(app, "api_password", null);
            String api_site_id = stringValue(app, "api_destination_id", "");
            String api_url = stringValue(app, "api_url", null);
            String user_terms_date = stringValue(app, "date_user_terms", null);
            // Credentials are published only when token, login and password are all present. The
            // destination id defaults to the empty string, and the API url and user terms date may
            // be null.
            if (api_code != null && api_login != null && api_password != null) {
                Events.DATA.post(new SideMenu.Detailed.ApiEvent(source, api_code, api_login, api_password, api_site_id, api_url, user_terms_date));
            }
            
            JSONArray accountEntries = arrayValue(app, "account_entries", null);
            
            // Without an "account_entries" array, the first flag, which marks the list as present,
            // is false along with every feature.
            if (accountEntries == null) {
                Events.DATA.post(new SideMenu.Detailed.AccountFeaturesEvent(false, false, false, false, false, false, false));
            }
            else {
                int m = accountEntries.length();
                boolean hasProfile = false;
                boolean hasBookmarks = false;
                boolean hasPlannings = false;
                boolean hasTickets = false;
                boolean hasPeople = false;
                boolean hasAlerts = false;
                // Each known entry name turns on its flag. Unknown names and repeats change
                // nothing, and the first flag is still true for an empty array.
                for (int j = 0; j != m; j++) {
                    String entry = accountEntries.optString(j);
                    if ("profile".equals(entry)) {
                        hasProfile = true;
                    }
                    else if ("bookmarks".equals(entry)) {
                        hasBookmarks = true;
                    }
                    else if ("plannings".equals(entry)) {
                        hasPlannings = true;
                    }
                    else if ("tickets".equals(entry)) {
                        hasTickets = true;
                    }
                    else if ("people".equals(entry)) {
                        hasPeople = true;
                    }
                    else if ("alerts".equals(entry)) {
                        hasAlerts = true;
                    }
                }
                Events.DATA.post(new SideMenu.Detailed.AccountFeaturesEvent(true, hasProfile, hasBookmarks, hasPlannings, hasTickets, hasPeople, hasAlerts));
            }
            //App languages
            JSONArray appLangs = arrayValue(app, "langs");
            int m = appLangs.length();
            Set<String> langs = new HashSet<>(m);
            // French is included whatever the array holds, and the set drops repeats such as a
            // second "fr".
            langs.add("fr");
            for (int j = 0; j != m; j++) {
                String lang = appLangs.optString(j);
                if (lang != null) {
                    langs.add(lang);
                }
            }
            // The fallback language defaults to "fr" when absent.
            String fallBackLang = stringValue(app, "fallback_lang", "fr");
            Events.DATA.post(new SideMenu.Detailed.AppLangsEvent(langs, fallBackLang));
            
            // Geolocation
            JSONObject geolocation = objectValue(app, "geolocation");
            JSONObject geoextend = objectValue(app, "geoextent");
            // A missing coordinate or extent is sent as NaN rather than 0, so receivers can tell
            // it from a real zero.
            Events.DATA.post(new SideMenu.Detailed.GeoLocationEvent(source,
                    floatValue(geolocation, "latitude", Float.NaN),
                    floatValue(geolocation, "longitude", Float.NaN),
                    floatValue(geoextend, "delta_latitude", Float.NaN),
                    floatValue(geoextend, "delta_longitude", Float.NaN)));
            
            //App Colors
            JSONObject colors = objectValue(metas, "colors");

            //main color
            int mainColor = colorValue(colors, "main");
            
            //alternate_row_color, color of even rows
            int rowAltColor = colorValue(colors, "alternate_row", 0);

            //navigation_background, bkg color of title bar
            int navigationColor = colorValue(colors, "navigation_background", 0);

            //navigation_element, text color of title bar
            int navigationElementColor = colorValue(colors, "navigation_element", 0);
    
            //menu_background, bkg color of side menu
            int sideMenuBkgColor = colorValue(colors, "menu_background", 0);
    
            //menu_element, text color of side menu
            int sideMenuTxtColor = colorValue(colors, "menu_element", 0);

            //menu_selected_background, bkg color of active side menu item
            int sideMenuActiveBkgColor = colorValue(colors, "menu_selected_background", 0);

            //menu_selected_element, text color of active side menu item
            int sideMenuActiveTxtColor = colorValue(colors, "menu_selected_element", 0);

            //menu_icon, icon color in side menu
            int sideMenuIconColor = colorValue(colors, "menu_icon",  -1);

            //menu_selected_icon, active icon color in side menu
            int sideMenuActiveIconColor = colorValue(colors, "menu_selected_icon",  -1);

            //menu_separator, color of item separators
            int sideMenuSeparatorColor = colorValue(colors, "menu_separator", 0);

            //submenu_background, bkg color of search bar
            int searchBkgColor = colorValue(colors, "submenu_background", 0);

            //submenu_element, text and icons color in search bar
            int searchTxtColor = colorValue(colors, "submenu_element", 0);

            //submenu_selected_background, bkg color of default active zone bar
            int searchActiveBkgColor = colorValue(colors, "submenu_selected_background", 0);

            //submenu_selected_element, text color of default active zone bar
            int searchActiveTxtColor = colorValue(colors, "submenu_selected_element", 0);

            //submenu_separator, color of separator in search bar
            int searchSeparatorColor = colorValue(colors, "submenu_separator", 0);

            //menu_selector, color of active item background on tap in side menu
            int menuSelectorColor = colorValue(colors, "menu_selector", 0);

            //submenu_selector, color of active item background on tap in search bar
            int submenuSelectorColor = colorValue(colors, "submenu_selector", 0);

            //account_background, bkg color of account menu elements
            int accountBkgColor = colorValue(colors, "account_background", 0);

            //account_element, element color in account menu
            int accountElemColor = colorValue(colors, "account_element", 0);

            //account_feature_background, bkg color of account features list
            int accountFeatureBkgColor = colorValue(colors, "account_feature_background", 0);

            //account_feature_element, text color of account features list
            int accountFeatureTxtColor = colorValue(colors, "account_feature_element", 0);

            //account_feature_separator, color of separator in account menu
            int accountSeparatorColor = colorValue(colors, "account_feature_separator", 0);

            //zones_title_background, bkg color of top part of side menu
            int appTitleBkgColor = colorValue(colors, "zones_title_background", 0);

            //zone_title_background, bkg color of zones title
            int zonesTitleBkgColor = colorValue(colors, "zone_title_background", 0);

            //zone_separator, color of separator in zones space
            int zonesTitleSeparatorColor = colorValue(colors, "zone_separator", 0);
            
            // Most colors default to 0 when absent. menu_icon and menu_selected_icon default to -1
            // instead, and main has no default. All these arguments are plain ints, so their order
            // must match the AppColorsEvent constructor exactly; a swap would still compile.
            Events.DATA.post(new SideMenu.Detailed.AppColorsEvent(source, mainColor, rowAltColor, navigationColor, navigationElementColor, sideMenuBkgColor, sideMenuTxtColor, sideMenuActiveBkgColor, sideMenuActiveTxtColor, sideMenuIconColor, sideMenuActiveIconColor, sideMenuSeparatorColor, searchBkgColor, searchTxtColor, searchActiveBkgColor, searchActiveTxtColor, searchSeparatorColor, menuSelectorColor, submenuSelectorColor, accountBkgColor, accountElemColor, accountFeatureBkgColor, accountFeatureTxtColor, accountSeparatorColor, appTitleBkgColor, zonesTitleBkgColor, zonesTitleSeparatorColor));
            
            //default image
            JSONObject defaultImgUrl = objectValue(app, "default_img");
            // The default background image url is read from the nested "default_img" object.
            String classicBkg = stringValue(defaultImgUrl, "url");

            Events.DATA.post(new SideMenu.Detailed.AppImagesEvent(classicBkg));

            JSONArray zones = arrayValue(app, "zones", null);
    
            // Zones apply only to the app's own source. Any other source posts an empty zone list
            // with a null default name, and the offline requests are left untouched.
            if (!source.equals(App.get().getSource())) {
                Events.DATA.post(new SideMenu.ZonesEvent(null, new SideMenu.Zone[0]));
            }
            else if (zones == null || zones.length() == 0) {
                // With no zones, the app name becomes the default zone name and nothing is sent to
                // the offline requests.
                Events.DATA.post(new SideMenu.ZonesEvent(name, new SideMenu.Zone[0]));
            }
            else {
                String label, title, tourismValue;
                final String regex = "\\s+";
                m = zones.length();
                // Keyed by label and kept in insertion order, so the final array follows the order
                // in which each label first appears.
                Map<String, SideMenu.Zone> zonesMap = new LinkedHashMap<>();

                SideMenu.Zone zone;
                String[] coordinates;
                Locations.Coordinates[] coords;
                JSONObject obj;
                int arrIndex;
                double latitude, longitude;
                for (int i = 0; i < m; i++) {
                    obj = zones.optJSONObject(i);
                    label = stringValue(obj, "label");
                    title = stringValue(obj, "displayName");
                    tourismValue = stringValue(obj, "esTermValue", null);

                    // Vertices are whitespace-separated "latitude,longitude" pairs
                    String vertices = stringValue(obj, "vertices");
                    // Each token must be "lat,lon", with one or more whitespace characters between
                    // them. For example, "48.85,2.35 48.86,2.36" gives two coordinates.
                    coordinates = vertices.trim().split(regex);
                    coords = new Locations.Coordinates[coordinates.length];
                    for (int j = 0; j < coordinates.length; j++) {
                        vertices = coordinates[j];

                        // The token is cut at its first comma: "48.85,2.35" has its comma at index
                        // 5, giving "48.85" and "2.35". A token without a comma makes indexOf
                        // return -1, and substring(0, -1) then throws, ending the whole
                        // constructor. A non-numeric part throws NumberFormatException in the same
                        // way.
                        arrIndex = vertices.indexOf(',');
                        latitude = Double.parseDouble(vertices.substring(0, arrIndex));
                        longitude = Double.parseDouble(vertices.substring(arrIndex + 1));
                        coords[j] = new Locations.Coordinates(latitude, longitude);
                    }

                    // Entries that share a label form one zone. The first entry fixes the title
                    // and tourism value, and later entries only add their coordinates.
                    zone = zonesMap.get(label);
                    if (zone == null) {
                        zonesMap.put(label, new SideMenu.Zone(label, title, coords, tourismValue));
                    }
                    else {
                        zone.addCoordinates(coords);
                    }
                }

                SideMenu.Zone[] zonesArr = zonesMap.values().toArray(new SideMenu.Zone[zonesMap.size()]);
                // The default zone name falls back to the app name.
                String zoneDefaultName = stringValue(app, "zone_default_name", name);

                // The same array instance goes to the zones event and to both offline requests, so
                // all three see the same Zone objects.
                Events.DATA.post(new SideMenu.ZonesEvent(zoneDefaultName, zonesArr));
                Offline.DATA.update(zonesArr);
                OfflineMap.DATA.update(zonesArr);
            }

            // Content
            JSONArray content = arrayValue(data, "content");
            // The menu entries come from the "content" array of the top-level data, not from the
            // metadata.
            m = content.length();
            mContent = new ArrayList<>(m);

            JSONObject obj;
            int n = 0;
            for ( ; n < m; n++) {
                // Entries that are not objects are skipped. An entry whose build throws is logged
                // under "GuideApp" and left out, so one bad entry does not drop the whole menu.
                obj = content.optJSONObject(n);
                if (obj != null) {
                    try {
                        mContent.add(Helper.buildOverview(source, domain, obj));
                    } catch (Exception e) {
                        Log.e("GuideApp", e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        public List<? extends Item.Overview> getContent() {
            // Read-only view. The list keeps the order of the JSON array, minus the skipped
            // entries.
            return Collections.unmodifiableList(mContent);
        }
    }

    static class Overview extends GenericBuilder.Overview implements SideMenu.Overview {
        Overview(String source, String domain, JSONObject data) {
            super(source, domain, data);
        }
    }
}
