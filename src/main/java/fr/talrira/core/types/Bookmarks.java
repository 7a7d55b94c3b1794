/*
 * Keeps the user's bookmarks in two SharedPreferences stores, reconciles them with the server, and
 * exposes them as a single-page listing. Local adds and removes are appended to a per-id action
 * log, and each item's overview is kept as a URL-safe Base64 string of a marshalled Parcel. The
 * Data.MANAGER singleton makes store changes from event handlers under one lock. A sync collects
 * the logged actions and commits them through the account connection. The commit result trims the
 * logs, the server's bookmark ids are fetched, the matching listing is requested, and the stores
 * are rebuilt from that listing plus any still-uncommitted actions.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.SpecialRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic bookmarking interface.
 */
public interface Bookmarks extends Listing, Account.Feature {

    /* Overviews/Detailed */

    public interface Overview extends Bookmarks, Item.Overview {

    }

    public interface Detailed extends Bookmarks, Listing.Detailed {

    }

    /* Events */

    public enum NoUpdateEvent implements Events.Event {

        /**
         * Posted by sync and update when there is no connectivity, so no server round trip is
         * attempted.
         */
        OFFLINE,
        /**
         * Posted when the request for the server's bookmark id list fails.
         */
        FAILED_IDS,
        /**
         * Posted when the listing request for the fetched ids fails.
         */
        FAILED_LISTING,
    }

    public enum SyncingEvent implements Events.Event {

        /**
         * Posted at the start of sync, but only when sync runs with request id 0, meaning it was
         * not started on behalf of a listing request.
         */
        INSTANCE
    }

    /**
     * Asks Data.MANAGER to sync for this user. It can arrive on either bus, because the manager
     * registers on both MAIN and DATA.
     */
    public static class UpdateEvent implements Events.Event {

        public final Account.User user;

        public UpdateEvent(Account.User user) {
            this.user = user;
        }
    }

    /**
     * Handled by appending a removal entry to the local action log for the id taken from fullId,
     * after "/detail/".
     */
    public static class RemoveBookmarkEvent implements Events.Event {

        public final Account.User user;
        public final String fullId;

        public RemoveBookmarkEvent(Account.User user, String fullId) {
            this.user = user;
            this.fullId = fullId;
        }
    }

    /**
     * Carries the whole overview so it can be stored locally and shown in the listing before the
     * server confirms the add.
     */
    public static class AddBookmarkEvent implements Events.Event {

        public final Account.User user;
        public final fr.talrira.core.types.Item.Overview item;

        public AddBookmarkEvent(Account.User user, fr.talrira.core.types.Item.Overview item) {
            this.user = user;
            this.item = item;
        }
    }

    public enum BookmarksEvent implements Events.Event {

        /**
         * Posted after any change to the local stores (add, remove, clear, rebuild from the
         * server) so views can refresh.
         */
        CHANGED
    }

    /* Listing of bookmarked items */

    public static class BookmarksDetailed implements Bookmarks.Detailed {

        /**
         * A live view over mOverviews rather than a copy, so addPage and replacePages change what
         * this single page returns without rebuilding mPages.
         */
        private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {

            @Override
            public List<? extends Item.Overview> getContent() {
                return BookmarksDetailed.this.mOverviews;
            }

            @Override
            public int getCount() {
                return BookmarksDetailed.this.mOverviews.size();
            }
        };
        /**
         * Holds only mPage, added in the constructor, which is why getPages always returns one
         * page.
         */
        private final List<Listing.Detailed.Page> mPages = new ArrayList<Listing.Detailed.Page>();
        private final String mSource;
        private final String mFullId;
        private final String mName;
        private final boolean mList;
        /**
         * Stored as the list the constructor was given, so addPage and replacePages modify that
         * same list.
         */
        private final List<Item.Overview> mOverviews;
        /**
         * Maps the numeric item id (not the full id) to its coordinates. It is filled in the
         * constructor and replaced wholesale by replacePages.
         */
        private final Map<String, Locations.Coordinates> mCoordinates;

        private BookmarksDetailed(String source, String fullId, String name, boolean list, List<Item.Overview> overviews) {
            mSource = source;
            mFullId = fullId;
            mName = name;
            mList = list;
            mOverviews = overviews;
            mPages.add(mPage);
            // Sized for the item count because at most one coordinate entry is made per overview.
            mCoordinates = new HashMap<String, Locations.Coordinates>(mPage.getCount());

            // Coordinates are keyed by the numeric id at the end of the item's full id
            Pattern pattern = Pattern.compile("detail/([0-9]+)$");
            // Null overviews are skipped, and so are items with a NaN latitude or longitude. Only
            // full ids ending in "detail/" followed by digits give a key; for example
            // "sheet/detail/42" stores its coordinates under "42".
            for (Item.Overview overview : overviews) {
                if (overview == null)
                    continue;

                float latitude = overview.getLatitude();
                float longitude = overview.getLongitude();
                if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                    Matcher matcher = pattern.matcher(overview.getFullId());
                    if (matcher.find())
                        mCoordinates.put(matcher.group(1), new Locations.Coordinates(latitude, longitude));
                }
            }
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
        public List<Listing.Detailed.Page> getPages() {
            return mPages;
        }

        @Override
        public void addPage(Listing.Detailed.Page page) {
            // Appends the page's items to the shared list; because mPage reads that list, the
            // single page grows as well.
            mOverviews.addAll(page.getContent());
        }

        @Override
        public void replacePages(int index, Listing.Detailed detailed) {
            // The index argument is ignored: the whole content and the coordinate map are replaced
            // by those of the other listing, flattening all of its pages into the one page here.
            mOverviews.clear();
            mCoordinates.clear();
            mCoordinates.putAll(detailed.getAllCoordinates());
            for (Listing.Detailed.Page page : detailed.getPages()) {
                mOverviews.addAll(page.getContent());
            }
        }

        @Override
        public List<Listing.Detailed.Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getFullId() {
            return mFullId;
        }

        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return mCoordinates;
        }

        @Override
        public void update() {
            // Nothing is posted when no user is logged in. Otherwise the UpdateEvent on MAIN
            // reaches Data.MANAGER, which runs a sync for that user.
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null)
                Events.MAIN.post(new UpdateEvent(user));
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            // Records the concrete class name next to the fields; the remaining keys are read back
            // by fromBundle.
            b.putString("CLASSNAME", BookmarksDetailed.class.getName());
            b.putString("SOURCE", mSource);
            b.putString("FULLID", mFullId);
            b.putString("NAME", mName);
            b.putBoolean("LIST", mList);

            int size = mOverviews.size();
            b.putInt("SIZE", size);
            // Each overview is nested under an indexed key, ITEM_0 to ITEM_(SIZE-1), so fromBundle
            // can restore the same order.
            for (int i = 0; i < size; ++i) {
                Item.Overview overview = mOverviews.get(i);
                b.putBundle("ITEM_" + i, overview.toBundle());
            }

            return b;
        }

        public static BookmarksDetailed fromBundle(Bundle b) {
            String source = b.getString("SOURCE");
            String fullId = b.getString("FULLID");
            String name = b.getString("NAME");
            boolean list = b.getBoolean("LIST");
            int size = b.getInt("SIZE");

            // Rebuilds overviews through Bundleable.Extractor in the stored order into a fresh
            // list. The constructor then recomputes coordinates, since they are not written to the
            // bundle.
            List<Item.Overview> overviews = new ArrayList<Item.Overview>(size);
            for (int i = 0; i < size; ++i) {
                overviews.add((Item.Overview) Bundleable.Extractor.fromBundle(b.getBundle("ITEM_" + i)));
            }

            return new BookmarksDetailed(source, fullId, name, list, overviews);
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public boolean displayMap() {
            return true;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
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
        public Listing.Detailed.Display getDefaultDisplay() {
            return null;
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public Route.PointOfInterestItem[] getPois() {
            return null;
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public String getType() {
            return "bookmarks";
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
        public void revertFacets() {

        }
    }

    public enum Data {

        /**
         * The single instance. It registers on both event buses when constructed and serializes
         * every read-modify-write of the two preference stores through mLock.
         */
        MANAGER;

        private enum ClearEvent implements Events.Event {

            INSTANCE
        }

        enum ActionType {

            /**
             * key is the action name sent to the server in Account.Action; abbrev is the single
             * character that starts each entry in the local action log, such as "a:1700" or
             * "r:1800".
             */
            ADD("add", 'a'),
            REMOVE("delete", 'r');

            final String key;
            final char abbrev;

            ActionType(String key, char abbrev) {
                this.key = key;
                this.abbrev = abbrev;
            }

            /**
             * Maps a log entry's first character back to its type. Any other character throws
             * IllegalArgumentException, which callers that parse the log do not catch, except the
             * listing build, where it becomes a failure event.
             */
            static ActionType fromAbbrev(char abbrev) {
                for (ActionType type : values())
                    if (type.abbrev == abbrev)
                        return type;
                throw new IllegalArgumentException();
            }
        }

        /**
         * One logged action turned into a server action for a "sheet" object. Its mString has
         * exactly the log-entry form, so uncommitted actions can be written back into the log
         * verbatim.
         */
        static class BookmarkAction extends Account.Action {

            private final String mString;
            private final int mHash;

            private BookmarkAction(String id, long timestamp, ActionType type) {
                super("bookmark", type.key, "sheet", id, timestamp);
                // For example, an ADD at 1000 on id "42" gives mString "a:1000", and the hash is
                // that of "42->a:1000".
                mString = type.abbrev + ":" + timestamp;
                mHash = (id + "->" + mString).hashCode();
            }

            /**
             * Two actions are equal when they have the same id, type and timestamp. This matches
             * hashCode, which is derived from those same three values.
             */
            @Override
            public boolean equals(Object o) {
                if (!(o instanceof BookmarkAction))
                    return false;

                BookmarkAction a = (BookmarkAction) o;
                return a.mString.equals(mString) && a.objectId.equals(objectId);
            }

            @Override
            public int hashCode() {
                return mHash;
            }
        }

        /**
         * Carries the server's bookmark ids from update to the listing request, along with the
         * actions that were still uncommitted.
         */
        private static class IdsReceivedEvent implements Events.Event {

            public final String[] ids;
            public final List<BookmarkAction> pendingActions;

            private IdsReceivedEvent(String[] ids, List<BookmarkAction> pendingActions) {
                this.ids = ids;
                this.pendingActions = pendingActions;
            }
        }

        /**
         * Carries the fetched listing and the still-uncommitted actions into the handler that
         * rebuilds both local stores.
         */
        private static class BookmarkEvent implements Events.Event {

            public final Listing.Detailed item;
            public final List<BookmarkAction> pendingActions;

            private BookmarkEvent(Listing.Detailed item, List<BookmarkAction> pendingActions) {
                this.item = item;
                this.pendingActions = pendingActions;
            }
        }

        /**
         * Queues a listing build on the DATA bus so it runs in the handler rather than in the
         * caller of request.
         */
        private static class RequestEvent implements Events.Event {

            public final String source;
            public final String fullId;
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestEvent(String source, String fullId, String name, boolean update, int requestId, Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
                this.source = source;
                this.fullId = fullId;
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                this.eventCreator = eventCreator;
            }
        }

        /**
         * Source identifier used both for the listing request and to look up the destination id
         * that filters server events.
         */
        private final String SOURCE = App.get().getSource();

        private final String SERVER = App.API.getServer();
        /**
         * Endpoint returning the user's bookmark add events, from which update extracts the ids of
         * bookmarked objects.
         */
        private final String EVENTS_URL = SERVER + "/myaccount/events/bookmark/actions/add";

        /**
         * Maps item id to its action log: missing means not bookmarked locally, "" means
         * bookmarked and in sync, and otherwise a comma-separated list of "a:" or "r:" entries
         * with millisecond timestamps.
         */
        private SharedPreferences mPrefs = App.get().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        /**
         * Maps item id to its overview Bundle, marshalled through a Parcel and URL-safe Base64
         * encoded, so a listing can be built without a network request.
         */
        private SharedPreferences mOverviewPrefs = App.get().getSharedPreferences("bookmarks_overviews", Context.MODE_PRIVATE);
        /**
         * Guards every read-modify-write of the two preference stores across the handlers below
         * and sync.
         */
        private Lock mLock = new ReentrantLock();

        /**
         * Registers on both buses so that events posted on either one, such as UpdateEvent from
         * BookmarksDetailed.update on MAIN, reach these handlers.
         */
        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        public boolean isBookmarked(String fullId) {
            // The key is everything after "/detail/", which is 8 characters long; for example
            // "sheet/detail/42" gives "42".
            String id = fullId.substring(fullId.indexOf("/detail/") + 8);
            String str = mPrefs.getString(id, null);

            // An empty log means a synced bookmark. Otherwise the last entry decides:
            // "a:100,r:200" ends with a removal and returns false.
            if (str == null) {
                return false;
            } else if (str.isEmpty()) {
                return true;
            } else {
                String[] items = str.split(",");
                return ActionType.fromAbbrev(items[items.length - 1].charAt(0)) == ActionType.ADD;
            }
        }

        public int request(String source, String fullId, String name, boolean update, Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
            // The id comes from the shared ALLSHEETS counter and is returned at once, while the
            // listing is built later in onEventAsync(RequestEvent) and delivered through
            // eventCreator.
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(source, fullId, name, update, requestId, eventCreator));

            return requestId;
        }

        private BookmarkAction[] getPendingActions() {
            throw new RuntimeException();
        }

        @SuppressWarnings("unused")
        public void onEvent(Account.GetUserInfoEvent event) {
            // Fetched user information triggers a sync for that user through the UpdateEvent
            // handler.
            Events.DATA.post(new UpdateEvent(event.user));
        }

        @SuppressWarnings("unused")
        public void onEvent(Account.NeedLoginEvent event) {
            // Needing a login and being disconnected both wipe the local bookmark stores.
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        @SuppressWarnings("unused")
        public void onEvent(Account.DisconnectionEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        @SuppressWarnings("unused")
        public void onEventAsync(ClearEvent event) {
            clear();
        }

        @SuppressWarnings("unused")
        public void onEvent(UpdateEvent event) {
            // Syncs with request id 0, so SyncingEvent is posted first.
            sync(event.user, 0);
        }

        @SuppressWarnings("unused")
        public void onEventAsync(AddBookmarkEvent event) {
            mLock.lock();
            try {
                Item.Overview item = event.item;
                String fullId = item.getFullId();
                String id = fullId.substring(fullId.indexOf("/detail/") + 8);
                // Missing ids default to "", so the first action starts a new log and later ones
                // are appended after a comma.
                String oldStr = mPrefs.getString(id, "");

                String newStr;
                if (oldStr.isEmpty())
                    newStr = "a:" + System.currentTimeMillis();
                else
                    newStr = oldStr + ",a:" + System.currentTimeMillis();

                // The overview is written only when none is stored yet. Either way it is committed
                // before the log entry, so a logged add always has an overview available for the
                // listing build.
                if (mOverviewPrefs.getString(id, null) == null) {
                    Bundle bundle = item.toBundle();
                    Parcel p = Parcel.obtain();
                    p.writeBundle(bundle);
                    String item_str = B64.URL_SAFE.encode(p.marshall());
                    p.recycle();

                    mOverviewPrefs.edit().putString(id, item_str).commit();
                }

                // commit() writes synchronously, so the entry is on disk before CHANGED is posted
                // and sync reads it back.
                mPrefs.edit().putString(id, newStr).commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(BookmarksEvent.CHANGED);
            // Every local change is followed by a sync that commits it to the server.
            sync(event.user, 0);
        }

        @SuppressWarnings("unused")
        public void onEventAsync(RemoveBookmarkEvent event) {
            // The overview is left in place on removal. It is dropped once the removal is
            // committed (commit-result handler) or the store is rebuilt from the server.
            int index;

            mLock.lock();
            try {
                index = event.fullId.indexOf("/detail/");
                String id = event.fullId.substring(index + 8);
                String oldStr = mPrefs.getString(id, "");

                String newStr;
                if (oldStr.isEmpty())
                    newStr = "r:" + System.currentTimeMillis();
                else
                    newStr = oldStr + ",r:" + System.currentTimeMillis();

                mPrefs.edit().putString(id, newStr).commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(BookmarksEvent.CHANGED);
            sync(event.user, 0);
        }

        @SuppressWarnings("unused")
        public void onEventAsync(RequestEvent event) {
            Account.User user = Account.Connection.MANAGER.getUser();
            // The sync only runs when the caller asked for an update and a user is logged in. It
            // is passed the request's id, so SyncingEvent is posted only if that id is 0. The
            // listing below is built from local data as it stands, not from the sync's result.
            if (user != null && event.update)
                sync(user, event.requestId);

            mLock.lock();
            try {
                List<fr.talrira.core.types.Item.Overview> overviews = new ArrayList<fr.talrira.core.types.Item.Overview>();

                Map<String, ?> all = mPrefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            String str = (String) value;
                            // An empty log counts as bookmarked. A non-empty log is skipped when
                            // its last entry is a removal.
                            if (str.length() > 0) {
                                String[] items = str.split(",");
                                if (ActionType.fromAbbrev(items[items.length - 1].charAt(0)) == ActionType.REMOVE)
                                    continue;
                            }

                            String id = entry.getKey();
                            // Ids with no stored overview are left out of the listing.
                            String item_str = mOverviewPrefs.getString(id, null);

                            if (item_str != null) {
                                try {
                                    byte[] data = B64.URL_SAFE.decodeToBytes(item_str);

                                    // Reverses the encoding in the add handler: Base64 to bytes,
                                    // unmarshall into a Parcel, rewind to position 0, then read
                                    // the Bundle.
                                    Parcel p = Parcel.obtain();
                                    p.unmarshall(data, 0, data.length);
                                    p.setDataPosition(0);
                                    Bundle b = p.readBundle();
                                    p.recycle();

                                    if (b != null)
                                        overviews.add((Item.Overview) Bundleable.Extractor.fromBundle(b));
                                } catch (Exception e) {
                                    // A value that cannot be decoded is logged and skipped, so one
                                    // bad entry does not fail the whole listing.
                                    Log.e("Talrira", "Failed to read stored value.", e);
                                }
                            }
                        }
                    }
                }

                // The list layout is used only when the device selector is "android"; otherwise
                // the listing reports a grid.
                boolean displayList = App.get().getDeviceSelector().equals("android");
                Listing.Detailed item = new BookmarksDetailed(event.source, event.fullId, event.name, displayList, overviews);

                Events.Event rev = event.eventCreator.success(event.requestId, item);
                Events.DATA.post(rev);
            } catch (Exception e) {
                // Any exception here, including an unknown action character in a log, is reported
                // to the requester as a failure event for the same request id.
                Events.Event rev = event.eventCreator.failure(event.requestId);
                Events.DATA.post(rev);
            } finally {
                mLock.unlock();
            }
        }

        @SuppressWarnings("unused")
        public void onEventAsync(final IdsReceivedEvent event) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Success wraps the listing together with the still-uncommitted actions so the
                // rebuild can keep them. Failure becomes FAILED_LISTING.
                Requests.ItemEventCreator<Listing.Detailed> eventCreator = new Requests.ItemEventCreator<Listing.Detailed>() {

                    @Override
                    public BookmarkEvent success(int requestId, Listing.Detailed item) {
                        return new BookmarkEvent(item, event.pendingActions);
                    }

                    @Override
                    public NoUpdateEvent failure(int requestId) {
                        return NoUpdateEvent.FAILED_LISTING;
                    }
                };
                Online.DATA.requestListing(SOURCE, "Bookmarks", event.ids, eventCreator);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        @SuppressWarnings("unused")
        public void onEventAsync(BookmarkEvent event) {
            mLock.lock();
            try {
                // The action logs are rebuilt from scratch. Overviews are cleared as well only
                // when nothing is pending, because pending adds may refer to items the server does
                // not list yet.
                mPrefs.edit().clear().commit();
                boolean noPending = event.pendingActions.isEmpty();

                if (noPending)
                    mOverviewPrefs.edit().clear().commit();

                // Collects server ids plus pending ids. Overviews outside this set are dropped
                // later. It is only needed when actions are pending.
                Set<String> ids = noPending ? null : new HashSet<String>();
                Listing.Detailed item = event.item;
                SharedPreferences.Editor edit = mPrefs.edit();
                SharedPreferences.Editor overviewEditor = mOverviewPrefs.edit();

                for (Listing.Detailed.Page page : item.getPages()) {
                    for (fr.talrira.core.types.Item.Overview overview : page.getContent()) {
                        Bundle b = overview.toBundle();

                        Parcel p = Parcel.obtain();
                        p.writeBundle(b);
                        String item_str = B64.URL_SAFE.encode(p.marshall());
                        p.recycle();

                        String fullId = overview.getFullId();
                        String id = fullId.substring(fullId.indexOf("/detail/") + 8);

                        overviewEditor.putString(id, item_str);

                        // A server item with no pending action becomes "" (synced bookmark).
                        // Otherwise its log becomes just its pending entries, such as "r:600" for
                        // a removal the server has not applied yet.
                        if (noPending) {
                            edit.putString(id, "");
                        } else {
                            ids.add(id);
                            List<String> actions = new ArrayList<String>(8);
                            for (BookmarkAction ba : event.pendingActions) {
                                if (ba.objectId.equals(id))
                                    actions.add(ba.mString);
                            }

                            if (actions.size() > 0)
                                edit.putString(id, TextUtils.join(",", actions));
                            else
                                edit.putString(id, "");
                        }
                    }
                }

                // Pending actions for ids absent from the listing keep their logs. For example,
                // with server ids 1 and 2 and pending a:500 on 3 and r:600 on 2, the logs become
                // 1="", 2="r:600", 3="a:500", and overviews are kept only for 1, 2 and 3.
                if (!noPending) {
                    Map<String, String> missing = new HashMap<String, String>();
                    for (BookmarkAction ba : event.pendingActions) {
                        if (!ids.contains(ba.objectId)) {
                            String prev = missing.get(ba.objectId);
                            missing.put(ba.objectId, prev == null ? ba.mString : prev + "," + ba.mString);
                        }
                    }
                    for (Map.Entry<String, String> m : missing.entrySet())
                        edit.putString(m.getKey(), m.getValue());

                    for (BookmarkAction ba : event.pendingActions) {
                        ids.add(ba.objectId);
                    }

                    Map<String, ?> all = mOverviewPrefs.getAll();
                    if (all != null) {
                        for (String id : all.keySet()) {
                            if (!ids.contains(id))
                                overviewEditor.remove(id);
                        }
                    }
                }

                // Both editors were opened after the clear above, so their writes land on the
                // emptied store.
                edit.commit();
                overviewEditor.commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(BookmarksEvent.CHANGED);
        }

        @SuppressWarnings("unused")
        public void onEventAsync(Account.Connection.CommitResultEvent<BookmarkAction> event) {
            // Actions the server did not accept. Their log entries are kept so the next sync
            // retries them.
            List<BookmarkAction> uncommitedActions = event.uncommitedActions;
            mLock.lock();
            try {
                Map<String, ?> all = mPrefs.getAll();
                if (all != null) {
                    SharedPreferences.Editor edit = mPrefs.edit();
                    SharedPreferences.Editor overviewEditor = mOverviewPrefs.edit();

                    // With nothing uncommitted, every non-empty log collapses by its last entry:
                    // an add becomes "" and a removal deletes both the log and the overview.
                    boolean noPending = uncommitedActions.isEmpty();

                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            String str = (String) value;
                            // Logs that are already "" are synced bookmarks and are left
                            // untouched.
                            if (str.length() > 0) {
                                String id = entry.getKey();
                                if (noPending) {
                                    String[] items = str.split(",");
                                    ActionType type = ActionType.fromAbbrev(items[items.length - 1].charAt(0));
                                    switch (type) {
                                        case ADD:
                                            edit.putString(id, "");
                                            break;
                                        case REMOVE:
                                            edit.remove(id);
                                            overviewEditor.remove(id);
                                            break;
                                    }
                                } else {
                                    List<String> actions = new ArrayList<String>(8);
                                    for (BookmarkAction ba : uncommitedActions) {
                                        if (ba.objectId.equals(id))
                                            actions.add(ba.mString);
                                    }

                                    // An id that still has uncommitted actions keeps only those
                                    // entries; ids whose actions all went through are collapsed by
                                    // their last entry as above.
                                    if (actions.size() > 0) {
                                        edit.putString(id, TextUtils.join(",", actions));
                                    } else {
                                        String[] items = str.split(",");
                                        ActionType type = ActionType.fromAbbrev(items[items.length - 1].charAt(0));
                                        switch (type) {
                                            case ADD:
                                                edit.putString(id, "");
                                                break;
                                            case REMOVE:
                                                edit.remove(id);
                                                overviewEditor.remove(id);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    edit.commit();
                    overviewEditor.commit();
                }
            } finally {
                mLock.unlock();
            }

            // After the commit, the server's id list is fetched so the local stores can be rebuilt
            // around the actions that are still uncommitted.
            update(event.user, uncommitedActions);
        }

        private void clear() {
            mLock.lock();
            try {
                // Both stores are wiped under the lock, so no handler can see a log without its
                // overview, or an overview without its log, from a half-cleared state.
                mPrefs.edit().clear().commit();
                mOverviewPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(BookmarksEvent.CHANGED);
        }

        private void sync(Account.User user, int requestId) {
            // Request id 0 marks a sync not tied to a listing request, and only such a sync
            // announces itself with SyncingEvent.
            if (requestId == 0)
                Events.DATA.post(SyncingEvent.INSTANCE);

            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                List<BookmarkAction> pendingActions = new ArrayList<BookmarkAction>();
                mLock.lock();
                try {
                    Map<String, ?> all = mPrefs.getAll();
                    if (all != null) {
                        for (Map.Entry<String, ?> entry : all.entrySet()) {
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                String str = (String) value;
                                if (str.length() > 0) {
                                    String id = entry.getKey();
                                    String[] items = str.split(",");
                                    // Each entry has the form "<char>:<millis>"; for example
                                    // "a:100,r:250" yields an ADD at 100 and a REMOVE at 250. A
                                    // malformed timestamp makes Long.parseLong throw.
                                    for (String item : items) {
                                        ActionType action = ActionType.fromAbbrev(item.charAt(0));
                                        long time = Long.parseLong(item.substring(2));
                                        pendingActions.add(new BookmarkAction(id, time, action));
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    mLock.unlock();
                }

                // Logged actions go to the server first, and the commit result continues the flow.
                // With nothing to commit, sync goes straight to fetching the server's ids.
                if (pendingActions.size() > 0)
                    Account.Connection.MANAGER.commit(user, pendingActions);
                else
                    update(user, pendingActions);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        private void update(final Account.User user, final List<BookmarkAction> pendingActions) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Events are only kept when they belong to this app's destination and this user,
                // so other destinations or users in the response are ignored.
                final String destinationId = App.API.DESTINATION_ID.get(SOURCE);

                JSONParser<String[]> parser = new JSONParser<String[]>() {

                    @Override
                    public String[] parse(JSONObject jsonObject, int requestId) {
                        JSONArray jsonArray = jsonObject.optJSONArray("array");
                        // A response without an "array" field yields no ids instead of an error.
                        int count = jsonArray == null ? 0 : jsonArray.length();

                        List<String> ids = new ArrayList<String>(count);

                        for (int i = 0; i < count; ++i) {
                            JSONObject item = jsonArray.optJSONObject(i);
                            if (item != null) {
                                String destination = item.optString("destination_id", null);
                                String userId = item.optString("user_id", null);
                                String id = item.optString("object_id", null);

                                // Entries with an empty or missing object_id are skipped.
                                if (destinationId.equals(destination) && user.id.equals(userId) && id != null && id.length() > 0)
                                    ids.add(id);
                            }
                        }

                        String[] array = new String[ids.size()];
                        ids.toArray(array);

                        return array;
                    }
                };

                Requests.EventCreator<String[]> eventCreator = new Requests.EventCreator<String[]>() {

                    @Override
                    public Events.Event success(int requestId, String[] ids) {
                        return new IdsReceivedEvent(ids, pendingActions);
                    }

                    @Override
                    public NoUpdateEvent failure(int requestId) {
                        return NoUpdateEvent.FAILED_IDS;
                    }
                };

                // The id list is always fetched uncached with the user's auth, so each sync sees
                // the server's current bookmarks.
                NetworkRequests.NOT_CACHED.getJSON(EVENTS_URL, null, null, user.auth, parser, eventCreator, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        void start() {

        }
    }
}
