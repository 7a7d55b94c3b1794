/*
 * Shows every comment about one item in a title-less dialog, with a title giving the count and one
 * CommentView row per comment, styled with the colors of the item's source. Comments, item name
 * and source travel in a flat bundle: saveToBundle writes them with 1-based per-comment keys, and
 * bundleToComments reads them back into lightweight anonymous Item.Comment objects. onCreateView
 * reads saved state if present, else the arguments, and stores the three values in fields so
 * onSaveInstanceState can write them out again.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.CommentView;

import java.util.Date;

public class AllCommentsFragment extends DialogFragment {

    public static final String TAG = "ALL_COMMENTS_DIALOG";

    /**
     * Filled in onCreateView; onSaveInstanceState writes state only when all three are non-null.
     */
    private Item.Comment[] mComments = null;
    private String mItemName = null;
    private String mSource = null;

    public AllCommentsFragment () {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_AllComments);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state has priority over arguments, matching what onSaveInstanceState writes.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        final Item.Comment[] comments = mComments = bundleToComments(args);
        final String itemName = mItemName = bundleToItemName(args);
        final String source = mSource = bundleToItemSource(args);

        Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        // Activity is checked first because it is also a ContextWrapper; otherwise the wrapper's
        // base must be an Activity or the cast fails. The comment rows below are still inflated
        // with the original inflater.
        if (context instanceof Activity) {
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            final Activity activity = ((Activity) context);
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final Resources resources = getResources();
        final int textBackgroundColor = App.Colors.MAIN.getColor(source);
        final int titleForegroundColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        final View view = activityInflater.inflate(R.layout.fragment_all_comments, container, false);

        final TextView title = (TextView) view.findViewById(R.id.dialog_bar_title);
        title.setTextColor(titleForegroundColor);
        // For three comments the title reads the comments string followed by " (3)".
        title.setText(resources.getText(R.string.comments)+" ("+comments.length+")");

        final ViewGroup commentsView = (ViewGroup) view.findViewById(R.id.comments);

        // Rows are appended in array order, so the bundle's index order is the display order.
        for (Item.Comment comment : comments) {
            final View commentView = CommentView.createCommentView(itemName, comment, inflater, commentsView, resources, textBackgroundColor, titleForegroundColor);
            commentsView.addView(commentView);
        }

        // The OK and back buttons are both optional in the layout and both only dismiss.
        final View buttonOk = view.findViewById(R.id.ok);
        if (buttonOk != null)
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        final View backButton = view.findViewById(R.id.back_button);
        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    private static Item.Comment[] bundleToComments(Bundle args) {
        // A missing count reads as 0 and yields an empty array; keys run from COMMENT_1_ to
        // COMMENT_n_, and comment idx fills slot idx-1.
        final int nbrComments = args.getInt("COMMENT_COUNT");
        final Item.Comment[] comments = new Item.Comment[nbrComments];
        for (int idx = 1; idx <= nbrComments; idx++) {

            // Absent keys read as 0 for numbers and null for strings. saveToBundle writes only one
            // of TEXT or AUDIO, so the other comes back null, and REPLY_TEXT is null when no reply
            // text was saved.
            final int score = args.getInt("COMMENT_"+idx+"_SCORE");
            final long time = args.getLong("COMMENT_"+idx+"_TIME");
            final String cmtTitle = args.getString("COMMENT_"+idx+"_TITLE");
            final String cmtAuthor = args.getString("COMMENT_"+idx+"_AUTHOR");
            final String cmtMessage = args.getString("COMMENT_"+idx+"_TEXT");
            final String cmtAudio = args.getString("COMMENT_"+idx+"_AUDIO");
            final long replyTime = args.getLong("COMMENT_"+idx+"_REPLY_TIME");
            final String replyText = args.getString("COMMENT_"+idx+"_REPLY_TEXT");

            // The rebuilt comment carries only the saved fields; its email, profile and permission
            // getters throw UnsupportedOperationException, and getReplyDate returns null even when
            // a reply time was saved.
            comments[idx-1] = new Item.Comment() {

                @Override
                public Date getDate() {
                    return new Date(time);
                }

                @Override
                public long getTime() {
                    return time;
                }

                @Override
                public int getRating() {
                    return score;
                }

                @Override
                public String getAuthorName() {
                    return cmtAuthor;
                }

                @Override
                public String getAuthorEmail() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public UserProfile getAuthorUserProfile() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean allowItemEmails() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean allowClientEmails() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String getTitle() {
                    return cmtTitle;
                }

                @Override
                public String getTextMessage() {
                    return cmtMessage;
                }

                @Override
                public String getAudioUrl() {
                    return cmtAudio;
                }

                @Override
                public long getReplyTime() {
                    return replyTime;
                }

                @Override
                public String getReplyTextMessage() {
                    return replyText;
                }

                @Override
                public Date getReplyDate() {
                    return null;
                }
            };
        }
        return comments;
    }

    private static String bundleToItemName(Bundle args) {
        return args.getString("COMMENT_ITEM_NAME");
    }

    private static String bundleToItemSource(Bundle args) {
        return args.getString("COMMENT_ITEM_SOURCE");
    }

    /**
     * Writes exactly the keys bundleToComments reads, with 1-based indices; comments is read for
     * its length, so it must not be null.
     */
    public static void saveToBundle(Bundle into, String itemName, String itemSource, Item.Comment[] comments) {
        into.putString("COMMENT_ITEM_NAME", itemName);
        into.putString("COMMENT_ITEM_SOURCE", itemSource);
        final int nbrComments = comments.length;
        into.putInt("COMMENT_COUNT", nbrComments);
        for (int idx = 1; idx <= nbrComments; idx++) {
            final Item.Comment comment = comments[idx-1];
            into.putInt("COMMENT_"+idx+"_SCORE", comment.getRating());
            into.putLong("COMMENT_"+idx+"_TIME", comment.getTime());
            into.putString("COMMENT_"+idx+"_TITLE", comment.getTitle());
            into.putString("COMMENT_"+idx+"_AUTHOR", comment.getAuthorName());
            final String msg = comment.getTextMessage();
            // A non-empty text message is stored and the audio URL dropped; for null or empty text
            // the audio URL is stored instead, so no comment keeps both.
            if ((msg != null) && (msg.length() > 0))
                into.putString("COMMENT_"+idx+"_TEXT", msg);
            else
                into.putString("COMMENT_"+idx+"_AUDIO", comment.getAudioUrl());
            into.putLong("COMMENT_"+idx+"_REPLY_TIME", comment.getReplyTime());
            final String replyTxt = comment.getReplyTextMessage();
            // Reply text is written only when non-null, while the reply time is written whatever
            // its value, 0 included.
            if (replyTxt != null)
                into.putString("COMMENT_"+idx+"_REPLY_TEXT", replyTxt);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Item.Comment[] cmts = mComments;
        final String name = mItemName;
        final String source = mSource;
        // When any value is missing nothing is added; if that saved state is read later, the
        // absent count reads as 0 and the list comes out empty.
        if ((cmts != null) && (name != null) && (source != null))
            saveToBundle(outState, name, source, cmts);
    }
}
