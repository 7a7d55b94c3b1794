/*
 * Binds a Listing.Overview to its own grid or list layout, showing only the name and a count; it
 * replaces the base binding, so subtitle, ratings, location and image are never touched.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;

public class ListingAdapterView extends ItemAdapterView<Listing.Overview> {

    public ListingAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    public ListingAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_listing : R.layout.listing_list_listing, this);
        return this;
    }

    protected Item.LabelRating[] getLabelRatings(Listing.Overview item) {
        return new Item.LabelRating[0];
    }

    protected void doLink(Listing.Overview item, int position, boolean active, boolean nestedScrollingChild) {
        String source = item.getSource();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(item.getName());

        TextView count = (TextView) findViewById(R.id.count);
        int countValue = item.getCount();
        // A positive count is shown in parentheses, so 12 becomes (12); zero or a negative count
        // hides the view.
        if (countValue > 0) {
            count.setText("(" + countValue + ")");
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }

        // Same list-only background scheme as ItemAdapterView: highlight when active, alternate
        // colour on odd rows, white on even ones.
        if (!mGrid) {
            if (active) setBackgroundColor(0xFFF4F4F4);
            else if (position % 2 != 0) setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            else setBackgroundColor(0xFFFFFFFF);
        }
    }

}
