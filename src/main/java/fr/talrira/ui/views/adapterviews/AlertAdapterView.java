/*
 * Binds an Alert.Overview to a grid or list row: a category icon sized for the mode, the distance
 * from the current or overridden location, how long ago the alert was submitted, an optional
 * category label and the message. doLink replaces the base binding entirely, so none of
 * ItemAdapterView's rating, deals, label-rating or image-loading steps run for alerts. inflate()
 * must be called before link so the views looked up in doLink exist.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.ui.R;

public class AlertAdapterView extends ItemAdapterView<Alert.Overview> {

    public AlertAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    /**
     * Uses alert-specific layouts, so every id that doLink reads without a null check has to exist
     * in both of them.
     */
    public AlertAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_alert : R.layout.listing_list_alert, this);
        return this;
    }

    /**
     * Grid rows get the large drawable variant and list rows the regular one; 0 is returned when
     * the category matches none of the four cases.
     */
    private int getCategoryIcon(Alert.Category category) {
        switch (category) {
            case SAFETY: return mGrid ? R.drawable.ic_alert_safety_large : R.drawable.ic_alert_safety;
            case SIGNAGE: return mGrid ? R.drawable.ic_alert_signage_large : R.drawable.ic_alert_signage;
            case POSITIONING: return mGrid ? R.drawable.ic_alert_positioning_large : R.drawable.ic_alert_positioning;
            case MAINTENANCE: return mGrid ? R.drawable.ic_alert_maintenance_large : R.drawable.ic_alert_maintenance;
        }
        return 0;
    }

    protected Item.LabelRating[] getLabelRatings(Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    protected void doLink(Alert.Overview item, int position, boolean active, boolean nestedScrollingChild) {
        String source = item.getSource();
        ((ImageView) findViewById(R.id.image)).setImageResource(getCategoryIcon(item.getCategory()));

        TextView location = (TextView) findViewById(R.id.location);
        Location here = Locations.LISTENER.getLocationOrOverride();
        float distance[] = new float[1];
        // distanceBetween writes the distance in metres into distance[0], which formatDistance
        // turns into text for the distance_away string.
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), item.getLatitude(), item.getLongitude(), distance);
        Resources resources = getResources();
        location.setText(resources.getString(R.string.distance_away, Locations.formatDistance(distance[0])));

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        long submissionTime = item.getTime();
        // Elapsed milliseconds are divided by 60000 to get whole minutes; an alert submitted 125
        // minutes ago passes 125 to formatDurationRound.
        String submissionTimeAgo = Times.formatDurationRound(Math.round((System.currentTimeMillis() - submissionTime) / 60000L));
        String submissionTimeAgoFormatted = resources.getString(R.string.submission_time_format, submissionTimeAgo);
        subtitle.setText(submissionTimeAgoFormatted);

        TextView category = (TextView) findViewById(R.id.category);
        // Only some layouts include a category label, so it is filled only when the view is
        // present.
        if (category != null) {
            switch (item.getCategory()) {
                case SAFETY: category.setText(R.string.alert_safety); break;
                case SIGNAGE: category.setText(R.string.alert_signage); break;
                case POSITIONING: category.setText(R.string.alert_positioning); break;
                case MAINTENANCE: category.setText(R.string.alert_maintenance); break;
            }
        }

        TextView message = (TextView) findViewById(R.id.title);
        message.setText(item.getMessage());

        // Same list-only background scheme as ItemAdapterView; grid cells keep their layout
        // background.
        if (!mGrid) {
            if (active) setBackgroundColor(0xFFF4F4F4);
            else if (position % 2 != 0) setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            else setBackgroundColor(0xFFFFFFFF);
        }
    }

}
