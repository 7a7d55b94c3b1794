package fr.talrira.ui.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Search;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.AttachDetachListAdapterView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingLoadBar;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Screen of a listing: its rows as a list or a grid, under the map of all its places when it has
 * one (MapAndListView), with a pager of the places shown on the map. Pulling the list's top bar
 * asks for the listing again, its bottom bar loads the next page, and a commit of the options
 * drawer asks for the listing filtered by its facets. A row, a selected marker or a map page
 * opens its item.
 */
public class ListingView extends AttachDetachFrameLayout implements ViewWithInit {

	/**
	 * A listing asked for again: with success, its pages replace the shown ones (onRefreshEvent).
	 * Each subclass answers its own private subclass of it.
	 */
	public static abstract class AbstractRefreshEvent implements Events.Event {
		public final boolean success;
		public final Listing.Detailed item;
		public final int position;
		public final Runnable callback;

		protected AbstractRefreshEvent(boolean success, Listing.Detailed item, int position, Runnable callback) {
			this.success = success;
			this.item = item;
			this.position = position;
			this.callback = callback;
		}
	}

	/** Starts the map's update bar. */
	public enum UpdateBarStartEvent implements Events.Event { INSTANCE }

	/** Stops the map's update bar. */
	public enum UpdateBarDoneEvent implements Events.Event { INSTANCE }

	/** A click on a page of the map's pager. */
	public static class PageClickEvent implements Events.Event {
		public final Item.Overview item;

		public PageClickEvent(Item.Overview item) {
			this.item = item;
		}
	}

	/** The overviews of markers fetched for the map, and the markers to show. */
	public static class MarkerDataEvent implements Events.Event {
		public final Collection<Item.Overview> overviews;
		public final Collection<Map.Entry<String, Locations.Coordinates>> all;

		public MarkerDataEvent(Collection<Item.Overview> overviews, Collection<Map.Entry<String, Locations.Coordinates>> all) {
			this.overviews = overviews;
			this.all = all;
		}
	}

	/** Overviews of markers could not be fetched. */
	public enum FailureEvent implements Events.Event { INSTANCE }

	private static class RefreshEvent extends AbstractRefreshEvent {
		RefreshEvent(boolean success, Listing.Detailed item, int position, Runnable callback) {
			super(success, item, position, callback);
		}
	}

	private static final Map<Class<?>, Class<?>> sRows = new HashMap<Class<?>, Class<?>>();

	protected final Listing.Detailed mListing;
	protected MapAdapter mMapAdapter = null;
	protected ItemMapPagerAdapter mItemMapPagerAdapter = null;
	private final boolean mGrid;
	private Adapter mAdapter;
	private ListView mList;
	private MapAndListView mContent;
	private AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> mMap = null;
	/**
	 * The requests whose answers this view waits for (0: none): the listing asked for again, and
	 * its next page.
	 */
	private int mRequest = 0, mPageRequest = 0;
	/** Every listing asked for again whose answer this view still waits for. */
	private final Set<Integer> mPendingRequests = new HashSet<Integer>();

	public ListingView(Context context, Listing.Detailed listing, ItemFragment<? extends Listing.Detailed> fragment) {
		super(context);
		mListing = listing;
		mGrid = listing.getDefaultDisplay() == Listing.Detailed.Display.GRID || !listing.displayList() && listing.displayGrid();
		// With an id, saving the view state detaches the view (AttachDetachFrameLayout)
		setId(R.id.listing);
	}

	@Override
	public void init(ItemFragment fragment) {
		final Context context = getContext();
		inflate(context, R.layout.listing, this);
		mContent = (MapAndListView) findViewById(R.id.listing_content);
		mAdapter = new Adapter();
		mList = new ListView(context, isListAdapterMixed(), getRowHeaderHeight());
		mList.setOnItemClickListener(new ListAdapterView.OnItemClickListener() {
			@Override
			public boolean onItemClick(ListAdapterView parent, View view, int position, long id) {
				final Object item = parent.getAdapter().getItem(position);
				if (item instanceof Item.Overview) open((Item.Overview) item);
				return true;
			}
		});
		setListAdapter(mList, mAdapter);
		mContent.addView(mList);
		if (!mListing.displayMap()) return;

		final AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> map = mMap = createMapView(context);
		mContent.addView(map);
		mMapAdapter = createMapAdapter(mListing);
		mItemMapPagerAdapter = createItemMapPagerAdapter(0.2f);
		syncPager();
		final CenteredViewPager pager = (CenteredViewPager) map.findViewById(R.id.map_pager);
		pager.setAdapter(mItemMapPagerAdapter);
		map.setAdapter(mMapAdapter);
		map.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Map.Entry<String, Locations.Coordinates>>() {
			@Override
			public boolean onMarkerItemClick(Map.Entry<String, Locations.Coordinates> item, boolean alreadySelected) {
				// A first tap selects the marker, a tap on the selected one opens its item
				final Item.Overview overview = mMapAdapter.getItemOverview(item);
				if (alreadySelected && overview != null) open(overview);
				return alreadySelected;
			}
		});
		map.setOnSelectionChangedListener(new MapViewV2.OnSelectionChangedListener<Map.Entry<String, Locations.Coordinates>>() {
			@Override
			public void onSelectionChanged(Map.Entry<String, Locations.Coordinates> item) {
				final Item.Overview overview = item == null ? null : mMapAdapter.getItemOverview(item);
				final int position = overview == null ? PagerAdapter.POSITION_NONE : mItemMapPagerAdapter.getItemPosition(overview);
				pager.setVisibility(position < 0 ? GONE : VISIBLE);
				if (position >= 0) pager.setCurrentItem(position, overview);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				final Map.Entry<String, Locations.Coordinates> item = mMapAdapter.getItem(mItemMapPagerAdapter.getItem(position));
				if (item != null && !item.equals(map.getSelectedItem())) map.selectItem(item);
			}
		});
		final View list = map.findViewById(R.id.map_bottom_bar);
		if (list != null) list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContent.setMapExpanded(false, true);
			}
		});
		initialSelect(map);
		if (!restorePersistedUserPosition(map)) map.fit(false);
		mContent.setMapExpanded(mListing.getDefaultDisplay() == Listing.Detailed.Display.MAP || !mListing.displayList() && !mListing.displayGrid(), false);
	}

	@Override
	protected void onAttached() {
		super.onAttached();
		Events.MAIN.register(this);
		Events.DATA.register(this);
	}

	@Override
	protected void onDetached() {
		Events.MAIN.unregister(this);
		Events.DATA.unregister(this);
		super.onDetached();
	}

	// HOOKS ----------------------------------------------------------------------

	/**
	 * Called once the listing's content changed.
	 */
	protected void onRefresh() {
	}

	/**
	 * With success, the listing takes the pages, facets and places of the listing received. The
	 * callback runs either way.
	 */
	protected void onRefreshEvent(AbstractRefreshEvent event) {
		if (event.success) {
			mListing.replacePages(event.item.getCount(), event.item);
			refresh(true);
			onRefresh();
		}
		if (event.callback != null) event.callback.run();
	}

	/**
	 * Subclasses hold their updates back while the details of an item are shown (true). Items open
	 * through MainActivity (open), so this view shows no details itself and does not call it.
	 */
	protected void onFlipperChildChanged(boolean details) {
	}

	/**
	 * The update a subclass holds back (see onFlipperChildChanged).
	 */
	protected boolean getUpdateFlag() {
		return false;
	}

	protected void setUpdateFlag(boolean update) {
	}

	protected AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> createMapView(Context context) {
		return new ListingMapView(context, R.id.map, false);
	}

	protected ItemMapPagerAdapter createItemMapPagerAdapter(float horizontalViewMargin) {
		return new ItemMapPagerAdapter(horizontalViewMargin);
	}

	protected MapAdapter createMapAdapter(Listing.Detailed listing) {
		return new MapAdapter(listing, getResources().getDimensionPixelSize(R.dimen.map_pager_height));
	}

	protected void initialSelect(MapViewV2<Map.Entry<String, Locations.Coordinates>> map) {
	}

	/**
	 * @return true to keep the camera the map had (or none), false to fit the map to its places
	 */
	protected boolean restorePersistedUserPosition(MapViewV2 map) {
		return false;
	}

	protected int getRowHeaderHeight() {
		return 0;
	}

	protected void setListAdapter(ListAdapterView listAdapterView, Adapter adapter) {
		listAdapterView.setAdapter(adapter);
	}

	protected boolean isListAdapterMixed() {
		return false;
	}

	protected List<Integer> getFullWidthCellPositions(ListAdapter adapter) {
		return Collections.emptyList();
	}

	// EVENTS ---------------------------------------------------------------------

	/**
	 * The options drawer changed the facets of this listing: asks for the listing they filter,
	 * then commits them (or reverts them) and tells the drawer.
	 */
	public void onEventMainThread(final OptionsFragment.CommitEvent event) {
		if (event.listing != mListing) return;
		request(new Runnable() {
			@Override
			public void run() {
				for (Listing.Detailed.Facet facet : mListing.getFacets()) facet.commitValue();
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
				event.onSuccess.run();
			}
		}, new Runnable() {
			@Override
			public void run() {
				mListing.revertFacets();
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
				event.onFailure.run();
			}
		});
	}

	public void onEventMainThread(OptionsFragment.MapViewModeEvent event) {
		if (event.detailed == mListing && mMap != null) mContent.setMapExpanded(true, true);
	}

	/**
	 * The top bar of the list was pulled: the listing is asked for again.
	 */
	public void onEventMainThread(final ListingUpdateBar.StartEvent event) {
		if (event.updateBar.getParent() != mList) return;
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				event.updateBar.stop();
				Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
			}
		};
		request(done, done);
	}

	/**
	 * The bottom bar of the list was pulled: the page that starts after the items received is
	 * asked for.
	 */
	public void onEventMainThread(final ListingLoadBar.StartEvent event) {
		if (event.loadBar.getParent() != mList || mPageRequest != 0 || !mListing.hasMore()) return;
		int start = 0;
		for (Listing.Detailed.Page page : mListing.getPages()) start += page.getCount();
		final Runnable done = new Runnable() {
			@Override
			public void run() {
				event.loadBar.stop();
			}
		};
		mPageRequest = mListing instanceof Search
				? Version.CURRENT.requestSearchPage(mListing.getSource(), mListing.getParentId(), mListing.getFullId(), ((Search) mListing).getParam(), start, getFilter(), mListing.getRequestLocation(), done)
				: Version.CURRENT.requestPage(mListing.getSource(), mListing.getParentId(), mListing.getFullId(), start, getFilter(), mListing.getRequestLocation(), done);
	}

	public void onEventMainThread(Requests.PageEvent event) {
		if (event.requestId != mPageRequest) return;
		mPageRequest = 0;
		if (event.success) {
			mListing.addPage(event.page);
			refresh(false);
		}
		if (event.callback != null) event.callback.run();
	}

	public void onEventMainThread(RefreshEvent event) {
		if (!mPendingRequests.remove(event.position)) return;
		if (event.position == mRequest) {
			mRequest = 0;
			onRefreshEvent(event);
		} else if (event.callback != null) {
			// An answer that a newer request replaced only ends its own bar or facet commit.
			event.callback.run();
		}
	}

	// HELPERS --------------------------------------------------------------------

	/**
	 * The listing is the parent of its items, but not of items of another source (zones): a
	 * parent gives its source to the ids of the item received.
	 */
	private void open(Item.Overview overview) {
		Events.DATA.post(new Item.OverviewEvent(overview, overview.getSource().equals(mListing.getSource()) ? mListing : null));
	}

	/**
	 * The facets as the server reads them.
	 */
	private JSONObject getFilter() {
		final JSONObject filter = new JSONObject();
		for (Listing.Detailed.Facet facet : mListing.getFacets()) facet.writeValue(filter);
		return filter;
	}

	/**
	 * Asks for the listing filtered by its facets; success or failure runs after the answer.
	 */
	private void request(final Runnable success, final Runnable failure) {
		Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
		final Requests.ItemEventCreator<Listing.Detailed> creator = new Requests.ItemEventCreator<Listing.Detailed>() {
			@Override
			public Events.Event success(int requestId, Listing.Detailed item) {
				return new RefreshEvent(true, item, requestId, success);
			}

			@Override
			public Events.Event failure(int requestId) {
				return new RefreshEvent(false, null, requestId, failure);
			}
		};
		mRequest = mListing instanceof Search
				? Version.CURRENT.requestFilteredSearchListing(mListing.getSource(), mListing.getParentId(), mListing.getFullId(), ((Search) mListing).getParam(), getFilter(), creator)
				: Version.CURRENT.requestFilteredListing(mListing.getSource(), mListing.getParentId(), mListing.getFullId(), getFilter(), creator);
		mPendingRequests.add(mRequest);
	}

	/**
	 * The rows, the pager and, when the places may have changed, the map follow the listing.
	 */
	private void refresh(boolean places) {
		mAdapter.notifyDataSetChanged();
		if (mMapAdapter == null) return;
		if (places) {
			mMapAdapter.mEntries = new ArrayList<Map.Entry<String, Locations.Coordinates>>(mListing.getAllCoordinates().entrySet());
			mMapAdapter.notifyDataSetChanged();
		}
		syncPager();
	}

	private void syncPager() {
		final LatLng center = mMap.getCenter();
		mItemMapPagerAdapter.sync(mMapAdapter, center == null ? Double.NaN : center.latitude, center == null ? Double.NaN : center.longitude);
	}

	/**
	 * The row view made for an overview, as Selector finds views: interface X.Overview (or X) of
	 * the overview's class gives adapterviews.XAdapterView, else ItemAdapterView.
	 */
	private static Class<?> getRowClass(Class<?> clazz) {
		Class<?> row = sRows.get(clazz);
		for (Class<?> c = clazz; row == null && c != null; c = c.getSuperclass()) {
			for (Class<?> iface : c.getInterfaces()) {
				if ((row = getRowClassOf(iface)) != null) break;
			}
		}
		sRows.put(clazz, row = row == null ? ItemAdapterView.class : row);
		return row;
	}

	private static Class<?> getRowClassOf(Class<?> iface) {
		if (Item.Overview.class.isAssignableFrom(iface)) {
			String name = iface.getSimpleName();
			if (name.equals("Overview") && iface.getEnclosingClass() != null) name = iface.getEnclosingClass().getSimpleName();
			try {
				return Class.forName(ItemAdapterView.class.getPackage().getName() + "." + name + "AdapterView");
			} catch (ClassNotFoundException e) {
				// looked up in its interfaces
			}
		}
		for (Class<?> i : iface.getInterfaces()) {
			final Class<?> row = getRowClassOf(i);
			if (row != null) return row;
		}
		return null;
	}

	private static ItemAdapterView<?> createRow(Context context, Item.Overview item, boolean grid) {
		try {
			return ((ItemAdapterView<?>) getRowClass(item.getClass()).getConstructor(Context.class, boolean.class, boolean.class)
					.newInstance(context, grid, true)).inflate();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String getKey(Item.Overview overview) {
		final String fullId = overview.getFullId();
		final int index = fullId.indexOf("/detail/");
		return index == -1 ? null : fullId.substring(index + 8);
	}

	// NESTED TYPES ---------------------------------------------------------------

	/**
	 * The list: rows or cells, a refresh bar at its top and a bar loading the next page at its
	 * bottom while the listing has more.
	 */
	private class ListView extends AttachDetachListAdapterView {
		ListView(Context context, boolean mixed, int rowHeaderHeight) {
			super(context, R.layout.listing_list_item, R.layout.listing_grid_item, R.layout.listing_update_bar, R.layout.listing_load_bar, mixed, rowHeaderHeight);
		}

		@Override
		protected boolean isMixed(ListAdapter adapter) {
			return isListAdapterMixed();
		}

		@Override
		protected boolean canCheck(int position) {
			return false;
		}

		@Override
		protected boolean isGrid(ListAdapter adapter) {
			return mGrid;
		}

		@Override
		protected List<Integer> getFullWidthCellPositions(ListAdapter adapter) {
			return ListingView.this.getFullWidthCellPositions(adapter);
		}

		@Override
		protected boolean hasTopBar(ListAdapter adapter) {
			// Account lists and zones are not asked for to the server
			return !(mListing instanceof Account.Feature || mListing instanceof ZonesBuilder.Zones);
		}

		@Override
		protected boolean hasBottomBar(ListAdapter adapter) {
			return mListing.hasMore();
		}
	}

	/**
	 * The items of all pages received, in order, each shown by the row view made for it.
	 */
	public class Adapter extends BaseAdapter {
		private final List<Class<?>> mTypes = new ArrayList<Class<?>>();

		@Override
		public int getCount() {
			int count = 0;
			for (Listing.Detailed.Page page : mListing.getPages()) count += page.getContent().size();
			return count;
		}

		@Override
		public Item.Overview getItem(int position) {
			for (Listing.Detailed.Page page : mListing.getPages()) {
				final List<? extends Item.Overview> content = page.getContent();
				if (position < content.size()) return content.get(position);
				position -= content.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			final Class<?> row = getRowClass(getItem(position).getClass());
			if (!mTypes.contains(row)) mTypes.add(row);
			return mTypes.indexOf(row);
		}

		@Override
		public int getViewTypeCount() {
			return Math.max(1, mTypes.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item.Overview item = getItem(position);
			final ItemAdapterView<?> view = convertView != null && convertView.getClass() == getRowClass(item.getClass())
					? (ItemAdapterView<?>) convertView : createRow(getContext(), item, mGrid);
			view.link(item, position, false, false);
			return view;
		}
	}

	/**
	 * The places of a listing as map markers: its coordinates keyed by the part of the item ids
	 * after "/detail/", resolved to the overviews of its pages, of its points of interest or
	 * fetched for the map.
	 */
	public static class MapAdapter implements MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> {
		protected List<Map.Entry<String, Locations.Coordinates>> mEntries;
		protected final Collection<Item.Overview> mFetched = new HashSet<Item.Overview>();
		private final Listing.Detailed mListing;
		private final int mLayoutPadding;
		private final DataSetObservable mObservable = new DataSetObservable();

		public MapAdapter(Listing.Detailed listing, int layoutPadding) {
			mListing = listing;
			mLayoutPadding = layoutPadding;
			mEntries = new ArrayList<Map.Entry<String, Locations.Coordinates>>(listing.getAllCoordinates().entrySet());
		}

		public Listing.Detailed getListing() {
			return mListing;
		}

		public void fetched(Collection<Item.Overview> overviews) {
			mFetched.addAll(overviews);
		}

		public Map.Entry<String, Locations.Coordinates> getItem(Item.Overview overview) {
			final String key = overview == null ? null : getKey(overview);
			if (key != null) for (Map.Entry<String, Locations.Coordinates> entry : mEntries) {
				if (key.equals(entry.getKey())) return entry;
			}
			return null;
		}

		public Item.Overview getItemOverview(Map.Entry<String, Locations.Coordinates> item) {
			final String key = item.getKey();
			for (Listing.Detailed.Page page : mListing.getPages()) {
				for (Item.Overview overview : page.getContent()) {
					if (key.equals(getKey(overview))) return overview;
				}
			}
			final Route.PointOfInterestItem[] pois = mListing.getPois();
			if (pois != null) for (Item.Overview overview : pois) {
				if (key.equals(getKey(overview))) return overview;
			}
			for (Item.Overview overview : mFetched) {
				if (key.equals(getKey(overview))) return overview;
			}
			return null;
		}

		public void notifyDataSetChanged() {
			mObservable.notifyChanged();
		}

		@Override
		public Locations.Coordinates getCoordinates(int position) {
			return mEntries.get(position).getValue();
		}

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Map.Entry<String, Locations.Coordinates> getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mObservable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mObservable.unregisterObserver(observer);
		}

		@Override
		public Locations.Coordinates getCoordinates(Map.Entry<String, Locations.Coordinates> item) {
			return item.getValue();
		}

		@Override
		public int getMarkerHeight() {
			return MapView.Pin.DEFAULT.height;
		}

		@Override
		public int getMarkerAreaBottomPadding() {
			return mLayoutPadding;
		}

		/**
		 * The pin of the item's category (MapView.Pin).
		 */
		@Override
		public AnchoredDrawable getMarkerItemDrawable(Map.Entry<String, Locations.Coordinates> item, boolean selected) {
			final Item.Overview overview = getItemOverview(item);
			if (overview == null) return new AnchoredDrawable(R.drawable.ic_pin_default, .5f, 1f);
			final int res = selected ? MapView.Pin.DEFAULT.getResourceSelected(overview) : 0;
			return new AnchoredDrawable(res != 0 ? res : MapView.Pin.DEFAULT.getResource(overview), .5f, MapView.Pin.DEFAULT.getAnchorY(overview));
		}
	}

	/**
	 * Pages under the map.
	 */
	public static abstract class MapPagerAdapter extends PagerAdapter {
		public abstract void sync(MapAdapter mapAdapter, double latitude, double longitude);
	}

	/**
	 * One page per marker whose item is known, nearest to the map's centre first, each a list row
	 * that posts a PageClickEvent when clicked.
	 */
	public static class ItemMapPagerAdapter extends MapPagerAdapter {
		protected final List<Item.Overview> mSorted = new ArrayList<Item.Overview>();
		private final float mMargin;

		public ItemMapPagerAdapter(float horizontalViewMargin) {
			mMargin = horizontalViewMargin;
		}

		protected boolean isSame(Item.Overview a, Item.Overview b) {
			return a == b || a.getFullId().equals(b.getFullId());
		}

		/**
		 * Takes the items of the markers, sorted by distance from the given point (without one,
		 * from the user's location).
		 */
		@Override
		public void sync(MapAdapter mapAdapter, double latitude, double longitude) {
			mSorted.clear();
			for (Map.Entry<String, Locations.Coordinates> entry : mapAdapter.mEntries) {
				final Item.Overview overview = mapAdapter.getItemOverview(entry);
				if (overview != null) mSorted.add(overview);
			}
			Collections.sort(mSorted, Double.isNaN(latitude) ? new Item.DistanceComparator<Item.Overview>()
					: new Item.DistanceComparator<Item.Overview>(latitude, longitude));
			notifyDataSetChanged();
		}

		public Item.Overview getItem(int position) {
			return mSorted.get(position);
		}

		@Override
		public int getCount() {
			return mSorted.size();
		}

		@Override
		public float getPageWidth(int position) {
			return 1f - mMargin;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Item.Overview item = mSorted.get(position);
			final View view = createRow(container.getContext(), item, false);
			((ItemAdapterView<?>) view).link(item, position, false, false);
			view.setTag(item);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Events.MAIN.post(new PageClickEvent(item));
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Where a page (or an item) now is.
		 */
		@Override
		public int getItemPosition(Object object) {
			final Object item = object instanceof View ? ((View) object).getTag() : object;
			if (item instanceof Item.Overview) for (int i = 0; i < mSorted.size(); i++) {
				if (isSame(mSorted.get(i), (Item.Overview) item)) return i;
			}
			return POSITION_NONE;
		}
	}

	/**
	 * The map of a listing. Its update bar follows UpdateBarStart/DoneEvent, a page click opens
	 * the page's item, and the items of markers not in the pages received are fetched.
	 */
	public class ListingMapView extends FullMapView<Map.Entry<String, Locations.Coordinates>> {

		public ListingMapView(Context context, int contentId, boolean indoor) {
			super(context, contentId);
		}

		@Override
		protected String getMarkerKey(Map.Entry<String, Locations.Coordinates> item) {
			return item.getKey();
		}

		@Override
		protected void onAttached() {
			super.onAttached();
			Events.MAIN.register(this);
			Events.DATA.register(this);
		}

		@Override
		protected void onDetached() {
			Events.MAIN.unregister(this);
			Events.DATA.unregister(this);
			super.onDetached();
		}

		public void onEventMainThread(UpdateBarStartEvent event) {
			final ListingUpdateBar bar = (ListingUpdateBar) findViewById(R.id.map_update_bar);
			if (bar != null) bar.start();
		}

		public void onEventMainThread(UpdateBarDoneEvent event) {
			final ListingUpdateBar bar = (ListingUpdateBar) findViewById(R.id.map_update_bar);
			if (bar != null) bar.stop();
		}

		public void onEventMainThread(PageClickEvent event) {
			performItemClick(((ListingView.MapAdapter) getAdapter()).getItem(event.item));
		}

		public void onEventMainThread(MarkerDataEvent event) {
			((ListingView.MapAdapter) getAdapter()).fetched(event.overviews);
			onItemsFetched(event.all);
		}

		@Override
		protected void fetchItems(final Collection<Map.Entry<String, Locations.Coordinates>> all) {
			final ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
			final Collection<String> missing = new HashSet<String>();
			final Collection<Item.Overview> items = new HashSet<Item.Overview>();
			for (Map.Entry<String, Locations.Coordinates> item : all) {
				final Item.Overview overview = adapter.getItemOverview(item);
				if (overview == null) missing.add(item.getKey());
				else items.add(overview);
			}
			if (missing.isEmpty()) {
				adapter.fetched(items);
				onItemsFetched(all);
			} else {
				Online.DATA.requestListing(mListing.getSource(), mListing.getName(), missing.toArray(new String[missing.size()]),
						new Requests.ItemEventCreator<Listing.Detailed>() {
					@Override
					public Events.Event success(int requestId, Listing.Detailed response) {
						items.addAll(response.getPages().get(0).getContent());
						return new MarkerDataEvent(items, all);
					}

					@Override
					public Events.Event failure(int requestId) {
						return FailureEvent.INSTANCE;
					}
				});
			}
		}

		@Override
		protected void onItemsFetched() {
			syncPager();
			super.onItemsFetched();
		}
	}
}
