/*
 * Binds a point of interest from a route to a list row or grid cell. It picks a main image, shows
 * content-type badges or a "more" marker, shows the distance from the current or overridden
 * location, and stripes list rows. For the image, active stages use images from linked sheets,
 * while inactive points use picture galleries and then sheets. When no URL is found, the image
 * falls back to the map pin that getPin builds from the route's tracks. Locations.LISTENER must
 * return a location, because its coordinates are read without a null check.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * Displays a {@link Route.PointOfInterestItem generic point of interest} item
 */
public class PointOfInterestItemAdapterView extends ItemAdapterView<Route.PointOfInterestItem>
{
	public PointOfInterestItemAdapterView(Context context, boolean grid, boolean thumb) {
		super(context, grid, thumb);
	}

	@Override
	public PointOfInterestItemAdapterView inflate() {
		inflate(getContext(), mGrid ? R.layout.listing_grid_poi : R.layout.listing_list_poi, this);
		return this;
	}

	@Override
	protected void doLink(Route.PointOfInterestItem item, int position, boolean active, boolean showMap) {
		// Some of these views exist only in one layout. The badge icons are used only when
		// poi_more is absent.
		ImageView textImageView = (ImageView)findViewById(R.id.poi_text);
		ImageView pictureImageView = (ImageView)findViewById(R.id.poi_picture);
		ImageView audioImageView = (ImageView)findViewById(R.id.poi_audio);
		ImageView videoImageView = (ImageView)findViewById(R.id.poi_video);
		ImageView quizImageView = (ImageView)findViewById(R.id.poi_quiz);
		ImageView sheetImageView = (ImageView)findViewById(R.id.poi_sheet);
		ImageView _360ImageView = (ImageView)findViewById(R.id.poi_360);
		TextView moreTextView = (TextView)findViewById(R.id.poi_more);
        ((TextView)findViewById(R.id.title)).setText(item.getName());
		RequestFixedWidthImageView imageView = (RequestFixedWidthImageView)findViewById(R.id.image);
		TextView location = (TextView)findViewById(R.id.location);
        final RequestFixedWidthImageView stickerView = (RequestFixedWidthImageView)findViewById(R.id.linked_sheet_sticker);
        Route.PointOfInterest poiDelegate = item.getPointOfInterest();
        boolean hasPicture = false;
        boolean hasSticker = false;
        // When active, only stage delegates are searched, and only their linked sheets. Other
        // point types get the pin image.
        if(active) {
            if(poiDelegate instanceof Route.Stage) {
                // If a stage is active, use one of its linked sheets as image
                final Item[] interestItems = poiDelegate.getItems();
                if (interestItems.length > 0) {
                    // The loop does not stop at the first sheet, so the last linked sheet with an
                    // image URL, and separately the last one with a sticker URL, is what remains
                    // displayed.
                    for (Item i : interestItems) {
                        if (i instanceof Sheet.Overview) {
                            final Sheet.Overview sheet = (Sheet.Overview)i;
                            {
                                final String url = sheet.getImageUrl();
                                if (null != url) {
                                    // Resource 0 clears the current image before the async load
                                    // starts.
                                    imageView.setImageResource(0);
                                    imageView.setBitmapAsync(url, true);
                                    hasPicture = true;
                                }
                            }
                            {
                                final String url = sheet.getStickerUrl();
                                if(null != url) {
                                    stickerView.setImageResource(0);
                                    stickerView.setBitmapAsync(url, false);
                                    hasSticker = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // If not active, use one of the POI's pictures
            final Item[] interestItems = poiDelegate.getItems();
            if (interestItems.length > 0) {
                // Within each picture gallery, the first non-null URL is loaded. The break leaves
                // only the URL loop, so a later gallery's picture replaces an earlier one.
                for (Item i : interestItems) {
                    if (i instanceof Pictures.Detailed) {
                        final String[] urls = ((Pictures.Detailed) i).getPictureUrls();
                        if (null != urls) {
                            for (String u : urls) {
                                if (null != u) {
                                    imageView.setImageResource(0);
                                    imageView.setBitmapAsync(u, true);
                                    hasPicture = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // If no picture found, use an attached sheet's image
                if (!hasPicture) {
                    for (Item i : interestItems) {
                        if (i instanceof Sheet.Overview) {
                            final Sheet.Overview sheet = (Sheet.Overview) i;
                            final String url = sheet.getImageUrl();
                            if (null != url) {
                                imageView.setImageResource(0);
                                imageView.setBitmapAsync(url, true);
                                hasPicture = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The sticker view can be absent from the layout. It is shown only when an active stage
        // supplied a sticker URL.
        if(null != stickerView)
            stickerView.setVisibility(hasSticker ? View.VISIBLE : View.GONE);
        // Without any image URL, the map pin for this point is used, either as a bitmap or as a
        // drawable resource.
        if(!hasPicture) {
            // Default image
            final MapViewV2.MapAdapter.AnchoredDrawable pin = getPin(poiDelegate, item.getRoute());
            if(null != pin.bitmap)
                imageView.setImageBitmap(pin.bitmap);
            else
                imageView.setImageResource(pin.drawableRes);
        }
        // The layout decides the content hint: with no poi_more view, one badge per content type
        // is shown instead.
        if (null == moreTextView) {
            Item[] plainContentItems = item.getPointOfInterest().getItems();
            boolean hasText = false;
            boolean hasPictures = false;
            boolean hasAudio = false;
            boolean hasVideo = false;
            boolean hasQuiz = false;
            boolean hasSheets = false;
            boolean hasPanorama = false;
            // The else-if chain sets at most one flag per item, testing types in this order, so
            // each badge reflects whether at least one item of that type is present.
            for (Item i : plainContentItems) {
                if (!hasText && (i instanceof Message))
                    hasText = true;
                else if (!hasPictures && (i instanceof Pictures))
                    hasPictures = true;
                else if (!hasAudio && (i instanceof Audio))
                    hasAudio = true;
                else if (!hasVideo && (i instanceof Video))
                    hasVideo = true;
                else if (!hasQuiz && (i instanceof Quiz))
                    hasQuiz = true;
                else if (!hasSheets && i instanceof Sheet)
                    hasSheets = true;
                else if (!hasPanorama && i instanceof Panorama)
                    hasPanorama = true;
            }
            textImageView.setVisibility(hasText ? View.VISIBLE : View.GONE);
            pictureImageView.setVisibility(hasPictures ? View.VISIBLE : View.GONE);
            audioImageView.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
            videoImageView.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
            quizImageView.setVisibility(hasQuiz ? View.VISIBLE : View.GONE);
            sheetImageView.setVisibility(hasSheets ? View.VISIBLE : View.GONE);
            _360ImageView.setVisibility(hasPanorama ? View.VISIBLE : View.GONE);
        } else {
            // The "more" marker is shown only when the point has at least one item.
            moreTextView.setVisibility(poiDelegate.getItems().length == 0 ? View.GONE : View.VISIBLE);
        }

        final Location currentLocation = Locations.LISTENER.getLocationOrOverride();
        float lat = item.getLatitude(), lng = item.getLongitude();
        float[] results = new float[1];
        // Location.distanceBetween writes the distance in meters into results[0], which is
        // formatted into the distance_away string.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lng, results);
        String distance = getResources().getString(R.string.distance_away, Locations.formatDistance(results[0]));
        location.setText(distance);

        // List rows only: the active row is light grey, odd positions use the app source's
        // ALTERNATE colour and even positions white.
        if(!mGrid) {
            if(active) setBackgroundColor(0xfff4f4f4);
            else setBackgroundColor((position%2) != 0 ? App.Colors.ALTERNATE.getColor(App.get().getSource()) : 0xffffffff);
        }
	}

    @Override
    protected float getSubtitleAlpha() {
        return 1f;
    }

    /**
     * Returns an empty array for any Pdf overview it is given.
     */
    protected Item.LabelRating[] getLabelRatings(Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    protected String getSubtitle(Picture.Overview item) {
        return null;
    }

    /**
     * Builds the pin for a point. Stages get a labelled bitmap, with a start or finish variant
     * when they are the route's first or last point, while every other point gets the generic POI
     * drawable. The route's start is the first point of the first track that has points, and its
     * end is the last point of the last such track. The start check runs first, so a route with a
     * single point gives the start pin. Anchors of (.5, 1) put the pin's bottom centre on the
     * location.
     */
    public MapViewV2.MapAdapter.AnchoredDrawable getPin(Route.PointOfInterest itemOfMap, Route.Detailed route) {
        int color = 0;
        final String source = App.get().getSource();
        if (itemOfMap instanceof Route.Stage) {
            final Route.Stage poi = (Route.Stage) itemOfMap;
            if (route != null) {
                Route.PointOfInterest endPOI = null, startPOI = null;
                for (Route.Track track : route.getTracks()) {
                    Route.PointOfInterest[] points = track.getPointsOfInterest();
                    if (points.length == 0)
                        continue;
                    if (startPOI == null)
                        startPOI = points[0];
                    endPOI = points[points.length - 1];

                }
                // With several tracks, the colour comes from the first track that contains this
                // stage, matched by identity or id. With one track, or no match, the colour stays
                // 0.
                if (route.getTracks().length > 1) {
                    // Use the color of the track holding this stage
                    for (Route.Track track : route.getTracks()) {
                        Route.PointOfInterest[] points = track.getPointsOfInterest();
                        if (points.length == 0)
                            continue;
                        for (Route.PointOfInterest point : points) {
                            if (point == itemOfMap || point.getId().equals(itemOfMap.getId())) {
                                color = track.getColor();
                                break;
                            }
                        }
                        if (color != 0)
                            break;
                    }
                }
                // Stages are matched by id, so an equal point from another instance still gets the
                // start or finish pin.
                if (startPOI != null && itemOfMap.getId().equals(startPOI.getId()))
                    return new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_START.createBitmap(App.get().getSource(), color, poi.getLabel(), false, poi.isSpecial()), .5f, 1f);
                if (endPOI != null && itemOfMap.getId().equals(endPOI.getId()))
                    return new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_FINISH.createBitmap(App.get().getSource(), color, poi.getLabel(), false, poi.isSpecial()), .5f, 1f);
            }

            return new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE.createBitmap(App.get().getSource(), color, poi.getLabel(), false, poi.isSpecial()), .5f, 1f);
        } else {
            return new MapViewV2.MapAdapter.AnchoredDrawable(R.drawable.ic_pin_poi, .5f, 1f);
        }
    }
}
