/*
 * Shows the alerts listing with a new-alert button in its footer and in an empty-state panel that
 * is shown only while the listing is empty. Either button, once a user is logged in and online,
 * opens a NewAlertFragment dialog seeded with the coordinates of every listed item. Alert change
 * events reload the listing, but while an item's details are shown the reload waits in
 * mPendingUpdate until the view flips back.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewAlertFragment;

public class AlertsView extends ListingView {
	/**
	 * Private, so only this class's update builds it and only the handler at the end of this class
	 * takes it.
	 */
	private static class RefreshEvent extends AbstractRefreshEvent {
		public RefreshEvent(boolean success, Listing.Detailed item, int position, Runnable callback) {
			super(success, item, position, callback);
		}
	}

	/**
	 * Whether the flipper currently shows an item's details rather than the listing.
	 */
	private boolean mDetails = false;
	/**
	 * Set when a reload is due; the base class also reads and writes it through getUpdateFlag and
	 * setUpdateFlag.
	 */
	private boolean mPendingUpdate = false;

	public AlertsView(Context context, Alerts.Detailed alerts, ItemFragment<Alerts.Detailed> fragment) {
		super(context, alerts, fragment);
	}

	@Override
	public void init(final ItemFragment fragment) {
		super.init(fragment);
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final ViewGroup alertFooter = (ViewGroup)findViewById(R.id.listing_footer);
		final View alertFooterButton = inflater.inflate(R.layout.new_alert_button, this, false);
		final OnClickListener alertFooterListener = new OnClickListener() {
			@Override public void onClick(View view) {
				// Login is checked before connectivity, so a logged-out user who is offline sees
				// the login message.
				if (Account.Connection.MANAGER.getUser() == null)
					Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
				else if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected())
					Toast.makeText(getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
				else {
					final FragmentManager manager = fragment.getChildFragmentManager();
					final NewAlertFragment alertFragment = new NewAlertFragment();
					final Bundle args = new Bundle();
					// The item is read at click time, so the coordinates match the listing as it
					// is then.
					final Alerts.Detailed alerts = (Alerts.Detailed)fragment.getItem();
					int count = alerts.getCount();
					float[] lats = new float[count], lons = new float[count];
					// Incremented before use, so the first item lands at index 0; e.g. pages of 3
					// and 2 items with a count of 5 fill indices 0 to 4.
					int i = -1;
					for (Listing.Detailed.Page page : alerts.getPages())
						for (Item.Overview item : page.getContent()) {
							++i;
							lats[i] = item.getLatitude();
							lons[i] = item.getLongitude();
						}
					args.putFloatArray("LATITUDES", lats);
					args.putFloatArray("LONGITUDES", lons);
					alertFragment.setArguments(args);
					alertFragment.show(manager, "NEW_ALERT_DIALOG");
				}
			}
		};
		alertFooterButton.setOnClickListener(alertFooterListener);
		final String source = App.get().getSource();
		alertFooterButton.setBackgroundColor(App.Colors.MAIN.getColor(source));
		alertFooter.addView(alertFooterButton);
		alertFooter.setVisibility(VISIBLE);
		// A second button in the empty-state panel shares the same listener, so an alert can be
		// created while the list is empty.
		final ViewGroup content = (ViewGroup)inflater.inflate(R.layout.no_alert, this, false);
		final View footerButton = inflater.inflate(R.layout.new_alert_button, this, false);
		footerButton.setOnClickListener(alertFooterListener);
		footerButton.setBackgroundColor(App.Colors.MAIN.getColor(source));
		((ViewGroup)content.findViewById(R.id.alert_footer)).addView(footerButton);
		addView(content);
		onRefresh();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		findViewById(R.id.no_alert).setVisibility(mListing.getCount()==0?VISIBLE:GONE);
	}

	@Override
	protected void onFlipperChildChanged(boolean details) {
		// Only a change of child counts, so repeated notices for the same child cause no second
		// reload.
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
	public void onEvent(Alerts.AlertsEvent event) {
		// While details are shown the reload is deferred to onFlipperChildChanged; otherwise it
		// runs now.
		mPendingUpdate = true;
		if (mDetails)
			mPendingUpdate = true;
		else
			update();
	}

	private void update() {
		final Listing.Detailed listing = mListing;
		// Carried by both the success and failure events; it posts UpdateBarDoneEvent to end the
		// update bar.
		final Runnable callback = new Runnable() {
			@Override public void run() { Events.MAIN.post(UpdateBarDoneEvent.INSTANCE); }
		};
		// Reloads the listing by name; the creator wraps the outcome in this class's RefreshEvent,
		// with a null listing on failure.
		Alerts.Data.MANAGER.request(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
			@Override public RefreshEvent success(int position, Listing.Detailed listing) {
				return new RefreshEvent(true, listing, position, callback);
			}
			@Override public RefreshEvent failure(int position) {
				return new RefreshEvent(false, null, position, callback);
			}
		});
	}

	@SuppressWarnings("unused")
	public void onEvent(Alerts.SyncingEvent event) { Events.MAIN.post(UpdateBarStartEvent.INSTANCE); }

	@SuppressWarnings("unused")
	public void onEvent(Alerts.NoUpdateEvent event) { Events.MAIN.post(UpdateBarDoneEvent.INSTANCE); }

	/**
	 * These let the base class read and reset the deferred-reload flag.
	 */
	@Override
	protected boolean getUpdateFlag() { return mPendingUpdate; }

	@Override
	protected void setUpdateFlag(boolean update) { mPendingUpdate = update; }

	@SuppressWarnings("unused")
	public void onEventMainThread(Alerts.AlertCreatedEvent event) {
		switch (event) {
		case SUCCESS:
			Toast.makeText(getContext(), R.string.alert_created, Toast.LENGTH_SHORT).show();
			break;
		case FAILURE:
			Toast.makeText(getContext(), R.string.failed_to_create_alert, Toast.LENGTH_SHORT).show();
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(RefreshEvent event) { onRefreshEvent(event); }
}
