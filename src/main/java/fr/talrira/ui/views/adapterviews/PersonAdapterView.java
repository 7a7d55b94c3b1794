/*
 * Binds a Person.Overview on top of the base row: the base binding fills title, subtitle, location
 * and image, then doLink adds the expert badge, chat and settings icons, unread count, an activity
 * badge and a container background. The current user (isSelf) gets a settings icon and a
 * sharing-status line instead of chat and distance, while blacklisted people get a chat lock, no
 * unread count, a grey activity badge and a grey background. inflate tints the expert label once
 * with the app's main colour and must run before link.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

public class PersonAdapterView extends ItemAdapterView<Person.Overview> {

    public PersonAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    public PersonAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_person : R.layout.listing_list_person, this);

        // Only GradientDrawable and ColorDrawable backgrounds are recoloured; any other background
        // type is left unchanged.
        final int mainColor = App.Colors.MAIN.getColor(App.get().getSource());
        final View expertLabel = findViewById(R.id.expert_label);
        if (expertLabel.getBackground() instanceof GradientDrawable) {
            final GradientDrawable background = (GradientDrawable) expertLabel.getBackground();
            if (background != null) {
                background.setColor(mainColor);
            }
        } else if (expertLabel.getBackground() instanceof ColorDrawable) {
            final ColorDrawable background = (ColorDrawable) expertLabel.getBackground();
            if (background != null) {
                background.setColor(mainColor);
            }
        }

        return this;
    }

    @Override
    protected String getSubtitle(Person.Overview item) {
        final String status = item.getSocialStatus().getStatus();
        // Returns an empty string rather than null so the base binding keeps the subtitle view
        // visible even without a status.
        return status == null || status.isEmpty() ? "" : status;
    }

    @Override
    protected Item.LabelRating[] getLabelRatings(Person.Overview overview) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(Person.Overview item, int position, boolean active, boolean nestedScrollingChild) {
        // The base binding runs first, and the person-specific views below are set after it.
        super.doLink(item, position, active, nestedScrollingChild);

        final View container = findViewById(R.id.container_person);
        findViewById(R.id.expert_label).setVisibility(item.getSocialStatus().isProAdvisor() ? View.VISIBLE : View.GONE);
        final View settings = findViewById(R.id.prefs_icon);
        final ImageView chat = (ImageView)findViewById(R.id.chat);
        final View chatLock = findViewById(R.id.chat_lock);
        final TextView chatUnreadCount = (TextView)findViewById(R.id.chat_unread_count);
        final ImageView activityIndicator = (ImageView)findViewById(R.id.activity_indicator);
        activityIndicator.setVisibility(View.VISIBLE);

        final String source = App.get().getSource();

        if (item.isSelf()) {
            chat.setVisibility(View.GONE);
            chatLock.setVisibility(View.GONE);
            chatUnreadCount.setVisibility(View.GONE);
            settings.setVisibility(View.VISIBLE);
            activityIndicator.setImageResource(item.getSocialStatus().isVisibleToOthers() ? R.drawable.activity_green_badge : R.drawable.activity_gray_badge);
            if(active) {
                container.setBackgroundResource(R.color.block_profile_chat);
            } else {
                container.setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            }
        } else {
            chat.setVisibility(View.VISIBLE);
            chatLock.setVisibility(item.isBlacklisted() ? View.VISIBLE : View.GONE);
            // The unread badge shows only for non-blacklisted people with unread messages and is
            // capped, so 150 unread shows 99+.
            if (item.isBlacklisted() || item.getUnreadCount() <= 0) {
                chatUnreadCount.setVisibility(View.GONE);
            } else {
                chatUnreadCount.setText(item.getUnreadCount() > 99 ? "99+" : String.valueOf(item.getUnreadCount()));
                chatUnreadCount.setVisibility(View.VISIBLE);
            }
            settings.setVisibility(View.GONE);

            final long activityDelta = System.currentTimeMillis() - item.getLastActivityTime();
            // Activity age picks the badge: over 259200000 ms (three days) or blacklisted is grey,
            // over one hour orange, otherwise green; activity two hours ago gives orange.
            if (item.isBlacklisted() || activityDelta > 259200000) {
                activityIndicator.setImageResource(R.drawable.activity_gray_badge);
            } else {
                if (activityDelta > 3600000L) {
                    activityIndicator.setImageResource(R.drawable.activity_orange_badge);
                } else {
                    activityIndicator.setImageResource(R.drawable.activity_green_badge);
                }
            }
        }

        // These colours override the self-branch choice above: blacklisted wins, then expert
        // advisors, and only non-self people default to white, so a plain self row keeps its
        // active or alternate colour.
        if (item.isBlacklisted()) {
            container.setBackgroundColor(0xFFD9D9D9);
        } else {
            if (item.getSocialStatus().isProAdvisor()) {
                int color = App.Colors.MAIN.getColor(App.get().getSource());
                // The main colour is reduced to alpha 15 of 255 and passed through
                // MapView.Helper.convertArgbWhiteToRgb, and the result becomes the container
                // colour.
                container.setBackgroundColor(MapView.Helper.INSTANCE.convertArgbWhiteToRgb(
                        Color.argb(
                                15,
                                Color.red(color),
                                Color.green(color),
                                Color.blue(color))));
            } else if (!item.isSelf()) {
                container.setBackgroundResource(android.R.color.white);
            }
        }

    }

    @Override
    protected String getLocation(Person.Overview content, Resources resources, TextView locationView) {
        final boolean shared = content.getSocialStatus().isShareLocation();
        // Other people show nothing unless they share their location with coordinates other than
        // exactly 0,0; a shared position at 0,0 still hides the line.
        if (!content.isSelf() && (!shared || content.getLatitude() == 0. && content.getLongitude() == 0.)) return null;
        if (!content.isSelf()) return super.getLocation(content, resources, locationView);
        // For the current user the line states whether they share their location instead of giving
        // a distance.
        return resources.getString(shared ? R.string.i_share_my_location : R.string.i_dont_share_my_location);
    }

    @Override
    protected void loadDefaultImage(RequestFixedWidthImageView imageView) {
        // A local account icon replaces the remote default image when a person has no picture URL.
        imageView.setImageResource(R.drawable.ic_account);
    }

}
