/*
 * Builds the view for one deal. It inflates the deal layout without attaching it, fills the name
 * in activityColor, the reference code, the short description and the validity period, and tints
 * the button with buttonColor.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.util.Date;

public class DealView {
    public static View createDealView(Item.Deal deal, LayoutInflater li, ViewGroup root, Resources resources,
                                      int buttonColor, int activityColor) {
        View post = li.inflate(R.layout.deal, root, false);

        TextView name = (TextView) post.findViewById(R.id.deal_name);
        name.setTextColor(activityColor);
        name.setText(deal.getName());

        TextView reference = (TextView) post.findViewById(R.id.deal_reference);
        reference.setText(deal.getReferenceCode());

        TextView description = (TextView) post.findViewById(R.id.deal_description);
        description.setText(deal.getShortDescription());

        TextView period = (TextView) post.findViewById(R.id.deal_period);
        long startDate = deal.getStartTime();
        long endDate = deal.getEndTime();
        // A deal starting and ending on the same day shows one date with valid_on; otherwise
        // valid_from_to receives the start and end dates in that order.
        if (Dates.isSameDay(startDate, endDate))
            period.setText(String.format(resources.getString(R.string.valid_on), fr.talrira.core.formatters.Dates.format(li.getContext(), new Date(startDate))));
        else
            period.setText(String.format(resources.getString(R.string.valid_from_to),
                    fr.talrira.core.formatters.Dates.format(li.getContext(), new Date(startDate)),
                    fr.talrira.core.formatters.Dates.format(li.getContext(), new Date(endDate))));

        View button = post.findViewById(R.id.deal_button);
        // SRC_ATOP paints buttonColor only over the background's existing pixels, keeping its
        // shape and transparency.
        button.getBackground().setColorFilter(new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP));

        return post;
    }
}
