/*
 * Keeps the signed-in user's plannings in a private SharedPreferences store and exposes them as
 * listing items. MANAGER reacts to account events: fresh user info starts a refresh chain that
 * fetches the planning list, then requests overviews for every referenced sheet id, then rewrites
 * the store with one encoded PlanningOverview per planning and posts PlanningsEvent.CHANGED.
 * Session loss wipes the store. requestAll reads the store back into a PlanningsDetailed, and
 * request turns one stored overview into a PlanningDetailed without network access. Every nested
 * item type converts to and from a Bundle, and each PlanningActivityOverview forwards to either a
 * fetched item or a MissingOverview.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Plannings extends Listing, Account.Feature {
    /**
     * All manager state lives in this one constant: the preferences store, its lock, and the
     * server paths read when the constant is built.
     */
    enum Data {
        MANAGER;

        /**
         * These are read once, when MANAGER is created, so App.get() and App.API must be ready by
         * then. SOURCE is passed to the listing request, while the storage step reads
         * App.get().getSource() afresh.
         */
        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        /**
         * Endpoint for the planning list, fetched in sync without caching and with the user's
         * auth.
         */
        private final String PLANNINGS_URL = SERVER + "/myaccount/objecttypes/planning/objects";

        /**
         * Holds one entry per planning. The key is PlanningOverview.getFullId() and the value is a
         * URL-safe Base64 string of a marshalled Parcel that holds the overview's Bundle. Values
         * that are not Strings are skipped when read.
         */
        private SharedPreferences mPrefs = App.get()
                .getSharedPreferences("plannings", Context.MODE_PRIVATE);
        /**
         * Guards every read and rewrite of mPrefs. A rewrite is clear-then-fill in two commits,
         * and holding the lock across both keeps requestAll from reading the empty store in
         * between.
         */
        private Lock mLock = new ReentrantLock();

        /**
         * Registers on both buses. UpdateEvent is posted on MAIN by the update() methods below and
         * on DATA by onEvent(GetUserInfoEvent). The internal events are posted on DATA.
         */
        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Fresh user info starts a sync through UpdateEvent. That path calls sync with requestId 0
         * and so also announces SyncingEvent.
         */
        public void onEvent(Account.GetUserInfoEvent event) {
            Events.DATA.post(new UpdateEvent(event.user));
        }

        /**
         * Both session-loss events route the wipe through ClearEvent, so the store is cleared in
         * onEventAsync(ClearEvent) rather than in these handlers.
         */
        public void onEvent(Account.NeedLoginEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEvent(Account.DisconnectionEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEventAsync(ClearEvent ignored) {
            clear();
        }

        /**
         * Does nothing itself. Calling MANAGER.start() only forces the constant to be built, and
         * building it runs the constructor's registration.
         */
        void start() {}

        /**
         * Returns the request id at once. The answer comes later, posted on DATA from
         * onEventAsync(RequestAllEvent), as the creator's success with a PlanningsDetailed or its
         * failure. With update true and a signed-in user, a sync is started first. The listing
         * still reflects the store at the moment it is read, and a completed sync is announced
         * separately by PlanningsEvent.CHANGED.
         */
        public int requestAll(
                String name, boolean update, Requests.ItemEventCreator<Listing.Detailed> event) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestAllEvent(name, update, requestId, event));
            return requestId;
        }

        /**
         * Answers from the overview already in hand: its uuid, name, list flag and activities
         * array go straight into a PlanningDetailed, with no storage or network access. The
         * success event is posted before the id is returned, so listeners may see it before the
         * caller holds the id.
         */
        public int request(PlanningOverview item, Requests.ItemEventCreator<Listing.Detailed> event) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Planning.Detailed planning = new PlanningDetailed(
                    item.uuid, item.getName(), item.mList, item.mOverviews);
            Events.DATA.post(event.success(requestId, planning));
            return requestId;
        }

        /**
         * Converts a server timestamp to epoch millis after Account.toMillisFraction normalises
         * its fraction. An unparseable value yields 0, which is then stored as the planning's
         * start or end.
         */
        private long parseTime(String startTime) {
            try {
                return Account.DATE_FORMAT.parse(Account.toMillisFraction(startTime)).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }

        /**
         * Refresh requested by update() or by user info. requestId 0 marks it as not tied to a
         * requestAll call.
         */
        public void onEvent(UpdateEvent event) {
            sync(event.user, 0);
        }

        public void onEventAsync(RequestAllEvent event) {
            Account.User user = Account.Connection.MANAGER.getUser();
            // A refresh is attempted only when the caller asked for one and a user is signed in.
            // The nonzero requestId suppresses SyncingEvent.
            if (user != null && event.update) {
                sync(user, event.requestId);
            }

            mLock.lock();
            try {
                List<PlanningOverview> items = new ArrayList<>();
                Map<String, ?> all = mPrefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> plan : all.entrySet()) {
                        String key = plan.getKey();
                        Object value = plan.getValue();
                        // Only String values can be decoded as stored plannings; anything else in
                        // the file is passed over.
                        if (!(value instanceof String)) continue;

                        try {
                            // Reverses the write path. The Base64 text becomes bytes, the bytes go
                            // into a Parcel, the position is rewound to 0 before readBundle, and
                            // the Parcel is then recycled. A value that fails to decode is logged
                            // and skipped, so one bad entry does not drop the rest.
                            byte[] data = B64.URL_SAFE.decodeToBytes((String) value);
                            Parcel answers = Parcel.obtain();
                            answers.unmarshall(data, 0, data.length);
                            answers.setDataPosition(0);
                            Bundle bundle = answers.readBundle();
                            answers.recycle();

                            if (bundle != null) {
                                PlanningOverview item = PlanningOverview.fromBundle(bundle);
                                items.add(item);
                            }
                        } catch (Exception e) {
                            Log.e("Talrira", "Failed to read stored value.", e);
                        }
                    }
                }

                // The list-or-grid choice comes from the device selector: list only when it equals
                // android exactly. Items keep the iteration order of getAll's map and are not
                // sorted here.
                boolean displayList = App.get().getDeviceSelector().equals("android");
                Listing.Detailed response = new PlanningsDetailed(displayList, items);
                Events.DATA.post(event.eventCreator.success(event.requestId, response));
            } catch (Exception e) {
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Empties the store under the lock. The event is posted after the lock is released, so a
         * listener that reads the store does not run while the lock is held.
         */
        private void clear() {
            mLock.lock();
            try {
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(PlanningsEvent.CHANGED);
        }

        /**
         * First stage of the refresh chain: fetch the planning list, parse it into PlanningData,
         * and hand it on as PlanningsDataEvent. A failed request becomes NoUpdateEvent.FAILED_IDS
         * and a lack of connectivity becomes NoUpdateEvent.OFFLINE. Neither failure path touches
         * the store, so the previously stored plannings stay readable.
         */
        private void sync(final Account.User user, int requestId) {
            // Only refreshes not started by requestAll announce that syncing has begun.
            if (requestId == 0) {
                Events.DATA.post(SyncingEvent.INSTANCE);
            }
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                JSONParser<PlanningData[]> parser = new JSONParser<PlanningData[]>() {
                    @Override
                    public PlanningData[] parse(JSONObject result, int requestId) {
                        // A missing array is treated as an empty list, giving a zero-length result
                        // rather than an error.
                        JSONArray array = result.optJSONArray("array");
                        int count = array == null ? 0 : array.length();
                        List<PlanningData> items = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item == null) continue;

                            // Deleted plannings are dropped here, so the next rewrite leaves them
                            // out of the store.
                            if (!item.optBoolean("is_deleted", false)) {
                                String uuid = item.optString("uuid", null);
                                String name = item.optString("name", null);
                                // Travelers defaults to 1 when absent.
                                int travelers = item.optInt("travelers", 1);
                                String start = item.optString("start", null);
                                String end = item.optString("end", null);
                                JSONArray activities = item.optJSONArray("activities");
                                JSONArray housings = item.optJSONArray("housings");
                                // A planning without a uuid, a non-empty name, a start and an end
                                // is skipped together with all of its activities and housings.
                                if (
                                    uuid == null || name == null || name.length() == 0
                                    || start == null || start.length() == 0
                                    || end == null || end.length() == 0
                                ) {
                                    continue;
                                }

                                PlanningData data =
                                        new PlanningData(uuid, name, start, end, travelers);

                                // Activities and housings feed the same ids map. Only entries
                                // whose object_type is sheet and that have a non-empty id and
                                // start are kept.
                                int count2 = activities == null ? 0 : activities.length();
                                for (int j = 0; j < count2; j++) {
                                    JSONObject item2 = activities.optJSONObject(j);
                                    if (item2 == null) continue;

                                    String type = item2.optString("object_type", null);
                                    String id = item2.optString("object_id", null);
                                    String startTime = item2.optString("start", null);
                                    if ("sheet".equals(type) && id != null && id.length() > 0
                                            && startTime != null && startTime.length() > 0) {
                                        // Midnight is rewritten to 24:00:00, so in the TreeMap's
                                        // string order a midnight item sorts after the other items
                                        // of the same day. For example, yyyy-MM-ddT00:00:00.000
                                        // becomes yyyy-MM-ddT24:00:00.000, which now follows
                                        // T09:30:00.000. In the replacement text the backslash
                                        // only escapes the dot. PlanningActivityOverview later
                                        // turns 24:00:00 into an empty time.
                                        startTime = startTime.replaceFirst(
                                                "00:00:00\\.", "24:00:00\\.");
                                        // The start string is the key, so when two sheets in one
                                        // planning share an identical start, only the one put last
                                        // is kept.
                                        data.ids.put(startTime, id);
                                    }
                                }

                                // Housings get the same filtering and midnight rewrite as
                                // activities.
                                count2 = housings == null ? 0 : housings.length();
                                for (int j = 0; j < count2; j++) {
                                    JSONObject item2 = housings.optJSONObject(j);
                                    if (item2 == null) continue;

                                    String type = item2.optString("object_type", null);
                                    String id = item2.optString("object_id", null);
                                    String startTime = item2.optString("start", null);
                                    if ("sheet".equals(type) && id != null && id.length() > 0
                                            && startTime != null && startTime.length() > 0) {
                                        startTime = startTime.replaceFirst(
                                                "00:00:00\\.", "24:00:00\\.");
                                        data.ids.put(startTime, id);
                                    }
                                }

                                items.add(data);
                            }
                        }

                        return items.toArray(new PlanningData[items.size()]);
                    }
                };

                // The outcome is not tied to the caller's requestId: success is turned into a
                // PlanningsDataEvent and failure into NoUpdateEvent.FAILED_IDS.
                NetworkRequests.NOT_CACHED.getJSON(PLANNINGS_URL, null, null, user.auth, parser,
                        new Requests.EventCreator<PlanningData[]>() {
                            @Override
                            public Events.Event success(int requestId, PlanningData[] data) {
                                return new PlanningsDataEvent(data);
                            }

                            @Override
                            public NoUpdateEvent failure(int requestId) {
                                return NoUpdateEvent.FAILED_IDS;
                            }
                        }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Second stage. Gathers every sheet id referenced by any planning, with a HashSet so that
         * a sheet used by several plannings is requested once, and asks Online.DATA for all their
         * overviews in one listing. Success carries the plannings and the listing forward as
         * PlanningActivitiesEvent, and failure becomes FAILED_LISTING. Connectivity is checked
         * again here because it is tested separately from the first request.
         */
        public void onEventAsync(final PlanningsDataEvent event) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                Set<String> idSet = new HashSet<>();
                for (PlanningData data : event.data) {
                    idSet.addAll(data.ids.values());
                }

                String[] ids = idSet.toArray(new String[idSet.size()]);
                Online.DATA.requestListing(SOURCE, "plannings", ids,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            public PlanningActivitiesEvent success(
                                    int requestId, Listing.Detailed item) {
                                return new PlanningActivitiesEvent(event.data, item);
                            }

                            @Override
                            public Events.Event failure(int requestId) {
                                return NoUpdateEvent.FAILED_LISTING;
                            }
                        });
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Final stage: rebuilds the whole store from the plannings and the fetched overviews,
         * replacing whatever was there, then posts PlanningsEvent.CHANGED once the lock is
         * released.
         */
        public void onEventAsync(PlanningActivitiesEvent event) {
            mLock.lock();
            try {
                // Stale entries, deleted plannings included, are removed before the fresh ones are
                // written.
                mPrefs.edit().clear().commit();
                SharedPreferences.Editor editor = mPrefs.edit();

                // Maps each server sheet id to its overview by stripping everything up to
                // :/allsheets/detail/ from the full id. For example, src:/allsheets/detail/123
                // gives 123, which matches the object_id values in planning.ids. A full id without
                // that marker stays whole and matches nothing.
                Map<String, Item.Overview> index = new HashMap<>(event.item.getCount());
                for (Listing.Detailed.Page page : event.item.getPages()) {
                    for (Item.Overview overview : page.getContent()) {
                        String id = overview.getFullId().replaceFirst("^.*:/allsheets/detail/", "");
                        index.put(id, overview);
                    }
                }

                boolean displayList = App.get().getDeviceSelector().equals("android");
                String source = App.get().getSource();

                for (PlanningData planning : event.data) {
                    // Sized to the number of scheduled entries. Each entry fills exactly one slot,
                    // whether its item was found or not, so the array ends fully filled in the
                    // TreeMap's start-key order.
                    @SuppressWarnings("ConstantConditions")
                    PlanningActivityOverview[] activities =
                            new PlanningActivityOverview[planning.ids.size()];
                    // Pre-incremented before each store, so starting at -1 puts the first activity
                    // in slot 0.
                    int index_ = -1;

                    // Per-planning category tallies saved with the overview. Missing items, and
                    // sheet categories not listed in the switch, add to none of them.
                    int numberOfActivities = 0;
                    int numberOfEvents = 0;
                    int numberOfDining = 0;
                    int numberOfRoutes = 0;
                    int numberOfLodging = 0;

                    for (Map.Entry<String, String> entry : planning.ids.entrySet()) {
                        String startTime = entry.getKey();
                        // Each key must hold a T followed later by a dot. yyyy-MM-ddT09:30:00.000
                        // splits into day yyyy-MM-dd and time 09:30:00, and a rewritten midnight
                        // gives the time 24:00:00.
                        int index1 = startTime.indexOf('T');
                        int index2 = startTime.indexOf('.');
                        String startDay = startTime.substring(0, index1);
                        startTime = startTime.substring(index1 + 1, index2);
                        String id = entry.getValue();
                        Item.Overview overview = index.get(id);
                        // A sheet the listing did not return is still kept as a
                        // MissingPlanningActivityOverview, so the planning keeps its entry at that
                        // day and time.
                        if (overview == null) {
                            PlanningActivityOverview missing = new MissingPlanningActivityOverview(
                                    planning.uuid, new MissingOverview(planning.uuid, id),
                                    startDay, startTime);
                            activities[++index_] = missing;
                        } else {
                            if (overview instanceof Sheet.Overview) {
                                Sheet.Category category = ((Sheet.Overview)overview).getCategory();
                                // ACTIVITY, MONUMENT and CLIPP_CITY all count as activities, and
                                // ACCOMMODATION counts as lodging.
                                switch (category) {
                                    case ACTIVITY:
                                    case MONUMENT:
                                    case CLIPP_CITY:
                                        numberOfActivities++;
                                        break;
                                    case EVENT:
                                        numberOfEvents++;
                                        break;
                                    case DINING:
                                        numberOfDining++;
                                        break;
                                    case ACCOMMODATION:
                                        numberOfLodging++;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (overview instanceof Route.Overview) {
                                numberOfRoutes++;
                            }

                            PlanningActivityOverview planningActivity =
                                    new PlanningActivityOverview(
                                            planning.uuid, overview, startDay, startTime);
                            activities[++index_] = planningActivity;
                        }
                    }

                    // The start and end pass through parseTime, so unparseable values are stored
                    // as 0.
                    Item.Overview item = new PlanningOverview(
                            planning.uuid, planning.name, displayList, activities,
                            planning.travelers, parseTime(planning.start), parseTime(planning.end),
                            numberOfActivities, numberOfEvents, numberOfDining, numberOfRoutes,
                            numberOfLodging);

                    // This is the encoding requestAll reverses: the Bundle goes into a fresh
                    // Parcel, the marshalled bytes become URL-safe Base64, and the Parcel is
                    // recycled.
                    Bundle bundle = item.toBundle();
                    Parcel answers = Parcel.obtain();
                    answers.writeBundle(bundle);
                    String value = B64.URL_SAFE.encode(answers.marshall());
                    answers.recycle();

                    // The key is source:/mon_compte/plannings/uuid, so if two plannings share a
                    // uuid, only the later one remains.
                    editor.putString(item.getFullId(), value);
                }

                // One commit writes all plannings together, after the earlier clearing commit.
                editor.commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(PlanningsEvent.CHANGED);
        }

        /**
         * Posted by both session-loss handlers; its own handler performs the wipe.
         */
        private enum ClearEvent implements Events.Event {
            INSTANCE
        }

        /**
         * Carries a requestAll call to its handler; eventCreator builds the success or failure
         * event for requestId.
         */
        private static class RequestAllEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestAllEvent(String name, boolean update, int requestId,
                    Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                this.eventCreator = eventCreator;
            }
        }

        /**
         * Hands the parsed plannings from the network stage to the listing stage.
         */
        private static class PlanningsDataEvent implements Events.Event {
            public final PlanningData[] data;

            public PlanningsDataEvent(PlanningData[] data) {
                this.data = data;
            }
        }

        /**
         * One planning as parsed from the server. ids maps a start timestamp, with midnight
         * rewritten to 24:00:00, to a sheet id. As a TreeMap it iterates in ascending string
         * order, which for keys of one format is time order.
         */
        private static class PlanningData {
            public Map<String, String> ids = new TreeMap<>();
            public final String uuid;
            public final String name;
            public final String start;
            public final String end;
            public final int travelers;

            public PlanningData(String uuid, String name, String start, String end, int travelers) {
                this.uuid = uuid;
                this.name = name;
                this.start = start;
                this.end = end;
                this.travelers = travelers;
            }
        }

        /**
         * Pairs the parsed plannings with the listing fetched for their sheet ids.
         */
        private static class PlanningActivitiesEvent implements Events.Event {
            public final PlanningData[] data;
            public final Listing.Detailed item;

            private PlanningActivitiesEvent(PlanningData[] data, Listing.Detailed item) {
                this.data = data;
                this.item = item;
            }
        }
    }

    interface Overview extends Plannings, Item.Overview {
    }

    /**
     * Posted after the store is cleared or rewritten; listeners can read the new contents through
     * requestAll.
     */
    enum PlanningsEvent implements Events.Event {
        CHANGED
    }

    /**
     * Listing of all stored plannings, shown as one page that wraps mOverviews directly. Additions
     * through addPage or replacePages therefore show up in that page without rebuilding it.
     */
    class PlanningsDetailed implements Detailed {
        private final Page mPage = new Page() {
            @Override
            public int getCount() {
                return mOverviews.size();
            }

            @Override
            public List<? extends Item.Overview> getContent() {
                return mOverviews;
            }
        };

        private final List<Page> mPages = new ArrayList<>();
        private final boolean mList;
        private final List<PlanningOverview> mOverviews;

        /**
         * Keeps the given list itself, so later changes through addPage and replacePages modify
         * the caller's list as well.
         */
        private PlanningsDetailed(boolean list, List<PlanningOverview> overviews) {
            mList = list;
            mOverviews = overviews;
            mPages.add(mPage);
        }

        /**
         * Inverse of toBundle: reads LIST and SIZE, then ITEM_0 up to ITEM_(SIZE-1) through
         * Bundleable.Extractor. A missing SIZE reads as 0, giving an empty listing.
         */
        public static PlanningsDetailed fromBundle(Bundle bundle) {
            boolean list = bundle.getBoolean("LIST");

            int count = bundle.getInt("SIZE");
            List<PlanningOverview> items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                PlanningOverview item = Bundleable.Extractor.fromBundle(bundle.getBundle("ITEM_" + i));
                items.add(item);
            }

            return new PlanningsDetailed(list, items);
        }

        @Override
        public boolean displayList() {
            return mList;
        }

        @Override
        public boolean displayGrid() {
            return !mList;
        }

        @Override
        public int getCount() {
            return mOverviews.size();
        }

        @Override
        public List<Page> getPages() {
            return mPages;
        }

        /**
         * Appends only the page's PlanningOverview entries; other overview types are dropped
         * without notice.
         */
        @Override
        public void addPage(Page page) {
            for (Item.Overview overview : page.getContent()) {
                if (overview instanceof PlanningOverview) {
                    mOverviews.add((PlanningOverview)overview);
                }
            }
        }

        /**
         * Whatever i is, the whole content is replaced by the PlanningOverview entries from every
         * page of item.
         */
        @Override
        public void replacePages(int i, Listing.Detailed item) {
            mOverviews.clear();
            for (Page page : item.getPages()) {
                addPage(page);
            }
        }

        @Override
        public List<Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public void revertFacets() {
        }

        /**
         * The display name comes from the app's string resources.
         */
        @Override
        public String getName() {
            return App.get().getString(R.string.account_plannings);
        }

        @Override
        public String getType() {
            return "plannings";
        }

        /**
         * A fixed path under the app source; each PlanningOverview builds its full id below this
         * same path.
         */
        @Override
        public String getFullId() {
            return getSource() + ":/mon_compte/plannings";
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public boolean hasMore() {
            return false;
        }

        @Override
        public boolean isSinglePage() {
            return true;
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

        @Override
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        /**
         * Asks MANAGER for a refresh by posting UpdateEvent on MAIN, and does nothing when no user
         * is signed in. The outcome arrives as PlanningsEvent.CHANGED or a NoUpdateEvent.
         */
        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new UpdateEvent(user));
            }
        }

        @Override
        public Route.PointOfInterestItem[] getPois() {
            return null;
        }

        @Override
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        /**
         * Writes CLASSNAME, LIST, SIZE and one nested ITEM_i bundle per overview, the layout that
         * fromBundle reads back.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningsDetailed.class.getName());

            bundle.putBoolean("LIST", mList);

            int count = mOverviews.size();
            bundle.putInt("SIZE", count);
            for (int i = 0; i < count; i++) {
                Item.Overview item = mOverviews.get(i);
                bundle.putBundle("ITEM_" + i, item.toBundle());
            }

            return bundle;
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public Display getDefaultDisplay() {
            return null;
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        /**
         * The list of plannings has no map view; a single PlanningDetailed does.
         */
        @Override
        public boolean displayMap() {
            return false;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
        }
    }

    interface Detailed extends Plannings, Listing.Detailed {
    }

    /**
     * Summary of one planning as kept in the store: name, traveler count, start and end millis,
     * the scheduled activities and per-category counts. The count fields are -1 when absent from a
     * bundle, and the getters clamp them to 0.
     */
    class PlanningOverview implements Planning.Overview {
        final String uuid;
        private final String mName;
        private final boolean mList;
        /**
         * MANAGER.request reads this array directly to build a PlanningDetailed, so its order is
         * the display order.
         */
        private PlanningActivityOverview[] mOverviews;
        private final int mTravelers;
        private final long mStart;
        private final long mEnd;
        private int mActivitiesCount;
        private int mEventCount;
        private int mDiningCount;
        private int mRouteCount;
        private int mLodgingCount;

        private PlanningOverview(
                String uuid, String name, boolean list, PlanningActivityOverview[] overviews,
                int travelers, long start, long end, int activitiesCount, int eventCount,
                int diningCount, int routeCount, int lodgingCount) {
            this.uuid = uuid;
            mName = name;
            mList = list;
            mOverviews = overviews;
            mTravelers = travelers;
            mStart = start;
            mEnd = end;
            mActivitiesCount = activitiesCount;
            mEventCount = eventCount;
            mDiningCount = diningCount;
            mRouteCount = routeCount;
            mLodgingCount = lodgingCount;
        }

        /**
         * Missing keys fall back to defaults: LIST true, travelers 0, start and end 0, counts -1,
         * and no activities when OVERVIEW_COUNT is absent.
         */
        public static PlanningOverview fromBundle(Bundle bundle) {
            String uuid = bundle.getString("UUID", null);
            String name = bundle.getString("NAME", null);
            boolean list = bundle.getBoolean("LIST", true);
            int travelers = bundle.getInt("TRAVELERS", 0);
            long start = bundle.getLong("START", 0);
            long end = bundle.getLong("END", 0);
            int activitiesCount = bundle.getInt("ACTIVITY_COUNT", -1);
            int eventCount = bundle.getInt("EVENT_COUNT", -1);
            int diningCount = bundle.getInt("DINING_COUNT", -1);
            int routeCount = bundle.getInt("ROUTE_COUNT", -1);
            int lodgingCount = bundle.getInt("LODGING_COUNT", -1);
            int count = bundle.getInt("OVERVIEW_COUNT", 0);
            PlanningActivityOverview[] overviews = new PlanningActivityOverview[count];
            for (int i = 0; i < count; i++) {
                PlanningActivityOverview item = Bundleable.Extractor.fromBundle(
                        bundle.getBundle("OVERVIEW_" + i));
                overviews[i] = item;
            }

            return new PlanningOverview(uuid, name, list, overviews, travelers, start, end,
                    activitiesCount, eventCount, diningCount, routeCount, lodgingCount);
        }

        /**
         * Counts every scheduled entry, missing ones included, so it may differ from the sum of
         * the category counts.
         */
        @Override
        public int getCount() {
            return mOverviews.length;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return "planning";
        }

        /**
         * Gives source:/mon_compte/plannings/uuid, which is also the store key MANAGER writes.
         */
        @Override
        public String getFullId() {
            return getParentId() + "/" + uuid;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return getSource() + ":/mon_compte/plannings";
        }

        /**
         * Same refresh request as PlanningsDetailed.update.
         */
        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new UpdateEvent(user));
            }
        }

        /**
         * Activities are nested as OVERVIEW_i bundles, each written by that activity's own
         * toBundle, so missing entries are tagged with their own class name.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningOverview.class.getName());

            bundle.putString("UUID", uuid);
            bundle.putString("NAME", mName);
            bundle.putBoolean("LIST", mList);

            bundle.putInt("OVERVIEW_COUNT", mOverviews.length);
            for (int i = 0; i < mOverviews.length; i++) {
                Item.Overview item = mOverviews[i];
                bundle.putBundle("OVERVIEW_" + i, item.toBundle());
            }

            bundle.putInt("TRAVELERS", mTravelers);
            bundle.putLong("START", mStart);
            bundle.putLong("END", mEnd);
            bundle.putInt("ACTIVITY_COUNT", mActivitiesCount);
            bundle.putInt("EVENT_COUNT", mEventCount);
            bundle.putInt("DINING_COUNT", mDiningCount);
            bundle.putInt("ROUTE_COUNT", mRouteCount);
            bundle.putInt("LODGING_COUNT", mLodgingCount);

            return bundle;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean isAvailableOffline() {
            return false;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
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
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public int getNumberOfTravelers() {
            return mTravelers;
        }

        /**
         * Clamped because a bundle without this count yields -1.
         */
        @Override
        public int getActivitiesCount() {
            return Math.max(0, mActivitiesCount);
        }

        @Override
        public int getEventCount() {
            return Math.max(0, mEventCount);
        }

        @Override
        public int getDiningCount() {
            return Math.max(0, mDiningCount);
        }

        @Override
        public int getRouteCount() {
            return Math.max(0, mRouteCount);
        }

        @Override
        public int getLodgingCount() {
            return Math.max(0, mLodgingCount);
        }
    }

    interface PlanningActivity extends Item, WithDetailedView {
        /**
         * Static instances, as interface fields are, holding the patterns for day strings and
         * hour:minute times.
         */
        DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

        /**
         * The start day and time are the planning's schedule, kept apart from getStartTime, which
         * reports the wrapped item's own start.
         */
        interface Overview extends PlanningActivity, Item.Overview {
            String getPlanningStartDay();
            String getPlanningStartTime();
            String getPlanningStartDateTime();
            Item.Overview getDelegate();
        }
    }

    /** Wraps an item scheduled in a planning at a given day and time. */
    class PlanningActivityOverview implements PlanningActivity.Overview {
        /**
         * uuid is the owning planning's uuid, not the wrapped item's id.
         */
        final String uuid;
        protected final Item.Overview mItem;
        protected final String mStartDay;
        protected final String mStartTime;

        /**
         * startTime must be non-null. The 24:00:00 produced by the midnight rewrite is stored as
         * an empty time, so getPlanningStartDateTime then returns the day followed by a space.
         */
        public PlanningActivityOverview(String uuid, Item.Overview item, String startDay, String startTime) {
            this.uuid = uuid;
            mItem = item;
            mStartDay = startDay;
            mStartTime = startTime.equals("24:00:00") ? "" : startTime;
        }

        /**
         * Rebuilds the wrapped item from REDIRECT through Bundleable.Extractor. The stored time is
         * already normalised, so an empty time stays empty.
         */
        public static PlanningActivityOverview fromBundle(Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            String startDay = bundle.getString("ACTIVITY_START_DAY", null);
            String startTime = bundle.getString("ACTIVITY_START_TIME", null);

            Bundle redirect = bundle.getBundle("REDIRECT");
            Item.Overview item = Bundleable.Extractor.fromBundle(redirect);

            return new PlanningActivityOverview(uuid, item, startDay, startTime);
        }

        @Override
        public String getName() {
            return mItem.getName();
        }

        @Override
        public String getType() {
            return "planning_activity";
        }

        /**
         * Identity comes from the wrapped item, while getParentId points at the owning planning.
         * PlanningDetailed relies on this full id to build its coordinate keys.
         */
        @Override
        public String getFullId() {
            return mItem.getFullId();
        }

        @Override
        public String getSource() {
            return mItem.getSource();
        }

        /**
         * Gives source:/mon_compte/plannings/uuid, the full id of the planning that holds this
         * entry.
         */
        @Override
        public String getParentId() {
            return App.get().getSource() + ":/mon_compte/plannings/" + uuid;
        }

        @Override
        public Item.Overview getDelegate() {
            return mItem;
        }

        @Override
        public String getPlanningStartDay() {
            return mStartDay;
        }

        @Override
        public String getPlanningStartTime() {
            return mStartTime;
        }

        @Override
        public String getPlanningStartDateTime() {
            return mStartDay + " " + mStartTime;
        }

        /**
         * REDIRECT holds the wrapped item's own bundle, so its class and fields are saved apart
         * from the scheduling fields.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningActivityOverview.class.getName());

            bundle.putBundle("REDIRECT", mItem.toBundle());
            bundle.putString("ACTIVITY_START_DAY", mStartDay);
            bundle.putString("ACTIVITY_START_TIME", mStartTime);
            bundle.putString("PLANNING_UUID", uuid);

            return bundle;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        /**
         * This and the remaining getters forward to the wrapped item.
         */
        @Override
        public String getImageUrl() {
            return mItem.getImageUrl();
        }

        @Override
        public boolean isAvailableOffline() {
            return mItem.isAvailableOffline();
        }

        @Override
        public int getRatingCount() {
            return mItem.getRatingCount();
        }

        @Override
        public int getRating() {
            return mItem.getRating();
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return mItem.getLabelRatings();
        }

        @Override
        public boolean hasDeals() {
            return mItem.hasDeals();
        }

        @Override
        public String getLocationName() {
            return mItem.getLocationName();
        }

        @Override
        public float getLatitude() {
            return mItem.getLatitude();
        }

        @Override
        public float getLongitude() {
            return mItem.getLongitude();
        }

        @Override
        public long getStartTime() {
            return mItem.getStartTime();
        }

        @Override
        public long getEndTime() {
            return mItem.getEndTime();
        }

        @Override
        public int getStickerImageResourceId() {
            return mItem.getStickerImageResourceId();
        }
    }

    /**
     * Entry for a sheet id the listing did not return. It differs from its parent only in its
     * class tag and in wrapping a MissingOverview.
     */
    class MissingPlanningActivityOverview extends PlanningActivityOverview
            implements PlanningActivity.Overview, Item.Overview {
        public MissingPlanningActivityOverview(String uuid, MissingOverview missing, String startDay, String startTime) {
            super(uuid, missing, startDay, startTime);
        }

        /**
         * Casts the REDIRECT item to MissingOverview, so that bundle must hold one.
         */
        public static MissingPlanningActivityOverview fromBundle(Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            String startDay = bundle.getString("ACTIVITY_START_DAY", null);
            String startTime = bundle.getString("ACTIVITY_START_TIME", null);

            Bundle redirect = bundle.getBundle("REDIRECT");
            MissingOverview item = Bundleable.Extractor.fromBundle(redirect);

            return new MissingPlanningActivityOverview(uuid, item, startDay, startTime);
        }

        /**
         * Overridden only to write this class's name as CLASSNAME; the other keys match the
         * parent's layout.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", MissingPlanningActivityOverview.class.getName());

            bundle.putBundle("REDIRECT", mItem.toBundle());
            bundle.putString("ACTIVITY_START_DAY", mStartDay);
            bundle.putString("ACTIVITY_START_TIME", mStartTime);
            bundle.putString("PLANNING_UUID", uuid);

            return bundle;
        }
    }

    /**
     * Item for a sheet id that could not be resolved. It is named by the missing string resource
     * and has no image, location or times. Its full id uses :/allsheets/ without detail/, so
     * PlanningDetailed finds no sheet id in it, and its NaN coordinates already keep it off the
     * map.
     */
    class MissingOverview implements Item.Overview, Item.Missing {
        final String uuid;
        private final String mId;

        public MissingOverview(String uuid, String id) {
            this.uuid = uuid;
            mId = id;
        }

        public static MissingOverview fromBundle(Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            String id = bundle.getString("ID", null);

            return new MissingOverview(uuid, id);
        }

        @Override
        public String getName() {
            return App.get().getString(R.string.missing);
        }

        @Override
        public String getType() {
            return "item";
        }

        @Override
        public String getFullId() {
            return getSource() + ":/allsheets/" + mId;
        }

        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return getSource() + ":/mon_compte/plannings/" + uuid;
        }

        /**
         * Saves only the planning uuid and the sheet id; the name and other values are fixed in
         * the getters.
         */
        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", MissingOverview.class.getName());

            bundle.putString("PLANNING_UUID", uuid);
            bundle.putString("ID", mId);

            return bundle;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return -1;
        }

        @Override
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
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
        public int getStickerImageResourceId() {
            return 0;
        }
    }

    /**
     * One opened planning: a single page over the activities array, plus a coordinate map for the
     * map view. MANAGER.request and fromBundle build it.
     */
    class PlanningDetailed implements Planning.Detailed {
        /**
         * getContent wraps the current mOverviews on each call, so after addPage swaps in a larger
         * array the page shows the new one.
         */
        private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {
            @Override
            public int getCount() {
                return mOverviews.length;
            }

            @Override
            public List<? extends Item.Overview> getContent() {
                return Arrays.asList(mOverviews);
            }
        };

        private final List<Listing.Detailed.Page> mPages = new ArrayList<>();
        final String uuid;
        private final String mName;
        private final boolean mList;
        private PlanningActivityOverview[] mOverviews;
        /**
         * Keys have the form id|day|time and values are the item's coordinates, in activity order.
         */
        private final Map<String, Locations.Coordinates> mCoordinates;

        private PlanningDetailed(
                String uuid, String name, boolean list, PlanningActivityOverview[] overviews) {
            this.uuid = uuid;
            mName = name;
            mList = list;
            mOverviews = overviews;
            mPages.add(mPage);

            // Only entries with real coordinates and a full id ending in detail/ plus digits get a
            // key. For example, full id src:/allsheets/detail/123 with day yyyy-MM-dd and time
            // 09:30:00 gives the key 123|yyyy-MM-dd|09:30:00, so the same sheet scheduled twice
            // gets two entries. Missing entries fall out because their coordinates are NaN.
            mCoordinates = new LinkedHashMap<>(mPage.getCount());
            Pattern p = Pattern.compile("detail/([0-9]+)$");
            for (Item.Overview overview1 : overviews) {
                if (overview1 instanceof PlanningActivity.Overview) {
                    PlanningActivity.Overview overview = (PlanningActivity.Overview)overview1;
                    float latitude = overview1.getLatitude();
                    float longitude = overview1.getLongitude();
                    if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                        Matcher m = p.matcher(overview1.getFullId());
                        if (m.find()) {
                            String id = m.group(1);
                            String key = id + "|" + overview.getPlanningStartDay()
                                    + "|" + overview.getPlanningStartTime();
                            mCoordinates.put(key, new Locations.Coordinates(latitude, longitude));
                        }
                    }
                }
            }
        }

        /**
         * Reads the layout written by toBundle. Coordinates are not saved in the bundle; the
         * constructor computes them again.
         */
        public static PlanningDetailed fromBundle(Bundle bundle) {
            String uuid = bundle.getString("UUID");
            String name = bundle.getString("NAME");
            boolean list = bundle.getBoolean("LIST");

            int count = bundle.getInt("SIZE");
            PlanningActivityOverview[] all = new PlanningActivityOverview[count];
            for (int i = 0; i < count; i++) {
                PlanningActivityOverview item = Bundleable.Extractor.fromBundle(bundle.getBundle("ITEM_" + i));
                all[i] = item;
            }

            return new PlanningDetailed(uuid, name, list, all);
        }

        @Override
        public boolean displayList() {
            return mList;
        }

        @Override
        public boolean displayGrid() {
            return !mList;
        }

        @Override
        public int getCount() {
            return mOverviews.length;
        }

        @Override
        public List<Listing.Detailed.Page> getPages() {
            return mPages;
        }

        /**
         * Grows the array by the page's content. Every element must be a PlanningActivityOverview
         * for the copy into this typed array to succeed. mCoordinates is left as it was; only the
         * constructor and replacePages set it.
         */
        @Override
        public void addPage(Listing.Detailed.Page page) {
            List<? extends Item.Overview> overviews = page.getContent();
            PlanningActivityOverview[] previous = mOverviews;
            mOverviews = new PlanningActivityOverview[previous.length + overviews.size()];
            System.arraycopy(previous, 0, mOverviews, 0, previous.length);
            Object[] addition = overviews.toArray();
            System.arraycopy(addition, 0, mOverviews, previous.length, overviews.size());
        }

        /**
         * Whatever i is, the content is replaced wholesale with only the PlanningActivityOverview
         * entries. The coordinates are copied from item rather than worked out again.
         */
        @Override
        public void replacePages(int i, Listing.Detailed item) {
            List<PlanningActivityOverview> overviews = new ArrayList<>(item.getCount());
            for (Listing.Detailed.Page page : item.getPages()) {
                for (Item.Overview overview : page.getContent()) {
                    if (overview instanceof PlanningActivityOverview) {
                        overviews.add((PlanningActivityOverview)overview);
                    }
                }
            }

            mOverviews = overviews.toArray(new PlanningActivityOverview[overviews.size()]);

            mCoordinates.clear();
            mCoordinates.putAll(item.getAllCoordinates());
        }

        @Override
        public List<Listing.Detailed.Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public void revertFacets() {
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return "planning";
        }

        @Override
        public String getFullId() {
            return getParentId() + "/" + uuid;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return getSource() + ":/mon_compte/plannings";
        }

        @Override
        public boolean hasMore() {
            return false;
        }

        @Override
        public boolean isSinglePage() {
            return true;
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return mCoordinates;
        }

        @Override
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new UpdateEvent(user));
            }
        }

        @Override
        public Route.PointOfInterestItem[] getPois() {
            return null;
        }

        @Override
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningDetailed.class.getName());

            bundle.putString("UUID", uuid);
            bundle.putString("NAME", mName);
            bundle.putBoolean("LIST", mList);

            int count = mOverviews.length;
            bundle.putInt("SIZE", count);
            for (int i = 0; i < count; i++) {
                Item.Overview item = mOverviews[i];
                bundle.putBundle("ITEM_" + i, item.toBundle());
            }

            return bundle;
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public Listing.Detailed.Display getDefaultDisplay() {
            return null;
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        /**
         * Unlike the planning list, a single planning offers the map view, fed by
         * getAllCoordinates.
         */
        @Override
        public boolean displayMap() {
            return true;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
        }
    }

    /**
     * Reasons a refresh ended without rewriting the store. OFFLINE means sync or the listing stage
     * found no connectivity, FAILED_IDS means the planning list request failed, and FAILED_LISTING
     * means the sheet listing failed.
     */
    enum NoUpdateEvent implements Events.Event {
        OFFLINE,
        FAILED_IDS,
        FAILED_LISTING
    }

    /**
     * Posted at the start of a refresh that requestAll did not start.
     */
    enum SyncingEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Request to refresh the plannings of this user, handled by MANAGER.onEvent(UpdateEvent).
     */
    class UpdateEvent implements Events.Event {
        public final Account.User user;

        public UpdateEvent(Account.User user) {
            this.user = user;
        }
    }
}
