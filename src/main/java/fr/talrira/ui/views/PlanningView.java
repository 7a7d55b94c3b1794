/*
 * Shows one planning as a listing whose rows are grouped under day headers, with map markers keyed
 * by detail id, start day and start time. When a planning change event arrives, it re-requests all
 * plannings, picks the one whose full id matches the shown listing, requests its detail, and hands
 * the result to the inherited refresh handling through a RefreshEvent. That event is handled on
 * the main thread. Changes that arrive while the detail child of the flipper is shown are held in
 * mPendingUpdate and run when the list returns. The map subclass fetches overviews the adapter
 * lacks and drives the update bar through start and done events.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Planning;
import fr.talrira.core.types.Plannings;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.PlanningMapView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PlanningView extends ListingView
{
	public PlanningView(Context context, Planning.Detailed details, ItemFragment<? extends Planning.Detailed> fragment)
	{
		super(context, details, fragment);
	}

	@Override
	protected AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> createMapView(Context context)
	{
		// The map registers on both buses only while attached, so its handlers below receive
		// update bar, page click and marker data events; registration follows super.onAttached and
		// is undone before super.onDetached.
		return new PlanningMapView(context, R.id.map)
		{
			@Override
			protected String getMarkerKey(Map.Entry<String, Locations.Coordinates> item)
			{
				// Keys come from PlanningMapAdapter entries, built as detail id, start day and
				// start time joined by "|".
				return item.getKey();
			}

			@Override
			protected void onAttached()
			{
				super.onAttached();
				Events.MAIN.register(this);
				Events.DATA.register(this);
			}

			@Override
			protected void onDetached()
			{
				Events.MAIN.unregister(this);
				Events.DATA.unregister(this);
				super.onDetached();
			}

			public void onEventMainThread(UpdateBarStartEvent event)
			{
				ListingUpdateBar bar = (ListingUpdateBar)findViewById(R.id.map_update_bar);
				// The update bar may be absent from the inflated layout, so a missing bar is
				// skipped.
				if (bar == null) return;
				bar.start();
			}

			public void onEventMainThread(UpdateBarDoneEvent event)
			{
				ListingUpdateBar bar = (ListingUpdateBar)findViewById(R.id.map_update_bar);
				if (bar == null) return;
				bar.stop();
			}

			public void onEventMainThread(PageClickEvent event)
			{
				// The page index in the event is turned into an overview by the map adapter before
				// the click is performed.
				performItemClick(((ListingView.MapAdapter)getAdapter()).getItem(event.item));
			}

			public void onEventMainThread(MarkerDataEvent event)
			{
				((ListingView.MapAdapter)getAdapter()).fetched(event.overviews);
				// The overviews must be registered with the adapter before onItemsFetched, so
				// later lookups by marker key can find them.
				onItemsFetched(event.all);
			}

			@Override
			protected void fetchItems(final Collection<Map.Entry<String, Locations.Coordinates>> all)
			{
				final ListingView.MapAdapter adapter = (ListingView.MapAdapter)getAdapter();
				// Copying into a HashSet drops duplicate entries; the original collection is still
				// what reaches onItemsFetched.
				final Collection<Map.Entry<String, Locations.Coordinates>> full = new HashSet<Map.Entry<String, Locations.Coordinates>>(all);
				final Collection<String> missing = new HashSet<String>(all.size());
				final Collection<Item.Overview> items = new HashSet<Item.Overview>(all.size());

				for (Map.Entry<String, Locations.Coordinates> item : full)
				{
					// Entries the adapter already knows go to items, the rest to missing; with
					// three entries and one unknown, only that one key is requested.
					Item.Overview overview = adapter.getItemOverview(item);

					if (overview == null)
						missing.add(item.getKey());
					else
						items.add(overview);
				}

				// When every overview is known locally, fetching completes at once, with no
				// request.
				if (missing.isEmpty())
				{
					adapter.fetched(items);
					onItemsFetched(all);
				}
				else
				{
					// Only the missing keys are requested; success merges the response into items
					// and returns a MarkerDataEvent, which the handler above consumes, while
					// failure returns the shared FailureEvent.
					Online.DATA.requestListing(mListing.getSource(), mListing.getName(), missing.toArray(new String[missing.size()]),
							new Requests.ItemEventCreator<Listing.Detailed>()
							{
								@Override
								public MarkerDataEvent success(int id, Listing.Detailed response)
								{
									// Only the first page of the response is read.
									items.addAll(response.getPages().get(0).getContent());
									return new MarkerDataEvent(items, all);
								}

								@Override
								public Events.Event failure(int id)
								{
									return FailureEvent.INSTANCE;
								}
							});
				}
			}

			@Override
			protected void onItemsFetched()
			{
				ListingView.MapAdapter adapter = (ListingView.MapAdapter)getAdapter();
				MapPagerAdapter viewPagerAdapter = (MapPagerAdapter)getViewPagerAdapter();
				LatLng center = getCenter();
				// The pager is re-synced before super.onItemsFetched so its pages match the
				// adapter's current items.
				viewPagerAdapter.sync(adapter, center.latitude, center.longitude);
				super.onItemsFetched();
			}
		};
	}

	@Override
	protected ItemMapPagerAdapter createItemMapPagerAdapter(float horizontalViewMargin)
	{
		return new PlanningMapPagerAdapter(horizontalViewMargin, mMapAdapter);
	}

	@Override
	protected MapAdapter createMapAdapter(Listing.Detailed listing)
	{
		Resources resources = getResources();
		// Padding is the planning pager height plus 48dp in pixels; at density 2.0 that adds 96
		// px.
		int layoutPadding = resources.getDimensionPixelSize(R.dimen.map_pager_planning_height) + Math.round(48 * resources.getDisplayMetrics().density);
		return new PlanningMapAdapter(listing, layoutPadding);
	}

	@Override
	protected void initialSelect(MapViewV2<Map.Entry<String, Locations.Coordinates>> map)
	{
		// Selects the marker of the first pager item, if there is one; getItem may find no
		// matching entry and return null.
		if(mItemMapPagerAdapter.getCount() > 0) {
			Item.Overview overview = mItemMapPagerAdapter.getItem(0);
			map.selectItem(mMapAdapter.getItem(overview));
		}
	}

	@Override
	protected boolean restorePersistedUserPosition(MapViewV2 map)
	{
		// Returns true and leaves the map untouched.
		return true;	        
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

	private enum NoEvent implements Events.Event { INSTANCE }
	/**
	 * Marks an update as pending; it runs at once only while the list is shown, otherwise
	 * onFlipperChildChanged runs it on return.
	 */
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

		// Posting the done event stops the update bar; the callback is handed to every
		// RefreshEvent this method creates.
		final Runnable callback = new Runnable()
		{
			@Override
			public void run()
			{
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
			}
		};

		// All plannings are fetched by name, then every page is scanned for a PlanningOverview
		// whose full id equals the shown listing's.
		Plannings.Data.MANAGER.requestAll(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>()
		{
			@Override
			public Events.Event success(final int id, Listing.Detailed response)
			{
				Plannings.PlanningOverview plannings = null;

				for (Listing.Detailed.Page page : response.getPages())
				{
					for (Item.Overview overview : page.getContent())
					{
						if (overview instanceof Plannings.PlanningOverview)
						{
							Plannings.PlanningOverview candidate = (Plannings.PlanningOverview)overview;

							if (mListing.getFullId().equals(candidate.getFullId()))
							{
								plannings = candidate;
								// The break leaves only the inner loop, so a later page holding
								// the same full id would replace this match.
								break;
							}
						}
					}
				}

				if (plannings != null)
				{
					Plannings.Data.MANAGER.request(plannings, new Requests.ItemEventCreator<Listing.Detailed>()
					{
						@Override
						public RefreshEvent success(int planningId, Listing.Detailed planning)
						{
							// The outer request id, not the nested planningId, is carried, so the
							// refresh is tied to the first request.
							return new RefreshEvent(true, planning, id, callback);
						}

						@Override
						public RefreshEvent failure(int planningId)
						{
							return new RefreshEvent(false, null, id, callback);
						}
					});

					// No handler here takes NoEvent; the result arrives through the nested
					// request's RefreshEvent.
					return NoEvent.INSTANCE;
				}
				else
				{
					// With no matching planning, a failed refresh is still produced so the
					// callback can stop the bar.
					return new RefreshEvent(false, null, id, callback);
				}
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
		// The flag is exposed to the base class; this class also sets it from change events and
		// clears it in onFlipperChildChanged.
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
		// The inherited refresh handling runs on the main thread.
		onRefreshEvent(event);
	}


	// ADAPTER --------------------------------------------------------------------

	@Override
	protected int getRowHeaderHeight()
	{
		// Header rows are 48dp tall, converted to pixels with the screen density.
		return Math.round(48 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void setListAdapter(ListAdapterView listAdapterView, Adapter adapter)
	{
		// The list sees the adapter wrapped with day header rows.
		listAdapterView.setAdapter(new AdapterWithDates(adapter));
	}

	@Override
	protected boolean isListAdapterMixed() {
		return true;
	}

	@Override
	protected List<Integer> getFullWidthCellPositions(ListAdapter adapter)
	{
		if (adapter instanceof PlanningView.AdapterWithDates)
		{
			// Header positions of the wrapped adapter are the cells drawn full width.
			return ((AdapterWithDates)adapter).mFullWidths;
		}
		else
		{
			return super.getFullWidthCellPositions(adapter);
		}
	}

	/**
	 * Maps list positions onto the delegate plus inserted day headers; mIndex holds either a date
	 * string for a header or an Integer position in the delegate.
	 */
	public class AdapterWithDates implements ListAdapter
	{
		private final Adapter mDelegate;
		private final List<Integer> mFullWidths;
		private final List<Object> mIndex;

		public AdapterWithDates(Adapter adapter)
		{
			mDelegate = adapter;

			// Every delegate item is read as a PlanningActivityOverview; a header is inserted each
			// time its start day differs from the previous row's. For days A, A, B, mIndex becomes
			// A, 0, 1, B, 2 and mFullWidths becomes 0, 3.
			int count = mDelegate.getCount();
			mFullWidths = new ArrayList<Integer>(7);
			mIndex = new ArrayList<Object>(count + 7);

			String currentDate = null;
			Plannings.PlanningActivityOverview activity;
			String date;

			for (int i = 0; i < count; i++)
			{
				activity = (Plannings.PlanningActivityOverview)mDelegate.getItem(i);
				date = activity.getPlanningStartDay();

				if (!date.equals(currentDate))
				{
					mFullWidths.add(mIndex.size());
					mIndex.add(date);
					currentDate = date;
				}

				mIndex.add(i);
			}
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Header rows hold date strings, so only delegate rows are clickable.
			return getItem(position) instanceof Item.Overview;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			mDelegate.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			mDelegate.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() { return mIndex.size(); }

		@Override
		public Object getItem(int position)
		{
			Object item = mIndex.get(position);
			// Integer entries are delegate positions; header entries are returned as the date
			// string.
			if (item instanceof Integer) item = mDelegate.getItem((Integer)item);
			return item;
		}

		@Override
		public long getItemId(int position)
		{
			Object item = mIndex.get(position);
			if (item instanceof Integer)
			{
				//Return the one from the plannings Listing
				return mDelegate.getItemId((Integer)item);
			}
			else
			{
				//Day headers get an id built from the digits of their date
				return Long.parseLong(item.toString().replaceAll("-", ""));
			}
		}

		@Override
		public boolean hasStableIds() { return mDelegate.hasStableIds(); }

		@Override
		public boolean isEmpty()
		{
			return getCount() == 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object item = mIndex.get(position);
			if (item instanceof Integer) return mDelegate.getView((Integer)item, convertView, parent);

			// Header views are inflated fresh each time, and the navigation colors are swapped:
			// text takes the background color and the background takes the foreground color.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.planning_day, parent, false);
			int colorFgs = App.Colors.NAVIGATION_FOREGROUND.getColor(mListing.getSource());
			int colorBgs = App.Colors.NAVIGATION_BACKGROUND.getColor(mListing.getSource());

			TextView list_day = (TextView) view.findViewById(R.id.planning_day);
			list_day.setTextColor(colorBgs);
			list_day.setBackgroundColor(colorFgs);
			try {
				// The stored day string is parsed with DAY_FORMAT and shown as a long date in the
				// default locale.
				Date date = Plannings.PlanningActivityOverview.DAY_FORMAT.parse((String)item);
				String str = DateFormat.getDateInstance(DateFormat.LONG).format(date);
				list_day.setText(str);
			} catch (ParseException e) { /* Shouldn't happen */}

			return view;
		}

		@Override
		public int getItemViewType(int position)
		{
			Object item = mIndex.get(position);
			if (item instanceof Integer) return mDelegate.getItemViewType((Integer)item);
			// Headers take the type one past the delegate's last; with two delegate types, rows
			// use 0 and 1, headers 2, matching the count of three below.
			return mDelegate.getViewTypeCount();
		}

		@Override
		public int getViewTypeCount()
		{
			return mDelegate.getViewTypeCount() + 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}


	// MAP PAGER ADAPTER ----------------------------------------------------------

	private static class PlanningMapPagerAdapter extends ItemMapPagerAdapter
	{
		public PlanningMapPagerAdapter(float horizontalViewMargin, MapAdapter mapAdapter)
		{
			super(horizontalViewMargin);
			// The pager is filled as soon as it is built; this sync ignores the coordinates, so
			// NaN is passed.
			sync(mapAdapter, Double.NaN, Double.NaN);
		}

		@Override
		protected boolean isSame(Item.Overview a, Item.Overview b)
		{
			// Two activity overviews match only if both full id and start date-time agree, so one
			// activity at two times gives two pages.
			return a == b || (a instanceof Plannings.PlanningActivity.Overview)
					&& (b instanceof Plannings.PlanningActivity.Overview)
					&& a.getFullId().equals(b.getFullId())
					&& ((Plannings.PlanningActivity.Overview)a).getPlanningStartDateTime().equals(((Plannings.PlanningActivity.Overview)b).getPlanningStartDateTime());
		}

		@Override
		public void sync(MapAdapter mapAdapter, double latitude, double longitude)
		{
			// Items keep listing order, and only those with both coordinates not NaN get a page.
			mSorted.clear();

			for (Listing.Detailed.Page page : mapAdapter.getListing().getPages())
			{
				for (Item.Overview item : page.getContent())
				{
					final float latitudeI = item.getLatitude();
					final float longitudeI = item.getLongitude();

					if (!Float.isNaN(latitudeI) && !Float.isNaN(longitudeI))
						mSorted.add(item);
				}
			}

			notifyDataSetChanged();
		}

	}

	private class PlanningMapAdapter extends MapAdapter
	{
		public PlanningMapAdapter(Listing.Detailed listing, int layoutPadding)
		{
			super(listing, layoutPadding);
		}

		@Override
		public Map.Entry<String, Locations.Coordinates> getItem(Item.Overview overview)
		{
			if (overview instanceof Plannings.PlanningActivity.Overview)
			{
				// The key is the text after "/detail/", whose eight characters index + 8 skips,
				// then day and time; a full id ending "/detail/abc" with day D and time T gives
				// "abc|D|T".
				String url = overview.getFullId();
				int index = url.indexOf("/detail/");
				// Full ids without "/detail/" have no marker; other overview types fall back to
				// the base lookup.
				if (index == -1) return null;

				Plannings.PlanningActivity.Overview planning = (Plannings.PlanningActivity.Overview)overview;
				String key = url.substring(index + 8) + "|" + planning.getPlanningStartDay() + "|" + planning.getPlanningStartTime();

				for (Map.Entry<String, Locations.Coordinates> entry : mEntries)
				{
					if (key.equals(entry.getKey()))
					{
						return entry;
					}
				}

				return null;
			}

			return super.getItem(overview);
		}

		@Override
		public Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> item)
		{
			String key = item.getKey();
			// Keys starting with "poi/" go to the base class; others are matched by rebuilding the
			// same key from the listing's overviews, then from fetched ones.
			if (item.getKey().startsWith("poi/"))
				return super.getItemOverview(item);

			for (Listing.Detailed.Page page : mListing.getPages())
			{
				for (Item.Overview overview : page.getContent())
				{
					String url = overview.getFullId();
					int index = url.indexOf("/detail/");
					if (index == -1) continue;

					Plannings.PlanningActivity.Overview planning = (Plannings.PlanningActivity.Overview)overview;
					url = url.substring(index + 8) + "|" + planning.getPlanningStartDay() + "|" + planning.getPlanningStartTime();

					if (url.equals(key))
						return overview;
				}
			}

			// Fetched overviews are searched when the listing holds no match, such as those added
			// through fetched() from a MarkerDataEvent.
			for (Item.Overview f : mFetched)
			{
				String url = f.getFullId();
				int index = url.indexOf("/detail/");
				if (index == -1) continue;
				Plannings.PlanningActivity.Overview planning = (Plannings.PlanningActivity.Overview)f;
				url = url.substring(index + 8) + "|" + planning.getPlanningStartDay() + "|" + planning.getPlanningStartTime();
				if (url.equals(key))
					return f;
			}

			return null;
		}


	}
}
