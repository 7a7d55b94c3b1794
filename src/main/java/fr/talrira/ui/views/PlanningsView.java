/*
 * Shows the list of all plannings, with an empty-state panel that links to the website when the
 * listing is empty. When a planning change event arrives, the whole listing is re-requested and
 * the response goes straight to the inherited refresh handling as a RefreshEvent on the main
 * thread. While the detail child of the flipper is shown, changes are only recorded in
 * mPendingUpdate and run when the list returns.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Plannings;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

public class PlanningsView extends ListingView
{
	public PlanningsView(Context context, Plannings.Detailed details, ItemFragment<Plannings.Detailed> fragment)
	{
		super(context, details, fragment);
	}

	@Override
	public void init(ItemFragment fragment)
	{
		super.init(fragment);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View empty = inflater.inflate(R.layout.no_planning, this, false);
		TextView tv = (TextView)empty.findViewById(R.id.no_planning1);

		String website = App.Links.WEBSITE.getUrl();
		String path = website.replaceFirst("http[s]?://", "");

		String link = "<br><a href=\"" + website + "\">" + path + "</a>";
		// The link line is appended to the panel's existing text and parsed as HTML.
		tv.setText(Html.fromHtml(tv.getText() + link));

		addView(empty);

		// Sets the panel's visibility right away from the current count.
		onRefresh();
	}

	@Override
	protected void onRefresh()
	{
		// The panel is shown only when the listing holds no items.
		findViewById(R.id.no_planning).setVisibility(mListing.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	// LIFECYCLE ------------------------------------------------------------------

	private boolean mDetails = false;
	@Override
	protected void onFlipperChildChanged(boolean details)
	{
		// Acts only on a real change; returning to the list with an update pending clears the
		// flag, starts the update bar and runs the update.
		if (mDetails != details)
		{
			mDetails = details;

			if (!details && mPendingUpdate)
			{
				mPendingUpdate = false;
				Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
				update();
			}
		}

		super.onFlipperChildChanged(details);
	}

	// EVENTS ---------------------------------------------------------------------

	public void onEvent(Plannings.PlanningsEvent event)
	{
		mPendingUpdate = true;

		if (mDetails)
			mPendingUpdate = true;
		else
			update();
	}

	private void update()
	{
		final Listing.Detailed listing = mListing;

		final Runnable callback = new Runnable()
		{
			@Override
			public void run()
			{
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
			}
		};

		// The response for all plannings becomes the new listing, unlike the single planning view,
		// which searches it.
		Plannings.Data.MANAGER.requestAll(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>()
		{
			@Override
			public RefreshEvent success(int id, Listing.Detailed response)
			{
				return new RefreshEvent(true, response, id, callback);
			}

			@Override
			public RefreshEvent failure(int id)
			{
				return new RefreshEvent(false, null, id, callback);
			}
		});
	}

	public void onEvent(Plannings.SyncingEvent event)
	{
		Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
	}

	public void onEvent(Plannings.NoUpdateEvent event)
	{
		Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
	}

	// UPDATE ---------------------------------------------------------------------

	private boolean mPendingUpdate = false;

	@Override
	protected boolean getUpdateFlag()
	{
		return mPendingUpdate;
	}

	@Override
	protected void setUpdateFlag(boolean b)
	{
		mPendingUpdate = b;
	}

	// EVENTS ---------------------------------------------------------------------

	private static class RefreshEvent extends AbstractRefreshEvent
	{
		public RefreshEvent(boolean success, Listing.Detailed detailed, int id, Runnable callback)
		{
			super(success, detailed, id, callback);
		}
	}

	public void onEventMainThread(RefreshEvent event)
	{
		onRefreshEvent(event);
	}
}
