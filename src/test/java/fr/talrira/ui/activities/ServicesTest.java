/*
 * Runs the notification service, push registration, location reporting, connectivity handling and
 * permission screens under Robolectric, then checks what the app shows and what the local server
 * received. runService and gpsTo set where the device is and feed GPS locations. posted finds a
 * notification by the item URI its tap opens. get reads the server's JSON, with an optional
 * Authorization header. network switches the simulated connection, and assertAsksAndCloses checks
 * a permission screen's request and how it ends. runService, gpsTo and network idle the main
 * looper after acting, so assertions see work posted by broadcasts and location callbacks.
 */
package fr.talrira.ui.activities;

import static fr.talrira.ui.activities.MainActivityTest.moveTo;
import static fr.talrira.ui.activities.MainActivityTest.pump;
import static fr.talrira.ui.activities.MainActivityTest.start;
import static fr.talrira.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.NotificationService;
import fr.talrira.core.App;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.GMS;
import fr.talrira.core.InternetPermissionActivity;
import fr.talrira.core.Locations;
import fr.talrira.core.LocationPermissionActivity;
import fr.talrira.core.MicrophonePermissionActivity;
import fr.talrira.core.SignificantLocationChanges;
import fr.talrira.core.StoragePermissionActivity;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.NotificationFragment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Geo-notifications, push registration and messages, significant location changes, connectivity and
 * runtime permissions, against the local server (stubs/server).
 */
@RunWith(AppTestRunner.class)
public class ServicesTest {

    /** Sheet 30 (a hotel with a coupon, 81 m from sheet 22, another one) and points 150 m and 650 m east of it. */
    private static final double LAT = 48.4476, LNG = 1.4877, LNG_150M = 1.4897, LNG_650M = 1.4965;
    /**
     * Full id of sheet 30; the service's notifications carry it as the data of their tap intent,
     * which is how posted finds them.
     */
    private static final String ITEM = "eureetloir:/allsheets/detail/30";

    /**
     * Blocking GET on url, with the body parsed as one JSON object; try-with-resources closes the
     * response. A body that is not a JSON object makes JSONObject throw.
     */
    private static JSONObject get(String url, String authorization) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        // Only the account events call passes credentials; the push registration list is read
        // without them.
        if (authorization != null) request.header("Authorization", authorization);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Scans the posted notifications for one whose content intent carries fullId as its data.
     * Returns null when none does, which the tests read as not posted or withdrawn.
     */
    private static Notification posted(String fullId) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (fullId.equals(shadowOf(notification.contentIntent).getSavedIntent().getDataString())) {
                return notification;
            }
        }
        return null;
    }

    /** The device is at (lat, lng) with the location permission; the service starts as MainActivity or its alarm starts it. */
    private static NotificationService runService(double lat, double lng) throws Exception {
        // Granted first so that the listener setup and the service may request location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(lat, lng);
        Locations.LISTENER.setup(RuntimeEnvironment.getApplication());
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The condition turns true once a request is registered on the GPS or the network
        // provider, or once the service has stopped itself.
        pump(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                || !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty() || shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A GPS fix, as the service's active listener gets them within 1 km of a notification. */
    private static void gpsTo(double latitude, double longitude) {
        // Moves the main looper clock 2 seconds ahead, running what falls due, before the new
        // location is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed realtime are set to now, so the location carries
        // current timestamps.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to the listeners registered with the location manager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Geo-notifications: near a notification of the server, the service posts it; tapping it opens the item. */
    @Test
    public void nearbyNotificationIsPostedAndOpensItsItem() throws Exception {
        // MainActivity's start is expected to launch NotificationService. The activity is then
        // torn down, so the service runs without an activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(NotificationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        main.pause().stop().destroy();

        runService(LAT, LNG);
        Notification notification = posted(ITEM);
        assertNotNull(notification);
        assertEquals("Hôtel de la Cathédrale", shadowOf(notification).getContentText().toString());

        // The tap is replayed by starting MainActivity with the notification's saved intent, whose
        // data is ITEM.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(activity, ITEM);
        assertTrue(MainActivityTest.shown(activity) instanceof Sheet.Detailed);
    }

    /**
     * Geo-notification rules: only the notifications valid today within radius_trigger are posted;
     * a move within radius_forget keeps one, a move beyond it withdraws it; beyond 1 km of all, GPS
     * gives way to low-power updates.
     */
    @Test
    public void notificationRadiiDecidePostingAndWithdrawal() throws Exception {
        NotificationService service = runService(LAT, LNG);
        // At the sheet itself exactly one notification is posted, the one for sheet 30.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertNotNull(posted(ITEM));

        // 150 m east stays within radius_forget, so the notification stays. 650 m east is beyond
        // it, so the notification is withdrawn while the service keeps running.
        gpsTo(LAT, LNG_150M);
        assertNotNull(posted(ITEM));
        gpsTo(LAT, LNG_650M);
        assertNull(posted(ITEM));
        assertFalse(shadowOf(service).isStoppedBySelf());

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // 49.5, 3.0 is beyond 1 km of the notifications, so the GPS request is dropped and only
        // network updates remain.
        gpsTo(49.5, 3.0);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // Destroyed before the next runService builds a new service instance.
        service.onDestroy();
        // The expired notification of sheet 7 does not show, even at its place.
        runService(48.435, 1.505);
        assertNull(posted("eureetloir:/allsheets/detail/7"));
    }

    /** Geo-notification rules: a notification posted less than 6 h ago is not posted again by the next fetch; after 6 h it is. */
    @Test
    public void postedNotificationIsQuietForSixHours() throws Exception {
        // The first run posts the notification; cancelling it does not clear the service's record
        // of that post, so the second run stays quiet.
        runService(LAT, LNG).onDestroy();
        assertNotNull(posted(ITEM));
        notifications().cancelAll();

        runService(LAT, LNG).onDestroy();
        assertNull(posted(ITEM));

        // The record is keyed by NOTIFICATION_ plus the full id with its slashes turned into
        // underscores, and holds a time in milliseconds. Moving it back 7 h, past the 6 h window,
        // lets the third run post again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("NOTIFICATION_eureetloir:_allsheets_detail_30", System.currentTimeMillis() - 7 * 60 * 60 * 1000L).apply();
        runService(LAT, LNG);
        assertNotNull(posted(ITEM));
    }

    /** Push: the start registers the push token with the server; a push message opens the app on NotificationFragment. */
    @Test
    public void pushTokenIsRegisteredAndAMessageIsShown() throws Exception {
        // The condition given to pump is that GMS.INSTANCE has a registration id.
        pump(() -> GMS.INSTANCE.getRegistrationId() != null);
        String token = GMS.INSTANCE.getRegistrationId();
        // The server lists the registrations it received; the one with this token must name the
        // app id eureetloir and carry no oldRegId.
        JSONArray registrations = get("https://api.example/push/register", null).getJSONArray("registrations");
        JSONObject mine = null;
        for (int i = 0; i < registrations.length(); i++) {
            if (token.equals(registrations.getJSONObject(i).getString("regId"))) mine = registrations.getJSONObject(i);
        }
        // If no entry matched, mine is still null and this throws, failing the test.
        assertEquals("eureetloir", mine.getString("idApp"));
        assertFalse(mine.has("oldRegId"));

        // A push message arrives as a MainActivity intent with its text in the
        // NOTIFICATION_MESSAGE extra.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_MESSAGE", "Fête des lumières ce soir");
        MainActivity activity = start(push);
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag(NotificationFragment.TAG) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NotificationFragment.TAG);
        assertEquals("Fête des lumières ce soir", ((TextView) dialog.getDialog().findViewById(R.id.notification_message)).getText().toString());
        // OK dismisses the dialog; once the looper is idle, the fragment is gone from the manager.
        dialog.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NotificationFragment.TAG));
    }

    /** A significant location change reaches the account API's events with the install's uuid. */
    @Test
    public void significantLocationChangeIsReported() throws Exception {
        start(null);
        String source = App.get().getSource();
        String uuid = App.get().getUuid();
        // Sends the location with the destination id configured for this app's source; the server
        // is then asked for the event.
        SignificantLocationChanges.update(48.4472f, 1.4871f, App.API.DESTINATION_ID.get(source));
        // Basic credentials built from the source's login and password; NO_WRAP keeps the Base64
        // text on one line, as an HTTP header value needs.
        String basic = "Basic " + Base64.encodeToString((App.API.LOGIN.get(source) + ":" + App.API.PASSWORD.get(source)).getBytes("UTF-8"), Base64.NO_WRAP);
        // A one-slot array, because the lambda cannot assign a local variable; it holds the
        // matching event once found.
        final JSONObject[] found = new JSONObject[1];
        // Polls the account events until one carries this install's uuid.
        pump(() -> {
            JSONArray events = get("https://api.example/myaccount/events", basic).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (uuid.equals(events.getJSONObject(i).optString("uuid"))) found[0] = events.getJSONObject(i);
            }
            return found[0] != null;
        });
        assertEquals("LOCATION", found[0].getString("event_type"));
        assertEquals("add", found[0].getString("action"));
        // The destination the server received equals the one that was sent.
        assertEquals(found[0].getString("received_destination"), found[0].getString("destination_id"));
        assertEquals(48.4472, found[0].getJSONObject("coordinates").getDouble("latitude"), 1e-4);
        assertEquals(1.4871, found[0].getJSONObject("coordinates").getDouble("longitude"), 1e-4);
        assertFalse(found[0].has("user_id"));
    }

    /**
     * true sets an active Wi-Fi network in the CONNECTED state, false sets none. The broadcast
     * then tells the receivers, and idling runs them.
     */
    private static void network(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The connectivity broadcasts disable the online-only side menu entries, then enable them again. */
    @Test
    public void connectivityLostAndRestoredDisablesAndEnablesOnlineEntries() throws Exception {
        MainActivity activity = start(null);
        // The first side menu entry whose name view is registered with Events.MAIN is taken as the
        // online-only entry. If there is none, online stays null and the first assertion throws.
        ViewGroup entries = (ViewGroup) activity.findViewById(R.id.side_menu_view).findViewById(R.id.entries);
        View online = null;
        for (int i = 0; i < entries.getChildCount() && online == null; i++) {
            View name = entries.getChildAt(i).findViewById(R.id.name);
            if (name != null && Events.MAIN.isRegistered(name)) online = name;
        }
        assertTrue(online.isEnabled());
        network(false);
        assertFalse(online.isEnabled());
        network(true);
        assertTrue(online.isEnabled());
    }

    /** Runtime permissions: without the internet permission, the connectivity broadcast opens InternetPermissionActivity, which asks and closes. */
    @Test
    public void missingInternetPermissionIsAskedAndTheActivityCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With INTERNET denied, the connectivity broadcast is expected to start
        // InternetPermissionActivity. Other activities may start before it, so the started intents
        // are drained until that one appears.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !InternetPermissionActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertAsksAndCloses(Robolectric.buildActivity(InternetPermissionActivity.class, started).setup().get(),
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    /**
     * Checks the requested permissions in order. An answer with a foreign request code must leave
     * the screen open; an answer with its own code must finish it. The zero-filled grant array
     * means every permission granted, since PERMISSION_GRANTED is 0.
     */
    private static void assertAsksAndCloses(Activity activity, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[permissions.length]);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[permissions.length]);
        assertTrue(activity.isFinishing());
    }

    /** Runtime permission rules: each permission screen asks for its own permissions and closes on the answer, whatever it is. */
    @Test
    public void eachPermissionScreenAsksItsPermissionsThenCloses() throws Exception {
        assertAsksAndCloses(Robolectric.buildActivity(CameraPermissionActivity.class).setup().get(), Manifest.permission.CAMERA);
        assertAsksAndCloses(Robolectric.buildActivity(MicrophonePermissionActivity.class).setup().get(), Manifest.permission.RECORD_AUDIO);
        assertAsksAndCloses(Robolectric.buildActivity(StoragePermissionActivity.class).setup().get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The location screen asks for fine and then coarse location, in that order.
        assertAsksAndCloses(Robolectric.buildActivity(LocationPermissionActivity.class).setup().get(),
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
