/*
 * Binds a planning activity to a list row or grid cell. The title, image, start time, location,
 * day banner and category icon are filled in that order. A delegate that is Item.Missing gets a
 * placeholder title and dimmed text, and in list mode its image is hidden. The location line is a
 * distance from the current or overridden location, with the place name appended. When neither
 * coordinate is NaN, Locations.LISTENER must return a location, because its coordinates are read
 * without a null check. Start times and days are parsed with the Plannings formats and reformatted
 * in the device's locale. A parse failure becomes an unchecked exception.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
* Displays a {@link Plannings.PlanningActivity.Overview planning activity}
*/
public class PlanningActivityAdapterView extends ItemAdapterView<Plannings.PlanningActivity.Overview>
{
    public PlanningActivityAdapterView(Context context, boolean grid, boolean thumb) {
        super(context, grid, thumb);
    }

    @Override
    public PlanningActivityAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_planning_activity : R.layout.listing_list_planning_activity, this);
        return this;
    }

    @Override
    protected void doLink(Plannings.PlanningActivity.Overview item, int position, boolean active, boolean showMap) {
        final String source = item.getSource();
        final Resources res = getResources();

        // Item name
        final TextView title = (TextView)findViewById(R.id.title);
        // The overview can wrap an item that is no longer available; this flag drives the
        // placeholder title, the dimmed time and the hidden list image.
        final boolean missing = item.getDelegate() instanceof Item.Missing;
        if(missing) {
            title.setAlpha(.5f);
            title.setText(R.string.missing_name);
        }
        else {
            title.setAlpha(1f);
            title.setText(getName(item));
        }

        // Item picture
        RequestFixedWidthImageView img = (RequestFixedWidthImageView)findViewById(R.id.image);
        // Grid cells keep the image slot for missing items so the grid stays aligned; list rows
        // drop it with GONE.
        img.setVisibility(missing && !mGrid ? View.GONE : View.VISIBLE);
        String url = item.getImageUrl();
        // Clears the old bitmap so a recycled view does not show the previous item's image during
        // the async load.
        img.setImageDrawable(null);
        // A null or empty URL, or one ending in "/", falls back to the app's default image.
        if(null == url || 0 == url.length() || url.endsWith("/")) {
            img.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
        } else {
            img.setBitmapAsync(url, true);
        }

        // Item subtitle, start time
        TextView time = (TextView)findViewById(R.id.subtitle);
        try {
            String startTime = item.getPlanningStartTime();
            // An empty start time is shown as the lodging label instead of a clock time.
            if (startTime.isEmpty()) {
                time.setText(R.string.activity_lodging);
            } else {
                // Parses with the shared TIME_FORMAT, then reformats as a short time in the device
                // locale.
                final Date st = Plannings.PlanningActivityOverview.TIME_FORMAT.parse(startTime);
                time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(st));
            }
        } catch (ParseException e) {
            // A start time that does not match TIME_FORMAT ends the bind with an unchecked
            // exception rather than a blank field.
            throw new RuntimeException(e);
        }
        time.setAlpha(missing ? .5f : 1f);

        // Item subtitle, location:
        TextView location = (TextView)findViewById(R.id.location);
        final String locationName = item.getLocationName();
        final Location currentLocation = Locations.LISTENER.getLocationOrOverride();
        float lat = item.getLatitude(), lng = item.getLongitude();
        // Without coordinates no distance can be computed. The name is shown alone, or the line is
        // made INVISIBLE so it still takes up its space.
        if(Float.isNaN(lat) || Float.isNaN(lng)) {
            if (null == locationName)
                location.setVisibility(View.INVISIBLE);
            else {
                location.setVisibility(View.VISIBLE);
                location.setText(locationName);
            }
        } else {
            location.setVisibility(View.VISIBLE);
            float[] results = new float[1];
            // Location.distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lng, results);
            String distance = res.getString(R.string.distance_away, Locations.formatDistance(results[0]));
            // Converts 92dp to pixels. For example, at density 2.0 this gives 184px, the width the
            // location name is ellipsized to before it is appended in parentheses.
            float maxWidth = 92 * res.getDisplayMetrics().density;  // 92dp
            if(null != locationName) {
                distance += " (" + TextUtils.ellipsize(
                    locationName, location.getPaint(), maxWidth, TextUtils.TruncateAt.END
                ) + ")";
            }
            location.setText(distance);
        }

        // Day of item
        TextView dayActivityTextView = (TextView)findViewById(R.id.activity_date);
        // Only some layouts contain the day view, so it is null-checked.
        if(null != dayActivityTextView) {
            if(active) {
                int fg = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
                int bg = App.Colors.NAVIGATION_BACKGROUND.getColor(source);
                // The navigation colors are swapped here, with the foreground used as the
                // background, so the day banner stands out.
                dayActivityTextView.setBackgroundColor(fg);
                dayActivityTextView.setTextColor(bg);
                try {
                    // The stored day is parsed with DAY_FORMAT and shown as a long date in the
                    // device locale. A mismatch is rethrown unchecked.
                    final Date date = Plannings.PlanningActivityOverview.DAY_FORMAT.parse(item.getPlanningStartDay());
                    dayActivityTextView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                dayActivityTextView.setVisibility(View.VISIBLE);
            } else
                dayActivityTextView.setVisibility(View.GONE);
        }

        // Category of item
        ImageView categoryImageView = (ImageView)findViewById(R.id.activity_category);
        // The icon depends on the delegate. Sheets map their category to an icon, routes use the
        // route icon, and every other case hides the icon and clears its drawable.
        if(item.getDelegate() instanceof Sheet.Overview){
            Sheet.Overview sheet = (Sheet.Overview)item.getDelegate();
            switch(sheet.getCategory()){
                case ACCOMMODATION:
                    categoryImageView.setImageResource(R.drawable.ic_accommodation);
                    categoryImageView.setVisibility(View.VISIBLE);
                    break;
                case DINING:
                    categoryImageView.setImageResource(R.drawable.ic_food);
                    categoryImageView.setVisibility(View.VISIBLE);
                    break;
                case ACTIVITY:
                case CLIPP_CITY:
                case MONUMENT:
                    categoryImageView.setImageResource(R.drawable.ic_activities);
                    categoryImageView.setVisibility(View.VISIBLE);
                    break;
                case EVENT:
                    categoryImageView.setImageResource(R.drawable.ic_agenda);
                    categoryImageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    categoryImageView.setImageDrawable(null);
                    categoryImageView.setVisibility(View.GONE);
                    break;
            }
        } else if (item.getDelegate() instanceof Route.Overview) {
            categoryImageView.setImageResource(R.drawable.ic_route);
            categoryImageView.setVisibility(View.VISIBLE);
        } else {
            categoryImageView.setImageDrawable(null);
            categoryImageView.setVisibility(View.GONE);
        }

        // Only list rows are striped. The active row is light grey, odd positions use the source's
        // ALTERNATE colour and even ones white, so position 3 gets the alternate colour.
        if(!mGrid) {
            if(active)
                setBackgroundColor(0xfff4f4f4);
            else
                setBackgroundColor((position%2) != 0 ? App.Colors.ALTERNATE.getColor(source) : 0xffffffff);
        }
    }
}
