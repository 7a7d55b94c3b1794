/*
 * Tests web pages, PDF documents, panoramas and postcards in Robolectric against the local stub
 * server, along with the rules under them. Tests open an item by building MainActivity on a
 * deep-link intent, or through MainActivityTest.start, and wait for the item on screen. They then
 * act on the views and watch the shadow activity's queue of started intents. follow stands in for
 * a real WebView: it asks the page's client first and only loads the link itself when the client
 * does not take it. The rule tests call Pdf.Utils.getIntent and the package manager directly, with
 * no activity.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.widgets.HTML5WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

/**
 * Web pages, PDF documents, panoramas and postcards, against the local server (stubs/server); then
 * the rules under them: where a web page's links go, the URL parameters, Pdf's choice of viewer,
 * the postcard item. In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class WebItemsTest {

    private MainActivity mActivity;

    private void open(String fullId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("NOTIFICATION", true).setData(Uri.parse(fullId));
        // setup runs the activity through create, start and resume, with the full id as the
        // intent's data and the NOTIFICATION extra set to true.
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private View view() {
        // The main fragment's root view, whose class tells which kind of item is shown.
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG).getView();
    }

    /** The page inside the item's web view. */
    private WebView page() {
        // Assumes the item web view's layout puts the page WebView at child index 1; another
        // layout makes this cast fail.
        return (WebView) ((ViewGroup) view()).getChildAt(1);
    }

    /** What the page's client decides for a link; the host loads it when the app does not. */
    private static void follow(WebView page, String url) {
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
            // The shadow does not record history on loadUrl, so the URL is pushed as well; without
            // it a back press would find nothing to go back to in the page.
            shadowOf(page).pushEntryToHistory(url);
        }
    }

    /** Scrolls the listing shown to the row of that name and taps it. */
    private void tap(String name) {
        // The first loop scrolls to each row whose name matches, idling after each, so the last
        // match ends up at the top; the second loop clicks the first visible row whose title has
        // that text.
        ListAdapterView list = (ListAdapterView) find(view(), ListAdapterView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Item.Overview) list.getAdapter().getItem(i)).getName())) {
                list.setTopPosition(i);
                idle();
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(((TextView) title).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached when no row with that title is laid out after scrolling.
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first in child order; returns the first view that is an instance of the class, or
     * null.
     */
    private static View find(View view, Class<?> clazz) {
        if (clazz.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), clazz);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the app to start an activity of that class; others started meanwhile are passed over. */
    private Intent started(final Class<?> clazz) throws Exception {
        // Intents without a component, such as implicit VIEW or SEND intents, never match here.
        return started(intent -> intent.getComponent() != null && clazz.getName().equals(intent.getComponent().getClassName()));
    }

    private Intent started(final Predicate<Intent> wanted) throws Exception {
        // One-element array, so the lambda can hand its result back out.
        final Intent[] found = new Intent[1];
        MainActivityTest.pump(() -> {
            // Each poll drains the queue until a match is found; intents that do not match are
            // taken off the queue and lost to later calls.
            for (Intent intent = shadowOf(mActivity).getNextStartedActivity(); found[0] == null && intent != null;
                    intent = shadowOf(mActivity).getNextStartedActivity()) {
                if (wanted.test(intent)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void idle() {
        // Runs the main looper's tasks that fall due within the next 100 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void webItemFromARowBackWalksItsHistory() throws Exception {
        open("eureetloir:/pratique");
        MainActivityTest.waitFor(mActivity, "eureetloir:/pratique");
        tap("Météo des plages");
        MainActivityTest.waitFor(mActivity, "eureetloir:/pratique/detail/980");
        // The app's own web view class, not the platform WebView.
        assertTrue(view() instanceof fr.talrira.ui.views.WebView);
        String meteo = shadowOf(page()).getLastLoadedUrl();
        assertTrue(meteo, meteo.startsWith("http://media.tourguide.example/web/meteo.html?"));
        // The first page is pushed to the shadow's history, so after follow there are two entries
        // to walk back through.
        shadowOf(page()).pushEntryToHistory(meteo);
        follow(page(), "http://media.tourguide.example/web/office.html");
        assertEquals("http://media.tourguide.example/web/office.html", shadowOf(page()).getLastLoadedUrl());
        // The first back press goes back inside the page and leaves the item on screen at its
        // first URL; only the second one returns to the listing.
        mActivity.onBackPressed();
        idle();
        assertEquals("eureetloir:/pratique/detail/980", MainActivityTest.shown(mActivity).getFullId());
        assertEquals(meteo, page().getUrl());
        mActivity.onBackPressed();
        MainActivityTest.waitFor(mActivity, "eureetloir:/pratique");
    }

    @Test
    public void panoramaLinkShowsThePageFullScreen() throws Exception {
        open("eureetloir:/panorama-porte");
        // Opening this id starts PanoramaActivity, which is then built from that very intent to
        // check its content.
        Intent intent = started(PanoramaActivity.class);
        assertEquals("Vue depuis la porte Guillaume", intent.getStringExtra("NAME"));
        PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
        HTML5WebView content = (HTML5WebView) ((ViewGroup) panorama.findViewById(android.R.id.content)).getChildAt(0);
        // The HTML5WebView's second child is the WebView; it is given HTML data, not a URL, with
        // the page in a fullscreen iframe.
        String html = shadowOf((WebView) content.getChildAt(1)).getLastLoadData().data;
        assertTrue(html, html.contains("<iframe allowfullscreen=\"true\" src=\"http://media.tourguide.example/web/panorama-porte.html\">"));
    }

    @Test
    public void pdfRowOpensTheDocument() throws Exception {
        open("eureetloir:/pratique");
        MainActivityTest.waitFor(mActivity, "eureetloir:/pratique");
        tap("Plan de Valbourg");
        Intent intent = started(viewed -> Intent.ACTION_VIEW.equals(viewed.getAction()));
        // no PDF app on the device: the viewer page
        assertEquals("docs.google.com", intent.getData().getHost());
        assertEquals("http://media.tourguide.example/doc/plan-valbourg.pdf", intent.getData().getQueryParameter("url"));
        assertEquals("eureetloir:/pratique", MainActivityTest.shown(mActivity).getFullId());
    }

    @Test
    public void postcardFromTheHomeIsComposedAndShared() throws Exception {
        // Granted up front, so the postcard opens directly instead of passing through the
        // permission screen, as the last test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity = MainActivityTest.start(null);
        mActivity.findViewById(R.id.postcard_button).performClick();
        Intent intent = started(PostcardActivity.class);
        assertEquals("http://media.tourguide.example/web/cadres.html", intent.getStringExtra("url"));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Adds a back-facing camera at index 0, for the activity to open when the preview surface
        // appears.
        ShadowCamera.addCameraInfo(0, back);
        PostcardActivity postcard = Robolectric.buildActivity(PostcardActivity.class, intent).setup().get();
        WebView frames = (WebView) postcard.findViewById(R.id.web);
        assertEquals("http://media.tourguide.example/web/cadres.html", shadowOf(frames).getLastLoadedUrl());
        // the host hands the camera's preview surface over, then the focused frame
        TextureView texture = (TextureView) postcard.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The surface is set and the listener called by hand, since the test host never makes a
        // surface available on its own.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        postcard.findViewById(R.id.postcard_action_button).performClick();
        // The listener's camera is read by reflection, so the test can fire the autofocus callback
        // that a device would send.
        Field field = texture.getSurfaceTextureListener().getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(texture.getSurfaceTextureListener());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // After a successful focus, the reset button is visible.
        assertEquals(View.VISIBLE, postcard.findViewById(R.id.postcard_reset_button).getVisibility());
        // The second click takes the picture; the page indicator is hidden first and shown again
        // after the share intent is started, so the last loaded URL changes from hide to show.
        postcard.findViewById(R.id.postcard_action_button).performClick();
        assertEquals("javascript:msHidePageIndicator();", shadowOf(frames).getLastLoadedUrl());
        Intent share = started(sent -> Intent.ACTION_SEND.equals(sent.getAction()));
        assertEquals("image/jpeg", share.getType());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Postcards", file.getParentFile().getName());
        assertTrue(file.getName().startsWith("Postcard_"));
        // the picture has the preview's size
        assertEquals(texture.getWidth(), BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertEquals("javascript:msShowPageIndicator();", shadowOf(frames).getLastLoadedUrl());
    }

    /** The links of a web page: other apps by scheme or extension, items by "<zone>:/path", the rest in place. */
    @Test
    public void webPageLinksGoToAppsToItemsOrLoadInPlace() throws Exception {
        open("eureetloir:/infos");
        MainActivityTest.waitFor(mActivity, "eureetloir:/infos");
        // The page URL carries parameters: a language, the value "v" checked as it is, a colour as
        // '#' with six upper-case hex digits, and a latitude.
        Uri loaded = Uri.parse(shadowOf(page()).getLastLoadedUrl());
        assertEquals("/web/office.html", loaded.getPath());
        assertEquals("en", loaded.getQueryParameter("lang"));
        assertEquals("81", loaded.getQueryParameter("v"));
        assertTrue(loaded.getQueryParameter("color").matches("#[0-9A-F]{6}"));
        assertNotNull(loaded.getQueryParameter("lat"));
        // Cleared so that each getNextStartedActivity below returns only the intent started by the
        // link just followed.
        shadowOf(mActivity).clearNextStartedActivities();

        follow(page(), "tel:+33237000000");
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+33237000000", call.getDataString());
        follow(page(), "mailto:accueil@valbourg-tourisme.example");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(mActivity).getNextStartedActivity().getAction());
        follow(page(), "http://media.tourguide.example/doc/plan-valbourg.pdf");
        assertEquals("docs.google.com", shadowOf(mActivity).getNextStartedActivity().getData().getHost());
        // A zone the app does not know is loaded in the page, and no activity is started.
        follow(page(), "unknown:/allsheets/detail/50");
        assertEquals("unknown:/allsheets/detail/50", shadowOf(page()).getLastLoadedUrl());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // A known zone's path opens that item in the app; here it is a detailed sheet.
        follow(page(), "eureetloir:/allsheets/detail/50");
        MainActivityTest.waitFor(mActivity, "eureetloir:/allsheets/detail/50");
        assertTrue(MainActivityTest.shown(mActivity) instanceof Sheet.Detailed);
    }

    /** Online booking's in-app page: a page that needs the account gets the signed-in user's session cookie. */
    @Test
    public void pageThatNeedsTheAccountCarriesTheSession() throws Exception {
        // The session that the local server knows (stubs/server/AccountApi.java).
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                .putString("COOKIE", "stub_session=valbourg-demo").commit();
        mActivity = MainActivityTest.start(null);
        // Waits until the kept cookie has been checked against the server and the user is set.
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() != null);
        String url = "http://media.tourguide.example/web/reservation.html";
        // Posting an overview event for a web item is enough to show it; the cookie manager must
        // then hold the session for the page's URL.
        Events.DATA.post(new Item.OverviewEvent(Version.CURRENT.createWeb("eureetloir", null, "booking", "Réservation", url, true), null));
        MainActivityTest.pump(() -> view() instanceof fr.talrira.ui.views.WebView);
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        assertEquals("stub_session=valbourg-demo", CookieManager.getInstance().getCookie(url));
    }

    /** PDF documents: a PDF app when there is one, else Adobe Reader when it opens the link, else the viewer page. */
    @Test
    public void pdfOpensInAPdfAppOrAdobeReaderOrTheViewerPage() throws Exception {
        String url = "http://media.tourguide.example/doc/plan-valbourg.pdf";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName adobe = new ComponentName("com.adobe.reader", "com.adobe.reader.Viewer");
        // A reader that handles plain http VIEW links with no type: the intent is aimed at its
        // package, with no MIME type.
        packages.addActivityIfNotPresent(adobe);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        packages.addIntentFilterForActivity(adobe, links);
        Intent intent = Pdf.Utils.getIntent(url);
        assertEquals("com.adobe.reader", intent.getPackage());
        assertEquals(url, intent.getDataString());
        assertNull(intent.getType());

        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        pdf.addDataScheme("http");
        // Once an app also declares application/pdf for http, the intent has no package and is
        // typed, so a PDF handler comes before the link handler.
        packages.addIntentFilterForActivity(viewer, pdf);
        intent = Pdf.Utils.getIntent(url);
        assertNull(intent.getPackage());
        assertEquals(url, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    /** A postcard from a listing: the postcard item asks for the camera first. */
    @Test
    public void postcardRowAsksForTheCameraThenOpensTheFrames() throws Exception {
        open("eureetloir:/pratique");
        MainActivityTest.waitFor(mActivity, "eureetloir:/pratique");
        tap("Envoyer une carte postale");
        // Without the camera permission, the first tap only starts the permission activity; after
        // the grant, the same tap starts PostcardActivity on the frames page.
        assertNotNull(started(CameraPermissionActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap("Envoyer une carte postale");
        assertEquals("http://media.tourguide.example/web/cadres.html", started(PostcardActivity.class).getStringExtra("url"));
        assertEquals("eureetloir:/pratique", MainActivityTest.shown(mActivity).getFullId());
    }

    /** Panorama and postcard screens started without their page close. */
    @Test
    public void panoramaAndPostcardWithoutTheirPageClose() {
        // Each screen finishes at once when its page is missing: the panorama has only a name, the
        // postcard no extras at all.
        assertTrue(Robolectric.buildActivity(PanoramaActivity.class, new Intent().putExtra("NAME", "x")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PostcardActivity.class).setup().get().isFinishing());
    }
}
