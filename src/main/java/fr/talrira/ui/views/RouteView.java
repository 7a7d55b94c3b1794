/*
 * Shows a detailed route as one scrollable screen: a preview map with the route's track lines and
 * point markers, transport modes, length, a photo pager, a bookmark, review statistics, recent
 * comments, a description and a list of points of interest. The constructor inflates the layout
 * once. The public updateLayout rebinds that same child view to new route data, so each section
 * first clears or hides what an earlier binding added. A private Adapter flattens the points of
 * interest of all tracks, adding start and finish entries when the tracks have coordinates, and
 * one instance feeds both the map markers and the point list. Taps open dialog fragments through
 * the hosting fragment's child fragment manager, or start picture activities with the route's full
 * id and name as extras.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.activities.SubmitPictureActivity;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.FlowLayout;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RatingBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements UpdatableView so a host can push new Route.Detailed data into the existing view. All
 * content lives in a single child at index 0, and the public updateLayout depends on that.
 */
public class RouteView
        extends ScrollView
        implements UpdatableView<Route.Detailed>
{
    private int mRequestId = 0;

    /**
     * Formats the review score with exactly one decimal digit, so 8.47 becomes "8.5". It is
     * static, so every RouteView shares the one formatter.
     */
    private static final NumberFormat FAIRGUEST_RATING_FORMAT = new DecimalFormat("0.0");

    /**
     * The layout is inflated with attachToRoot false, filled through the private updateLayout with
     * the view passed in explicitly, and only then added as the only child. The order matters
     * because the public updateLayout reads getChildAt(0), which is absent until addView runs.
     */
    public RouteView(final Context context,
                     final Route.Detailed route,
                     final ItemFragment<?> fragment)
    {
        super(context);
        // Fill-viewport stretches the child to the visible height when the content is shorter than
        // the screen.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        // Android saves and restores a view's state, such as the scroll position, only when the
        // view has an id and saving is enabled, so the fixed id R.id.route is needed here.
        setSaveEnabled(true);
        setId(R.id.route);
        final View view = LayoutInflater.from(context).inflate(R.layout.route, RouteView.this, false);
        view.scrollTo(0, 0);
        updateLayout(context, route, fragment, view);
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateLayout(final Context context,
                             final Route.Detailed route,
                             final ItemFragment<?> fragment)
    {
        // Rebinds the child added by the constructor, so this must not run before construction has
        // finished.
        updateLayout(context, route, fragment, getChildAt(0));
    }

    private void updateLayout(final Context context,
                              final Route.Detailed route,
                              final ItemFragment<?> fragment,
                              final View view)
    {
        final String routeId = route.getFullId();
        final String source = route.getSource();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final Resources res = getResources();
        // Both colors are looked up by the route's source. The main color tints the banner, the
        // expression chips, the comment buttons and the point list title. The foreground color is
        // used for the map button text and the section headings.
        final int sourceColor = App.Colors.MAIN.getColor(source);
        final int sourceForegroundColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
        view.findViewById(R.id.top_banner).setBackgroundColor(sourceColor);

        // A fresh adapter is built on every binding, so the marker numbers on the map and the
        // order of rows in the point list always come from the same array.
        final RouteView.Adapter adapter = new RouteView.Adapter(route, fragment);

        final ViewGroup mapParent = (ViewGroup) view.findViewById(R.id.route_map_container);

        final ViewGroup mapParentButton = (ViewGroup) mapParent.findViewById(R.id.route_map_button);
        // Opens the full route map as a dialog in the hosting fragment's child fragment manager,
        // handing the route over through a Bundle filled by RouteMapFragment.saveToBundle.
        mapParentButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Bundle args = new Bundle();
                RouteMapFragment.saveToBundle(args, route);
                final FragmentManager fm = fragment.getChildFragmentManager();
                final RouteMapFragment f = new RouteMapFragment();
                f.setArguments(args);
                f.show(fm, "ROUTE_MAP_DIALOG");
            }
        });
        ((TextView) mapParentButton.getChildAt(0)).setTextColor(sourceForegroundColor);

        // The map widget must be the first child of the container, while the button is a separate
        // child that is found by id.
        final MapViewV2 mapView = (MapViewV2) mapParent.getChildAt(0);
        mapView.setSaveEnabled(true);
        final float routeLineWidth = res.getDimension(R.dimen.route_line_width);

        // Removes the polylines of a previous binding, so that rebinding does not draw the new
        // tracks on top of the old ones.
        mapView.clearShapes();
        final Route.Track[] tracks = route.getTracks();
        // Each track becomes one polyline in the track's own color, with a width taken from
        // dimens, and its coordinates are added as LatLng vertices in the order they are stored.
        for (final Route.Track track : tracks)
        {
            final PolylineOptions line = new PolylineOptions();
            line.color(track.getColor());
            line.width(routeLineWidth);
            for (final Locations.Coordinates coordinates : track.getCoordinates())
            {
                line.add(new LatLng(coordinates.latitude, coordinates.longitude));
            }
            mapView.addShape(line, true);
        }

        // The adapter supplies the markers: one per point of interest, plus start and finish pins
        // when coordinates exist.
        mapView.setAdapter(adapter);
        mapView.setCompass(false);
        mapView.setMyLocationEnabled(false);
        // The camera is fitted to the shapes and the preview is then disabled, so the full
        // interactive map is reached only through the button above.
        mapView.fit(false);
        mapView.setEnabled(false);

        ((TextView) view.findViewById(R.id.title)).setText(route.getName());

        // Exactly three fixed slots exist. With two transportations the third image and text are
        // set GONE, and any transportation beyond the third is never shown.
        int[] imgIds = new int[] {R.id.transportation_img1, R.id.transportation_img2, R.id.transportation_img3};
        int[] txtIds = new int[] {R.id.transportation_text1, R.id.transportation_text2, R.id.transportation_text3};
        Route.Transportation[] transportations = route.getTransportations();
        for (int i = 0; i < 3; i++)
        {
            RequestFixedWidthImageView transportationImg = (RequestFixedWidthImageView) view.findViewById(imgIds[i]);
            View transportationText = view.findViewById(txtIds[i]);
            if (transportations.length <= i)
            {
                transportationImg.setVisibility(View.GONE);
                transportationText.setVisibility(View.GONE);
                continue;
            }
            Route.Transportation transportation = transportations[i];
            // The image loads asynchronously from the transportation's URL, so it may appear after
            // the rest of the layout.
            transportationImg.setBitmapAsync(transportation.getImageUrl(), false);
            transportationImg.setVisibility(View.VISIBLE);

            ((TextView) transportationText.findViewById(R.id.duration)).setText(Times.formatDuration(transportation.getDuration()));

            TextView difficulty = ((TextView) transportationText.findViewById(R.id.difficulty));
            // When the difficulty is null the switch is skipped and the difficulty text view is
            // left untouched.
            if (transportation.getDifficulty() != null) switch (transportation.getDifficulty())
            {
                case VERY_EASY: difficulty.setText(R.string.very_easy); break;
                case EASY: difficulty.setText(R.string.easy); break;
                case MEDIUM: difficulty.setText(R.string.medium); break;
                case HARD: difficulty.setText(R.string.hard); break;
                case VERY_HARD: difficulty.setText(R.string.very_hard); break;
                default: difficulty.setText(""); break;
            }
            transportationText.setVisibility(View.VISIBLE);
        }

        final TextView textLength = (TextView) view.findViewById(R.id.length);
        // The length icon is the text view's parent. INVISIBLE is used rather than GONE, so a
        // route of length 0 keeps the row's space but shows nothing.
        final View iconLength = (View) textLength.getParent();
        final float routeLength = route.getLength();
        if (routeLength > 0)
        {
            iconLength.setVisibility(View.VISIBLE);
            textLength.setText(Locations.formatDistance(routeLength));
        }
        else
        {
            iconLength.setVisibility(View.INVISIBLE);
            textLength.setText("");
        }

        final ViewPager photoPager = (ViewPager) view.findViewById(R.id.photo_pager);
        final Sheet.Picture[] pictures = route.getPictures();
        final String[] pictureUrls = new String[pictures.length];
        final String[] pictureNames = new String[pictures.length];
        final String[] pictureCopyrights = new String[pictures.length];
        for (int i = 0; i < pictures.length; i++)
        {
            Sheet.Picture picture = pictures[i];
            pictureUrls[i] = picture.getUrl();
            pictureNames[i] = picture.getAuthor();
            pictureCopyrights[i] = picture.getCopyright();
        }
        photoPager.setAdapter(new SheetView.PictureAdapter(pictureUrls));
        // The photo section is shown only when at least one picture exists. Otherwise its parent
        // is GONE, although a submission listener is still attached.
        if (pictureUrls.length > 0)
        {
            final View photoParentView = (View) photoPager.getParent();
            photoParentView.setVisibility(View.VISIBLE);
            photoPager.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final ViewPager pager = (ViewPager) v;
                    final int index = pager.getCurrentItem();
                    // A current page equal to the picture count means the page after the last
                    // picture, which starts picture submission rather than the viewer. With 3
                    // pictures, for example, index 3 opens SubmitPictureActivity.
                    if (index == pictureUrls.length)
                    {
                        // Submission needs a network connection. Without one, only a short toast
                        // is shown.
                        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected())
                        {
                            final Intent intent = new Intent(context, SubmitPictureActivity.class);
                            intent.putExtra("FULLID", route.getFullId());
                            intent.putExtra("REFERENCE", route.getName());
                            context.startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(RouteView.this.getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Records a photo-view analytics event before the full-screen viewer
                        // opens, passing all three arrays along with the route id and name.
                        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.VIEW_PHOTOS);
                        final Intent intent = new Intent(context, PicturesActivity.class);
                        intent.putExtra("URLS", pictureUrls);
                        intent.putExtra("NAMES", pictureNames);
                        intent.putExtra("COPYRIGHTS", pictureCopyrights);
                        intent.putExtra("FULLID", route.getFullId());
                        intent.putExtra("REFERENCE", route.getName());
                        context.startActivity(intent);
                    }
                }
            });
        }
        else
        {
            final View photoParentView = (View) photoPager.getParent();
            photoParentView.setVisibility(View.GONE);
            photoPager.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected())
                    {
                        final Intent intent = new Intent(context, SubmitPictureActivity.class);
                        intent.putExtra("FULLID", route.getFullId());
                        intent.putExtra("REFERENCE", route.getName());
                        context.startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(RouteView.this.getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The indicator is attached in both branches, so it always follows the pager that was just
        // given a new adapter.
        final ViewPagerIndicator photoIndicator = (ViewPagerIndicator) view.findViewById(R.id.photo_pager_indicator);
        photoIndicator.attach(photoPager);

        ((BookmarkImageView) view.findViewById(R.id.bookmark)).setItem(route.simplify());

        final ImageView ratingImage = (ImageView) view.findViewById(R.id.rating);
        final TextView ratingCount = (TextView) view.findViewById(R.id.rating_count);
        // The plain rating row is hidden whenever the layout has it, so only the review block
        // below shows scores.
        final View ratingParent = ratingImage == null ? null : (View) ratingImage.getParent();
        if (ratingParent != null)
        {
            ratingParent.setVisibility(View.GONE);
        }

        // Every sub-view of the review block is null-checked, so a layout that leaves any of them
        // out still binds without failing.
        final View fairguestRating = view.findViewById(R.id.fairguest);
        if (fairguestRating != null)
        {
            if (route.isFairguestRatingValid())
            {
                fairguestRating.setVisibility(View.VISIBLE);

                TextView fairguestRatingText = (TextView) fairguestRating.findViewById(R.id.fairguest_rating);
                if(fairguestRatingText != null)
                {
                    float fairguestRatingValue = route.getFairguestRating();
                    // Values above 9.95 would round to "10.0" with the one-decimal format, so the
                    // text is set directly to "10" instead. For example, 9.97 shows "10".
                    if(fairguestRatingValue > 9.95f)
                    {
                        // Special case where Integer is displayed
                        fairguestRatingText.setText("10");
                    }
                    else
                    {
                        fairguestRatingText.setText(FAIRGUEST_RATING_FORMAT.format(fairguestRatingValue));
                    }
                    // Chooses one of five colors by band: below 4, below 7, below 8, below 9, and
                    // 9 or more. For example, 7.5 gets fairguest_3 and 9.0 gets fairguest_5.
                    if(fairguestRatingValue < 4f)
                    {
                        fairguestRatingText.setTextColor(res.getColor(R.color.fairguest_1));
                    }
                    else if(fairguestRatingValue < 7f)
                    {
                        fairguestRatingText.setTextColor(res.getColor(R.color.fairguest_2));
                    }
                    else if(fairguestRatingValue < 8f)
                    {
                        fairguestRatingText.setTextColor(res.getColor(R.color.fairguest_3));
                    }
                    else if(fairguestRatingValue < 9f)
                    {
                        fairguestRatingText.setTextColor(res.getColor(R.color.fairguest_4));
                    }
                    else
                    {
                        fairguestRatingText.setTextColor(res.getColor(R.color.fairguest_5));
                    }
                }

                TextView fairguestRatingCounter = (TextView) fairguestRating.findViewById(R.id.fairguest_rating_count);
                if(fairguestRatingCounter != null)
                {
                    int ratingCounter = route.getFairguestRatingReviewCount();
                    // The plural resource picks its form from the review count and also receives
                    // that count as the format argument.
                    fairguestRatingCounter.setText(res.getQuantityString(R.plurals.number_of_ratings, ratingCounter, ratingCounter));
                }

                TextView fairguestAppreciation = (TextView) fairguestRating.findViewById(R.id.fairguest_appreciation_proportion);
                if(fairguestAppreciation != null)
                {
                    int[] ratingCounters = route.getFairguestRatings();
                    // Counter index 0 holds the top score and index 4 the lowest, so this is the
                    // share of scores 5, 4 and 3 among all scores. With counts 5, 3, 2, 1, 1, it
                    // gives 10*100/12 = 83.33, which rounds to "83% " followed by the label.
                    fairguestAppreciation.setText(Math.round((ratingCounters[0] + ratingCounters[1] + ratingCounters[2]) * 100f /
                            (ratingCounters[0] + ratingCounters[1] + ratingCounters[2] + ratingCounters[3] + ratingCounters[4])) +
                            "% "+ res.getString(R.string.fairguest_appreciation_proportion));
                }

                // Number and ratings on bars
                int[] ratingCounters = route.getFairguestRatings();
                // Each count_rating_N text shows the count for score N, so count_rating_5 reads
                // index 0 and count_rating_1 reads index 4.
                final TextView ratingCounter5 = (TextView) fairguestRating.findViewById(R.id.count_rating_5);
                if(ratingCounter5 != null)
                {
                    ratingCounter5.setText(String.valueOf(ratingCounters[0]));
                }

                final TextView ratingCounter4 = (TextView) fairguestRating.findViewById(R.id.count_rating_4);
                if(ratingCounter4 != null)
                {
                    ratingCounter4.setText(String.valueOf(ratingCounters[1]));
                }

                final TextView ratingCounter3 = (TextView) fairguestRating.findViewById(R.id.count_rating_3);
                if(ratingCounter3 != null)
                {
                    ratingCounter3.setText(String.valueOf(ratingCounters[2]));
                }

                final TextView ratingCounter2 = (TextView) fairguestRating.findViewById(R.id.count_rating_2);
                if(ratingCounter2 != null)
                {
                    ratingCounter2.setText(String.valueOf(ratingCounters[3]));
                }

                final TextView ratingCounter1 = (TextView) fairguestRating.findViewById(R.id.count_rating_1);
                if(ratingCounter1 != null)
                {
                    ratingCounter1.setText(String.valueOf(ratingCounters[4]));
                }

                // The bar fractions are divided by this total. When every count is 0 the total is
                // forced to 1, so all bars get 0 instead of a division by zero.
                int totalRating = 0;
                for(int i=0; i<5; ++i)
                {
                    totalRating+=ratingCounters[i];
                }
                totalRating = totalRating == 0 ? 1 : totalRating;

                final RatingBar ratingBar5 = (RatingBar) fairguestRating.findViewById(R.id.bar_rating_5);
                if(ratingBar5 != null && ratingCounter5 != null)
                {
                    // Each bar takes its color from the matching counter's text color, and its
                    // fraction is count over total. With counts 2, 1, 1, 0, 0 the top bar gets 2/4
                    // = 0.5.
                    ratingBar5.setValue(ratingCounter5.getCurrentTextColor(), ratingCounters[0] * 1f / totalRating);
                }
                final RatingBar ratingBar4 = (RatingBar) fairguestRating.findViewById(R.id.bar_rating_4);
                if(ratingBar4 != null && ratingCounter4 != null)
                {
                    ratingBar4.setValue(ratingCounter4.getCurrentTextColor(), ratingCounters[1] * 1f / totalRating);
                }
                final RatingBar ratingBar3 = (RatingBar) fairguestRating.findViewById(R.id.bar_rating_3);
                if(ratingBar3 != null && ratingCounter3 != null)
                {
                    ratingBar3.setValue(ratingCounter3.getCurrentTextColor(), ratingCounters[2] * 1f / totalRating);
                }
                final RatingBar ratingBar2 = (RatingBar) fairguestRating.findViewById(R.id.bar_rating_2);
                if(ratingBar2 != null && ratingCounter2 != null)
                {
                    ratingBar2.setValue(ratingCounter2.getCurrentTextColor(), ratingCounters[3] * 1f / totalRating);
                }
                final RatingBar ratingBar1 = (RatingBar) fairguestRating.findViewById(R.id.bar_rating_1);
                if(ratingBar1 != null && ratingCounter1 != null)
                {
                    ratingBar1.setValue(ratingCounter1.getCurrentTextColor(), ratingCounters[4] * 1f / totalRating);
                }
                // Expressions layout
                FlowLayout expressionsLayout = (FlowLayout) fairguestRating.findViewById(R.id.expressions);
                if(expressionsLayout != null)
                { // Reset expressions layout before filling it again
                    expressionsLayout.removeAllViews();
                    TextView expressionsLabel = (TextView) fairguestRating.findViewById(R.id.expressions_label);
                    // A LinkedHashMap keeps insertion order, so the chips appear in the order the
                    // route supplies the expressions.
                    LinkedHashMap<String, Integer> fairguestRatingExpressions = route.getFairguestExpressions();
                    if(fairguestRatingExpressions != null && fairguestRatingExpressions.size() != 0)
                    {
                        final int marginPixel = res.getDimensionPixelSize(R.dimen.margin_6);
                        for(Map.Entry<String, Integer> expressionData : fairguestRatingExpressions.entrySet())
                        {
                            TextView expressionView = (TextView) inflater.inflate(R.layout.fairguest_expression, expressionsLayout, false);
                            // Each chip reads "expression (count)", for example "Calm (12)", and
                            // its background is tinted with the source color.
                            expressionView.setText(expressionData.getKey() + " ("+expressionData.getValue()+")");
                            expressionView.getBackground().setColorFilter(new PorterDuffColorFilter(sourceColor, PorterDuff.Mode.SRC_ATOP));

                            // Every chip gets a fresh MarginLayoutParams with the same margin_6
                            // spacing on all four sides, so the flow layout spaces chips evenly.
                            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.rightMargin = marginPixel;
                            params.leftMargin = marginPixel;
                            params.bottomMargin = marginPixel;
                            params.topMargin = marginPixel;
                            expressionsLayout.addView(expressionView, params);
                        }
                        expressionsLayout.setVisibility(View.VISIBLE);
                        if(expressionsLabel != null)
                        {
                            expressionsLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        expressionsLayout.setVisibility(View.GONE);
                        if(expressionsLabel != null)
                        {
                            expressionsLabel.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                fairguestRating.setVisibility(View.GONE);
            }
        }

        // The global comments option hides both the rating entry row and the comment list,
        // whatever the route contains.
        final boolean disableComments = App.Options.COMMENTS_DISABLED.get();
        View newCommentRatingLayout = view.findViewById(R.id.new_comment_rating);
        View newCommentRatingTextView = view.findViewById(R.id.new_comment_rating_text);
        if (disableComments)
        {
            newCommentRatingLayout.setVisibility(View.GONE);
            newCommentRatingTextView.setVisibility(View.GONE);
        }
        else
        {
            newCommentRatingLayout.setVisibility(View.VISIBLE);

            {
                final View img1 = newCommentRatingLayout.findViewById(R.id.new_comment_rating_1);
                final View img2 = newCommentRatingLayout.findViewById(R.id.new_comment_rating_2);
                final View img3 = newCommentRatingLayout.findViewById(R.id.new_comment_rating_3);
                final View img4 = newCommentRatingLayout.findViewById(R.id.new_comment_rating_4);
                final View img5 = newCommentRatingLayout.findViewById(R.id.new_comment_rating_5);
                final OnClickListener handler = new OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // Maps the tapped image to a score from 1 to 4; any other view, which in
                        // practice means img5, gives 5. The score goes with the route's id and
                        // name to NewCommentFragment.
                        final int score = view == img1 ? 1 : view == img2 ? 2 : view == img3 ? 3 : view == img4 ? 4 : 5;
                        final Bundle args = new Bundle();
                        args.putString("FULLID", route.getFullId());
                        args.putString("REFERENCE", route.getName());
                        args.putInt("SCORE", score);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final NewCommentFragment f = new NewCommentFragment();
                        f.setArguments(args);
                        f.show(fm, "NEW_COMMENT_DIALOG");
                    }
                };
                img1.setOnClickListener(handler);
                img2.setOnClickListener(handler);
                img3.setOnClickListener(handler);
                img4.setOnClickListener(handler);
                img5.setOnClickListener(handler);
            }
        }

        final ViewGroup routeComments = (ViewGroup) view.findViewById(R.id.route_comments);
        // Keeps only the first and last children, which are the fixed header and footer, by
        // repeatedly removing the child just before the last one. This drops the comment views
        // from a previous binding. For example, header, c1, c2, footer loses c2 and then c1.
        while (routeComments.getChildCount() > 2)
        {
            routeComments.removeViewAt(routeComments.getChildCount() - 2);
        }
        final Item.Comment[] comments = route.getComments();
        if ((comments.length == 0) || disableComments)
        {
            routeComments.setVisibility(View.GONE);
        }
        else
        {
            routeComments.setVisibility(View.VISIBLE);
            ((TextView) routeComments.findViewById(R.id.route_comments_title)).setTextColor(sourceForegroundColor);
            final View routeCommentsAdd = routeComments.findViewById(R.id.route_comments_add);
            if (routeCommentsAdd != null)
            {
                routeCommentsAdd.getBackground().setColorFilter(new PorterDuffColorFilter(sourceColor, PorterDuff.Mode.SRC_ATOP));
            }
            final TextView routeCommentsAll = (TextView) routeComments.findViewById(R.id.route_comments_all);
            if (routeCommentsAll != null)
            {
                routeCommentsAll.getBackground().setColorFilter(new PorterDuffColorFilter(sourceColor, PorterDuff.Mode.SRC_ATOP));
            }
            // The count is raised before the check, so the loop adds at most two comments and
            // stops when it reaches a third. The count equals 3 only when the route has at least
            // three comments.
            int count = 0;
            for (final Item.Comment comment : comments)
            {
                count++;
                if (count == 3)
                {
                    break;
                }
                final View commentView = CommentView.createCommentView(route.getName(), comment, inflater, routeComments, res, sourceColor, sourceForegroundColor);
                // Each comment view is inserted just before the last child, so comments stay
                // between the header and the footer kept above.
                routeComments.addView(commentView, routeComments.getChildCount() - 1);
            }
            if (routeCommentsAdd != null)
            {
                routeCommentsAdd.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        final Bundle args = new Bundle();
                        args.putString("FULLID", route.getFullId());
                        args.putString("REFERENCE", route.getName());
                        // The add button opens the new-comment dialog with a preset score of 5.
                        args.putInt("SCORE", 5);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final NewCommentFragment f = new NewCommentFragment();
                        f.setArguments(args);
                        f.show(fm, "NEW_COMMENT_DIALOG");
                    }
                });
            }
            if (routeCommentsAll != null)
            {
                // "See all" is shown only when more comments exist than the two displayed. Its
                // label uses the route's rating count, not the length of the comments array, for
                // example "See all comments (14)".
                routeCommentsAll.setVisibility(count == 3 ? View.VISIBLE : View.GONE);
                routeCommentsAll.setText(context.getString(R.string.see_all_comments) + " (" + route.getRatingCount() + ")");

                routeCommentsAll.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.READ_COMMENTS);
                        final Bundle args = new Bundle();
                        // Passes the whole comments array, not only the two shown, with the
                        // route's name and source for styling.
                        AllCommentsFragment.saveToBundle(args, route.getName(), route.getSource(), comments);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final AllCommentsFragment f = new AllCommentsFragment();
                        f.setArguments(args);
                        f.show(fm, "ALL_COMMENTS_DIALOG");
                    }
                });
            }
        }

        final View routeDescription = view.findViewById(R.id.route_description);
        final String longDescription = route.getLongDescription();
        final String catchphrase = route.getCatchphrase();
        // The section is hidden only when both texts are null or empty. Otherwise the long text,
        // with its title, and the catchphrase are each shown or hidden on their own.
        if (((longDescription == null) || longDescription.isEmpty()) && ((catchphrase == null) || catchphrase.isEmpty()))
        {
            routeDescription.setVisibility(View.GONE);
        }
        else
        {
            routeDescription.setVisibility(View.VISIBLE);
            final TextView routeDescriptionTitle = (TextView) routeDescription.findViewById(R.id.route_description_title);
            final TextView routeDescriptionText = (TextView) routeDescription.findViewById(R.id.route_description_text);
            if ((longDescription == null) || longDescription.isEmpty())
            {
                routeDescriptionTitle.setVisibility(View.GONE);
                routeDescriptionText.setVisibility(View.GONE);
            }
            else
            {
                routeDescriptionTitle.setVisibility(View.VISIBLE);
                routeDescriptionText.setVisibility(View.VISIBLE);
                routeDescriptionTitle.setTextColor(sourceForegroundColor);
                routeDescriptionText.setText(longDescription);
            }

            final TextView routeDescriptionCatchphrase = (TextView) routeDescription.findViewById(R.id.route_catchphrase);
            if ((catchphrase == null) || catchphrase.isEmpty())
            {
                routeDescriptionCatchphrase.setVisibility(View.GONE);
            }
            else
            {
                routeDescriptionCatchphrase.setVisibility(View.VISIBLE);
                routeDescriptionCatchphrase.setText(catchphrase);
            }
        }

        final ViewGroup listPOIs = (ViewGroup) view.findViewById(R.id.route_list_pois);
        // Clears the point rows from a previous binding before the rows are added again.
        listPOIs.removeAllViews();

        final TextView listPOIsTitle = (TextView) view.findViewById(R.id.route_pois_title);
        listPOIsTitle.setTextColor(sourceColor);
        // Converts 84 dp to pixels for each row's height. At a density of 2.0 that is 168 px.
        final int listPOIsItemHeight = Math.round(84 * res.getDisplayMetrics().density);
        final int len = adapter.getCount();
        // When the route has coordinates the adapter adds start and finish entries, so more than
        // two items means at least one real point of interest. Without coordinates, three or more
        // points are needed.
        listPOIsTitle.setVisibility(len > 2 ? View.VISIBLE : View.GONE);
        listPOIs.setVisibility(len > 2 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < len; i++)
        {
            final Route.PointOfInterest poi = adapter.getItem(i);
            // Passing a null convertView makes the adapter inflate a new row each time, because
            // the rows are kept as children rather than recycled.
            final View poiView = adapter.getView(i, null, listPOIs);
            poiView.setAlpha(1f);
            poiView.setBackgroundResource(R.drawable.stateful);
            listPOIs.addView(poiView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, listPOIsItemHeight));
            // A view holds only one click listener, so this replaces the one getPagerView set. The
            // dialog then opens in the child fragment manager, and only for points that have
            // items; the synthetic start and finish entries have none, so tapping them does
            // nothing.
            poiView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (poi.getItems().length > 0)
                    {
                        final Bundle args = new Bundle();
                        PointOfInterestFragment.saveToBundle(args, route, poi.getId(), false);
                        final FragmentManager fm = fragment.getChildFragmentManager();
                        final PointOfInterestFragment f = new PointOfInterestFragment();
                        f.setArguments(args);
                        f.show(fm, "POI_DIALOG");
                    }
                }
            });
        }
    }

    /**
     * Serves one flat array of points of interest both as list rows and as map markers, so a list
     * position and a marker index refer to the same point.
     */
    private static class Adapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {
        /**
         * Observers can register through the ListAdapter methods, but no code in this class
         * changes mItems after construction.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final String mSource;
        private final boolean mNoCoordinates;
        private final ItemFragment<?> mFragment;
        private final Route.PointOfInterest[] mItems;
        private final Route.Detailed mRoute;

        // @formatter:off
        public int indexOf(final Route.PointOfInterest poi) { for (int i = 0, len = mItems.length; i < len; i++) if (mItems[i] == poi) return i; return -1; } // @formatter:on
        /**
         * The adapter is empty only when there are no points and no track has any coordinates,
         * because coordinates add the start and finish entries.
         */
        @Override public boolean isEmpty() { return getCount() == 0; }
        public void notifyDataSetChanged() { mDataSetObservable.notifyChanged(); }
        /**
         * Ids are not stable, and every position reports 0.
         */
        @Override public boolean hasStableIds() { return false; }
        @Override public long getItemId(final int position) { return 0L; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public boolean isEnabled(int position) { return true; }
        @Override public int getCount() { return mItems.length; }
        @Override public boolean areAllItemsEnabled() { return true; }
        @Override public Route.PointOfInterest getItem(final int position) { return mItems[position]; }
        @Override public int getItemViewType(final int position) { return 1; }
        @Override public void registerDataSetObserver(final DataSetObserver observer) { mDataSetObservable.registerObserver(observer); }
        @Override public void unregisterDataSetObserver(final DataSetObserver observer) { mDataSetObservable.unregisterObserver(observer); }
        /**
         * Looks the point up by position, then uses the point-based overload below, which returns
         * null for NaN positions.
         */
        @Override public Locations.Coordinates getCoordinates(final int position) { return getCoordinates(getItem(position)); }
        @Override public int getMarkerAreaBottomPadding() { return 0; }
        @Override public int getMarkerHeight() { return 0; }

        /**
         * Counts the points of interest and coordinates across all tracks, copies the points into
         * one array in track order, and then frames them with start and finish entries when any
         * coordinate exists. For example, tracks with 2 and 3 points and some coordinates give 7
         * items: start, p1 to p5, then finish.
         */
        public Adapter(final Route.Detailed route, final ItemFragment<?> fragment) {
            mFragment = fragment;
            mRoute = route;
            mSource = route.getSource();
            final Route.Track[] tracks = route.getTracks();
            int cs = 0, ps = 0;
            for (final Route.Track track : tracks) {
                ps += track.getPointsOfInterest().length;
                cs += track.getCoordinates().length;
            }
            final Route.PointOfInterest[] intermediates = new Route.PointOfInterest[ps];
            ps = 0;
            for (final Route.Track track : tracks) {
                final Route.PointOfInterest[] ins = track.getPointsOfInterest();
                System.arraycopy(ins, 0, intermediates, ps, ins.length);
                ps += ins.length;
            }
            mNoCoordinates = (cs == 0);
            // Two extra slots are reserved only when coordinates exist. The real points are copied
            // from index 1 so that index 0 stays free for the start entry.
            ps = intermediates.length + (mNoCoordinates ? 0 : 2);
            mItems = new Route.PointOfInterest[ps];
            if (mNoCoordinates) {
                System.arraycopy(intermediates, 0, mItems, 0, intermediates.length);
            } else {
                System.arraycopy(intermediates, 0, mItems, 1, intermediates.length);
            }
            if (!mNoCoordinates) {
                final String start = App.get().getString(R.string.route_start);
                final String end = App.get().getString(R.string.route_end);
                // The start is the first coordinate of the first track and the finish is the last
                // coordinate of the last track, whatever lies between them.
                final fr.talrira.core.Locations.Coordinates startCoordinates = tracks[0].getCoordinates()[0];
                final fr.talrira.core.Locations.Coordinates[] lastTrackCoordinates = tracks[tracks.length - 1].getCoordinates();
                final Locations.Coordinates endCoordinates = lastTrackCoordinates[lastTrackCoordinates.length - 1];

                // The synthetic start entry has the id "start", no items and a trigger distance of
                // 30, and it narrows the coordinate's latitude and longitude to float.
                mItems[0] = new Route.PointOfInterest() {
                    @Override public String getRouteFullId() { return route.getFullId(); }
                    @Override public String getName() { return start; }
                    @Override public float getLatitude() { return (float) startCoordinates.latitude; }
                    @Override public float getLongitude() { return (float) startCoordinates.longitude; }
                    @Override public String getId() { return "start"; }
                    @Override public Item[] getItems() { return new Item[0]; }
                    @Override public int getTriggerDistance() { return 30; }
                };

                // Goes in the last slot, at index intermediates.length + 1, with the id "finish"
                // and the same empty items as the start entry.
                mItems[intermediates.length + 1] = new Route.PointOfInterest() {
                    @Override public String getRouteFullId() { return route.getFullId(); }
                    @Override public String getName() { return end; }
                    @Override public float getLatitude() { return (float) endCoordinates.latitude; }
                    @Override public float getLongitude() { return (float) endCoordinates.longitude; }
                    @Override public String getId() { return "finish"; }
                    @Override public Item[] getItems() { return new Item[0]; }
                    @Override public int getTriggerDistance() { return 30; }
                };
            }
        }

        /**
         * Finds the point's position by identity. A point that is not in the array gets index -1,
         * so it is treated as an ordinary point.
         */
        @Override public MapViewV2.MapAdapter.AnchoredDrawable getMarkerItemDrawable(final Route.PointOfInterest poi, final boolean pushed) {
            final int index = indexOf(poi);
            final Bitmap markerBitmap;
            // START and FINISH pins are used only at the first and last index when coordinates
            // exist. Without coordinates, every point takes the default branch.
            if ((index == 0) && !mNoCoordinates) {
                markerBitmap = MapView.Pin.START.createBitmap(mSource, 0, null, pushed);
            } else if ((index == mItems.length - 1) && !mNoCoordinates) {
                markerBitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, pushed);
            } else {
                // The pin is marked as having a game when any item of the point is a Quiz.
                final Item[] items = poi.getItems();
                boolean hasGame = false;
                for (final Item item : items) {
                    if (item instanceof Quiz) {
                        hasGame = true;
                        break;
                    }
                }
                final String label;
                // Only a Route.Stage can carry a label, and a non-empty label replaces the number
                // on the pin.
                if (poi instanceof Route.Stage) {
                    label = ((Route.Stage) poi).getLabel();
                } else {
                    label = null;
                }
                final String text0;
                if ((label == null) || label.isEmpty()) {
                    // With coordinates the start entry takes index 0, so the first real point is
                    // already at 1. Without coordinates, 1 is added. In both cases the first real
                    // point shows "1".
                    text0 = String.valueOf(mNoCoordinates ? (index + 1) : index);
                } else {
                    text0 = label;
                }
                markerBitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0, text0, pushed, hasGame);
            }
            // The anchor fractions (0.5, 1.0) place the bottom center of the bitmap on the point's
            // location.
            return new MapViewV2.MapAdapter.AnchoredDrawable(markerBitmap, 0.5f, 1.0f);
        }

        /**
         * Returns null when the latitude or the longitude is NaN, so points without a position can
         * be told apart from those with one.
         */
        @Override public Locations.Coordinates getCoordinates(final Route.PointOfInterest value) {
            final float latitude0 = value.getLatitude();
            if (Float.isNaN(latitude0)) return null;
            final float longitude0 = value.getLongitude();
            if (Float.isNaN(longitude0)) return null;
            return new Locations.Coordinates(latitude0, longitude0);
        }

        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            return getPagerView(position, convertView, parent);
        }

        public View getPagerView(final int position, final View convertView, final ViewGroup parent) {
            final Route.PointOfInterest item = getItem(position);
            final Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Reuses a given convertView; otherwise a map_poi row is inflated without attaching it
            // to the parent.
            final View view = convertView == null ? inflater.inflate(R.layout.map_poi, parent, false) : convertView;
            final ImageView contentIconText = (ImageView) view.findViewById(R.id.poi_text);
            final ImageView contentIconPictures = (ImageView) view.findViewById(R.id.poi_picture);
            final ImageView contentIconAudio = (ImageView) view.findViewById(R.id.poi_audio);
            final ImageView contentIconVideo = (ImageView) view.findViewById(R.id.poi_video);
            final ImageView contentIconQuizzes = (ImageView) view.findViewById(R.id.poi_quiz);
            final ImageView contentIconSheet = (ImageView) view.findViewById(R.id.poi_sheet);
            final ImageView contentIconPanorama = (ImageView) view.findViewById(R.id.poi_360);
            final TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
            pageTitle.setText(item.getName());
            final ImageView pin = (ImageView) view.findViewById(R.id.page_pin);
            // The row's pin uses the same marker bitmap as the map, unpressed, so the list and the
            // map show matching numbers and labels.
            final AnchoredDrawable itemDrawable = this.getMarkerItemDrawable(item, false);
            // Falls back to the drawable resource when the bitmap field is null.
            if (itemDrawable.bitmap != null) {
                pin.setImageBitmap(itemDrawable.bitmap);
            } else {
                pin.setImageResource(itemDrawable.drawableRes);
            }
            final Item[] items = item.getItems();
            // Each item sets at most one flag, tested in order from Message to Panorama. An item
            // whose type flag is already set moves on to the later type checks.
            boolean text = false, pictures = false, audio = false, video = false, quizzes = false, sheet = false, panorama = false;
            for (final Item it : items) {
                if (!text && (it instanceof Message)) {
                    text = true;
                } else if (!pictures && (it instanceof Pictures)) {
                    pictures = true;
                } else if (!audio && (it instanceof Audio)) {
                    audio = true;
                } else if (!video && (it instanceof Video)) {
                    video = true;
                } else if (!quizzes && (it instanceof Quiz)) {
                    quizzes = true;
                } else if (!sheet && (it instanceof Sheet)) {
                    sheet = true;
                } else if (!panorama && (it instanceof Panorama)) {
                    panorama = true;
                }
            }
            // One icon per content type is shown when the point has at least one item of that
            // type, and the rest are set GONE.
            contentIconText.setVisibility(text ? View.VISIBLE : View.GONE);
            contentIconPictures.setVisibility(pictures ? View.VISIBLE : View.GONE);
            contentIconAudio.setVisibility(audio ? View.VISIBLE : View.GONE);
            contentIconVideo.setVisibility(video ? View.VISIBLE : View.GONE);
            contentIconQuizzes.setVisibility(quizzes ? View.VISIBLE : View.GONE);
            contentIconSheet.setVisibility(sheet ? View.VISIBLE : View.GONE);
            contentIconPanorama.setVisibility(panorama ? View.VISIBLE : View.GONE);
            // Opens the point dialog through mFragment's own fragment manager. Rows built by
            // updateLayout replace this listener with one that uses the child fragment manager.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle args = new Bundle();
                    PointOfInterestFragment.saveToBundle(args, mRoute, item.getId(), false);
                    final FragmentManager fm = mFragment.getFragmentManager();
                    final PointOfInterestFragment f = new PointOfInterestFragment();
                    f.setArguments(args);
                    f.show(fm, "POI_DIALOG");
                }
            });
            return view;
        }
    }
}
