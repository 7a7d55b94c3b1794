/*
 * Binds a planning overview to a list row or grid cell. It sets the name, a date-range subtitle
 * and one counter each for lodging, dining, activities, events and routes. In list mode it also
 * applies the row background. The subtitle comes from getSubtitle, which formats the planning's
 * start and end times through Dates.format.
 */
package fr.talrira.ui.views.adapterviews;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Planning;
import fr.talrira.ui.R;

/**
 * Displays a {@link Planning.Overview planning}
 */
public class PlanningAdapterView extends ItemAdapterView<Planning.Overview>
{
	public PlanningAdapterView(Context context, boolean grid, boolean thumb) {
		super(context, grid, thumb);
	}

	@Override
	public PlanningAdapterView inflate() {
		inflate(getContext(), mGrid ? R.layout.listing_grid_planning : R.layout.listing_list_planning, this);
		return this;
	}

	@Override
	protected void doLink(Planning.Overview item, int position, boolean active, boolean showMap) {
        // The source selects the ALTERNATE colour for striped list rows.
        final String source = item.getSource();
		final Resources res = getResources();
        ((TextView)findViewById(R.id.title)).setText(item.getName());
        ((TextView)findViewById(R.id.subtitle)).setText(getSubtitle(item));
        ((TextView)findViewById(R.id.sleep_count)).setText(String.valueOf(item.getLodgingCount()));
        ((TextView)findViewById(R.id.eat_count)).setText(String.valueOf(item.getDiningCount()));
        ((TextView)findViewById(R.id.doandsee_count)).setText(String.valueOf(item.getActivitiesCount()));
        ((TextView)findViewById(R.id.event_count)).setText(String.valueOf(item.getEventCount()));
        ((TextView)findViewById(R.id.route_count)).setText(String.valueOf(item.getRouteCount()));
		// The active row gets light grey; otherwise odd positions take the alternate colour and
		// even ones white.
		if(!mGrid) {
			if(active) setBackgroundColor(0xfff4f4f4);
			else setBackgroundColor((position%2) != 0 ? App.Colors.ALTERNATE.getColor(source) : 0xffffffff);
		}
	}

    @Override
    protected String getSubtitle(Planning.Overview item) {
        // The start and end times are passed unchanged to Dates.format as a range, with false as
        // its last argument.
        final long from = item.getStartTime();
        final long to = item.getEndTime();
        return Dates.format(getResources(), from, to, false);
    }

    @Override
    protected float getSubtitleAlpha() {
        return 1f;
    }

    @Override
    protected Item.LabelRating[] getLabelRatings(Planning.Overview item) {
        // Returns an empty array rather than null, so callers can iterate it without a check.
        return new Item.LabelRating[0];
    }
}
