/*
 * Drives the account screens of MainActivity under Robolectric against a local server, acting on
 * the server's HTML forms as a browser would. submit fetches a page, takes its first post form's
 * action and posts the given fields to it. Redirects are not followed, so a sign-in's 302 and its
 * Set-Cookie can be read. newAccount chains registration, the activation link and sign-in into a
 * fresh session cookie. startSignedIn stores that cookie in the "user" preferences before the
 * activity starts and waits until the side menu shows the user's name. account, profileOnServer
 * and statusOnServer read the server with the same cookie, so tests check what the app actually
 * pushed there.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Weather;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AccountLoginFragment;
import fr.talrira.ui.fragments.ChatVisibleFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.SelectPictureFragment;
import fr.talrira.ui.views.ProfileView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The account against the local server (stubs/server: AccountApi, AccountForms):
 * signing in through the account forms, the session, signing out, the profile's names, avatar and
 * social status, and the weather. Each test makes its own account, since the server keeps its
 * state between tests. In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Base of the server; the form, account and content paths are appended to it.
     */
    private static final String API = "https://api.example";
    /**
     * The host handed to the forms and used by the app's own links, such as its register, recovery
     * and login links, which follow checks are routed to forms.
     */
    private static final String APP_HOST = "http://fr.talrira.apps";
    /**
     * followRedirects(false) keeps the 302 of a sign-in, with its Location and Set-Cookie, instead
     * of following it.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).build();

    private MainActivity mActivity;

    /**
     * The "user" preferences hold the COOKIE, and the pending FIRSTNAME and TIME used by the last
     * test.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String get(String url) throws Exception {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    /** Does what a form of the page does in a browser; the answer (a page, or a redirect). */
    private static Response submit(String pageUrl, String... fields) throws Exception {
        // Takes the action of the first post form on the page; assertTrue fails the test when the
        // page has none.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(get(pageUrl));
        assertTrue(action.find());
        FormBody.Builder form = new FormBody.Builder();
        // Fields alternate name and value, so ("email", e, "password", p) adds two fields; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // The action is HTML-escaped, so &amp; is turned back into &, then resolved against the
        // page URL so that relative actions work; the caller closes the Response.
        return HTTP.newCall(new Request.Builder().url(HttpUrl.get(pageUrl).resolve(action.group(1).replace("&amp;", "&")))
                .post(form.build()).build()).execute();
    }

    private static String page(Response response) throws Exception {
        // Reads the whole body and closes the response, for the callers of submit and account that
        // only need the page.
        try (Response r = response) {
            return r.body().string();
        }
    }

    private static String link(String page, String id) {
        // Matches an anchor whose id attribute is followed directly by its href, in that order.
        Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        return link.group(1);
    }

    private static String loginUrl() {
        return API + "/myaccount/forms/offline/login?device=mobile&host=" + APP_HOST;
    }

    /** Signs in through the form; the session cookie. */
    private static String signIn(String email, String password) throws Exception {
        // A 302 means the credentials were accepted; splitting at the first semicolon keeps
        // name=value and drops the cookie's attributes.
        try (Response response = submit(loginUrl(), "email", email, "password", password)) {
            assertEquals(302, response.code());
            return response.header("Set-Cookie").split(";")[0];
        }
    }

    /** A new activated account, signed in; its session cookie. */
    private static String newAccount(String firstname, String lastname) throws Exception {
        // A random UUID makes the address unique across runs as well as tests.
        String email = UUID.randomUUID() + "@example.org";
        // cgu=on accepts the terms; without it the register form refuses, as
        // formsRegisterActivateAndRecover shows.
        String done = page(submit(API + "/myaccount/forms/offline/register?device=mobile&host=" + APP_HOST, "email", email,
                "password", "secret1", "firstname", firstname, "lastname", lastname, "cgu", "on"));
        get(API + "/myaccount/activate?device=mobile&" + HttpUrl.get(link(done, "activate").replace("&amp;", "&")).query());
        // Sign-in only succeeds after the activation line above, since the server refuses accounts
        // not yet activated.
        return signIn(email, "secret1");
    }

    /**
     * What the account server answers for the session: its profile (POST /myaccount/user) or its
     * social status (GET /myaccount/objecttypes/socialStatus/objects).
     */
    private static Response account(String cookie, String method, String path) throws Exception {
        // Sent with the app's basic credentials and the given session cookie, like the app's own
        // requests.
        Request.Builder request = new Request.Builder().url(API + path)
                .header("Authorization", okhttp3.Credentials.basic("valbourg-app", "valbourg-secret")).header("Cookie", cookie);
        // Only POST gets a body, an empty JSON object; any other method is sent as a GET, the
        // builder's default; the caller closes the Response.
        if (method.equals("POST")) {
            request.post(RequestBody.create(MediaType.get("application/json"), "{}"));
        }
        return HTTP.newCall(request.build()).execute();
    }

    private static JSONObject profileOnServer(String cookie) throws Exception {
        return new JSONObject(page(account(cookie, "POST", "/myaccount/user")));
    }

    private static JSONObject statusOnServer(String cookie) throws Exception {
        // The server answers an array of status records; an empty array gives null, otherwise the
        // first record is used.
        JSONArray statuses = new JSONArray(page(account(cookie, "GET", "/myaccount/objecttypes/socialStatus/objects")));
        return statuses.length() == 0 ? null : statuses.getJSONObject(0);
    }

    /** Starts the app with the session kept from an earlier run, until the side menu shows the user. */
    private void startSignedIn(String cookie, final String name) throws Exception {
        // commit() writes synchronously, so the activity finds the cookie when it starts.
        prefs("user").edit().putString("COOKIE", cookie).commit();
        mActivity = MainActivityTest.start(null);
        // The side menu's account entry shows the user's full name once the session is resolved.
        MainActivityTest.pump(() -> name.equals(accountText()));
    }

    private String accountText() {
        return ((TextView) mActivity.findViewById(R.id.account).findViewById(R.id.text)).getText().toString();
    }

    /** The account listing from the side menu's account entry, then its profile row. */
    private ProfileView openProfile() throws Exception {
        // When signed in, the account entry opens the account entries listing rather than the
        // sign-in dialog.
        mActivity.findViewById(R.id.account).performClick();
        MainActivityTest.waitFor(mActivity, "eureetloir:/account_entries_login");
        // The list is found by walking the screen's view tree for the first ListAdapterView.
        ListAdapterView list = (ListAdapterView) find(main().getView(), ListAdapterView.class);
        // Waits until the profile row, matched by its localized title, is laid out.
        MainActivityTest.pump(() -> row(list, mActivity.getString(R.string.account_profile)) != null);
        row(list, mActivity.getString(R.string.account_profile)).performClick();
        MainActivityTest.waitFor(mActivity, "eureetloir:/account_entries_profile");
        return (ProfileView) main().getView();
    }

    private Fragment main() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    private static View row(ListAdapterView list, String name) {
        // Only laid-out children are searched; rows without a title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(((TextView) title).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the view itself or the first match in child order, or null.
     */
    private static View find(View view, Class<?> clazz) {
        if (clazz.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), clazz);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The sign-in dialog that the side menu's account entry opens, and its web view. */
    private WebView openLogin() throws Exception {
        // Signed out, the account entry shows the sign-in dialog; idling commits it so it can be
        // found by tag.
        mActivity.findViewById(R.id.account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AccountLoginFragment login = (AccountLoginFragment) mActivity.getSupportFragmentManager().findFragmentByTag(AccountLoginFragment.TAG);
        assertNotNull(login);
        return (WebView) find(login.getView(), WebView.class);
    }

    /** The web view follows a link of the page: the app routes it to the form it names. */
    private static String follow(WebView web, String url) {
        // Asks the app's WebViewClient whether it takes the URL; if not, the web view loads it
        // itself. For an app link such as the register link, the last loaded URL is then the form
        // the app loaded instead.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void logInFromTheSideMenu() throws Exception {
        mActivity = MainActivityTest.start(null);
        WebView web = openLogin();
        String form = shadowOf(web).getLastLoadedUrl();
        // The dialog's web view starts on the mobile login form, with the device's locale added.
        assertTrue(form, form.startsWith(API + "/myaccount/forms/offline/login?device=mobile&locale="));

        // A wrong password gets the form back with its error message rather than a redirect.
        assertTrue(page(submit(form, "email", "camille.martin@example.org", "password", "wrong")).contains("Wrong e-mail or password."));
        String next;
        try (Response response = submit(form, "email", "camille.martin@example.org", "password", "valbourg")) {
            next = response.header("Location");
            // What the web view does with the answer: it keeps the cookie and goes to the next page.
            CookieManager.getInstance().setCookie(next, response.header("Set-Cookie"));
        }
        // The redirect after a good password points to a success page.
        assertTrue(next, next.contains("login_success"));
        // The app's client handles the success URL, which signs the user in from the stored
        // cookie.
        follow(web, next);
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() != null && "Camille Martin".equals(accountText()));
        // After sign-in the app shows the account entries listing.
        MainActivityTest.waitFor(mActivity, "eureetloir:/account_entries_login");
        // The sign-in dialog has been removed.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountLoginFragment.TAG));
        // The sign-out button of the account entry shows only while signed in.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.account).findViewById(R.id.button).getVisibility());
    }

    @Test
    public void formsRegisterActivateAndRecover() throws Exception {
        mActivity = MainActivityTest.start(null);
        WebView web = openLogin();
        String email = UUID.randomUUID() + "@example.org";

        String register = follow(web, APP_HOST + "/register");
        assertTrue(register, register.startsWith(API + "/myaccount/forms/offline/register?device=mobile&locale="));
        // Without cgu the account is not created and the form asks to accept the terms.
        assertTrue(page(submit(register, "email", email, "password", "secret1", "firstname", "Lou", "lastname", "Bret"))
                .contains("Please accept the terms of use."));
        String done = page(submit(register, "email", email, "password", "secret1", "firstname", "Lou", "lastname", "Bret", "cgu", "on"));
        // A registered but not activated account cannot sign in yet.
        assertTrue(page(submit(loginUrl(), "email", email, "password", "secret1")).contains("not activated"));

        // The activation link from the confirmation page, followed in the web view, lands on the
        // mobile activation page.
        String activate = follow(web, link(done, "activate").replace("&amp;", "&"));
        assertTrue(activate, activate.startsWith(API + "/myaccount/activate?device=mobile&locale="));
        // The first request activates the account and the second finds the link spent, so a link
        // works only once.
        assertTrue(get(activate).contains("Your account is activated."));
        assertTrue(get(activate).contains("This activation link is not valid."));
        signIn(email, "secret1");

        // The app's recovery link is routed to the mobile recovery form.
        String recovery = follow(web, APP_HOST + "/recovery");
        assertTrue(recovery, recovery.startsWith(API + "/myaccount/recovery?device=mobile&locale="));
        String sent = page(submit(recovery, "email", email));
        // The confirmation link from the page that says the mail was sent leads to the
        // new-password form.
        String confirmation = follow(web, link(sent, "confirmation").replace("&amp;", "&"));
        assertTrue(confirmation, confirmation.startsWith(API + "/myaccount/confirmation?device=mobile&locale="));
        assertTrue(page(submit(confirmation, "password", "secret2")).contains("Your password is changed."));
        // After the change the old password is refused and only the new one signs in.
        assertTrue(page(submit(loginUrl(), "email", email, "password", "secret1")).contains("Wrong e-mail or password."));
        signIn(email, "secret2");
        // The app's login link leads back to the login form.
        assertTrue(follow(web, APP_HOST + "/login").startsWith(API + "/myaccount/forms/offline/login?"));
    }

    @Test
    public void sessionRefusedLaterSignsOut() throws Exception {
        String cookie = newAccount("Ines", "Roy");
        startSignedIn(cookie, "Ines Roy");
        // Signed out elsewhere: the server no longer knows the session, which the profile checks.
        page(account(cookie, "POST", "/myaccount/signout"));
        // Opening the profile makes the app check the session, which the server now refuses.
        openProfile();
        MainActivityTest.pump(() -> mActivity.getString(R.string.account_login).equals(accountText()));
        assertNull(Account.Connection.MANAGER.getUser());
        // Signing out also drops the stored cookie, so a restart would not sign in again.
        assertNull(prefs("user").getString("COOKIE", null));
        assertEquals(View.GONE, mActivity.findViewById(R.id.account).findViewById(R.id.button).getVisibility());
    }

    @Test
    public void logOutFromTheSideMenu() throws Exception {
        String cookie = newAccount("Paul", "Morel");
        startSignedIn(cookie, "Paul Morel");
        // The button inside the account entry signs out.
        mActivity.findViewById(R.id.account).findViewById(R.id.button).performClick();
        MainActivityTest.pump(() -> mActivity.getString(R.string.account_login).equals(accountText()));
        assertNull(Account.Connection.MANAGER.getUser());
        // Polled until the server answers 403 for the old cookie, which shows the app ended the
        // session on the server too.
        MainActivityTest.pump(() -> account(cookie, "POST", "/myaccount/user").code() == 403);
    }

    @Test
    public void editMyNames() throws Exception {
        String cookie = newAccount("Anna", "Petit");
        startSignedIn(cookie, "Anna Petit");
        ProfileView profile = openProfile();
        EditText firstname = (EditText) profile.findViewById(R.id.account_firstname);
        assertEquals("Anna", firstname.getText().toString());
        // The field gets focus and a name with a trailing space; moving focus to the last name
        // then sends the edit.
        firstname.requestFocus();
        firstname.setText("Annabelle ");
        profile.findViewById(R.id.account_lastname).requestFocus();
        // The server stores the name without its trailing space.
        MainActivityTest.pump(() -> "Annabelle".equals(profileOnServer(cookie).getString("firstname")));
        MainActivityTest.pump(() -> "Annabelle Petit".equals(accountText()));
        // The app's user object takes the new name as well.
        assertEquals("Annabelle", Account.Connection.MANAGER.getUser().firstname);
    }

    /** Records the pictures that the picture dialog hands over. */
    public static class PictureRecorder {
        volatile byte[] bytes;

        public void onEvent(SelectPictureActivity.SelectPictureEvent e) {
            bytes = e.bytes;
        }
    }

    @Test
    public void changeThenRemoveMyAvatar() throws Exception {
        String cookie = newAccount("Hugo", "Lenoir");
        startSignedIn(cookie, "Hugo Lenoir");
        final ProfileView profile = openProfile();
        final View avatar = profile.findViewById(R.id.account_avatar);
        // The avatar's tag is "noImg" while the profile has no picture, and null once one is
        // shown.
        assertEquals("noImg", avatar.getTag());

        avatar.performClick();
        // The avatar click starts the picture picker; the picker activity is then built from that
        // same intent.
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        SelectPictureActivity picking = Robolectric.buildActivity(SelectPictureActivity.class, picker).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment select = picking.getSupportFragmentManager().findFragmentByTag(SelectPictureFragment.TAG);
        // The gallery button starts a GET_CONTENT request for an image.
        select.getView().findViewById(R.id.picture_from_gallery).performClick();
        Intent gallery = shadowOf(picking).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery hands back an image of our own.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A 64 by 48 bitmap in one colour, written as a JPEG into the picker's cache directory.
        bitmap.eraseColor(0xff2a7ab0);
        File image = new File(picking.getCacheDir(), "gallery.jpg");
        try (FileOutputStream jpeg = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        // The gallery's answer is delivered to the picker with the file's URI.
        shadowOf(picking).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        PictureRecorder picked = new PictureRecorder();
        // Registered only for the ok click, so the recorder catches the event the picker posts,
        // then unregistered.
        Events.MAIN.register(picked);
        select.getView().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Events.MAIN.unregister(picked);
        // The picker finishes once it has handed over the picture.
        assertTrue(picking.isFinishing());
        // The dialog hands over the chosen file byte for byte, nothing after its end.
        assertArrayEquals(Files.readAllBytes(image.toPath()), picked.bytes);
        // The server's avatar becomes a URL under the avatars path, and the profile then clears
        // its placeholder tag.
        MainActivityTest.pump(() -> profileOnServer(cookie).getString("avatar").startsWith(API + "/myaccount/avatars/"));
        MainActivityTest.pump(() -> avatar.getTag() == null);

        // With an avatar set, a click offers deletion through a dialog in the main fragment's
        // child manager.
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = main().getChildFragmentManager().findFragmentByTag("DELETE_AVATAR_DIALOG");
        dialog.getView().findViewById(R.id.ok).performClick();
        // Waits until the server's avatar field is empty and the placeholder tag is back.
        MainActivityTest.pump(() -> profileOnServer(cookie).getString("avatar").isEmpty());
        MainActivityTest.pump(() -> "noImg".equals(avatar.getTag()));
    }

    @Test
    public void setMySocialStatus() throws Exception {
        String cookie = newAccount("Zoe", "Garnier");
        startSignedIn(cookie, "Zoe Garnier");
        ProfileView profile = openProfile();
        // A new account has no social status record on the server.
        assertNull(statusOnServer(cookie));

        ChatVisibleFragment visible = new ChatVisibleFragment();
        // Shown from the main fragment's child manager; idling commits it so its view exists.
        visible.show(main().getChildFragmentManager(), ChatVisibleFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.chat_visibility),
                ((TextView) visible.getView().findViewById(R.id.textContent)).getText().toString());
        // Confirming creates the status record with visibility on.
        visible.getView().findViewById(R.id.ok).performClick();
        MainActivityTest.pump(() -> statusOnServer(cookie) != null && statusOnServer(cookie).getBoolean("visibility"));
        // The record's uuid, kept to check that the switch updates it rather than adding one.
        String uuid = statusOnServer(cookie).getString("uuid");

        // The profile's switch: the change goes to the same record (PUT .../objects/<uuid>), not to a new one.
        profile.findViewById(R.id.account_share_position_switch).performClick();
        // The profile's switch above turns location sharing on.
        MainActivityTest.pump(() -> statusOnServer(cookie).getBoolean("share_location"));
        // Still the same record after the change.
        assertEquals(uuid, statusOnServer(cookie).getString("uuid"));
    }

    /** Records the weather answers. */
    public static class WeatherRecorder {
        /**
         * Volatile, so the event written in onEvent is seen by the polling lambda.
         */
        volatile Weather.WeatherEvent event;

        public void onEvent(Weather.WeatherEvent e) {
            event = e;
        }
    }

    @Test
    public void weatherOfAPlace() throws Exception {
        mActivity = MainActivityTest.start(null);
        WeatherRecorder recorder = new WeatherRecorder();
        Events.MAIN.register(recorder);
        // Asks the weather manager for these coordinates; the answer arrives as an event on the
        // main bus.
        Weather.Data.MANAGER.request(48.45f, 1.49f);
        MainActivityTest.pump(() -> recorder.event != null);
        // The server's reading of this hour (the next hour's is not taken).
        JSONArray meteos = new JSONObject(page(HTTP.newCall(new Request.Builder().url(API + "/content/meteos/langs/fr?latitude=48.45&longitude=1.49")
                .header("Authorization", okhttp3.Credentials.basic("valbourg-app", "valbourg-secret")).build()).execute()))
                .getJSONObject("data").getJSONArray("meteos");
        // The test takes the entry at index 2 as the reading the app reports.
        JSONObject now = meteos.getJSONObject(2);
        assertEquals(now.getInt("temperature"), recorder.event.weather.getTemperature());
        // The icon names in code order: a weather code indexes this array, so code 4 reads as
        // "cloudy".
        String[] icons = {"clear-day", "clear-night", "partly-cloudy-day", "partly-cloudy-night", "cloudy", "rain", "sleet", "snow", "wind", "fog"};
        assertEquals(now.getString("icon"), icons[recorder.event.weather.getCode()]);
        // The event carries the requested latitude back.
        assertEquals(48.45f, recorder.event.latitude, 0.001f);
    }

    @Test
    public void pendingNameEditIsSentWhenConnectivityReturns() throws Exception {
        String cookie = newAccount("Leo", "Marchand");
        startSignedIn(cookie, "Leo Marchand");
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // No active network, then the receiver told of the change, so the app counts itself
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        receiver.onReceive(mActivity, change);
        // An edit made while offline, whose push failed: kept with the time it was made.
        prefs("user").edit().putString("FIRSTNAME", "Leon").putLong("TIME", System.currentTimeMillis()).commit();
        // The network restored and the receiver told again, which makes the app send the pending
        // edit.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        receiver.onReceive(mActivity, change);
        // The first name stored offline reaches the server.
        MainActivityTest.pump(() -> "Leon".equals(profileOnServer(cookie).getString("firstname")));
        // TIME goes back to 0 once the edit has been sent, so it is not sent again.
        MainActivityTest.pump(() -> prefs("user").getLong("TIME", -1) == 0);
        // The last name is left unchanged by the pending first-name edit.
        assertEquals("Marchand", profileOnServer(cookie).getString("lastname"));
    }
}
