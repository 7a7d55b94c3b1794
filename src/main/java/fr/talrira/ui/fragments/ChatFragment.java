/*
 * Shows a conversation with one person as a dialog, reading that person from a "PERSON" bundle in
 * the arguments or the saved state. onCreateView wires the send box and the block/report menu,
 * starts the load bar and posts a Chat.UpdateEvent. Results come back through the
 * onEventMainThread handlers: a ChatEvent rebuilds the message list through update, NoUpdateEvent
 * values stop the bar, a matching BlockChangeEvent refreshes the block state, and
 * ConvKeyUpdateEvent stores the key used by later sends. The fragment is registered on Events.DATA
 * from onCreateView to onDestroyView. While it is started, the "CHAT_IN_PROGRESS" preference holds
 * the person's user id.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MenuEventTextView;
import fr.talrira.ui.widgets.RoundedRequestFixedWidthImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatFragment extends DialogFragment {

    public static final String TAG = "CHAT_DIALOG";

    /**
     * Built once when the class loads, from the chat_time_format string of App.get(), and shared
     * by every instance to format message times in update.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(App.get()
            .getString(R.string.chat_time_format));

    /**
     * Set in onCreateView and saved in onSaveInstanceState; the event handlers read it and
     * BlockChangeEvent updates its blacklisted flag in place.
     */
    private Person.Overview mPerson;
    /**
     * Null until a ConvKeyUpdateEvent arrives; each posted message passes the current value, so
     * messages sent before then carry null.
     */
    private String conversationKey = null;

    /**
     * Returns null before onCreateView has read the person, so onStart can write a null id into
     * the preference.
     */
    public String getPersonUserId() {

        return mPerson == null ? null : mPerson.getUserId();
    }

    public ChatFragment() {

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Chat);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Registers before any request is posted below, so replies to the Chat.UpdateEvent reach
        // this fragment's handlers.
        Events.DATA.register(this);
        // Saved state wins over the arguments; on first creation the arguments must hold a
        // "PERSON" bundle written by saveToBundle.
        final Person.Overview person = bundleToPerson(savedInstanceState == null ? getArguments() : savedInstanceState);
        mPerson = person;

        final Context context = inflater.getContext();
        // Picks an inflater bound to an Activity: the given one if its context is an Activity,
        // otherwise one built from a ContextWrapper's base context, which the cast requires to be
        // an Activity.
        final LayoutInflater i;
        if (context instanceof Activity) {
            i = inflater;
        } else if (context instanceof ContextWrapper) {
            i = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        // The same "MENU_CHAT_EVENT_KEY" event with value -1 is posted again after each ChatEvent.
        Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
        final View view = i.inflate(R.layout.fragment_chat, container, false);
        final String appSource = App.get().getSource();

        final TextView title = (TextView) view.findViewById(R.id.dialog_bar_title);
        title.setTextColor(App.Colors.NAVIGATION_FOREGROUND.getColor(appSource));
        title.setText(person.getName());

        final ListingUpdateBar bar = (ListingUpdateBar) view.findViewById(R.id.chat_load_bar);

        // Shared by both report buttons; the menu either asks for confirmation before blocking
        // (with or without reporting) or unblocks at once, and both paths start the bar, which a
        // BlockChangeEvent or a FAILED_BLOCK_USER event stops.
        final View.OnClickListener openReportMenu = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                ChatMenuFragment fragment = new ChatMenuFragment();
                fragment.setOverview(person);
                fragment.setListener(new ChatMenuFragment.BlockReportListener() {

                    @Override
                    public void blockUser(final boolean report) {

                        BlockReportConfirmFragment reportFragment = new BlockReportConfirmFragment();
                        reportFragment.setListener(new BlockReportConfirmFragment.BlockReportListener() {

                            @Override
                            public void blockUser() {

                                bar.start();
                                People.Data.MANAGER.blockUser(Account.Connection.MANAGER.getUser(), person);
                                // Reporting is requested only after the block request, and only
                                // for the menu's "block and report" entry.
                                if(report) {

                                    People.Data.MANAGER.reportUser(Account.Connection.MANAGER.getUser(), person);
                                }
                            }
                        });
                        // The confirmation text depends on whether a report will follow; both
                        // strings take the person's name.
                        reportFragment.setMessage(report ? ChatFragment.this.getString(R.string.youll_no_longer_receive_his_messages_plus_report, person.getName()) : ChatFragment.this.getString(R.string.youll_no_longer_receive_his_messages, person.getName()));
                        reportFragment.show(ChatFragment.this.getChildFragmentManager(), "BLOCK_REPORT_FRAGMENT");
                    }

                    @Override
                    public void unBlockUser() {

                        bar.start();
                        People.Data.MANAGER.unblockUser(Account.Connection.MANAGER.getUser(), person);
                    }
                });
                fragment.show(ChatFragment.this.getChildFragmentManager(), ChatMenuFragment.TAG);
            }
        };
        view.findViewById(R.id.report_btn).setOnClickListener(openReportMenu);
        view.findViewById(R.id.report_btn2).setOnClickListener(openReportMenu);

        final TextView text = (TextView) view.findViewById(R.id.chat_message_text);
        final ImageView send = (ImageView) view.findViewById(R.id.chat_message_send);
        send.setColorFilter(App.Colors.MAIN.getColor(appSource));
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The listener is detached while the message is handled and reattached with this
                // at the end.
                send.setOnClickListener(null);

                CharSequence message = text.getText();
                // Whitespace-only input is ignored and left in the field; otherwise the field is
                // cleared and the trimmed text is posted, but only when a user is connected.
                if (message != null && message.toString().trim().length() > 0) {

                    Account.User user = Account.Connection.MANAGER.getUser();
                    text.setText("");
                    if (user != null) {
                        Chat.Data.MANAGER.postMessage(message.toString().trim(), user, person, conversationKey);
                        bar.start();
                    }
                }

                send.setOnClickListener(this);
            }
        });

        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

            // The IME send action reuses the send button's handler when the field is non-empty;
            // this check does not trim, so "  " reaches the button and is dropped there.
            if(i == EditorInfo.IME_ACTION_SEND) {

                CharSequence message = text.getText();
                if (message != null && message.length() > 0) {

                    send.performClick();
                    return true;
                }
            } else {

                // For other actions, an Enter key-down inserts a newline and is consumed; anything
                // else returns false.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {

                        case KeyEvent.KEYCODE_ENTER:
                            text.append("\n");
                            return true;

                        default:

                            break;
                    }
                }
            }

                return false;
            }
        });

        // Applies the block state from the person as loaded, before any chat data arrives.
        showBlockState(view, person);

        // The no-message placeholder shows the person's name and avatar, falling back to
        // ic_account when the image URL is null or empty.
        final View noMessage = view.findViewById(R.id.no_message);
        final RoundedRequestFixedWidthImageView noMessageAvatar = (RoundedRequestFixedWidthImageView) noMessage.findViewById(R.id.chat_avatar);
        final TextView noMessageName = (TextView) noMessage.findViewById(R.id.chat_name);
        noMessageName.setText(person.getName());
        noMessageAvatar.setImageDrawable(null);
        noMessageAvatar.setVisibility(View.VISIBLE);
        final String avatar = person.getImageUrl();
        if (avatar != null && !avatar.isEmpty()) {
            noMessageAvatar.setBitmapAsync(avatar, true);
        } else {
            noMessageAvatar.setImageResource(R.drawable.ic_account);
        }

        // ok and back_button are optional in the layout, so each listener is attached only if the
        // view exists; both just close the dialog.
        View ok = view.findViewById(R.id.ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    dismiss();
                }
            });
        }

        View back = view.findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    dismiss();
                }
            });
        }

        // The bar runs until a ChatEvent reaches update or a Chat.NoUpdateEvent arrives.
        bar.start();

        Account.User user = Account.Connection.MANAGER.getUser();
        if (user != null) {
            // Chat.Data.MANAGER is registered on the data bus at most once, so it receives the
            // UpdateEvent posted next.
            if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
                Events.DATA.register(Chat.Data.MANAGER);
            }
            Events.DATA.post(new Chat.UpdateEvent(user, person));
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        // Pairs with the register call at the start of onCreateView, so each created view
        // registers once.
        Events.DATA.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Posted on the MAIN bus each time the fragment is destroyed.
        Events.MAIN.post(People.PeopleEvent.FORCE_UPDATE);
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The key is set on every start and removed on every stop, so it exists only while this
        // chat is started.
        preferences.edit().putString("CHAT_IN_PROGRESS", getPersonUserId()).apply();
    }

    @Override
    public void onStop() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        preferences.edit().remove("CHAT_IN_PROGRESS").apply();

        super.onStop();
    }

    /**
     * Stores the key for the next postMessage call from the send button.
     */
    public void onEventMainThread(final Chat.ConvKeyUpdateEvent event) {

        conversationKey = event.conversationKey;
    }

    /**
     * The list is rebuilt only when a view exists; the menu event is posted either way.
     */
    public void onEventMainThread(final Chat.ChatEvent event) {

        View v = getView();
        if (v != null) {
            update(v);
        }
        Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
    }

    public void onEventMainThread(final People.NoUpdateEvent event) {

        // Only a failed block stops the bar here; other NoUpdateEvent values are ignored.
        if(event == People.NoUpdateEvent.FAILED_BLOCK_USER) {

            stopBar();
        }
    }

    public void onEventMainThread(final People.BlockChangeEvent event) {

        // Events for other users are ignored; mPerson must already be set, so these events are
        // expected after onCreateView.
        if(event.userId != null && event.userId.equals(mPerson.getUserId())) {

            mPerson.setBlacklisted(event.blacklisted);
            View v = getView();
            if (v != null) {
                update(v);
            }
            stopBar();

            // After an unblock, the chat is requested again because update shows a blocked
            // conversation as empty; the bar restarts only when a view exists.
            if(!event.blacklisted) {

                Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null) {

                    if(v != null) {

                        final ListingUpdateBar bar = (ListingUpdateBar) v.findViewById(R.id.chat_load_bar);
                        bar.start();
                    }
                    Events.DATA.post(new Chat.UpdateEvent(user, mPerson));
                }
            }
        }
    }

    public void onEventMainThread(final Chat.NoUpdateEvent event) {

        stopBar();
    }

    /**
     * Does nothing once the view is gone, so late events are harmless.
     */
    private void stopBar() {

        View v = getView();
        if (v != null) {
            final ListingUpdateBar bar = (ListingUpdateBar) v.findViewById(R.id.chat_load_bar);
            bar.stop();
        }
    }

    /**
     * Blocked shows message_blocked and chat_lock and hides the new-message input and chat_avatar;
     * unblocked does the reverse.
     */
    private void showBlockState(View v, Person.Overview person) {

        View newContainer = v.findViewById(R.id.new_message_container);
        v.findViewById(R.id.message_blocked).setVisibility(person.isBlacklisted() ? View.VISIBLE : View.GONE);
        newContainer.setVisibility(person.isBlacklisted() ? View.GONE : View.VISIBLE);
        View chatLock = v.findViewById(R.id.chat_lock);
        chatLock.setVisibility(person.isBlacklisted() ? View.VISIBLE : View.GONE);
        View chatAvatar = v.findViewById(R.id.chat_avatar);
        chatAvatar.setVisibility(person.isBlacklisted() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the whole list: it clears the container, inflates one view per message returned by
     * Chat.Data.MANAGER.get(person), in that order, then picks the placeholder or the list and
     * stops the bar.
     */
    private void update(final View v) {

        final ViewGroup container = (ViewGroup) v.findViewById(R.id.message_container);
        final View noMessage = v.findViewById(R.id.no_message);
        // The layout must place message_container two levels below the ScrollView.
        final ScrollView scroll = (ScrollView) container.getParent().getParent();
        container.removeAllViews();
        final Context context = getActivity();
        final LayoutInflater i = LayoutInflater.from(context);
        boolean empty = true;
        Person.Overview person = mPerson;
        Account.User user = Account.Connection.MANAGER.getUser();
        if (person != null && user != null) {
            final Chat.Overview[] messages = Chat.Data.MANAGER.get(person);
            for (final Chat.Overview message : messages) {
                // Own messages and the other person's use different layouts.
                View messageView = i.inflate(message.isFromSelf() ? R.layout.chat_message_self
                        : R.layout.chat_message, container, false);
                container.addView(messageView);
                View messageContainer = messageView.findViewById(R.id.chat_message_container);
                // A message gets a tinted background when its sender is a pro advisor: the local
                // user for own messages, the person's social status otherwise.
                if((message.isFromSelf() && SocialStatus.Data.MANAGER.get().isProAdvisor()) || (!message.isFromSelf() && person.getSocialStatus() != null && person.getSocialStatus().isProAdvisor())) {

                    int color = App.Colors.MAIN.getColor(App.get().getSource());
                    // Alpha 12 of 255 (about 5%) over the main color; the result then goes through
                    // MapView.Helper.INSTANCE.convertArgbWhiteToRgb before being set.
                    color = Color.argb(12, Color.red(color), Color.green(color), Color.blue(color));
                    color = MapView.Helper.INSTANCE.convertArgbWhiteToRgb(color);
                    if(messageContainer.getBackground() instanceof  ColorDrawable) {
                        ((ColorDrawable)messageContainer.getBackground()).setColor(color);
                    } else if(messageContainer.getBackground() instanceof  GradientDrawable) {

                        ((GradientDrawable)messageContainer.getBackground()).setColor(color);
                    }
                }
                // The activity badge uses the person's last update: above 259,200,000 ms (3 days)
                // gray, above 3,600,000 ms (1 hour) orange, else green; for example 2 hours ago
                // gives 7,200,000 ms, which is orange.
                if(!message.isFromSelf()) {

                    ImageView activityIndicator = (ImageView) messageView.findViewById(R.id.activity_indicator);
                    // With no social status the age is set to 259,200,001 ms, one more than the
                    // 3-day limit, so the badge is gray.
                    long lastUpdate = person.getSocialStatus() == null ? 259200001L : new Date().getTime() - person.getSocialStatus().getLastUpdate();
                    if (lastUpdate > 3 * 24 * 60 * 60 * 1000) {
                        // Gray
                        activityIndicator.setImageResource(R.drawable.activity_gray_badge);
                    } else {

                        if (lastUpdate > 60 * 60 * 1000) {

                            // Orange
                            activityIndicator.setImageResource(R.drawable.activity_orange_badge);
                        } else {
                            // Green
                            activityIndicator.setImageResource(R.drawable.activity_green_badge);
                        }
                    }
                }
                final TextView text = (TextView) messageView.findViewById(R.id.chat_message);
                text.setText(message.getText());
                final RoundedRequestFixedWidthImageView avatar = (RoundedRequestFixedWidthImageView) messageView
                        .findViewById(R.id.chat_avatar);
                // Own messages use the connected user's avatar, others the person's image; a null
                // or empty URL falls back to ic_account.
                final String url = message.isFromSelf() ? user.avatar : person.getImageUrl();
                if (url != null && !url.isEmpty()) {
                    avatar.setBitmapAsync(url, true);
                } else {
                    avatar.setImageResource(R.drawable.ic_account);
                }
                final TextView time = (TextView) messageView.findViewById(R.id.chat_time);
                // message.getTime() is read as epoch milliseconds for the Date.
                time.setText(DATE_FORMAT.format(new Date(message.getTime())));

                // expert_label is optional in the layouts; its rounded background, when it is a
                // GradientDrawable, takes the main color, and it is shown under the same
                // pro-advisor rule as the background tint.
                final TextView expertLabel = (TextView) messageView.findViewById(R.id.expert_label);
                if(expertLabel != null) {
                    int bgColor = App.Colors.MAIN.getColor(App.get().getSource());
                    GradientDrawable rect = null;
                    if (expertLabel.getBackground() instanceof GradientDrawable) {
                        rect = (GradientDrawable) expertLabel.getBackground();
                    }

                    if (rect != null) {
                        rect.setColor(bgColor);
                    }

                    expertLabel.setVisibility(message.isFromSelf() && SocialStatus.Data.MANAGER.get().isProAdvisor() || !message.isFromSelf() && person.getSocialStatus() != null && person.getSocialStatus().isProAdvisor() ? View.VISIBLE : View.GONE);
                }
                // Any message makes the list non-empty, unless the block check below resets it.
                empty = false;
            }

            TextView text = (TextView) v.findViewById(R.id.chat_message_text);
            ImageView send = (ImageView) v.findViewById(R.id.chat_message_send);
            // A blocked conversation is shown as empty
            if (person.isBlacklisted()) {
                empty = true;
            }
            // Reapplies the block state, since a BlockChangeEvent may have changed it.
            showBlockState(v, person);
        }

        // With no person both the list and the placeholder are hidden; otherwise an empty or
        // blocked chat shows the placeholder.
        if (empty) {
            container.setVisibility(View.GONE);
            if (person == null) {
                noMessage.setVisibility(View.GONE);
            } else {
                noMessage.setVisibility(View.VISIBLE);
            }
        } else {
            noMessage.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new children are laid out, showing the
            // latest message at the bottom.
            scroll.post(new Runnable() {

                @Override
                public void run() {

                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        stopBar();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // The dialog closes on back press and on a touch outside it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
	}

	/**
	 * Bundle / Person.Overview conversion helpers
	 */
	private static Person.Overview bundleToPerson(final Bundle bundle) {

		// Throws if the bundle is null, so callers must pass the arguments or saved state that
		// saveToBundle filled.
		return (Person.Overview) Bundleable.Extractor.fromBundle(bundle.getBundle("PERSON"));
	}

	/**
	 * Writes the person under the "PERSON" key that bundleToPerson reads; callers use it to fill
	 * the arguments before showing the dialog.
	 */
	public static void saveToBundle(final Bundle bundle, final Person.Overview person) {

		bundle.putBundle("PERSON", person.toBundle());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
        // Nothing is saved before onCreateView has set the person; a recreated fragment then falls
        // back to its arguments.
        if(mPerson != null) {
            saveToBundle(outState, mPerson);
        }
	}
}
