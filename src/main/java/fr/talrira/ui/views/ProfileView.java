/*
 * ProfileView shows the signed-in user's account: avatar, first and last name, email, a badge for
 * the sign-in provider, a visibility switch, a location-sharing switch and a status. The
 * constructor inflates the layout and fills it once through updateView. updateView runs again on
 * every user or social-status event that Events.MAIN delivers while the view is registered. Name
 * edits are saved when a field loses focus. Switch and status changes are debounced on a
 * main-looper Handler and then posted as SocialStatusChangeEvent. disableUnregister keeps the bus
 * registration alive while SelectPictureActivity is open, so the picked-picture event still
 * arrives here.
 */
package fr.talrira.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SelectPictureActivity;
import fr.talrira.ui.fragments.DeleteAvatarFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AttachDetachScrollView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

public class ProfileView extends AttachDetachScrollView {

	// Keeps the event registration alive while the picture picker is shown
	private boolean disableUnregister = false;

	/**
	 * fragment is used only for its child fragment manager, which hosts the avatar edit/remove
	 * dialog.
	 */
	public ProfileView(final Context context, final Profile.Detailed profile, final ItemFragment<Profile.Detailed> fragment) {
		super(context);

		setOverScrollMode(OVER_SCROLL_NEVER);
		setFillViewport(true);
		setSaveEnabled(true);
		setId(R.id.profile);

		LayoutInflater inflater = LayoutInflater.from(context);

		// The inflated root is added as this scroll view's single child at the end of the
		// constructor. The event handlers later find it again with getChildAt(0).
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.profile, this, false);

		// getUser may return null. updateView handles that by showing blank fields and treating
		// the account as EMAIL.
		Account.Connection.MANAGER.check();
		Account.User user = Account.Connection.MANAGER.getUser();
		SocialStatus userSocial = SocialStatus.Data.MANAGER.get();

		updateView(user, userSocial, rootView);

		final TextView firstname = (TextView) rootView.findViewById(R.id.account_firstname);
		final TextView lastname = (TextView) rootView.findViewById(R.id.account_lastname);

		// Both name fields share this listener. When either field loses focus, both values are
		// trimmed and compared with the stored user. setUserName is called with last name first,
		// and only when something changed. For example, stored "Ana" and typed " Ana " compare
		// equal, so nothing is saved. When a field gains focus, the soft keyboard is requested.
		OnFocusChangeListener focusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {

					CharSequence l = lastname.getText();
					CharSequence f = firstname.getText();

					String last = l == null ? "" : l.toString().trim();
					String first = f == null ? "" : f.toString().trim();

					Account.User old = Account.Connection.MANAGER.getUser();

					if(old != null && (!old.firstname.equals(first) || !old.lastname.equals(last))) {
						Account.Connection.MANAGER.setUserName(last, first);
					}
				} else {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};

		firstname.setOnFocusChangeListener(focusListener);
		lastname.setOnFocusChangeListener(focusListener);

		final ImageView accountAvatar = (ImageView) rootView.findViewById(R.id.account_avatar);
		accountAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateView sets the "noImg" tag when there is no avatar URL, so the placeholder
				// opens the picker directly. A real avatar instead opens a dialog offering edit or
				// remove. The flag is set before the activity starts so that onDetached keeps the
				// bus registration.
				if (accountAvatar.getDrawable() == null || "noImg".equals(accountAvatar.getTag())) {
					disableUnregister = true;
					Intent intent = new Intent(context, SelectPictureActivity.class);
					context.startActivity(intent);
				} else {
					DeleteAvatarFragment deleteFragment = new DeleteAvatarFragment();

					deleteFragment.setAvatarListener(new DeleteAvatarFragment.AvatarListener() {
						@Override
						public void edit() {
							disableUnregister = true;

							Intent intent = new Intent(context, SelectPictureActivity.class);
							context.startActivity(intent);
						}

						@Override
						public void remove() {
							SocialStatus.Data.MANAGER.removeAvatar();
						}
					});

					deleteFragment.show(fragment.getChildFragmentManager(), "DELETE_AVATAR_DIALOG");
				}
			}
		});

		addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Pending debounced post for the two switches. Both listeners share it, so clicking either
	 * switch cancels the post the other one scheduled.
	 */
	private Runnable updateSwitchsRunnable;
	/**
	 * Pending debounced post for the free-text status.
	 */
	private Runnable updateTextRunnable;
	/**
	 * Kept so a later updateView call can remove the previous watcher before adding a new one.
	 * Without that, watchers would pile up and post duplicate events.
	 */
	private TextWatcher statusWatcher;

	/**
	 * Runs from the constructor and again on each update event, so it must be repeatable. Click
	 * listeners are simply replaced, and the text watcher is removed before being re-added.
	 */
	private void updateView(
		final Account.User user,
		SocialStatus userSocial,
		View root) {

		Context context = root.getContext();

		final RequestFixedWidthImageView avatar = (RequestFixedWidthImageView) root.findViewById(R.id.account_avatar);
		// A null user gives an empty URL, which takes the placeholder branch and sets the "noImg"
		// tag.
		String url = user == null ? "" : user.avatar;

		if (url.length() > 0) {
			avatar.setBitmapAsync(url, true);
			avatar.setTag(null);
		} else {
			avatar.setImageResource(R.drawable.ic_account_big);
			avatar.setTag("noImg");
		}

		TextView firstname = (TextView) root.findViewById(R.id.account_firstname);
		firstname.setText(user == null ? "" : user.firstname);

		TextView lastname = (TextView) root.findViewById(R.id.account_lastname);
		lastname.setText(user == null ? "" : user.lastname);

		TextView email = (TextView) root.findViewById(R.id.account_email);
		email.setText(user == null ? "" : user.email);

		ImageView credentials = (ImageView) root.findViewById(R.id.account_credentials);

		// The switch has no EMAIL case, so email accounts leave the credentials image as it
		// already is.
		Account.Type type = user == null ? Account.Type.EMAIL : user.credentials;

		switch (type) {
			case FACEBOOK:
				credentials.setImageResource(R.drawable.ic_facebook_small);
				break;
			case TWITTER:
				credentials.setImageResource(R.drawable.ic_twitter_small);
				break;
			case GOOGLE_PLUS:
				credentials.setImageResource(R.drawable.ic_google_plus_small);
				break;
		}

		final ImageView activityIndicator = (ImageView) root.findViewById(R.id.activity_indicator);
		final FrameLayout visibilityforeground = (FrameLayout) root.findViewById(R.id.account_visibility_switch);
		final FrameLayout sharePositionForeground = (FrameLayout) root.findViewById(R.id.account_share_position_switch);

		final EditText status = (EditText) root.findViewById(R.id.account_status);

		final TextView sharePositionLabel = (TextView) root.findViewById(R.id.account_share_position_label);
		// The label only forwards the click while the share switch is enabled, that is, while the
		// visibility switch is on.
		sharePositionLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sharePositionForeground.isEnabled()) {
					sharePositionForeground.performClick();
				}
			}
		});

		final Handler mHandler = new Handler(Looper.getMainLooper());
		final int mainColor = App.Colors.MAIN.getColor(App.get().getSource());

		visibilityforeground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Turning visibility off disables the share switch and greys its label and
				// background. It also drops its knob alpha to 100 of 255. The share switch's own
				// selected state is kept, so turning visibility back on restores its colour.
				boolean newState = !visibilityforeground.isSelected();

				activityIndicator.setImageResource(newState ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);
				visibilityforeground.setSelected(newState);
				Drawable background = visibilityforeground.getBackground();
				background.setColorFilter(newState ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
				visibilityforeground.setForegroundGravity(newState ? Gravity.RIGHT : Gravity.LEFT);

				int color = newState ? Color.parseColor("#ff333333") : Color.LTGRAY;
				sharePositionLabel.setTextColor(color);
				sharePositionForeground.setEnabled(newState);

				background = sharePositionForeground.getBackground();
				background.setColorFilter(newState ? (sharePositionForeground.isSelected() ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null) : new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP));

				sharePositionForeground.getForeground().setAlpha(newState ? 0xFF : 100);

				// Debounce: any pending post is cancelled and a new one is scheduled 500 ms later.
				// The runnable reads both switches and the status text when it runs. Three quick
				// toggles within 500 ms therefore post one event carrying the final state.
				mHandler.removeCallbacks(updateSwitchsRunnable);

				updateSwitchsRunnable = new Runnable() {

					@Override
					public void run() {
						String statusText = status.getText().toString();
						Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilityforeground.isSelected(), sharePositionForeground.isSelected(), statusText));
					}
				};

				mHandler.postDelayed(updateSwitchsRunnable, 500L);
			}
		});

		View.OnClickListener sharePositionForegroundListen = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same debounce as the visibility switch. Here only this switch's look changes.
				boolean newState = !view.isSelected();
				view.setSelected(newState);

				view.getBackground().setColorFilter(newState ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);

				sharePositionForeground.setForegroundGravity(newState ? Gravity.RIGHT : Gravity.LEFT);

				mHandler.removeCallbacks(updateSwitchsRunnable);

				updateSwitchsRunnable = new Runnable() {

					@Override
					public void run() {
						String statusText = status.getText().toString();
						Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilityforeground.isSelected(), sharePositionForeground.isSelected(), statusText));
					}
				};

				mHandler.postDelayed(updateSwitchsRunnable, 500L);
			}
		};

		TextView deleteAccount = (TextView) root.findViewById(R.id.desactivate_account);

		sharePositionForeground.setOnClickListener(sharePositionForegroundListen);
		deleteAccount.getBackground().setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
		// The deactivate button is tinted but always hidden here.
		deleteAccount.setVisibility(View.GONE);

		// A null userSocial draws both switches as off, with the share switch disabled.
		boolean visible = userSocial != null && userSocial.isVisibleToOthers();
		activityIndicator.setImageResource(visible ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);

		int color = visible ? Color.parseColor("#ff333333") : Color.LTGRAY;
		sharePositionLabel.setTextColor(color);
		sharePositionForeground.setEnabled(visible);
		visibilityforeground.setSelected(visible);
		visibilityforeground.getBackground().setColorFilter(visible ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
		visibilityforeground.setForegroundGravity(visible ? Gravity.RIGHT : Gravity.LEFT);

		boolean share = userSocial != null && userSocial.isShareLocation();
		sharePositionForeground.setSelected(share);
		sharePositionForeground.setForegroundGravity(share ? Gravity.RIGHT : Gravity.LEFT);
		sharePositionForeground.getBackground().setColorFilter(visible ? (share ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null) : new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP));

		sharePositionForeground.getForeground().setAlpha(visible ? 0xFF : 100);

		// The resource flag picks the status mode. Either the status is chosen from a fixed list
		// in a dialog, with typing disabled, or it is typed freely and posted after a 2 s pause.
		if (getResources().getBoolean(R.bool.chat_status_multiple)) {
			final String[] choices = getResources().getStringArray(R.array.account_states);

			for (CharSequence choice : choices) {
				// If the stored status matches none of the choices, the text is not set, and the
				// field keeps whatever it showed before.
				if (choice.toString().equals(userSocial == null ? null : userSocial.getStatus())) status.setText(choice);
			}
			status.setFocusableInTouchMode(false);
			status.setClickable(true);
			status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);

					b.setItems(choices, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which != -1) {
								String state = choices[which].toString();
								status.setText(state);
								// A picked choice is posted immediately, without a debounce, using
								// the current switch states.
								Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visibilityforeground.isSelected(), sharePositionForeground.isSelected(), state));
							}
						}
					});

					b.setCancelable(true);
					AlertDialog d = b.create();
					d.show();

				}
			});
		} else {
			// The old watcher is removed before setText, so filling in the stored status does not
			// schedule a post. The new watcher is attached only afterwards.
			status.removeTextChangedListener(statusWatcher);
			if (userSocial != null && userSocial.getStatus() != null) {
				status.setText(userSocial.getStatus());
			}
			statusWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(final CharSequence s, int start, int before, int count) {
					mHandler.removeCallbacks(updateTextRunnable);

					// Unlike the switch runnables, this captures the switch states at keystroke
					// time. The text is read when the post runs. Typing "busy" with gaps under 2 s
					// posts a single event 2 s after the last key.
					final boolean visible = visibilityforeground.isSelected();
					final boolean share = sharePositionForeground.isSelected();

					updateTextRunnable = new Runnable() {

						@Override
						public void run() {
							Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(visible, share, s.toString()));
						}
					};

					mHandler.postDelayed(updateTextRunnable, 2000L);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {}
			};
			status.addTextChangedListener(statusWatcher);

			status.setBackgroundResource(android.R.color.transparent);
		}

		// Tapping a label forwards to its field or switch: focus for the names, a click for status
		// and visibility.
		root.findViewById(R.id.account_firstname_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstname.requestFocus();
			}
		});

		root.findViewById(R.id.account_lastname_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastname.requestFocus();
			}
		});

		root.findViewById(R.id.account_status_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status.performClick();
			}
		});

		root.findViewById(R.id.account_visibility_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				visibilityforeground.performClick();
			}
		});

	}

	@Override
	protected void onAttached() {
		disableUnregister = false;
		// The isRegistered check avoids a second registration when the bus registration was kept
		// across the picture picker.
		if (!isInEditMode() && !Events.MAIN.isRegistered(this)) {
			Events.MAIN.register(this);
		}
	}

	@Override
	protected void onDetached() {
		// Skipped while a picture pick is pending, so the SelectPictureEvent can still be
		// delivered to this view.
		if (!isInEditMode() && !disableUnregister) {
			Events.MAIN.unregister(this);
		}
	}

	public void onEventMainThread(SelectPictureActivity.SelectPictureEvent event) {
		// Uploads the picked bytes and clears the flag, so the next detach unregisters normally.
		SocialStatus.Data.MANAGER.uploadAvatar(event.bytes);
		disableUnregister = false;

	}

	public void onEventMainThread(Account.UserUpdateEvent event) {
		// getChildAt(0) is the root inflated in the constructor. Its views are refreshed in place
		// with the new user.
		updateView(event.user, SocialStatus.Data.MANAGER.get(), getChildAt(0));
	}

	public void onEventMainThread(SocialStatus.SocialStatusEvent event) {
		// A status event carries no user, so the current user is read again from the connection
		// manager.
		Account.User user = Account.Connection.MANAGER.getUser();
		updateView(user, SocialStatus.Data.MANAGER.get(), getChildAt(0));
	}

	@Override
	protected void onDetachedFromWindow() {
		// A new handler posts FORCE_UPDATE one second after detaching. Nothing keeps a reference
		// to the runnable, so it is never cancelled.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				Events.MAIN.post(People.PeopleEvent.FORCE_UPDATE);
			}
		}, 1000);
		super.onDetachedFromWindow();
	}

}
