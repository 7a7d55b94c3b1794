/*
 * Shows one ticket overview as a list row or grid cell. inflate adds the grid or list layout, and
 * doLink fills the name, the event day as a long localized date, the event time and, in list mode,
 * the row background.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Ticket;
import fr.talrira.ui.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class TicketAdapterView extends ItemAdapterView<Ticket.Overview> {
    public TicketAdapterView(Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public TicketAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_ticket : R.layout.listing_list_ticket, this);
        return this;
    }

    @Override
    protected void doLink(Ticket.Overview item, int position, boolean augmentedReality, boolean starred) {
        String source = item.getSource();

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(getName(item));

        TextView day = (TextView) findViewById(R.id.day);
        try {
            // The day string is parsed with the planning day format; if that throws ParseException
            // the day view is hidden rather than showing a wrong date.
            Date date = Plannings.PlanningActivityOverview.DAY_FORMAT.parse(item.getEventDay());
            day.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
            day.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            day.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.time);
        // Only a trailing ":00" is removed, so "10:00:00" becomes "10:00" while "10:30" is
        // unchanged.
        tv.setText(item.getEventTime().replaceFirst(":00$", ""));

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
     * Always empty, so no label ratings come from this method.
     */
    protected Item.LabelRating[] getLabelRatings(Pdf.Overview item) {
        return new Item.LabelRating[0];
    }
}
