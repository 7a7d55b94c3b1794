/*
 * Drives a place's sheet through Robolectric and checks both the screen and what the local server
 * stored. Each test opens the sheet from a link with MainActivityTest.open, taps a view that shows
 * a dialog under a tag, fills and submits the form, then reads back the server's "received" list.
 * Every call to open replaces mActivity, so main() and tap() act on the latest activity. Posting
 * tests put System.nanoTime() in the title so that receivedWithTitle picks out this run's comment
 * among those the server kept. After a post, the in-memory cache is cleared and the sheet is
 * reopened to show the server's updated copy.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.uncopt.android.ports.datetimepicker.date.MonthPickerDialog;

import fr.talrira.AppTestRunner;
import fr.talrira.core.MicrophonePermissionActivity;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.CouponFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.views.SheetView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A place's comments (posting a comment, text or voice; all comments) and coupons, against the
 * local server (stubs/server), which keeps what is posted. In this package for the helpers of
 * MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class CommentsTest {

    /**
     * The sheet link most tests use; its id 1 is the sheet whose received list is queried and the
     * sheet_id the server echoes back.
     */
    private static final String SHEET = "eureetloir:/allsheets/detail/1";

    /**
     * Set by open(); main() and tap() read it, so each test calls open before anything else.
     */
    private MainActivity mActivity;

    /**
     * The main fragment's root view is cast to SheetView, so the link has to name a sheet rather
     * than a home or a list.
     */
    private SheetView open(String fullId) throws Exception {
        mActivity = MainActivityTest.open(fullId);
        return (SheetView) main().getView();
    }

    /**
     * The fragment whose child fragment manager holds every dialog the sheet shows.
     */
    private Fragment main() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
    }

    /** Taps a view and returns the dialog that the sheet then shows under that tag. */
    private View tap(View view, String tag) {
        view.performClick();
        // Idling the main looper lets the click's fragment transaction commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a child of the main fragment, not of the activity; the cast and the
        // isShowing check fail at once if the tap showed nothing.
        DialogFragment dialog = (DialogFragment) main().getChildFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    /**
     * Values are set exactly as given, blank or malformed, so the validation test can pass bad
     * input through the same path.
     */
    private static void fill(View form, String title, String text, String author, String email) {
        ((TextView) form.findViewById(R.id.comment_title)).setText(title);
        ((TextView) form.findViewById(R.id.comment_text)).setText(text);
        ((TextView) form.findViewById(R.id.comment_author)).setText(author);
        ((TextView) form.findViewById(R.id.comment_email)).setText(email);
    }

    /** The comment forms that the server received for sheet 1, oldest first. */
    private static JSONArray received() throws Exception {
        // A plain HTTP call made outside the app asks the server what it stored; the body has the
        // shape {"result":{"received":[...]}}.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://prod.tourguide.example/eureetloir/fr/phone/allsheets/detail/1?action=received").build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("result").getJSONArray("received");
        }
    }

    /**
     * The app posts in the background, so this polls received() through pump until a form with
     * that title appears; the one-element array lets the lambda hand the match back.
     */
    private static JSONObject receivedWithTitle(final String title) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        MainActivityTest.pump(() -> {
            JSONArray all = received();
            for (int i = 0; i < all.length(); i++) {
                // If a title repeats, the loop keeps the last match, which is the newest because
                // the list is oldest first.
                if (title.equals(all.getJSONObject(i).optString("title"))) {
                    found[0] = all.getJSONObject(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first comment row of the sheet (rows sit between the header and "see all"). */
    private static View firstComment(SheetView sheet) {
        // Child 0 is the header, so child 1 is the first comment row; the posting tests expect
        // their new comment to be there after reopening.
        return ((ViewGroup) sheet.findViewById(R.id.sheet_comments)).getChildAt(1);
    }

    private static int backgroundRes(View view) {
        // Gives the resource id the background was inflated from, or 0 when there is none, so a
        // test can tell the required_but_missing mark from no mark.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void ratingStarPostsATextCommentShownOnTheSheetAfterwards() throws Exception {
        SheetView sheet = open(SHEET);
        // The fourth star on the sheet both opens the form and sets its score.
        View form = tap(sheet.findViewById(R.id.new_comment_rating).findViewById(R.id.new_comment_rating_4),
                NewCommentFragment.TAG);
        String title = "Vitraux " + System.nanoTime();
        fill(form, title, "Très belle visite.", "Paul", "paul@example.org");
        form.findViewById(R.id.ok).performClick();
        // receivedWithTitle waits until the post arrives, so no fixed sleep is needed before
        // checking the action.
        assertEquals("postComment", receivedWithTitle(title).getString("action"));

        // Sheets are kept in memory for the life of the process: a new start reads the sheet again.
        NetworkRequests.CACHED_IN_MEMORY.clearCache();
        sheet = open(SHEET);
        assertEquals(title, ((TextView) firstComment(sheet).findViewById(R.id.comment_title)).getText().toString());
        assertEquals("Très belle visite.", ((TextView) firstComment(sheet).findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void voiceCommentAsksForTheMicrophoneThenSendsTheRecording() throws Exception {
        SheetView sheet = open(SHEET);
        View form = tap(sheet.findViewById(R.id.sheet_comments_add), NewCommentFragment.TAG);
        // Without RECORD_AUDIO, the talk button starts MicrophonePermissionActivity instead of
        // switching the form.
        form.findViewById(R.id.comment_talk).performClick();
        assertEquals(MicrophonePermissionActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        form.findViewById(R.id.comment_talk).performClick();
        // Once the permission is granted, the flipper shows child 1, the recording page.
        assertEquals(1, ((ViewFlipper) form.findViewById(R.id.comment_flipper)).getDisplayedChild());
        final View record = form.findViewById(R.id.comment_record_audio);
        // The first click starts recording and selects the button; the second stops it, and the
        // audio bar appears once the recording is ready, which pump waits for.
        record.performClick();
        assertTrue(record.isSelected());
        record.performClick();
        final View audioBar = form.findViewById(R.id.audio_bar);
        MainActivityTest.pump(() -> audioBar.getVisibility() == View.VISIBLE);

        String title = "Cloches " + System.nanoTime();
        // The text is left empty: a voice comment needs no written text, and none is sent.
        fill(form, title, "", "Anne", "anne@example.org");
        form.findViewById(R.id.ok).performClick();
        JSONObject sent = receivedWithTitle(title);
        assertEquals("postAudioComment", sent.getString("action"));
        assertTrue(sent.getLong("audio_bytes") > 54);
        assertFalse(sent.has("comment"));

        // Sheets are kept in memory for the life of the process: a new start reads the sheet again.
        NetworkRequests.CACHED_IN_MEMORY.clearCache();
        sheet = open(SHEET);
        assertEquals(title, ((TextView) firstComment(sheet).findViewById(R.id.comment_title)).getText().toString());
        // On the reopened sheet, the row of a voice comment carries an audio button.
        assertNotNull(firstComment(sheet).findViewById(R.id.comment_audio_button));
    }

    @Test
    public void seeAllListsEveryCommentWithTheOwnersReply() throws Exception {
        SheetView sheet = open(SHEET);
        // The expected count comes from the sheet data the activity holds, not from the views.
        int count = ((Sheet.Detailed) MainActivityTest.shown(mActivity)).getComments().length;
        TextView seeAll = (TextView) sheet.findViewById(R.id.sheet_comments_all);
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        // The "see all" label ends with the count in brackets, for example "(5)" when there are
        // five comments.
        assertTrue(seeAll.getText().toString().endsWith("(" + count + ")"));

        // The all-comments dialog holds exactly one row per comment.
        ViewGroup rows = (ViewGroup) tap(seeAll, AllCommentsFragment.TAG).findViewById(R.id.comments);
        assertEquals(count, rows.getChildCount());
        View reply = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The row titled "Superbe" is the one the server's data gives an owner's reply.
            if ("Superbe".equals(((TextView) row.findViewById(R.id.comment_title)).getText().toString())) {
                reply = row.findViewById(R.id.comment_reply);
            }
        }
        assertEquals(View.VISIBLE, reply.getVisibility());
        assertEquals("Merci Claire, à bientôt !", ((TextView) reply.findViewById(R.id.comment_reply_text)).getText().toString());
    }

    @Test
    public void dealButtonShowsTheCouponWithItsCodeAndALiveCountdown() throws Exception {
        // Sheet 30 is the sheet used here because it carries a deal.
        SheetView sheet = open("eureetloir:/allsheets/detail/30");
        View coupon = tap(sheet.findViewById(R.id.sheet_deals).findViewById(R.id.deal_button), CouponFragment.TAG);
        assertEquals("CATH10", ((TextView) coupon.findViewById(R.id.deal_reference)).getText().toString());
        assertEquals(View.VISIBLE, coupon.findViewById(R.id.deal_countdown).getVisibility());
        assertEquals(View.GONE, coupon.findViewById(R.id.deal_expired).getVisibility());
        TextView secs = (TextView) coupon.findViewById(R.id.countdown_secs);
        // The first idle lets the countdown draw its first value; the real sleep then moves the
        // wall clock by more than a second, which looper idling alone does not do.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        String before = secs.getText().toString();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertNotEquals(before, secs.getText().toString());
        // The coupon's end is far ahead, with at least 118 days left.
        assertTrue(Integer.parseInt(((TextView) coupon.findViewById(R.id.countdown_days)).getText().toString()) >= 118);
    }

    @Test
    public void formMarksMissingFieldsAndRefusesAFutureMonth() throws Exception {
        SheetView sheet = open(SHEET);
        View form = tap(sheet.findViewById(R.id.new_comment_rating).findViewById(R.id.new_comment_rating_2),
                NewCommentFragment.TAG);
        // The tapped star of the sheet is the chosen score; a star of the form changes it.
        assertTrue(form.findViewById(R.id.comment_rating_icon_2).isSelected());
        form.findViewById(R.id.comment_rating_5).performClick();
        assertTrue(form.findViewById(R.id.comment_rating_icon_5).isSelected());
        assertFalse(form.findViewById(R.id.comment_rating_icon_2).isSelected());

        // A month after the current one is refused: the label stays; a past one is taken.
        TextView date = (TextView) form.findViewById(R.id.comment_date);
        // The label's current text serves as the reference for whether a chosen month was
        // accepted.
        String now = date.getText().toString();
        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form0 = main().getChildFragmentManager().findFragmentByTag(NewCommentFragment.TAG);
        // The picker is found in the form's fragment manager, not the sheet's, under
        // "MONTH_AND_YEAR_PICKER".
        MonthPickerDialog picker = (MonthPickerDialog) form0.getFragmentManager().findFragmentByTag("MONTH_AND_YEAR_PICKER");
        Calendar next = Calendar.getInstance();
        // Calendar rolls the year when needed: from December of one year, adding a month gives
        // January of the next.
        next.add(Calendar.MONTH, 1);
        // onDateSet takes the year and a 0-based Calendar month.
        picker.onDateSet(next.get(Calendar.YEAR), next.get(Calendar.MONTH));
        assertEquals(now, date.getText().toString());
        // January of last year is in the past whatever today's date is.
        picker.onDateSet(Calendar.getInstance().get(Calendar.YEAR) - 1, Calendar.JANUARY);
        assertNotEquals(now, date.getText().toString());

        // Empty title, text and name and an e-mail without "@" are marked and nothing is sent.
        int before = received().length();
        fill(form, " ", "", "", "nobody");
        form.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused form stays open.
        assertTrue(((DialogFragment) form0).getDialog().isShowing());
        for (int id : new int[] {R.id.comment_title, R.id.comment_text, R.id.comment_author, R.id.comment_email}) {
            assertEquals(R.drawable.required_but_missing, backgroundRes(form.findViewById(id)));
        }
        // Focusing a marked field clears its mark.
        form.findViewById(R.id.comment_title).requestFocus();
        assertEquals(0, backgroundRes(form.findViewById(R.id.comment_title)));
        // A voice comment without a recording is refused too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        fill(form, "Titre", "", "Paul", "paul@example.org");
        // With the permission granted, the talk button switches to voice mode, and OK without a
        // recording is refused.
        form.findViewById(R.id.comment_talk).performClick();
        form.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) form0).getDialog().isShowing());
        // The sleep gives any stray post time to reach the server before the counts are compared.
        Thread.sleep(300);
        assertEquals(before, received().length());
    }

    @Test
    public void aCommentSendsEveryFieldOfTheFormAndKeepsTheAuthor() throws Exception {
        SheetView sheet = open(SHEET);
        View form = tap(sheet.findViewById(R.id.new_comment_rating).findViewById(R.id.new_comment_rating_3),
                NewCommentFragment.TAG);
        ((ViewGroup) form.findViewById(R.id.comment_user_profile)).getChildAt(2).performClick();
        // sheet_switch turns accept_mail_sheet on; the client switch is left off, so it is sent as
        // "false".
        form.findViewById(R.id.sheet_switch).performClick();
        form.findViewById(R.id.comment_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form0 = main().getChildFragmentManager().findFragmentByTag(NewCommentFragment.TAG);
        // March of last year is always in the past; a chosen month is sent as its first day, for
        // example year + "-03-01".
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        ((MonthPickerDialog) form0.getFragmentManager().findFragmentByTag("MONTH_AND_YEAR_PICKER"))
                .onDateSet(year, Calendar.MARCH);
        String title = "Crypte " + System.nanoTime();
        fill(form, title, "À voir absolument.", "Julie", "julie@example.org");
        form.findViewById(R.id.ok).performClick();

        JSONObject sent = receivedWithTitle(title);
        // Every field arrives at the server as a string, including numbers and booleans.
        assertEquals("81", sent.getString("version"));
        assertEquals("postComment", sent.getString("action"));
        assertEquals("3", sent.getString("score"));
        assertEquals(year + "-03-01", sent.getString("date"));
        assertEquals("À voir absolument.", sent.getString("comment"));
        assertEquals("Julie", sent.getString("author"));
        assertEquals("julie@example.org", sent.getString("email"));
        assertEquals("2", sent.getString("user_profile"));
        assertEquals("true", sent.getString("accept_mail_sheet"));
        assertEquals("false", sent.getString("accept_mail_client"));
        assertEquals("1", sent.getString("sheet_id"));
        // mobile_uid is the APP_UUID the app saved in the default shared preferences.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("APP_UUID", null),
                sent.getString("mobile_uid"));
        // optString with a null fallback returns null here because no user_id is sent.
        assertNull(sent.optString("user_id", null));

        // The author and e-mail of a sent comment fill the next form.
        form = tap(sheet.findViewById(R.id.sheet_comments_add), NewCommentFragment.TAG);
        assertEquals("Julie", ((TextView) form.findViewById(R.id.comment_author)).getText().toString());
        assertEquals("julie@example.org", ((TextView) form.findViewById(R.id.comment_email)).getText().toString());
    }
}
