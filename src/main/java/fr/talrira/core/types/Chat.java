/*
 * Keeps each person's chat history cached in SharedPreferences and syncs it with the server, with
 * the singleton Data.MANAGER working through events on Events.DATA. A caller uses request to post
 * a RequestEvent. Its async handler can start a network sync, then answers at once from the cache
 * through the caller's EventCreator. A fetched history arrives as a ChatArrayEvent, which
 * overwrites that person's cached list and announces a ChatEvent. postMessage sends a message; on
 * success it returns an UpdateEvent whose handling starts a fresh sync, and one lock keeps cache
 * reads and rewrites from interleaving.
 */
package fr.talrira.core.types;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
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
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Chat extends Account.Feature {
    public String getText();

    public long getTime();

    /**
     * In ChatOverview this is true when the message's sender id equals the logged-in user's id.
     */
    public boolean isFromSelf();

    public interface Overview extends Chat, Item.Overview {
    }

    /**
     * OFFLINE is posted when sync finds no connectivity, FAILED_LISTING when the history request
     * fails, and FAILED_POST when sending a message fails.
     */
    public static enum NoUpdateEvent implements Events.Event {
        OFFLINE, FAILED_LISTING, FAILED_POST
    }

    /**
     * sync posts this only when its request id is 0, which is the case for syncs started by
     * UpdateEvent and not by request.
     */
    public static class SyncingEvent implements Events.Event {
        private Person.Overview person;

        public SyncingEvent(final Person.Overview aPerson) {
            person = aPerson;
        }
    }

    /**
     * Posted after a person's cached history has been rewritten, so a following get returns the
     * new list.
     */
    public static class ChatEvent implements Events.Event {
        private Person.Overview person;

        public ChatEvent(final Person.Overview aPerson) {
            person = aPerson;
        }
    }

    /**
     * Data.onEvent reacts to this event by syncing that person's history.
     */
    public static class UpdateEvent implements Events.Event {
        public final Person.Overview person;
        public final Account.User user;

        public UpdateEvent(final Account.User aUser, final Person.Overview aPerson) {
            person = aPerson;
            user = aUser;
        }
    }

    /**
     * Carries the conversation key returned by the server after a post, for the given user and
     * person.
     */
    public static class ConvKeyUpdateEvent implements Events.Event {
        public final Person.Overview person;
        public final Account.User user;
        public final String conversationKey;

        public ConvKeyUpdateEvent(final Account.User aUser, final Person.Overview aPerson,
                                  final String convKey) {
            person = aPerson;
            user = aUser;
            conversationKey = convKey;
        }
    }

    /**
     * A single-constant enum, so the cache, the lock and the URLs are built once, when MANAGER is
     * first used.
     */
    public static enum Data {
        MANAGER;

        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        private final String CHAT_HISTORY_URL = SERVER + "/myaccount/objecttypes/message/objects/history";
        private final String CHAT_URL = SERVER + "/myaccount/chat/messages";

        /**
         * Keyed by the person's user id; each value is a string set whose entries are Base64
         * URL-safe encodings of marshalled Parcels, each holding one message Bundle.
         */
        private SharedPreferences mPrefs = App.get().getSharedPreferences("chats", 0);
        /**
         * Guards the cache so get never sees the gap between removing a person's set and writing
         * the new one.
         */
        private Lock mLock = new ReentrantLock();

        private Data() {
            // Registers the singleton so it receives the events posted on Events.DATA.
            Events.DATA.register(this);
        }

        void start() {
        }

        /**
         * Returns the request id at once. The work happens when onEventAsync receives the
         * RequestEvent, and the result it posts is built by aEventCreator and tagged with this id.
         */
        public int request(final String aName, final boolean aUpdate, final Person.Overview aPerson, final Requests.EventCreator<Chat.Overview[]> aEventCreator) {
            final int aRequestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(aName, aUpdate, aPerson, aRequestId, aEventCreator));
            return aRequestId;
        }


        public void postMessage(final String aMessage, final Account.User aUser, final Person.Overview aTo, final String sConvKey) {
            try {
                final JSONObject postBody = new JSONObject();
                // Key priority: the person's stored conversation key first, then sConvKey; when
                // both are null the field is left out of the body.
                if (aTo.getSocialStatus().getConversationKey() != null) {
                    postBody.put("conversation_key", aTo.getSocialStatus().getConversationKey());
                } else if (sConvKey != null) {
                    postBody.put("conversation_key", sConvKey);
                }
                postBody.put("message", aMessage);
                postBody.put("to", aTo.getUserId());
                postBody.put("type", "chat");
                final JSONObject userloc = Account.Helper.createUserLocation();
                if (userloc != null) {
                    postBody.put("coordinates", userloc);
                }
                // The parser takes conversation_key from the reply and yields null when the key is
                // absent or unreadable.
                NetworkRequests.NOT_CACHED.postJSON(CHAT_URL, null, null, postBody.toString().getBytes("UTF-8"), aUser.auth,
                        new JSONParser<String>() {
                            @Override
                            public String parse(JSONObject aJson, int aResponseCode) {
                                if (aJson.has("conversation_key")) {
                                    try {
                                        return aJson.getString("conversation_key");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return null;
                                    }
                                }
                                return null;
                            }
                        }, new Requests.EventCreator<String>() {
                            @Override
                            public Events.Event success(int requestId, String sConvkey) {
                                App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.SEND_CHAT_MESSAGE);
                                // A returned key is announced before the UpdateEvent is returned;
                                // that UpdateEvent leads onEvent to resync this person.
                                if (sConvkey != null)
                                    Events.DATA.post(new Chat.ConvKeyUpdateEvent(aUser, aTo, sConvkey));
                                return new UpdateEvent(aUser, aTo);
                            }

                            @Override
                            public Events.Event failure(int requestId) {
                                return NoUpdateEvent.FAILED_POST;
                            }
                        }, 0, true);
            } catch (Exception e) {
                // Errors while building or sending are rethrown unchecked to the caller;
                // FAILED_POST comes only from the failure callback.
                throw new RuntimeException(e);
            }
        }

        public void onEvent(final UpdateEvent aEvent) {
            // Request id 0 makes sync post a SyncingEvent first.
            sync(0, aEvent.person);
        }

        /**
         * Rebuilds a person's messages from the cache, oldest first. A missing set gives an empty
         * array, and an entry that fails to decode is logged and skipped, so it drops only that
         * message.
         */
        public Chat.Overview[] get(final Person.Overview aPerson) {
            mLock.lock();
            try {
                Set<String> list = mPrefs.getStringSet(aPerson.getUserId(), null);
                final List<Chat.Overview> rvl = new ArrayList<Chat.Overview>(list == null ? 0 : list.size());
                if (list != null)
                    for (String item : list) {
                        try {
                            final byte[] buffer = B64.URL_SAFE.decodeToBytes(item);
                            final Parcel p = Parcel.obtain();
                            p.unmarshall(buffer, 0, buffer.length);
                            // Rewinds the parcel before reading, because after unmarshall its
                            // position is not at the start.
                            p.setDataPosition(0);
                            final Bundle b = p.readBundle();
                            p.recycle();
                            if (b != null) {
                                rvl.add((Chat.Overview) Bundleable.Extractor.fromBundle(b));
                            }
                        } catch (Exception e) {
                            Log.e("Talrira", "Failed to read stored value.", e);
                        }
                    }

                // String sets keep no order, so the list is sorted by time. The comparator returns
                // the sign of diff instead of casting it: lhs 3000000000 and rhs 0 give 1 here,
                // but cast to int the diff would be -1294967296 and invert the order.
                Collections.sort(rvl, new Comparator<Chat.Overview>() {
                    @Override
                    public int compare(Chat.Overview lhs, Chat.Overview rhs) {
                        final long diff = lhs.getTime() - rhs.getTime();
                        if (diff == 0)
                            return 0;
                        return (diff < 0) ? -1 : 1;
                    }
                });

                return rvl.toArray(new Chat.Overview[rvl.size()]);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * When update is set, a sync starts first, but get reads the cache as it stands now. If
         * the network reply has not been stored yet, the answer is the previous history, and the
         * new one is announced by a ChatEvent.
         */
        public void onEventAsync(final RequestEvent aRequestEvent) {
            if (aRequestEvent.update) {
                sync(aRequestEvent.requestId, aRequestEvent.person);
            }

            try {
                final Chat.Overview[] rvl = get(aRequestEvent.person);
                Events.DATA.post(aRequestEvent.eventCreator.success(aRequestEvent.requestId, rvl));
            } catch (Exception e) {
                Events.DATA.post(aRequestEvent.eventCreator.failure(aRequestEvent.requestId));
            }
        }

        /**
         * Checks run in a fixed order: connectivity, then a logged-in user, then the blacklist,
         * then the network request.
         */
        private void sync(final int aRequestId, final Person.Overview aPerson) {
            if (aRequestId == 0)
                Events.DATA.post(new SyncingEvent(aPerson));
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                final Account.User user = Account.Connection.MANAGER.getUser();
                // With no logged-in user the sync ends without posting any event.
                if (user == null) {
                    return;
                }
                // A blacklisted person gets an empty history without a network call, and storing
                // that empty array wipes their cached messages.
                if (aPerson.isBlacklisted()) {
                    Events.DATA.post(new ChatArrayEvent(aPerson, new Chat.Overview[0]));
                    return;
                }


                try {
                    Locations.LISTENER.getLocationOrOverride();
                    final JSONObject postBody = new JSONObject();
                    postBody.put("user_to", aPerson.getUserId());
                    postBody.put("type", "chat");
                    final JSONObject userloc = Account.Helper.createUserLocation();
                    if (userloc != null) {
                        postBody.put("coordinates", userloc);
                    }

                    NetworkRequests.NOT_CACHED.postJSON(CHAT_HISTORY_URL, null, null, postBody.toString().getBytes("UTF-8"), user.auth,
                            new JSONParser<Chat.Overview[]>() {
                                @Override
                                public Chat.Overview[] parse(final JSONObject aJson, final int aResponseCode) {
                                    // The reply must contain array; when it is missing, the
                                    // exception stops the parse instead of reporting an empty
                                    // history.
                                    final JSONArray jsonArray = aJson.optJSONArray("array");
                                    if (jsonArray == null)
                                        throw new NullPointerException();
                                    final List<Chat.Overview> result = new ArrayList<Chat.Overview>(jsonArray.length());
                                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                                        final JSONObject object = jsonArray.optJSONObject(i);
                                        if (object != null) {
                                            object.optString("user_id", null);
                                            final String from = object.optString("from", null);
                                            final String to = object.optString("to", null);
                                            final String sMessage = object.optString("message", "");
                                            final boolean isDeleted = object.optBoolean("is_deleted", false);
                                            final String sDate = object.optString("created", null);
                                            // Deleted messages and messages without a created date
                                            // are skipped; a date that cannot be parsed becomes
                                            // time 0 through parseTime.
                                            if (sDate == null || sDate.length() <= 0 || isDeleted)
                                                continue;
                                            final long date = parseTime(sDate);
                                            // Direction comes from the logged-in user's id: from
                                            // matching means sent by self, to matching means
                                            // received, and a message matching neither is dropped.
                                            if (user.id.equals(from)) {
                                                result.add(new ChatOverview(aPerson, sMessage, date, true));
                                            } else if (user.id.equals(to)) {
                                                result.add(new ChatOverview(aPerson, sMessage, date, false));
                                            }
                                        }
                                    }
                                    return result.toArray(new Chat.Overview[result.size()]);
                                }
                            }, new Requests.EventCreator<Chat.Overview[]>() {
                                @Override
                                public Events.Event success(final int requestId, final Chat.Overview[] data) {
                                    return new ChatArrayEvent(aPerson, data);
                                }

                                @Override
                                public Events.Event failure(final int requestId) {
                                    return NoUpdateEvent.FAILED_LISTING;
                                }
                            }, 0, true);
                } catch (final Exception e) {
                    // An error while building the request posts the listing-failure event from
                    // Alerts.NoUpdateEvent.
                    Events.DATA.post(Alerts.NoUpdateEvent.FAILED_LISTING);
                }
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Replaces a person's cached set wholesale under the lock: the old key is removed and
         * committed, then the new set is written, then a ChatEvent is posted. Identical encodings
         * collapse in the set, so two messages with the same person, text, time and direction are
         * kept once.
         */
        public void onEventAsync(final ChatArrayEvent aEvent) {
            mLock.lock();
            try {
                mPrefs.edit().remove(aEvent.person.getUserId()).commit();
                final SharedPreferences.Editor editor = mPrefs.edit();
                final Set<String> list = new LinkedHashSet<String>(aEvent.data.length);
                for (Chat.Overview overview : aEvent.data) {
                    final Bundle b = overview.toBundle();
                    final Parcel p = Parcel.obtain();
                    p.writeBundle(b);
                    String value = B64.URL_SAFE.encode(p.marshall());
                    p.recycle();
                    list.add(value);
                }
                editor.putStringSet(aEvent.person.getUserId(), list);
                editor.commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(new ChatEvent(aEvent.person));
        }

        private static long parseTime(final String aDate) {
            try {
                // Account.toMillisFraction first rewrites the fractional seconds, then
                // Account.DATE_FORMAT parses the result. A ParseException gives 0, which sorts the
                // message first.
                return Account.DATE_FORMAT.parse(Account.toMillisFraction(aDate)).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }

        /**
         * Holds the outcome of a history fetch or of the blacklist shortcut; it is private, so
         * only this enum posts it.
         */
        private static class ChatArrayEvent implements Events.Event {
            public final Chat.Overview[] data;
            public final Person.Overview person;

            public ChatArrayEvent(final Person.Overview aPerson, final Chat.Overview[] aData) {
                data = aData;
                person = aPerson;
            }
        }

        /**
         * A message built from the server history. Name, image and location come from the person,
         * and the item fields with no data return 0, null, false or an empty array.
         */
        private static class ChatOverview implements Chat.Overview {
            private final Person.Overview mPerson;
            private final String mText;
            private final long mTime;
            private final boolean mFromSelf;

            public ChatOverview(final Person.Overview aPerson, final String aText, final long aTime, final boolean aFromSelf) {
                mPerson = aPerson;
                mText = aText;
                mTime = aTime;
                mFromSelf = aFromSelf;
            }

            @Override
            public String getName() {
                return mPerson.getName();
            }

            @Override
            public String getFullId() {
                // Example: source "app", user id "42" and time 1700 give the parent
                // "app:/account_entries_chat/42/" and the full id
                // "app:/account_entries_chat/42//detail/1700"; two messages in the same
                // millisecond share an id.
                return getParentId() + "/detail/" + mTime;
            }

            @Override
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return getSource() + ":/account_entries_chat/" + mPerson.getUserId() + "/";
            }

            @Override
            public String getImageUrl() {
                return mPerson.getImageUrl();
            }

            @Override
            public float getLatitude() {
                return mPerson.getLatitude();
            }

            @Override
            public float getLongitude() {
                return mPerson.getLongitude();
            }

            @Override
            public String getText() {
                return mText;
            }

            @Override
            public long getTime() {
                return mTime;
            }

            @Override
            public boolean isFromSelf() {
                return mFromSelf;
            }

            @Override
            public long getEndTime() {
                return 0;
            }

            @Override
            public LabelRating[] getLabelRatings() {
                return new LabelRating[0];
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
            public String getLocationName() {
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
            public long getStartTime() {
                return 0;
            }

            @Override
            public int getStickerImageResourceId() {
                return 0;
            }

            @Override
            public String getType() {
                return "chat";
            }

            @Override
            public void update() {
                // A refresh is requested only when a user is logged in; the UpdateEvent then
                // reaches onEvent and starts sync.
                final Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null) {
                    Events.DATA.post(new Chat.UpdateEvent(user, mPerson));
                }
            }

            @Override
            public boolean canDisplayAsMenu() {
                return false;
            }

            @Override
            public Bundle toBundle() {
                final Bundle rvl = new Bundle();
                // These keys must match the ones fromBundle reads; the person is nested as its own
                // bundle.
                rvl.putString("CLASSNAME", ChatOverview.class.getName());
                rvl.putString("TEXT", mText);
                rvl.putLong("TIME", mTime);
                rvl.putBoolean("FROM_SELF", mFromSelf);
                rvl.putBundle("PERSON", mPerson.toBundle());
                return rvl;
            }

            /**
             * A missing TIME reads as -1 and a missing FROM_SELF as false.
             */
            public static ChatOverview fromBundle(final Bundle aBundle) {
                final Person.Overview person = (Person.Overview) Bundleable.Extractor.fromBundle(aBundle.getBundle("PERSON"));
                final String sText = aBundle.getString("TEXT");
                final long lTime = aBundle.getLong("TIME", -1);
                final boolean bFromSelf = aBundle.getBoolean("FROM_SELF", false);
                return new ChatOverview(person, sText, lTime, bFromSelf);
            }
        }

        /**
         * Built by request and consumed by onEventAsync(RequestEvent).
         */
        private static class RequestEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final Person.Overview person;
            public final int requestId;
            public final Requests.EventCreator<Chat.Overview[]> eventCreator;

            private RequestEvent(final String aName, final boolean aUpdate, final Person.Overview aPerson, final int aRequestId, final Requests.EventCreator<Chat.Overview[]> aEventCreator) {
                name = aName;
                update = aUpdate;
                person = aPerson;
                requestId = aRequestId;
                eventCreator = aEventCreator;
            }
        }

        private enum DummyEvent implements Events.Event {
            INSTANCE
        }
    }
}
