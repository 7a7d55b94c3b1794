/*
 * Builds the view for one user comment. A comment without a text message gets an audio layout; its
 * button plays or stops the comment's URL through the shared Audio player, and its seek bar
 * follows playback. Other comments get a text layout. Both then get title, star image, author,
 * date and an optional reply block.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.widgets.MediaSeekBar;

public class CommentView {
    /**
     * Inflated with attachToRoot false, so the caller adds the returned view to root. replyAuthor
     * is only shown when the comment has a reply, mediaColor tints the seek bar and titleColor the
     * title.
     */
    public static View createCommentView(final String replyAuthor, final Item.Comment comment, LayoutInflater li, ViewGroup root, final Resources resources,
                                         int mediaColor, int titleColor) {
        View commentView;
        // A null text message marks an audio comment, which gets the player layout; any other
        // comment gets the text layout.
        if (comment.getTextMessage() == null) {
            commentView = li.inflate(R.layout.comment_audio, root, false);

            final View button = commentView.findViewById(R.id.comment_audio_button);
            final MediaSeekBar bar = (MediaSeekBar) commentView.findViewById(R.id.comment_audio_bar);
            bar.setColor(mediaColor);
            final TextView time = (TextView) commentView.findViewById(R.id.comment_audio_time);

            // The button's selected state stands for "playing" throughout: the click handler, the
            // audio events and the attach listener all read or set it.
            button.setSelected(false);

            // Handed to the seek bar in setDuration and resume; running it unselects the button
            // and stops the bar.
            final Runnable onStop = new Runnable() {
                @Override
                public void run() {
                    button.setSelected(false);
                    bar.stop();
                }
            };

            // Also receives the audio events while registered on the event bus
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping clears the state only if stopPlaying reports success. Starting only
                    // selects the button, and the bar starts later when the matching duration
                    // event arrives.
                    if (button.isSelected()) {
                        if (Audio.INSTANCE.stopPlaying()) {
                            button.setSelected(false);
                            bar.stop();
                        }
                    } else {
                        if (Audio.INSTANCE.startPlaying(comment.getAudioUrl()))
                            button.setSelected(true);
                    }
                }

                // Every registered comment receives each audio event, so both handlers act only
                // when the event URL equals this comment's audio URL.
                public void onEventMainThread(Audio.AudioPlayDurationEvent ev) {
                    if (ev.url.equals(comment.getAudioUrl())) {
                        bar.setDuration(ev.duration, time, onStop);
                        button.setSelected(true);
                        bar.start();
                    }
                }

                public void onEventMainThread(Audio.EndUrlEvent ev) {
                    if (ev.url.equals(comment.getAudioUrl())) {
                        button.setSelected(false);
                        bar.stop();
                    }
                }
            };

            button.setOnClickListener(listener);

            // Registration follows window attachment: the listener joins the bus when the button
            // is attached and leaves when it is detached, so detached comment views get no audio
            // events.
            button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // The isRegistered checks keep repeated attach or detach calls from
                    // registering twice or unregistering an absent listener.
                    if (!Events.MAIN.isRegistered(listener))
                        Events.MAIN.register(listener);

                    // If this comment's audio is already playing, the button is reselected and the
                    // bar resumes from the player's start time and duration.
                    if (Audio.INSTANCE.isPlayingUrl(comment.getAudioUrl())) {
                        button.setSelected(true);
                        bar.resume(Audio.INSTANCE.getStartTime(), Audio.INSTANCE.getDuration(), time, onStop);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    if (Events.MAIN.isRegistered(listener))
                        Events.MAIN.unregister(listener);
                }
            });
        } else {
            commentView = li.inflate(R.layout.comment_text, root, false);

            TextView text = (TextView) commentView.findViewById(R.id.comment_text);
            text.setText(comment.getTextMessage());
        }

        TextView text = (TextView) commentView.findViewById(R.id.comment_title);
        ImageView imgRating = (ImageView) commentView.findViewById(R.id.comment_score);
        TextView by = (TextView) commentView.findViewById(R.id.comment_author);
        TextView date = (TextView) commentView.findViewById(R.id.comment_date);

        text.setTextColor(titleColor);
        text.setText(comment.getTitle());
        // Ratings 1 to 5 pick the matching small star image; any other value leaves the image from
        // the layout.
        switch (comment.getRating()) {
            case 5: imgRating.setImageResource(R.drawable.rating_5_small); break;
            case 4: imgRating.setImageResource(R.drawable.rating_4_small); break;
            case 3: imgRating.setImageResource(R.drawable.rating_3_small); break;
            case 2: imgRating.setImageResource(R.drawable.rating_2_small); break;
            case 1: imgRating.setImageResource(R.drawable.rating_1_small); break;
        }
        by.setText(comment.getAuthorName());
        date.setText(Dates.format(resources, comment.getTime()));

        final View replyView = commentView.findViewById(R.id.comment_reply);
        String replyTextMessage = comment.getReplyTextMessage();
        // Without a reply text the whole reply block is hidden and replyAuthor goes unused.
        if (replyTextMessage == null) {
            replyView.setVisibility(View.GONE);
        } else {
            replyView.setVisibility(View.VISIBLE);

            TextView replyText = (TextView) replyView.findViewById(R.id.comment_reply_text);
            TextView replyBy = (TextView) replyView.findViewById(R.id.comment_reply_author);
            TextView replyDate = (TextView) replyView.findViewById(R.id.comment_reply_date);

            replyText.setText(replyTextMessage);
            replyBy.setText(replyAuthor);
            replyDate.setText(Dates.format(resources, comment.getReplyTime()));
        }

        return commentView;
    }
}
