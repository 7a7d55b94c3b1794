/*
 * Sends screen views and content-selection events about app items to Firebase Analytics, turning
 * each item into a short text key. The Firebase tracker maps each item to a key by type: fixed
 * keys for account, bookmark and route-selector items, a playlist id or last path segment for
 * listings, and the text after "/detail/" or after the last slash of the full id for everything
 * else. Screen tracking also derives the same kind of key for the parent and cleans the title with
 * Helper. The tracker keeps the current user id, which account events set and clear.
 */
package fr.talrira.core;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Tickets;

/**
 * Implementations turn an item, or a raw key, into an analytics event or screen view.
 */
public interface AnalyticsTracker {

    /**
     * Item-based event; implementations resolve the item to a key and delegate to the String
     * overload.
     */
    void event(Item item, App.Analytics.Action action);

    void event(String id, App.Analytics.Action action);

    /**
     * Records that item is on screen; parent may be null.
     */
    void track(Item item, Item parent);

    class GooglePlayServicesTracker implements AnalyticsTracker {

        /**
         * Final and assigned once in the constructor, so it stays the same instance for the
         * tracker's lifetime.
         */
        private final FirebaseAnalytics mTracker;
        /**
         * Null means no known logged-in user; filled from the user-info event and cleared on
         * login-needed or disconnection.
         */
        private String mUser = null;

        public GooglePlayServicesTracker() {
            App app = App.get();
            Resources resources = app.getResources();
            resources.getIdentifier("firebase_app_id", "string", app.getPackageName());
            resources.getIdentifier("firebase_api_key", "string", app.getPackageName());
            FirebaseAnalytics.getInstance(app);

            mTracker = FirebaseAnalytics.getInstance(app);
            // Collection is switched off while the app reports it is under test, so test runs send
            // no analytics.
            mTracker.setAnalyticsCollectionEnabled(!app.isTesting());

            // Registers on the main event bus so the onEventMainThread handlers below receive
            // account events.
            Events.MAIN.register(this);
        }

        /**
         * Returns the placeholder "Aucun" until a user id has been received.
         */
        protected String getUserId() {
            if (null == mUser)
                return "Aucun";

            return mUser;
        }

        public void onEventMainThread(Account.NeedLoginEvent ev) {
            mUser = null;
        }

        public void onEventMainThread(Account.DisconnectionEvent ev) {
            mUser = null;
        }

        public void onEventMainThread(Account.GetUserInfoEvent ev) {
            mUser = ev.user.id;
        }

        /**
         * Builds the key for a parent item, using the same rules as track; a null parent yields
         * null.
         */
        private String parentId(Item item) {
            if (null == item)
                return null;

            if (item instanceof Plannings)
                return "plannings";
            else if (item instanceof Tickets)
                return "tickets";
            else if (item instanceof Bookmarks)
                return "favoris";
            else if (item instanceof Alerts)
                return "alertes";
            else if (item instanceof People)
                return "utilisateurs_a_proximite";
            else if (item instanceof Profile)
                return "profil";
            else if (item instanceof Item.Selector)
                return "selection";
            else if (item instanceof Listing) {

                // A listing with a playlist id uses that id; otherwise it falls back to the last
                // path segment.
                String id = ((Listing) item).getPlaylistId();
                if (null == id) {
                    String itemId = item.getFullId();

                    // If the id has no slash, lastIndexOf gives -1 and substring(0) returns the
                    // whole id.
                    return itemId.substring(itemId.lastIndexOf('/') + 1);
                }

                return id;
            }

            // Example: "x/detail/42" gives "42", while "x/y/z" gives "z"; text after "/detail/"
            // may itself contain slashes.
            String itemId = item.getFullId();
            int detailIndex = itemId.lastIndexOf("/detail/");
			if (detailIndex == -1) {
                return itemId.substring(itemId.lastIndexOf("/") + 1);
			} else {
                return itemId.substring(detailIndex + "/detail/".length());
			}
        }

        @Override
        public void track(Item item, Item parent) {

            String parentId = parentId(parent);
            if (item instanceof AnalyticsTracker.CustomTrack) {

                AnalyticsTracker.CustomTrack track = (AnalyticsTracker.CustomTrack) item;
                String category = "custom";
                String title = track.getCustomTrackName();
                String action = track.getCustomTrackId();
                // A custom item missing either its name or its id is not tracked.
                if (null == title || null == action)
                    return;

                postTrack(category, action, title, parentId);
                return;
            }

            // The title comes from the item name with accents and whitespace replaced, so getName
            // must not return null.
            String title = AnalyticsTracker.Helper.substituteAccents(item.getName());
            if (item instanceof Plannings) {
                postTrack("mon_compte", "plannings", title, parentId);
            } else if (item instanceof Tickets) {
                postTrack("mon_compte", "tickets", title, parentId);
            } else if (item instanceof Bookmarks) {
                postTrack("mon_compte", "favoris", title, parentId);
            } else if (item instanceof Alerts) {
                postTrack("mon_compte", "alertes", title, parentId);
            } else if (item instanceof People) {
                postTrack("mon_compte", "utilisateurs_a_proximite", title, parentId);
            } else if (item instanceof Profile) {
                postTrack("mon_compte", "profil", title, parentId);
            } else if (item instanceof Item.Selector) {
                postTrack("itineraire", "selection", title, parentId);
            } else if (item instanceof Listing) {

                // Listings are reported as "playliste" with the playlist id, or as "listing" with
                // the last id segment when no playlist id exists.
                String id = ((Listing) item).getPlaylistId();
                if (null == id) {
                    String itemId = item.getFullId();
                    id = itemId.substring(itemId.lastIndexOf('/') + 1);
                    postTrack("listing", id, title, parentId);
                } else {
                    postTrack("playliste", id, title, parentId);
                }
            } else {
                String itemId = item.getFullId();
                int detailIndex = itemId.lastIndexOf("/detail/");
                if (detailIndex == -1) {
                    int lastIndex = itemId.lastIndexOf("/");
                    // The category is the item's type lower-cased, and the action is the last
                    // segment of the full id; for example, type "Event" with id "a/b/7" gives
                    // category "event" and action "7".
                    postTrack(item.getType().toLowerCase(), itemId.substring(lastIndex + 1),
                            title, parentId);
                } else {
                    postTrack("fiche", itemId.substring(detailIndex + "/detail/".length()),
                            title, parentId);
                }
            }
        }

        /**
         * Without a tracker this only writes a log line; otherwise the screen is named by title,
         * with action as the screen class.
         */
        private void postTrack(String category, String action, String title, String parent) {
            if (null == mTracker) {
                Log.e("Talrira", "AppView: " + category + " - " + action + " - " + title);
            } else {
                Activity act = App.get().getCurrentActivity();
                // With no foreground activity the screen view cannot be attached and is skipped.
                if (null != act) {
                    mTracker.setCurrentScreen(act, title, action);
                }
            }
        }

        /**
         * Picks the same key as track, but sends only the key and the action, with no category or
         * title.
         */
        @Override
        public void event(Item item, App.Analytics.Action action) {

            if (item instanceof AnalyticsTracker.CustomTrack) {

                AnalyticsTracker.CustomTrack track = (AnalyticsTracker.CustomTrack) item;
                String key = track.getCustomTrackId();
                // A custom item with a null id sends nothing.
                if (null != key)
                    event(key, action);

                return;
            }

            if (item instanceof Plannings) {
                event("plannings", action);
            } else if (item instanceof Tickets) {
                event("tickets", action);
            } else if (item instanceof Bookmarks) {
                event("favoris", action);
            } else if (item instanceof Alerts) {
                event("alertes", action);
            } else if (item instanceof People) {
                event("utilisateurs_a_proximite", action);
            } else if (item instanceof Profile) {
                event("profil", action);
            } else if (item instanceof Item.Selector) {
                event("selection", action);
            } else if (item instanceof Listing) {

                String id = ((Listing) item).getPlaylistId();
                if (null == id) {
                    String itemId = item.getFullId();
                    id = itemId.substring(itemId.lastIndexOf('/') + 1);
                    event(id, action);
                } else {
                    event(id, action);
                }
            } else {
                String itemId = item.getFullId();
                int detailIndex = itemId.lastIndexOf("/detail/");
                if (detailIndex == -1) {
                    int lastIndex = itemId.lastIndexOf("/");
                    event(itemId.substring(lastIndex + 1), action);
                } else {
                    event(itemId.substring(detailIndex + "/detail/".length()), action);
                }
            }
        }

        @Override
        public void event(String key, App.Analytics.Action action) {
            if (null == mTracker) {
                Log.e("Talrira", "AppEvent: " + key + "/" + action.getName());
            } else {

                // Each call sends one SELECT_CONTENT event whose content type is the action name
                // and whose item id is the key.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, action.getName());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
                mTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    }

    class Helper {

        /**
         * Replaces French accented letters, ligatures and a few symbols with ASCII forms, then
         * turns each whitespace character into an underscore. For example, "Fête  d'été" becomes
         * "Fete__d'ete", because two spaces give two underscores. Characters not listed pass
         * through unchanged, and a null input throws a NullPointerException.
         */
        public static String substituteAccents(String s) {
            s = s.replace('é', 'e').replace('è', 'e').replace('ê', 'e').replace('ë', 'e');
            s = s.replace('à', 'a').replace('â', 'a');
            s = s.replace('î', 'i').replace('ï', 'i');
            s = s.replace('ù', 'u').replace('û', 'u').replace('ü', 'u');
            s = s.replace('ô', 'o');
            s = s.replace('ç', 'c');
            // replaceAll takes a regex here, but these patterns have no special characters, so
            // they behave like plain replacements.
            s = s.replaceAll("æ", "ae");
            s = s.replaceAll("œ", "oe");
            s = s.replace('É', 'E').replace('È', 'E').replace('Ê', 'E').replace('Ë', 'E');
            s = s.replace('À', 'A').replace('Â', 'A');
            s = s.replace('Î', 'I').replace('Ï', 'I');
            s = s.replace('Ù', 'U').replace('Û', 'U').replace('Ü', 'U');
            s = s.replace('Ô', 'O');
            s = s.replace('Ç', 'C');
            s = s.replaceAll("Æ", "AE");
            s = s.replaceAll("Œ", "OE");
            s = s.replace('«', '"').replace('»', '"');
            s = s.replaceAll("°", "deg");
            s = s.replace('§', '-');
            s = s.replace('¤', '-');
            s = s.replaceAll("²", "^2");
            s = s.replace('€', 'e');
            s = s.replace('£', 'l');
            // The \s class matches spaces, tabs and line breaks, replacing each one separately.
            s = s.replaceAll("\\s", "_");
            return s;
        }
    }

    /**
     * Lets an item supply its own tracking name and id instead of the type-based mapping; track
     * needs both values, event needs only the id.
     */
    interface CustomTrack {
        String getCustomTrackName();
        String getCustomTrackId();
    }
}
