/*
 * Shows the bookmarks listing with an empty-state panel that is visible only while the listing has
 * no entries. Bookmark change events reload the listing through Bookmarks.Data.MANAGER, deferring
 * the reload in mPendingUpdate while an item's details are shown and running it when the view
 * flips back.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.view.LayoutInflater;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

public class BookmarksView extends ListingView {
	/**
	 * Private, so only this class builds it and only its own handler takes it.
	 */
	private static class RefreshEvent extends AbstractRefreshEvent {
		public RefreshEvent(boolean success, Listing.Detailed item, int position, Runnable callback) {
			super(success, item, position, callback);
		}
	}
	
	private boolean mDetails = false;
	private boolean mPendingUpdate = false;

	public BookmarksView(Context context, Bookmarks.Detailed bookmarks, ItemFragment<Bookmarks.Detailed> fragment) {
		super(context, bookmarks, fragment);
	}

	@Override
	public void init(final ItemFragment fragment) {
		super.init(fragment);
		addView(LayoutInflater.from(getContext()).inflate(R.layout.no_bookmark, this, false));
		onRefresh();
	}

	@Override
	protected void onRefresh() {
		// Only toggles the empty panel: shown when the listing has zero entries, hidden otherwise.
		findViewById(R.id.no_bookmark).setVisibility(mListing.getCount()==0?VISIBLE:GONE);
	}

	@Override
	protected void onFlipperChildChanged(boolean details) {
		// Acts only on a real change of child, so flipping back with a deferred reload triggers it
		// once.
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

	@SuppressWarnings("unused")
	public void onEvent(Bookmarks.BookmarksEvent event) {
		// Deferred while details are shown; otherwise the reload starts now.
		mPendingUpdate = true;
		if (mDetails)
			mPendingUpdate = true;
		else
			update();
	}

	private void update() {
		final Listing.Detailed listing = mListing;
		final Runnable callback = new Runnable() {
			@Override public void run() { Events.MAIN.post(UpdateBarDoneEvent.INSTANCE); }
		};
		// Identifies the bookmarks by source, full id and name; a failure yields a RefreshEvent
		// with a null listing, and both outcomes carry the callback that ends the update bar.
		Bookmarks.Data.MANAGER.request(listing.getSource(), listing.getFullId(), listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
			@Override public RefreshEvent success(int position, Listing.Detailed item) {
				return new RefreshEvent(true, item, position, callback);
			}
			@Override public RefreshEvent failure(int position) {
				return new RefreshEvent(false, null, position, callback);
			}
		});
	}

	@SuppressWarnings("unused")
	public void onEvent(Bookmarks.SyncingEvent event)	{ Events.MAIN.post(UpdateBarStartEvent.INSTANCE); }

	@SuppressWarnings("unused")
	public void onEvent(Bookmarks.NoUpdateEvent event) { Events.MAIN.post(UpdateBarDoneEvent.INSTANCE); }

	@Override
	protected boolean getUpdateFlag() { return mPendingUpdate; }

	@Override
	protected void setUpdateFlag(boolean update) { mPendingUpdate = update; }

	@SuppressWarnings("unused")
	public void onEventMainThread(RefreshEvent event) { onRefreshEvent(event); }
}
