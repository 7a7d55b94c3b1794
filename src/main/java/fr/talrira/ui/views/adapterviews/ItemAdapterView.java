/*
 * Base row view for listing screens: a ViewGroup that inflates one grid or list layout as its only
 * child and fills that layout's views from an Item.Overview. link is the entry point and hands the
 * item to doLink, which calls the overridable hooks getName, getSubtitle, getSubtitleAlpha,
 * getLocation, getLabelRatings and loadImage/loadDefaultImage, so a subclass can change one piece
 * without rewriting the binding. Because rows are reused, each bind sets visibility and content of
 * its views both ways instead of relying on layout defaults. inflate() must run before the view is
 * measured, laid out or linked, since all of these use the inflated child.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class ItemAdapterView<T extends Item.Overview> extends ViewGroup {

    /**
     * Fixed at construction; mGrid selects the grid layouts, the small rating drawables and plural
     * rating counts, and turns off the alternating list background.
     */
    protected final boolean mGrid, mFixedRowHeight;
    /**
     * One decimal place; for example 7.46 is shown as 7.5.
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");

    public ItemAdapterView(Context context) {
        this(context, false, true);
    }

    public ItemAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context);
        mGrid = grid;
        mFixedRowHeight = fixedRowHeight;
    }

    /**
     * Adds the layout as this view's child and returns this, so creation and inflation can be
     * chained.
     */
    public ItemAdapterView<T> inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_item : R.layout.listing_list_item, this);
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The inflated layout is the only child and is stretched to the full bounds given to this
        // view.
        View contents = getChildAt(0);
        contents.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement is delegated to the single child with the specs unchanged, and this view
        // takes exactly the child's measured size.
        View contents = getChildAt(0);
        contents.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(contents.getMeasuredWidth(), contents.getMeasuredHeight());
    }

    /**
     * Binds the specified content to the view.
     *
     * @param item the model
     * @param position the position within the adapter
     * @param active the active state
     * @param nestedScrollingChild the nested scrolling
     */
    public final void link(Item.Overview item, int position, boolean active, boolean nestedScrollingChild) {
        // The cast to T is unchecked; an item of the wrong type only fails with a
        // ClassCastException once a subclass's typed doLink receives it.
        doLink((T)item, position, active, nestedScrollingChild);
    }

    protected String getName(T item) {
        return item.getName();
    }

    /**
     * Start and end times are formatted as one period; a null result hides the subtitle in doLink,
     * otherwise its first letter is capitalised.
     */
    protected String getSubtitle(T item) {
        long startTime = item.getStartTime();
        long endTime = item.getEndTime();
        String period = Dates.format(getResources(), startTime, endTime);
        return period == null ? null : Text.capitalizeFirstLetter(period);
    }

    protected String getLocation(T content, Resources resources, TextView locationView) {
        String locationName = content.getLocationName();
        // The listener is asked with the current time and a one-hour span; when no location comes
        // back the row shows no location line at all, not even the place name.
        Location here = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);
        if (here == null) return null;
        double la1 = here.getLatitude();
        double lo1 = here.getLongitude();
        float la2 = content.getLatitude();
        float lo2 = content.getLongitude();
        // Items without coordinates fall back to the place name alone, which may itself be null
        // and then hide the line.
        if (Float.isNaN(la2) || Float.isNaN(lo2)) {
            return locationName == null ? null : locationName;
        }

        float distance[] = new float[1];
        Location.distanceBetween(la1, lo1, la2, lo2, distance);
        String distanceFormatted = resources.getString(R.string.distance_away, Locations.formatDistance(distance[0]));
        // The place name is ellipsized to 92 density-independent pixels with the location view's
        // paint, so at density 2 it is cut to 184 px before being appended in parentheses after
        // the distance text.
        String location = locationName == null ? distanceFormatted : distanceFormatted + " (" + TextUtils.ellipsize(locationName, locationView.getPaint(), 92 * resources.getDisplayMetrics().density, TextUtils.TruncateAt.END) + ")";
        return location;
    }

    protected Item.LabelRating[] getLabelRatings(T item) {
        return item.getLabelRatings();
    }

    protected void doLink(T item, int position, boolean active, boolean nestedScrollingChild) {
        String source = item.getSource();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getName(item));

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        String subtext = getSubtitle(item);
        // A null subtitle hides the view; an empty string keeps it visible but blank.
        if (subtext == null) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(subtext);
            subtitle.setAlpha(getSubtitleAlpha());
        }
        Resources resources = getResources();

        View deals = findViewById(R.id.deals);
        // The deals badge exists only in some layouts.
        if(deals != null) {
            deals.setVisibility(item.hasDeals() ? View.VISIBLE : View.GONE);
        }

        ImageView rating = (ImageView) findViewById(R.id.rating);
        TextView ratingCount = (TextView) findViewById(R.id.rating_count);
        View fairguestRatingScore = findViewById(R.id.fairguest_rating_score);
        View fairguestRatingLabel = findViewById(R.id.fairguest_rating_label);
        View fairGuestPlaceholder = findViewById(R.id.fairguest_placeholder);
        View ratingsSeparator = findViewById(R.id.ratings_separator);

        // Sheet items show a Fairguest score instead of stars or stickers; every other item hides
        // the Fairguest views and uses a sticker or star rating.
        if (item instanceof Sheet) {
            if (rating != null) {
                rating.setVisibility(View.GONE);
            }

            if (ratingCount != null) {
                ratingCount.setVisibility(View.GONE);
            }

            final Sheet sheet = (Sheet) item;
            if (sheet.isFairguestRatingValid()) {
                if (fairguestRatingScore != null) {
                    fairguestRatingScore.setVisibility(View.VISIBLE);
                    final TextView score = (TextView) fairguestRatingScore.findViewById(R.id.fairguest_rating);
                    if (score != null) {
                        final float ratingValue = sheet.getFairguestRating();
                        // Above 9.95 the one-decimal format would print 10.0, so a plain 10 is
                        // shown instead.
                        if (ratingValue > 9.95f) {
                            score.setText("10");
                        } else {
                            score.setText(FAIRGUEST_RATING_FORMAT.format(ratingValue));
                        }
                        // Colour bands: below 3.95 fairguest_1, up to 6.95 fairguest_2, below 7.95
                        // fairguest_3, below 8.95 fairguest_4, otherwise fairguest_5; for example
                        // 7.5 gets fairguest_3.
                        if (ratingValue < 3.95) {
                            score.setTextColor(resources.getColor(R.color.fairguest_1));
                        } else if (ratingValue <= 6.95) {
                            score.setTextColor(resources.getColor(R.color.fairguest_2));
                        } else if (ratingValue < 7.95) {
                            score.setTextColor(resources.getColor(R.color.fairguest_3));
                        } else if (ratingValue < 8.95) {
                            score.setTextColor(resources.getColor(R.color.fairguest_4));
                        } else {
                            score.setTextColor(resources.getColor(R.color.fairguest_5));
                        }
                    }
                }

                if (fairguestRatingLabel != null) {
                    fairguestRatingLabel.setVisibility(View.VISIBLE);
                }

                if(fairGuestPlaceholder != null) {
                    fairGuestPlaceholder.setVisibility(View.VISIBLE);
                }
            } else {
                if (fairguestRatingScore != null) {
                    fairguestRatingScore.setVisibility(View.GONE);
                }

                if (fairguestRatingLabel != null) {
                    fairguestRatingLabel.setVisibility(View.GONE);
                }

                if(fairGuestPlaceholder != null) {
                    fairGuestPlaceholder.setVisibility(View.GONE);
                }

                if(ratingsSeparator != null) {
                    ratingsSeparator.setVisibility(View.GONE);
                }
            }
        } else {
            if (fairguestRatingScore != null) {
                fairguestRatingScore.setVisibility(View.GONE);
            }

            if (fairguestRatingLabel != null) {
                fairguestRatingLabel.setVisibility(View.GONE);
            }

            if(fairGuestPlaceholder != null) {
                fairGuestPlaceholder.setVisibility(View.GONE);
            }

            if (rating != null) {
                int stickersRes = item.getStickerImageResourceId();
                // A sticker image takes precedence over the star rating and hides the rating
                // count.
                if (stickersRes != 0) {
                    ratingCount.setVisibility(View.GONE);
                    rating.setVisibility(View.VISIBLE);
                    rating.setImageResource(stickersRes);
                } else {
                    int i = item.getRating();
                    // A rating of 0 means none: stars, separator and count are all hidden.
                    if (i == 0) {
                        rating.setVisibility(View.GONE);
                        if(ratingsSeparator != null) {
                            ratingsSeparator.setVisibility(View.GONE);
                        }
                        ratingCount.setVisibility(View.GONE);
                    } else {
                        boolean grid = mGrid;
                        rating.setVisibility(View.VISIBLE);
                        if(ratingsSeparator != null) {
                            ratingsSeparator.setVisibility(View.VISIBLE);
                        }
                        // Ratings 1 to 5 pick small drawables in grid mode and medium ones in
                        // lists; any other value leaves the previous image in place.
                        switch (i) {
                            case 1:
                                rating.setImageResource(grid ? R.drawable.rating_1_small : R.drawable.rating_1_medium);
                                break;
                            case 2:
                                rating.setImageResource(grid ? R.drawable.rating_2_small : R.drawable.rating_2_medium);
                                break;
                            case 3:
                                rating.setImageResource(grid ? R.drawable.rating_3_small : R.drawable.rating_3_medium);
                                break;
                            case 4:
                                rating.setImageResource(grid ? R.drawable.rating_4_small : R.drawable.rating_4_medium);
                                break;
                            case 5:
                                rating.setImageResource(grid ? R.drawable.rating_5_small : R.drawable.rating_5_medium);
                                break;
                        }

                        int count = item.getRatingCount();
                        if (count == 0) {
                            ratingCount.setVisibility(View.GONE);
                        } else {
                            ratingCount.setVisibility(View.VISIBLE);
                            // Grid rows use the plural resource for the count, list rows a compact
                            // form such as (12).
                            ratingCount.setText(mGrid ? resources.getQuantityString(R.plurals.number_of_ratings, count, count) : "(" + count + ")");
                        }
                    }
                }
            }
        }

        TextView locationView = (TextView) findViewById(R.id.location);
        String location = getLocation(item, resources, locationView);
        if (location == null) {
            locationView.setVisibility(GONE);
        } else {
            locationView.setText(location);
            locationView.setVisibility(View.VISIBLE);
        }

        TextView labelRatingsView = (TextView) findViewById(R.id.label_ratings);
        if (labelRatingsView != null) {
            // Cleared first so a recycled row never keeps the previous item's labels.
            labelRatingsView.setText(null);
            Item.LabelRating[] labels = getLabelRatings(item);
            if (labels.length == 0) labelRatingsView.setVisibility(GONE);
            else {
                labelRatingsView.setVisibility(View.VISIBLE);
                StringBuilder text = new StringBuilder();
                // Each label contributes its image character repeated once per rating point;
                // labels rated 3 and 2 with characters x and y give xxxyy.
                for (Item.LabelRating label : labels) {
                    char c = label.getImageChar();
                    int ratings = label.getRating();
                    for (int i = 0; i < ratings; ++i) {
                        text.append(c);
                    }
                }
                labelRatingsView.setText(text.toString());
            }
        }

        RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
        loadImage(image, item);

        // Only list rows are tinted: the active row gets a fixed highlight, odd positions the
        // source's alternate colour and even positions white, so position 3 is alternate and 4 is
        // white.
        if (!mGrid) {
            if (active) setBackgroundColor(0xFFF4F4F4);
            else if (position % 2 != 0) setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            else setBackgroundColor(0xFFFFFFFF);
        }
    }

    /**
     * Fallback when the item has no usable image URL; subclasses may replace it with a local
     * drawable.
     */
    protected void loadDefaultImage(RequestFixedWidthImageView imageView) {
        imageView.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
    }

    protected void loadImage(RequestFixedWidthImageView imageView, T item) {
        String url = item.getImageUrl();
        // The old drawable is cleared before the asynchronous load so a reused row does not
        // briefly show the previous item's picture.
        imageView.setImageDrawable(null);
        // Null, empty, and URLs ending in a slash are all treated as having no image.
        if (url == null || url.length() == 0 || url.endsWith("/")) {
            loadDefaultImage(imageView);
        } else {
            imageView.setBitmapAsync(url, true);
        }
    }

    /**
     * Full opacity by default; subclasses can fade the subtitle.
     */
    protected float getSubtitleAlpha() {
        return 1;
    }

}
