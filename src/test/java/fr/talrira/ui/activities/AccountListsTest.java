/*
 * Drives MainActivity under Robolectric against a local HTTP server through the account lists of a
 * signed-in user. startSignedIn stores the session cookie in the "user" preferences before the
 * activity starts, so the app signs itself in. openAccountEntry posts the event a menu row would
 * post and waits until the main fragment shows the expected screen class. row, list and text then
 * read the laid-out rows of that screen. call and bookmark reach the account API directly over
 * OkHttp with the same cookie, to seed or undo server state and to check what the app sent. Tests
 * that add server state remove it in finally, since the server keeps it between tests.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Planning;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Tickets;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AlertFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.views.AlertsView;
import fr.talrira.ui.views.BookmarksView;
import fr.talrira.ui.views.PlanningView;
import fr.talrira.ui.views.PlanningsView;
import fr.talrira.ui.views.TicketsView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The account lists against the local server (stubs/server: AccountApi, AccountLists): my
 * bookmarks, plannings and one planning, tickets, alerts, a new alert, one alert and closing it,
 * then the rules under them. The user of the server's seeded session is signed in from a stored
 * cookie. In this package for the helpers of MainActivityTest. A tall screen, so that every row of
 * a list is laid out under its map.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AccountListsTest {

    /**
     * The cookie as name=value: stored as the app's COOKIE preference and also sent by call, so
     * the app and the direct calls act as the same user.
     */
    private static final String SESSION = "stub_session=valbourg-demo";
    /**
     * Base URL of the account API; call appends paths to it.
     */
    private static final String API = "https://api.example/myaccount";
    /**
     * One client shared by every direct call of all tests.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private MainActivity mActivity;

    /** Starts the app with the stored session, as after an earlier sign-in (see SocialTest). */
    private void startSignedIn() throws Exception {
        // commit() writes synchronously, so the cookie is stored before the activity starts and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("COOKIE", SESSION).commit();
        mActivity = MainActivityTest.start(null);
        // The user exists once the connection manager has resolved the session from the cookie;
        // lists opened earlier would belong to nobody.
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() != null);
    }

    /** Opens an entry of the account menu, as its row does, and waits for its screen. */
    private View openAccountEntry(Item.Overview entry, Class<? extends View> screen) throws Exception {
        // The screen then becomes the main fragment's view, so waiting on its class tells when
        // navigation has finished.
        Events.DATA.post(new Item.OverviewEvent(entry, null));
        MainActivityTest.pump(() -> screen.isInstance(main().getView()));
        return main().getView();
    }

    /**
     * Null until the main fragment has been added, which callers only reach after a start.
     */
    private Fragment main() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    /**
     * The list is the first child of the listing_content container; another layout would make
     * these casts fail.
     */
    private static ListAdapterView list(View screen) {
        return (ListAdapterView) ((ViewGroup) screen.findViewById(R.id.listing_content)).getChildAt(0);
    }

    /** The row of the list whose view `id` shows `text`, or null. */
    private static View row(View screen, int id, String text) {
        ListAdapterView list = list(screen);
        // Only laid-out child views are searched, not the adapter's items, so a row that is not
        // laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Rows without that view, or with a view of another kind, are skipped rather than
            // failing the cast.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and posted callbacks
        // finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call of the account API as the signed-in user, as the app makes it. */
    private static String call(String method, String path, String json) throws Exception {
        // Each call carries the app's basic credentials and the user's session cookie, as the
        // app's own requests do.
        Request.Builder request = new Request.Builder().url(API + path)
                .header("Authorization", okhttp3.Credentials.basic("valbourg-app", "valbourg-secret"))
                .header("Cookie", SESSION);
        // OkHttp refuses a body on GET, so a null json sends no body; any json is sent as
        // application/json.
        request.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        // try-with-resources closes the response after its body has been read in full as a string.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private static String bookmark(String action, String id) throws Exception {
        // A one-element bulk of bookmark events whose uuid joins action and id, so adding and
        // deleting sheet 3 send distinct uuids, "t-add3" and "t-delete3".
        return call("POST", "/bulks/events", "[{\"uuid\":\"t-" + action + id + "\",\"event_type\":\"bookmark\",\"action\":\""
                + action + "\",\"object_type\":\"sheet\",\"object_id\":\"" + id + "\",\"date\":\"\"}]");
    }

    private AlertFragment alertDialog() {
        // Idles first so that a dialog shown by a click has been committed before it is looked up
        // by tag.
        idle();
        return (AlertFragment) mActivity.getSupportFragmentManager().findFragmentByTag(AlertFragment.TAG);
    }

    private AlertFragment openAlert(View alerts, String message) throws Exception {
        // Waits for the row before clicking it, then for both the fragment and its view, since the
        // view only exists after the dialog is created.
        MainActivityTest.pump(() -> row(alerts, R.id.title, message) != null);
        row(alerts, R.id.title, message).performClick();
        MainActivityTest.pump(() -> alertDialog() != null && alertDialog().getView() != null);
        return alertDialog();
    }

    /** The guide's alerts, opened signed out from the side menu, once their first row shows. */
    private View guideAlerts() throws Exception {
        mActivity = MainActivityTest.start(null);
        MainActivityTest.openEntry(mActivity, "Alertes");
        MainActivityTest.pump(() -> main().getView() instanceof AlertsView);
        final View alerts = main().getView();
        // A seeded alert's row showing is the sign that the list has loaded.
        MainActivityTest.pump(() -> row(alerts, R.id.title, "Travaux sur le quai, passage fermé") != null);
        return alerts;
    }

    /** Fills the new alert form of the alerts screen with a signage alert at the user's place and sends it. */
    private void publishAlert(View alerts, String message) throws Exception {
        ((ViewGroup) alerts.findViewById(R.id.listing_footer)).getChildAt(0).performClick();
        // Idles so that the form dialog's transaction has been committed and can be found in the
        // main fragment's child manager.
        idle();
        DialogFragment dialog = (DialogFragment) main().getChildFragmentManager().findFragmentByTag("NEW_ALERT_DIALOG");
        View form = dialog.getView();
        ((TextView) form.findViewById(R.id.alert_message)).setText(message);
        // Picks the signage category, which the tests later read back as "Signage".
        form.findViewById(R.id.alert_signage).performClick();
        final TextView place = (TextView) form.findViewById(R.id.geocoder);
        // The place field is filled asynchronously; the form is only sent once it names the town,
        // so the alert carries its place.
        MainActivityTest.pump(() -> place.getText().toString().contains("Valbourg"));
        form.findViewById(R.id.ok).performClick();
    }

    /** The alert of the alerts screen with that message, or null. */
    private static Alert listedAlert(View alerts, String message) {
        // Reads the adapter rather than the child views, so it finds the alert whether or not its
        // row is laid out and yields the Alert object itself.
        ListAdapter adapter = list(alerts).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not alerts are skipped.
            if (item instanceof Alert && message.equals(((Alert) item).getMessage())) {
                return (Alert) item;
            }
        }
        return null;
    }

    @Test
    public void myBookmarksListTheAccountsBookmarks() throws Exception {
        // Seeded before the start, so the first sync already contains sheet 3; the finally removes
        // it again so later tests start from the same server state.
        bookmark("add", "3");
        try {
            startSignedIn();
            final View bookmarks = openAccountEntry(new Account.BookmarksOverview(), BookmarksView.class);
            MainActivityTest.pump(() -> row(bookmarks, R.id.title, "Musée des Beaux-Arts") != null);
            // The empty placeholder is hidden as soon as a bookmark row shows.
            assertEquals(View.GONE, bookmarks.findViewById(R.id.no_bookmark).getVisibility());
        } finally {
            bookmark("delete", "3");
        }
    }

    @Test
    public void bookmarksListFollowsEachSyncDownToTheEmptyPlaceholder() throws Exception {
        bookmark("add", "4");
        try {
            startSignedIn();
            final View bookmarks = openAccountEntry(new Account.BookmarksOverview(), BookmarksView.class);
            MainActivityTest.pump(() -> row(bookmarks, R.id.title, "Maison du Vitrail") != null);
            // changed on the account elsewhere, then synced as a fresh profile does
            bookmark("delete", "4");
            // Together with the delete just above, this swaps sheet 4 for sheet 5 on the server
            // while the screen still shows sheet 4.
            bookmark("add", "5");
            // Posting an update event for the current user makes the app sync its bookmarks again.
            Events.DATA.post(new Bookmarks.UpdateEvent(Account.Connection.MANAGER.getUser()));
            // Both conditions are awaited, so the new row has appeared and the removed one has
            // gone in the same sync.
            MainActivityTest.pump(() -> row(bookmarks, R.id.title, "Promenade des Tanneurs") != null
                    && row(bookmarks, R.id.title, "Maison du Vitrail") == null);
            assertEquals(View.GONE, bookmarks.findViewById(R.id.no_bookmark).getVisibility());
            bookmark("delete", "5");
            // The last bookmark removed, a second sync leaves the account with none.
            Events.DATA.post(new Bookmarks.UpdateEvent(Account.Connection.MANAGER.getUser()));
            MainActivityTest.pump(() -> bookmarks.findViewById(R.id.no_bookmark).getVisibility() == View.VISIBLE);
            // shown returns the listing on screen; after the last sync it holds no item, not a
            // stale row.
            assertEquals(0, ((Listing.Detailed) MainActivityTest.shown(mActivity)).getCount());
        } finally {
            // Deletes both sheets again, in case the test stopped before its own deletes.
            bookmark("delete", "4");
            bookmark("delete", "5");
        }
    }

    @Test
    public void planningsListThenOnePlanningDayByDay() throws Exception {
        startSignedIn();
        final View plannings = openAccountEntry(new Account.PlanningsOverview(), PlanningsView.class);
        MainActivityTest.pump(() -> row(plannings, R.id.title, "Week-end à Valbourg") != null);
        View planning = row(plannings, R.id.title, "Week-end à Valbourg");
        // a lodging, a restaurant, two sights (cathedral, museum), an event; the deleted planning is not listed
        assertEquals("1", text(planning, R.id.sleep_count));
        // Each count is read from its own text view of the planning's row.
        assertEquals("1", text(planning, R.id.eat_count));
        assertEquals("1", text(planning, R.id.event_count));
        // Only one planning is in the listing, because the deleted one is left out.
        assertEquals(1, ((Listing.Detailed) MainActivityTest.shown(mActivity)).getCount());

        // Clicking the planning's row opens its detail screen.
        planning.performClick();
        MainActivityTest.pump(() -> main().getView() instanceof PlanningView);
        Planning.Detailed detailed = (Planning.Detailed) MainActivityTest.shown(mActivity);
        assertEquals("Week-end à Valbourg", detailed.getName());
        // Five items: the lodging, restaurant, two sights and event counted above.
        assertEquals(5, detailed.getCount());
        assertNotNull(main().getView().findViewById(R.id.map));
        // Idles so that the rows under the map are laid out before they are searched.
        idle();
        View first = row(main().getView(), R.id.title, "Cathédrale Saint-Aubin");
        assertNotNull(first);
        first.performClick();
        // Clicking a stop opens the detail of sheet 1 of the eureetloir source.
        MainActivityTest.waitFor(mActivity, "eureetloir:/allsheets/detail/1");
    }

    @Test
    public void ticketsAreListedAndOpenTheirDownloadedPdf() throws Exception {
        startSignedIn();
        final View tickets = openAccountEntry(new Account.TicketsOverview(), TicketsView.class);
        // The ticket is expected as a file in a Tickets folder under the public downloads
        // directory.
        final File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Tickets/valbourg-billetterie-A1234.pdf");
        // File.length() is 0 for a missing file, so this waits for both the row and a downloaded,
        // non-empty file.
        MainActivityTest.pump(() -> row(tickets, R.id.title, "Concert d'orgue") != null && pdf.length() > 0);
        View ticket = row(tickets, R.id.title, "Concert d'orgue");
        assertEquals("20:30", text(ticket, R.id.time));
        // The downloaded file must begin with the PDF signature, read as ASCII.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF-"));

        ticket.performClick();
        // The click starts an activity; Robolectric hands back the intent it was started with.
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer is pointed at the downloaded file's own path.
        assertEquals(pdf.getPath(), viewer.getData().getPath());
    }

    @Test
    public void alertsOfTheGuideFromTheSideMenu() throws Exception {
        final View alerts = guideAlerts();
        // The category is shown under its English name.
        assertEquals("Roadwork", text(row(alerts, R.id.title, "Travaux sur le quai, passage fermé"), R.id.category));
        assertEquals(View.GONE, alerts.findViewById(R.id.no_alert).getVisibility());
        // The guide's alerts screen shows its map.
        assertTrue(((Alerts.Detailed) MainActivityTest.shown(mActivity)).displayMap());
    }

    @Test
    public void aNewAlertIsPublishedWithItsPlace() throws Exception {
        startSignedIn();
        final View alerts = openAccountEntry(new Account.AlertsOverview(), AlertsView.class);
        publishAlert(alerts, "Banc cassé place de la Cathédrale");

        MainActivityTest.pump(() -> row(alerts, R.id.title, "Banc cassé place de la Cathédrale") != null);
        assertEquals("Signage", text(row(alerts, R.id.title, "Banc cassé place de la Cathédrale"), R.id.category));
        // A toast confirms the creation once the alert is listed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_created), ShadowToast.getTextOfLatestToast());
        // The server's alert list holds the message followed by its signage type, so the category
        // was sent with it.
        assertTrue(call("GET", "/objecttypes/alert/objects", null).contains("\"Banc cassé place de la Cathédrale\",\"alert_type\":\"signage\""));
    }

    /** A new alert is dated when the server created it (its stamp has microseconds). */
    @Test
    public void aNewAlertIsDatedWhenItWasCreated() throws Exception {
        startSignedIn();
        final View alerts = openAccountEntry(new Account.AlertsOverview(), AlertsView.class);
        // Read before publishing, so the window below brackets the server's creation time.
        long before = System.currentTimeMillis();
        // one of its own, should the server still hold the alerts of an earlier run
        final String message = "Poubelle renversée rue du Marché " + before;
        publishAlert(alerts, message);
        MainActivityTest.pump(() -> listedAlert(alerts, message) != null);
        long after = System.currentTimeMillis();
        // The time must fall between the two clock reads in milliseconds; a stamp read in the
        // wrong unit would fall far outside that window.
        long time = listedAlert(alerts, message).getTime();
        assertTrue("created at " + time + ", sent between " + before + " and " + after, before <= time && time <= after);
    }

    /** An alert's age above two days reads in whole days: three days for 72 hours. */
    @Test
    public void anAgeAboveTwoDaysReadsInWholeDays() {
        // 72 * 60 = 4320, the 72 hours counted in minutes, which must read as three days in the
        // submission time text.
        assertEquals("Reported 3 days ago", RuntimeEnvironment.getApplication().getString(R.string.submission_time_format, Times.formatDurationRound(72 * 60)));
    }

    /** A list laid out narrower than its smallest cell, here with no width at all, lays out its rows. */
    @Test
    public void aListWithNoWidthStillLaysOut() throws Exception {
        final View alerts = guideAlerts();
        ListAdapterView list = list(alerts);
        int height = list.getHeight();
        // Measured with an exact width of 0 and the list's current height, then laid out at zero
        // width.
        list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 0, height);
        assertEquals(0, list.getWidth());
        // The seeded row must still be among the laid-out children despite the zero width.
        assertNotNull(row(alerts, R.id.title, "Travaux sur le quai, passage fermé"));
    }

    @Test
    public void anAlertShowsItsDetailsAndAsksToCloseIt() throws Exception {
        startSignedIn();
        final View alerts = openAccountEntry(new Account.AlertsOverview(), AlertsView.class);
        AlertFragment alert = openAlert(alerts, "Travaux sur le quai, passage fermé");
        assertEquals("Roadwork", text(alert.getView(), R.id.category));
        // The dialog shows the name of the user who reported the alert.
        assertEquals("Lucas Bernard", text(alert.getView(), R.id.username));

        // This alert is not the user's own, so closing it yields the not-closed toast and the
        // dialog stays added.
        alert.getView().findViewById(R.id.close_alert).performClick();
        MainActivityTest.pump(() -> RuntimeEnvironment.getApplication().getString(R.string.alert_not_closed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(alert.isAdded());
    }

    @Test
    public void moderationAnswersAlreadyRequestedClosedAndFailed() throws Exception {
        startSignedIn();
        final View alerts = openAccountEntry(new Account.AlertsOverview(), AlertsView.class);
        // another user's alert asked twice: the second request was already made
        AlertFragment alert = openAlert(alerts, "Banc renversé au lavoir");
        // The first close request only shows a toast, whose count is awaited since its text is not
        // checked.
        alert.getView().findViewById(R.id.close_alert).performClick();
        MainActivityTest.pump(() -> ShadowToast.shownToastCount() == 1);
        // Asking again for the same alert is answered as already requested.
        alert.getView().findViewById(R.id.close_alert).performClick();
        MainActivityTest.pump(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_already_closed), ShadowToast.getTextOfLatestToast());
        // Dismissed so that the next alert opens in a fresh dialog.
        alert.dismiss();

        // the user's own alert is closed at once: the dialog goes and the list drops it
        alert = openAlert(alerts, "Panneau tombé près de la cathédrale");
        // The user's own alert is closed by the server at once.
        alert.getView().findViewById(R.id.close_alert).performClick();
        // A final copy for the lambda, since alert is reassigned below.
        final AlertFragment own = alert;
        MainActivityTest.pump(() -> !own.isAdded());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_closed), ShadowToast.getTextOfLatestToast());
        MainActivityTest.pump(() -> row(alerts, R.id.title, "Panneau tombé près de la cathédrale") == null);
        // The server no longer holds this alert as published.
        assertFalse(call("GET", "/objecttypes/alert/objects", null).contains("\"a-sign\",\"user_id\":\"1001\",\"message\":\"Panneau tombé près de la cathédrale\",\"alert_type\":\"signage\",\"published\":true"));

        // an alert closed meanwhile cannot be closed: failure, the dialog stays
        alert = openAlert(alerts, "Lampadaire éteint rue du Marché");
        // Unpublished directly on the server, so the app's later close request hits an alert that
        // is already closed.
        call("POST", "/objecttypes/alert/moderate", "{\"uuid\":\"a-lamp\",\"action\":\"unpublish\"}");
        // The toast count before the click, so the wait below is for exactly one more toast.
        final int shown = ShadowToast.shownToastCount();
        alert.getView().findViewById(R.id.close_alert).performClick();
        MainActivityTest.pump(() -> ShadowToast.shownToastCount() == shown + 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_close_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(alert.isAdded());
    }
}
