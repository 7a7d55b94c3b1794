/*
 * Drives MainActivity under Robolectric through the side menu, the options drawer and the
 * listing's map, then checks what the listing shown in MainFragment holds after each step. Each
 * test but two reaches the home listing through start(). Results come back later, so the tests
 * call pump, which runs the main looper until a condition holds or time runs out. Helpers find
 * views by id, tag or class, and read two private fields by reflection: the list's grid flag and
 * MapViewV2's map. Some tests build a Listing.Detailed from JSON and post it on Events.MAIN, then
 * wait until the fragment shows that very object.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.DatePeriodPickerFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.widgets.ListingLoadBar;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Listings through MainActivity, against the stub server: list, grid and map with their pages,
 * facets, search, the zones list of the zone change, opening an item from a row, a marker or a map
 * page; then the rules under them: next pages, a failed facet commit, the map pager's order.
 */
@RunWith(AppTestRunner.class)
public class ListingViewTest {

    @Test
    public void listGridAndMap() throws Exception {
        final MainActivity a = start();
        menu(a, "Restaurants");
        waitFor(a, "eureetloir:/restaurants");
        // The restaurants listing arrives with 10 rows laid out as a list, and its map starts
        // folded.
        assertEquals(10, list(a).getAdapter().getCount());
        assertFalse(isGrid(list(a)));
        final MapAndListView content = (MapAndListView) a.findViewById(R.id.listing_content);
        assertFalse(content.isMapExpanded());
        // the options drawer's map entry shows the map, its bottom bar the list again
        options(a).findViewById(R.id.view_mode_map).performClick();
        assertTrue(content.isMapExpanded());
        // Markers appear only after the map unfolds, so the test pumps until markers() counts one
        // per row; markers() leaves out hidden markers, those without a snippet and the one titled
        // tmp.
        pump(() -> markers(a).size() == 10, 5000);
        a.findViewById(R.id.map_bottom_bar).performClick();
        assertFalse(content.isMapExpanded());
        menu(a, "Infos pratiques");
        waitFor(a, "eureetloir:/pratique");
        // The second listing has 7 rows in a grid and no map view at all, so map(a) would give
        // null here.
        assertEquals(7, list(a).getAdapter().getCount());
        assertTrue(isGrid(list(a)));
        assertNull(a.findViewById(R.id.map));
    }

    @Test
    public void facetCommitFiltersRowsAndCounts() throws Exception {
        final MainActivity a = start();
        menu(a, "Restaurants");
        waitFor(a, "eureetloir:/restaurants");
        // Kept so that the pump below waits on the count this listing object reports, not on the
        // views.
        final Listing.Detailed listing = (Listing.Detailed) main(a).getItem();
        // Before any filter, each choice's row shows in brackets how many of the 10 rows match it.
        assertEquals("(2)", count(a, "cuisine", "bistrot"));
        assertEquals("(4)", count(a, "avis", "4"));
        // Tapping a choice commits the filter to the server; the listing's count only drops from
        // 10 to 2 once the answer arrives.
        facet(a, "cuisine").findViewWithTag("bistrot").performClick();
        pump(() -> listing.getCount() == 2, 10000);
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals("Le Bistrot du Parvis", ((Item.Overview) list(a).getAdapter().getItem(0)).getName());
        assertEquals("Le Comptoir des Halles", ((Item.Overview) list(a).getAdapter().getItem(1)).getName());
        // other facets count within the filtered rows; the options button counts the filters
        assertEquals("(1)", count(a, "avis", "4"));
        assertEquals("1", ((TextView) a.findViewById(R.id.options_count)).getText().toString());
    }

    @Test
    public void searchFromSideMenu() throws Exception {
        final MainActivity a = start();
        // Opening without animation and idling the looper lays out the side menu before the search
        // field is looked up.
        drawer(a).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView field = (TextView) a.findViewById(R.id.menu_fragment).findViewById(R.id.search);
        field.setText("musee");
        // The editor action stands in for the keyboard's search key; the wait then needs both a
        // Search item and its view, because the item is checked through the view's list.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        pump(() -> main(a).getItem() instanceof Search && main(a).getView() != null, 10000);
        assertEquals("musee", ((Search) main(a).getItem()).getParam());
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals("Musée des Beaux-Arts", ((Item.Overview) list(a).getAdapter().getItem(0)).getName());
    }

    @Test
    public void zonesListOpensAZone() throws Exception {
        final MainActivity a = start();
        drawer(a).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The zone entry opens a ZonesBuilder.Zones item with 3 rows; tapping one switches to that
        // zone's home, whose full id is the zone's name followed by :/home.
        a.findViewById(R.id.menu_fragment).findViewById(R.id.zone).performClick();
        pump(() -> main(a).getItem() instanceof ZonesBuilder.Zones && main(a).getView() != null, 10000);
        assertEquals(3, list(a).getAdapter().getCount());
        row(a, "Lac des Aulnes").performClick();
        waitFor(a, "lacdesaulnes:/home");
    }

    @Test
    public void aRowAMarkerOrAMapPageOpensItsItem() throws Exception {
        final MainActivity a = start();
        menu(a, "Restaurants");
        waitFor(a, "eureetloir:/restaurants");
        // row() only finds rows laid out as children of the list, so the row must be on screen.
        row(a, "Le Bistrot du Parvis").performClick();
        pump(() -> main(a).getItem() instanceof Sheet.Detailed && "Le Bistrot du Parvis".equals(main(a).getItem().getName()), 10000);
        back(a);
        waitFor(a, "eureetloir:/restaurants");
        // on the map, a first tap on a marker selects it and shows its page, a second one opens it
        options(a).findViewById(R.id.view_mode_map).performClick();
        pump(() -> markers(a).size() == 10, 5000);
        // Its title is what follows /detail/ in the full id the second tap waits for.
        final Marker marker = markers(a).get(3);
        // The first tap on a marker only shows the pager; the second, on the same marker, opens
        // the item.
        map(a).performMarkerClick(marker);
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_pager).getVisibility());
        map(a).performMarkerClick(marker);
        waitFor(a, "eureetloir:/restaurants/detail/" + marker.getTitle());
        back(a);
        waitFor(a, "eureetloir:/restaurants");
        options(a).findViewById(R.id.view_mode_map).performClick();
        pump(() -> markers(a).size() == 10, 5000);
        // This time the check is the page the pager shows, not the marker.
        final Marker selected = markers(a).get(0);
        map(a).performMarkerClick(selected);
        final ViewPager pager = (ViewPager) a.findViewById(R.id.map_pager);
        // The adapter field is read directly, which works because the test is in ListingView's
        // package.
        final ListingView.ItemMapPagerAdapter pages = ((ListingView) main(a).getView()).mItemMapPagerAdapter;
        // Waits until the pager has laid out the page whose tag is the item at its current
        // position, so the page can then be tapped.
        pump(() -> pager.findViewWithTag(pages.getItem(pager.getCurrentItem())) != null, 5000);
        final Item.Overview page = pages.getItem(pager.getCurrentItem());
        assertEquals("eureetloir:/restaurants/detail/" + selected.getTitle(), page.getFullId());
        pager.findViewWithTag(page).performClick();
        waitFor(a, page.getFullId());
    }

    /** Next pages of a listing and of a search: a page starts after the rows received, until the count is reached. */
    @Test
    public void nextPagesStartAfterTheRowsReceivedUntilNoMore() throws Exception {
        final MainActivity a = start();
        // A plain listing and a search, each fetched straight from the server as a 20-row first
        // page and then shown through Events.MAIN, so that the app loads the pages that follow.
        for (final Listing.Detailed listing : new Listing.Detailed[] {firstPage("/aroundme", null), firstPage("/search", "valbourg")}) {
            Events.MAIN.post(new Item.DetailedEvent(listing, null));
            pump(() -> main(a).getItem() == listing && main(a).getView() != null, 10000);
            final int count = listing.getCount();
            assertTrue(count > 40 && listing.hasMore());
            // Each round pulls the load bar once and waits for exactly one more page; a pull that
            // added none, or jumped by two, never meets the condition and times out.
            while (listing.hasMore()) {
                final int pages = listing.getPages().size();
                pullLoadBar(a);
                pump(() -> listing.getPages().size() == pages + 1, 10000);
            }
            assertEquals(3, listing.getPages().size());
            // Distinct full ids across all pages must equal the count: a page that started
            // anywhere but after the rows already received would repeat or miss rows and give
            // fewer ids.
            final Set<String> ids = new HashSet<>();
            for (Listing.Detailed.Page page : listing.getPages()) {
                for (Item.Overview item : page.getContent()) ids.add(item.getFullId());
            }
            assertEquals(count, ids.size());
            assertEquals(count, list(a).getAdapter().getCount());
            // Once no page is left, scrolling to the end shows no load bar.
            list(a).setScrollAmount(100000);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(find(list(a), ListingLoadBar.class));
        }
    }

    /** A commit the server does not answer leaves the facets and the options drawer as before. */
    @Test
    public void aFailedFacetCommitRevertsTheFacets() throws Exception {
        final MainActivity a = start();
        final Listing.Detailed listing = showNowhere(a, "[{\"id\":\"cuisine\",\"type\":\"checkboxes\",\"name\":\"Cuisine\",\"choices\":[{\"key\":\"bistrot\",\"name\":\"Bistrot\"}]}]");
        final Listing.Detailed.CheckBoxesFacet facet = (Listing.Detailed.CheckBoxesFacet) listing.getFacets().get(0);
        // Two rounds, so that a tap after a failed commit works again: the value is set at once,
        // then emptied when the commit fails.
        for (int i = 0; i < 2; i++) {
            facet(a, "cuisine").findViewWithTag("bistrot").performClick();
            assertTrue(facet.getValue().contains("bistrot"));
            pump(() -> facet.getValue().isEmpty(), 10000);
        }
        // The listing's single row stays shown after both failures.
        assertEquals(1, list(a).getAdapter().getCount());
    }

    /** A choice opened before a commit the server does not answer still closes with its button. */
    @Test
    public void anOpenChoiceClosesAfterAFailedFacetCommit() throws Exception {
        final MainActivity a = start();
        final Listing.Detailed listing = showNowhere(a, "[{\"id\":\"category\",\"type\":\"expandable_checkboxes\",\"name\":\"Category\",\"choices\":[{\"key\":\"hotel\",\"name\":\"Hotels\","
                + "\"subValues\":[{\"id\":\"stars\",\"type\":\"checkboxes\",\"choices\":[{\"key\":\"3\",\"name\":\"3\"}]}]}]}]");
        final Listing.Detailed.ExpandableCheckBoxesFacet facet = (Listing.Detailed.ExpandableCheckBoxesFacet) listing.getFacets().get(0);
        final View choice = facet(a, "category").findViewWithTag("hotel");
        final View content = choice.findViewById(R.id.checkbox_content);
        // Expanding shows the choice's sub-values; checking its header then commits, and that
        // commit fails.
        choice.findViewById(R.id.checkbox_expand).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        choice.findViewById(R.id.checkbox_header).performClick();
        assertTrue(facet.getValue().containsKey("hotel"));
        pump(() -> facet.getValue().isEmpty(), 10000);
        // The failed commit rebuilt nothing: the choice is still open, unchecked.
        assertEquals(View.VISIBLE, content.getVisibility());
        choice.findViewById(R.id.checkbox_expand).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertTrue(facet.getValue().isEmpty());
    }

    /** A date picker open when the activity is recreated (on rotation) posts its range only once it is closed. */
    @Test
    public void aRecreatedDatePickerPostsItsRangeOnlyOnceClosed() throws Exception {
        // A controller rather than start(), since the activity is recreated further down.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), "eureetloir:/home");
        showNowhere(controller.get(), "[{\"id\":\"dates\",\"type\":\"daterange\",\"config\":{\"min\":\"2030-01-01\",\"max\":\"2030-12-31\"},"
                + "\"default\":{\"start\":\"2030-06-01\",\"end\":\"2030-06-30\"}}]");
        // Tapping the facet's value opens the picker, a DialogFragment held by the options
        // fragment's child manager under the tag DATE_PERIOD_PICKER.
        facet(controller.get(), "dates").findViewById(R.id.facet_value).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered after the picker opens, so only ranges posted from the recreation onwards are
        // counted.
        final PeriodsPosted periods = new PeriodsPosted();
        Events.MAIN.register(periods);
        try {
            final MainActivity a = controller.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Recreation restores the open picker but must post no range.
            assertEquals(0, periods.count);
            final DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(OptionsFragment.TAG)
                    .getChildFragmentManager().findFragmentByTag("DATE_PERIOD_PICKER");
            // Only its OK button posts the range, exactly once.
            picker.getView().findViewById(R.id.ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, periods.count);
        } finally {
            Events.MAIN.unregister(periods);
        }
    }

    /** Counts the date ranges that pickers post. */
    public static class PeriodsPosted {
        int count;

        /**
         * Each call adds one; the test reads count after registering this object on Events.MAIN
         * and idling the looper.
         */
        public void onEventMainThread(DatePeriodPickerFragment.SelectDatePeriodEvent event) {
            count++;
        }
    }

    /** The filter sent for a commit merges what each facet writes from the values set in the drawer. */
    @Test
    public void facetValuesWriteTheServersFilter() throws Exception {
        // Built without any activity: seven facets, one per type, each set by hand and then asked
        // to write its part of the filter.
        final Listing.Detailed listing = Builder.Helper.buildDetailed("eureetloir", null, new JSONObject("{\"id\":\"/l\",\"type\":\"list\",\"name\":\"L\",\"content\":[],\"facets\":["
                + "{\"id\":\"cuisine\",\"type\":\"checkboxes\",\"choices\":[{\"key\":\"bistrot\",\"name\":\"Bistrot\"}]},"
                + "{\"id\":\"avis\",\"type\":\"avis_checkboxes\",\"choices\":[{\"key\":\"4\",\"name\":\"img:smiley_4\"}]},"
                + "{\"id\":\"category\",\"type\":\"expandable_checkboxes\",\"choices\":[{\"key\":\"hotel\",\"name\":\"Hotels\",\"subValues\":"
                + "[{\"id\":\"stars\",\"type\":\"checkboxes\",\"choices\":[{\"key\":\"3\",\"name\":\"3\"}]}]}]},"
                + "{\"id\":\"pets\",\"type\":\"radio\",\"choices\":[{\"key\":\"oui\",\"name\":\"Oui\"}]},"
                + "{\"id\":\"price\",\"type\":\"numberrange\",\"displayAs\":\"euros\",\"config\":{\"min\":0,\"max\":80}},"
                + "{\"id\":\"distance\",\"type\":\"slider\",\"displayAs\":\"distance\",\"config\":{\"min\":500,\"max\":20000}},"
                + "{\"id\":\"dates\",\"type\":\"daterange\",\"config\":{\"min\":\"2030-01-01\",\"max\":\"2030-12-31\"},"
                + "\"default\":{\"start\":\"2030-06-01\",\"end\":\"2030-06-30\"}}]}"), null);
        final List<Listing.Detailed.Facet> facets = listing.getFacets();
        ((Listing.Detailed.CheckBoxesFacet) facets.get(0)).setValue("bistrot", true);
        ((Listing.Detailed.CheckBoxesHorizontalFacet) facets.get(1)).setValue("4", true);
        final Listing.Detailed.ExpandableCheckBoxesFacet category = (Listing.Detailed.ExpandableCheckBoxesFacet) facets.get(2);
        // The hotel's sub-facet gets its value before hotel itself is checked; the expected filter
        // nests it under subValues, keyed by hotel and then by stars.
        category.getChoices().get(0).getFacet().setValue("3", true);
        category.setValue("hotel", true, false);
        ((Listing.Detailed.RadioButtonsFacet) facets.get(3)).setValue("oui");
        ((Listing.Detailed.NumberRangeFacet) facets.get(4)).setValue(10, 50);
        ((Listing.Detailed.SliderFacet) facets.get(5)).setValue(2000);
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ((Listing.Detailed.DateRangePeriodFacet) facets.get(6)).setValue(day.parse("2030-05-01"), day.parse("2030-05-10"));
        final JSONObject filter = new JSONObject();
        // Each facet adds its own id as a key of the shared object.
        for (Listing.Detailed.Facet facet : facets) facet.writeValue(filter);
        // The comparison is between strings, so it checks key order as well as content; the
        // expected keys follow the facets' order.
        assertEquals(new JSONObject("{\"cuisine\":{\"values\":[\"bistrot\"]},\"avis\":{\"values\":[\"4\"]},"
                + "\"category\":{\"values\":[\"hotel\"],\"subValues\":{\"hotel\":{\"stars\":{\"values\":[\"3\"]}}}},"
                + "\"pets\":{\"values\":[\"oui\"]},\"price\":{\"values\":{\"min\":10,\"max\":50,\"unit\":\"€\"}},"
                + "\"distance\":{\"values\":{\"max\":2000}},\"dates\":{\"values\":{\"start\":\"2030-05-01\",\"end\":\"2030-05-10\"}}}").toString(),
                filter.toString());
    }

    /** The map's pages go from the place nearest to the map's centre to the farthest. */
    @Test
    public void mapPagesAreInDistanceOrderFromTheMapCentre() throws Exception {
        final MainActivity a = start();
        menu(a, "Autour de moi");
        waitFor(a, "eureetloir:/aroundme");
        final ListingView view = (ListingView) main(a).getView();
        // 41 markers, one per row of the around-me listing.
        pump(() -> markers(a).size() == 41, 5000);
        // The row at index 40, the last one, becomes the centre, so after the move it must be page
        // 0, at distance 0.
        final Item.Overview last = (Item.Overview) list(a).getAdapter().getItem(40);
        final LatLng centre = new LatLng(last.getLatitude(), last.getLongitude());
        ((MapViewV2<?>) a.findViewById(R.id.map)).setCenterAndZoom(last.getLatitude(), last.getLongitude(), 12f);
        // The pager reorders only after the camera change is reported, so the test pumps until the
        // centred row comes first.
        pump(() -> view.mItemMapPagerAdapter.getCount() == 41 && view.mItemMapPagerAdapter.getItem(0) == last, 5000);
        // Starting from 0, each page must be at least as far from the centre as the one before it;
        // equal distances pass.
        float previous = 0;
        for (int i = 0; i < view.mItemMapPagerAdapter.getCount(); i++) {
            final float distance = distance(centre, view.mItemMapPagerAdapter.getItem(i));
            assertTrue(distance >= previous);
            previous = distance;
        }
    }

    // ----------------------------------------------------------------------------------------

    private static MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume; the first item it shows is
        // the eureetloir home.
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(a, "eureetloir:/home");
        return a;
    }

    /**
     * Each round moves the main looper's clock on by 100 ms, runs what is due, then checks the
     * condition. The 50 ms of real sleep gives work on other threads time to arrive. After ms of
     * wall time the test fails; a condition already true still costs one round.
     */
    private static void pump(Callable<Boolean> until, long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (until.call()) return;
            Thread.sleep(50);
        }
        fail("timeout");
    }

    /**
     * Shows "/nowhere", a listing of one row that only this test knows (the server answers no
     * request for it), with these facets (a JSON array).
     */
    private static Listing.Detailed showNowhere(MainActivity a, String facets) throws Exception {
        final JSONObject json = new JSONObject("{\"id\":\"/nowhere\",\"type\":\"list\",\"name\":\"Nowhere\",\"count\":1,"
                + "\"content\":[{\"id\":\"/nowhere/detail/1\",\"type\":\"sheet\",\"name\":\"One\"}],"
                + "\"facets\":" + facets + "}");
        final Listing.Detailed listing = Builder.Helper.buildDetailed("eureetloir", null, json, null);
        Events.MAIN.post(new Item.DetailedEvent(listing, null));
        pump(() -> main(a).getItem() == listing && main(a).getView() != null, 10000);
        return listing;
    }

    private static MainFragment main(MainActivity a) {
        // Null until the activity has added the fragment.
        return (MainFragment) a.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    private static void waitFor(final MainActivity a, final String fullId) throws Exception {
        // The first two checks keep getItem() from being called on a missing fragment or before
        // its view exists.
        pump(() -> main(a) != null && main(a).getView() != null && fullId.equals(main(a).getItem().getFullId()), 15000);
    }

    private static MainDrawerLayout drawer(MainActivity a) {
        return (MainDrawerLayout) a.findViewById(R.id.drawer);
    }

    /** Taps the side menu's entry of that name. */
    private static void menu(MainActivity a, String name) {
        drawer(a).openDrawer(GravityCompat.START, false);
        // Idling lets the drawer lay out its entries before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup entries = (ViewGroup) a.findViewById(R.id.menu_fragment).findViewById(R.id.entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            final View row = entries.getChildAt(i);
            // Matches the entry's whole text, case included.
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        fail("no entry " + name);
    }

    /** Back, once the drawers are closed. */
    private static void back(MainActivity a) {
        // Both drawers are closed first; the tests that call this then wait for the previous
        // listing to return.
        drawer(a).closeDrawer(GravityCompat.START, false);
        drawer(a).closeDrawer(GravityCompat.END, false);
        a.onBackPressed();
    }

    private static View options(MainActivity a) {
        // The options drawer is the one at the END edge.
        drawer(a).openDrawer(GravityCompat.END, false);
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.options_fragment);
    }

    private static ViewGroup facet(MainActivity a, String key) {
        // Facet views are tagged with their facet id, and inside them each choice is tagged with
        // its key.
        return (ViewGroup) options(a).findViewById(R.id.facets).findViewWithTag(key);
    }

    private static String count(MainActivity a, String facet, String choice) {
        // The text comes back as displayed, brackets included, e.g. (2).
        return ((TextView) facet(a, facet).findViewWithTag(choice).findViewById(R.id.checkbox_count)).getText().toString();
    }

    private static ListAdapterView list(MainActivity a) {
        // The first ListAdapterView found depth-first in the main fragment's view.
        return (ListAdapterView) find(main(a).getView(), ListAdapterView.class);
    }

    private static boolean isGrid(ListAdapterView list) throws Exception {
        // The grid flag is private to ListAdapterView, so it is read by reflection.
        final Field grid = ListAdapterView.class.getDeclaredField("mGrid");
        grid.setAccessible(true);
        return grid.getBoolean(list);
    }

    private static View row(MainActivity a, String name) {
        final ListAdapterView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(((TextView) title).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static View find(View view, Class<?> clazz) {
        // Depth-first, the view itself before its children, children in index order; gives the
        // first match or null.
        if (clazz.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), clazz);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The map renderer of the listing's map, or null. */
    private static GoogleMap map(MainActivity a) throws Exception {
        final View view = a.findViewById(R.id.map);
        final Field map = MapViewV2.class.getDeclaredField("mMap");
        map.setAccessible(true);
        // Null when the listing shows no map view, as for a grid listing.
        return view == null ? null : (GoogleMap) map.get(view);
    }

    /** The markers of places shown on the listing's map. */
    private static List<Marker> markers(MainActivity a) throws Exception {
        final List<Marker> markers = new ArrayList<>();
        final GoogleMap map = map(a);
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                if (marker.isVisible() && marker.getSnippet() != null && !"tmp".equals(marker.getTitle())) markers.add(marker);
            }
        }
        return markers;
    }

    /** Pulls the list's bottom bar to its end: it starts loading the next page. */
    private static void pullLoadBar(MainActivity a) throws Exception {
        // The large scroll amount brings the list's end, where the load bar sits, into view.
        list(a).setScrollAmount(100000);
        pump(() -> find(list(a), ListingLoadBar.class) != null, 5000);
        final Drawable bar = find(list(a), ListingLoadBar.class).getBackground();
        // 10000 is a Drawable's top level; the draw on a throwaway 8×8 bitmap runs the bar's
        // drawing with that level.
        bar.setLevel(10000);
        bar.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** A listing's first page of 20 rows, from the stub server (the app asks for 80). */
    private static Listing.Detailed firstPage(String path, String search) throws Exception {
        final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("start", "0").addFormDataPart("limit", "20").addFormDataPart("geolocAlso", "true");
        if (search != null) {
            // The search text is sent as URL-safe Base64 of its UTF-8 bytes, with no padding and
            // no line breaks.
            body.addFormDataPart("search", Base64.encodeToString(search.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        }
        final String answer = new OkHttpClient().newCall(new Request.Builder().post(body.build())
                .url("http://prod.tourguide.example/eureetloir/fr/android" + path + "?version=81&uuid=test").build()).execute().body().string();
        // Builds the answer's result object for the eureetloir zone, by the same helper the other
        // tests use to turn JSON into a listing.
        return Builder.Helper.buildDetailed("eureetloir", null, new JSONObject(answer).getJSONObject("result"), null);
    }

    private static float distance(LatLng from, Item.Overview to) {
        final float[] distance = new float[1];
        // distanceBetween writes the distance in metres into the array's first slot.
        Location.distanceBetween(from.latitude, from.longitude, to.getLatitude(), to.getLongitude(), distance);
        return distance[0];
    }
}
