/*
 * Tests bookmarking a sheet with the star, and the Facebook connection and posting, by driving the
 * app in Robolectric against the local stub server. Each test seeds the "user" and "bookmarks"
 * shared preferences and then opens the app through the helpers of MainActivityTest. It waits with
 * MainActivityTest.pump until a condition holds. Recorder instances registered on the Events.DATA
 * and Events.MAIN buses capture what the app posts. Server-side state is read or changed directly
 * over HTTP with a client that does not follow redirects.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.FacebookLoginFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.SocialNetworksFragment;
import fr.talrira.ui.views.SheetView;
import fr.talrira.ui.widgets.BookmarkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Bookmarking a place and the Facebook connection and posting, against the local server
 * (stubs/server: AccountApi, FacebookAuth). In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class SocialTest {

    /** The session the account server knows from the start (stubs/server/AccountApi.java). */
    private static final String SESSION = "stub_session=valbourg-demo";
    /**
     * Redirects are not followed so that submitFacebookLogin can read the Location header of the
     * sign-in form's answer instead of loading the page it points to.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).build();

    /**
     * Set by open and the tests, and read by MainActivityTest.shown to check which item is on
     * screen.
     */
    private MainActivity mActivity;

    /** Records what the app posts on a bus. */
    public static class Recorder {
        /**
         * Every method locks the recorder, so additions from whichever thread delivers an event
         * and the polling reads of the test thread are serialized.
         */
        final List<Object> events = new ArrayList<>();

        public synchronized void onEvent(Item.OverviewEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(Facebook.ConnectedEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(Facebook.NotConnectedEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(Facebook.DisconnectedEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(Facebook.PostEvent e) {
            events.add(e);
        }

        public synchronized void onEvent(Bookmarks.BookmarksEvent e) {
            events.add(e);
        }

        /**
         * Counts by identity, not equals, so it is meant for event constants such as
         * Bookmarks.BookmarksEvent.CHANGED; two equal but distinct objects would not be counted.
         */
        synchronized int count(Object event) {
            int n = 0;
            for (Object e : events) {
                n += e == event ? 1 : 0;
            }
            return n;
        }

        /**
         * Returns null on an empty list, so the casts and instanceof checks in the tests fail or
         * wait rather than throw out of bounds.
         */
        synchronized Object last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }

        synchronized int size() {
            return events.size();
        }
    }

    private SheetView open(String fullId) throws Exception {
        mActivity = MainActivityTest.open(fullId);
        // The main fragment's root view is cast to SheetView, which throws ClassCastException if
        // the opened id does not show a sheet.
        return (SheetView) mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The session as the app keeps it from an earlier run: the stored cookie, which the side
     * menu's account entry checks against the server (POST /myaccount/user) when the app starts.
     */
    private static void keepSession(String cookie) {
        // commit writes synchronously, so the cookie is stored before the activity is started and
        // the account check at start-up sees it.
        prefs("user").edit().putString("COOKIE", cookie).commit();
    }

    /** What the account server holds as the signed-in user's bookmarks. */
    private static String bookmarksOnServer() throws Exception {
        // Sends the known session cookie and basic credentials, and returns the raw body unparsed
        // for onServer to search.
        Request request = new Request.Builder().url("https://api.example/myaccount/events/bookmark/actions/add")
                .header("Authorization", okhttp3.Credentials.basic("valbourg-app", "valbourg-secret"))
                .header("Cookie", SESSION).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static boolean onServer(String id) throws Exception {
        // The id is matched with both quotes, so onServer("1") finds "object_id":"1" but not
        // "object_id":"10".
        return bookmarksOnServer().contains("\"object_id\":\"" + id + "\"");
    }

    /** Does what the sign-in page's form does in a browser; returns where the page goes next. */
    private static String submitFacebookLogin(String loginUrl) throws Exception {
        String page;
        try (Response response = HTTP.newCall(new Request.Builder().url(loginUrl).build()).execute()) {
            page = response.body().string();
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        Matcher uuid = Pattern.compile("name=\"uuid\" value=\"([^\"]+)\"").matcher(page);
        // The && short-circuits, so the uuid is looked for only after the action is found; the
        // assertion fails if either is missing.
        assertTrue(action.find() && uuid.find());
        // A relative form action is resolved against the sign-in page's own URL, and the hidden
        // uuid is posted back as the only field.
        Request submit = new Request.Builder().url(okhttp3.HttpUrl.get(loginUrl).resolve(action.group(1)))
                .post(new FormBody.Builder().add("uuid", uuid.group(1)).build()).build();
        try (Response response = HTTP.newCall(submit).execute()) {
            // Null when the server answers without a redirect, which the callers' assertEquals
            // would then report.
            return response.header("Location");
        }
    }

    /**
     * Depth-first in child order; returns the first WebView found, or null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void starAsksToLogInWhenSignedOut() throws Exception {
        SheetView sheet = open("eureetloir:/allsheets/detail/1");
        BookmarkImageView star = (BookmarkImageView) sheet.findViewById(R.id.bookmark);
        assertEquals(View.VISIBLE, star.getVisibility());
        Recorder recorder = new Recorder();
        // Registered after open, so the last recorded event is the one posted by the click.
        Events.DATA.register(recorder);
        star.performClick();
        // Signed out, the click does not bookmark; it posts an overview event for the login entry,
        // and the screen still shows the sheet.
        assertEquals("eureetloir:/account_entries_login", ((Item.OverviewEvent) recorder.last()).item.getFullId());
        shadowOf(Looper.getMainLooper()).idle();
        // An alpha of 0.5 marks a star that is not bookmarked and 1.0 a bookmarked one, as the
        // next test checks both ways.
        assertEquals(0.5f, star.getAlpha(), 0.01f);
        assertEquals("eureetloir:/allsheets/detail/1", MainActivityTest.shown(mActivity).getFullId());
    }

    @Test
    public void starBookmarksAndUnbookmarksOnTheAccount() throws Exception {
        final Recorder data = new Recorder();
        // Registered before open so that the CHANGED event of the first bookmark sync is recorded.
        Events.DATA.register(data);
        keepSession(SESSION);
        final SheetView sheet = open("eureetloir:/allsheets/detail/1");
        final BookmarkImageView star = (BookmarkImageView) sheet.findViewById(R.id.bookmark);
        // Signed in, and the first sync of the bookmarks is over.
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() != null && data.count(Bookmarks.BookmarksEvent.CHANGED) > 0);
        assertEquals(0.5f, star.getAlpha(), 0.01f);

        star.performClick();
        // After the add, the star is enabled again, and the local entry for "1" is the empty
        // string, the value a synced bookmark keeps here, unlike the "a:" value of a pending one.
        MainActivityTest.pump(() -> star.isEnabled() && star.getAlpha() == 1.0f && "".equals(prefs("bookmarks").getString("1", null)));
        assertTrue(onServer("1"));

        star.performClick();
        // Removing the bookmark deletes the local key, not just its value.
        MainActivityTest.pump(() -> star.isEnabled() && star.getAlpha() == 0.5f && !prefs("bookmarks").contains("1"));
        assertFalse(onServer("1"));
    }

    @Test
    public void refusedSessionSignsOutAndClearsTheBookmarks() throws Exception {
        // A session kept from an earlier run that the server no longer knows, with a bookmark.
        keepSession("stub_session=expired");
        // Stored user details, so the app starts as signed in until the server refuses the cookie.
        prefs("user").edit().putString("USERID", "1001").putString("FIRSTNAME", "Camille").putString("LASTNAME", "Martin")
                .putString("EMAIL", "camille.martin@example.org").commit();
        prefs("bookmarks").edit().putString("1", "").commit();
        final SheetView sheet = open("eureetloir:/allsheets/detail/1");
        final BookmarkImageView star = (BookmarkImageView) sheet.findViewById(R.id.bookmark);
        // A refused session drops both the user and the locally kept bookmarks; the looper is then
        // idled so the star's alpha reflects it.
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() == null && !prefs("bookmarks").contains("1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs("user").getString("COOKIE", null));
        assertEquals(0.5f, star.getAlpha(), 0.01f);
    }

    @Test
    public void pendingBookmarkActionsAreSentOnSignIn() throws Exception {
        // Two bookmarks made in an earlier run that never reached the server: 2 is a sheet of the
        // guide; 999999 is none, so the server refuses that add and its listing of the bookmarks
        // does not return it, and it is kept for a later sync.
        final String added = "a:" + (System.currentTimeMillis() - 60000);
        // Stored as "a:" plus a time one minute back, the form a pending add takes in this test.
        prefs("bookmarks").edit().putString("2", added).putString("999999", added).commit();
        keepSession(SESSION);
        final Recorder data = new Recorder();
        Events.DATA.register(data);
        MainActivityTest.start(null);
        // The sync is over when CHANGED has been posted and the entry for "2" has turned into the
        // synced empty value; the entry for 999999 keeps its pending value.
        MainActivityTest.pump(() -> data.count(Bookmarks.BookmarksEvent.CHANGED) > 0 && "".equals(prefs("bookmarks").getString("2", null)));
        assertTrue(onServer("2"));
        assertFalse(onServer("999999"));
        assertEquals(added, prefs("bookmarks").getString("999999", null));
    }

    @Test
    public void facebookRowConnectsThroughTheSignInPage() throws Exception {
        mActivity = MainActivityTest.start(null);
        final Fragment main = mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        SocialNetworksFragment social = new SocialNetworksFragment();
        // The dialog is shown in the main fragment's child manager, and the looper is idled so
        // that its view exists before findViewById.
        social.show(main.getChildFragmentManager(), SocialNetworksFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView action = (TextView) social.getView().findViewById(R.id.facebook_action);
        // The row's action text appears only once the connection state is known; it reads as the
        // login string while signed out.
        MainActivityTest.pump(() -> action.getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.account_login), action.getText().toString());

        social.getView().findViewById(R.id.facebook).performClick();
        MainActivityTest.pump(() -> main.getChildFragmentManager().findFragmentByTag(FacebookLoginFragment.TAG) != null);
        FacebookLoginFragment login = (FacebookLoginFragment) main.getChildFragmentManager().findFragmentByTag(FacebookLoginFragment.TAG);
        WebView web = findWebView(login.getView());
        // The form on the page the login fragment loaded is posted directly; its redirect target
        // is then handed to the web view's client, as a browser would on that redirect.
        String next = submitFacebookLogin(shadowOf(web).getLastLoadedUrl());
        assertEquals("http://www.city-guide.example/ok", next);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        MainActivityTest.pump(() -> mActivity.getString(R.string.account_logout).equals(action.getText().toString()));
    }

    @Test
    public void facebookAnswersFollowTheSignInState() throws Exception {
        open("eureetloir:/allsheets/detail/1");
        final Sheet.Detailed item = (Sheet.Detailed) MainActivityTest.shown(mActivity);
        final Recorder main = new Recorder();
        final Recorder data = new Recorder();
        // Connection state events arrive on the MAIN bus and post results on the DATA bus, so one
        // recorder listens on each.
        Events.MAIN.register(main);
        Events.DATA.register(data);

        Facebook.VIA_FLUX.checkCredentials(mActivity, false, null);
        MainActivityTest.pump(() -> main.last() instanceof Facebook.NotConnectedEvent);
        Facebook.VIA_FLUX.post(mActivity, item);
        // Posting while not connected ends in the FAILURE constant, compared by identity.
        MainActivityTest.pump(() -> data.last() == Facebook.PostEvent.FAILURE);

        // Signs in through the server's form, so the next checkCredentials finds the account
        // connected and the post succeeds.
        assertEquals("http://www.city-guide.example/ok", submitFacebookLogin(Facebook.VIA_FLUX.getLoginUri()));
        Facebook.VIA_FLUX.checkCredentials(mActivity, true, null);
        MainActivityTest.pump(() -> main.last() instanceof Facebook.ConnectedEvent);
        Facebook.VIA_FLUX.post(mActivity, item);
        MainActivityTest.pump(() -> data.last() == Facebook.PostEvent.SUCCESS);

        // After logout the disconnected event carries isDisconnected true, and a fresh check
        // reports the account not connected again.
        Facebook.VIA_FLUX.logout(mActivity);
        MainActivityTest.pump(() -> main.last() instanceof Facebook.DisconnectedEvent);
        assertTrue(((Facebook.DisconnectedEvent) main.last()).isDisconnected);
        Facebook.VIA_FLUX.checkCredentials(mActivity, false, null);
        MainActivityTest.pump(() -> main.last() instanceof Facebook.NotConnectedEvent);
    }
}
