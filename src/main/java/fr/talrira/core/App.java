/*
 * Holds the application-wide configuration that the rest of the app reads through static enum
 * singletons: colours, names, API credentials and geolocation keyed by source, plus one-shot
 * settings such as languages, links, options, account features and zones. onCreate stores this
 * instance in CTX, so App.get() and App.getI() work only after it. onCreate then registers with
 * the Events buses and starts the background services. The onEventMainThread handlers fill the
 * enums, and other code reads them through public getters. It also tracks the resumed activity,
 * keeps saved Bundles across recreation, and persists the locale, a device UUID and the user-terms
 * view date.
 */
package fr.talrira.core;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.EventAnalyticsAPITracker;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public abstract class App extends Application implements ApplicationContext {

    /**
     * Single holder for the live App; applicationContext starts as MockApplicationContext so
     * getI() has a value before onCreate replaces it.
     */
    private static enum CTX {
        APPLICATION;
        private App context;
        private ApplicationContext applicationContext = MockApplicationContext.INSTANCE;
    }

    public static enum Colors {
        MAIN,
        ALTERNATE,

        NAVIGATION_BACKGROUND,
        NAVIGATION_FOREGROUND,

        MENU_BACKGROUND,
        MENU_FOREGROUND,

        MENU_SELECTION_BACKGROUND,
        MENU_SELECTION_FOREGROUND,
        MENU_ICON,
        MENU_SELECTION_ICON,
        MENU_SEPARATOR,

        SUBMENU_BACKGROUND,
        SUBMENU_FOREGROUND,

        SUBMENU_SELECTION_BACKGROUND,
        SUBMENU_SELECTION_FOREGROUND,
        SUBMENU_SEPARATOR,

        MENU_SELECTOR,
        SUBMENU_SELECTOR,

        ACCOUNT_MENU_BACKGROUND,
        ACCOUNT_MENU_FOREGROUND,

        ACCOUNT_SUBMENU_BACKGROUND,
        ACCOUNT_SUBMENU_FOREGROUND,
        ACCOUNT_SUBMENU_SEPARATOR,

        ZONES_BACKGROUND,
        ZONE_BACKGROUND,
        ZONES_SEPARATOR;

        /**
         * Keyed by source; filled by the AppColorsEvent handler, where a later event for the same
         * source replaces earlier values.
         */
        private Map<String, Integer> mColors = new HashMap<String, Integer>(8);

        public int getColor(String source) {
            return mColors.get(source);
        }
    }

    public static enum Images {
        DEFAULT;

        private String mUrl;
        /**
         * Set by the first AppImagesEvent; later events are ignored.
         */
        private boolean received = false;

        public String getUrl() {
            return mUrl;
        }
    }

    public static enum Languages {
        SUPPORTED;

        private Set<String> mCodes;
        /**
         * Until an AppLangsEvent arrives this is the device locale code read when the enum was
         * initialised.
         */
        private String mFallbackCode = Locales.toCode();
        private boolean received = false;

        public boolean contains(String code) {
            return mCodes.contains(code);
        }

        public int size() {
            return mCodes.size();
        }

        public Iterable<String> getCodes() {
            return mCodes;
        }

        public String getFallbackCode() {
            return mFallbackCode;
        }

        /**
         * Gives the current locale code when the server listed it as supported, otherwise the
         * server's fallback; before any AppLangsEvent mCodes is null, so the fallback is returned.
         */
        public String getNativeOrFallbackCode() {
            if(mCodes != null && mCodes.contains(Locales.toCode())) {
                return Locales.toCode();
            } else {
                return getFallbackCode();
            }
        }
    }

    public static enum Names {
        APP_NAME,
        CLIENT_NAME,
        DIFFUSION_DOMAINE;

        private Map<String, String> mNames = new HashMap<String, String>(8);

        public String get(String source) {
            return mNames.get(source);
        }
    }

    public static enum Links {
        ALL_APPS,
        APP,
        WEBSITE;

        private String mUrl;
        private boolean received = false;

        public String getUrl() {
            return mUrl;
        }
    }

    public static enum Options {
        COMMENTS_DISABLED,
        BOOKING_NEEDS_ACCOUNT;

        private boolean received = false;
        private boolean mValue = false;

        public boolean get() {
            return mValue;
        }
    }

    public static enum Banner {
        STARTUP;

        private List<Pair<?, String>> list = new ArrayList<Pair<?, String>>(1);
        private long mDuration = 0L;
        private int mRand = -1;

        /**
         * Picks one banner entry at random on the first call and stores its index in mRand, so
         * later calls and getImageUrl return parts of the same entry; e.g. with three entries
         * nextInt(3) might give 2, and both getters then use entry 2.
         */
        public Object getLinkTarget() {
            int size = list.size();
            if (size == 0) {
                return null;
            } else if (mRand == -1) {
                Random rand = new Random();
                int index = rand.nextInt(size);
                mRand = index;
                return list.get(index).first;
            } else {
                return list.get(mRand).first;
            }
        }

        /**
         * Shares mRand with getLinkTarget, so whichever getter runs first fixes the choice for
         * both.
         */
        public String getImageUrl() {
            int size = list.size();
            if (size == 0) {
                return null;
            } else if (mRand == -1) {
                Random rand = new Random();
                int index = rand.nextInt(size);
                mRand = index;
                return list.get(index).second;
            } else {
                return list.get(mRand).second;
            }
        }

        private void put(Uri uri, String imageUrl) {
            list.add(new Pair<Uri, String>(uri, imageUrl));
        }

        private void put(String link, String imageUrl) {
            list.add(new Pair<String, String>(link, imageUrl));
        }

        public long getDuration() {
            return mDuration;
        }
    }

    public static enum Sources {
        ZONES;

        /**
         * Kilometres per degree of latitude, used by distanceSq.
         */
        private static final float dlat = 111.0f;
        /**
         * Kilometres per degree of longitude, applied as a fixed factor whatever the latitude,
         * which is why distanceSq is only approximate.
         */
        private static final float dlng = 74.0f;

        private boolean received = false;
        private String mDefaultZoneName = null;
        /**
         * Starts empty and is replaced only by a ZonesEvent carrying at least one zone.
         */
        private SideMenu.Zone[] mZones = new SideMenu.Zone[0];
        /**
         * Last position used for zone lookup; getSourceChangeFromLocation compares the new fix
         * with it.
         */
        private Location mLastLocation = null;

        public SideMenu.Zone[] get() {
            return mZones;
        }

        /**
         * The app's own source stands for the global area and maps to no zone, so it returns null;
         * otherwise the first zone whose label matches.
         */
        public SideMenu.Zone get(String source) {
            if(App.get().getSource().equals(source)) {
                return null;
            }

            for(SideMenu.Zone z : get()) {
                if(source.equals(z.label)) {
                    return z;
                }
            }

            return null;
        }

        public String getGlobalZoneName() {
            return mDefaultZoneName;
        }

        /**
         * Matches by identity first, then by label, so a zone object rebuilt with the same label
         * still finds its slot; -1 when neither matches.
         */
        public int indexOf(SideMenu.Zone z) {
            SideMenu.Zone[] zones = get();
            int l = zones.length;

            for(int i = 0; i < l; i++) {
                if(zones[i] == z) {
                    return i;
                }
            }

            String label = z.label;
            for(int i = 0; i < l; i++) {
                if(label.equals(zones[i].label)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * The app's own source has no zone slot and gives -1, as does an unknown label.
         */
        public int indexOf(String label) {
            if(App.get().getSource().equals(label)) {
                return -1;
            }

            SideMenu.Zone[] zones = get();
            for(int i = 0, e = zones.length; i < e; i++) {
                if(label.equals(zones[i].label)) {
                    return i;
                }
            }

            return -1;
        }

        public String getSourceFromLocation() {
            // Also records the fix as mLastLocation, so the next getSourceChangeFromLocation
            // measures movement from here.
            return getSourceFromLocation(mLastLocation = Locations.LISTENER.getLocation(System.currentTimeMillis(), Long.MAX_VALUE));
        }

        public static class ZoneChangeEvent implements Events.Event {
            public final String source;
            public ZoneChangeEvent(String source) {
                this.source = source;
            }
        }

        public static class ZoneChange {
            public final String previousSource;
            public final String currentSource;
            private ZoneChange(String previous, String current) {
                this.previousSource = previous;
                this.currentSource = current;
            }
        }

        /**
         * Returns null when no zones are loaded, when either fix is missing, when the move is 1 km
         * or less, or when both fixes fall in the same zone; mLastLocation is updated whenever
         * zones exist, even if null is returned.
         */
        public ZoneChange getSourceChangeFromLocation() {

            if(get().length == 0) {
                return null;
            }

            Location current = Locations.LISTENER.getLocation(System.currentTimeMillis(), Long.MAX_VALUE);

            Location last = mLastLocation;
            mLastLocation = current;

            // distanceSq is in square kilometres, so > 1 means more than about 1 km; e.g. a
            // latitude change of 0.01 degrees gives dx = 1.11 and dx*dx = 1.23, which passes.
            if(last != null && current != null && distanceSq(current, last) > 1) {

                String previousZone = getSourceFromLocation(last);
                String currentZone = getSourceFromLocation(current);

                if(previousZone.equals(currentZone)) {
                    return null;
                } else {
                    return new ZoneChange(previousZone, currentZone);
                }

            } else {
                return null;
            }
        }

        /**
         * Returns the label of the first zone having a polygon that contains the point, checking
         * zones and then their polygons in array order; a null location or no match gives the
         * app's own source.
         */
        private String getSourceFromLocation(Location location) {

            if(location != null) {

                for(SideMenu.Zone zone : get()) {
                    for(Locations.Coordinates[] coordinates : zone.coordinates) {
                        if(Locations.inside(location, coordinates)) {

                            return zone.label;
                        }
                    }
                }
            }

            return App.get().getSource();
        }

        // Approximate squared distance in kilometres
        private float distanceSq(Location l0, Location l1) {
            float dx = (float) Math.abs(l0.getLatitude() - l1.getLatitude()) * dlat;
            float dy = (float) Math.abs(l0.getLongitude() - l1.getLongitude()) * dlng;
            return dx * dx + dy * dy;
        }
    }

    /**
     * Gives increasing transaction ids from an AtomicLong, so concurrent callers never get the
     * same value.
     */
    public static enum Transactions {
        UID;

        private final AtomicLong mGenerator;

        private Transactions() {
            mGenerator = new AtomicLong();
        }

        /**
         * Increments before returning, so the first call gives "1".
         */
        public String next() {
            return String.valueOf(mGenerator.incrementAndGet());
        }

        /**
         * Returns the last id handed out, or "0" before any next call.
         */
        public String get() {
            return String.valueOf(mGenerator.get());
        }
    }

    public static enum Geolocation {
        CENTER,
        EXTENT;

        private Map<String, Float> mLatitudes = new HashMap<String, Float>(8);
        private Map<String, Float> mLongitudes = new HashMap<String, Float>(8);

        /**
         * NaN, not 0, signals that no GeoLocationEvent has arrived for this source, so callers can
         * tell it apart from a real coordinate.
         */
        public float getLatitude(String source) {
            Float value = mLatitudes.get(source);
            return value == null ? Float.NaN : value;
        }

        public float getLongitude(String source) {
            Float value = mLongitudes.get(source);
            return value == null ? Float.NaN : value;
        }
    }

    public static enum API {
        TOKEN,
        LOGIN,
        PASSWORD,
        DESTINATION_ID,
        DATE_USER_TERMS;

        /**
         * Set by the first ApiEvent.
         */
        public static boolean serverReceived = false;

        /**
         * Chosen once when the API enum class is first loaded, and it calls App.get(), so API must
         * not be touched before onCreate has stored the instance.
         */
        private static String server = App.get().isTesting() ? "https://api.preprod.example" : "https://api.example";

        public static String getServer() {
            return server;
        }

        /**
         * Keyed by source; each ApiEvent for that source replaces these values.
         */
        private Map<String, String> mValues = new HashMap<String, String>(8);

        public String get(String source) {
            return mValues.get(source);
        }
    }

    public static enum Analytics {
        GoogleTracker,
        /**
         * Sends every call to both GoogleTracker and APITracker; they are looked up when a call
         * happens, not when this constant is built, so their declaration order around it does not
         * matter.
         */
        Tracker(new AnalyticsTracker() {

            @Override
            public void track(Item item, Item parent) {
                GoogleTracker.mTracker.track(item, parent);
                APITracker.mTracker.track(item, parent);
            }

            @Override
            public void event(Item item, Action action) {
                GoogleTracker.mTracker.event(item, action);
                APITracker.mTracker.event(item, action);
            }

            @Override
            public void event(String id, Action action) {
                GoogleTracker.mTracker.event(id, action);
                APITracker.mTracker.event(id, action);
            }
        }),
        APITracker(new EventAnalyticsAPITracker());

        /**
         * Each action carries the name sent to the trackers; BOOKMARK and UNBOOKMARK share one
         * name, as do ADD_ALERT and CLOSE_ALERT, so trackers cannot tell those pairs apart by
         * name.
         */
        public static enum Action {
            VIEW_PHOTOS("photos"),
            DIRECTIONS("carte"),
            COMPASS("boussole"),
            CALL("telephoner"),
            EMAIL("email"),
            WEB("site_web"),
            BOOK_ONLINE("reserver"),
            READ_COMMENTS("avis"),
            ADD_COMMENT("post_avis"),
            ADD_PHOTO("post_photo"),
            TAKE_PICTURE("photo"),
            VIEW_COUPON_DETAILS("bon_plan"),
            BOOKMARK("favori"),
            UNBOOKMARK("favori"),
            LOGIN("login"),
            LOGOUT("logout"),
            ADD_ALERT("post_alerte"),
            CLOSE_ALERT("post_alerte"),

            SEND_CHAT_MESSAGE("chat"),
            ALLO_NARBONNE("anomalie");

            private final String mName;

            private Action(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        private final AnalyticsTracker mTracker;

        private Analytics(AnalyticsTracker tracker) {
            mTracker = tracker;
        }

        /**
         * Used by GoogleTracker: loads CustomAnalyticsTracker by reflection with its no-argument
         * constructor, and any failure (class absent, wrong type, constructor error) falls back to
         * GooglePlayServicesTracker.
         */
        private Analytics() {
            AnalyticsTracker tracker;
            try {
                final Class<?> cls = Class.forName("fr.talrira.core.CustomAnalyticsTracker");
                tracker = (AnalyticsTracker) cls.getConstructor().newInstance();
            } catch (Exception e) {
                tracker = new AnalyticsTracker.GooglePlayServicesTracker();
            }
            mTracker = tracker;
        }

        public void postEvent(String fullId, Action event) {
            mTracker.event(fullId, event);
        }

        public void postEvent(Item item, Action event) {
            mTracker.event(item, event);
        }

        /**
         * Posts only the part after "/detail/", e.g. "x/detail/42" sends "42"; an id without that
         * prefix posts nothing.
         */
        public void postEvent(String fullId, String title, Action event) {
            final String prefix = "/detail/";
            int i = fullId.indexOf(prefix);
            if (i != -1) {
                i = i + prefix.length();
                final String id = fullId.substring(i);
                mTracker.event(id, event);
            }
        }

        public void track(Item item, Item.Detailed parent) {
            mTracker.track(item, parent);
        }

        public void start() {
        }
    }

    public static enum AccountFeatures {
        LOGIN,
        PROFILE,
        PLANNING,
        BOOKMARK,
        TICKETS,
        PEOPLE,
        ALERTS;

        /**
         * Set by the first AccountFeaturesEvent; each stays false until then.
         */
        public boolean enabled = false;
        /**
         * One flag shared by all constants, so one event sets every feature at once.
         */
        private static boolean received = false;
    }

    /**
     * Weak so a finished activity can still be garbage-collected; holds null while no activity is
     * resumed.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    /**
     * Static, so saved bundles outlive activity instances for as long as the process lives.
     */
    private static Map<String, Bundle> mStates = new HashMap<String, Bundle>(4);

    /**
     * Copies the bundle under a key taken from the current time in milliseconds; the caller must
     * keep the key to get the copy back with restore.
     */
    public String save(Bundle savedInstanceState) {
        final String key = String.valueOf(System.currentTimeMillis());
        Bundle newState = new Bundle();
        newState.putAll(savedInstanceState);
        mStates.put(key, newState);
        return key;
    }

    public Bundle restore(String key) {
        // Removes the entry, so each key can be restored once; later calls, or unknown keys, give
        // null.
        return mStates.remove(key);
    }

    public static App get() {
        return CTX.APPLICATION.context;
    }

    public static ApplicationContext getI() {
        return CTX.APPLICATION.applicationContext;
    }

    @Override
    public boolean lookupDataInAssets() {
        return isTesting();
    }

    /**
     * The base version returns null, which makes useBeacons false; subclasses supply a map to turn
     * beacons on.
     */
    public Map<String, Location> getBeaconsLocation() {
        return null;
    }

    /**
     * Runs after CTX is set and before event registration and service start, so subclasses can
     * configure state the services rely on.
     */
    protected void prepare() {}

    public boolean useBeacons() {
        return getBeaconsLocation() != null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: everything started below may call App.get() or App.getI().
        CTX.APPLICATION.context = this;
        CTX.APPLICATION.applicationContext = this;

        prepare();

        // Registers on both buses so the onEventMainThread handlers below receive configuration
        // events before the services started next begin posting them.
        Events.MAIN.register(this);
        Events.DATA.register(this);

        Analytics.Tracker.start();
        Version.CURRENT.start();

        Offline.DATA.start();
        OfflineMap.DATA.start();
        Updater.INSTANCE.start();
        Selection.MANAGER.start();

        GMS.INSTANCE.start(arePlayServicesRequired());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // do nothing
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Replaced on every resume, so it always refers to the activity most recently
                // resumed.
                mActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the pausing activity is the stored one, so a late pause of an
                // older activity does not wipe a newer one that has already resumed.
                if(mActivity.get() == activity) {
                    mActivity = new WeakReference<Activity>(null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // do nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // do nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // do nothing
            }
        });
    }

    public Activity getCurrentActivity() {
        return mActivity.get();
    }

    /**
     * Returns false for null or for a code equal to the current locale; otherwise switches the
     * default Locale and the resource configuration, saves the code under the LOCALE preference so
     * it is used again later, and returns true.
     */
    private boolean updateLocale(String code) {

        if (code == null) {
            return false;
        }

        if (!code.equals(Locales.toCode())) {
            Locale system = Locales.fromCode(code);
            Configuration configuration = null;

            Resources resources = getBaseContext().getResources();
            configuration = resources.getConfiguration();
            Locale.setDefault(configuration.locale = system);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(Preferences.LOCALE.key, code);
            editor.apply();

            return true;
        } else {
            return false;
        }
    }

    private String mUUID = null;

    /**
     * Generated on first use and saved under "APP_UUID", so the same id is returned on every later
     * launch until the app data is cleared.
     */
    @Override
    public String getUuid() {
        if(mUUID == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String uuid = preferences.getString("APP_UUID", null);
            if(uuid == null) {
                mUUID = UUID.randomUUID().toString();
                preferences.edit().putString("APP_UUID", mUUID).apply();
            } else {
                mUUID = uuid;
            }
        }
        return mUUID;
    }

    private String mViewDateUserTerms = null;

    /**
     * Reads the preference once and caches it; while nothing is stored the cache stays null and
     * each call reads the preferences again.
     */
    @Override
    public String getViewDateUserTerms() {
        if(mViewDateUserTerms == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            mViewDateUserTerms = preferences.getString("APP_VIEWDATE_USERTERMS", null);
        }
        return mViewDateUserTerms;
    }

    /**
     * Copies the user-terms date received for the app's own source into preferences and the cache;
     * if no ApiEvent has arrived the stored value is null.
     */
    public void updateViewDateUserTerms() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String viewDateUserTerms = API.DATE_USER_TERMS.get(App.get().getSource());
        preferences.edit().putString("APP_VIEWDATE_USERTERMS", viewDateUserTerms).apply();

        mViewDateUserTerms = viewDateUserTerms;
    }

    /**
     * Tracking failures are logged with both ids and swallowed, so analytics errors never reach
     * the code that posted the navigation.
     */
    public void onEventMainThread(Item.NavigationEvent event) {
        Item.Detailed parent = event.parent;
        Item item = event.item;
        try {
            Analytics.Tracker.track(item, parent);
        } catch (Exception e) {
            Log.e("TourCore", "Failed to track view for \"" + event.item.getFullId() + "\" with parent: \"" + (event.parent == null ? "null" : event.parent.getFullId()) + "\"");
        }
    }

    /**
     * Overwrites all colours for event.source; other sources keep their entries.
     */
    public void onEventMainThread(SideMenu.Detailed.AppColorsEvent event) {

        Colors.MAIN.mColors.put(event.source, event.main);
        Colors.ALTERNATE.mColors.put(event.source, event.alternate);

        Colors.NAVIGATION_BACKGROUND.mColors.put(event.source, event.navigationBg);
        Colors.NAVIGATION_FOREGROUND.mColors.put(event.source, event.navigationFg);

        Colors.MENU_BACKGROUND.mColors.put(event.source, event.menuBg);
        Colors.MENU_FOREGROUND.mColors.put(event.source, event.menuFg);

        Colors.MENU_SELECTION_BACKGROUND.mColors.put(event.source, event.menuSelBg);
        Colors.MENU_SELECTION_FOREGROUND.mColors.put(event.source, event.menuSelFg);
        Colors.MENU_ICON.mColors.put(event.source, event.menuIcon);
        Colors.MENU_SELECTION_ICON.mColors.put(event.source, event.menuSelIcon);
        Colors.MENU_SEPARATOR.mColors.put(event.source, event.menuSeparator);

        Colors.SUBMENU_BACKGROUND.mColors.put(event.source, event.submenuBg);
        Colors.SUBMENU_FOREGROUND.mColors.put(event.source, event.submenuFg);

        Colors.SUBMENU_SELECTION_BACKGROUND.mColors.put(event.source, event.submenuSelBg);
        Colors.SUBMENU_SELECTION_FOREGROUND.mColors.put(event.source, event.submenuSelFg);
        Colors.SUBMENU_SEPARATOR.mColors.put(event.source, event.submenuSeparator);

        Colors.MENU_SELECTOR.mColors.put(event.source, event.menuSelector);
        Colors.SUBMENU_SELECTOR.mColors.put(event.source, event.submenuSelector);

        Colors.ACCOUNT_MENU_BACKGROUND.mColors.put(event.source, event.accountBg);
        Colors.ACCOUNT_MENU_FOREGROUND.mColors.put(event.source, event.accountFg);

        Colors.ACCOUNT_SUBMENU_BACKGROUND.mColors.put(event.source, event.accountFeatureBg);
        Colors.ACCOUNT_SUBMENU_FOREGROUND.mColors.put(event.source, event.accountFeatureFg);
        Colors.ACCOUNT_SUBMENU_SEPARATOR.mColors.put(event.source, event.accountFeatureSeparator);

        Colors.ZONES_BACKGROUND.mColors.put(event.source, event.zonesTitleBg);
        Colors.ZONE_BACKGROUND.mColors.put(event.source, event.zoneTitleBg);
        Colors.ZONES_SEPARATOR.mColors.put(event.source, event.zoneSeparator);
    }

    public void onEventMainThread(SideMenu.Detailed.AppImagesEvent event) {

        if (Images.DEFAULT.received) {
            return;
        } else {
            Images.DEFAULT.received = true;
        }

        Images.DEFAULT.mUrl = event.url;
    }

    /**
     * Handles only the first event; if the saved preference, or the current locale when it is
     * blank or missing, is not among the supported codes, the app switches to
     * Locales.getDefaultCode().
     */
    public void onEventMainThread(SideMenu.Detailed.AppLangsEvent event) {

        if (Languages.SUPPORTED.received) {
            return;
        } else {
            Languages.SUPPORTED.received = true;
        }

        Languages.SUPPORTED.mCodes = event.codes;
        Languages.SUPPORTED.mFallbackCode = event.fallback;

        String preferredLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString(Preferences.LOCALE.key, Locales.toCode());
        if(preferredLanguage.trim().isEmpty()) {
            preferredLanguage = Locales.toCode();
        }

        if(!Languages.SUPPORTED.contains(preferredLanguage)) {
            updateLocale(Locales.getDefaultCode());
        }
    }

    public void onEventMainThread(SideMenu.Detailed.BannerEvent event) {

        // Without a link, the item's fullId string becomes the target, so callers of getLinkTarget
        // must check which type they get back.
        if (event.link == null) {
            Banner.STARTUP.put(event.fullId, event.url);
        } else {
            Banner.STARTUP.put(event.link, event.url);
        }
        // Each banner event replaces the duration, so the last one received wins.
        Banner.STARTUP.mDuration = event.duration;
    }

    public void onEventMainThread(SideMenu.Detailed.GeoLocationEvent event) {

        Geolocation.CENTER.mLatitudes.put(event.source, event.centerLat);
        Geolocation.CENTER.mLongitudes.put(event.source, event.centerLng);
        Geolocation.EXTENT.mLatitudes.put(event.source, event.extentLat);
        Geolocation.EXTENT.mLongitudes.put(event.source, event.extentLng);
    }

    /**
     * Guarded by the ALL_APPS received flag; this handler does not set it.
     */
    public void onEventMainThread(SideMenu.Detailed.LinksEvent event) {
        if (Links.ALL_APPS.received) {
            return;
        }

        Links.APP.mUrl = event.app;
        Links.ALL_APPS.mUrl = event.all;
        Links.WEBSITE.mUrl = event.website;
    }

    public void onEventMainThread(SideMenu.Detailed.OptionsEvent event) {

        // The flag on COMMENTS_DISABLED guards both options, which are always set together.
        if (Options.COMMENTS_DISABLED.received) {
            return;
        } else {
            Options.COMMENTS_DISABLED.received = true;
        }

        Options.COMMENTS_DISABLED.mValue = event.disableComments;
        Options.BOOKING_NEEDS_ACCOUNT.mValue = event.bookingNeedsAccount;
    }

    public void onEventMainThread(SideMenu.Detailed.NamesEvent event) {

        Names.APP_NAME.mNames.put(event.source, event.appName);
        Names.CLIENT_NAME.mNames.put(event.source, event.clientName);
        Names.DIFFUSION_DOMAINE.mNames.put(event.source, event.diffusionDomain);
    }

    /**
     * Every event overwrites the credentials for its source, unlike the one-shot handlers.
     */
    public void onEventMainThread(SideMenu.Detailed.ApiEvent event) {

        if (!API.serverReceived) {
            API.serverReceived = true;
        }

        API.TOKEN.mValues.put(event.source, event.token);
        API.LOGIN.mValues.put(event.source, event.login);
        API.PASSWORD.mValues.put(event.source, event.password);
        API.DESTINATION_ID.mValues.put(event.source, event.destination);
        API.DATE_USER_TERMS.mValues.put(event.source, event.dateUserTerms);
    }

    public void onEventMainThread(SideMenu.Detailed.AccountFeaturesEvent event) {
        if (AccountFeatures.received) {
            return;
        } else {
            AccountFeatures.received = true;
        }

        AccountFeatures.LOGIN.enabled = event.login;
        AccountFeatures.PROFILE.enabled = event.profile;
        AccountFeatures.BOOKMARK.enabled = event.bookmark;
        AccountFeatures.PLANNING.enabled = event.planning;
        AccountFeatures.TICKETS.enabled = event.tickets;
        AccountFeatures.PEOPLE.enabled = event.people;
        AccountFeatures.ALERTS.enabled = event.alerts;
    }

    /**
     * Only the first ZonesEvent is applied; a null name keeps the earlier default name and an
     * empty zone array keeps the current zones.
     */
    public void onEventMainThread(SideMenu.ZonesEvent event) {
        if (Sources.ZONES.received) {
            return;
        }

        Sources.ZONES.received = true;

        if (event.name != null) {
            Sources.ZONES.mDefaultZoneName = event.name;
        }


        if (event.zones.length > 0) {
            Sources.ZONES.mZones = event.zones;
        }
    }

    public boolean useGps() {
        return true;
    }

    public boolean usePlayServicesWhenAvailable() {
        return true;
    }

    public abstract boolean arePlayServicesRequired();

    public abstract String getGCMRegistrationUrl();

    public abstract String getGCMSenderId();
}
