/*
 * Shows one route overview as a list row or grid cell. inflate adds one of three layouts chosen by
 * the grid and fixed-row-height flags. doLink then fills the views of that layout: title and
 * catchphrase, the Fairguest score, the distance from a recent location fix, up to three
 * transportation modes with duration and difficulty, the route length and, in list mode, the row
 * background. Views that may be missing from a layout are null-checked, and each optional view is
 * explicitly shown or hidden on every bind.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class RouteAdapterView extends ItemAdapterView<Route.Overview> {

    /**
     * Difficulty text colours from easiest to hardest, picked by the transportation switch in
     * doLink.
     */
    private static final int COLOR_VERY_EASY = Color.parseColor("#ff40a000");
    private static final int COLOR_EASY = Color.parseColor("#ff408000");
    private static final int COLOR_MEDIUM = Color.parseColor("#ffff8000");
    private static final int COLOR_HARD = Color.parseColor("#ffff0000");
    private static final int COLOR_VERY_HARD = Color.parseColor("#ff880000");

    /**
     * Formats the Fairguest score with exactly one decimal using the default locale's symbols, so
     * 7.24 becomes "7.2", or "7,2" under a French locale.
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");

    public RouteAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    /**
     * Grid wins over fixedRowHeight: grid mode always gets the grid layout, and only list mode
     * chooses between the short and the full row layout. Returning this lets construction and
     * inflation be chained.
     */
    @Override
    public RouteAdapterView inflate() {
        inflate(getContext(),
                mGrid ? R.layout.listing_grid_route : mFixedRowHeight ? R.layout.listing_list_route_short : R.layout.listing_list_route,
                this);
        return this;
    }

    /**
     * Looks up children of the layout added by inflate, so inflate has to have run before binding.
     */
    @Override
    protected void doLink(Route.Overview item, int position, boolean augmentedReality, boolean starred) {
        String source = item.getSource();

        final Resources resources = getResources();

        TextView text = (TextView) findViewById(R.id.title);
        text.setText(item.getName());
        text = (TextView) findViewById(R.id.subtitle);
        text.setText(item.getCatchphrase());

        View ratingsSeparatorView = findViewById(R.id.ratings_separator);

        ImageView ratingImg = (ImageView) findViewById(R.id.rating);
        TextView ratingCount = (TextView) findViewById(R.id.rating_count);
        View fairguestRatingView = findViewById(R.id.fairguest_rating_score);
        View fairguestRatingLabelView = findViewById(R.id.fairguest_rating_label);
        View fairguestPlaceholderView = findViewById(R.id.fairguest_placeholder);

        // The star rating image and its count are always hidden here; only the Fairguest score is
        // offered for routes.
        if (ratingImg != null)
            ratingImg.setVisibility(View.GONE);

        if (ratingCount != null)
            ratingCount.setVisibility(View.GONE);

        if (item.isFairguestRatingValid()) {
            if (fairguestRatingView != null) {
                fairguestRatingView.setVisibility(View.VISIBLE);

                TextView text2 = (TextView) fairguestRatingView.findViewById(R.id.fairguest_rating);
                if (text2 != null) {
                    float fairguestRating = item.getFairguestRating();

                    // Scores above 9.95 would round to "10.0" with the one-decimal format, so they
                    // are shown as a plain "10": 9.97 gives "10", while 9.94 gives "9.9".
                    if (fairguestRating > 9.95f)
                        text2.setText("10");
                    else
                        text2.setText(FAIRGUEST_RATING_FORMAT.format(fairguestRating));

                    // Five colour bands: below 4, 4 up to 7, 7 up to 8, 8 up to 9, and 9 or more.
                    // A score of 7.5 takes fairguest_3 and exactly 9.0 takes fairguest_5.
                    if (fairguestRating < 4.0f)
                        text2.setTextColor(resources.getColor(R.color.fairguest_1));
                    else if (fairguestRating < 7.0f)
                        text2.setTextColor(resources.getColor(R.color.fairguest_2));
                    else if (fairguestRating < 8.0f)
                        text2.setTextColor(resources.getColor(R.color.fairguest_3));
                    else if (fairguestRating < 9.0f)
                        text2.setTextColor(resources.getColor(R.color.fairguest_4));
                    else
                        text2.setTextColor(resources.getColor(R.color.fairguest_5));
                }
            }

            if (fairguestRatingLabelView != null)
                fairguestRatingLabelView.setVisibility(View.VISIBLE);

            if (fairguestPlaceholderView != null)
                fairguestPlaceholderView.setVisibility(View.VISIBLE);
        } else {
            // Without a valid score, the score, its label, the placeholder and the ratings
            // separator are all hidden.
            if (fairguestRatingView != null)
                fairguestRatingView.setVisibility(View.GONE);

            if (fairguestRatingLabelView != null)
                fairguestRatingLabelView.setVisibility(View.GONE);

            if (fairguestPlaceholderView != null)
                fairguestPlaceholderView.setVisibility(View.GONE);

            if (ratingsSeparatorView != null)
                ratingsSeparatorView.setVisibility(View.GONE);
        }

        View locationSeparatorView = findViewById(R.id.distance_separator);
        TextView locationText = (TextView) findViewById(R.id.location);
        View locationLabelView = findViewById(R.id.location_label);

        // Only use a location fix that is at most one hour old
        Location currentLocation = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);
        // With no recent fix both coordinates become NaN, which leads into the hidden-distance
        // branch below; a route whose own coordinates are NaN goes there too.
        float itemLatitude = (currentLocation == null) ? Float.NaN : item.getLatitude();
        float itemLongitude = (currentLocation == null) ? Float.NaN : item.getLongitude();

        if (!Float.isNaN(itemLatitude) && !Float.isNaN(itemLongitude)) {
            locationText.setVisibility(View.VISIBLE);

            if (locationLabelView != null)
                locationLabelView.setVisibility(View.VISIBLE);

            if (locationSeparatorView != null)
                locationSeparatorView.setVisibility(View.VISIBLE);

            // distanceBetween writes the distance in metres into results[0]; a one-element array
            // is enough because the bearings are only filled when the array is longer.
            float[] results = new float[1];
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    itemLatitude, itemLongitude, results);
            float distance = results[0];
            locationText.setText(resources.getString(R.string.distance_away,
                    Locations.formatDistance(distance)));
        } else {
            locationText.setVisibility(View.GONE);

            if (locationLabelView != null)
                locationLabelView.setVisibility(View.GONE);

            if (locationSeparatorView != null)
                locationSeparatorView.setVisibility(View.GONE);
        }

        // Parallel id arrays for the three fixed transportation slots; slot k uses img_ids[k] and
        // text_ids[k].
        final int img_ids[] = {R.id.transportation_img1, R.id.transportation_img2, R.id.transportation_img3};
        final int text_ids[] = {R.id.transportation_text1, R.id.transportation_text2, R.id.transportation_text3};
        Route.Transportation transportations[] = item.getTransportations();
        // Only the first three modes are shown. With two modes, slots one and two are filled and
        // slot three is hidden, and a fourth mode is never displayed.
        for (int k = 0; k < 3; k += 1) {
            RequestFixedWidthImageView img_view = (RequestFixedWidthImageView) findViewById(img_ids[k]);
            View text_view = findViewById(text_ids[k]);

            if (transportations.length <= k) {
                img_view.setVisibility(View.GONE);
                text_view.setVisibility(View.GONE);
            } else {
                Route.Transportation t12n = transportations[k];
                img_view.setBitmapAsync(t12n.getImageUrl(), false);
                img_view.setVisibility(View.VISIBLE);

                ((TextView) text_view.findViewById(R.id.duration)).setText(Times.formatDuration(t12n.getDuration()));

                TextView text_view_difficulty = ((TextView) text_view.findViewById(R.id.difficulty));
                // Switching on a null enum throws NullPointerException, hence the null check
                // before the switch; each known level sets both the label text and its colour.
                if (t12n.getDifficulty() != null) switch (t12n.getDifficulty()) {
                    case VERY_EASY:
                        text_view_difficulty.setText(R.string.very_easy);
                        text_view_difficulty.setTextColor(COLOR_VERY_EASY);
                        break;
                    case EASY:
                        text_view_difficulty.setText(R.string.easy);
                        text_view_difficulty.setTextColor(COLOR_EASY);
                        break;
                    case MEDIUM:
                        text_view_difficulty.setText(R.string.medium);
                        text_view_difficulty.setTextColor(COLOR_MEDIUM);
                        break;
                    case HARD:
                        text_view_difficulty.setText(R.string.hard);
                        text_view_difficulty.setTextColor(COLOR_HARD);
                        break;
                    case VERY_HARD:
                        text_view_difficulty.setText(R.string.very_hard);
                        text_view_difficulty.setTextColor(COLOR_VERY_HARD);
                        break;
                    // Any other difficulty constant clears the label instead of keeping an earlier
                    // value.
                    default:
                        text_view_difficulty.setText("");
                        break;
                }

                text_view.setVisibility(View.VISIBLE);
            }
        }

        TextView text_length = (TextView) findViewById(R.id.length);
        float length = item.getLength();
        // A length of zero or less counts as unknown.
        if (length > 0f) {
            // In list mode the whole parent row is toggled, and INVISIBLE rather than GONE keeps
            // its space in the layout; grid mode only sets or clears the text.
            if (!mGrid)
                ((View) text_length.getParent()).setVisibility(View.VISIBLE);
            text_length.setText(Locations.formatDistance(length));
        } else {
            if (!mGrid)
                ((View) text_length.getParent()).setVisibility(View.INVISIBLE);
            text_length.setText("");
        }

        // List-mode background: augmented-reality rows get a fixed colour, odd positions the
        // source's alternate colour and even positions white, so positions 0, 1, 2 give white,
        // alternate, white. Grid cells keep their own background.
        if (!mGrid) {
            if (augmentedReality)
                setBackgroundColor(0xfff4f4f4);
            else if (position % 2 != 0)
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            else
                setBackgroundColor(0xffffffff);
        }
    }
}
