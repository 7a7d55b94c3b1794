/*
 * Drives the settings screen of MainActivity under Robolectric and checks what each row does and
 * the stored preferences behind it. Each test starts or reuses one MainActivity held in mActivity
 * and reaches screens through the MainActivityTest helpers. Results are read back from default
 * SharedPreferences, the Locations listener, Locales, started intents or loaded WebView URLs.
 * Dialog lookups idle the main looper first, so fragment transactions queued by a click are
 * committed before the fragment manager is searched. Several tests restart the activity to see
 * what a stored preference does on the next launch, usually finishing the old one first.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.LanguageFragment;
import fr.talrira.ui.fragments.LocateMeFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.PolicyChangeFragment;
import fr.talrira.ui.fragments.RatingStoreFragment;
import fr.talrira.ui.views.SettingsView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings through MainActivity, against the local server (stubs/server): the settings screen,
 * locate me, language, network cache, legal pages and new terms, store rating; then the rules under
 * them. In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Shared by the helpers: openSettings starts an activity only when none is set, so a test can
     * start one itself after preparing preferences or files.
     */
    private MainActivity mActivity;

    /**
     * Default preferences of the application under test; tests seed them before a start and read
     * back what the app wrote afterwards.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task queued on the paused main looper, so posted UI work and fragment commits
     * finish before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment holding the current screen; its view is a SettingsView only while the settings
     * screen is shown.
     */
    private Fragment main() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    /**
     * Opens the side menu entry and waits until the settings id is shown before casting the
     * fragment view; calling it again after navigating away reopens the screen on the same
     * activity.
     */
    private SettingsView openSettings() throws Exception {
        if (mActivity == null) {
            mActivity = MainActivityTest.start(null);
        }
        MainActivityTest.openEntry(mActivity, "Réglages");
        MainActivityTest.waitFor(mActivity, "eureetloir:/settings");
        return (SettingsView) main().getView();
    }

    /**
     * Idles first because the click only queues the dialog's commit; without that
     * findFragmentByTag returns null and getDialog throws. Searches the main fragment's child
     * manager and returns the content view of the dialog's window.
     */
    private View dialog(String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) main().getChildFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(android.R.id.content);
    }

    /**
     * Unlike dialog, searches the activity's own manager and returns null when no dialog with that
     * tag was shown, which some tests assert with assertNull.
     */
    private DialogFragment activityDialog(String tag) {
        idle();
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void settingsEntryShowsTheRowsOfTheContent() throws Exception {
        SettingsView settings = openSettings();
        // Every row listed must be visible; a hidden row fails on its id.
        for (int id : new int[] {R.id.locate_me, R.id.offline_mode, R.id.language, R.id.cache, R.id.terms_of_use,
                R.id.privacy_policy, R.id.eula}) {
            assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
        }
        // The label names the current language in that language; the test device runs in English.
        assertEquals("English", ((TextView) settings.findViewById(R.id.language_label)).getText().toString());
    }

    @Test
    public void locateMeStoresThePlaceTheGeocoderNames() throws Exception {
        SettingsView settings = openSettings();
        settings.findViewById(R.id.locate_me).performClick();
        // The map dialog's content; its first child is the map view whose centre drives the
        // geocoder line.
        final View map = dialog(LocateMeFragment.TAG);
        final TextView place = (TextView) map.findViewById(R.id.geocoder);
        // opens on the destination centre
        MainActivityTest.pump(() -> "Place de la Cathédrale, Valbourg".equals(place.getText().toString()));
        ((LocateMeFragment.LocateMeMapView<?>) ((ViewGroup) map).getChildAt(0)).setCenter(48.4352f, 1.5061f, false);
        // pump keeps running queued work until the condition holds, so the reverse lookup for the
        // new centre has time to answer.
        MainActivityTest.pump(() -> "Chemin du Lac des Aulnes, Valbourg".equals(place.getText().toString()));
        // Confirming stores the centre as the location override, which also turns the GPS row off.
        map.findViewById(R.id.ok).performClick();
        Location override = Locations.LISTENER.getLocationOrOverride();
        assertEquals(48.4352, override.getLatitude(), 1e-4);
        assertEquals(1.5061, override.getLongitude(), 1e-4);
        // The selected state sits on the switch's parent row, not on the switch itself.
        assertFalse(((View) settings.findViewById(R.id.gps_switch).getParent()).isSelected());

        // the home's pages are then asked for from there
        mActivity.onBackPressed();
        MainActivityTest.waitFor(mActivity, "eureetloir:/home");
        // The first home block is a WebView; its last loaded URL carries the override as lat and
        // lng query parameters.
        WebView block = (WebView) ((ViewGroup) mActivity.findViewById(R.id.blocks)).getChildAt(0);
        Uri url = Uri.parse(shadowOf(block).getLastLoadedUrl());
        assertEquals(48.4352, Double.parseDouble(url.getQueryParameter("lat")), 1e-4);
        assertEquals(1.5061, Double.parseDouble(url.getQueryParameter("lng")), 1e-4);
    }

    @Test
    public void languageRestartsTheAppInIt() throws Exception {
        SettingsView settings = openSettings();
        // Tapping the label opens the language dialog.
        settings.findViewById(R.id.language_label).performClick();
        View languages = dialog(LanguageFragment.TAG);
        // the other supported languages only (fr, en, de; the device speaks English)
        assertEquals(View.VISIBLE, languages.findViewById(R.id.french).getVisibility());
        assertEquals(View.GONE, languages.findViewById(R.id.english).getVisibility());
        assertEquals(View.GONE, languages.findViewById(R.id.italian).getVisibility());
        // Picking a language finishes the activity and starts MainActivity again instead of
        // switching in place.
        languages.findViewById(R.id.german).performClick();
        assertTrue(mActivity.isFinishing());
        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Robolectric does not launch a started intent itself, so the test builds the new activity
        // from it to play the restart.
        mActivity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        MainActivityTest.waitFor(mActivity, "eureetloir:/home");
        // After the restart both the locale code and the server paths use the chosen language.
        assertEquals("de", Locales.toCode());
        assertTrue(Online.JSONServer.PRODUCTION_SERVER.idToUrl("eureetloir:/home").contains("/eureetloir/de/"));
        // openSettings reuses the rebuilt activity, since mActivity is already set.
        assertEquals("Deutsch", ((TextView) openSettings().findViewById(R.id.language_label)).getText().toString());
    }

    @Test
    public void clearingTheCacheShowsZero() throws Exception {
        // Started before the file is written; Files.write creates the file but not its requests
        // directory, which must exist by then.
        mActivity = MainActivityTest.start(null);
        // a big picture cached earlier (1.5 MB)
        File cached = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "requests"), "picture");
        // 3 << 19 is 3 × 524288 = 1572864 bytes, which is 1.5 × 1048576, so the row shows 1.5 MB
        // counted in binary megabytes.
        Files.write(cached.toPath(), new byte[3 << 19]);
        TextView size = (TextView) openSettings().findViewById(R.id.cache_size);
        assertEquals("1.5 MB", size.getText().toString());
        ((View) size.getParent()).performClick();
        assertEquals("0 MB", size.getText().toString());
        assertFalse(cached.exists());
        mActivity.onBackPressed();
        MainActivityTest.waitFor(mActivity, "eureetloir:/home");
        // Reopening the screen also shows zero, so the cleared size outlasts the label the click
        // updated.
        assertEquals("0 MB", ((TextView) openSettings().findViewById(R.id.cache_size)).getText().toString());
    }

    @Test
    public void legalRowsOpenTheirPages() throws Exception {
        SettingsView settings = openSettings();
        settings.findViewById(R.id.terms_of_use).performClick();
        // Waits until the shown item is a Web.Detailed page; its name is the page title served by
        // the local server.
        MainActivityTest.pump(() -> MainActivityTest.shown(mActivity) instanceof Web.Detailed);
        assertEquals("Conditions d'utilisation", MainActivityTest.shown(mActivity).getName());
        mActivity.onBackPressed();
        // Back returns to settings; the view is then looked up again from the main fragment rather
        // than reusing settings.
        MainActivityTest.waitFor(mActivity, "eureetloir:/settings");
        ((SettingsView) main().getView()).findViewById(R.id.privacy_policy).performClick();
        MainActivityTest.pump(() -> MainActivityTest.shown(mActivity) instanceof Web.Detailed);
        assertEquals("Politique de confidentialité", MainActivityTest.shown(mActivity).getName());
    }

    @Test
    public void newTermsAreOfferedAndOpen() throws Exception {
        mActivity = MainActivityTest.start(null);
        // On a first start with no stored view date, the activity itself shows the terms notice.
        DialogFragment policy = activityDialog(PolicyChangeFragment.TAG);
        // The newest terms date is stored as soon as the notice shows, before any button is
        // pressed.
        assertEquals("2019-10-01", prefs().getString("APP_VIEWDATE_USERTERMS", null));
        // OK opens the user terms page under the settings id.
        policy.getDialog().findViewById(R.id.ok).performClick();
        MainActivityTest.waitFor(mActivity, "eureetloir:/settings/user_terms");
        assertEquals("Conditions d'utilisation", MainActivityTest.shown(mActivity).getName());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        // A cooldown of 1 makes this start show the rating dialog; apply updates the in-memory
        // preferences at once, so the start sees it.
        prefs().edit().putInt("RATING_COOLDOWN", 1).apply();
        mActivity = MainActivityTest.start(null);
        activityDialog(RatingStoreFragment.TAG).getDialog().findViewById(R.id.ok).performClick();
        // Robolectric by default records started intents without resolving them, so the market
        // link counts as opened.
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=fr.talrira.apps"), store.getData());
        // The flag marks the rating as done.
        assertTrue(prefs().getBoolean("RATING_ALREADY", false));
    }

    // ---- rules under the jobs ----

    @Test
    public void gpsSwitchFreezesTheCurrentFixAndGivesItBack() throws Exception {
        // Selected on the parent row means GPS is on.
        SettingsView settings = openSettings();
        View gps = (View) settings.findViewById(R.id.gps_switch).getParent();
        assertTrue(gps.isSelected());
        // no fix yet and no destination centre: nothing to freeze, GPS stays on
        Events.DATA.post(new SideMenu.Detailed.GeoLocationEvent("eureetloir", Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        // Idled so work queued by the post runs before the click.
        idle();
        gps.performClick();
        // Without any position the click leaves GPS on and stores nothing.
        assertTrue(gps.isSelected());
        assertFalse(prefs().contains("latitude"));

        Context app = RuntimeEnvironment.getApplication();
        // The permission and the fix at 48.46 are in place before setup, and the click that
        // follows freezes that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivityTest.moveTo(48.4600, 1.4700);
        Locations.LISTENER.setup(app);
        gps.performClick();
        assertFalse(gps.isSelected());
        // The frozen fix is stored as a float under latitude, hence the float default and the
        // tolerance.
        assertEquals(48.4600f, prefs().getFloat("latitude", Float.NaN), 1e-4);
        // a later fix no longer counts while GPS is off
        MainActivityTest.moveTo(48.4420, 1.4810);
        idle();
        // The override still answers the frozen fix after the new one at 48.442.
        assertEquals(48.4600, Locations.LISTENER.getLocationOrOverride().getLatitude(), 1e-4);
        gps.performClick();
        assertTrue(gps.isSelected());
        // Switching back on removes the stored latitude, and the listener then returns the latest
        // real fix.
        assertFalse(prefs().contains("latitude"));
        assertEquals(48.4420, Locations.LISTENER.getLocationOrOverride().getLatitude(), 1e-4);
    }

    @Test
    public void unsupportedLanguageFallsBackToTheGuidesOwn() throws Exception {
        // Italian is stored although the language dialog does not offer it.
        prefs().edit().putString("LOCALE", "it").apply();
        mActivity = MainActivityTest.start(null);
        // The fallback is French, and it is written back over the stored value.
        assertEquals("fr", Locales.toCode());
        assertEquals("fr", prefs().getString("LOCALE", null));
        assertTrue(Online.JSONServer.PRODUCTION_SERVER.idToUrl("eureetloir:/home").contains("/eureetloir/fr/"));
    }

    @Test
    public void termsNoticeOnlyForATermsDateNotSeen() throws Exception {
        // A stored date older than the current terms makes the notice appear.
        prefs().edit().putString("APP_VIEWDATE_USERTERMS", "2018-01-01").apply();
        mActivity = MainActivityTest.start(null);
        // cancel leaves the terms closed, yet the notice counts as seen
        activityDialog(PolicyChangeFragment.TAG).getDialog().findViewById(R.id.cancel).performClick();
        assertEquals("2019-10-01", prefs().getString("APP_VIEWDATE_USERTERMS", null));
        // Finished before the next start so only one activity is live.
        mActivity.finish();
        mActivity = MainActivityTest.start(null);
        // The stored date now matches, so the next start shows no notice.
        assertNull(activityDialog(PolicyChangeFragment.TAG));
    }

    @Test
    public void ratingWaitsItsCooldownAndFallsBackToTheWebStore() throws Exception {
        mActivity = MainActivityTest.start(null);
        // A normal start shows no rating dialog and leaves the cooldown at 19.
        assertNull(activityDialog(RatingStoreFragment.TAG));
        assertEquals(19, prefs().getInt("RATING_COOLDOWN", 0));
        mActivity.finish();

        prefs().edit().putInt("RATING_COOLDOWN", 1).apply();
        mActivity = MainActivityTest.start(null);
        // Cancel sets the cooldown to 20 and leaves the rating not done.
        activityDialog(RatingStoreFragment.TAG).getDialog().findViewById(R.id.cancel).performClick();
        assertEquals(20, prefs().getInt("RATING_COOLDOWN", 0));
        assertFalse(prefs().getBoolean("RATING_ALREADY", false));
        mActivity.finish();

        // no store app: the web page of the store
        prefs().edit().putInt("RATING_COOLDOWN", 1).apply();
        // checkActivities makes Robolectric throw when no activity resolves an intent, so the
        // market link fails while the web link, registered below for a made-up browser, resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=fr.talrira.apps"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // The cooldown is back to 1, so this start shows the dialog again.
        mActivity = MainActivityTest.start(null);
        activityDialog(RatingStoreFragment.TAG).getDialog().findViewById(R.id.ok).performClick();
        // The browser receives the web store URL after the market link found no handler.
        assertEquals(web.getData(), shadowOf(mActivity).getNextStartedActivity().getData());
        mActivity.finish();

        // Once the store has been opened, a later start shows no dialog.
        mActivity = MainActivityTest.start(null);
        assertNull(activityDialog(RatingStoreFragment.TAG));
    }
}
