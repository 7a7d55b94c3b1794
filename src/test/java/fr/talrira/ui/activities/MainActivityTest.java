/*
 * Starts MainActivity under Robolectric against the local server and checks the start screen,
 * links from home blocks and notifications, back presses, the banner, the side menu, zone changes
 * and the Facebook login request. Its static helpers are shared with CommentsTest: open and start
 * build an activity and block in waitFor until the main fragment shows the wanted item. pump is
 * the polling loop everything relies on; it alternates main looper idling with real sleeps so that
 * background network work can finish. Two Application subclasses, swapped in through @Config,
 * change the starting network state or the data source.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.talrira.AppTestRunner;
import fr.talrira.apps.InstalledGuideApp;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ExitFragment;
import fr.talrira.ui.fragments.FacebookLoginFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.fragments.ZoneChangeFragment;
import fr.talrira.ui.views.HomeView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start and what the main activity hosts, against the local server (stubs/server).
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /** The device has no network when the app starts. */
    public static class OfflineDeviceApp extends InstalledGuideApp {
        @Override
        public void onCreate() {
            // The network is cleared before super.onCreate, so the app sees no connection from its
            // first check.
            shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            super.onCreate();
        }
    }

    /** A debug build: isTesting() reads the bundled data of assets/test first. */
    public static class TestingApp extends InstalledGuideApp {
        @Override
        public boolean isTesting() {
            return true;
        }
    }

    /** Starts the app on the item of a link, as a notification or a link does, and waits until it shows. */
    static MainActivity open(String fullId) throws Exception {
        // The NOTIFICATION extra and the data URI are read as a link to open;
        // "eureetloir:/allsheets/detail/1", for example, opens that sheet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("NOTIFICATION", true).setData(Uri.parse(fullId));
        // setup() drives the activity through its start lifecycle before the wait begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(activity, fullId);
        return activity;
    }

    /**
     * Runs at most 300 rounds, each advancing the looper by 100 ms and sleeping 30 ms of real
     * time, about 9 seconds of sleep in all; the final check lets a success on the last round
     * still pass.
     */
    static void pump(Callable<Boolean> until) throws Exception {
        for (int i = 0; i < 300 && !until.call(); i++) {
            // Idling runs tasks posted to the main thread, delayed ones included, while the sleep
            // gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue("timed out", until.call());
    }

    /**
     * Returns null until the MainFragment exists and has a view, so waitFor can poll it from the
     * very start.
     */
    static Item.Detailed shown(MainActivity activity) {
        ItemFragment<?> main = (ItemFragment<?>) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        return main == null || main.getView() == null ? null : main.getItem();
    }

    /** Taps the side menu entry with that name. */
    static void openEntry(MainActivity activity, String name) {
        ViewGroup entries = (ViewGroup) activity.findViewById(R.id.side_menu_view).findViewById(R.id.entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView label = (TextView) entries.getChildAt(i).findViewById(R.id.name);
            // Rows without a name label are skipped; the first row whose label matches is tapped.
            if (label != null && name.equals(label.getText().toString())) {
                entries.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    static void waitFor(final MainActivity activity, final String fullId) throws Exception {
        // The item must match by full id; any other item that shows first keeps the loop waiting.
        pump(() -> shown(activity) != null && fullId.equals(shown(activity).getFullId()));
    }

    static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // With no link, the app starts on the home of eureetloir.
        waitFor(activity, "eureetloir:/home");
        return activity;
    }

    @Test
    public void startsOnlineWithTheMenusAndTheHome() throws Exception {
        final MainActivity activity = start(null);
        // Starting with network makes online data the current source.
        assertSame(Online.DATA, Version.CURRENT.getDelegate());
        assertTrue(((MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG)).getView() instanceof HomeView);
        MenusFragment menus = (MenusFragment) activity.getSupportFragmentManager().findFragmentByTag(MenusFragment.TAG);
        // Three menus, the second being vieilleville's.
        assertEquals(3, menus.getItems().size());
        assertEquals("vieilleville:/", menus.getItems().get(1).getFullId());
        assertNotNull(activity.findViewById(R.id.side_menu_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_button).getVisibility());
    }

    @Test
    @Config(application = OfflineDeviceApp.class)
    public void withoutNetworkNorOfflineDataShowsTheNoDataScreen() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With neither network nor offline data, the activity finishes itself and starts
        // NoDataActivity.
        pump(() -> activity.isFinishing());
        assertEquals(NoDataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeBlockLinkOpensTheItemAndBackReturns() throws Exception {
        final MainActivity activity = start(null);
        ViewGroup blocks = (ViewGroup) activity.findViewById(R.id.blocks);
        WebView block = (WebView) blocks.getChildAt(0);
        // Calling the block's WebViewClient directly stands in for a tap on a link;
        // "ms-goto:/agenda" opens the agenda of the current zone.
        shadowOf(block).getWebViewClient().shouldOverrideUrlLoading(block, "ms-goto:/agenda");
        waitFor(activity, "eureetloir:/agenda");
        activity.onBackPressed();
        waitFor(activity, "eureetloir:/home");
        assertTrue(shown(activity) instanceof Home.Detailed);
    }

    /**
     * A block's link to an outside app that no installed app handles is consumed without a crash,
     * and a link to the companion app is consumed too rather than loaded as a page.
     */
    @Test
    public void homeBlockLinkThatNoAppHandlesIsConsumedWithoutCrash() throws Exception {
        final MainActivity activity = start(null);
        ViewGroup blocks = (ViewGroup) activity.findViewById(R.id.blocks);
        WebView block = (WebView) blocks.getChildAt(0);
        WebViewClient client = shadowOf(block).getWebViewClient();
        // A true return means the link was consumed and not loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(block, "ms-goto-app:open"));
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the next call proves the app handles that case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(block, "ms-goto-ext:nosuchscheme://x"));
    }

    @Test
    public void backOnTheRootAsksThenExits() throws Exception {
        final MainActivity activity = start(null);
        // On the root, the first back press does not exit but shows the ExitFragment dialog.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG);
        exit.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startupBannerOpensItsTarget() throws Exception {
        final MainActivity activity = start(null);
        final View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Tapping the banner hides it at once; its target, the agenda, opens afterwards.
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        pump(() -> shown(activity).getFullId().endsWith(":/agenda"));
    }

    @Test
    public void notificationLinkOpensTheItem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("NOTIFICATION", true).setData(Uri.parse("eureetloir:/allsheets/detail/1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(activity, "eureetloir:/allsheets/detail/1");
        assertTrue(shown(activity) instanceof Sheet.Detailed);
    }

    @Test
    public void sideMenuEntryOpensItsItem() throws Exception {
        final MainActivity activity = start(null);
        ViewGroup entries = (ViewGroup) activity.findViewById(R.id.side_menu_view).findViewById(R.id.entries);
        // The third side menu entry (child 2) leads to "decouvrir".
        entries.getChildAt(2).performClick();
        waitFor(activity, "eureetloir:/decouvrir");
    }

    static void moveTo(double latitude, double longitude) {
        // A fix from the network provider, stamped with the current time, is fed to the shadow
        // location manager.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void movingIntoAnotherZoneOffersItsHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission and the first fix are in place before Locations.LISTENER.setup, and the
        // app then starts on vieilleville's home instead of the default one.
        moveTo(48.447, 1.488);
        Locations.LISTENER.setup(app);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "vieilleville:/home");
        // A second fix, in another zone, makes the app offer the change through
        // ZoneChangeFragment; OK opens that zone's home.
        moveTo(48.435, 1.506);
        pump(() -> activity.getSupportFragmentManager().findFragmentByTag(ZoneChangeFragment.TAG) != null);
        DialogFragment change = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ZoneChangeFragment.TAG);
        change.getDialog().findViewById(R.id.ok).performClick();
        waitFor(activity, "lacdesaulnes:/home");
    }

    @Test
    @Config(application = TestingApp.class)
    public void debugBuildReadsTheBundledTestData() throws Exception {
        MainActivity activity = start(null);
        // With isTesting() true, the home comes from the bundled test data and is named "Test
        // home".
        assertEquals("Test home", shown(activity).getName());
    }

    @Test
    public void facebookCredentialRequestOpensTheLoginDialog() throws Exception {
        MainActivity activity = start(null);
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // A NeedCredentialEvent posted on the main bus with request id 7 and the main fragment
        // shows the login dialog in that fragment's child manager, with the id passed as
        // REQUEST_ID.
        Events.MAIN.post(new Facebook.NeedCredentialEvent(7, main));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = main.getChildFragmentManager().findFragmentByTag(FacebookLoginFragment.TAG);
        assertEquals(7, login.getArguments().getInt("REQUEST_ID"));
    }
}
