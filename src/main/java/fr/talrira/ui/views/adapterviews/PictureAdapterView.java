/*
 * Binds a picture overview to an inflated row or grid cell. In grid mode it sets the title and
 * loads the item's image asynchronously, falling back to the app's default image URL when the
 * item's URL is null, empty or ends with "/". In list mode it hands the whole binding to the
 * inherited doLink. It has no subtitle, a fixed subtitle alpha and no label ratings. inflate must
 * run before doLink, because doLink looks up child views by id in the inflated layout.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Picture;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * Displays a {@link Picture.Overview picture}
 */
public class PictureAdapterView extends ItemAdapterView<Picture.Overview>
{
    public PictureAdapterView(Context context, boolean grid, boolean thumb) {
        super(context, grid, thumb);
    }

    @Override
    public PictureAdapterView inflate() {
        // The grid and list layouts differ, so the view ids that doLink finds depend on the mGrid
        // flag passed to the constructor.
        inflate(getContext(), mGrid ? R.layout.listing_grid_picture : R.layout.listing_list_item, this);
        return this;
    }

    @Override
    protected void doLink(Picture.Overview item, int position, boolean active, boolean showMap) {
        if(mGrid) {
            final String source = item.getSource();

            // Item name
            ((TextView)findViewById(R.id.title)).setText(getName(item));

            // Item picture
            final RequestFixedWidthImageView iView = (RequestFixedWidthImageView)findViewById(R.id.image);
            final String url = item.getImageUrl();
            // Clears the previous drawable first so a reused view does not briefly show another
            // item's image while the new one loads.
            iView.setImageDrawable(null);
            // A URL ending in "/" has no file part, so it is treated like a missing one.
            if(null == url || 0 == url.length() || url.endsWith("/")) {
                iView.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
            }
            else {
                iView.setBitmapAsync(url, true);
            }

        } else  {
            // List rows use the shared item layout and binding from the superclass.
            super.doLink(item, position, active, showMap);
        }
    }

    @Override
    protected String getSubtitle(Picture.Overview item) {
        return null;
    }

    @Override
    protected float getSubtitleAlpha() {
        return 1f;
    }

    @Override
    protected Item.LabelRating[] getLabelRatings(Picture.Overview item) {
        // Returns an empty array rather than null, so callers can iterate it without a check.
        return new Item.LabelRating[0];
    }
}
