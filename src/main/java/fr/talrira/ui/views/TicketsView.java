/*
 * Shows a ticket listing with a "no ticket" placeholder and reloads it from the tickets manager
 * when tickets change. mDetails follows the flipper page, and a TicketsEvent that arrives while
 * details are shown only sets mPendingUpdate. Returning to the list then starts the update bar and
 * requests the listing again. The request's answer comes back as a private RefreshEvent on the
 * main thread and is passed to onRefreshEvent, while its callback posts UpdateBarDoneEvent.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Tickets;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

public class TicketsView extends ListingView {
	private boolean mDetails = false;
	private boolean mPendingUpdate = false;

	public TicketsView(final Context context, final Tickets.Detailed main, final ItemFragment<Tickets.Detailed> fragment) {
		super(context, main, fragment);
	}

	@Override public void init(final ItemFragment fragment) {
		super.init(fragment);
		addView(LayoutInflater.from(getContext()).inflate(R.layout.no_ticket, this, false));
		// Run once so the placeholder matches the listing it was built with.
		onRefresh();
	}

	@Override protected void onRefresh() {
		final View noTicket = findViewById(R.id.no_ticket);
		// The placeholder is visible exactly when the listing has no entries.
		noTicket.setVisibility(mListing.getCount() == 0 ? VISIBLE : GONE);
	}

	@Override protected void onFlipperChildChanged(final boolean details) {
		// Only real page changes count, so repeated notifications do not start extra requests.
		if (mDetails != details) {
			mDetails = details;
			if (!details && mPendingUpdate) {
				mPendingUpdate = false;
				Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
				update();
			}
		}

		super.onFlipperChildChanged(details);
	}

	public void onEvent(final Tickets.TicketsEvent event) {
		mPendingUpdate = true;
		if (mDetails) {
			mPendingUpdate = true;
		} else {
			update();
		}
	}

	private void update() {
		final Listing.Detailed listing = mListing;
		final Runnable callback = new Runnable() {
			@Override public void run() {
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
			}
		};
		// The callback is carried inside both success and failure events, so the update bar is
		// closed either way.
		Tickets.Data.MANAGER.request(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
			@Override public RefreshEvent success(final int requestId, final Listing.Detailed data) {
				return new RefreshEvent(true, data, requestId, callback);
			}

			@Override public RefreshEvent failure(final int requestId) {
				return new RefreshEvent(false, null, requestId, callback);
			}
		});
	}

	public void onEvent(final Tickets.SyncingEvent event) {
		Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
	}

	public void onEvent(final Tickets.NoUpdateEvent event) {
		Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
	}

	/**
	 * Lets the base listing read and reset the pending-update flag.
	 */
	@Override protected boolean getUpdateFlag() {
		return mPendingUpdate;
	}

	@Override protected void setUpdateFlag(final boolean flag) {
		mPendingUpdate = flag;
	}

	public void onEventMainThread(final RefreshEvent event) {
		onRefreshEvent(event);
	}

	/**
	 * A private event type, so onEventMainThread here only receives refreshes that this class
	 * requested.
	 */
	private static class RefreshEvent extends AbstractRefreshEvent {
		public RefreshEvent(final boolean success, final Listing.Detailed data, final int requestId, final Runnable callback) {
			super(success, data, requestId, callback);
		}
	}
}
