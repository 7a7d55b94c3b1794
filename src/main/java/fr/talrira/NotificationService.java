/*
 * Runs as a self-rescheduling Android service that fetches place-based notifications from a JSON
 * endpoint and shows or withdraws system notifications depending on how far the device is from
 * each place. Each start re-arms an alarm about thirty minutes ahead and posts a fetch event; the
 * background handler downloads and filters the list, and the result comes back as an event to the
 * main-thread handler. That handler and the location-update handler share mNotifs (the places
 * still being watched) and mGps (which location listener is registered), and they store trigger
 * times in shared preferences to enforce a six-hour cooldown. The service stops itself when a
 * fetch fails or when no place needs watching, leaving the alarm to restart it.
 */
package fr.talrira;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Preferences;
import fr.talrira.core.Requests;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {
    
    /**
     * Chosen once in onCreate; every fetch during this service's life uses its URL.
     */
    private JSONServer mJSONServer;
    /**
     * Located notifications kept from the last fetch so that each location update can re-check
     * them; each fetch replaces the whole array.
     */
    private Notif[] mNotifs = new Notif[0];
    /**
     * Three states: null means this service registered no location listener, false means the
     * listener from register(), and true means the one from registerActive(). onDestroy and both
     * handlers read it to release exactly the listener that was registered.
     */
    private Boolean mGps = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        App app = App.get();
        // The testing preference, defaulting to the app's own testing flag, is read only here, so
        // changing it takes effect after the service is created again.
        mJSONServer = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Preferences.TESTING.key, app.isTesting()) ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;
        // These three registrations are undone in the same order in onDestroy.
        Events.MAIN.register(this);
        Events.DATA.register(this);
        Events.GEOLOCATION.register(this);
    }
    
    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = this;
        
        // The same request code and an intent with no extras or data give an equal PendingIntent
        // on every run, so cancel() removes the previous alarm and at most one wakeup stays
        // pending.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, new Intent(context, NotificationService.class), 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis();
        alarmManager.cancel(pendingIntent);
        // From API 19, setWindow lets the system deliver the alarm anywhere in a 15-minute window
        // starting 30 minutes (1,800,000 ms) from now; older releases use set() at the 30-minute
        // mark.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setWindow(AlarmManager.RTC, time + 30*60*1000, 15*60*1000, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC, time + 30*60*1000, pendingIntent);
        }
        
        // The fetch is posted as an event so that the network call runs in the background-thread
        // handler rather than in this callback.
        Events.MAIN.post(FetchNotificationRequestEvent.INSTANCE);
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        Events.GEOLOCATION.unregister(this);
        // Only the listener mode recorded in mGps is released; null means nothing was registered.
        if (mGps != null) {
            if (mGps) {
                Locations.LISTENER.unregisterActive();
            }
            else {
                Locations.LISTENER.unregister();
            }
        }
        super.onDestroy();
    }
    
    /**
     * The current time is captured once, so the date filter here and the cooldown and location-age
     * checks in the result handler all use the same instant.
     */
    public void onEventBackgroundThread(FetchNotificationRequestEvent event) {
        final long time = System.currentTimeMillis();
        // The parser turns the response into a list of Notif, and the event creator wraps that
        // list in a NotificationsEvent or returns FailureEvent; both are handled by this service's
        // main-thread methods.
        NetworkRequests.NOT_CACHED.postJSON(mJSONServer.getUrl(), null, null, null, null, new JSONParser<List<Notif>>() {
            @Override
            public List<Notif> parse(JSONObject json, int status) {
                JSONArray notifications = json.optJSONArray("notifications");
                int count = notifications.length();
                if (count == 0) {
                    return Collections.emptyList();
                }
                List<Notif> notifs = new ArrayList<>(count);
                for (int i=0 ; i<count ; i++) {
                    JSONObject notification = notifications.optJSONObject(i);
                    if (notification != null) {
                        // Missing fields get fallback values: null strings, NaN coordinates and -1
                        // radii. Entries without an id, a name or either radius are dropped below,
                        // while NaN coordinates are kept and mark a notification that has no
                        // place.
                        String id = notification.optString("id", null);
                        String name = notification.optString("name", null);
                        float latitude = (float)notification.optDouble("lat", Double.NaN);
                        float longitude = (float)notification.optDouble("lng", Double.NaN);
                        String startDate = notification.optString("start_date", null);
                        String endDate = notification.optString("end_date", null);
                        int triggerRadius = notification.optInt("radius_trigger", -1);
                        int forgetRadius = notification.optInt("radius_forget", -1);
                        String defaultSource = notification.optString("zone", null);
                        
                        if (id != null && id.length() > 0 && name != null && name.length() > 0 && triggerRadius > -1 && forgetRadius > -1) {
                            long start = Dates.longValue(startDate);
                            long end = Dates.longValue(endDate);
                            // The entry is kept if it starts before now or on today's date, and
                            // ends after now or on today's date; for example, one ending earlier
                            // today still passes because of the same-day test.
                            if ((start <= time || Dates.isSameDay(time, start)) && (end >= time || Dates.isSameDay(time, end))) {
                                // The raw id is normalised through fullId, with the "zone" field
                                // as the source.
                                notifs.add(new Notif(NotificationService.fullId(NotificationService.this, id, defaultSource), name, latitude, longitude, triggerRadius, forgetRadius));
                            }
                        }
                    }
                }
                return notifs;
            }
        }, new Requests.EventCreator<List<Notif>>() {
            public <D extends List<Notif>> Events.Event success(int status, D notifs) {
                return new NotificationsEvent(time, notifs);
            }
            public Events.Event failure(int status) {
                return FailureEvent.INSTANCE;
            }
        }, 0, false);
    }

    /**
     * Normalises an id into "source:/path" form. Traced cases: "s:/x" gives "s:/x"; "s:/" gives
     * "s:/home"; "s:" gives "s:/home"; "" gives the default source plus ":/home"; "x" with zone
     * "z" gives "z:/x"; "/x" without a zone gives the default source plus ":/x"; "/" gives
     * ":/home" after the zone or the default source. An id whose first '/' comes before its ':'
     * falls through to the source-less branches.
     */
    static String fullId(Context context, String id, String defaultSource) {
        int i = id.indexOf(':');
        if (i != -1) {
            int j = id.indexOf('/');
            // A ':' followed later by a '/' means the id already names its source.
            if (j > i) {
                if (id.length() == j + 1) {
                    // No location id after the '/' => home
                    return id + "home";
                }
                else {
                    return id;
                }
            }
            // A source with no path, such as "s:", maps to that source's home.
            if (j == -1) {
                return id.substring(0, i) + ":/home";
            }
        }
        if (id.length() == 0) {
            // Home
            return getDefaultSource(context) + ":/home";
        }
        else if (id.charAt(0) != '/') {
            // Simple id
            if (defaultSource == null) {
                if (id.length() == 0) {
                    return getDefaultSource(context) + ":/home";
                }
                else {
                    return getDefaultSource(context) + ":/" + id;
                }
            }
            else {
                return defaultSource + ":/" + id;
            }
        }
        else {
            // Relative id
            if (defaultSource == null) {
                // An id that already starts with '/' is joined with a bare ":", and a lone "/"
                // becomes home.
                if (id.length() == 1) {
                    return getDefaultSource(context) + ":/home";
                }
                else {
                    return getDefaultSource(context) + ":" + id;
                }
            }
            else {
                if (id.length() == 1) {
                    return defaultSource + ":/home";
                }
                else {
                    return defaultSource + ":" + id;
                }
            }
        }
    }

    /**
     * Posts the notification under tag fullId and id 2, so each place has its own slot and dismiss
     * can cancel it. It then records the trigger time under "NOTIFICATION_" plus fullId with '/'
     * replaced by '_', the key that both handlers compare against the six-hour cooldown.
     */
    private void trigger(Notif notif) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText(notif.name);
        builder.setStyle(style);
        // The app name is looked up by resource name within this package at run time.
        builder.setContentTitle(this.getString(this.getResources().getIdentifier("app_name", "string", this.getPackageName())));
        builder.setContentText(notif.name);
        builder.setSmallIcon(R.drawable.ic_notification_deals);
        // Auto-cancel removes the notification when it is tapped; only-alert-once keeps a repost
        // under the same tag from sounding again.
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setColor(-1598440);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NOTIFICATION", true);
        // The full id travels as the intent's data, so MainActivity can tell which place was
        // tapped.
        intent.setData(Uri.parse(notif.fullId));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT discards any earlier matching PendingIntent, so the one attached
        // here carries the current extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        manager.notify(notif.fullId, 2, builder.build());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("NOTIFICATION_" + notif.fullId.replaceAll("/", "_"), System.currentTimeMillis()).apply();
    }

    private void dismiss(Notif notif) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The tag and id must match those used in trigger, or nothing is cancelled.
        manager.cancel(notif.fullId, 2);
    }
    
    private static String getDefaultSource(Context context) {
        return context.getString(R.string.app);
    }

    /**
     * Evaluates a fresh fetch result. With an empty list, stopSelf is requested, the loop finds
     * nothing, gps stays null, and any registered listener is released.
     */
    public void onEventMainThread(NotificationsEvent event) {
        List<Notif> notifications = event.notifications;
        if (notifications.size() == 0) {
            mNotifs = new Notif[0];
            stopSelf();
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // null: no location tracking needed, true: a notification is within 1 km (active listener)
        Boolean gps = null;
        // Collects only the located notifications that were checked this round. Notifications
        // without a place, or skipped because no location was available or they are still in
        // cooldown, are not watched on later location updates.
        List<Notif> notifs = new ArrayList<>(notifications.size());
        Location location = Locations.LISTENER.getLocation(event.time, 15*60*1000);
        for (Notif notif : notifications) {
            if (!Float.isNaN(notif.latitude) && !Float.isNaN(notif.longitude)) {
                if (location != null) {
                    String key = "NOTIFICATION_" + notif.fullId.replaceAll("/", "_");
                    long last = preferences.getLong(key, 0);
                    // The cooldown is six hours (21,600,000 ms); a missing key reads as 0, so a
                    // notification that has never triggered always passes. An expired record is
                    // removed.
                    if (event.time - last > 6*60*60*1000) {
                        if (last != 0) {
                            preferences.edit().remove(key).apply();
                        }
                        float[] distance = new float[1];
                        Location.distanceBetween(notif.latitude, notif.longitude, location.getLatitude(), location.getLongitude(), distance);
                        // distanceBetween returns metres. A distance between the two radii leaves
                        // an existing notification as it is.
                        if (distance[0] < notif.triggerRadius) {
                            trigger(notif);
                        }
                        if (distance[0] > notif.forgetRadius) {
                            dismiss(notif);
                        }
                        notifs.add(notif);
                        // gps becomes false once any place is being watched, and true if any
                        // watched place is under 1000 m away, which calls for the active listener.
                        if (gps == null) {
                            gps = false;
                        }
                        if (!gps && distance[0] < 1000f) {
                            gps = true;
                        }
                    }
                }
            }
            else {
                // Notifications without a place are posted on every fetch, with no cooldown check.
                trigger(notif);
            }
        }
        
        mNotifs = notifs.toArray(new Notif[notifs.size()]);
        // On a mode change the new listener is registered before the old one is released, so one
        // of them stays registered throughout the switch.
        if (mGps != null) {
            if (gps == null) {
                if (mGps) {
                    Locations.LISTENER.unregisterActive();
                }
                else {
                    Locations.LISTENER.unregister();
                }
            }
            else if (mGps != gps) {
                if (gps) {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                }
                else {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        }
        else if (gps != null) {
            if (gps) {
                Locations.LISTENER.registerActive();
            }
            else {
                Locations.LISTENER.register();
            }
        }
        mGps = gps;
        
        // Nothing to watch, so the service stops; the alarm set in onStartCommand starts it again
        // later.
        if (gps == null) {
            stopSelf();
        }
    }
    
    /**
     * Re-checks the stored places against each new fix. Here the cooldown is measured from the
     * current time rather than a fetch time, expired keys are not removed, and gps is null only
     * when mNotifs is empty.
     */
    public void onEventMainThread(Locations.Event event) {
        Boolean gps = null;
        Location location = event.location;
        for (Notif notif : mNotifs) {
            float[] distance = new float[1];
            Location.distanceBetween(notif.latitude, notif.longitude, location.getLatitude(), location.getLongitude(), distance);
            if (distance[0] < notif.triggerRadius && System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(this).getLong("NOTIFICATION_" + notif.fullId.replaceAll("/", "_"), 0) > 6*60*60*1000) {
                trigger(notif);
            }
            if (distance[0] > notif.forgetRadius) {
                dismiss(notif);
            }
            if (gps == null) {
                gps = false;
            }
            if (!gps && distance[0] < 1000f) {
                gps = true;
            }
        }
        
        if (mGps != null) {
            if (gps == null) {
                if (mGps) {
                    Locations.LISTENER.unregisterActive();
                }
                else {
                    Locations.LISTENER.unregister();
                }
            }
            else if (mGps != gps) {
                if (gps) {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                }
                else {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        }
        else if (gps != null) {
            if (gps) {
                Locations.LISTENER.registerActive();
            }
            else {
                Locations.LISTENER.register();
            }
        }
        mGps = gps;
        
        if (gps == null) {
            stopSelf();
        }
    }
    
    /**
     * A failed fetch simply ends this run; the pending alarm retries later.
     */
    public void onEventMainThread(FailureEvent event) {
        stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    
    
    /**
     * A payload-free singleton that acts only as a signal to start a fetch.
     */
    private static enum FetchNotificationRequestEvent implements Events.Event {
        INSTANCE,
    }
    
    /**
     * Carries the fetch time together with the filtered list, so the result handler can use the
     * same instant.
     */
    private class NotificationsEvent implements Events.Event {
        public final long time;
        public final List<Notif> notifications;
        public NotificationsEvent(long time, List<Notif> notifications) {
            this.notifications = notifications;
            this.time = time;
        }
    }
    
    /**
     * A payload-free singleton posted when the request fails.
     */
    private static enum FailureEvent implements Events.Event {
        INSTANCE,
    }

    /**
     * The device and app values come from App once, when each constant is initialised, and then
     * appear in every URL built from that constant.
     */
    private enum JSONServer {
        PRODUCTION_SERVER("notif.prod.appserver.example", 80, "/notifications.php"),
        PRE_PRODUCTION_SERVER("notif.preprod.appserver.example", 80, "/notifications.php"),
        ;

        private final String server;
        private final int port;
        private final String path;
        private final String device;
        private final String app;

        private JSONServer(String server, int port, String path) {
            this.server = server;
            this.port = port;
            this.path = path;
            App app = App.get();
            this.device = app.getDeviceSelector();
            this.app = app.getSource();
        }

        /**
         * Builds the request URL, adding the port only when it is not 80, followed by the app,
         * language, device and version query parameters.
         */
        public String getUrl() {
            StringBuilder sb = new StringBuilder(128).append("http://").append(this.server);
            if (this.port != 80) {
                sb.append(':').append(this.port);
            }
            sb.append(this.path);
            sb.append("?app=").append(this.app);
            sb.append("&lang=").append(Locales.toCode());
            sb.append("&device=").append(this.device);
            sb.append("&version=").append(81);
            return sb.toString();
        }
    }

    /**
     * Immutable record of one filtered notification; NaN coordinates mean it has no place and is
     * posted without a distance check.
     */
    private static class Notif {
        public final String fullId;
        public final String name;
        public final float latitude;
        public final float longitude;
        public final int triggerRadius;
        public final int forgetRadius;
        public Notif(String fullId, String name, float latitude, float longitude, int triggerRadius, int forgetRadius) {
            this.fullId = fullId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.triggerRadius = triggerRadius;
            this.forgetRadius = forgetRadius;
        }
    }
    
}
