/*
 * Shows a Pdf.Overview as a picture-style tile in grid mode and as an ordinary item row in list
 * mode, with no label ratings.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

public class PdfAdapterView extends ItemAdapterView<Pdf.Overview> {

    public PdfAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    public PdfAdapterView inflate() {
        // The grid tile reuses the picture layout, while list rows use the generic item layout.
        inflate(getContext(), mGrid ? R.layout.listing_grid_picture : R.layout.listing_list_item, this);
        return this;
    }

    @Override
    protected Item.LabelRating[] getLabelRatings(Pdf.Overview overview) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(Pdf.Overview item, int position, boolean active, boolean nestedScrollingChild) {
        // Grid mode binds only the title and image, with the same URL fallback as loadImage but
        // without going through the loadImage hook; list mode runs the full base binding.
        if (mGrid) {
            item.getSource();
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getName(item));

            RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
            String url = item.getImageUrl();
            image.setImageDrawable(null);
            if (url == null || url.length() == 0 || url.endsWith("/")) {
                image.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
            } else {
                image.setBitmapAsync(url, true);
            }
        } else {
            super.doLink(item, position, active, nestedScrollingChild);
        }
    }

    protected String getSubtitle(Picture.Overview item) {
        return null;
    }

    /**
     * Keeps the subtitle fully opaque in list mode.
     */
    protected float getSubtitleAlpha() {
        return 1;
    }
}
