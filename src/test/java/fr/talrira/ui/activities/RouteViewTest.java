/*
 * Drives MainActivity through deep-link URIs and taps, then checks what a route's screens show and
 * what they start or store. open builds the activity on a URI and hands back the main fragment's
 * RouteView. stage, quiz and answer tap through to nested dialog fragments and idle the main
 * looper after each tap, so the fragments those taps add can be looked up by tag. started takes
 * the next activity the taps launched. All helpers share mActivity, so each test calls open before
 * any other helper.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.QuizFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.views.RouteView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Routes through MainActivity, against the local server (stubs/server, routes 900 and 901): a route
 * and its map, its directions, a stage and its media, the quiz, a text message; then the rules
 * under them: quiz scoring, the media that open outside, the route section kept across a restart.
 * In this package for the helpers of MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class RouteViewTest {

    /**
     * Set by open and read by main, started and the tests; each call to open replaces it with a
     * new activity.
     */
    private MainActivity mActivity;

    /**
     * Starts MainActivity with fullId as the intent data and waits on it through
     * MainActivityTest.waitFor. Returns the main fragment's view as a RouteView, or null when that
     * view is of another type.
     */
    private RouteView open(String fullId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(Uri.parse(fullId));
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivityTest.waitFor(mActivity, fullId);
        return main().getView() instanceof RouteView ? (RouteView) main().getView() : null;
    }

    /**
     * The fragment tagged MainFragment.TAG in the activity's own manager; the route map, stage and
     * quiz dialogs are all reached through its child manager.
     */
    private Fragment main() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by a click has run before the next
     * lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the route's stops (0: the start) and returns the page of that stop. */
    private View stage(RouteView route, int row) {
        ((ViewGroup) route.findViewById(R.id.route_list_pois)).getChildAt(row).performClick();
        // Without idling, the dialog opened by the click could not be found by its tag yet.
        idle();
        DialogFragment poi = (DialogFragment) main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG);
        ViewPager pager = (ViewPager) poi.getView().findViewById(R.id.poi_pager);
        // The pager also keeps neighbouring pages as children, so child order does not tell which
        // page is shown. The shown page is the child whose left edge equals the pager's scroll
        // offset; child 0 is kept when none matches.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        return page;
    }

    /**
     * Opens the quiz of the stop in row 2, the stop whose quiz block the listing test sees as
     * visible. Tapping the parent of the first question's view starts the quiz, which is then
     * looked up under the stage dialog.
     */
    private DialogFragment quiz(RouteView route) {
        ((View) stage(route, 2).findViewById(R.id.poi_quiz_first_question).getParent()).performClick();
        idle();
        return quizOf((DialogFragment) main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG));
    }

    /**
     * The quiz dialog is a child of the stage dialog, not of the main fragment, so it is found
     * through the stage's child manager.
     */
    private static DialogFragment quizOf(DialogFragment poi) {
        return (DialogFragment) poi.getChildFragmentManager().findFragmentByTag(QuizFragment.TAG);
    }

    /** Taps answer a of question q of the quiz. */
    private static void answer(DialogFragment quiz, int q, int a) {
        // q indexes the rows of quiz_questions and a the rows inside that question's
        // quiz_question_answers group; both are zero-based child indexes.
        ViewGroup questions = (ViewGroup) quiz.getView().findViewById(R.id.quiz_questions);
        ((ViewGroup) questions.getChildAt(q).findViewById(R.id.quiz_question_answers)).getChildAt(a).performClick();
        idle();
    }

    /**
     * A missing id or a view that is not a TextView makes this throw, failing the test.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Hands MainActivityTest.pump the check that an intent has been recorded as started, then
     * takes it; getNextStartedActivity consumes it, so a second call returns the next one.
     */
    private Intent started() throws Exception {
        MainActivityTest.pump(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void aRouteOfTheListingWithItsMapAndStages() throws Exception {
        open("eureetloir:/balades");
        // the listing's map shows none of the route map's own buttons
        assertEquals(View.GONE, main().getView().findViewById(R.id.map_load_more).getVisibility());
        // The list is the first child of listing_content; its first row is route 900, whose detail
        // URI the activity is then expected to reach.
        ListAdapterView list = (ListAdapterView) ((ViewGroup) main().getView().findViewById(R.id.listing_content)).getChildAt(0);
        list.getChildAt(0).performClick();
        MainActivityTest.waitFor(mActivity, "eureetloir:/balades/detail/900");
        RouteView route = (RouteView) main().getView();
        assertEquals("Balade des remparts", text(route, R.id.title));
        // start, the four stops, finish
        ViewGroup stops = (ViewGroup) route.findViewById(R.id.route_list_pois);
        assertEquals(6, stops.getChildCount());
        // Row 2 is the second stop after the start row, the one that carries a quiz.
        assertEquals("Porte Guillaume", text(stops.getChildAt(2), R.id.page_title));
        assertEquals(View.VISIBLE, stops.getChildAt(2).findViewById(R.id.poi_quiz).getVisibility());
        route.findViewById(R.id.route_map_button).performClick();
        idle();
        RouteMapFragment map = (RouteMapFragment) main().getChildFragmentManager().findFragmentByTag(RouteMapFragment.TAG);
        assertEquals("Balade des remparts", text(map.getView(), R.id.dialog_bar_title));
        // The map pager holds one page per row of the stop list, 6 here.
        assertEquals(6, ((ViewPager) map.getView().findViewById(R.id.map_pager)).getAdapter().getCount());
        // Unlike the listing map, the route map shows its load-more and center buttons.
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_load_more).getVisibility());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_center).getVisibility());
    }

    @Test
    public void routeMapDirectionsGoToTheSelectedStop() throws Exception {
        // Opens route 900 directly by its allsheets URI, then its map.
        open("eureetloir:/allsheets/detail/900").findViewById(R.id.route_map_button).performClick();
        idle();
        View map = main().getChildFragmentManager().findFragmentByTag(RouteMapFragment.TAG).getView();
        // the start is selected first
        assertEquals("Directions", text(map, R.id.map_load_more));
        // With the start selected, the button labelled Directions starts a view intent whose daddr
        // is the start's coordinates, 48.4472,1.4866.
        map.findViewById(R.id.map_load_more).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("maps.google.com", intent.getData().getAuthority());
        assertEquals("48.4472,1.4866", intent.getData().getQueryParameter("daddr"));
    }

    @Test
    public void aStageWithItsPicturesAndAudio() throws Exception {
        // Row 1 is the first stop after the start; its number shows as the letter A.
        View page = stage(open("eureetloir:/allsheets/detail/900"), 1);
        assertEquals("Parvis de la cathédrale", text(page, R.id.poi_name));
        assertEquals("A", text(page, R.id.poi_number));
        View play = page.findViewById(R.id.poi_audio_button);
        // Tapping play marks the audio button as selected.
        play.performClick();
        assertTrue(play.isSelected());
        // The count (2) matches the length of the URLS array the pictures tap passes to
        // PicturesActivity.
        assertEquals("(2)", text(page, R.id.poi_picture_count));
        page.findViewById(R.id.poi_pictures).performClick();
        Intent intent = started();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getStringArrayExtra("URLS").length);
        assertEquals("http://media.tourguide.example/img/parvis-1900.jpg", intent.getStringArrayExtra("URLS")[0]);
    }

    @Test
    public void quizChecksTheAnswersAndShowsTheScore() throws Exception {
        DialogFragment quiz = quiz(open("eureetloir:/allsheets/detail/900"));
        View view = quiz.getView();
        // Three questions of 10 points each give the 30 shown as the maximum.
        assertEquals("30", text(view, R.id.quiz_max_score));
        // Scoring shown as points won over the maximum of the answered questions: question 0 right
        // gives 10, question 1 wrong gives 0, so 10 over 10 + 10 = 20, with 2 of 3 answered.
        answer(quiz, 0, 0);
        answer(quiz, 1, 1);
        assertEquals("10 / 20", text(view, R.id.quiz_my_score));
        assertEquals("2 / 3", text(view, R.id.quiz_answered_questions));
        ViewGroup questions = (ViewGroup) view.findViewById(R.id.quiz_questions);
        // Each question row shows its own score: 10 for the right answer, 0 for the wrong one.
        assertEquals("10 points", text(questions.getChildAt(0), R.id.quiz_question_score));
        assertEquals("0 points", text(questions.getChildAt(1), R.id.quiz_question_score));
    }

    @Test
    public void aStageShowsItsTextMessage() throws Exception {
        View page = stage(open("eureetloir:/allsheets/detail/900"), 1);
        // Row 1, the same stop as in the pictures test, also carries a text block.
        assertEquals("La balade commence face au portail royal.", text(page, R.id.poi_text_content));
    }

    @Test
    public void quizCountsEachQuestionOnceAndKeepsTheAnswers() throws Exception {
        RouteView route = open("eureetloir:/allsheets/detail/900");
        DialogFragment quiz = quiz(route);
        // Answer 0 of the third question is wrong: score 0 over that question's 10.
        answer(quiz, 2, 0);
        // an answered question takes no second answer
        answer(quiz, 2, 1);
        assertEquals("0 / 10", text(quiz.getView(), R.id.quiz_my_score));
        assertEquals("1 / 3", text(quiz.getView(), R.id.quiz_answered_questions));
        // Both dialogs are dismissed so the next quiz call opens them again from the stop list.
        quiz.dismiss();
        ((DialogFragment) main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG)).dismiss();
        idle();
        // opened again: the wrong answer stays chosen, the right one marked, the score kept
        ViewGroup answers = (ViewGroup) quiz(route).getView().findViewById(R.id.quiz_questions);
        ViewGroup third = (ViewGroup) ((ViewGroup) answers.getChildAt(2)).findViewById(R.id.quiz_question_answers);
        // The stored choice comes back as the checked radio button, and the answered row keeps no
        // click listener.
        assertTrue(((RadioButton) third.getChildAt(0).findViewById(R.id.radiobutton)).isChecked());
        assertFalse(((RadioButton) third.getChildAt(1).findViewById(R.id.radiobutton)).isChecked());
        assertFalse(third.getChildAt(0).hasOnClickListeners());
        // The totals live in the default shared preferences under eureetloir quiz keys, so they
        // outlive the dialogs; after the third question alone the max is 10.
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertEquals(10, prefs.getInt("eureetloir:quiz::max", -1));
        // an unanswered question still takes its answer
        answer(quizOf((DialogFragment) main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG)), 0, 0);
        assertEquals(10, prefs.getInt("eureetloir:quiz::score", -1));
        assertEquals(20, prefs.getInt("eureetloir:quiz::max", -1));
        assertEquals(2, prefs.getInt("eureetloir:quiz:answered", -1));
    }

    @Test
    public void aVideoOpensItsUrlOutsideTheApp() throws Exception {
        // Row 3 is a stop with a video.
        View page = stage(open("eureetloir:/allsheets/detail/900"), 3);
        assertEquals("Les lavandières", text(page, R.id.poi_video_name));
        ((View) page.findViewById(R.id.poi_video_name).getParent()).performClick();
        // The video row starts a view intent on the video's URL instead of playing it inside the
        // app.
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=vbgLavo02", intent.getDataString());
        // the stop row of the start has no content and opens nothing
        ((DialogFragment) main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG)).dismiss();
        idle();
        ((ViewGroup) ((RouteView) main().getView()).findViewById(R.id.route_list_pois)).getChildAt(0).performClick();
        idle();
        assertNull(main().getChildFragmentManager().findFragmentByTag(PointOfInterestFragment.TAG));
    }

    @Test
    public void theSelectedRouteSectionIsKeptAcrossARestart() throws Exception {
        open("eureetloir:/allsheets/detail/900");
        // The route as MainActivityTest.shown returns it; its first track supplies the stops the
        // section is cut from.
        Route.Detailed route = (Route.Detailed) MainActivityTest.shown(mActivity);
        Route.Track track = route.getTracks()[0];
        Route.PointOfInterest[] pois = track.getPointsOfInterest();
        // The section runs from stop 0 to stop 2 of that track. Setting it writes the selection
        // preferences, which are read into stored right after.
        Selection.MANAGER.setRouteSection(track.section("Des remparts au lavoir", route, pois[0].getId(), pois[2].getId()));
        SharedPreferences prefs = mActivity.getSharedPreferences("selection", Context.MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String, String> stored = (Map<String, String>) prefs.getAll();
        // removing the section keeps the route's id and, unless asked, its ends
        Selection.MANAGER.removeRouteSection(false);
        assertNull(Selection.MANAGER.getRouteSection());
        assertEquals(route.getFullId(), Selection.MANAGER.getRouteSectionRouteId());
        assertEquals(pois[2].getId(), Selection.MANAGER.getRouteSectionFinishId());
        // what a restart reads back
        SharedPreferences.Editor editor = prefs.edit();
        // Writing back the entries read while the section was set gives start the state a restart
        // would find.
        for (Map.Entry<String, String> entry : stored.entrySet()) editor.putString(entry.getKey(), entry.getValue());
        editor.commit();
        // start is expected to rebuild the section from the restored preferences: same name, the
        // route's full id plus /selection, and stops 0 to 2 inclusive, so 3 of them.
        Selection.MANAGER.start();
        Route.Section section = Selection.MANAGER.getRouteSection();
        assertNotNull(section);
        assertEquals("Des remparts au lavoir", section.getName());
        assertEquals(route.getFullId() + "/selection", section.getFullId());
        assertEquals(3, section.getTracks()[0].getPointsOfInterest().length);
        assertEquals("Lavoir des Écuyers", section.getTracks()[0].getPointsOfInterest()[2].getName());
        // Removing with true also drops the stored ends, so the start id reads null.
        Selection.MANAGER.removeRouteSection(true);
        assertNull(Selection.MANAGER.getRouteSectionStartId());
    }

    /** A section that starts and ends on a plain point of interest, with no stage, has no line to draw. */
    @Test
    public void aSectionWithoutStagesHasNoCoordinates() throws Exception {
        open("eureetloir:/allsheets/detail/900");
        Route.Detailed route = (Route.Detailed) MainActivityTest.shown(mActivity);
        Route.Track track = route.getTracks()[0];
        Route.PointOfInterest lavoir = track.getPointsOfInterest()[2];
        assertFalse(lavoir instanceof Route.Stage);
        // Start and finish are both stop 2, so the section holds that one stop; with no
        // Route.Stage in it, its track gets no coordinates.
        Route.Section section = track.section("Au lavoir", route, lavoir.getId(), lavoir.getId());
        assertEquals(1, section.getTracks()[0].getPointsOfInterest().length);
        assertEquals(0, section.getTracks()[0].getCoordinates().length);
    }
}
