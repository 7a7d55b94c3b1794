/*
 * Runs the app under Robolectric to check that ranged beacons become notifications and that sheet
 * actions reach the account server in analytics batches. The beacon tests answer the Bluetooth
 * dialog of MainActivity and build BeaconService from the intent the app queued. They then wait
 * until the service has stored its beacon list and hand fake ranging results straight to the
 * library's registered notifiers. Notifications are read back from the shadow NotificationManager
 * by uuid. The analytics tests post or trigger events, advance the main looper one minute per tick
 * to fire the send timer, and poll the server's record of received batches over HTTP.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import fr.talrira.BeaconService;
import fr.talrira.apps.InstalledGuideApp;
import fr.talrira.AppTestRunner;
import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.BluetoothDialogFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.views.SheetView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Beacon notifications (BluetoothDialogFragment, BeaconService, the beacon API of
 * stubs/server/Beacons.java) and usage analytics (EventAnalytics batches sent to the account API,
 * stubs/server/Analytics.java). In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class BeaconsAnalyticsTest {

    /** The app on a device with Bluetooth LE. */
    public static class BeaconsApp extends InstalledGuideApp {
        /**
         * The feature is declared before super.onCreate so that it is already in place while the
         * app's own startup runs; the Bluetooth dialog tests depend on it.
         */
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    /** Beacons of stubs/server/data/beacons/ibeacons.json */
    private static final String CATHEDRAL = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final String OFFICE = "f7826da6-4fa2-4e98-8024-bc5b71e0894f";
    /**
     * One character short of a uuid: the tests append a weekday digit from 0 to 6, giving seven
     * market beacons, one per day.
     */
    private static final String MARKET = "f7826da6-4fa2-4e98-8024-bc5b71e0890";
    /**
     * The link that the cathedral notification opens, and the sheet whose actions the analytics
     * tests send.
     */
    private static final String SHEET = "eureetloir:/allsheets/detail/1";
    /** A beacon uuid that the beacon API's list does not hold. */
    private static final String UNLISTED = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    /**
     * Set by startService and replaced when the cooldown test restarts the service, so destroy
     * always acts on the running instance.
     */
    private ServiceController<BeaconService> mService;

    /** The next start of BeaconService that the app asked for (MainActivity also starts NotificationService). */
    private static Intent nextBeaconServiceStart() {
        Intent started;
        do {
            // Each call takes one intent off the queue, so starts of other services are consumed
            // and skipped.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BeaconService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Starts the service as MainActivity asked and waits for the beacons of the beacon API. */
    private BeaconService startService() throws Exception {
        Intent started = nextBeaconServiceStart();
        // Flags 0 and start id 1; the restart in the cooldown test uses start id 2.
        mService = Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
        final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BEACONS", 0);
        // The LAST_MAJ key appears once the service has saved the downloaded beacons; before that,
        // ranging would find no beacon to match.
        MainActivityTest.pump(() -> prefs.contains("LAST_MAJ"));
        return mService.get();
    }

    /** What the library hands over when it ranges these beacons (uuid, major, minor each). */
    private static void range(String... ids) {
        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; i < ids.length; i += 3) {
            // Each triple of ids gives one beacon, so ids.length must be a multiple of 3. Tx power
            // and rssi are fixed, so the beacons differ only by their ids.
            beacons.add(new Beacon.Builder().setId1(ids[i]).setId2(ids[i + 1]).setId3(ids[i + 2])
                    .setManufacturer(0x004c).setBeaconTypeCode(0x0215).setTxPower(-59).setRssi(-62).build());
        }
        Region region = new Region("Region", null, null, null);
        // Calls every notifier that the app registered, as the library would after a scan, with no
        // Bluetooth scanning involved.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, region);
        }
        // Runs the work the service posted to the main looper, so notifications exist before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(String uuid) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the beacon uuid as tag and id 3; null means none was
        // posted for that pair.
        return shadowOf(manager).getNotification(uuid, 3);
    }

    private static void clearNotifications() {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    @Config(application = BeaconsApp.class)
    public void bluetoothThenABeaconNotificationOpensItsLink() throws Exception {
        MainActivity activity = MainActivityTest.start(null);
        // The dialog is there on first start because BeaconsApp declares Bluetooth LE.
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BluetoothDialogFragment.TAG);
        ask.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog is what turns the adapter on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        startService();

        range(CATHEDRAL, "1", "1");
        Notification notification = notification(CATHEDRAL);
        assertEquals("Welcome to the Cathedral of Saint-Aubin", notification.extras.getString(Notification.EXTRA_TEXT));
        // The intent wrapped in the notification's PendingIntent, started as a new activity to
        // check where the tap leads.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        MainActivityTest.waitFor(opened, SHEET);
    }

    @Test
    @Config(application = BeaconsApp.class)
    public void beaconsNeedBluetoothThenFollowTheirWeeklyWindowAndCooldown() throws Exception {
        // Declined: not asked again, and the service stops itself while Bluetooth is off.
        MainActivity activity = MainActivityTest.start(null);
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BluetoothDialogFragment.TAG);
        ask.getDialog().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextBeaconServiceStart();
        BeaconService off = Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1).get();
        // With the dialog declined, Bluetooth stays off and the service stops itself on its first
        // command.
        assertTrue(shadowOf(off).isStoppedBySelf());
        MainActivity again = MainActivityTest.start(null);
        // A second start no longer shows the dialog once it has been declined.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(BluetoothDialogFragment.TAG));

        // Bluetooth on: the market beacon of today notifies, tomorrow's and unknown ones do not.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startService();
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6: Monday gives (2+5)%7=0,
        // Sunday gives (1+5)%7=6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Three beacons in one ranging: today's market, tomorrow's market, and a uuid absent from
        // the list; only the first may notify.
        range(MARKET + today, "2", "" + today, MARKET + (today + 1) % 7, "2", "" + (today + 1) % 7,
                "00000000-0000-0000-0000-000000000001", "1", "1");
        assertNotNull(notification(MARKET + today));
        assertNull(notification(MARKET + (today + 1) % 7));
        assertEquals(1, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        // An action fires once in 12 hours, a restart of the service included (which keeps the
        // beacons: the office's fires).
        range(CATHEDRAL, "1", "1");
        assertNotNull(notification(CATHEDRAL));
        clearNotifications();
        // The same beacon again within the cooldown: nothing is posted, even though the first
        // notification was cleared.
        range(CATHEDRAL, "1", "1");
        assertNull(notification(CATHEDRAL));
        mService.destroy();
        // Built without an intent and not waited on, since the beacon list is kept from the
        // previous run; the cathedral's cooldown survives too.
        mService = Robolectric.buildService(BeaconService.class).create().startCommand(0, 2);
        range(CATHEDRAL, "1", "1", OFFICE, "1", "2");
        assertNull(notification(CATHEDRAL));
        assertEquals("The tourist office lends audio guides", notification(OFFICE).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A beacon that the downloaded list does not name gives no notification, whatever its uuid. */
    @Test
    @Config(application = BeaconsApp.class)
    public void aBeaconMissingFromTheDownloadedListGivesNoNotification() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivityTest.start(null);
        startService();
        // The unlisted beacon comes first in the same ranging, so the cathedral's notification
        // also shows that it does not stop processing.
        range(UNLISTED, "4321", "1234", CATHEDRAL, "1", "1");
        assertNotNull(notification(CATHEDRAL));
        assertNull(notification(UNLISTED));
    }

    // ---- analytics

    /** The analytics batches that the account API received from this install, oldest first. */
    private static JSONArray batches() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The server files batches by the install's uuid, which is URL-encoded into the query.
        Request request = new Request.Builder().url(App.API.getServer() + "/myaccount/bulks/events?mobile_uid="
                + Uri.encode(App.get().getUuid())).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONArray("batches");
        }
    }

    private static JSONArray accepted(int batch) throws Exception {
        // The actions of that batch which the server accepted, in the order given by batches.
        return batches().getJSONObject(batch).getJSONArray("accepted");
    }

    /** The analytics timer ticks every minute. */
    private static void tick() throws Exception {
        // Runs every main looper task due within the next 60 seconds, which fires the analytics
        // timer once.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
    }

    private static String types(JSONArray actions) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            // optString gives "" when an action has no type, so a view of sheet 1 reads "VIEW  1;"
            // with two spaces.
            sb.append(action.getString("event_type")).append(' ').append(action.optString("type")).append(' ')
                    .append(action.getString("object_id")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void sheetActionsAreQueuedThenSentToTheAccountApi() throws Exception {
        // With the NOTIFICATION extra and the sheet link as data, the activity opens straight on
        // that sheet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("NOTIFICATION", true).setData(Uri.parse(SHEET));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivityTest.waitFor(activity, SHEET);
        SheetView sheet = (SheetView) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
        sheet.findViewById(R.id.top_banner).findViewById(R.id.sheet_action_phonecall).performClick();
        sheet.findViewById(R.id.footer).findViewById(R.id.sheet_action_email).performClick();
        sheet.findViewById(R.id.top_banner).findViewById(R.id.sheet_action_navigation).performClick();
        // Clicks only queue actions; nothing goes out before the timer fires.
        assertEquals(0, batches().length());

        tick();
        MainActivityTest.pump(() -> batches().length() == 1);
        String sent = types(accepted(0));
        assertTrue(sent, sent.contains("VIEW  1;"));
        assertTrue(sent, sent.contains("CONTACT SHEET_CONTACT_APPMOBILE_PHONE 1;"));
        assertTrue(sent, sent.contains("CONTACT SHEET_CONTACT_APPMOBILE_MAIL 1;"));
        assertTrue(sent, sent.contains("carte  1;"));
        // Four actions: the sheet view plus the three clicked buttons.
        assertEquals(4, accepted(0).length());
    }

    @Test
    public void analyticsWaitThreeMinutesBetweenBatchesUnlessMoreThanTwentyAreQueued() throws Exception {
        MainActivityTest.start(null);
        Item sheet = Web.Utils.getOverview(SHEET);
        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.CALL);
        tick();
        MainActivityTest.pump(() -> batches().length() == 1);

        // The next minute's tick sends nothing: the last batch went less than 3 minutes ago.
        App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.EMAIL);
        // Two more minutes make two minutes since the first batch, still under three, so the EMAIL
        // action stays queued.
        tick();
        tick();
        // Gives any request that might still be in flight time to reach the server before the
        // count is checked.
        Thread.sleep(500);
        assertEquals(1, batches().length());

        // The 21st queued action sends them all at once.
        for (int i = 0; i < 20; i++) {
            // With EMAIL still queued, these 20 bring the queue to 21 and trigger a send without
            // any tick.
            App.Analytics.Tracker.postEvent(sheet, App.Analytics.Action.WEB);
        }
        MainActivityTest.pump(() -> batches().length() == 2);
        // 1 EMAIL + 20 WEB = 21 accepted actions.
        assertEquals(21, accepted(1).length());
    }

    @Test
    public void rejectedActionsAreDroppedWithTheBatch() throws Exception {
        MainActivityTest.start(null);
        // A sheet that the guide no longer has (an offline copy's, say) is refused by the server.
        App.Analytics.Tracker.postEvent(Web.Utils.getOverview(SHEET), App.Analytics.Action.CALL);
        // The server refuses this id, so the batch carries one accepted and one rejected action.
        App.Analytics.Tracker.postEvent(Web.Utils.getOverview("eureetloir:/allsheets/detail/999999"), App.Analytics.Action.CALL);
        tick();
        MainActivityTest.pump(() -> batches().length() == 1);
        assertEquals(1, accepted(0).length());
        assertEquals(1, batches().getJSONObject(0).getJSONArray("rejected").length());

        // The queue is emptied: nothing is sent again.
        final SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("events_analytics", 0);
        // Once the batch is sent, the queue preferences keep only the LAST_UPDATE key, so no
        // action is left to resend.
        MainActivityTest.pump(() -> queue.getAll().size() == 1 && queue.contains("LAST_UPDATE"));
    }
}
