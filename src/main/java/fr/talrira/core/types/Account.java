/*
 * Models the signed-in user account: a singleton Connection that fetches, caches, edits and signs
 * out the user against the account server, plus the listing entries shown on the account screen.
 * Connection.check posts device data with the session cookie and app-level Basic credentials to
 * the user endpoint. It saves the returned profile in the "user" SharedPreferences and answers
 * with relay events that its own onEvent handlers turn into UserUpdateEvent, GetUserInfoEvent,
 * NeedLoginEvent or DisconnectionEvent on the MAIN bus. Local name edits are stamped with a TIME
 * preference and pushed by commit(), whose success triggers a fresh check in update mode; action
 * batches go through commit(User, List). The Overview and Detailed classes build the account menu
 * from the App.AccountFeatures flags and save themselves to Bundles under a CLASSNAME key.
 */
package fr.talrira.core.types;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.GMS;
import fr.talrira.core.Locations;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Account extends Listing {
    /**
     * Sign-in method of a User. check() picks FACEBOOK, TWITTER or GOOGLE_PLUS from the server's
     * identity providers and falls back to EMAIL, which is also the default when no credential
     * name is stored.
     */
    enum Type {FACEBOOK, TWITTER, GOOGLE_PLUS, EMAIL}

    /**
     * Builds the optional coordinates object that each request in this file adds to its JSON body.
     */
    class Helper {
        /**
         * Returns an object holding latitude and longitude from the location listener, or null
         * when there is no location or a put fails; callers leave out the coordinates key on null.
         */
        static JSONObject createUserLocation() {
            JSONObject json = new JSONObject();

            // Passes the current time in milliseconds and a one-hour span
            // (DateUtils.HOUR_IN_MILLIS) to the location listener.
            Location location = Locations.LISTENER.getLocation(new Date().getTime(), DateUtils.HOUR_IN_MILLIS);
            if (location != null) {
                try {
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());
                    return json;

                } catch (JSONException ignore) {
                }
            }

            // Reached both when no location exists and when a JSONException was swallowed above,
            // so a partly filled object is never returned.
            return null;
        }
    }

    enum NoUpdateEvent implements Events.Event {OFFLINE}

    enum FailureEvent implements Events.Event {INSTANCE}

    /**
     * Posted on MAIN when a relay event has login set: connect() with a null cookie, or a non-403
     * failure of a check started by connect() or by the re-read after commit().
     */
    enum NeedLoginEvent implements Events.Event {INSTANCE}

    /**
     * Posted on MAIN when a relay event has both login and update false: after a 403, after
     * logout, when check() finds no stored cookie, or when the offline fallback lacks a stored
     * profile.
     */
    enum DisconnectionEvent implements Events.Event {INSTANCE}

    /**
     * Carries the user after the profile re-read that follows a successful commit();
     * ProfileImpl.update() also posts it directly with the stored user.
     */
    class UserUpdateEvent implements Events.Event {
        public final User user;

        public UserUpdateEvent(User user) {
            this.user = user;
        }
    }

    /**
     * Subclass posted for checks not in update mode, including the offline fallback built from
     * preferences.
     */
    class GetUserInfoEvent extends UserUpdateEvent implements Events.Event {
        public GetUserInfoEvent(User user) {
            super(user);
        }
    }

    /**
     * One user action queued for commit(User, List). The random uuid is matched against the uuids
     * in the server's result array, and the date is frozen as text when the action is built.
     */
    abstract class Action {
        public final String uuid = UUID.randomUUID().toString();
        public final String eventType;
        public final String action;
        public final String objectType;
        public final String objectId;
        public final String date;

        public Action(String type, String action, String objectType, String objectId, long date) {
            this.eventType = type;
            this.action = action;
            this.objectType = objectType;
            this.objectId = objectId;
            // Uses the interface-level DATE_FORMAT: a moment 123 ms past the second is written
            // with the fraction 000123 followed by an RFC 822 zone such as +0100.
            this.date = Account.DATE_FORMAT.format(new Date(date));
        }
    }

    /**
     * Immutable snapshot of the signed-in profile. The private constructor means only code in
     * Account creates one, either from a server reply or from the stored preferences.
     */
    class User {
        public final String id;
        public final String firstname;
        public final String lastname;
        public final String email;
        public final String avatar;
        /**
         * Epoch milliseconds: 0 when the server sent no last_login, and -1 when the user was
         * rebuilt from preferences lacking LAST_LOGIN.
         */
        public final long lastLogin;
        /**
         * Epoch milliseconds of the server's updated field, with the same 0 and -1 cases; the
         * connectivity handler compares it with the pending-edit TIME.
         */
        public final long lastUpdate;
        public final Type credentials;

        /** Request headers (session cookie and authorization) for this user. */
        public final Map<String, String> auth;

        private User(String id, String fn, String ln, String mail, String avatar, Type credentials, long lastLogin, long lastUpdate, Map<String, String> auth) {
            this.id = id;
            this.firstname = fn;
            this.lastname = ln;
            this.email = mail;
            this.avatar = avatar;
            this.lastLogin = lastLogin;
            this.lastUpdate = lastUpdate;
            this.credentials = credentials;
            this.auth = auth;
        }
    }

    /**
     * SSSSSS in SimpleDateFormat stands for a millisecond count padded to six digits, not
     * microseconds. Connection keeps its own instance with the same pattern.
     */
    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

    /**
     * Keeps only the millisecond digits of a fractional second, padded so that the six-digit
     * pattern reads them as milliseconds.
     */
    static String toMillisFraction(String time) {
        // Strings without a fraction pass through unchanged.
        int dot = time.indexOf('.');
        if (dot < 0)
            return time;
        int end = dot + 1;
        // end stops at the first non-digit, so a zone suffix after the fraction is kept as it is.
        while (end < time.length() && Character.isDigit(time.charAt(end)))
            end++;
        // Example: "12:30:45.1234567+0100" has the digits 1234567, giving millis "123" and the
        // result "12:30:45.000123+0100", which SSSSSS reads as 123 ms. A fraction of ".5" becomes
        // ".000500", and a bare "." becomes ".000000".
        String millis = (time.substring(dot + 1, end) + "000").substring(0, 3);
        return time.substring(0, dot + 1) + "000" + millis + time.substring(end);
    }

    /**
     * Singleton that owns the account session. It holds the stored profile in the "user"
     * preferences, the user, sign-out and bulk-event URLs, and the relay handlers.
     */
    enum Connection {
        MANAGER;

        /**
         * Resolved once, when MANAGER is initialised; the URLs below are fixed from then on
         * because the fields are final.
         */
        private final String SERVER = App.API.getServer();
        private final String USER_URL = SERVER + "/myaccount/user";
        private final String LOGOUT_URL = SERVER + "/myaccount/signout";
        private final String COMMIT_URL = SERVER + "/myaccount/bulks/events";
        /**
         * Holds COOKIE, USERID, FIRSTNAME, LASTNAME, EMAIL, AVATAR, CREDENTIALS, LAST_LOGIN,
         * LAST_UPDATE and TIME, the moment of a local edit not yet pushed (0 when none).
         */
        private SharedPreferences mPrefs;

        /**
         * Shadows the interface-level DATE_FORMAT inside Connection. It parses server dates in
         * check() and formats the updated field that commit() sends.
         */
        final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

        /**
         * Runs on first use of MANAGER. It opens the preferences, registers this instance on the
         * MAIN and DATA buses, and then starts one data manager per enabled account feature.
         */
        private Connection() {
            mPrefs = App.get().getSharedPreferences("user", 0);
            Events.MAIN.register(this);
            Events.DATA.register(this);

            // ALERTS and PEOPLE managers are started here too, but AccountOverview.getCount() and
            // AccountDetailed.getPages() consider only PROFILE, PLANNING, BOOKMARK and TICKETS.
            if (App.AccountFeatures.PROFILE.enabled) {
                SocialStatus.Data.MANAGER.start();
            }
            if (App.AccountFeatures.BOOKMARK.enabled) {
                Bookmarks.Data.MANAGER.start();
            }
            if (App.AccountFeatures.PLANNING.enabled) {
                Plannings.Data.MANAGER.start();
            }
            if (App.AccountFeatures.TICKETS.enabled) {
                Tickets.Data.MANAGER.start();
            }
            if (App.AccountFeatures.ALERTS.enabled) {
                Alerts.Data.MANAGER.start();
            }
            if (App.AccountFeatures.PEOPLE.enabled) {
                People.Data.MANAGER.start();
            }
        }

        /**
         * Returns a new object on each call; Connection keeps no reference to it.
         */
        public Account.Overview getOverview() {
            return new AccountOverview();
        }

        public Account.Detailed getDetailed(Account.Overview overview) {
            return new AccountDetailed(overview);
        }

        /**
         * Fetches and saves the profile for cookie; login marks an explicit sign-in and update the
         * re-read after commit(). Success relays the user as UserUpdateEvent if update, else as
         * GetUserInfoEvent. A 403 clears the stored profile and ends in DisconnectionEvent. Other
         * failures end in NeedLoginEvent when login or update is set, otherwise in the offline
         * fallback.
         */
        private void check(final boolean login, final boolean update, final String cookie) {
            String appSrc = App.get().getSource();
            String username = App.API.LOGIN.get(appSrc);
            String password = App.API.PASSWORD.get(appSrc);

            // One map serves as the request headers and, on success, as User.auth, so commit(User,
            // List) later sends the same Cookie and Authorization values.
            final Map<String, String> map = new HashMap<String, String>(2);

            // Without a cookie no request is made. The relay maps login=true to NeedLoginEvent and
            // login=update=false to DisconnectionEvent.
            if (cookie == null) {
                Events.DATA.post(new NeedLoginRelayEvent(login, update));
            } else {
                map.put("Cookie", cookie);
                // Basic authorization is built from App.API's LOGIN and PASSWORD values for the
                // current source, while the Cookie header carries the session.
                map.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

                try {
                    JSONObject json = new JSONObject();
                    // The body holds the device uuid, the fixed platform "android", the push
                    // registration id and, when known, the coordinates.
                    json.put("device_uuid", App.getI().getUuid());
                    json.put("device_type", "android");
                    json.put("push_uuid", GMS.INSTANCE.getRegistrationId());

                    JSONObject coordinates = Helper.createUserLocation();
                    if (coordinates != null) {
                        json.put("coordinates", coordinates);
                    }

                    // The parser turns the reply into a User and stores it in preferences. The
                    // creator maps the outcome to a relay event that the onEvent methods below
                    // react to.
                    NetworkRequests.NOT_CACHED.postJSON(USER_URL, null, null, json.toString().getBytes("UTF-8"), map, new JSONParser<User>() {
                        @Override
                        public User parse(JSONObject json, int idx) {
                            try {
                                // id is the only required field: getString throws when it is
                                // missing, which is rethrown as a RuntimeException. The other
                                // fields fall back to empty strings.
                                String id = json.getString("id");
                                String fn = json.optString("firstname");
                                String ln = json.optString("lastname");
                                String email = json.optString("email");
                                // avatar defaults explicitly to an empty string, the same default
                                // getUser() uses when reading AVATAR back.
                                String avatar = json.optString("avatar", "");
                                String date_login = json.optString("last_login");
                                String date_update = json.optString("updated");
                                // A missing date gives an empty string and maps to 0. A present
                                // date goes through toMillisFraction so its fraction is read as
                                // milliseconds; a malformed one throws ParseException.
                                long dl = date_login.isEmpty() ? 0 : DATE_FORMAT.parse(toMillisFraction(date_login)).getTime();
                                long du = date_update.isEmpty() ? 0 : DATE_FORMAT.parse(toMillisFraction(date_update)).getTime();

                                JSONArray identities = json.optJSONArray("identity_providers");
                                int n = identities != null ? identities.length() : 0;
                                // Stays EMAIL unless an identity_providers entry has type
                                // facebook, twitter or google. The first such entry in array order
                                // wins because each match breaks out of the loop.
                                Type c = Type.EMAIL;
                                for (int i = 0; i < n; i++) {
                                    JSONObject ident = identities.optJSONObject(i);
                                    if (ident != null) {
                                        String type = ident.optString("type", null);
                                        if ("facebook".equals(type)) {
                                            c = Type.FACEBOOK;
                                            break;
                                        } else if ("twitter".equals(type)) {
                                            c = Type.TWITTER;
                                            break;
                                        } else if ("google".equals(type)) {
                                            c = Type.GOOGLE_PLUS;
                                            break;
                                        }
                                    }
                                }

                                // Written with commit(), which saves synchronously, before the
                                // User is returned. This is where connect() persists a new cookie,
                                // so a cookie rejected by the server is never stored. TIME is left
                                // untouched.
                                mPrefs.edit().putString("COOKIE", cookie)
                                        .putString("USERID", id)
                                        .putString("FIRSTNAME", fn)
                                        .putString("LASTNAME", ln)
                                        .putString("EMAIL", email)
                                        .putString("AVATAR", avatar)
                                        .putString("CREDENTIALS", c.name())
                                        .putLong("LAST_LOGIN", dl)
                                        .putLong("LAST_UPDATE", du)
                                        .commit();

                                // Reuses the request header map as User.auth.
                                return new User(id, fn, ln, email, avatar, c, dl, du, map);
                            } catch (JSONException e) {
                                throw new RuntimeException("Failed to connect.", e);
                            } catch (ParseException e) {
                                throw new RuntimeException("Failed to connect.", e);
                            }
                        }
                    }, new Requests.ExtendedEventCreator<User>() {
                        @Override
                        public Events.Event success(int code, User content) {
                            // update selects UserUpdateEvent over GetUserInfoEvent in
                            // onEvent(GetUserInfoRelayEvent).
                            return new GetUserInfoRelayEvent(content, update);
                        }

                        @Override
                        public Events.Event failure(int error, int httpCode) {
                            // A 403 means the server rejected the session. The cookie and profile
                            // keys are removed with apply(), an asynchronous write, and the result
                            // is DisconnectionEvent whatever login and update were.
                            if (httpCode == 403) {
                                mPrefs.edit().remove("COOKIE")
                                        .remove("USERID")
                                        .remove("FIRSTNAME")
                                        .remove("LASTNAME")
                                        .remove("EMAIL")
                                        .remove("AVATAR")
                                        .remove("LAST_LOGIN")
                                        .remove("LAST_UPDATE")
                                        .apply();

                                return new NeedLoginRelayEvent(false, false);
                            } else {
                                // Any HTTP error other than 403 takes the same path as a transport
                                // failure.
                                return failure(error);
                            }
                        }

                        @Override
                        public Events.Event failure(int error) {
                            // An explicit sign-in, or the re-read after a commit, does not fall
                            // back to cached data. It relays login=true, which posts
                            // NeedLoginEvent whatever update is.
                            if (login || update) {
                                return new NeedLoginRelayEvent(true, update);
                            } else {
                                // Offline fallback: rebuild the user from the stored profile
                                SharedPreferences prefs = mPrefs;

                                String userId = prefs.getString("USERID", null);
                                String firstName = prefs.getString("FIRSTNAME", null);
                                String lastName = prefs.getString("LASTNAME", null);
                                String email = prefs.getString("EMAIL", null);
                                String avatar = prefs.getString("AVATAR", "");
                                String credentials = prefs.getString("CREDENTIALS", Type.EMAIL.name());
                                // -1 marks a date never stored, unlike the 0 that check() stores
                                // for a date missing from the server reply.
                                long dl = prefs.getLong("LAST_LOGIN", -1);
                                long du = prefs.getLong("LAST_UPDATE", -1);

                                // The fallback needs all four identity fields. It pairs them with
                                // the cookie passed to check(), which for the plain check() is the
                                // stored COOKIE.
                                if (userId == null || firstName == null || lastName == null || email == null) {
                                    return new NeedLoginRelayEvent(false, false);
                                } else {
                                    // Headers are rebuilt the same way as for the request above,
                                    // giving the fallback user the same auth map shape.
                                    Map<String, String> headers = new HashMap<String, String>(2);
                                    headers.put("Cookie", cookie);
                                    headers.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

                                    User u = new User(userId, firstName, lastName, email, avatar, Type.valueOf(credentials), dl, du, headers);
                                    // update is false here because this branch only runs when both
                                    // login and update were false.
                                    return new GetUserInfoRelayEvent(u, false);
                                }
                            }
                        }
                    }, 0, false);

                } catch (Exception e) {
                    // Covers JSONException and UnsupportedEncodingException while building the
                    // body, and rethrows anything postJSON throws as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Rebuilds the user from preferences without any network call. It returns null unless
         * COOKIE, USERID, FIRSTNAME, LASTNAME and EMAIL are all stored; the feature entries below
         * use that null to skip their update events.
         */
        public User getUser() {
            SharedPreferences prefs = mPrefs;

            String cookie = prefs.getString("COOKIE", null);

            String userId = prefs.getString("USERID", null);
            String firstName = prefs.getString("FIRSTNAME", null);
            String lastName = prefs.getString("LASTNAME", null);
            String email = prefs.getString("EMAIL", null);
            String avatar = prefs.getString("AVATAR", "");
            // Type.valueOf throws IllegalArgumentException if the stored name matches no constant.
            // The values written by check() come from Type.name().
            String credentials = prefs.getString("CREDENTIALS", Type.EMAIL.name());
            long dl = prefs.getLong("LAST_LOGIN", -1);
            long du = prefs.getLong("LAST_UPDATE", -1);

            User user = null;

            if (cookie != null && userId != null && firstName != null && lastName != null && email != null) {
                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("Cookie", cookie);

                String appSrc = App.get().getSource();
                String username = App.API.LOGIN.get(appSrc);
                String password = App.API.PASSWORD.get(appSrc);

                headers.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

                user = new User(userId, firstName, lastName, email, avatar, Type.valueOf(credentials), dl, du, headers);
            }

            return user;
        }

        /**
         * Re-reads the profile with the stored cookie. Without a cookie this ends in
         * DisconnectionEvent; on a non-403 failure it falls back to the stored profile.
         */
        public void check() {
            check(false, false, mPrefs.getString("COOKIE", null));
        }

        /**
         * Pushes pending local edits only while ConnectivityReceiver reports a connection; the
         * user argument is not read.
         */
        private void sync(User user) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                commit();
            }
        }

        /**
         * Sign-in entry point: with login=true, any failure other than 403 ends in NeedLoginEvent
         * rather than in the offline fallback.
         */
        public void connect(final String cookie) {
            check(true, false, cookie);
        }

        /**
         * Only records the analytics event and posts LogoutEvent; the sign-out itself happens in
         * onEventAsync(LogoutEvent).
         */
        public void disconnect() {
            App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.LOGOUT);

            Events.MAIN.post(LogoutEvent.INSTANCE);
        }

        /**
         * Sends the same sign-out request as the logout handler, with the stored cookie when
         * present. It keeps the stored profile, and both outcomes map to DummyEvent.
         */
        private void testBadSession() {
            String source = App.get().getSource();
            String username = App.API.LOGIN.get(source);
            String password = App.API.PASSWORD.get(source);

            final Map<String, String> map = new HashMap<String, String>(2);

            String cookie = mPrefs.getString("COOKIE", null);
            if (cookie != null) {
                map.put("Cookie", cookie);
            }

            map.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

            try {
                JSONObject json = new JSONObject();
                json.put("device_uuid", App.getI().getUuid());

                JSONObject coordinates = Helper.createUserLocation();
                if (coordinates != null) {
                    json.put("coordinates", coordinates);
                }

                NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URL, null, null, json.toString().getBytes("UTF-8"), map, new Requests.EventCreator<Void>() {
                    @Override
                    public Events.Event success(int code, Void content) {
                        return DummyEvent.INSTANCE;
                    }

                    @Override
                    public Events.Event failure(int error) {
                        return DummyEvent.INSTANCE;
                    }
                }, 0, false);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Posted by disconnect() and handled by onEventAsync(LogoutEvent).
         */
        private enum LogoutEvent implements Events.Event {INSTANCE}

        /**
         * Returned where a request needs no follow-up; no handler in Connection takes it.
         */
        private enum DummyEvent implements Events.Event {INSTANCE}

        /**
         * Signs out. The cookie goes into the headers before the profile keys are removed, so the
         * sign-out request still carries the session. The local profile is cleared whatever the
         * server answers, and both outcomes end in DisconnectionEvent.
         */
        public void onEventAsync(LogoutEvent e) {
            String source = App.get().getSource();
            String username = App.API.LOGIN.get(source);
            String password = App.API.PASSWORD.get(source);

            final Map<String, String> map = new HashMap<String, String>(2);

            SharedPreferences prefs = mPrefs;

            String cookie = prefs.getString("COOKIE", null);
            if (cookie != null) {
                map.put("Cookie", cookie);
            }

            map.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

            // commit() writes synchronously, so getUser() returns null from here on, even while
            // the request is in flight.
            prefs.edit().remove("COOKIE")
                    .remove("USERID")
                    .remove("FIRSTNAME")
                    .remove("LASTNAME")
                    .remove("EMAIL")
                    .remove("AVATAR")
                    .remove("LAST_LOGIN")
                    .remove("LAST_UPDATE")
                    .commit();

            try {
                JSONObject json = new JSONObject();
                json.put("device_uuid", App.getI().getUuid());

                JSONObject coordinates = Helper.createUserLocation();
                if (coordinates != null) {
                    json.put("coordinates", coordinates);
                }

                // Success and failure map to the same relay, so the user ends signed out either
                // way.
                NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URL, null, null, json.toString().getBytes("UTF-8"), map, new Requests.EventCreator<Void>() {
                    @Override
                    public Events.Event success(int code, Void content) {
                        return new NeedLoginRelayEvent(false, false);
                    }

                    @Override
                    public Events.Event failure(int error) {
                        return new NeedLoginRelayEvent(false, false);
                    }
                }, 0, false);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Returned after a successful profile push. onEvent(CommitEvent) turns it into an
         * update-mode check using the cookie that was sent.
         */
        private static class CommitEvent implements Events.Event {
            public final String cookie;

            public CommitEvent(String cookie) {
                this.cookie = cookie;
            }
        }

        /**
         * login=false and update=true: success yields UserUpdateEvent, a 403 yields
         * DisconnectionEvent, and other failures yield NeedLoginEvent.
         */
        public void onEvent(CommitEvent e) {
            check(false, true, e.cookie);
        }

        /**
         * When connectivity returns, pushes a pending edit if its TIME is newer than the stored
         * user's last update; with no stored user nothing is sent. Example: LAST_UPDATE 1000 and
         * TIME 5000 trigger commit(), while TIME 0 does not.
         */
        public void onEvent(ConnectivityReceiver.ConnectivityRestoredEvent event) {
            User user = getUser();
            long lastUpdate = mPrefs.getLong("TIME", 0);
            if (user != null && lastUpdate > user.lastUpdate) {
                commit();
            }
        }

        /**
         * Carries a name edit from setUserName() to its background handler.
         */
        public static class UserNameChangeEvent implements Events.Event {
            public final String lastname;
            public final String firstname;

            public UserNameChangeEvent(String ln, String fn) {
                lastname = ln;
                firstname = fn;
            }
        }

        /**
         * Does no I/O itself; the edit is stored and pushed in onEventAsync(UserNameChangeEvent).
         */
        public void setUserName(String lastname, String firstname) {
            Events.MAIN.post(new UserNameChangeEvent(lastname, firstname));
        }

        /**
         * Stores the new names, stamped with the current time in TIME, unless both are empty, and
         * then calls commit(). With two empty names nothing new is stored, but an earlier pending
         * edit is still pushed. Both names must be non-null, or length() throws.
         */
        public void onEventAsync(UserNameChangeEvent e) {
            SharedPreferences prefs = mPrefs;
            if (e.firstname.length() + e.lastname.length() > 0) {
                prefs.edit().putLong("TIME", System.currentTimeMillis())
                        .putString("FIRSTNAME", e.firstname)
                        .putString("LASTNAME", e.lastname)
                        .commit();
            }
            commit();
        }

        /**
         * Pushes the locally edited profile with PUT when TIME is newer than LAST_UPDATE and a
         * cookie exists, and otherwise does nothing. Example: LAST_UPDATE 1000 and TIME 5000 send
         * updated formatted from 5000. A successful push resets TIME to 0, so a repeat call sends
         * nothing until another edit.
         */
        private void commit() {
            try {
                SharedPreferences prefs = mPrefs;
                // The default here is 0, not the -1 that getUser() uses; with no stored
                // LAST_UPDATE, any TIME above 0 qualifies.
                long lastUpdate = prefs.getLong("LAST_UPDATE", 0);

                String cookie = prefs.getString("COOKIE", null);

                long time = prefs.getLong("TIME", 0);
                if (lastUpdate < time && cookie != null) {
                    JSONObject json = new JSONObject();

                    // A missing stored value gives null, and org.json's put with a null value
                    // removes the key, so that field is left out of the body.
                    json.put("id", prefs.getString("USERID", null));
                    json.put("lastname", prefs.getString("LASTNAME", null));
                    json.put("firstname", prefs.getString("FIRSTNAME", null));
                    json.put("email", prefs.getString("EMAIL", null));
                    // The edit time is sent in Connection.DATE_FORMAT; for example, 123 ms past
                    // the second is written with the fraction 000123.
                    json.put("updated", DATE_FORMAT.format(new Date(time)));

                    String source = App.get().getSource();
                    String username = App.API.LOGIN.get(source);
                    String password = App.API.PASSWORD.get(source);

                    final Map<String, String> map = new HashMap<String, String>(2);
                    map.put("Cookie", cookie);
                    map.put("Authorization", "Basic " + B64.NORMAL.encode(username + ":" + password));

                    JSONObject coordinates = Helper.createUserLocation();
                    if (coordinates != null) {
                        json.put("coordinates", coordinates);
                    }

                    // The reply body is not inspected: any successful answer counts as accepted.
                    NetworkRequests.NOT_CACHED.putJSON(USER_URL, null, null, json.toString().getBytes("UTF-8"), map, new JSONParser<Boolean>() {
                        @Override
                        public Boolean parse(JSONObject root, int code) {
                            return true;
                        }
                    }, new Requests.EventCreator<Boolean>() {
                        @Override
                        public Events.Event success(int code, Boolean content) {
                            // Clears the pending-edit marker before asking for the re-read, so
                            // later connectivity events do not re-send this edit.
                            prefs.edit().putLong("TIME", 0).commit();
                            return new CommitEvent(cookie);
                        }

                        @Override
                        public Events.Event failure(int error) {
                            // TIME is kept on failure, so the edit is retried on the next name
                            // change or restored connection.
                            return DummyEvent.INSTANCE;
                        }
                    }, 0, true);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Sends a batch of actions to the bulk-events URL with the user's saved headers. Through
         * CommitResultEvent it reports the actions the server listed with a non-empty result code,
         * or all of them on failure; the list passed in is not modified.
         */
        public <T extends Action> void commit(final User user, final List<T> actions) {
            try {
                JSONArray array = new JSONArray();

                int i = 0;
                // Actions fill indexes 0 to n-1 in list order.
                for (T a : actions) {
                    JSONObject json = new JSONObject();
                    json.put("uuid", a.uuid);
                    json.put("event_type", a.eventType);
                    json.put("action", a.action);
                    json.put("object_type", a.objectType);
                    json.put("object_id", a.objectId);
                    json.put("date", a.date);
                    array.put(i++, json);
                }

                JSONObject coordinates = Helper.createUserLocation();
                JSONObject json = new JSONObject();
                if (coordinates != null) {
                    json.put("coordinates", coordinates);
                }
                // The coordinates object is appended after the actions as the last element, even
                // when it is empty. An empty action list therefore sends only this object.
                array.put(json);

                NetworkRequests.NOT_CACHED.postJSON(COMMIT_URL, null, null, array.toString().getBytes("UTF-8"), user.auth, new JSONParser<String[]>() {
                    @Override
                    public String[] parse(JSONObject root, int code) {
                        // Reads the per-action results from the reply's "array" field; a missing
                        // field yields an empty result.
                        JSONArray results = root.optJSONArray("array");

                        List<String> newList = new ArrayList<String>(actions.size());
                        if (results != null) {
                            int n = results.length();
                            for (int i = 0; i < n; i++) {
                                JSONObject jResult = results.optJSONObject(i);
                                if (jResult != null) {
                                    String jCode = jResult.optString("code", null);
                                    // Only entries with both a non-empty code and a non-empty uuid
                                    // are collected; entries lacking either are dropped.
                                    if (jCode != null && jCode.length() > 0) {
                                        String uuid = jResult.optString("uuid", null);
                                        if (uuid != null && uuid.length() > 0) {
                                            newList.add(uuid);
                                        }
                                    }
                                }
                            }
                        }

                        return newList.toArray(new String[newList.size()]);
                    }
                }, new Requests.EventCreator<String[]>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public CommitResultEvent<T> success(int code, String[] content) {
                        // Keeps the original Action objects whose uuid appears among the collected
                        // ones, in their list order; a returned uuid that matches no action is
                        // ignored. Each action scans the whole result array, so the cost is
                        // actions times results.
                        List<T> newList = new ArrayList<T>(content.length);
                        for (T a : actions) {
                            String uuid = a.uuid;
                            boolean contains = false;
                            for (String serialized : content) {
                                if (uuid.equals(serialized)) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (contains) {
                                newList.add(a);
                            }
                        }

                        return new CommitResultEvent<T>(user, newList);
                    }

                    @Override
                    public CommitResultEvent<T> failure(int error) {
                        // On failure, the same list instance is reported back in full.
                        return new CommitResultEvent<T>(user, actions);
                    }
                }, 0, false);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Result of commit(User, List): the user it ran for and the actions selected there.
         */
        public static class CommitResultEvent<T extends Action> implements Events.Event {
            public final User user;
            public final List<T> uncommitedActions;

            private CommitResultEvent(User user, List<T> actions) {
                this.user = user;
                this.uncommitedActions = actions;
            }
        }

        /**
         * Intermediate login outcome. onEvent(NeedLoginRelayEvent) maps login=true to
         * NeedLoginEvent, login=update=false to DisconnectionEvent, and login=false with
         * update=true to nothing.
         */
        public static class NeedLoginRelayEvent implements Events.Event {
            public final boolean update;
            public final boolean login;

            public NeedLoginRelayEvent(boolean login, boolean update) {
                this.login = login;
                this.update = update;
            }
        }

        /**
         * Re-posts a fetched user on MAIN, choosing the event type by the update flag.
         */
        public void onEvent(GetUserInfoRelayEvent e) {
            if (e.update) {
                Events.MAIN.post(new UserUpdateEvent(e.user));

            } else {
                Events.MAIN.post(new GetUserInfoEvent(e.user));
            }
        }

        public void onEvent(NeedLoginRelayEvent e) {
            if (e.login) {
                Events.MAIN.post(NeedLoginEvent.INSTANCE);

            } else if (!e.update) {
                Events.MAIN.post(DisconnectionEvent.INSTANCE);
            }
        }

        /**
         * Carries a user from check() or its offline fallback; update is true only for the re-read
         * after commit().
         */
        private static class GetUserInfoRelayEvent implements Events.Event {
            public final User user;
            public final boolean update;

            public GetUserInfoRelayEvent(User user, boolean update) {
                this.user = user;
                this.update = update;
            }
        }
    }

    /**
     * Top-level account menu entry. It holds no state, so toBundle stores only its class name and
     * fromBundle ignores the bundle.
     */
    class AccountOverview implements Overview {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_login);
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_login";
        }

        @Override
        public String getSource() {
            return App.get().getSource();
        }

        /**
         * Counts the entries on the account page: logout always counts, profile adds one, and
         * planning, bookmark and tickets add one each. Example: PROFILE and TICKETS enabled gives
         * 2 + 1 = 3, matching profile, tickets and logout in AccountDetailed.getPages().
         */
        @Override
        public int getCount() {
            int count;
            if (App.AccountFeatures.PROFILE.enabled) {
                count = 2;
            } else {
                count = 1;
            }
            if (App.AccountFeatures.PLANNING.enabled) count++;
            if (App.AccountFeatures.BOOKMARK.enabled) count++;
            if (App.AccountFeatures.TICKETS.enabled) count++;
            return count;
        }

        /**
         * Returns a new AccountDetailed wrapping this overview on each call.
         */
        @Override
        public Detailed getDetails() {
            return new AccountDetailed(this);
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public String getType() {
            return "account";
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public boolean displayCount() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public String getParentId() {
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        /**
         * Returns NaN for both coordinates, where the feature entries below return 0.
         */
        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public String getLocationName() {
            return null;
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
        public String getPlaylistId() {
            return null;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", AccountOverview.class.getName());
            return b;
        }

        public static <T extends Item.Overview> AccountOverview fromBundle(Bundle b) {
            return new AccountOverview();
        }
    }

    /**
     * Single-page detail view of the account menu. Name, id, source, parent and count come from
     * the wrapped overview.
     */
    class AccountDetailed implements Detailed {
        private final Overview mOverview;

        public AccountDetailed(Overview overview) {
            mOverview = overview;
        }

        @Override
        public String getName() {
            return mOverview.getName();
        }

        @Override
        public String getFullId() {
            return mOverview.getFullId();
        }

        @Override
        public String getSource() {
            return mOverview.getSource();
        }

        @Override
        public String getParentId() {
            return mOverview.getParentId();
        }

        @Override
        public int getCount() {
            return mOverview.getCount();
        }

        /**
         * The page's content is rebuilt from the feature flags on each getContent() call: profile,
         * plannings, bookmarks and tickets in that order when enabled, then logout.
         */
        @Override
        public List<Page> getPages() {
            List<Page> pages = new ArrayList<Page>(1);

            pages.add(new Page() {
                @Override
                public List<? extends Item.Overview> getContent() {
                    List<Item.Overview> overviews = new ArrayList<Item.Overview>(8);

                    if (App.AccountFeatures.PROFILE.enabled) {
                        overviews.add(new ProfileImpl());
                    }
                    if (App.AccountFeatures.PLANNING.enabled) {
                        overviews.add(new PlanningsOverview());
                    }
                    if (App.AccountFeatures.BOOKMARK.enabled) {
                        overviews.add(new BookmarksOverview());
                    }
                    if (App.AccountFeatures.TICKETS.enabled) {
                        overviews.add(new TicketsOverview());
                    }
                    // Logout is added unconditionally, which is the 1 that
                    // AccountOverview.getCount() starts from.
                    overviews.add(new LogoutOverview());

                    return overviews;
                }

                @Override
                public int getCount() {
                    // The page count is the overview's count, so it stays equal to the number of
                    // entries that getContent() builds.
                    return mOverview.getCount();
                }
            });

            return pages;
        }

        @Override
        public List<Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public boolean hasMore() {
            return false;
        }

        /**
         * Paging is not supported: hasMore is false, and addPage and replacePages do nothing.
         */
        @Override
        public void addPage(Page page) {
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

        @Override
        public Display getDefaultDisplay() {
            return null;
        }

        @Override
        public boolean displayMap() {
            return false;
        }

        @Override
        public boolean displayList() {
            return false;
        }

        @Override
        public boolean displaySelectionByDefault() {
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

        @Override
        public boolean isSinglePage() {
            return true;
        }

        @Override
        public void replacePages(int position, Listing.Detailed detailed) {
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
        public String getPlaylistId() {
            return null;
        }

        @Override
        public Route.PointOfInterestItem[] getPois() {
            return null;
        }

        @Override
        public String getType() {
            return "account";
        }

        @Override
        public void revertFacets() {
        }

        @Override
        public boolean displayGrid() {
            return false;
        }

        /**
         * Nests the wrapped overview's own bundle under OVERVIEW so fromBundle can rebuild it.
         */
        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", AccountDetailed.class.getName());
            b.putBundle("OVERVIEW", mOverview.toBundle());
            return b;
        }

        /**
         * Restores the overview through Bundleable.Extractor and casts it to Overview; a nested
         * bundle yielding another type fails with ClassCastException.
         */
        public static <T extends Item.Overview> AccountDetailed fromBundle(Bundle b) {
            Overview overview = (Overview) Bundleable.Extractor.fromBundle(b.getBundle("OVERVIEW"));
            return new AccountDetailed(overview);
        }
    }

    interface Overview<T extends Item.Overview> extends Account, Listing.Overview {
        Detailed<T> getDetails();
    }

    interface Detailed<T extends Item.Overview> extends Account, Listing.Detailed {
    }

    /**
     * Account entry whose update() the entries below implement to request fresh data.
     */
    interface Feature extends Item {
        void update();
    }

    /**
     * Alerts menu entry. Its name and image URL are its only state and round-trip through toBundle
     * and fromBundle.
     */
    class AlertsOverview implements Alerts.Overview {
        private final String mName;
        private String mImageUrl;

        /**
         * Takes the name from the JSON "name" field and the image from img.url when an img object
         * exists; a missing name throws NullPointerException.
         */
        public AlertsOverview(String name, String imageUrl, JSONObject json) {
            mName = json.optString("name", null);
            if (mName == null) {
                throw new NullPointerException();
            }

            JSONObject img = json.optJSONObject("img");
            mImageUrl = img != null ? img.optString("url", null) : null;
        }

        public AlertsOverview(String name, String imageUrl) {
            mName = name;
            mImageUrl = imageUrl;
        }

        /**
         * Default entry named from the account_alerts string resource, with no image.
         */
        public AlertsOverview() {
            mName = App.get().getString(R.string.account_alerts);
            mImageUrl = null;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getType() {
            return "alerts";
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_alerts";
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
        public boolean isAvailableOffline() {
            return true;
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public void update() {
            // Requests an alerts refresh without checking for a stored user.
            Events.MAIN.post(Alerts.UpdateEvent.INSTANCE);
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", AlertsOverview.class.getName());
            b.putString("NAME", mName);
            b.putString("IMAGE_URL", mImageUrl);
            return b;
        }

        public static AlertsOverview fromBundle(Bundle b) {
            String name = b.getString("NAME");
            // A bundle without IMAGE_URL yields a null image.
            String url = b.getString("IMAGE_URL", null);
            return new AlertsOverview(name, url);
        }
    }

    /**
     * Types for the logout menu entry.
     */
    interface Logout extends Item, Feature {
        interface Overview extends Logout, Item.Overview {
        }
    }

    /**
     * Stateless logout entry placed last on the account page; its update() does nothing.
     */
    class LogoutOverview implements Logout.Overview {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_logout);
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_logout";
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
        public String getType() {
            return "logout";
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
            return true;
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public void update() {
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", LogoutOverview.class.getName());
            return b;
        }

        public static LogoutOverview fromBundle(Bundle b) {
            return new LogoutOverview();
        }
    }

    /**
     * People menu entry holding a name, an optional image URL and whether the people can be
     * followed; all three round-trip through its Bundle.
     */
    class PeopleOverview implements People.Overview {
        protected final String mName;
        protected final boolean mCanFollow;

        protected String mImageUrl;

        /**
         * Reads name (required, else NullPointerException), can_follow (false when absent) and
         * img.url from json.
         */
        public PeopleOverview(String name, String imageUrl, JSONObject json) {
            mName = json.optString("name", null);
            if (mName == null) {
                throw new NullPointerException();
            }
            mCanFollow = json.optBoolean("can_follow", false);

            JSONObject img = json.optJSONObject("img");
            mImageUrl = img != null ? img.optString("url", null) : null;
        }

        public PeopleOverview(String name, String imageUrl, boolean canFollow) {
            mName = name;
            mImageUrl = imageUrl;
            mCanFollow = canFollow;
        }

        /**
         * Default entry named from the account_people string resource, with no image and following
         * off.
         */
        public PeopleOverview() {
            mName = App.get().getString(R.string.account_people);
            mImageUrl = null;
            mCanFollow = false;
        }

        @Override
        public boolean canFollow() {
            return mCanFollow;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getType() {
            return "people";
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_people";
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
        public boolean isAvailableOffline() {
            // Unlike the other account entries, this one reports that it is not available offline.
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public void update() {
            Connection.MANAGER.getUser();
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", PeopleOverview.class.getName());
            b.putString("NAME", mName);
            b.putString("IMAGE_URL", mImageUrl);
            b.putBoolean("CAN_FOLLOW", mCanFollow);
            return b;
        }

        public static PeopleOverview fromBundle(Bundle b) {
            String name = b.getString("NAME");
            String url = b.getString("IMAGE_URL", null);
            boolean canFollow = b.getBoolean("CAN_FOLLOW", false);
            return new PeopleOverview(name, url, canFollow);
        }
    }

    /**
     * Variant marked Item.FromWeb, built with the default resource name. Its bundle holds only the
     * class name, so fromBundle always yields a default instance.
     */
    class PeopleOverviewFromWeb extends PeopleOverview implements Item.FromWeb {
        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", PeopleOverviewFromWeb.class.getName());
            return b;
        }

        public static PeopleOverviewFromWeb fromBundle(Bundle b) {
            return new PeopleOverviewFromWeb();
        }
    }

    /**
     * Profile entry that is also its own detail view: getDetails returns this.
     */
    class ProfileImpl implements Profile.Overview, Profile.Detailed {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_profile);
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_profile";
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
        public int getRating() {
            return 0;
        }

        @Override
        public int getRatingCount() {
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
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public Profile.Detailed getDetails() {
            return this;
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
        public String getType() {
            return "profile";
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
            return true;
        }

        /**
         * Uses the stored user, with no network call. It posts a UserUpdateEvent and a
         * SocialStatus.UpdateEvent, or nothing when no user is stored.
         */
        @Override
        public void update() {
            User user = Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new UserUpdateEvent(user));
                Events.MAIN.post(new SocialStatus.UpdateEvent(user));
            }
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", ProfileImpl.class.getName());
            return b;
        }

        public static ProfileImpl fromBundle(Bundle b) {
            return new ProfileImpl();
        }
    }

    /**
     * Plannings entry; it holds no state, so its bundle holds only its class name.
     */
    class PlanningsOverview implements Plannings.Overview {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_plannings);
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_plannings";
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
        public String getType() {
            return "plannings";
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public String getPlaylistId() {
            return null;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public boolean displayCount() {
            // Unlike AccountOverview, this entry asks for its count to be shown.
            return true;
        }

        @Override
        public void update() {
            // Posts Plannings.UpdateEvent with the stored user; nothing happens when signed out.
            User user = Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new Plannings.UpdateEvent(user));
            }
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", PlanningsOverview.class.getName());
            return b;
        }

        public static PlanningsOverview fromBundle(Bundle b) {
            return new PlanningsOverview();
        }
    }

    /**
     * Bookmarks entry; it holds no state, so its bundle holds only its class name.
     */
    class BookmarksOverview implements Bookmarks.Overview {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_bookmarks);
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_bookmarks";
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
        public String getType() {
            return "bookmarks";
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public String getPlaylistId() {
            return null;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public void update() {
            // Posts Bookmarks.UpdateEvent with the stored user; nothing happens when signed out.
            User user = Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new Bookmarks.UpdateEvent(user));
            }
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", BookmarksOverview.class.getName());
            return b;
        }

        public static BookmarksOverview fromBundle(Bundle b) {
            return new BookmarksOverview();
        }
    }

    /**
     * Tickets entry; it holds no state, so its bundle holds only its class name.
     */
    class TicketsOverview implements Tickets.Overview {
        @Override
        public String getName() {
            return App.get().getString(R.string.account_tickets);
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_tickets";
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
        public String getType() {
            return "tickets";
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
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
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
        public String getPlaylistId() {
            return null;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public boolean displayCount() {
            return true;
        }

        @Override
        public void update() {
            // Posts Tickets.UpdateEvent with the stored user; nothing happens when signed out.
            User user = Connection.MANAGER.getUser();
            if (user != null) {
                Events.MAIN.post(new Tickets.UpdateEvent(user));
            }
        }

        @Override
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("CLASSNAME", TicketsOverview.class.getName());
            return b;
        }

        public static TicketsOverview fromBundle(Bundle b) {
            return new TicketsOverview();
        }
    }
}
