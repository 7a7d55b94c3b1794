/*
 * Shows one web item overview: inflate adds the grid or list layout, and doLink sets the title
 * and, in list mode, a background chosen by augmented-reality state, row parity and source.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;

public class WebAdapterView extends ItemAdapterView<Web.Overview> {
    public WebAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public WebAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_web : R.layout.listing_list_web, this);
        return this;
    }

    @Override
    protected void doLink(Web.Overview item, int position, boolean augmentedReality, boolean starred) {
        String source = item.getSource();

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(item.getName());

        // Grid cells keep the layout background; odd list positions use the source's alternate
        // colour.
        if (!mGrid) {
            if (augmentedReality)
                setBackgroundColor(0xfff4f4f4);
            else if (position % 2 != 0)
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            else
                setBackgroundColor(0xffffffff);
        }
    }

    /**
     * Returns an empty array, so web items carry no label ratings.
     */
    @Override
    protected Item.LabelRating[] getLabelRatings(Web.Overview item) {
        return new Item.LabelRating[0];
    }
}
