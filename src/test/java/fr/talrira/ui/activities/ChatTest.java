/*
 * Drives the people list and the chat of MainActivity against the local account server for user
 * 1001, signed in through a stored session cookie. openPeople sets mController and mActivity,
 * which list, row, person, chatWith, rowView and recreate all read, so each test calls it first.
 * The UI is driven by clicks and dialog item picks. The server-side result is checked through
 * separate HTTP calls made with the same session by onServer. Waits use MainActivityTest.pump to
 * poll until a condition holds, since the app syncs off the main thread. find walks the view tree
 * to reach the list view inside the main fragment.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestRunner;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.BlockReportConfirmFragment;
import fr.talrira.ui.fragments.ChatFragment;
import fr.talrira.ui.fragments.ChatMenuFragment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * People nearby and the chat with a person, with block and report, against the local server
 * (stubs/server: AccountChat, data/people.dat). In this package for the helpers of
 * MainActivityTest.
 */
@RunWith(AppTestRunner.class)
public class ChatTest {

    /** The session the account server knows from the start, user 1001 (stubs/server/AccountApi.java). */
    private static final String SESSION = "stub_session=valbourg-demo";
    /**
     * One client shared by every onServer call.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Kept so recreate can rebuild the activity as a rotation does.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Reassigned by recreate; the row and list helpers always look in the current activity.
     */
    private MainActivity mActivity;

    /**
     * Signed in as user 1001 (located: in Valbourg, 48.447, 1.488), on the people of the side menu
     * once their first sync is shown.
     */
    private People.Detailed openPeople(boolean located) throws Exception {
        // commit writes synchronously, so the cookie is stored before the activity is built and
        // the app starts signed in.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("COOKIE", SESSION).commit();
        if (located) {
            // Granted before the activity is built, so the app can use location from its first
            // start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        MainActivityTest.waitFor(mActivity, "eureetloir:/home");
        if (located) {
            Locations.LISTENER.setup(RuntimeEnvironment.getApplication());
            MainActivityTest.moveTo(48.447, 1.488);
            // Polls until the listener reports the position set by moveTo.
            MainActivityTest.pump(() -> Locations.LISTENER.getLocation(System.currentTimeMillis(), 3600000L) != null);
        }
        // The menu's account entries are only used once the user has loaded.
        MainActivityTest.pump(() -> Account.Connection.MANAGER.getUser() != null);
        final ViewGroup entries = (ViewGroup) mActivity.findViewById(R.id.menu_fragment).findViewById(R.id.entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // No break: every entry named Voyageurs is clicked.
            if ("Voyageurs".equals(((TextView) entries.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                entries.getChildAt(i).performClick();
            }
        }
        MainActivityTest.waitFor(mActivity, "eureetloir:/account_entries_people");
        final People.Detailed people = (People.Detailed) MainActivityTest.shown(mActivity);
        // The first sync is shown once the list holds five rows: the own entry and four other
        // people.
        MainActivityTest.pump(() -> list().getAdapter().getCount() == 5);
        return people;
    }

    private ListAdapterView list() {
        return find(mActivity.findViewById(R.id.main_fragment), ListAdapterView.class);
    }

    private Person.Overview row(int position) {
        // Positions are adapter positions, not positions among the shown child views.
        return (Person.Overview) list().getAdapter().getItem(position);
    }

    /** The row of that user. */
    private Person.Overview person(String userId) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (userId.equals(row(i).getUserId())) {
                return row(i);
            }
        }
        // Fails the test naming the missing user id.
        throw new AssertionError("no row " + userId);
    }

    /** Taps the row of that user and waits for the conversation with them. */
    private ChatFragment chatWith(String userId) throws Exception {
        final ListAdapterView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(row(i).getUserId())) {
                // Scrolls the row into view first, since rowView searches only the child views
                // being shown.
                list.setTopPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                rowView(row(i).getName()).performClick();
            }
        }
        MainActivityTest.pump(() -> mActivity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) != null);
        final ChatFragment chat = (ChatFragment) mActivity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        // Guards against the chat opening on another person than the one tapped.
        assertEquals(userId, chat.getPersonUserId());
        return chat;
    }

    /** The row view of that name among the rows shown. */
    private View rowView(String name) {
        final ListAdapterView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a title view are skipped.
            final View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(((TextView) title).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * What the account server answers to the signed-in user for that call (contacts, message
     * history or user reports).
     */
    private static String onServer(String method, String path, String json) throws Exception {
        // Each call carries the app's basic credentials and the session cookie of user 1001, so
        // the server answers as that user.
        Request.Builder request = new Request.Builder().url("https://api.example" + path)
                .header("Authorization", okhttp3.Credentials.basic("valbourg-app", "valbourg-secret"))
                .header("Cookie", SESSION);
        // Without a body the builder stays a GET, whatever method is passed, so GET calls pass
        // null.
        if (json != null) {
            request.method(method, RequestBody.create(MediaType.get("application/json"), json));
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private static String contacts() throws Exception {
        // Asks for contacts seen from the Valbourg position used by openPeople.
        return onServer("POST", "/myaccount/chat/contacts", "{\"latitude\":48.447,\"longitude\":1.488,\"maxDistance\":0}");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> clazz) {
        // Depth-first in child order: the view itself, then each child subtree; the first match
        // wins and null means none.
        if (clazz.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), clazz);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void peopleNearbyShowTheirDistanceAndUnreadMessages() throws Exception {
        // Located, so rows carry a distance from Valbourg.
        openPeople(true);
        // nearest first: the tourist office (120 m, 2 unread, expert), then Léa, Hugo, Inès
        assertEquals("1004", row(1).getUserId());
        assertEquals(2, row(1).getUnreadCount());
        assertTrue(row(1).getSocialStatus().isProAdvisor());
        assertEquals("1002", row(2).getUserId());
        final View first = rowView(row(1).getName());
        // The title holds a non-breaking space between "de" and "Tourisme".
        assertEquals("Office de\u00A0Tourisme", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.chat_unread_count)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.expert_label).getVisibility());
        final String distance = ((TextView) first.findViewById(R.id.location)).getText().toString();
        // Accepts any distance from 110 to 129 m, leaving room for small differences in the
        // computed distance.
        assertTrue(distance, distance.matches("1[12]\\d m away"));
    }

    @Test
    public void chatShowsTheConversationAndSendsAMessage() throws Exception {
        openPeople(false);
        final ChatFragment chat = chatWith("1002");
        final ViewGroup messages = (ViewGroup) chat.getView().findViewById(R.id.message_container);
        MainActivityTest.pump(() -> messages.getChildCount() >= 2);
        assertEquals("Hello Léa, is the cathedral open today?",
                ((TextView) messages.getChildAt(0).findViewById(R.id.chat_message)).getText().toString());

        // nanoTime makes the text unique, so the server history can only match this run's message.
        final String text = "See you at the cathedral " + System.nanoTime();
        ((TextView) chat.getView().findViewById(R.id.chat_message_text)).setText(text);
        chat.getView().findViewById(R.id.chat_message_send).performClick();
        MainActivityTest.pump(() -> {
            final View last = messages.getChildAt(messages.getChildCount() - 1);
            return text.equals(((TextView) last.findViewById(R.id.chat_message)).getText().toString());
        });
        assertTrue(onServer("POST", "/myaccount/objecttypes/message/objects/history", "{\"user_to\":\"1002\",\"type\":\"chat\"}")
                .contains("{\"from\":\"1001\",\"to\":\"1002\",\"message\":\"" + text + "\""));
        // After sending, the input field is cleared.
        assertEquals("", ((TextView) chat.getView().findViewById(R.id.chat_message_text)).getText().toString());
    }

    @Test
    public void blockingAndReportingAPersonThenUnblocking() throws Exception {
        openPeople(false);
        final ChatFragment chat = chatWith("1003");
        final View view = chat.getView();
        // split with limit -1 gives one more piece than there are matches. With 2 earlier reports,
        // reports is 3, and one new report makes it 4 = reports + 1.
        final int reports = onServer("GET", "/myaccount/objecttypes/userReport/objects", null).split("\"userToBan\":\"1003\"", -1).length;

        view.findViewById(R.id.report_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment menu = (DialogFragment) chat.getChildFragmentManager().findFragmentByTag(ChatMenuFragment.TAG);
        // The second item of the menu opens the block or report confirmation, which names the
        // person.
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment confirm = (DialogFragment) chat.getChildFragmentManager().findFragmentByTag("BLOCK_REPORT_FRAGMENT");
        assertTrue(((TextView) confirm.getView().findViewById(R.id.message_container)).getText().toString().contains("Hugo"));
        confirm.getView().findViewById(R.id.block).performClick();

        MainActivityTest.pump(() -> view.findViewById(R.id.message_blocked).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.new_message_container).getVisibility());
        // Blocking keeps 1003 among the contacts; the poll below waits until the server marks them
        // blacklisted and has one more report.
        assertTrue(contacts().contains("\"id\":\"1003\""));
        MainActivityTest.pump(() -> contacts().matches("(?s).*\"id\":\"1003\".*?\"blacklisted\":true.*")
                && onServer("GET", "/myaccount/objecttypes/userReport/objects", null).split("\"userToBan\":\"1003\"", -1).length == reports + 1);

        // the menu of a blocked person unblocks
        view.findViewById(R.id.report_btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment unblock = (DialogFragment) chat.getChildFragmentManager().findFragmentByTag(ChatMenuFragment.TAG);
        shadowOf((AlertDialog) unblock.getDialog()).clickOnItem(0);
        MainActivityTest.pump(() -> view.findViewById(R.id.new_message_container).getVisibility() == View.VISIBLE
                && contacts().matches("(?s).*\"id\":\"1003\".*?\"blacklisted\":false.*"));
    }

    /**
     * The block and report menu, or its confirmation, open when the activity is recreated (on
     * rotation) closes; the chat stays.
     */
    @Test
    public void aRecreatedBlockMenuOrConfirmationClosesAndTheChatStays() throws Exception {
        openPeople(false);
        chatWith("1002").getView().findViewById(R.id.report_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating while the menu is open must close it but keep the chat.
        ChatFragment chat = recreate();
        assertNull(chat.getChildFragmentManager().findFragmentByTag(ChatMenuFragment.TAG));

        chat.getView().findViewById(R.id.report_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment menu = (DialogFragment) chat.getChildFragmentManager().findFragmentByTag(ChatMenuFragment.TAG);
        // The first item of the menu opens the confirmation, which is then checked across a
        // recreation.
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(chat.getChildFragmentManager().findFragmentByTag(BlockReportConfirmFragment.TAG));
        chat = recreate();
        assertNull(chat.getChildFragmentManager().findFragmentByTag(BlockReportConfirmFragment.TAG));
    }

    /** Recreates the activity, as a rotation does; the conversation with 1002 comes back. */
    private ChatFragment recreate() {
        // recreate destroys and rebuilds the activity, so mActivity is updated for the helpers
        // that follow.
        mActivity = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        final ChatFragment chat = (ChatFragment) mActivity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        assertEquals("1002", chat.getPersonUserId());
        return chat;
    }

    @Test
    public void ownEntryComesFirstOnceAndMessagesShowTheirDirection() throws Exception {
        openPeople(false);
        // the server lists the caller too (1001): the app shows it once, first, as the own row
        assertTrue(contacts().contains("\"id\":\"1001\""));
        assertTrue(row(0).isSelf());
        int own = 0;
        // Counts among the five rows; exactly one may be the caller.
        for (int i = 0; i < 5; i++) {
            own += "1001".equals(row(i).getUserId()) ? 1 : 0;
        }
        assertEquals(1, own);
        final View self = rowView(row(0).getName());
        assertEquals(View.VISIBLE, self.findViewById(R.id.prefs_icon).getVisibility());
        // The own row shows the preferences icon in place of the chat button.
        assertEquals(View.GONE, self.findViewById(R.id.chat).getVisibility());

        // in the conversation with Léa, the first message is the user's own (chat_message_self,
        // no activity badge), the second is Léa's (chat_message, with her badge)
        final ChatFragment chat = chatWith("1002");
        final ViewGroup messages = (ViewGroup) chat.getView().findViewById(R.id.message_container);
        MainActivityTest.pump(() -> messages.getChildCount() >= 2);
        // The user's own message carries no activity badge, while Léa's reply below does.
        assertNull(messages.getChildAt(0).findViewById(R.id.activity_indicator));
        assertEquals("Yes, until 7 pm.", ((TextView) messages.getChildAt(1).findViewById(R.id.chat_message)).getText().toString());
        assertNotNull(messages.getChildAt(1).findViewById(R.id.activity_indicator));
        assertEquals(View.GONE, chat.getView().findViewById(R.id.no_message).getVisibility());
    }

    @Test
    public void syncingAConversationKeepsTheOtherConversationsStored() throws Exception {
        openPeople(false);
        final Person.Overview lea = person("1002");
        final ChatFragment chat = chatWith("1002");
        // Waits until Léa's conversation is stored before leaving it, so that its survival can be
        // checked later.
        MainActivityTest.pump(() -> Chat.Data.MANAGER.get(lea).length >= 2);
        chat.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the list, with its five rows shown again.
        MainActivityTest.pump(() -> mActivity.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG) == null
                && list().getAdapter().getCount() == 5);

        // the conversation with Hugo (no message yet) is synced and stored too; Léa's stays
        final Stored stored = new Stored();
        // Counts the chat events raised when a conversation is stored, so the test knows when
        // Hugo's sync is done.
        Events.DATA.register(stored);
        chatWith("1003");
        MainActivityTest.pump(() -> stored.count > 0);
        // Storing Hugo's conversation must not replace Léa's stored messages.
        assertTrue(Chat.Data.MANAGER.get(lea).length >= 2);
    }

    /** Counts the conversations stored after a sync. */
    public static class Stored {
        /**
         * volatile so the count written in onEvent is seen by the polling loop in pump, even if
         * events arrive on another thread.
         */
        volatile int count;

        /**
         * Called for each chat event delivered to this subscriber once it is registered with
         * Events.DATA.
         */
        public void onEvent(Chat.ChatEvent event) {
            count++;
        }
    }
}
