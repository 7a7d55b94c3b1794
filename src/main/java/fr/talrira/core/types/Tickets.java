/*
 * Keeps the signed-in user's event tickets in step with the server, stores them on the device and
 * downloads each ticket's PDF. An update request fetches the ticket list as JSON, optionally fills
 * in names from a second listing request, then rewrites the private "tickets" preferences and
 * starts one download per ticket whose file is missing. Each stage runs in its own handler and
 * hands its result to the next by posting an event on the data bus. A reentrant lock guards the
 * stored entries across reading, rewriting and clearing, while an atomic busy flag serializes the
 * download loop with each file transfer. Listing requests read only the stored entries, so they
 * work offline.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.SpecialRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups tickets.
 */
public interface Tickets extends Listing, Account.Feature {
    //==================================================================================================================
    enum Data {
        /**
         * The enum's sole constant, so its constructor runs once, on first use, and registers that
         * one manager with both buses.
         */
        MANAGER;

        //==============================================================================================================
        private final String SOURCE = App.get().getSource();
        /**
         * Base address for the two account URLs below, captured once when the manager is created.
         */
        private final String SERVER = App.API.getServer();

        /**
         * Returns the account's ticket objects as JSON with an "array" field; fetched by sync with
         * the user's auth map.
         */
        private final String TICKETS_URL = SERVER + "/myaccount/objecttypes/ticket/objects";
        /**
         * Prefix for the per-ticket download address, completed as "/<provider>/tickets/<ticket>";
         * for provider "p1" and ticket "42" it ends in "/myaccount/files/centrals/p1/tickets/42".
         */
        private final String CENTRALS_TICKET_URL = SERVER + "/myaccount/files/centrals";
        //==============================================================================================================
        private SharedPreferences mPrefs;
        /**
         * Set while the download loop is issuing requests or a file is being written; both wait in
         * 100 ms sleeps until they can flip it from false to true, so at most one of them runs at
         * a time.
         */
        private AtomicBoolean mIsBusy = new AtomicBoolean(false);
        /**
         * Count of tickets in the current download round not yet settled; set to the list size,
         * then lowered once per ticket that already has a file, whose URL fetch fails, or whose
         * transfer ends.
         */
        private AtomicInteger mDownloadCounter = new AtomicInteger(0);
        /**
         * Shared by the stored-list reader, the rewrite after a sync and clear(), so a reader
         * never sees the preferences half rewritten.
         */
        private Lock mLock = new ReentrantLock();

        //==============================================================================================================
        Data() {
            // Each stored entry maps a ticket's full id to a base64 string of a marshalled Bundle.
            mPrefs = App.get().getSharedPreferences("tickets", Context.MODE_PRIVATE);

            // Registering on both buses lets UpdateEvent reach the manager whether it is posted on
            // MAIN by update() or on DATA by the account handlers.
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        public boolean isDownloadingTickets() {
            // True from the start of a download round until every ticket in it has been counted
            // down.
            return mDownloadCounter.get() > 0;
        }

        /**
         * Fresh user info starts a sync on behalf of that user, with request id 0, so SyncingEvent
         * is also posted.
         */
        public void onEvent(Account.GetUserInfoEvent event) {
            Events.DATA.post(new UpdateEvent(event.user));
        }

        public void onEvent(Account.NeedLoginEvent event) {
            // Losing the login drops every stored ticket; the PDF files already downloaded are
            // left in place.
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEvent(Account.DisconnectionEvent event) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        //==========================================================================================================//
        private enum ClearEvent implements Events.Event {
            INSTANCE;
        }

        ////==========================================================================================================//
        public static class TicketsDetailed implements Detailed {
            private final Page mPage;

            private final boolean mList;
            private final List<Page> mPages;
            private final List<TicketOverview> mOverviews;

            private TicketsDetailed(boolean list, List<TicketOverview> overviews) {
                // The single page reads mOverviews each time, so any later add or clear on that
                // list shows through without a new page.
                mPage = new Page() {
                    @Override
                    public int getCount() {
                        return mOverviews.size();
                    }

                    @Override
                    public List<? extends Item.Overview> getContent() {
                        return mOverviews;
                    }
                };

                // True shows a list, false a grid; the async list handler passes true only when
                // the device selector is "android".
                mList = list;
                mOverviews = overviews;
                mPages = new ArrayList<>();
                mPages.add(mPage);
            }

            //==========================================================================================================
            @Override
            public boolean displayList() {
                return mList;
            }

            @Override
            public boolean displayGrid() {
                return !mList;
            }

            @Override
            public boolean displayMap() {
                return false;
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
            public void revertFacets() {
            }

            //==========================================================================================================//
            @Override
            public String getParentId() {
                return null;
            }

            @Override
            public String getFullId() {
                // Parent id that each TicketOverview.getParentId also builds, so every ticket's
                // full id starts with this value.
                return getSource() + ":/mon_compte/tickets";
            }

            @Override
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getType() {
                return "bookmarks";
            }

            @Override
            public Route.PointOfInterestItem[] getPois() {
                return null;
            }

            @Override
            public String getName() {
                return App.get().getString(R.string.account_tickets);
            }

            @Override
            public Map<String, Locations.Coordinates> getAllCoordinates() {
                return Collections.emptyMap();
            }

            @Override
            public Location getRequestLocation() {
                return null;
            }

            @Override
            public boolean isSinglePage() {
                return true;
            }

            @Override
            public boolean displaySelectionByDefault() {
                return false;
            }

            @Override
            public Display getDefaultDisplay() {
                return null;
            }

            @Override
            public boolean hasMore() {
                return false;
            }

            @Override
            public int getCount() {
                return mOverviews.size();
            }

            @Override
            public List<Page> getPages() {
                return mPages;
            }

            @Override
            public void addPage(Page page) {
                // Only TicketOverview items are kept; other overview kinds on the page are
                // skipped, and the kept ones are appended to the single existing page.
                for (Item.Overview overview : page.getContent()) {
                    if (overview instanceof TicketOverview) {
                        mOverviews.add((TicketOverview) overview);
                    }
                }
            }

            @Override
            public void replacePages(int size, Listing.Detailed data) {
                mOverviews.clear();
                for (Page page : data.getPages()) {
                    addPage(page);
                }
            }

            @Override
            public Item.Deal[] getDeals() {
                return new Item.Deal[0];
            }

            @Override
            public Item.Comment[] getComments() {
                return new Item.Comment[0];
            }

            @Override
            public String getPlaylistId() {
                return null;
            }

            @Override
            public void update() {
                // With no signed-in user nothing happens; otherwise the UpdateEvent reaches this
                // manager's handler through its MAIN registration and starts a sync.
                Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null) {
                    Events.MAIN.post(new UpdateEvent(user));
                }
            }

            @Override
            public List<Facet> getFacets() {
                return Collections.emptyList();
            }

            //==========================================================================================================//
            @Override
            public Bundle toBundle() {
                // Layout read back by fromBundle: "LIST", "SIZE", then one nested bundle per
                // overview under "ITEM_0", "ITEM_1" and so on; two tickets give SIZE 2 with ITEM_0
                // and ITEM_1.
                Bundle bundle = new Bundle();

                bundle.putString("CLASSNAME", TicketsDetailed.class.getName());
                bundle.putBoolean("LIST", mList);

                final int size = mOverviews.size();
                bundle.putInt("SIZE", size);
                for (int i = 0; i < size; ++i) {
                    final Item.Overview overview = mOverviews.get(i);
                    bundle.putBundle("ITEM_" + i, overview.toBundle());
                }

                return bundle;
            }

            public static TicketsDetailed fromBundle(Bundle bundle) {
                // A missing SIZE reads as 0, which yields an empty listing.
                final boolean list = bundle.getBoolean("LIST");

                final int size = bundle.getInt("SIZE");
                final List<TicketOverview> overviews = new ArrayList<>(size);
                for (int i = 0; i < size; ++i) {
                    final Bundle b = bundle.getBundle("ITEM_" + i);
                    overviews.add(TicketOverview.fromBundle(b));
                }

                return new TicketsDetailed(list, overviews);
            }
        }

        /**
         * One purchased ticket: the server uuid, the provider and ticket ids that locate its PDF,
         * the sheet id used to look up its display name, and the show day and time split from the
         * server's datetime.
         */
        public static class TicketOverview implements Ticket.Overview {
            /**
             * Package-visible so the rest of the manager can reach it; the last part of getFullId,
             * which also keys the stored entry.
             */
            final String uuid;

            /**
             * Not final because the listing callback in the TicketsDataEvent handler overwrites it
             * with the name fetched for the sheet.
             */
            private String mName = "";
            private final String mSheetId;
            private final String mProviderId;
            private final String mTicketId;
            private final String mDay;
            private final String mTime;

            public TicketOverview(String uuid, String centralId, String ticketId, String name, String day,
                                  String time, String sheetId) {
                this.uuid = uuid;
                this.mSheetId = sheetId;
                this.mProviderId = centralId;
                this.mTicketId = ticketId;
                this.mName = name;
                this.mDay = day;
                this.mTime = time;
            }

            //==========================================================================================================
            @Override
            public String getFullId() {
                // For uuid "u1" this gives the source followed by
                // ":/mon_compte/tickets/detail/u1"; the listing callback takes the id back out
                // after "/detail/".
                return getParentId() + "/detail/" + uuid;
            }

            @Override
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return getSource() + ":/mon_compte/tickets";
            }

            @Override
            public String getType() {
                return "ticket";
            }

            //==========================================================================================================
            @Override
            public boolean isAvailableOffline() {
                return true;
            }

            @Override
            public int getStickerImageResourceId() {
                return 0;
            }

            @Override
            public boolean hasDeals() {
                return false;
            }

            //==========================================================================================================
            @Override
            public Item.LabelRating[] getLabelRatings() {
                return new Item.LabelRating[0];
            }

            @Override
            public String getImageUrl() {
                return null;
            }

            @Override
            public boolean canDisplayAsMenu() {
                return false;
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
            public String getLocationName() {
                return null;
            }

            //==========================================================================================================
            @Override
            public String getName() {
                return mName;
            }

            //==========================================================================================================
            @Override
            public String getProviderId() {
                return mProviderId;
            }

            @Override
            public String getTicketId() {
                return mTicketId;
            }

            @Override
            public File getFile() {
                // Every ticket shares the public Downloads/"Tickets" folder, created on demand; a
                // RuntimeException is thrown when it is absent and cannot be made.
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "Tickets");
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        throw new RuntimeException("Could not access download directory.");
                    }
                }
                // The name depends only on provider and ticket ids, so provider "p1" and ticket
                // "42" give "p1-42.pdf" and two overviews with the same pair share one file.
                return new File(directory, mProviderId + "-" + mTicketId + ".pdf");
            }

            //==========================================================================================================
            @Override
            public String getEventDay() {
                return mDay;
            }

            @Override
            public String getEventTime() {
                return mTime;
            }

            //==========================================================================================================
            @Override
            public Bundle toBundle() {
                // Every field is written, including the sheet id, so a ticket read back from
                // preferences keeps all it had when stored.
                Bundle bundle = new Bundle();

                bundle.putString("CLASSNAME", TicketOverview.class.getName());
                bundle.putString("UUID", uuid);
                bundle.putString("PROVIDER_ID", mProviderId);
                bundle.putString("TICKET_ID", mTicketId);
                bundle.putString("NAME", mName);
                bundle.putString("SHEET_ID", mSheetId);
                bundle.putString("DAY", mDay);
                bundle.putString("TIME", mTime);

                return bundle;
            }

            public static TicketOverview fromBundle(Bundle bundle) {
                // Missing keys come back as null rather than failing, and null day or time pass
                // straight into the new overview.
                final String uuid = bundle.getString("UUID", null);
                final String providerId = bundle.getString("PROVIDER_ID", null);
                final String ticketId = bundle.getString("TICKET_ID", null);
                final String day = bundle.getString("DAY", null);
                final String time = bundle.getString("TIME", null);
                final String name = bundle.getString("NAME", null);
                final String sheetId = bundle.getString("SHEET_ID", null);

                return new TicketOverview(uuid, providerId, ticketId, name, day, time, sheetId);
            }
        }

        //==========================================================================================================
        private static class TicketsData {
            /**
             * Ticket list parsed from the server, carried inside TicketsDataEvent.
             */
            public final List<TicketOverview> list;

            public TicketsData(List<TicketOverview> list) {
                this.list = list;
            }
        }

        //==========================================================================================================//
        private static class RequestEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestEvent(String name, boolean update, int requestId,
                                 Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                this.eventCreator = eventCreator;
            }
        }

        public int request(String name, boolean update, Requests.ItemEventCreator<Listing.Detailed> eventCreator) {
            // The id comes from the shared request counter of SpecialRequests.ALLSHEETS and is
            // returned at once; the listing arrives later as the creator's success or failure
            // event on DATA.
            final int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(name, update, requestId, eventCreator));
            return requestId;
        }

        public void onEvent(UpdateEvent event) {
            // Request id 0 makes sync announce itself with SyncingEvent.
            sync(event.user, 0);
        }

        /**
         * Result of the ticket list fetch, still holding the auth map so later stages can call the
         * server for the same user.
         */
        private static class TicketsDataEvent implements Events.Event {
            public final Map<String, String> auth;
            public final TicketsData data;

            public TicketsDataEvent(Map<String, String> auth, TicketsData data) {
                this.auth = auth;
                this.data = data;
            }
        }

        /**
         * Final ticket list, names filled in where available, ready to replace what is stored.
         */
        private static class TicketListEvent implements Events.Event {
            public final Map<String, String> auth;
            public final List<TicketOverview> data;

            public TicketListEvent(Map<String, String> auth, List<TicketOverview> data) {
                this.auth = auth;
                this.data = data;
            }
        }

        /**
         * Starts a download round for the tickets just stored.
         */
        private static class DownloadNewTicketsEvent implements Events.Event {
            public final Map<String, String> auth;
            public final List<TicketOverview> data;

            public DownloadNewTicketsEvent(Map<String, String> auth, List<TicketOverview> data) {
                this.auth = auth;
                this.data = data;
            }
        }

        /**
         * Success value for a ticket whose download URL could not be fetched; the counter has
         * already been lowered in that case.
         */
        private enum DownloadTicketFailedEvent implements Events.Event {
            INSTANCE
        }

        /**
         * Resolved download URL plus the destination file, handled by the downloader.
         */
        private static class DownloadTicketEvent implements Events.Event {
            public final String url;
            public final File file;

            public DownloadTicketEvent(String url, File file) {
                this.url = url;
                this.file = file;
            }
        }

        /**
         * With update set and a user present, a sync is started first, but it only issues a
         * network request, so this listing is built from the entries stored so far and the fresh
         * list shows up later through TicketsEvent.CHANGED.
         */
        public void onEventAsync(RequestEvent event) {
            final Account.User user = Account.Connection.MANAGER.getUser();
            if ((user != null) && event.update) {
                sync(user, event.requestId);
            }

            mLock.lock();
            try {
                final List<TicketOverview> list = new ArrayList<>();
                // Order of the tickets follows this map's iteration, not the order the server sent
                // them in.
                final Map<String, ?> map = mPrefs.getAll();
                if (map != null) {
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        final String key = entry.getKey();
                        final Object value = entry.getValue();
                        if (value instanceof String) {
                            try {
                                // Reverses the rewrite in the TicketListEvent handler: base64 to
                                // bytes, bytes into a Parcel, Parcel to Bundle.
                                final byte[] des = B64.URL_SAFE.decodeToBytes((String) value);
                                final Parcel parcel = Parcel.obtain();
                                parcel.unmarshall(des, 0, des.length);
                                // Unmarshalling leaves the read position at the end of the data,
                                // so it must be reset before readBundle can read anything.
                                parcel.setDataPosition(0);
                                final Bundle bundle = parcel.readBundle();
                                parcel.recycle();

                                if (bundle != null) {
                                    list.add(TicketOverview.fromBundle(bundle));
                                }
                            } catch (Exception ex) {
                                // A bad entry is logged and skipped so that one corrupt value does
                                // not fail the whole listing.
                                Log.e("Talrira", "Failed to read stored value.", ex);
                            }
                        }
                    }
                }

                final boolean list_view = App.get().getDeviceSelector().equals("android");

                final Detailed data = new TicketsDetailed(list_view, list);
                Events.DATA.post(event.eventCreator.success(event.requestId, data));
            } catch (Exception exception) {
                // Any other exception, including one from building the listing, is reported to the
                // caller as failure for the same request id.
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            } finally {
                mLock.unlock();
            }
        }

        public void onEventAsync(ClearEvent event) {
            clear();
        }

        private void clear() {
            mLock.lock();
            try {
                // commit writes synchronously, so the entries are gone before CHANGED is posted
                // below.
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(TicketsEvent.CHANGED);
        }

        //==========================================================================================================//
        void start() {
        }

        /**
         * The request id only decides whether SyncingEvent is posted; the fetch is issued with id
         * 0, and offline the sync ends at once with NoUpdateEvent.OFFLINE.
         */
        private void sync(final Account.User user, final int requestId) {
            if (requestId == 0) {
                Events.DATA.post(SyncingEvent.INSTANCE);
            }

            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                NetworkRequests.NOT_CACHED.getJSON(TICKETS_URL, null, null, user.auth,
                        new JSONParser<TicketOverview[]>() {
                            @Override
                            public TicketOverview[] parse(JSONObject json, int requestId) {
                                // A missing "array" is handled as an empty list, so the sync still
                                // goes on and ends up clearing the stored tickets.
                                final JSONArray array = json.optJSONArray("array");

                                final int length = (array == null) ? 0 : array.length();
                                final List<TicketOverview> list = new ArrayList<>(length);
                                for (int i = 0; i < length; ++i) {
                                    final JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        final boolean is_deleted = object.optBoolean("is_deleted", false);
                                        // Deleted tickets are dropped here, so they disappear from
                                        // storage on the next rewrite.
                                        if (!is_deleted) {
                                            final String uuid = object.optString("uuid", null);

                                            final String show_datetime =
                                                    object.optString("show_datetime", "");
                                            String day = null;
                                            String time = null;

                                            // Day is the text before the first 'T' and time the
                                            // text between it and the first '.'; for "aaaTbbb.c"
                                            // that gives "aaa" and "bbb", and with either marker
                                            // missing both stay null and the ticket is dropped
                                            // below.
                                            final int t = show_datetime.indexOf('T');
                                            final int m = show_datetime.indexOf('.');
                                            if ((t != -1) && (m != -1)) {
                                                day = show_datetime.substring(0, t);
                                                time = show_datetime.substring(t + 1, m);
                                            }

                                            final String provider_id = object.optString("central", null);
                                            final String ticket_id = object.optString("ticket_id", null);

                                            object.optDouble("price", 0.0);

                                            final String name = object.optString("name");

                                            final String sheetId = object.optString("sheet_id", null);

                                            // Keeps a ticket only with a uuid, a non-empty
                                            // datetime, non-empty provider and ticket ids, and a
                                            // day and time found above; the name and sheet id may
                                            // be empty or null.
                                            if ((uuid != null)
                                                    & (show_datetime.length() > 0)

                                                    & (provider_id != null) && (provider_id.length() > 0)
                                                    & (ticket_id != null) && (ticket_id.length() > 0)

                                                    & (day != null) & (time != null)) {
                                                list.add(new TicketOverview(uuid, provider_id, ticket_id, name, day,
                                                        time, sheetId));
                                            }
                                        }
                                    }
                                }
                                return list.toArray(new TicketOverview[list.size()]);
                            }
                        },
                        new Requests.EventCreator<TicketOverview[]>() {
                            @Override
                            public Events.Event success(int requestId, TicketOverview[] tickets) {
                                // Keeps the user's auth with the list so later stages can call the
                                // server without looking the user up again.
                                return new TicketsDataEvent(user.auth, new TicketsData(Arrays.asList(tickets)));
                            }

                            @Override
                            public NoUpdateEvent failure(int requestId) {
                                // Parse or network failure of the ticket list is reported as
                                // FAILED_IDS and leaves the stored tickets untouched.
                                return NoUpdateEvent.FAILED_IDS;
                            }
                        }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        public void onEventAsync(final TicketsDataEvent event) {
            // Connectivity is checked again because the name lookup below is a second network
            // call.
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Indexes tickets by sheet id; with duplicate sheet ids the later ticket replaces
                // the earlier one, so only it receives the fetched name.
                final Map<String, TicketOverview> ids = new HashMap<>(event.data.list.size());
                for (TicketOverview overview : event.data.list) {
                    final String id = overview.mSheetId;
                    if (id != null) {
                        ids.put(id, overview);
                    }
                }

                // When no ticket has a sheet id the lookup is skipped and the names from the
                // ticket JSON are kept.
                if (ids.size() == 0) {
                    Events.DATA.post(new TicketListEvent(event.auth, event.data.list));
                } else {
                    // Looks up the sheet ids as a listing; in the success callback each returned
                    // item's name is copied onto the matching ticket before the whole list moves
                    // on.
                    Online.DATA.requestListing(SOURCE, "Tickets",
                            ids.keySet().toArray(new String[ids.size()]),
                            new Requests.ItemEventCreator<Listing.Detailed>() {
                                @Override
                                public TicketListEvent success(int requestId, Listing.Detailed data) {
                                    final Map<String, TicketOverview> empty = new HashMap<>(ids.size());
                                    for (Listing.Detailed.Page page : data.getPages()) {
                                        for (Item.Overview overview : page.getContent()) {
                                            final String full = overview.getFullId();
                                            // Adding 8, the length of "/detail/", gives the text
                                            // after it; a full id ending in "/detail/abc" yields
                                            // "abc", the sheet id used as the map key.
                                            final String id = full.substring(full.indexOf("/detail/") + 8);
                                            final TicketOverview found = ids.get(id);
                                            found.mName = overview.getName();
                                        }
                                    }

                                    return new TicketListEvent(event.auth, event.data.list);
                                }

                                @Override
                                public NoUpdateEvent failure(int requestId) {
                                    // If the name lookup fails nothing is stored and no download
                                    // starts.
                                    return NoUpdateEvent.FAILED_LISTING;
                                }
                            });
                }
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        public void onEventAsync(final TicketListEvent event) {
            mLock.lock();
            try {
                // The old set is wiped and committed before the new entries are written, so
                // tickets gone from the server lose their entries too.
                mPrefs.edit().clear().commit();

                final SharedPreferences.Editor editor = mPrefs.edit();

                // Computed here but not used by the rewrite below.
                final boolean list_view = App.get().getDeviceSelector().equals("android");

                for (TicketOverview item : event.data) {
                    final Bundle bundle = item.toBundle();
                    final Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(bundle);
                    final String b64 = B64.URL_SAFE.encode(parcel.marshall());
                    parcel.recycle();

                    // Keying by full id means two tickets with the same uuid keep only the last
                    // one written.
                    editor.putString(item.getFullId(), b64);
                }

                editor.commit();
            } finally {
                mLock.unlock();
            }

            // Both events are posted after the lock is released; downloads start for the whole
            // list and CHANGED tells listeners to reread the stored set.
            Events.DATA.post(new DownloadNewTicketsEvent(event.auth, event.data));
            Events.DATA.post(TicketsEvent.CHANGED);
        }

        public void onEventAsync(DownloadNewTicketsEvent event) {
            // Waits for any running file transfer to finish; an interrupt is swallowed and the
            // wait simply goes on.
            while (!mIsBusy.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                }
            }

            // Every ticket counts toward the round, even those skipped below because their file is
            // already there.
            mDownloadCounter.set(event.data.size());
            for (final TicketOverview ticket : event.data) {
                final File file = ticket.getFile();
                // An empty file is treated like a missing one and fetched again.
                if (!file.exists() || (file.length() <= 0)) {
                    NetworkRequests.NOT_CACHED.getJSON(
                            CENTRALS_TICKET_URL + '/' + ticket.getProviderId() + "/tickets/" + ticket.getTicketId(),
                            null, null, event.auth,
                            new JSONParser<String>() {
                                @Override
                                public String parse(JSONObject json, int requestId) {
                                    try {
                                        // A reply without "downloadUrl" throws, which surfaces as
                                        // the failure branch below.
                                        return json.getString("downloadUrl");
                                    } catch (JSONException exception) {
                                        throw new RuntimeException(exception);
                                    }
                                }
                            },
                            new Requests.EventCreator<String>() {
                                @Override
                                public DownloadTicketEvent success(int requestId, String url) {
                                    // The file is resolved again here and not captured from the
                                    // loop; both calls give the same path for this ticket.
                                    return new DownloadTicketEvent(url, ticket.getFile());
                                }

                                @Override
                                public Events.Event failure(int requestId) {
                                    mDownloadCounter.decrementAndGet();
                                    return DownloadTicketFailedEvent.INSTANCE;
                                }
                            }, 0);
                } else {
                    mDownloadCounter.decrementAndGet();
                }
            }
            // Released only after every URL request has been issued; downloads triggered meanwhile
            // wait for it in downloadFile.
            mIsBusy.set(false);
        }

        public void onEventAsync(DownloadTicketEvent event) {
            try {
                downloadFile(event.url, event.file);
            } catch (Exception exception) {
                Log.e("Talrira", "Failed to download ticket", exception);
            } finally {
                // Lowered whether the transfer worked, failed or was skipped as already present,
                // so each ticket settles the counter once.
                mDownloadCounter.decrementAndGet();
            }
        }

        private void downloadFile(final String url, final File file) {
            // Same spin wait as the download loop, so only one transfer or loop runs at a time.
            while (!mIsBusy.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                }
            }

            try {
                // Another event for the same ticket may have finished the file while this one
                // waited.
                if (file.exists() && (file.length() > 0)) {
                    return;
                }

                App app = App.get();

                final File parent = file.getParentFile();
                // Data goes to a ".tmp" sibling first and is renamed into place, so a partial
                // download never appears under the final name.
                final File tmp = new File(parent, file.getName() + ".tmp");

                long start = tmp.length();

                // Gives "talrira/<source>/android/<version name>".
                final String user_agent = "talrira" + '/'
                        + app.getSource() + '/'
                        + "android" + '/'
                        + app.getVersionName();

                final Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("User-Agent", user_agent)
                        .build();
                // A new client per download; the timeouts come to zero seconds, which OkHttp
                // treats as no timeout, so a stalled transfer can wait indefinitely.
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(TimeUnit.DAYS.toSeconds(0), TimeUnit.SECONDS)
                        .readTimeout(TimeUnit.DAYS.toSeconds(0), TimeUnit.SECONDS)
                        .build();

                try {
                    InputStream input = null;
                    try {
                        Response response = client.newCall(request).execute();
                        // An unsuccessful status writes nothing and leaves any earlier file state
                        // as it was.
                        if (response.isSuccessful()) {
                            input = response.body().byteStream();
                            // Opened with append false, so any leftover temporary data is
                            // overwritten from the start.
                            final FileOutputStream output = new FileOutputStream(tmp, false);
                            try {
                                // Copies the body in 64 KiB chunks until read reports end of
                                // stream.
                                byte[] buffer = new byte[65536];
                                int r;
                                while ((r = input.read(buffer)) >= 0) {
                                    output.write(buffer, 0, r);
                                }
                                output.close();

                                tmp.renameTo(file);
                            } catch (IOException exception) {
                                output.close();
                                // On a write error the partial temporary file is removed so the
                                // next round starts clean.
                                tmp.delete();
                            }
                        }
                    } catch (Exception exception) {
                        Log.e("Talrira", "Failed to download file", exception);
                        tmp.delete();
                    } finally {
                        try {
                            input.close();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // Cancels anything still queued or running on this client before it is
                    // discarded.
                    client.dispatcher().cancelAll();
                }
            } finally {
                // Released in every path, including the early return for a file already present,
                // so later downloads are not blocked.
                mIsBusy.set(false);
            }

        }
    }
    //==================================================================================================================

    interface Overview extends Tickets, Item.Overview {
    }

    /**
     * Lets the ticket listing be used wherever a Listing.Detailed is expected.
     */
    interface Detailed extends Tickets, Listing.Detailed {
    }

    /**
     * Asks the manager to sync tickets for the given user; posted by update() on MAIN and by the
     * account handler on DATA.
     */
    class UpdateEvent implements Events.Event {
        public final Account.User user;

        public UpdateEvent(Account.User user) {
            this.user = user;
        }
    }

    /**
     * Posted after the stored tickets are rewritten or cleared, as the signal to reread them.
     */
    enum TicketsEvent implements Events.Event {
        CHANGED
    }

    /**
     * Posted when a sync starts from an UpdateEvent, not when one starts from a listing request.
     */
    enum SyncingEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Reasons a sync ended without changing what is stored: no connection, a failed ticket list
     * fetch, or a failed name lookup.
     */
    enum NoUpdateEvent implements Events.Event {
        OFFLINE,
        FAILED_IDS,
        FAILED_LISTING
    }
}
