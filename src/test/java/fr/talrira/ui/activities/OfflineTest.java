/*
 * Robolectric tests for the app's offline data archives and map files, driven through the offer,
 * delete, selection and downloading dialogs and also by posting requests straight onto
 * Events.MAIN. Two Application subclasses fetch archives over HTTP and write them under the files
 * directory before the app's own onCreate runs, so start-up already finds them. Static helpers
 * fetch bytes, build paths in the data and map folders, write files, find dialogs by tag and drain
 * the main looper. Answers collects the update check's replies in arrival order. Most tests wait
 * with the imported pump helper until a condition holds.
 */
package fr.talrira.ui.activities;

import static fr.talrira.ui.activities.MainActivityTest.pump;
import static fr.talrira.ui.activities.MainActivityTest.shown;
import static fr.talrira.ui.activities.MainActivityTest.start;
import static fr.talrira.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.apps.InstalledGuideApp;
import fr.talrira.core.Events;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.DeleteFragment;
import fr.talrira.ui.fragments.DownloadFragment;
import fr.talrira.ui.fragments.DownloadSelectionFragment;
import fr.talrira.ui.fragments.DownloadingFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.fragments.UpdateFragment;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.MapViewV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Offline data and maps: download from the start-up offer, delete, browse from the archives without
 * network; then the rules under them: the update check's answers, the archive kept per zone, what
 * is offered for download, resumed downloads. Against the stub server's offline and map servers
 * (stubs/server/OfflineArchives.java).
 */
@RunWith(AppTestRunner.class)
public class OfflineTest {

    /**
     * Archive names append the source, "_fr_" and a version number to this base, for example
     * "eureetloir_fr_3.zip" for version 3. Diffs use "_fr_diff_1_2.zip", which leads from version
     * 1 to version 2.
     */
    static final String DATA = "http://offline.prod.tourguide.example/";
    /**
     * Stored locally as "eureetloir_20261201.mbtiles": the date's digits without dashes, which the
     * tests read back as map version 20261201.
     */
    static final String MAP = "http://carto.prod.tourguide.example/eureetloir_2026-12-01.mbtiles";
    /** Tile of Valbourg at zoom 13 (x, y from the top, as the map asks). */
    static final int X = 4129, Y = 2832, Z = 13;

    /** The device has no network; the archives and the map were downloaded before. */
    public static class OfflineWithArchivesApp extends MainActivityTest.OfflineDeviceApp {
        @Override
        public void onCreate() {
            // The archives are written before super.onCreate, so whatever the app reads while it
            // starts already finds them. The fetch opens the URL directly from the test JVM.
            try {
                for (String source : new String[] {"eureetloir", "vieilleville", "lacdesaulnes"}) {
                    store(fetch(DATA + source + "_fr_3.zip"), data(this, source + "_fr_3.zip"));
                }
                // The map goes in the map folder under the dashless date name, not the name in the
                // URL.
                store(fetch(MAP), map(this, "eureetloir_20261201.mbtiles"));
            } catch (IOException e) {
                // onCreate cannot throw a checked exception, so a failed fetch is rethrown
                // unchecked and the test fails at start-up.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** Version 1 of the guide's archive was downloaded before. */
    public static class WithOldArchiveApp extends InstalledGuideApp {
        @Override
        public void onCreate() {
            try {
                // With only version 1 stored, the start-up check offers diffs rather than a first
                // download, as startupOfferIsAnUpdateOverAStoredArchive expects.
                store(fetch(DATA + "eureetloir_fr_1.zip"), data(this, "eureetloir_fr_1.zip"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** Keeps what the update check answers. */
    public static class Answers {
        /**
         * Both handlers append here in the order the answers arrive, and next removes from the
         * front, so successive check calls return their own answers in order.
         */
        final List<Object> events = new ArrayList<>();

        public void onEventMainThread(Updater.UpdateAvailableEvent event) {
            events.add(event);
        }

        public void onEventMainThread(Updater.NoUpdateAvailableEvent event) {
            events.add(event);
        }

        /**
         * Waits until at least one answer is queued, then removes and returns the oldest. If no
         * answer ever arrives, the wait never ends, so the test cannot pass.
         */
        Object next() throws Exception {
            pump(() -> !events.isEmpty());
            return events.remove(0);
        }

        /**
         * Posts the SETTINGS kind of check, and the test at the end of updateCheckAnswers expects
         * NoUpdateAvailableEvent.SETTINGS back by identity. The object must be registered on
         * Events.MAIN first, or next never sees an answer.
         */
        Object check() throws Exception {
            Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
            return next();
        }
    }

    /**
     * Reads the whole body into memory; try-with-resources closes the stream even when reading
     * fails.
     */
    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return Okio.buffer(Okio.source(in)).readByteArray();
        }
    }

    /**
     * With an empty name the result is the data folder itself, which the tests list to check what
     * is left.
     */
    static File data(Context context, String name) {
        return new File(context.getFilesDir(), "v81/offline/data/" + name);
    }

    static File map(Context context, String name) {
        return new File(context.getFilesDir(), "v81/offline/map/" + name);
    }

    static void store(byte[] bytes, File file) throws IOException {
        // The first store into a fresh files directory has to create the folders. The mkdirs
        // result is ignored, so folders that already exist are fine. Any existing file of that
        // name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    static DialogFragment dialog(MainActivity activity, String tag) {
        // Returns null when no fragment has the tag; a fragment under that tag that is not a
        // DialogFragment would throw ClassCastException.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void idle() {
        // Runs only what is already queued on the main looper, without waiting for background
        // work. The tests use pump when a download or check has to finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String[] names(File dir) {
        // File.list gives no order, so the names are sorted for assertArrayEquals. A missing
        // folder yields null, and sorting that throws.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void startupOfferDownloadsTheDataAndTheMap() throws Exception {
        // No saved state: a fresh start that runs the start-up update check and, with nothing
        // stored, shows the download offer.
        final MainActivity activity = start(null);
        pump(() -> dialog(activity, DownloadFragment.TAG) != null);
        dialog(activity, DownloadFragment.TAG).getDialog().findViewById(R.id.ok).performClick();
        // the downloading dialog is looked at before the looper can deliver the end of its downloads
        activity.getSupportFragmentManager().executePendingTransactions();
        // The bar is kept before the dialog closes so its last progress can still be read once the
        // dialog is gone.
        final ProgressBar progress = (ProgressBar) dialog(activity, DownloadingFragment.TAG).getDialog().findViewById(R.id.progress);
        // the dialog closes once the data and the map have ended
        pump(() -> dialog(activity, DownloadingFragment.TAG) == null && OfflineMap.DATA.getArchiveVersion("eureetloir") > 0);
        assertTrue(progress.getProgress() > 0);
        assertEquals(3, Offline.DATA.getArchiveVersion("eureetloir"));
        assertEquals(3, Offline.DATA.getArchiveVersion("vieilleville"));
        assertEquals(3, Offline.DATA.getArchiveVersion("lacdesaulnes"));
        // The map version is the date taken from the stored file name, 20261201.
        assertEquals(20261201, OfflineMap.DATA.getArchiveVersion("eureetloir"));
    }

    @Test
    public void deleteRemovesTheOfflineDataAndTheOfferComesBack() throws Exception {
        final MainActivity activity = start(null);
        final Context app = activity.getApplication();
        // Downloads are started by posting the events directly, without any dialog. The wait below
        // covers both, since they finish independently.
        Events.MAIN.post(new Offline.DownloadEvent(new String[] {DATA + "eureetloir_fr_3.zip"}, new long[] {-1}, null));
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[] {MAP}, new long[] {-1}, new int[] {20261201}, null));
        pump(() -> Offline.DATA.isAvailable("eureetloir") && OfflineMap.DATA.getArchiveVersion("eureetloir") > 0);
        final Answers answers = new Answers();
        // Registered before the delete, so the offer that the delete triggers is caught by next.
        Events.MAIN.register(answers);

        new DeleteFragment().show(activity.getSupportFragmentManager(), DeleteFragment.TAG);
        // Showing the fragment only queues the transaction; idling runs it so the dialog and its
        // views exist.
        idle();
        final android.app.Dialog delete = dialog(activity, DeleteFragment.TAG).getDialog();
        // The expected size adds both files, for example a 1 MB archive plus a 2 MB map gives 3
        // MB, formatted the way the dialog formats it.
        final long size = data(app, "eureetloir_fr_3.zip").length() + map(app, "eureetloir_20261201.mbtiles").length();
        assertEquals(Sizes.format(app.getResources(), size), ((TextView) delete.findViewById(R.id.data_size)).getText().toString());
        delete.findViewById(R.id.ok).performClick();

        // After the delete the app answers with a first-download offer again (update false), as if
        // nothing had ever been stored.
        Updater.UpdateAvailableEvent offer = (Updater.UpdateAvailableEvent) answers.next();
        assertFalse(offer.update);
        // The folders still exist but are empty; a removed folder would make list return null and
        // fail here.
        assertEquals(0, data(app, "").list().length);
        assertEquals(0, map(app, "").list().length);
        assertFalse(Offline.DATA.isAvailable());
        // -1 is what getArchiveVersion returns for a source with no map file.
        assertEquals(-1, OfflineMap.DATA.getArchiveVersion("eureetloir"));
    }

    @Test
    @Config(application = OfflineWithArchivesApp.class)
    public void withoutNetworkMenusListingsSheetsAndMapTilesComeFromTheArchives() throws Exception {
        final MainActivity activity = start(null);
        // With no network at start-up, the current data source is the offline archive.
        assertSame(Offline.DATA, Version.CURRENT.getDelegate());
        final MenusFragment menus = (MenusFragment) activity.getSupportFragmentManager().findFragmentByTag(MenusFragment.TAG);
        // Three menu items read from the archives; the second being a real item rather than
        // Item.Missing shows a zone archive was used.
        assertEquals(3, menus.getItems().size());
        assertFalse(menus.getItems().get(1) instanceof Item.Missing);

        final ViewGroup entries = (ViewGroup) activity.findViewById(R.id.menu_fragment).findViewById(R.id.entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Scans the menu rows by their label and clicks the one named "Restaurants", whatever
            // its position.
            if ("Restaurants".equals(((TextView) entries.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                entries.getChildAt(i).performClick();
            }
        }
        waitFor(activity, "eureetloir:/restaurants");
        final ListAdapterView list = find(activity.findViewById(R.id.main_fragment), ListAdapterView.class);
        // All ten rows of the listing come from the archive; the first is kept to open its sheet
        // at the end.
        assertEquals(10, list.getAdapter().getCount());
        final Item.Overview row = (Item.Overview) list.getAdapter().getItem(0);

        // the map shows the offline map's tiles
        drawer(activity).openDrawer(GravityCompat.END, false);
        // The drawer opens without animation; idling lets the options fragment's views be laid out
        // before the click.
        idle();
        activity.findViewById(R.id.options_fragment).findViewById(R.id.view_mode_map).performClick();
        // The map is read from MapViewV2's private mMap field by reflection; renaming that field
        // breaks this test.
        final Field field = MapViewV2.class.getDeclaredField("mMap");
        field.setAccessible(true);
        // The map view, its map and the tile overlay appear at different times, so all three are
        // checked together.
        pump(() -> activity.findViewById(R.id.map) != null && field.get(activity.findViewById(R.id.map)) != null
                && !((GoogleMap) field.get(activity.findViewById(R.id.map))).getTileOverlays().isEmpty());
        final GoogleMap map = (GoogleMap) field.get(activity.findViewById(R.id.map));
        // Asks the overlay's provider directly for the tile at X, Y, Z. A 256-pixel tile with data
        // shows it was read from the stored mbtiles.
        final Tile tile = map.getTileOverlays().get(0).getTileProvider().getTile(X, Y, Z);
        assertEquals(256, tile.width);
        assertNotNull(tile.data);

        // Posting the row's OverviewEvent on Events.DATA opens its detailed sheet, which must also
        // load without network.
        Events.DATA.post(new Item.OverviewEvent(row, null));
        waitFor(activity, row.getFullId());
        assertTrue(shown(activity) instanceof Sheet.Detailed);
        assertEquals(row.getName(), shown(activity).getName());
    }

    @Test
    @Config(application = WithOldArchiveApp.class)
    public void startupOfferIsAnUpdateOverAStoredArchive() throws Exception {
        final MainActivity activity = start(null);
        // A stored version-1 archive makes the start-up offer the update dialog instead of the
        // download dialog.
        pump(() -> dialog(activity, UpdateFragment.TAG) != null);
        assertNull(dialog(activity, DownloadFragment.TAG));
        dialog(activity, UpdateFragment.TAG).getDialog().findViewById(R.id.ok).performClick();
        // the downloading dialog is looked at before the looper can deliver the end of its downloads
        activity.getSupportFragmentManager().executePendingTransactions();
        // The URLs are joined with spaces so one pattern can check their order.
        final String urls = String.join(" ", dialog(activity, DownloadingFragment.TAG).getArguments().getStringArray("URLS"));
        // Diff 1 to 2 must come before diff 2 to 3. Any two-letter language code is accepted.
        assertTrue(urls.matches(".*/eureetloir_[a-z]{2}_diff_1_2\\.zip .*/eureetloir_[a-z]{2}_diff_2_3\\.zip.*"));
        // the diffs are applied over version 1, which stays
        pump(() -> Offline.DATA.getArchiveVersion("eureetloir") == 3);
        // The diffs do not replace the version-1 file on disk.
        assertTrue(data(activity, "eureetloir_fr_1.zip").exists());
    }

    @Test
    public void updateCheckAnswersFullArchiveDiffsOrUpToDate() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // the choice of the data source cancels the requests made before it
        pump(() -> Version.CURRENT.getDelegate() == Online.DATA);
        final Answers answers = new Answers();
        Events.MAIN.register(answers);
        // nothing stored: the full archive and the map, as a first download
        Updater.UpdateAvailableEvent first = (Updater.UpdateAvailableEvent) answers.check();
        // update false marks a first download, not an update over stored data.
        assertFalse(first.update);
        assertTrue(first.urls.get("eureetloir")[0].matches(".*/eureetloir_[a-z]{2}_3\\.zip"));
        // The offered size is the archive's exact byte count.
        assertEquals(fetch(DATA + "eureetloir_fr_3.zip").length, first.sizes.get("eureetloir")[0]);
        assertEquals(MAP, first.mapUrls.get("eureetloir"));
        assertEquals(20261201, (int) first.mapVersions.get("eureetloir"));
        // version 1: the two diffs 1 -> 2 and 2 -> 3
        store(fetch(DATA + "eureetloir_fr_1.zip"), data(app, "eureetloir_fr_1.zip"));
        // update rescans the stored files, so the next check sees the archive just written; the
        // empty zone array lists no extra sources.
        Offline.DATA.update(new SideMenu.Zone[0]);
        Updater.UpdateAvailableEvent two = (Updater.UpdateAvailableEvent) answers.check();
        assertTrue(two.update);
        assertEquals(2, two.urls.get("eureetloir").length);
        assertTrue(two.urls.get("eureetloir")[0].endsWith("_diff_1_2.zip"));
        assertTrue(two.urls.get("eureetloir")[1].endsWith("_diff_2_3.zip"));
        // version 2 (the first diff applied over version 1): the last diff
        store(fetch(DATA + "eureetloir_fr_diff_1_2.zip"), data(app, "eureetloir_fr_diff_1_2.zip"));
        // With the diff 1 to 2 stored beside version 1, the scan reaches version 2, as the next
        // assert shows.
        Offline.DATA.update(new SideMenu.Zone[0]);
        assertEquals(2, Offline.DATA.getArchiveVersion("eureetloir"));
        Updater.UpdateAvailableEvent one = (Updater.UpdateAvailableEvent) answers.check();
        assertEquals(1, one.urls.get("eureetloir").length);
        assertTrue(one.urls.get("eureetloir")[0].endsWith("_diff_2_3.zip"));
        // version 3 and the map of that date: up to date
        store(fetch(DATA + "eureetloir_fr_diff_2_3.zip"), data(app, "eureetloir_fr_diff_2_3.zip"));
        // After the second diff the archive reaches version 3. The map must also be stored and
        // rescanned, or the check would still offer it.
        Offline.DATA.update(new SideMenu.Zone[0]);
        store(fetch(MAP), map(app, "eureetloir_20261201.mbtiles"));
        OfflineMap.DATA.update(new SideMenu.Zone[0]);
        assertSame(Updater.NoUpdateAvailableEvent.SETTINGS, answers.check());
    }

    @Test
    public void eachZoneKeepsItsNewestArchive() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        store(fetch(DATA + "eureetloir_fr_1.zip"), data(app, "eureetloir_fr_1.zip"));
        store(fetch(DATA + "eureetloir_fr_3.zip"), data(app, "eureetloir_fr_3.zip"));
        store(fetch(DATA + "vieilleville_fr_2.zip"), data(app, "vieilleville_fr_2.zip"));
        // Traced: eureetloir has versions 1 and 3 and keeps 3; vieilleville has version 2;
        // lacdesaulnes has nothing, so it is unavailable. eureetloir is absent from the zone list
        // but is kept anyway.
        Offline.DATA.update(new SideMenu.Zone[] {
                new SideMenu.Zone("vieilleville", "Vieille ville", null, "vieille-ville"),
                new SideMenu.Zone("lacdesaulnes", "Lac des Aulnes", null, "lac")});
        // The newest of the two stored versions wins, here 3 over 1.
        assertEquals(3, Offline.DATA.getArchiveVersion("eureetloir"));
        assertEquals(2, Offline.DATA.getArchiveVersion("vieilleville"));
        assertFalse(Offline.DATA.isAvailable("lacdesaulnes"));
        // the older archive that no source uses is removed
        assertArrayEquals(new String[] {"eureetloir_fr_3.zip", "vieilleville_fr_2.zip"}, names(data(app, "")));
    }

    @Test
    public void theOfferLeavesOutRefusalsAndSwitchedOffZones() throws Exception {
        final MainActivity activity = start(null);
        pump(() -> dialog(activity, DownloadFragment.TAG) != null);
        // a refused first download is not offered again at start-up
        dialog(activity, DownloadFragment.TAG).getDialog().findViewById(R.id.cancel).performClick();
        // Runs the cancel click's queued work so the refusal is written to the preferences.
        idle();
        // The refusal is remembered in this preference key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("DOWNLOAD_USER_DISCARD", false));
        final Answers answers = new Answers();
        Events.MAIN.register(answers);
        // The STARTUP check still answers with an offer flagged startup, but once the looper idles
        // no download dialog is shown.
        Events.MAIN.post(Updater.CheckForUpdateEvent.STARTUP);
        assertTrue(((Updater.UpdateAvailableEvent) answers.next()).startup);
        idle();
        assertNull(dialog(activity, DownloadFragment.TAG));

        // the selection: a row per source with data or a map; the app's own is always fetched
        final Bundle args = new Bundle();
        // URLS and SIZES are parallel arrays. START_ and END_ give each source a half-open index
        // range: eureetloir [0,1), vieilleville [1,2), lacdesaulnes [2,2), which is empty. MAP_
        // keys index MAP_URLS. lacdesaulnes has neither data nor a map, so it gets no row.
        args.putStringArray("URLS", new String[] {DATA + "eureetloir_fr_9.zip", DATA + "vieilleville_fr_9.zip"});
        args.putLongArray("SIZES", new long[] {1048576, 2097152});
        args.putInt("START_eureetloir", 0);
        args.putInt("END_eureetloir", 1);
        args.putInt("START_vieilleville", 1);
        args.putInt("END_vieilleville", 2);
        args.putInt("START_lacdesaulnes", 2);
        args.putInt("END_lacdesaulnes", 2);
        args.putStringArray("MAP_URLS", new String[] {"http://carto.prod.tourguide.example/eureetloir_1999-01-01.mbtiles"});
        args.putLongArray("MAP_SIZES", new long[] {1048576});
        args.putIntArray("MAP_VERSIONS", new int[] {19990101});
        args.putInt("MAP_eureetloir", 0);
        final DownloadSelectionFragment selection = new DownloadSelectionFragment();
        selection.setArguments(args);
        selection.show(activity.getSupportFragmentManager(), DownloadSelectionFragment.TAG);
        idle();
        final ViewGroup rows = (ViewGroup) selection.getDialog().findViewById(R.id.selection);
        assertEquals(2, rows.getChildCount());
        // eureetloir's row adds its 1048576-byte archive and its 1048576-byte map: 2097152 bytes,
        // shown as "2 MB".
        assertEquals("2 MB", ((TextView) rows.getChildAt(0).findViewById(R.id.size)).getText().toString());
        final View own = rows.getChildAt(0).findViewById(R.id.download_switch);
        // The app's own row stays selected after a click; its data is always fetched.
        own.performClick();
        assertTrue(own.isSelected());
        final View zone = rows.getChildAt(1).findViewById(R.id.download_switch);
        // Zone switches start selected. Clicking turns this one off and stores UPDATE_vieilleville
        // as false.
        assertTrue(zone.isSelected());
        zone.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("UPDATE_vieilleville", true));
        selection.getDialog().findViewById(R.id.ok).performClick();
        // the downloading dialog is looked at before the looper can deliver the end of its downloads
        activity.getSupportFragmentManager().executePendingTransactions();
        final DialogFragment downloading = dialog(activity, DownloadingFragment.TAG);
        // Only eureetloir's data is left to download, and its map still goes along.
        assertArrayEquals(new String[] {DATA + "eureetloir_fr_9.zip"}, downloading.getArguments().getStringArray("URLS"));
        assertEquals(1, downloading.getArguments().getStringArray("MAP_URLS").length);
        // neither file exists: both downloads fail, which closes the dialog
        pump(() -> dialog(activity, DownloadingFragment.TAG) == null);
    }

    @Test
    public void partialDownloadsResumeWithARange() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final byte[] zip = fetch(DATA + "eureetloir_fr_3.zip");
        final byte[] mbtiles = fetch(MAP);
        // more than 4096 bytes kept: the rest is asked for and appended
        store(Arrays.copyOf(zip, 5000), data(app, "eureetloir_fr_3.zip.tmp"));
        // Both partial files are 5000 bytes, above the 4096-byte threshold, and each event gives
        // the full length as the expected size.
        store(Arrays.copyOf(mbtiles, 5000), map(app, "eureetloir_20261201.mbtiles.tmp"));
        Events.MAIN.post(new Offline.DownloadEvent(new String[] {DATA + "eureetloir_fr_3.zip"}, new long[] {zip.length}, null));
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[] {MAP}, new long[] {mbtiles.length}, new int[] {20261201}, null));
        pump(() -> Offline.DATA.isAvailable("eureetloir") && OfflineMap.DATA.getArchiveVersion("eureetloir") > 0);
        // Byte-for-byte equality shows the resumed rest was appended to the partial file without
        // gaps or repeats.
        assertArrayEquals(zip, Files.readAllBytes(data(app, "eureetloir_fr_3.zip").toPath()));
        assertArrayEquals(mbtiles, Files.readAllBytes(map(app, "eureetloir_20261201.mbtiles").toPath()));
        // The resumed map is readable as tiles at Valbourg's tile.
        assertNotNull(OfflineMap.DATA.getTileData("eureetloir", X, Y, Z));
        // 4096 bytes or less: downloaded again from the start (without the newer archive, which
        // the update after the download would keep in its place)
        assertTrue(data(app, "eureetloir_fr_3.zip").delete());
        // A 100-byte partial of zeros is under the threshold, so it must not be kept at the front
        // of the new file.
        store(new byte[100], data(app, "eureetloir_fr_2.zip.tmp"));
        Events.MAIN.post(new Offline.DownloadEvent(new String[] {DATA + "eureetloir_fr_2.zip"}, new long[] {zip.length}, null));
        pump(() -> data(app, "eureetloir_fr_2.zip").exists());
        // The finished file must equal the fetched archive exactly, so none of the 100 zero bytes
        // remain.
        assertArrayEquals(zip, Files.readAllBytes(data(app, "eureetloir_fr_2.zip").toPath()));
    }

    /** A diff that does not start at the version reached (here 1 -> 2 is missing) ends the chain there. */
    @Test
    public void aGapInTheDiffChainEndsTheUpdate() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        store(fetch(DATA + "eureetloir_fr_1.zip"), data(app, "eureetloir_fr_1.zip"));
        store(fetch(DATA + "eureetloir_fr_diff_2_3.zip"), data(app, "eureetloir_fr_diff_2_3.zip"));
        // The update runs on a daemon thread with a 10-second join, so an update that loops
        // forever fails the test instead of hanging it. Being a daemon, a stuck thread does not
        // keep the JVM alive.
        final Thread update = new Thread(() -> Offline.DATA.update(new SideMenu.Zone[0]));
        update.setDaemon(true);
        update.start();
        update.join(10000);
        assertFalse("the update never ended", update.isAlive());
        // The stored diff starts at version 2, not 1, so it is not applied and the version stays
        // at 1.
        assertEquals(1, Offline.DATA.getArchiveVersion("eureetloir"));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in that order, or null if there is none. The loop condition tests instanceof
     * ViewGroup, so a plain view ends it at once.
     */
    static <T> T find(View view, Class<T> clazz) {
        if (clazz.isInstance(view)) {
            return clazz.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), clazz);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static MainDrawerLayout drawer(MainActivity activity) {
        // Fails with ClassCastException if the drawer id is not a MainDrawerLayout.
        return (MainDrawerLayout) activity.findViewById(R.id.drawer);
    }
}
