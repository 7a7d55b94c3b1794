/*
 * A dialog that builds a user comment on an item: a 1–5 rating, title, written text or recorded
 * audio, visit month, author name and e-mail, a traveller profile and three opt-in switches, then
 * hands it to Version.CURRENT.submitComment. onCreateView restores every value from the arguments
 * or the saved state, paints the controls from those values and wires each control to write back
 * into the matching field. onSaveInstanceState writes the same keys back so a recreated dialog
 * keeps the user's edits. Between onStart and onStop the fragment is registered on Events.MAIN, so
 * finished audio captures arrive in onEventMainThread, which stores the bytes and shows the
 * playback bar. The OK button validates the fields, remembers name and e-mail in the default
 * shared preferences, posts an analytics event, submits and dismisses.
 */
package fr.talrira.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.uncopt.android.ports.datetimepicker.date.MonthPickerDialog;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.MicrophonePermissionActivity;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.widgets.MediaSeekBar;

import java.util.Calendar;
import java.util.Date;

public class NewCommentFragment extends DialogFragment {

    public static final String TAG = "NEW_COMMENT_DIALOG";

    /**
     * The text before the first ':' becomes the appId that selects colors and the client name;
     * with no ':' indexOf returns -1 and substring(0, -1) throws while the view is built.
     */
    private String mItemFullId = null;
    private String mItemName = null;
    /**
     * Set by the rating handler to the 1-based index of the tapped star; a value outside 1..5
     * leaves every star unselected.
     */
    private int mScore = 4;             // From 1 to 5 (4 is default)
    private String mTitle = null;
    private String mText = null;
    /**
     * Index into the children of comment_user_profile, so it must be below their count;
     * getAuthorUserProfile maps 0..4 to the enum and anything else to null.
     */
    private int mProfile = 0;           // Alone, With partner, With family, As a group, On business
    private String mName = null;
    private String mEmail = null;
    /**
     * Formatted with Dates.format and parsed back with Dates.dateValue and Dates.longValue; the
     * month picker replaces it with the first day of the chosen month.
     */
    private String mPeriod = Dates.format(new Date());
    private boolean mWrite = true;      // true: Write, false: Talk
    private boolean mFacebook = false;  // true: Yes
    private boolean mSheet = false;     // true: Yes
    private boolean mClient = false;    // true: Yes
    /**
     * Last successful capture from Audio; in talk mode submission requires it to be non-null and
     * non-empty, and it is base64-encoded into the audio URL.
     */
    private byte[] mBytes = null;

    public NewCommentFragment() {
        super();
        // Drops the platform title bar; the layout draws its own dialog bar whose title is set in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Comment);
    }

    @Override public void onStart() {
        super.onStart();
        // Registration is what lets Events.MAIN deliver AudioCaptureEvent to onEventMainThread; it
        // is undone in onStop, so events arriving while stopped are not received.
        Events.MAIN.register(this);
    }

    @Override public void onStop() {
        // Recording and playback are stopped before unregistering, so neither keeps running once
        // the dialog is no longer visible.
        Audio.INSTANCE.stopRecording();
        Audio.INSTANCE.stopPlaying();
        Events.MAIN.unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final Audio.AudioCaptureEvent event) {
        if (event.error)
            return;
        mBytes = event.bytes;
        final int duration = event.bytes.length / 16000;
        // The event can arrive before or after the view exists; without a view only mBytes is
        // updated.
        final View parent = getView();
        if (parent != null) {
            final View audioBar = parent.findViewById(R.id.audio_bar);
            final MediaSeekBar seekBar = (MediaSeekBar) audioBar.findViewById(R.id.audio_seek_bar);
            final TextView audioBarTime = (TextView) audioBar.findViewById(R.id.audio_bar_time);
            final View audioBarButton = audioBar.findViewById(R.id.audio_bar_button);
            // Given to the seek bar along with the duration; when run it unselects the play button
            // and stops the bar.
            final Runnable runnable = new Runnable() {
                @Override public void run() {
                    audioBarButton.setSelected(false);
                    seekBar.stop();
                }
            };
            seekBar.setDuration(duration, audioBarTime, runnable);
            audioBarButton.setSelected(false);
            // The button's selected state doubles as the playing flag, and the UI only changes
            // when Audio reports that the start or stop succeeded. Each capture installs a new
            // listener bound to that capture's bytes.
            audioBarButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (audioBarButton.isSelected()) {
                        if (Audio.INSTANCE.stopPlaying()) {
                            audioBarButton.setSelected(false);
                            seekBar.stop();
                        }
                    } else {
                        if (Audio.INSTANCE.startPlaying(event.bytes)) {
                            audioBarButton.setSelected(true);
                            seekBar.start();
                        }
                    }
                }
            });
            // Recording sets the bar INVISIBLE; a successful capture makes it visible again.
            audioBar.setVisibility(View.VISIBLE);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final Activity activity;
        // When the inflater's context is a wrapper, its base context is cast to Activity, and
        // inflation is redone with an inflater from that activity; any other context type aborts
        // with the exception below.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from(activity);    // only change Activity for inflater in this case !
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        final View root = inflater.inflate(R.layout.fragment_new_comment, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final Bundle data;
        // Saved state takes priority over the arguments so edits survive recreation; the keys read
        // here are the ones onSaveInstanceState writes.
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }
        mItemFullId = data.getString("FULLID");
        mItemName = data.getString("REFERENCE");
        mScore = data.getInt("SCORE", 4);
        mProfile = data.getInt("PROFILE", 0);
        mTitle = data.getString("TITLE", "");
        mText = data.getString("TEXT", "");
        // Name and e-mail fall back to the values stored in preferences by the last successful
        // submission.
        mName = data.getString("NAME", prefs.getString("USER_NAME", ""));
        mEmail = data.getString("EMAIL", prefs.getString("USER_EMAIL", ""));
        mWrite = data.getBoolean("WRITE", true);
        mFacebook = data.getBoolean("FACEBOOK", false);
        mSheet = data.getBoolean("ALLOW_SHEET", false);
        mClient = data.getBoolean("ALLOW_CLIENT", false);
        final String appId = mItemFullId.substring(0, mItemFullId.indexOf(':'));
        // Prepare rating
        final View comment_rating_1 = root.findViewById(R.id.comment_rating_1);
        final ImageView comment_rating_icon_1 = (ImageView) comment_rating_1.findViewById(R.id.comment_rating_icon_1);
        final View comment_rating_2 = root.findViewById(R.id.comment_rating_2);
        final ImageView comment_rating_icon_2 = (ImageView) comment_rating_2.findViewById(R.id.comment_rating_icon_2);
        final View comment_rating_3 = root.findViewById(R.id.comment_rating_3);
        final ImageView comment_rating_icon_3 = (ImageView) comment_rating_3.findViewById(R.id.comment_rating_icon_3);
        final View comment_rating_4 = root.findViewById(R.id.comment_rating_4);
        final ImageView comment_rating_icon_4 = (ImageView) comment_rating_4.findViewById(R.id.comment_rating_icon_4);
        final View comment_rating_5 = root.findViewById(R.id.comment_rating_5);
        final ImageView comment_rating_icon_5 = (ImageView) comment_rating_5.findViewById(R.id.comment_rating_icon_5);
        // Index i in both arrays stands for score i + 1.
        final View[] ratingsHolders = new View[]{comment_rating_1, comment_rating_2, comment_rating_3, comment_rating_4, comment_rating_5};
        final ImageView[] ratingsIcons = new ImageView[]{comment_rating_icon_1, comment_rating_icon_2, comment_rating_icon_3, comment_rating_icon_4, comment_rating_icon_5};
        // Selects only the tapped star's icon rather than all stars up to it: tapping the third
        // holder selects icon 3 alone and sets mScore to 3.
        final View.OnClickListener ratingHandler = new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int n = ratingsHolders.length;
                for (int i = 0; i < n; i++) {
                    final View holder = ratingsHolders[i];
                    ratingsIcons[i].setSelected(holder == v);
                    if (holder == v) {
                        mScore = i + 1;
                    }
                }
            }
        };
        View ratingSelectedHolder = null;
        // Maps the restored score to its holder; for a score outside 1..5 nothing is selected and
        // mScore keeps its value until a star is tapped.
        switch (mScore) {
            case 1:
                ratingSelectedHolder = comment_rating_1;
                break;
            case 2:
                ratingSelectedHolder = comment_rating_2;
                break;
            case 3:
                ratingSelectedHolder = comment_rating_3;
                break;
            case 4:
                ratingSelectedHolder = comment_rating_4;
                break;
            case 5:
                ratingSelectedHolder = comment_rating_5;
                break;
        }
        for (final View holder : ratingsHolders) {
            holder.setOnClickListener(ratingHandler);
        }
        if (ratingSelectedHolder != null) {
            // Calling the handler directly paints the restored rating with the same code a tap
            // uses.
            ratingHandler.onClick(ratingSelectedHolder);
        }
        // Get colors
        final int mainColor = App.Colors.MAIN.getColor(appId);
        final int fgColor = App.Colors.NAVIGATION_FOREGROUND.getColor(appId);
        // Add pictures
        root.findViewById(R.id.submit_picture).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    final Intent intent = new Intent(context, SubmitPictureActivity.class);
                    intent.putExtra("FULLID", mItemFullId);
                    intent.putExtra("REFERENCE", mItemName);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.internet_required, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Change dialog bar
        final TextView dialog_bar_title = (TextView) root.findViewById(R.id.dialog_bar_title);
        dialog_bar_title.setTextColor(fgColor);
        dialog_bar_title.setText(R.string.my_comment);
        // Change label colors
        final int disabledColor = Color.parseColor("#ff666666");
        // Audio seek bar color
        ((MediaSeekBar) root.findViewById(R.id.audio_seek_bar)).setColor(mainColor);
        // Profile selection
        final ViewGroup comment_user_profile = (ViewGroup) root.findViewById(R.id.comment_user_profile);
        // Each child of comment_user_profile is an option group holding the icon at position 0,
        // the label at 1 and the selection strip at 2; the child order fixes the index stored in
        // mProfile.
        final int N = comment_user_profile.getChildCount();
        final ViewGroup[] profileOptions = new ViewGroup[N];
        final ImageView[] profileValues = new ImageView[N];
        final TextView[] profileLabels = new TextView[N];
        final View[] profileSelections = new View[N];
        for (int i = 0; i < N; i++) {
            final ViewGroup option = (ViewGroup) comment_user_profile.getChildAt(i);
            final int M = option.getChildCount();
            profileOptions[i] = option;
            profileValues[i] = (ImageView) option.getChildAt(0);
            profileLabels[i] = (TextView) option.getChildAt(1);
            profileSelections[i] = option.getChildAt(2);
        }
        // Tints the tapped option with the app colors and resets every other option, so exactly
        // one option looks selected and mProfile holds its index.
        final View.OnClickListener profileHandler = new View.OnClickListener() {
            @Override public void onClick(View v) {
                for (int i = 0; i < N; i++) {
                    if (v == profileOptions[i]) {
                        profileValues[i].setColorFilter(mainColor);
                        profileLabels[i].setTextColor(fgColor);
                        profileSelections[i].setBackgroundColor(mainColor);
                        mProfile = i;
                    } else {
                        profileValues[i].setColorFilter(null);
                        profileLabels[i].setTextColor(disabledColor);
                        profileSelections[i].setBackgroundResource(0);
                    }
                }
            }
        };
        for (int i = 0; i < N; i++) {
            profileOptions[i].setOnClickListener(profileHandler);
        }
        // Paints the restored profile; this throws if mProfile is not below the number of options.
        profileHandler.onClick(profileOptions[mProfile]);
        // Title of the comment
        final TextView comment_title = (TextView) root.findViewById(R.id.comment_title);
        comment_title.setText(mTitle);
        // Keeps mTitle in step with every edit, so validation and onSaveInstanceState read the
        // current text without querying the view.
        comment_title.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }
            @Override public void afterTextChanged(Editable editable) {
                mTitle = editable.toString();
            }
        });
        // Focusing the field clears the required_but_missing background that a failed OK press may
        // have set.
        comment_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    comment_title.setBackgroundResource(0);
                }
            }
        });
        // The comment text and the date of the visit
        final TextView comment_text = (TextView) root.findViewById(R.id.comment_text);
        comment_text.setText(mText);
        comment_text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }
            @Override public void afterTextChanged(Editable editable) {
                mText = editable.toString();
            }
        });
        comment_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    comment_text.setBackgroundResource(0);
                }
            }
        });
        // Shows the stored period as month and year; tapping opens a month picker started at the
        // current year and month.
        final TextView comment_date = (TextView) root.findViewById(R.id.comment_date);
        comment_date.setText(Dates.formatMonthAndYear(Dates.dateValue(mPeriod)));
        comment_date.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                MonthPickerDialog.newInstance(new MonthPickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(MonthPickerDialog dialog, final int year, final int month) {
                        // Builds day 1 of the chosen month with the current time of day and
                        // ignores the choice if it is later than now. In March, picking April of
                        // the same year changes nothing, while picking March is accepted because
                        // its day 1 is not later than now.
                        final Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        if (c.compareTo(Calendar.getInstance()) == 1) {
                            return;
                        }
                        mPeriod = Dates.format(c.getTime());
                        comment_date.setText(Dates.formatMonthAndYear(c.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), -1, c.get(Calendar.YEAR)).show(getFragmentManager(), "MONTH_AND_YEAR_PICKER");
            }
        });
        // The name and email of the author
        final TextView comment_author = (TextView) root.findViewById(R.id.comment_author);
        comment_author.setText(mName);
        // Same sync-on-edit and clear-on-focus pattern as the title, for the author name.
        comment_author.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }
            @Override public void afterTextChanged(Editable editable) {
                mName = editable.toString();
            }
        });
        comment_author.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    comment_author.setBackgroundResource(0);
                }
            }
        });
        final TextView comment_email = (TextView) root.findViewById(R.id.comment_email);
        comment_email.setText(mEmail);
        // Same pattern for the e-mail, whose rule is only checked when OK is pressed.
        comment_email.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }
            @Override public void afterTextChanged(Editable editable) {
                mEmail = editable.toString();
            }
        });
        comment_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    comment_email.setBackgroundResource(0);
                }
            }
        });
        // Facebook switch
        final FrameLayout facebookSwitch = (FrameLayout) root.findViewById(R.id.facebook_switch);
        // Each tap flips the flag and redraws the switch: selected state, tint with the main color
        // when on, and the knob moved to the right when on.
        facebookSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mFacebook = !mFacebook;
                facebookSwitch.setSelected(mFacebook);
                final Drawable drawable = facebookSwitch.getBackground();
                drawable.setColorFilter(mFacebook ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                facebookSwitch.setForegroundGravity(mFacebook ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        // The flag is flipped first so that performClick flips it back to the restored value while
        // drawing it; restored false becomes true, then the click sets false and draws the off
        // state.
        mFacebook = !mFacebook;
        facebookSwitch.performClick();
        // Sheet switch
        ((TextView) root.findViewById(R.id.comment_sheet_name)).setText(mItemName);
        final FrameLayout sheetSwitch = (FrameLayout) root.findViewById(R.id.sheet_switch);
        sheetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mSheet = !mSheet;
                sheetSwitch.setSelected(mSheet);
                final Drawable drawable = sheetSwitch.getBackground();
                drawable.setColorFilter(mSheet ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                sheetSwitch.setForegroundGravity(mSheet ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        // Same pre-flip trick as the Facebook switch, so the restored mSheet is drawn unchanged.
        mSheet = !mSheet;
        sheetSwitch.performClick();
        // -> Hide the sheet e-mails option
        if (getResources().getBoolean(R.bool.disable_comment_sociopro_news)) {
            ((View) sheetSwitch.getParent()).setVisibility(View.GONE);
        }
        // Client switch
        ((TextView) root.findViewById(R.id.comment_client_name)).setText(App.Names.CLIENT_NAME.get(appId));
        final FrameLayout clientSwitch = (FrameLayout) root.findViewById(R.id.client_switch);
        clientSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mClient = !mClient;
                clientSwitch.setSelected(mClient);
                final Drawable drawable = clientSwitch.getBackground();
                drawable.setColorFilter(mClient ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                clientSwitch.setForegroundGravity(mClient ? Gravity.RIGHT : Gravity.LEFT);
            }
        });
        // Same pre-flip trick, restoring mClient while drawing it.
        mClient = !mClient;
        clientSwitch.performClick();
        // Send by text or record a sound message
        final TextView comment_record_time = (TextView) root.findViewById(R.id.comment_record_time);
        comment_record_time.setText(R.string.record_audio);
        final TextView write = (TextView) root.findViewById(R.id.comment_write);
        final TextView talk = (TextView) root.findViewById(R.id.comment_talk);
        final ViewFlipper flipper = (ViewFlipper) root.findViewById(R.id.comment_flipper);
        // Switches between writing and talking. Talking needs RECORD_AUDIO; without it the
        // permission activity is started and the handler returns before changing any button or the
        // flipper.
        final View.OnClickListener mediaHandler = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (v == talk) {
                    final int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // Ask for permission
                        final Intent intent = new Intent(context, MicrophonePermissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                        return;
                    }
                }
                // Both buttons are tinted each time, and the selected one gets white text to stand
                // out.
                Drawable writeDrawable = write.getBackground();
                Drawable talkDrawable = talk.getBackground();
                writeDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
                talkDrawable.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
                // Flipper child 0 holds the text field and child 1 the recorder; the selected
                // button is made non-focusable while the other stays focusable.
                if (v == write) {
                    write.setSelected(true);
                    write.setFocusable(false);
                    talk.setSelected(false);
                    talk.setFocusable(true);
                    write.setTextColor(Color.WHITE);
                    talk.setTextColor(fgColor);
                    mWrite = true;
                    flipper.setDisplayedChild(0);
                } else {
                    write.setSelected(false);
                    write.setFocusable(true);
                    talk.setSelected(true);
                    talk.setFocusable(false);
                    write.setTextColor(fgColor);
                    talk.setTextColor(Color.WHITE);
                    mWrite = false;
                    flipper.setDisplayedChild(1);
                }
            }
        };
        write.setOnClickListener(mediaHandler);
        talk.setOnClickListener(mediaHandler);
        // Applies the restored mode through the same handler, including the permission check when
        // talk mode is restored.
        mediaHandler.onClick(mWrite ? write : talk);
        final View record = flipper.findViewById(R.id.comment_record_audio);
        final View audioBar = flipper.findViewById(R.id.audio_bar);
        // The record button's selected state means a recording is running. On stop, the button
        // also resets when stopRecording fails but Audio is no longer recording, so it cannot stay
        // stuck in the recording state.
        record.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (record.isSelected()) {
                    if (Audio.INSTANCE.stopRecording()) {
                        record.setSelected(false);
                        comment_record_time.setText(R.string.record_audio);
                    } else {
                        if (!Audio.INSTANCE.isRecording()) {
                            record.setSelected(false);
                            comment_record_time.setText(R.string.record_audio);
                        }
                    }
                } else {
                    // Starting hides the bar of any earlier recording until the next capture event
                    // shows it again, and resets the elapsed-time label.
                    if (Audio.INSTANCE.startRecording()) {
                        record.setSelected(true);
                        audioBar.setVisibility(View.INVISIBLE);
                        comment_record_time.setText("0:00");
                        // Ticks once per second and reschedules itself only while the label still
                        // looks like m:ss; once a stop puts the record_audio text back, the
                        // pattern fails and the loop ends. After 75 s the label shows 1:15, and
                        // after 65 s it shows 1:05.
                        comment_record_time.postDelayed(new Runnable() {
                            private long mStartTime = System.currentTimeMillis();
                            @Override public void run() {
                                int ms = (int)(System.currentTimeMillis() - mStartTime) / 1000;
                                int m = ms / 60;
                                int s = ms % 60;
                                final CharSequence text = comment_record_time.getText();
                                if ((text != null) && (text.toString().matches("^[0-9]+:[0-9]{2}$"))) {
                                    comment_record_time.setText(m + ":" + (s < 10 ? ("0" + s) : s));
                                    comment_record_time.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    }
                }
            }
        });
        // Bottom buttons
        final View cancel = root.findViewById(R.id.cancel);
        // The null checks let the layout omit either dismiss button.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dismiss();
                }
            });
        }
        final View backButton = root.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dismiss();
                }
            });
        }
        final View ok = root.findViewById(R.id.ok);
        ok.getBackground().setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
        // Every rule is checked without stopping at the first failure, so all missing fields are
        // marked with required_but_missing at once; a missing recording has no marker and only
        // blocks submission.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                boolean canSubmit = true;
                // Validate title
                if ((mTitle == null) || (mTitle.trim().isEmpty())) {
                    canSubmit = false;
                    comment_title.setBackgroundResource(R.drawable.required_but_missing);
                }
                // Validate author name
                if ((mName == null) || (mName.trim().isEmpty())) {
                    canSubmit = false;
                    comment_author.setBackgroundResource(R.drawable.required_but_missing);
                }
                // Validate author e-mail
                if ((mEmail == null)
                    || (mEmail.length() < 3)
                    || (!mEmail.contains("@"))) {
                    canSubmit = false;
                    comment_email.setBackgroundResource(R.drawable.required_but_missing);
                }
                // Validate message / sound
                final boolean writing = write.isSelected();
                if (writing) {
                    if ((mText == null) || (mText.trim().isEmpty())) {
                        canSubmit = false;
                        comment_text.setBackgroundResource(R.drawable.required_but_missing);
                    }
                } else {
                    if ((mBytes == null) || (mBytes.length == 0)) {
                        canSubmit = false;
                    }
                }
                // Submit
                if (canSubmit) {
                    // Stores name and e-mail so the next dialog pre-fills them through the
                    // defaults read in onCreateView.
                    prefs.edit()
                        .putString("USER_EMAIL", mEmail)
                        .putString("USER_NAME", mName)
                        .apply();
                    App.Analytics.Tracker.postEvent(mItemFullId, mItemName, App.Analytics.Action.ADD_COMMENT);
                    // The getters read the fragment's fields at the moment they are called rather
                    // than a copy taken here.
                    Version.CURRENT.submitComment(mItemFullId, new Item.Comment() {
                        @Override public Date getDate() {
                            return Dates.dateValue(mPeriod);
                        }
                        @Override public long getTime() {
                            return Dates.longValue(mPeriod);
                        }
                        @Override public int getRating() {
                            return mScore;
                        }
                        @Override public String getAuthorName() {
                            return mName;
                        }
                        @Override public String getAuthorEmail() {
                            return mEmail;
                        }
                        @Override public Item.Comment.UserProfile getAuthorUserProfile() {
                            // The order 0..4 must match the child order of comment_user_profile;
                            // any other index yields null.
                            switch (mProfile) {
                                case 0:
                                    return Item.Comment.UserProfile.ALONE;
                                case 1:
                                    return Item.Comment.UserProfile.WITH_PARTNER;
                                case 2:
                                    return Item.Comment.UserProfile.WITH_FAMILY;
                                case 3:
                                    return Item.Comment.UserProfile.AS_A_GROUP;
                                case 4:
                                    return Item.Comment.UserProfile.ON_BUSINESS;
                                default:
                                    return null;
                            }
                        }
                        @Override public boolean allowItemEmails() {
                            return mSheet;
                        }
                        @Override public boolean allowClientEmails() {
                            return mClient;
                        }
                        @Override public String getTitle() {
                            return mTitle;
                        }
                        @Override public String getTextMessage() {
                            return (writing) ? mText : null;
                        }
                        @Override public String getAudioUrl() {
                            // The recording is sent inline as a base64 data URL with an
                            // audio/x-aiff type instead of a separate upload.
                            return (writing) ? null : ("data:audio/x-aiff;base64," + B64.NORMAL.encode(mBytes));
                        }
                        // A new comment has no reply yet, so the reply date and text are null and
                        // the reply time is 0.
                        @Override public Date getReplyDate() {
                            return null;
                        }
                        @Override public String getReplyTextMessage() {
                            return null;
                        }
                        @Override public long getReplyTime() {
                            return 0;
                        }
                    });
                    dismiss();
                }
            }
        });
        // Done
        return root;
    }

    /**
     * The dialog can be dismissed with the back key or by touching outside it, which discards the
     * draft.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Writes the same keys onCreateView reads; null strings are skipped so the defaults given to
     * getString apply on restore.
     */
    @Override public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        data.putString("FULLID", mItemFullId);
        data.putString("REFERENCE", mItemName);
        data.putInt("SCORE", mScore);
        data.putInt("PROFILE", mProfile);
        data.putBoolean("WRITE", mWrite);
        if (mTitle != null) {
            data.putString("TITLE", mTitle);
        }
        if (mText != null) {
            data.putString("TEXT", mText);
        }
        if (mName != null) {
            data.putString("NAME", mName);
        }
        if (mEmail != null) {
            data.putString("EMAIL", mEmail);
        }
        data.putBoolean("FACEBOOK", mFacebook);
        data.putBoolean("ALLOW_SHEET", mSheet);
        data.putBoolean("ALLOW_CLIENT", mClient);
    }

}
