/*
 * Shows an adapter's items on a Google Maps map held by a per-view SupportMapFragment, and
 * switches between full item markers and small gray dots depending on how many items fall in the
 * visible area. The view adds its MapFragment when attached, and the fragment calls initMap once
 * its map is ready; initMap creates the lookup maps and listeners, then updateMap draws shapes,
 * dots and a pool of hidden markers. Camera moves are debounced into updateMarkers, which searches
 * a quad tree of item positions. It then either hands the visible items to fetchItems and
 * onItemsFetched, which dress pooled markers, or sends them back to dots. Camera, selection,
 * shapes and display flags are cached in fields, so calls made before the map exists take effect
 * in initMap or updateMap.
 */
package fr.talrira.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.quadtree.PointQuadTree;
import com.google.maps.android.SphericalUtil;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.LocationPermissionActivity;
import fr.talrira.core.Locations;
import fr.talrira.core.Locations.Coordinates;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.helpers.MapView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic over the adapter's item type T. Subclasses supply getMarkerKey, whose result becomes
 * each item marker's title. They may override the protected hooks (fitOn, savePosition,
 * onUseRealMarkersChanged, getForceUseRealMarkers, fetchItems, the marker click and drag hooks) to
 * change how items are placed and shown.
 */
public abstract class MapViewV2<T> extends AttachDetachFrameLayout {
	
	/**
	 * Fallback counter for generateContainerId, shared by all instances; it is read and advanced
	 * only with compareAndSet, so two views built at once never receive the same value.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Lower threshold of the hysteresis in updateMarkers. After a zoom change with more than
	 * MARKERS_LIMIT_HIGH items in the adapter, more than this many visible items means dots
	 * instead of real markers.
	 */
	private static final int MARKERS_LIMIT_LOW = 30;
	/**
	 * Upper threshold: at a stable zoom, real markers turn to dots only above this many visible
	 * items. It is also the size of the hidden marker pool created by updateMap, so at most this
	 * many real markers can be shown at once.
	 */
	private static final int MARKERS_LIMIT_HIGH = 80;
	private static final float DEFAULT_ZOOM = 10;
	/**
	 * True until onAttached and again after onDetached; together with mHidden it decides whether
	 * the my-location layer may be switched on.
	 */
	private boolean mDetached = true;
	private boolean mHidden = false;
	/**
	 * When set together with mMyLocation, mCenterOnUserDelayed recenters on the user every
	 * mCenterDelay ms, and fit makes its bounds symmetric around the user.
	 */
	private boolean mAutoCenter = false;
	/**
	 * The includeMyLocation value of the last fit call, reused by the data observer so a refit
	 * after a data change keeps the same choice.
	 */
	private boolean mIncludeUserMarker = false;
	/**
	 * The map, in the activity's fragments while this view is attached. Each view has its own:
	 * a <fragment> of the layout would clash with the one of the next map of the same layout.
	 */
	private MapFragment mMapFragment = null;
	
	public static final class MapFragment extends SupportMapFragment  {
		
		/**
		 * Set by the async map callbacks; stays null until the library delivers the map, so
		 * callers must check it.
		 */
		public GoogleMap mMap = null;
		/** Where the map goes: the fragment is added without a container (MapViewV2.onAttached). */
		private ViewGroup mHost = null;
		
		public GoogleMap getMap() {
		    return mMap;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    getMapAsync(new OnMapReadyCallback() {

		        @Override
				public void onMapReady(GoogleMap map) {
		            mMap = map;
		        }

		    });

		}
		
		@Override
        public void onResume() {
            super.onResume();
            
            final View v;
            if ((v = getView()) == null) return;
            final MapViewV2 mapView = findMapViewParent(v);
            if (mapView == null) {
                // onCreateView inserts the view into mHost, but the chain of parents may not reach
                // a MapViewV2 yet. The listener retries on each pre-draw, removes itself once an
                // ancestor is found and only then requests the map, so initialisation runs once
                // per resume.
                v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    
                    @Override
					public boolean onPreDraw() {
                        final MapViewV2 mapView = findMapViewParent(v);
                        if (mapView != null) {
                            v.getViewTreeObserver().removeOnPreDrawListener(this);
                            
                            getMapAsync(new OnMapReadyCallback() {
                                
                                @Override
								public void onMapReady(GoogleMap map) {
                                    mMap = map;
                                    // Guarded because onAttached registers the same view on
                                    // Events.MAPVIEW, and a double registration must be avoided.
                                    if (!Events.MAPVIEW.isRegistered(mapView)) Events.MAPVIEW.register(mapView);
                                    initMapViewV2(mapView);
                                }
                                
                            });
                            
                        }
                        return true;
                    }
                    
                });
            } else {
                getMapAsync(new OnMapReadyCallback() {
                    
                    @Override
					public void onMapReady(GoogleMap map) {
                        mMap = map;
                        if (!Events.MAPVIEW.isRegistered(mapView)) Events.MAPVIEW.register(mapView);
                        initMapViewV2(mapView);
                    }
                    
                });                
            }
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
		    final GoogleMap map;
		    
		    if ((map = getMap()) != null) {
    		    if (hidden) {
                    if (map.isMyLocationEnabled()) {
                        map.setLocationSource(null);
                        map.setMyLocationEnabled(false);
                    }
    		    } else {
                    if (!map.isMyLocationEnabled()) {
                        map.setLocationSource(new LocationSource() {
                            
                            // Null until the first activate call; its null state is what makes
                            // activate register on the geolocation bus and request active updates
                            // only once per source.
                            private OnLocationChangedListener mListener = null;
                
                            @Override
                            public void activate(OnLocationChangedListener listener) {
                                if (mListener == null) {
                                    Events.GEOLOCATION.register(this);
                                    Log.e("MAP_VIEW","REGISTER_ACTIVE onHiddenChanged");
                                    Locations.LISTENER.registerActive();
                                }
                                mListener = listener;
                                final Location location;
                                // Pushes the location that Locations.LISTENER returns for the
                                // current time and a 3600000 ms span, when there is one, so the
                                // user's dot appears without waiting for the next geolocation
                                // event.
                                if ((location = Locations.LISTENER.getLocation(
                                        System.currentTimeMillis(),
                                        3600000L
                                )) != null) mListener.onLocationChanged(location);
                              }
                
                              @Override
                              public void deactivate() {
                                  if (mListener != null) {
                                      Events.GEOLOCATION.unregister(this);
                                      Locations.LISTENER.unregisterActive();
                                      Log.e("MAP_VIEW","UNREGISTER_ACTIVE onHiddenChanged");
                                  }
                              }
                              
                              // Reached through Events.GEOLOCATION after activate registered this
                              // source; it reads the location again from Locations.LISTENER
                              // instead of using the event itself.
                              public void onEvent(Locations.Event event) {
                                  if (mListener != null) {
                                      final Location location;
                                      if ((location = Locations.LISTENER.getLocation(
                                              System.currentTimeMillis(),
                                              3600000L
                                      )) != null) mListener.onLocationChanged(location);
                                  }
                              }
                
                        });
                        map.setMyLocationEnabled(true);
                    }
    		    }
		    }
		    
		    super.onHiddenChanged(hidden);
		}
		
		@Override
		public void onPause() {
		    final GoogleMap map;
		    if ((map = getMap()) != null) {
                if (map.isMyLocationEnabled()) {
                    map.setLocationSource(null);
                    map.setMyLocationEnabled(false);
                }
		    }
            super.onPause();
		}
		
		// on older API levels the map surface is made transparent
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // The fragment is added with no container, so its view would be shown nowhere; it is
		    // placed by hand into the host view group that MapViewV2.onAttached found in the
		    // layout.
		    final View v = super.onCreateView(inflater, container, savedInstanceState);
		    if (mHost != null) mHost.addView(v);
		    // Below API 16 the first SurfaceView found depth-first under the map view gets a
		    // transparent background colour; when none is found nothing changes.
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && v instanceof ViewGroup) {
                final View surfaceView;
                if ((surfaceView = findSurfaceView((ViewGroup)v)) != null) surfaceView.setBackgroundColor(0);
		    }
		    return v;
		}
		
		private View findSurfaceView(ViewGroup v) {
            for (int i=0; i<v.getChildCount(); i++) {
                final View w = v.getChildAt(i);
                if (w instanceof SurfaceView) return w;
                if (w instanceof ViewGroup) {
                    final View rec;
                    if ((rec = findSurfaceView((ViewGroup)w)) != null) return rec;
                }
            }
            return null;
		}
		
		/**
		 * Walks up through parents and returns the first MapViewV2, or null when a view without a
		 * parent is reached first.
		 */
		private MapViewV2 findMapViewParent(View view) {
		    final View v;
		    if ((v = (View)view.getParent()) == null) return null;
		    else if (v instanceof MapViewV2) return (MapViewV2)v;
		    else return findMapViewParent(v);
		}
		
		/**
		 * Hands the map to the view, then switches to stored tiles when the device has no
		 * connection and offline map data exist for the current source.
		 */
		private void initMapViewV2(MapViewV2 mapView) {
		    mapView.initMap(getMap());
            final GoogleMap map;
            if (
                    ((map = getMap()) != null)
                    && !ConnectivityReceiver.Connectivity.MANAGER.isConnected()
                    && OfflineMap.DATA.isAvailable()
            ) {
                final String source = App.get().getSource();
             // Each tile is read from the offline data for the source, x, y and zoom; a null
             // result or any exception yields NO_TILE, so that square stays empty instead of
             // failing the overlay. The tiles are declared as 256 by 256.
             TileProvider tileProvider = new TileProvider() {

                 public Tile getTile(int x, int y, int zoom) {
                     try {
                         byte[] image = OfflineMap.DATA.getTileData(source,x,y,zoom);
                         if(image == null)
                             return NO_TILE;
                         Tile tile = new Tile(256, 256, image);
                         return tile;
                     } catch (Exception e) {
                         Log.e("TILES", "Failed to get tile from mbtiles.", e);
                         return NO_TILE;
                     }
                 }
             };
             // With the base map type off, only the tile overlay is drawn; the zIndex of -1 keeps
             // it beneath any other overlays. getZoomExtremes then limits the zoom to the stored
             // zoom levels.
             map.setMapType(GoogleMap.MAP_TYPE_NONE);
             map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(-1));
		    }
		}
		
		@Override
		public void onDestroyView() {
		    
		    final View v;
		    
		    if ((v = getView()) != null) {
		        final View parent;
		        if ((parent = (View)v.getParent()) instanceof MapViewV2) ((MapViewV2<?>)parent).clearMap();
		    }
		    
		    final Activity activity = (Activity)getContext();
		    final Window window;
		    if ((window = activity.getWindow()) != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    if (v != null && v.getParent() != null) ((ViewGroup)v.getParent()).removeView(v);
			super.onDestroyView();
		}
		
	}
	
	/**
	 * Source of the items to place. Positional access (getCount, getItem, getCoordinates(int))
	 * drives updateMap and fit; per-item access drives selection and marker reuse. It notifies
	 * changes through the registered DataSetObserver.
	 */
	public interface MapAdapter<T> {
		/**
		 * Marker icon with its anchor. It holds either a drawable resource (drawableRes non-zero,
		 * bitmap null) or a bitmap (drawableRes 0); every consumer tests drawableRes == 0 to pick
		 * the bitmap. u and v are the anchor as fractions of the icon's width and height.
		 */
		class AnchoredDrawable {
			
			public final int drawableRes;
			public final float u, v;
			public final Bitmap bitmap;
            
            public AnchoredDrawable(int drawableRes, float u, float v) {
                this.bitmap = null;
                this.drawableRes = drawableRes;
                this.u = u; this.v = v;
            }
			
			public AnchoredDrawable(Bitmap drawable, float u, float v) {
				this.bitmap = drawable;
				this.drawableRes = 0;
				this.u = u; this.v = v;
			}
			
		}
		/**
		 * Icon whose final image is loaded from a URL. Each time one is applied to a marker,
		 * MapView.Helper is asked for the image, and the loaded bitmap comes back through
		 * onEvent(DynamicMarkerReadyEvent).
		 */
		class DynamicAnchoredDrawable extends AnchoredDrawable implements Dynamic {
		    
		    private final String mUrl;
		    
	         public DynamicAnchoredDrawable(int drawableRes, float u, float v, String url) {
                 super(drawableRes, u, v);
                 mUrl = url;
             }
            
            public DynamicAnchoredDrawable(Bitmap drawable, float u, float v, String url) {
                super(drawable, u, v);
                mUrl = url;
            }

            @Override
            public String getImageUrl() {
                return mUrl;
            }
		    
		}
		interface Dynamic {
		    String getImageUrl();
		}
		/**
		 * A null result means the item has no place on the map; fit, updateMap and onItemsFetched
		 * all skip such items.
		 */
		public Coordinates getCoordinates(int position);
		public int getCount();
		public T getItem(int position);
		public void registerDataSetObserver(DataSetObserver observer);
		public void unregisterDataSetObserver(DataSetObserver observer);
		
		public Coordinates getCoordinates(T item);
		/**
		 * Used in pixels by updateMarkers to shrink the visible area: half of it from the left and
		 * right edges and all of it from the top. getMarkerAreaBottomPadding is taken from the
		 * bottom.
		 */
		public int getMarkerHeight();
		public int getMarkerAreaBottomPadding();
		/**
		 * The selected flag asks for the highlighted variant. A null result leaves an existing
		 * marker's icon unchanged, and in forced real-marker mode it means no marker is created
		 * for the item.
		 */
		public AnchoredDrawable getMarkerItemDrawable(T item, boolean selected);
	}
	
	/**
	 * Receives null when the selection is cleared, including when updateMap finds that the
	 * selected item has no marker any more.
	 */
	public interface OnSelectionChangedListener<T> {
		public void onSelectionChanged(T item);
	}
	
	public interface OnMarkerClickListener<T> {
		/**
		 * alreadySelected is true when the tapped marker's item was already selected, and also for
		 * every call through performItemClick. Only performItemClick uses the returned value.
		 */
		public boolean onMarkerItemClick(T item, boolean alreadySelected);
	}
	
	public interface OnCameraChangedListener {
		public void onCameraChanged(float latitude, float longitude, float zoom);
	}
	
	/**
	 * Posted on Events.MAPVIEW when updateRealMarkers hides or shows the dots in bulk.
	 * onEventMainThread turns it into the visibility of the dots_display_message view.
	 */
	private enum DotsDisplayEvent implements Events.Event {
		DOTS_SHOWN,
		DOTS_HIDDEN,
	}
	
	/**
	 * Quad tree entry whose point has latitude as x and longitude as y, matching the Bounds built
	 * from latitude and longitude ranges in updateMarkers.
	 */
	private static class QuadTreeItem<T> implements PointQuadTree.Item {
		
		public final T item;
		private final com.google.maps.android.geometry.Point mPoint;
		
		public QuadTreeItem(T item, double latitude, double longitude) {
			this.item = item;
			this.mPoint = new com.google.maps.android.geometry.Point(latitude, longitude);
		}

		@Override
		public com.google.maps.android.geometry.Point getPoint() { return mPoint; }
		
	}
	
	/**
	 * Keys are the shape options or LatLng objects given by callers, and values are the map
	 * objects drawn from them, or null while there is no map. updateMap redraws every key, so the
	 * keys alone define what is shown after each redraw.
	 */
	protected final Map<Object,Object> mShapes = new HashMap<Object,Object>(4);
	private boolean mMyLocation = false;
	protected GoogleMap mMap = null;
	/**
	 * Holds every marker that can carry an item, including pooled markers whose value is null
	 * while free. It is null before initMap and after clearMap, and several methods treat that as
	 * a map that is not ready.
	 */
	protected Map<Marker,T> mItemLookup = null;
	/**
	 * Inverse of mItemLookup, limited to markers that currently show an item; selection and reuse
	 * look up markers here.
	 */
	protected Map<T,Marker> mMarkerLookup = null;
	/**
	 * Built by updateMap in dot mode from the adapter's coordinates. It is null in forced
	 * real-marker mode, where updateMarkers searches nothing.
	 */
	private PointQuadTree<QuadTreeItem<T>> mQuadTree = null;
	/**
	 * One gray dot marker per item with coordinates, created by updateMap in dot mode and never
	 * removed until the next redraw.
	 */
	private Map<T,Marker> mDotLookup = null;
	/**
	 * Dots currently covered by a real marker; onItemsFetched adds them when it assigns a marker
	 * and removes them when the marker is released.
	 */
	private List<Marker> mDisabledDots = null;
	private boolean mUseRealMarkers = false;
	/**
	 * Starts true so that the first updateMap posts DOTS_SHOWN; afterwards it tracks whether
	 * updateRealMarkers hid all dots because more than 500 were in view.
	 */
	private boolean mTooManyDots = true;
	/**
	 * Fades a real marker in over its dot; created in initMap, so it exists whenever the lookups
	 * do.
	 */
	private Animation mAnimations = null;
	private MapAdapter<T> mAdapter = null;
	
	/**
	 * Camera fallback used while there is no map; clearMap refreshes it from the last camera so
	 * initMap can restore the same view.
	 */
	protected LatLng mCenter = null;
	protected float mZoom = DEFAULT_ZOOM;
	private boolean mTraffic = false;
	private boolean mSatellite = false;
	private boolean mCompass = false;
	/**
	 * Set when fit is called before the map or lookups exist; updateMap runs the pending fit once
	 * and clears it.
	 */
	private boolean mFitOnInit = false;
	private boolean mFitOnInitIncludesUserMarkers = false;
	/**
	 * Item to reselect after each redraw; selectItem sets it, and updateMap selects it again when
	 * a marker for it exists.
	 */
	private T mItemToSelectOnInit = null;
	private T mSelectedItem = null;
	
	protected OnSelectionChangedListener<T> mSelectionListener = null;
	private OnMarkerClickListener<T> mMarkerListener = null;
	protected OnCameraChangedListener mCameraListener = null;
	
	/**
	 * Zoom at the last full mode decision in updateMarkers; a change of more than 0.1 from it
	 * re-evaluates the mode from scratch.
	 */
	private float mLastZoom = 0;
	
	/**
	 * Each constructor gives the view an id and inflates the content layout. Android saves view
	 * state only for views with an id, so onSaveInstanceState needs one.
	 */
	protected MapViewV2(Context context, int id, int contentLayout) {
		super(context);
		setId(id);
		createContent(context, contentLayout);
	}
	
	public MapViewV2(Context context, int contentLayout) {
		super(context);
		setId(generateContainerId());
		createContent(context, contentLayout);
	}
	
	protected MapViewV2(Context context, AttributeSet attrs, int contentLayout) {
		super(context, attrs);
		setId(generateContainerId());
		createContent(context, contentLayout);
	}
	
	/**
	 * Forwards to the marker listener as if the item's marker had been tapped while already
	 * selected; returns false when no listener is set.
	 */
	public boolean performItemClick(T item) {
		final OnMarkerClickListener<T> listener = mMarkerListener;
		return listener != null && listener.onMarkerItemClick(item, true);
	}
	
	public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
		mSelectionListener = listener;
	}
	
	public void setOnMarkerClickListener(OnMarkerClickListener<T> listener) {
		mMarkerListener = listener;
	}
	
	public void setOnCameraChangedListener(OnCameraChangedListener listener) {
		mCameraListener = listener;
	}
	
	@Override
	protected void onAttached() {
		final View host;
		if (mMapFragment == null && (host = findViewById(R.id.map_fragment)) instanceof ViewGroup) {
			(mMapFragment = new MapFragment()).mHost = (ViewGroup)host;
			// Added by tag only, with no container id; MapFragment.onCreateView places the map
			// view into mHost instead. commitAllowingStateLoss lets this run even after the
			// activity has saved its state.
			getFragments().beginTransaction().add(mMapFragment, null).commitAllowingStateLoss();
		}
		mDetached = false;
        // Computed here because setVisibility may not be called again after attaching, and
        // setMyLocationEnabled and initMap read this flag.
        mHidden = getVisibility() != VISIBLE;
		if (!Events.MAPVIEW.isRegistered(this)) Events.MAPVIEW.register(this);
        final GoogleMap map;
        if (!mHidden && mMyLocation && (map = mMap) != null) {
            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    
                    private OnLocationChangedListener mListener = null;
        
                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE onAttached");
                            Locations.LISTENER.registerActive();
                        }
                        mListener = listener;
                        final Location location;
                        if ((location = Locations.LISTENER.getLocation(
                                System.currentTimeMillis(),
                                3600000L
                        )) != null) mListener.onLocationChanged(location);
                      }
        
                      @Override
                      public void deactivate() {
                          if (mListener != null) {
                              Events.GEOLOCATION.unregister(this);
                              Locations.LISTENER.unregisterActive();
                              Log.e("MAP_VIEW","UNREGISTER_ACTIVE onAttached");
                          }
                      }
                      
                      public void onEvent(Locations.Event event) {
                          if (mListener != null) {
                              final Location location;
                              if ((location = Locations.LISTENER.getLocation(
                                      System.currentTimeMillis(),
                                      3600000L
                              )) != null) mListener.onLocationChanged(location);
                          }
                      }
        
                });
                map.setMyLocationEnabled(true);
            }
            // Restarts the recentering loop that onDetached's callback removal or a previous stop
            // may have ended.
            if (mAutoCenter) setAutoCenterOnMyLocation(true);
        }
	}
	
	@Override
	protected void onDetached() {
		removeCallbacks(mResizeCallback);
		Events.MAPVIEW.unregister(this);
		mDetached = true;
		final GoogleMap map;
		if ((map = mMap) != null) {
		    try {
		        map.setLocationSource(null);
		        map.setMyLocationEnabled(false);
		    } catch (Exception e) {
		        // ignored while detaching
		    }
		} 
		// Only a view that added a fragment removes it. Dropping the reference lets the next
		// attach add a fresh fragment, and clearMap stores the camera for that new map.
		if (mMapFragment != null) {
			getFragments().beginTransaction().remove(mMapFragment).commitAllowingStateLoss();
			mMapFragment = null;
			clearMap();
		}
	}

	/**
	 * Works when the context is a FragmentActivity or a ContextWrapper whose base context is one;
	 * any other context ends in a ClassCastException.
	 */
	private FragmentManager getFragments() {
		final Context context = getContext();
		return ((FragmentActivity)(context instanceof FragmentActivity ? context : ((ContextWrapper)context).getBaseContext())).getSupportFragmentManager();
	}

	public void setVisibilityFilterBarPlaceholder(int visibility) {
        final View filterBarPlaceholder;
        if ((filterBarPlaceholder = findViewById(R.id.filterBarPlaceholder)) != null) {
            filterBarPlaceholder.setVisibility(visibility);
        }
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		mHidden = visibility != VISIBLE;
		final GoogleMap map = mMap;
        if (!mHidden && !mDetached && mMyLocation && map != null) {
            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    
                    private OnLocationChangedListener mListener = null;
        
                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE setVisibility");
                            Locations.LISTENER.registerActive();
                        }
                        mListener = listener;
                        final Location location;
                        if ((location = Locations.LISTENER.getLocation(
                                System.currentTimeMillis(),
                                3600000L
                        )) != null) mListener.onLocationChanged(location);
                      }
        
                      @Override
                      public void deactivate() {
                          if (mListener != null) {
                              Events.GEOLOCATION.unregister(this);
                              Locations.LISTENER.unregisterActive();
                              Log.e("MAP_VIEW","UNREGISTER_ACTIVE setVisibility");
                          }
                      }
                      
                      public void onEvent(Locations.Event event) {
                          if (mListener != null) {
                              final Location location;
                              if ((location = Locations.LISTENER.getLocation(
                                      System.currentTimeMillis(),
                                      3600000L
                              )) != null) mListener.onLocationChanged(location);
                          }
                      }
        
                });
                map.setMyLocationEnabled(true);
            }
            if (mAutoCenter) setAutoCenterOnMyLocation(true);
        } else if (map != null && map.isMyLocationEnabled()) {
            map.setLocationSource(null);
            map.setMyLocationEnabled(false);
			
        }
	}
	
	/**
	 * Moves the data observer from the old adapter to the new one before redrawing, so only the
	 * current adapter triggers updateMap; a null adapter leaves only shapes on the map.
	 */
	public void setAdapter(MapAdapter<T> adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		updateMap();
	}

	public MapAdapter<T> getAdapter() { return mAdapter; }
	
	/**
	 * Clears everything drawn and unhooks the listeners, but first stores the camera zoom and
	 * target in mZoom and mCenter. Nulling the lookups makes the other methods treat the view as
	 * having no map until initMap runs again.
	 */
	public void clearMap() {
		if (mMap != null) {
			mMap.clear();
			mMap.setOnMarkerClickListener(null);
			final CameraPosition camera = mMap.getCameraPosition();
			mZoom = camera.zoom;
			mCenter = camera.target;
			mMap.setOnMapClickListener(null);
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMarkerDragListener(null);
		}
		mShapes.clear();
		mMap = null;
		mItemLookup = null;
		mMarkerLookup = null;
		mDotLookup = null;
		mDisabledDots = null;
		mQuadTree = null;
	}
	
	/**
	 * Prefers the live camera target and falls back to the cached mCenter when there is no map or
	 * no camera position.
	 */
	public LatLng getCenter() {
        final GoogleMap map;
        if ((map = mMap) == null) {
            return mCenter;
        }
	    CameraPosition camera = map.getCameraPosition();
	    return camera == null ? mCenter : camera.target;
	}
	
	public float getZoom() {
	    final GoogleMap map;
	    if ((map = mMap) == null) return mZoom;
	    else return map.getCameraPosition().zoom;
	}

	public void zoomIn() {
		final GoogleMap map;
		if ((map = mMap) != null) map.animateCamera(CameraUpdateFactory.zoomBy(0.5f));
	}

	public void zoomOut() {
		final GoogleMap map;
		if ((map = mMap) != null) {
			mZoom -= 0.5f;
			map.animateCamera(CameraUpdateFactory.zoomBy(-0.5f));
		}
	}
	
	/**
	 * Stores the center even without a map; initMap later moves the camera to it with mZoom.
	 */
	public void setCenter(float latitude, float longitude, boolean animate) {
	    mCenter = new LatLng(latitude, longitude);
	    final GoogleMap map;
	    if ((map = mMap) != null) {
	        final CameraUpdate update = CameraUpdateFactory.newLatLng(mCenter);
	        if (animate) map.animateCamera(update);
	        else map.moveCamera(update);
	    }
	}
	
	public void setZoom(float zoom, boolean animate) {
	    mZoom = zoom;
	    final GoogleMap map;
	    if ((map = mMap) != null) {
	        final CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
	        if (animate) map.animateCamera(update);
	        else map.moveCamera(update);
	    }
	}
	
	/**
	 * With no known center the zoom is computed for latitude 45. zoomLevel returns the current
	 * mZoom when there is no map or the view has no size yet, so before layout this call leaves
	 * the zoom unchanged.
	 */
	public void setZoom(float latitudeSpan, float longitudeSpan, boolean animate) {
	    mZoom = zoomLevel(mCenter == null ? 45 : (float)mCenter.latitude, latitudeSpan, longitudeSpan);
	    final GoogleMap map;
	    if ((map = mMap) != null) {
	        final CameraUpdate update = CameraUpdateFactory.zoomTo(mZoom);
	        if (animate) map.animateCamera(update);
	        else map.moveCamera(update);
	    }
	}
	
	public void setCenterAndZoom(float latitude, float longitude, float zoom, boolean animate) {
	    mCenter = new LatLng(latitude, longitude);
	    mZoom = zoom;
    	final GoogleMap map;
    	if ((map = mMap) != null) {
    		final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCenter, zoom);
    		if (animate) map.animateCamera(update);
            else map.moveCamera(update);
	    }
	}
	
	/**
	 * The center is stored first so that zoomLevel works from the new latitude.
	 */
	public void setCenterAndZoom(float latitude, float longitude, float latitudeSpan, float longitudeSpan, boolean animate) {
		mCenter = new LatLng(latitude, longitude);
        mZoom = zoomLevel(mCenter == null ? 45 : (float)mCenter.latitude, latitudeSpan, longitudeSpan);
    	final GoogleMap map;
    	if ((map = mMap) != null) {
    		final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCenter, mZoom);
    		if (animate) map.animateCamera(update);
            else map.moveCamera(update);
	    }
	}
	
	public void setCenter(float latitude, float longitude) { setCenter(latitude, longitude, false); }
	public void setZoom(float zoom) { setZoom(zoom, false); }
	public void setZoom(float latitudeSpan, float longitudeSpan) { setZoom(latitudeSpan, longitudeSpan, false); }
	public void setCenterAndZoom(float latitude, float longitude, float zoom) { setCenterAndZoom(latitude, longitude, zoom, false); }
	public void setCenterAndZoom(float latitude, float longitude, float latitudeSpan, float longitudeSpan) { setCenterAndZoom(latitude, longitude, latitudeSpan, longitudeSpan, false); }
	
	/**
	 * When true, onSizeChanged schedules a fit 500 ms after the size settles.
	 */
	public void setZoomOnResize(final boolean zoomOnResize) {
		this.zoomOnResize = zoomOnResize;
	}

	private boolean zoomOnResize = false;
	
	public boolean isSatellite() { return mSatellite; }
	/**
	 * Hybrid shows satellite imagery with labels; the flag is kept so initMap applies it to a map
	 * created later.
	 */
	public void setSatellite(boolean satellite) {
		mSatellite = satellite;
		if (mMap == null) return;
		mMap.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
	}
	
	public boolean isTraffic() { return mTraffic; }
	public void setTraffic(boolean traffic) {
		mTraffic = traffic;
		if (mMap == null) return;
		mMap.setTrafficEnabled(traffic);
	}
	
	public boolean isCompass() { return mCompass; }
	public void setCompass(boolean compass) {
		mCompass = compass;
		if (mMap == null) return;
		mMap.getUiSettings().setCompassEnabled(!mCompass);
	}
	
	public void addShape(Object shape) { addShape(shape, false); }
	/**
	 * Without a map the shape is only recorded and gets drawn by the next updateMap. A LatLng is
	 * drawn as a dot marker centered on the point. Unless dontUpdate is set, updateMap redraws
	 * everything at once, shapes and items alike.
	 */
	public void addShape(Object shape, boolean dontUpdate) {
		if (mMap == null) mShapes.put(shape, null);
		else if (shape instanceof PolygonOptions) mShapes.put(shape, mMap.addPolygon((PolygonOptions)shape));
		else if (shape instanceof PolylineOptions) mShapes.put(shape, mMap.addPolyline((PolylineOptions)shape));
		else if (shape instanceof CircleOptions) mShapes.put(shape, mMap.addCircle((CircleOptions)shape));
		else if (shape instanceof MarkerOptions) mShapes.put(shape, mMap.addMarker((MarkerOptions)shape));
		else if (shape instanceof LatLng) mShapes.put(shape, mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot)).position((LatLng)shape)));
		if (!dontUpdate) updateMap();
	}
	
	public void removeShape(Object shape) { removeShape(shape, false); }
	/**
	 * Removes only the key. The map object stays drawn until updateMap clears and redraws the map,
	 * which happens right away unless dontUpdate is set.
	 */
	public void removeShape(Object shape, boolean dontUpdate) {
		mShapes.remove(shape);
		if (!dontUpdate) updateMap();
	}
	
	/**
	 * Removes a polyline from the map immediately without a full redraw; anything other than a
	 * drawn Polyline stored for those options is left alone.
	 */
	public void removePolylineFromMap(PolylineOptions options) {
		final Object shape = mShapes.get(options);
		if (shape instanceof Polyline) {
			mShapes.remove(options);
			((Polyline)shape).remove();
		}
	}

	public void deselectAll() {
		selectItem(null);
	}
	
	public void selectItem(T item) { selectItem(item, false); }
	/**
	 * Needs both a map and mMarkerLookup. It first restores the previous selection to its
	 * unselected icon, then gives the new item its selected icon. skipEvent suppresses the info
	 * window and the camera move, as marker taps do.
	 */
	protected void selectItem(T item, boolean skipEvent) {
		final GoogleMap map;
		final Map<T,Marker> markers;
		if (
				(map = mMap) != null &&
				(markers = mMarkerLookup) != null
		) {
			// The previous item's unselected snippet carries only its colour, as "#<color>:", or
			// is empty when determineMarkerColor returns 0.
			if (mSelectedItem != null) {
				final Marker marker;
				if ((marker = markers.get(mSelectedItem)) != null) {
					final MapAdapter<T> adapter;
					if ((adapter = mAdapter) == null) {
						marker.setIcon(BitmapDescriptorFactory.defaultMarker());
					} else {
						final MapAdapter.AnchoredDrawable drawable;
						if ((drawable = adapter.getMarkerItemDrawable(mSelectedItem, false)) != null) {
							marker.setAnchor(drawable.u, drawable.v);
							if (drawable.drawableRes == 0) {
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(marker), drawable.bitmap)));
							} else {
								marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(marker), BitmapFactory.decodeResource(getResources(), drawable.drawableRes))));
							}
							final int color = determineMarkerColor(adapter, mSelectedItem);
							marker.setSnippet(color == 0 ? "" : "#" + color + ":");
							if (drawable instanceof MapAdapter.Dynamic) MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)drawable).getImageUrl());
						}
					}
				}
			}
			final Marker marker;
			// A null item, or one without a marker, falls through to clearing the selection; that
			// is how deselectAll works.
			if ((marker = markers.get(item)) != null) {
				mItemToSelectOnInit = item;
				mSelectedItem = item;
				if (mSelectionListener != null) mSelectionListener.onSelectionChanged(item);
				final MapAdapter<T> adapter;
				if ((adapter = mAdapter) == null) {
					marker.setIcon(BitmapDescriptorFactory.defaultMarker());
				} else {
					final MapAdapter.AnchoredDrawable drawable;
					if ((drawable = adapter.getMarkerItemDrawable(item, true)) != null) {
						marker.setAnchor(drawable.u, drawable.v);
						if (drawable.drawableRes == 0) {
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(marker), drawable.bitmap)));
						} else {
							marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(mItemLookup.get(marker), BitmapFactory.decodeResource(getResources(), drawable.drawableRes))));
						}
						// The selected snippet here is just "selected", while updateMap and
						// onItemsFetched prefix it with the colour when there is one.
						marker.setSnippet("selected");
						if (drawable instanceof MapAdapter.Dynamic) MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)drawable).getImageUrl());
					}
				}
				if (!skipEvent) {
					marker.showInfoWindow();
					final Coordinates coordinates;
					if (adapter != null && (coordinates = adapter.getCoordinates(item)) != null) {
						// With auto-center on, fit includes the user's location, so the selection
						// does not pull the camera away from the user; otherwise only forced
						// real-marker mode centers on the item.
						if (mMyLocation && mAutoCenter) {
							fit(true, true);
						} else if (getForceUseRealMarkers()) {
							setCenter((float)coordinates.latitude, (float)coordinates.longitude, true);
						}
					}
				}
			} else {
				// The item has no marker, so the pending and current selections are both cleared
				// and the listener hears null.
				mItemToSelectOnInit = null;
				mSelectedItem = null;
				if (mSelectionListener != null) mSelectionListener.onSelectionChanged(null);
			}
		} else {
			// Without a map the item is only remembered; updateMap selects it once its marker
			// exists.
			mItemToSelectOnInit = item;
			mSelectedItem = item;
		}
	}
	
	/**
	 * Hook called at the end of each updateMap that had an adapter, after the pending selection
	 * was restored.
	 */
	protected void selectOnInit() {
	    
	}
	
	public T getSelectedItem() { return mSelectedItem; }
	
	public boolean isAutoCenterOnMyLocation() {
		return mAutoCenter;
	}
	
	/**
	 * Returns false only when location permission is missing, in which case a permission screen is
	 * started. With my-location off, the flag is stored and nothing moves until
	 * setMyLocationEnabled or initMap calls back here.
	 */
	public boolean setAutoCenterOnMyLocation(boolean autoCenter) {
		mAutoCenter = autoCenter;
        if (autoCenter) {
            final Context context = getContext();
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the view's context is not assumed to be
                // an Activity.
                final Intent intent = new Intent(context, LocationPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                return false;
            }
        }
        if (!mMyLocation) return true;
		if (autoCenter) {
			final Location location;
			if ((location = getMyLocation()) != null) {
				final float lat = (float)location.getLatitude();
				final float lon = (float)location.getLongitude();
				if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
					final GoogleMap map = mMap;
					// The zoom never drops below 13. A camera at zoom 15 stays at 15 and one at 10
					// moves to 13; with no map, 13 is used.
					setCenterAndZoom(lat, lon, map == null ? 13 : Math.max(13, map.getCameraPosition().zoom), true);
				}
			}
			// Removing first keeps a single loop running however often auto-center is switched on.
			removeCallbacks(mCenterOnUserDelayed);
			postDelayed(mCenterOnUserDelayed, mCenterDelay);
		} else {
			removeCallbacks(mCenterOnUserDelayed);
			final Activity activity;
			if (getContext() instanceof Activity) {
                activity = (Activity)getContext();
			} else if (getContext() instanceof ContextWrapper){
                activity = (Activity)((ContextWrapper)getContext()).getBaseContext();
			} else {
                Log.e("MapViewV2", "error : fail to cast to Activity");
                return true;
			}
			// Stops keeping the screen on, which the center loop turns on while it runs.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

        return true;
	}
	
	/**
	 * The flag is stored even when permission is missing, so a later call or initMap can act on
	 * it. The layer itself changes only when a map exists.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocation = enabled;
        if (enabled) {
            final Context context = getContext();
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                final Intent intent = new Intent(context, LocationPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                return;
            }
        }
		final GoogleMap map;
		if ((map = mMap) == null) return;
		// The layer is shown only while attached and visible, so hidden or detached views do not
		// hold active location updates.
		final boolean enable = !mDetached && !mHidden && mMyLocation;
		if (enable) {
		    if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
    		        
    		        private OnLocationChangedListener mListener = null;

                    @Override
                    public void activate(OnLocationChangedListener listener) {
    		            if (mListener == null) {
                            Events.GEOLOCATION.register(this);
    		                Log.e("MAP_VIEW","REGISTER_ACTIVE setMyLocationEnabled");
                            Locations.LISTENER.registerActive();
    		            }
    		            mListener = listener;
    		            final Location location;
    		            if ((location = Locations.LISTENER.getLocation(
       		                    System.currentTimeMillis(),
    		                    3600000L
    		            )) != null) mListener.onLocationChanged(location);
                      }

                      @Override
                      public void deactivate() {
                          if (mListener != null) {
                              Events.GEOLOCATION.unregister(this);
                              Locations.LISTENER.unregisterActive();
                              Log.e("MAP_VIEW","UNREGISTER_ACTIVE setMyLocationEnabled");
                          }
                      }
                      
                      public void onEvent(Locations.Event event) {
                          if (mListener != null) {
                              final Location location;
                              if ((location = Locations.LISTENER.getLocation(
                                      System.currentTimeMillis(),
                                      3600000L
                              )) != null) mListener.onLocationChanged(location);
                          }
                      }

    		    });
    		    map.setMyLocationEnabled(true);
		    }
		} else {
		    if (map.isMyLocationEnabled()) {
                map.setLocationSource(null);
    		    map.setMyLocationEnabled(false);
		    }
		}
		// Re-centers at once and restarts the loop when auto-center was already requested.
		if (mMyLocation && mAutoCenter) setAutoCenterOnMyLocation(true);
	}
	
	/**
	 * Returns null when permission is missing (after starting the permission screen), when there
	 * is no map, or when the location layer is off.
	 */
	public Location getMyLocation() {
        final Context context = getContext();
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            final Intent intent = new Intent(context, LocationPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
            return null;
        }
		final GoogleMap map = mMap;
		return (map != null && mMyLocation && map.isMyLocationEnabled())
        ? Locations.LISTENER.getLocation(
            System.currentTimeMillis(),
            3600000L
        ) : null;
	}
	
	public void fit(boolean includeMyLocation) { fit(includeMyLocation, false); }
	public void fitOnResize(boolean includeMyLocation, boolean animate) { fit(includeMyLocation, animate); }
	/**
	 * Computes bounds over shapes, adapter items and optionally the user, then sets center and
	 * zoom from them. The returned value is false only when the user's location was asked for
	 * without permission; the fit still runs in that case, just without the user's position.
	 */
	public boolean fit(boolean includeMyLocation, boolean animate) {
	    mIncludeUserMarker = includeMyLocation;
        boolean hasPermissionLocation = true;
        if (includeMyLocation) {
            final Context context = getContext();
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                hasPermissionLocation = false;
                final Intent intent = new Intent(context, LocationPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        }
		final GoogleMap map;
		final Map<Marker,T> markers;
		// Before initMap, or after clearMap, the fit is deferred; updateMap runs it once the map
		// is drawn and returns true meanwhile.
		if (
				(map = mMap) == null ||
				(markers = mItemLookup) == null
		) {
			mFitOnInit = true;
			mFitOnInitIncludesUserMarkers = mIncludeUserMarker;
			return true;
		}
		// The bounds are a RectF whose left and right hold latitudes and whose top and bottom hold
		// longitudes; grow creates it on the first point. Keys are copied so subclasses' fitOn
		// cannot disturb the iteration.
		final Object[] keys = mShapes.keySet().toArray();
		RectF bounds = null;
		for (Object s : keys) {
			if (!fitOn(s)) continue;
			if (s instanceof PolygonOptions) {
				final List<LatLng> polygon = ((PolygonOptions)s).getPoints();
				for (LatLng point : polygon) bounds = grow(bounds, point);
			} else if (s instanceof PolylineOptions) {
				final List<LatLng> polyline = ((PolylineOptions)s).getPoints();
				for (LatLng point : polyline) bounds = grow(bounds, point);
			} else if (s instanceof CircleOptions) {
				// A circle counts as its four points at the given radius along bearings 0, 90, 180
				// and 270 degrees from the center.
				final CircleOptions circle = (CircleOptions)s;
				final double radius = circle.getRadius();
				final LatLng center = circle.getCenter();
				bounds = grow(bounds, SphericalUtil.computeOffset(center, radius, 180));
				bounds = grow(bounds, SphericalUtil.computeOffset(center, radius, 0));
				bounds = grow(bounds, SphericalUtil.computeOffset(center, radius, 270));
				bounds = grow(bounds, SphericalUtil.computeOffset(center, radius, 90));
			} else if (s instanceof MarkerOptions) {
				final LatLng position = ((MarkerOptions)s).getPosition();
				bounds = grow(bounds, position);
			} else if (includeMyLocation && s instanceof LatLng) {
				final LatLng position = (LatLng)s;
				bounds = grow(bounds, position);
			}
		}
		final MapAdapter<T> adapter;
		if ((adapter = mAdapter) != null) {
			for (int i=0, m=adapter.getCount(); i<m; i++) {
				final Coordinates coordinates;
				if ((coordinates = adapter.getCoordinates(i)) != null) bounds = grow(bounds, (float)coordinates.latitude, (float)coordinates.longitude);
			}
		}
		if (includeMyLocation && mMyLocation) {
			final Location location;
			if ((location = Locations.LISTENER.getLocation(
			        System.currentTimeMillis(),
			        3600000L
			)) != null) {
				final float lat = (float)location.getLatitude();
				final float lon = (float)location.getLongitude();
				if (!Float.isNaN(lat) && !Float.isNaN(lon)) bounds = grow(bounds, lat, lon);
			}
		}
		
		// With nothing to fit, the bounds become the current source's center grown by half its
		// extent on each side; the negative inset is what widens the rectangle.
		if (bounds == null) {
		    final String city = App.get().getSource();
		    bounds = new RectF(
	                App.Geolocation.CENTER.getLatitude(city),
	                App.Geolocation.CENTER.getLongitude(city),
	                App.Geolocation.CENTER.getLatitude(city),
	                App.Geolocation.CENTER.getLongitude(city)
            );
		    bounds.inset(App.Geolocation.EXTENT.getLatitude(city) / -2, App.Geolocation.EXTENT.getLongitude(city) / -2);
		}
		
		// Makes the bounds symmetric around the user. For example, with latitudes 48.80 to 48.90
		// and the user at 48.82, dx = max(0.02, 0.08) = 0.08, so the range becomes 48.74 to 48.90
		// and the user ends up at the center.
		if (mAutoCenter && mMyLocation) {
			// include the user's location and make the bounds symmetric around it
			final Location location;
			if ((location = Locations.LISTENER.getLocation(
			        System.currentTimeMillis(),
			        3600000L
			)) != null) {
				final float lat = (float)location.getLatitude();
				final float lon = (float)location.getLongitude();
				if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
				    bounds = grow(bounds, lat, lon);
				    
				    final float w = bounds.width();
		            final float h = bounds.height();
		            if (w > 1.0E-5) {
		                final float dx = Math.max(Math.abs(bounds.left - lat), Math.abs(bounds.right - lat));
		                bounds.left = lat - dx;
		                bounds.right = lat + dx;
		            }
		            if (h > 1.0E-5) {
		                final float dy = Math.max(Math.abs(bounds.top - lon), Math.abs(bounds.bottom - lon));
		                bounds.top = lon - dy;
		                bounds.bottom = lon + dy;
		            }	                
				}
			}
		}

		// A single point, or points on one line, give a zero span that zoomLevel cannot use; 0.001
		// degrees on both axes is used instead.
		final float w = bounds.width();
		final float h = bounds.height();
		if (w < 1.0E-5 || h < 1.0E-5) {
			setCenterAndZoom(bounds.centerX(), bounds.centerY(), 0.001f, 0.001f, animate);
			return hasPermissionLocation;
		}
		// Width is the latitude span and height the longitude span, matching how the RectF was
		// filled.
		setCenterAndZoom(bounds.centerX(), bounds.centerY(), w * 1.0f, h * 1.0f, animate);
		return hasPermissionLocation;
	}
	
	/**
	 * Picks the largest whole zoom at which both spans fit the view, minus one level, capped at
	 * 18. For center 45, spans 0.1 and 0.1 and a 1024 by 1024 view: lat = (latRad(45.1) -
	 * latRad(44.9)) / π ≈ 0.000786, giving z1 = floor(log2(4 / 0.000786)) = 12; lon = 0.1 / 360
	 * gives z2 = floor(log2(14400)) = 13. The result is min(12, 13) - 1 = 11.
	 */
	protected float zoomLevel(float centerLatitude, float latitudeSpan, float longitudeSpan) {
		if (mMap == null || getWidth() <= 0 || getHeight() <= 0) return mZoom;
		final double latitudesRad = latRad(centerLatitude + latitudeSpan) - latRad(centerLatitude - latitudeSpan);
		final double latitudesFull = Math.PI;
		final double lat = latitudesRad / latitudesFull;
		// A negative longitude span, as from bounds crossing the antimeridian, is wrapped by
		// adding 360.
		final float longitudesSpan = longitudeSpan < 0 ? longitudeSpan + 360 : longitudeSpan;
		final float longitudesFull = 360;
		final double lon = longitudesSpan / longitudesFull;
		final double z1 = zoom(getHeight(), 256, lat);
		final double z2 = zoom(getWidth(), 256, lon);
		final double mz = Math.min(z1, z2) - 1.0d;
		final float zoom = (float)Math.min(18.0d, mz);
		return zoom;
	}
	
	/**
	 * Half the Mercator y coordinate of a latitude, after clamping y to ±π, so the result stays
	 * within ±π/2. For 45 degrees, sin ≈ 0.7071 and ln(1.7071 / 0.2929) / 2 ≈ 0.8814, which
	 * returns 0.4407.
	 */
	protected final double latRad(double lat) {
		final double sin = Math.sin(lat * Math.PI / 180);
		final double rad2lat = Math.log((1 + sin) / (1 - sin)) / 2;
		return Math.max(Math.min(rad2lat, Math.PI), -Math.PI) / 2;
	}
	
	/**
	 * Whole zoom level at which the given fraction of a world 256 px wide at zoom 0 fills mapPx
	 * pixels; it is floored so the content never overflows.
	 */
	protected double zoom(double mapPx, double worldPx, double fraction) {
		return Math.floor(Math.log((mapPx / worldPx) / fraction) / Math.log(2));
	}
	
	/**
	 * Hook that lets subclasses leave individual shapes out of fit; by default every shape counts.
	 */
	protected boolean fitOn(Object shape) { return true; }
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		final GoogleMap map;
        if ((map = mMap) == null) return;
		adjustSettings(map.getUiSettings(), enabled);
	}
	
	private RectF grow(RectF bounds, LatLng point) {
		if (point == null) return bounds;
		return grow(bounds, (float)point.latitude, (float)point.longitude);
	}
	
	/**
	 * Points with either coordinate outside ±180 are dropped. A null rectangle starts as the
	 * single point, so callers can start from null.
	 */
	private RectF grow(RectF bounds, float latitude, float longitude) {
		if (latitude < -180 || latitude > 180 || longitude < -180 || longitude > 180) return bounds;
		if (bounds == null) return new RectF(latitude, longitude, latitude, longitude);
		bounds.union(latitude, longitude);
		return bounds;
	}
	
	/**
	 * Runs 100 ms after the last camera change: it saves the position, recomputes which items show
	 * as markers or dots, and only then tells the listener.
	 */
	private final Runnable mCameraChangeDelayed = new Runnable() {
        @Override
        public void run() {
            
            final GoogleMap map = mMap;
            if (map != null) {

                final CameraPosition camera = map.getCameraPosition();
                final LatLng center = camera.target;
                final OnCameraChangedListener listener = mCameraListener;
                savePosition(center.latitude, center.longitude, camera.zoom);
                updateMarkers(map, camera);
                if (listener != null) listener.onCameraChanged((float)center.latitude, (float)center.longitude, camera.zoom);            
            }
            
        }
    };
    
    /**
     * Hook for persisting the camera on each settled camera change; nothing is saved by default.
     */
    protected void savePosition(double latitude, double longitude, float zoom) {
        
    }
	
	private final GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition camera) {
			
			final GoogleMap map;
			if ((map = mMap) == null) return;
			
			// Zooming past the allowed extremes is animated back to the nearest limit, which
			// itself causes another camera change.
			int[] zoom = getZoomExtremes(map);
			if (camera.zoom < zoom[0]) {
				map.animateCamera(CameraUpdateFactory.zoomTo(zoom[0]));
			} else if (camera.zoom > zoom[1]) {
				map.animateCamera(CameraUpdateFactory.zoomTo(zoom[1]));
			}
			
			// Each change cancels the pending run, so during a drag the work happens only once the
			// camera has been still for 100 ms. A view without a handler, when not attached, skips
			// it.
			final Handler handler = getHandler();
			if (handler != null) {
			    handler.removeCallbacks(mCameraChangeDelayed);
		        handler.postDelayed(mCameraChangeDelayed, 100L);
			}
		}
		
	};
	
	final long mCenterDelay = 1000L;
	/**
	 * Recenters on the user and reposts itself every mCenterDelay ms while auto-center and
	 * my-location both stay on, keeping the screen on. Once either is off, it clears that flag and
	 * stops.
	 */
	private final Runnable mCenterOnUserDelayed = new Runnable() {

		@Override
		public void run() {
			final Location location;
			if ((location = getMyLocation()) != null) {
				final float lat = (float)location.getLatitude();
                final float lon = (float)location.getLongitude();
                if (!Float.isNaN(lat) && !Float.isNaN(lon)) setCenter(lat, lon, true);
			}
			
			final Activity activity;
			if (getContext() instanceof Activity) {
			    activity = (Activity)getContext();
			} else if (getContext() instanceof ContextWrapper){
			    activity = (Activity)((ContextWrapper)getContext()).getBaseContext();
			} else {
			    Log.e("MapViewV2", "error : fail to cast to Activity");
			    return;
			}
			
			if (mAutoCenter && mMyLocation) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				postDelayed(this, mCenterDelay);
			} else {
			    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

	};
	
	/**
	 * Any data change redraws the map and then refits, including the user's position when
	 * auto-center is on or the last fit included it.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {

		@Override public void onChanged() {
			updateMap();
			fitOnChanged(mAutoCenter || mIncludeUserMarker);
		}
		
	};
	
	/**
	 * Places the given items, which are the ones currently in view, on pooled markers. Markers
	 * already showing one of them are kept, those showing other items are released back to their
	 * dots, and each remaining item with coordinates takes the next released or free marker. Needs
	 * initMap to have run, since all lookups are used without null checks.
	 */
	protected final void onItemsFetched(Collection<T> data) {
    	onItemsFetched();
		final Map<Marker,T> items = mItemLookup;
		final Map<T,Marker> markers = mMarkerLookup;
		final Map<T,Marker> dots = mDotLookup;
		final List<Marker> disabledDots = mDisabledDots;
		final MapAdapter<T> adapter = mAdapter;
		final Animation animations = mAnimations;
		// Working copies: markerOfs ends up holding the markers that may be reused, and dataOfs
		// the items that still need a marker.
		final List<Marker> markerOfs = new ArrayList<Marker>(items.keySet());
		final List<T> dataOfs = new ArrayList<T>(data);
		final Iterator<T> iDataOfs = dataOfs.iterator();
		while (iDataOfs.hasNext()) {
			final T item = iDataOfs.next();
			final Marker marker;
			if ((marker = markers.get(item)) != null) {
				markerOfs.remove(marker);
				iDataOfs.remove();
			}
		}
		for (Marker marker : markerOfs) {
			final T item;
			// put returns the item the marker carried; null means it was already a free pool
			// marker with nothing to undo.
			if ((item = items.put(marker, null)) != null) {
				marker.setVisible(false);
				markers.remove(item);
				final Marker dot;
				disabledDots.remove(dot = dots.get(item));
				dot.setVisible(true);
				animations.remove(marker);
			}
		}
		// offset walks markerOfs in order, so the n-th item needing a marker gets the n-th free
		// one.
		int offset = -1;
		for (T item : dataOfs) {
			final Coordinates coordinates;
			if ((coordinates = adapter.getCoordinates(item)) != null) {
				final boolean selected = item == mSelectedItem;
				final Marker marker = markerOfs.get(++offset);
				marker.setTitle(getMarkerKey(item));
				marker.setPosition(new LatLng(coordinates.latitude, coordinates.longitude));
				final MapAdapter.AnchoredDrawable drawable;
				if ((drawable = adapter.getMarkerItemDrawable(item, selected)) != null) {
					marker.setAnchor(drawable.u, drawable.v);
					if (drawable.drawableRes == 0) {
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, drawable.bitmap)));
					} else {
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, BitmapFactory.decodeResource(getResources(), drawable.drawableRes))));
					}
					final int color = determineMarkerColor(adapter, item);
					String snippet = selected ? "selected" : "";
					if (color != 0) snippet = "#" + color + ":" + snippet;
					marker.setSnippet(snippet);
					if (drawable instanceof MapAdapter.Dynamic) MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)drawable).getImageUrl());
				}
				markers.put(item, marker);
				items.put(marker, item);
				final Marker dot = dots.get(item);
				// The dot is recorded as covered, and the animation fades the marker in while
				// fading the dot out.
				disabledDots.add(dot);
				animations.add(marker, dot);
				marker.setVisible(true);
			}
		}
	}
	
	/**
	 * Only forgets the shapes; what is drawn stays on the map until the next updateMap clears it.
	 */
	public void clearShapes() {
		mShapes.clear();
	}
	
	/**
	 * Hook called after each data change; the refit includes the user when auto-center is on or
	 * the last fit did.
	 */
	protected void fitOnChanged(boolean includeMyLocation) {
		fit(mAutoCenter || mIncludeUserMarker, true);
	}
	
	/**
	 * Redraws the map from scratch: it clears it, redraws shapes, then either adds a real marker
	 * per item (forced mode) or a gray dot per item plus the hidden marker pool. It ends by
	 * running any pending fit and restoring the pending selection. Nothing happens before initMap,
	 * because mMap is null until then.
	 */
	protected void updateMap() {
		final GoogleMap map;
		final Map<Marker,T> items = mItemLookup;
		final Map<T,Marker> markers = mMarkerLookup;
		final List<Marker> disabledDots = mDisabledDots;
		if ((map = mMap) == null) return;
		try {
			// map.clear also removes all dots and pooled markers, so every lookup below is emptied
			// to match.
			map.clear();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		items.clear();
		markers.clear();
		disabledDots.clear();
		mQuadTree = null;
		// The dots are drawn again below, so the hidden state starts over.
		if (mTooManyDots) {
			mTooManyDots = false;
			Events.MAPVIEW.post(DotsDisplayEvent.DOTS_SHOWN);
		}
		// Each shape is drawn again, and the new map object replaces the stale one in mShapes.
		final Object[] keys = mShapes.keySet().toArray();
		for (Object shape : keys) {
			if (shape instanceof PolygonOptions) mShapes.put(shape, map.addPolygon((PolygonOptions)shape));
			else if (shape instanceof PolylineOptions) mShapes.put(shape, map.addPolyline((PolylineOptions)shape));
			else if (shape instanceof CircleOptions) mShapes.put(shape, map.addCircle((CircleOptions)shape));
			else if (shape instanceof MarkerOptions) mShapes.put(shape, map.addMarker((MarkerOptions)shape));
			else if (shape instanceof LatLng) mShapes.put(shape, map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot)).position((LatLng)shape)));
		}
		final MapAdapter<T> adapter;
		if ((adapter = mAdapter) != null) {
			double maxLat = Double.NEGATIVE_INFINITY;
			double minLat = Double.POSITIVE_INFINITY;
			double maxLon = Double.NEGATIVE_INFINITY;
			double minLon = Double.POSITIVE_INFINITY;
			final T selected = mSelectedItem;
			final int n = adapter.getCount();
			boolean selectedFound = selected == null;
			final boolean forceUseRealMarkers = getForceUseRealMarkers();
			
			// Finds the bounding box of all item coordinates so the quad tree covers every point
			// it will receive.
			if (!forceUseRealMarkers) {
			    for (int i=0; i<n; i++) {
	                final Coordinates coordinates;
	                if ((coordinates = adapter.getCoordinates(i)) != null) {
	                    if (coordinates.latitude > maxLat) maxLat = coordinates.latitude;
	                    if (coordinates.latitude < minLat) minLat = coordinates.latitude;
	                    if (coordinates.longitude > maxLon) maxLon = coordinates.longitude;
	                    if (coordinates.longitude < minLon) minLon = coordinates.longitude;
	                    mQuadTree = new PointQuadTree<QuadTreeItem<T>>(minLat, maxLat, minLon, maxLon);
	                }
	            }
			}
			
			for (int i=0; i<n; i++) {
				final T item = adapter.getItem(i);
				final Coordinates coordinates;
				if ((coordinates = adapter.getCoordinates(i)) == null) continue;
				if (coordinates.latitude > maxLat) maxLat = coordinates.latitude;
				if (coordinates.latitude < minLat) minLat = coordinates.latitude;
				if (coordinates.longitude > maxLon) maxLon = coordinates.longitude;
				if (coordinates.longitude < minLon) minLon = coordinates.longitude;
				
				// Forced mode draws a full marker for each item at once, with no pool and no quad
				// tree. Items whose adapter returns no icon get no marker.
				if (forceUseRealMarkers) {
				    final boolean hasFocus = item == selected;
					if (!selectedFound && hasFocus) selectedFound = true;
					final MarkerOptions options = new MarkerOptions().title(getMarkerKey(item)).position(new LatLng(coordinates.latitude, coordinates.longitude));
					MapAdapter.AnchoredDrawable drawable;
					if ((drawable = adapter.getMarkerItemDrawable(item, hasFocus)) == null) continue;
						if (drawable.drawableRes == 0) {
							options.anchor(drawable.u, drawable.v).icon(BitmapDescriptorFactory.fromBitmap(drawable.bitmap));
						} else {
							options.anchor(drawable.u, drawable.v).icon(BitmapDescriptorFactory.fromResource(drawable.drawableRes));
						}
					final Marker marker = map.addMarker(options);
					items.put(marker, item);
					markers.put(item, marker);
					
					final int color = determineMarkerColor(adapter, item);
		            final StringBuilder sb = new StringBuilder();
		            if (hasFocus) sb.append("selected");
		            if (color != 0) sb.insert(0, "#" + color + ":");
		            marker.setSnippet(sb.toString());
		            if (drawable instanceof MapAdapter.Dynamic) MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)drawable).getImageUrl());
				}
				
				// Dot mode: the item goes into the quad tree for viewport searches and gets a
				// centered gray dot; real markers are assigned later from the pool by
				// onItemsFetched.
				if (!forceUseRealMarkers) {
				    mQuadTree.add(new QuadTreeItem<T>(item, coordinates.latitude, coordinates.longitude));
				    
				    final Marker marker = map.addMarker(new MarkerOptions().title(getMarkerKey(item)).position(new LatLng(coordinates.latitude, coordinates.longitude)).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.gray_dot)));
                    mDotLookup.put(item, marker);
	            }
			}
			if (!forceUseRealMarkers) {
				// pool of hidden markers reused for the real markers
				for (int i=0; i<MARKERS_LIMIT_HIGH; i++) {
					// Hidden pooled markers start with a null item; onItemsFetched moves them to
					// visible items, so at most MARKERS_LIMIT_HIGH real markers show at a time.
					items.put(map.addMarker(new MarkerOptions().title("tmp").position(new LatLng(0,0)).visible(false)), null);
				}
				// In dot mode the selection is kept even without a marker, since one may be
				// assigned once its item comes into view.
				selectedFound = true;
			}
			
			if (!selectedFound) {
				mSelectedItem = null;
				if (mSelectionListener != null) mSelectionListener.onSelectionChanged(null);
			}
			
			if (mFitOnInit) {
				mFitOnInit = false;
				fit(mFitOnInitIncludesUserMarkers);
			}
			
			// With few items the markers are assigned right away; with more, they wait for the
			// first settled camera change.
			if (!forceUseRealMarkers && n <= MARKERS_LIMIT_HIGH) {
			    updateMarkers(map, map.getCameraPosition());
			}
			
			final T itemToSelect;
			// Reselects the remembered item. Without a marker it stays the selected item, so a
			// later marker for it can show as selected.
			if ((itemToSelect = mItemToSelectOnInit) != null) {
				final Marker marker;
				if ((marker = markers.get(itemToSelect)) != null) {
					mSelectedItem = itemToSelect;
					if (mSelectionListener != null) mSelectionListener.onSelectionChanged(itemToSelect);
					marker.showInfoWindow();
				} else {
					mSelectedItem = itemToSelect;
				}
			} 
			
			selectOnInit();
			
		} else if (mFitOnInit) {
			mFitOnInit = false;
			fit(mFitOnInitIncludesUserMarkers);
		}
	}
	
	/**
	 * Called by updateMarkers whenever the mode flips between real markers and dots, and on every
	 * pass while dots are forced.
	 */
	protected void onUseRealMarkersChanged(boolean useRealMarkers) {
	    
	}
	
	/**
	 * Subclasses return true to draw every item as a full marker and skip dots, the quad tree and
	 * the pool.
	 */
	protected boolean getForceUseRealMarkers() {
	    return false;
	}
	
	protected boolean getForceNotUseRealMarkers() {
	    return mForceNotUseRealMarkers;
	}
	
	/**
	 * When set, updateMarkers ends in dot mode after each decision, whatever the counts.
	 */
	public void setForceNotUseRealMarkers(boolean forceNotUseRealMarkers) {
        mForceNotUseRealMarkers = forceNotUseRealMarkers;
	}
	
	/**
	 * Gestures follow enabled; the built-in zoom controls, my-location button and map toolbar are
	 * always turned off.
	 */
	protected void adjustSettings(UiSettings settings, boolean enabled) {
		settings.setScrollGesturesEnabled(enabled);
		settings.setRotateGesturesEnabled(enabled);
		settings.setTiltGesturesEnabled(enabled);
		settings.setZoomGesturesEnabled(enabled);
		settings.setCompassEnabled(!mCompass);
		settings.setZoomControlsEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setMapToolbarEnabled(false);
	}
		
	/**
	 * Called for markers that carry no item. Returning true consumes the tap and opens the info
	 * window.
	 */
	protected boolean onGenericMarkerClicked(Marker marker) { return false; }
	
	private boolean mForceNotUseRealMarkers = false;
	
	/**
	 * Gets the first look at a tap on a marker without an item in dot mode; returning false lets
	 * the tap zoom in on the dot.
	 */
	protected boolean interceptMarkerClicked(Marker marker) {
	    return false;
	}
	
	private Runnable mResizeCallback = new Runnable() {
        
        @Override
		public void run() {
            fit(false, true);
        }
        
    };
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!zoomOnResize) return;
		if ((w != oldw || h != oldh) && h > 0 && w > 0) {
			removeCallbacks(mResizeCallback);
			postDelayed(mResizeCallback, 500L);
		}
	}
	
	/**
	 * Decides between real markers and dots for the items in view and applies the choice. The
	 * viewport, inset for marker size when the adapter and view size allow it, is searched in the
	 * quad tree.
	 */
	private void updateMarkers(GoogleMap map, CameraPosition camera) {
	    final float zoom = camera.zoom;
	    
	    int w = getWidth();
	    int h = getHeight();
	    final LatLngBounds gBounds;
	    // The top edge is moved down by the marker height, the sides inward by half of it, and the
	    // bottom up by the adapter's padding, so items whose marker would be clipped do not count
	    // as visible.
	    if (mAdapter != null && w > 0 && h > 0) {
    	    // visible area inset by the marker size and the bottom padding
    	    final int markerHeight = mAdapter.getMarkerHeight();
            final int bottomPadding = mAdapter.getMarkerAreaBottomPadding();
    	    final Projection projection = mMap.getProjection();
    	    final LatLng ne1 = projection.fromScreenLocation(new Point(
    	            markerHeight / 2,
    	            markerHeight
    	    ));
    	    final LatLng ne2 = projection.fromScreenLocation(new Point(
    	            w - (markerHeight / 2),
    	            markerHeight
    	    ));
    	    final LatLng sw1 = projection.fromScreenLocation(new Point(
    	            markerHeight / 2,
    	            h - bottomPadding
    	    ));
    	    final LatLng sw2 = projection.fromScreenLocation(new Point(
    	            w - (markerHeight / 2),
    	            h - bottomPadding
    	    ));
    	    // The four projected points may not be axis-aligned when the map is rotated or tilted,
    	    // so their bounding box is taken.
    	    double minLat = ne1.latitude;
    	    double maxLat = ne1.latitude;
    	    double minLon = ne1.longitude;
    	    double maxLon = ne1.longitude;
    	    if (ne2.latitude < minLat) minLat = ne2.latitude;
    	    if (ne2.latitude > maxLat) maxLat = ne2.latitude;
    	    if (sw1.latitude < minLat) minLat = sw1.latitude;
    	    if (sw1.latitude > maxLat) maxLat = sw1.latitude;
    	    if (sw2.latitude < minLat) minLat = sw2.latitude;
    	    if (sw2.latitude > maxLat) maxLat = sw2.latitude;
    	    if (ne2.longitude < minLon) minLon = ne2.longitude;
    	    if (ne2.longitude > maxLon) maxLon = ne2.longitude;
    	    if (sw1.longitude < minLon) minLon = sw1.longitude;
    	    if (sw1.longitude > maxLon) maxLon = sw1.longitude;
    	    if (sw2.longitude < minLon) minLon = sw2.longitude;
    	    if (sw2.longitude > maxLon) maxLon = sw2.longitude;
    	    gBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
	    } else {
    	    gBounds = map.getProjection().getVisibleRegion().latLngBounds;
	    }
	    final LatLng northEast = gBounds.northeast;
	    final LatLng southWest = gBounds.southwest;
        // longitude discontinuity not directly supported
        double minLatitude = Math.min(northEast.latitude, southWest.latitude);
        double maxLatitude = Math.max(northEast.latitude, southWest.latitude);
        double minLongitude = Math.min(northEast.longitude, southWest.longitude);
        double maxLongitude = Math.max(northEast.longitude, southWest.longitude);        
        final Collection<QuadTreeItem<T>> results;
        // Without a quad tree, in forced mode, the search is empty.
        if (mQuadTree != null) results = mQuadTree.search(new Bounds(
                minLatitude,
                maxLatitude,
                minLongitude,
                maxLongitude
        ));
        else results = Collections.emptyList();
        // After a zoom change of more than 0.1 the mode is decided afresh. With 200 items and 45
        // in view, it is dots because 200 > 80 and 45 > 30. At the same zoom, real markers switch
        // to dots only above 80 in view, and dots return to real markers at 30 or fewer in view,
        // or when the adapter has at most 80 items.
        boolean useRealMarkers = true;
        if (!getForceUseRealMarkers() && mAdapter != null) {
            if (Math.abs(mLastZoom - zoom) > 0.1) {
                mLastZoom = zoom;
            	if (mAdapter.getCount() > MARKERS_LIMIT_HIGH && results.size() > MARKERS_LIMIT_LOW) useRealMarkers = false;
            	if (mUseRealMarkers != useRealMarkers) onUseRealMarkersChanged(mUseRealMarkers = useRealMarkers);
            } else if (mUseRealMarkers && results.size() > MARKERS_LIMIT_HIGH) {
                mUseRealMarkers = false;
                onUseRealMarkersChanged(false);
            } else if (!mUseRealMarkers && (results.size() <= MARKERS_LIMIT_LOW || mAdapter.getCount() <= MARKERS_LIMIT_HIGH)) {
                mUseRealMarkers = true;
                onUseRealMarkersChanged(true);
            }
            if (getForceNotUseRealMarkers()) onUseRealMarkersChanged(mUseRealMarkers = false);
            updateRealMarkers(results);
        } else {
            mUseRealMarkers = true;
        }
	}
	
	/**
	 * In real mode, hands the items in view to fetchItems for marker assignment. In dot mode,
	 * releases every real marker back to the pool and shows the dots in view, unless more than 500
	 * are in view, in which case all dots are hidden.
	 */
	private void updateRealMarkers(Collection<QuadTreeItem<T>> collection) {
        final Map<Marker,T> items = mItemLookup;
        final Map<T,Marker> markers = mMarkerLookup;
        final Map<T,Marker> dots = mDotLookup;
        final List<Marker> disabledDots = mDisabledDots;
        
        if (mUseRealMarkers) {
            final List<T> reused = new ArrayList<T>(collection.size());
            final List<Marker> available = new ArrayList<Marker>(items.keySet());
            final List<T> items2 = new ArrayList<T>(collection.size());
            
            for (QuadTreeItem<T> pt : collection) {
                items2.add(pt.item);
                reused.add(pt.item);
            }
            
            Iterator<T> iterator = items2.iterator();
            while (iterator.hasNext()) {
                final T existing = iterator.next();
                final Marker marker;
                if ((marker = markers.get(existing)) != null) {
                    available.remove(marker);
                    iterator.remove();
                }
            }
            
            fetchItems(reused);
        } else {
            // Above 500 dots in view, none is shown, and DOTS_HIDDEN lets the view show its
            // message instead.
            final boolean tooManyDots = collection.size() > 500;
            
            Iterator<Map.Entry<T, Marker>> iterator = markers.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<T, Marker> entry = iterator.next();
                final T item = entry.getKey();
                final Marker marker = entry.getValue();
                iterator.remove();
                items.put(marker, null);
                final Marker dot = dots.get(item);
    
                disabledDots.remove(dot);
                if (!tooManyDots) {
                    dot.setAlpha(1);
                    dot.setVisible(true);
                }
                marker.setVisible(false);
            }
            
            // Hides all visible dots once, on entering the too-many state; later passes in that
            // state change nothing.
            if (!mTooManyDots && tooManyDots) {
                for (Marker dot : dots.values()) {
                    if (!dot.isVisible()) continue;
                    dot.setAlpha(1);
                    dot.setVisible(false);
                }
                mTooManyDots = true;
                Events.MAPVIEW.post(DotsDisplayEvent.DOTS_HIDDEN);
            } else if (!tooManyDots) {
                if (mTooManyDots) {
                    mTooManyDots = false;
                    Events.MAPVIEW.post(DotsDisplayEvent.DOTS_SHOWN);
                }
                for (QuadTreeItem<T> pt : collection) {
                    final Marker dot = dots.get(pt.item);
                    if (!dot.isVisible()) {
                        dot.setAlpha(1);
                        dot.setVisible(true);
                    }
                }
            }
        }
	}
	
	/**
	 * Replaces the info window with the empty layout, inflated once and reused for every marker.
	 */
	private class EmptyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private View mView = null;

		@Override
		public View getInfoWindow(Marker marker) {
		    final Context context = getContext();
		    if (mView == null) mView = View.inflate(context, R.layout.empty, null);
			return mView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
		
	}
	
	/**
	 * Cross-fades a marker in over the marker it replaces; remove cancels a running fade.
	 */
	private interface Animation {
		public void add(Marker toShow, Marker toHide);
		public void remove(Marker marker);
	}
	
	/**
	 * Drives fades frame by frame. A start time of 0 marks a fade not yet started, and ins2out
	 * maps each fading-in marker to the dot fading out.
	 */
	private class FadeInAnimation implements Animation, Runnable {
		
		public final Map<Marker,Long> markers = new HashMap<Marker,Long>(MARKERS_LIMIT_HIGH);
		private final Map<Marker,Marker> ins2out = new HashMap<Marker,Marker>(MARKERS_LIMIT_HIGH);

		@Override
		public void run() {
			final long time = System.currentTimeMillis();
			boolean done = true;
			final Map.Entry<Marker,Long> entries[] = markers.entrySet().toArray(new Map.Entry[markers.size()]);
			for (int i=0; i<entries.length; i++) {
				final Marker marker = entries[i].getKey();
				final Long start = entries[i].getValue();
				// The first frame only stamps the start, 20 ms back, so the next frame already
				// shows some alpha.
				if (start == 0) {
					markers.put(marker, time - 20);
				} else {
					final Marker marker2 = ins2out.get(marker);
					// Alpha grows linearly over 600 ms; at 300 ms the marker is at 0.5 and the dot
					// at 0.5. Past 600 ms the dot is hidden with its alpha reset, and the entry is
					// dropped.
					final float alpha = (time - start) / 600.0f;
					if (alpha > 1) {
						marker.setAlpha(1.0f);
						marker2.setVisible(false);
						marker2.setAlpha(1.0f);
						markers.remove(marker);
						ins2out.remove(marker2);
						continue;
					}
					marker.setAlpha(alpha);
					marker2.setAlpha(1.0f - alpha);
				}
				if (done) done = false;
			}
			// Frames are requested only while some fade is still running.
			if (!done) ViewCompat.postOnAnimation(MapViewV2.this, this);
		}

		@Override
		public void add(Marker toShow, Marker toHide) {
			toShow.setAlpha(0.0f);
			toHide.setAlpha(1.0f);
			markers.put(toShow, 0L);
			ins2out.put(toShow, toHide);
			if (markers.size() == 1) run();
		}

		@Override
		public void remove(Marker marker) {
			if (markers.remove(marker) != null) {
				marker.setAlpha(1.0f);
				final Marker dot = ins2out.get(marker);
				dot.setAlpha(0.0f);
				ins2out.remove(marker);
			}
		}
		
	}
	
	/**
	 * Forwards drags to the overridable hooks, which do nothing by default.
	 */
	private GoogleMap.OnMarkerDragListener mDragListener = new GoogleMap.OnMarkerDragListener() {
		
		@Override public void onMarkerDragStart(Marker marker) { MapViewV2.this.onMarkerDragStart(marker); }
		@Override public void onMarkerDrag(Marker marker) { MapViewV2.this.onMarkerDrag(marker); }
		@Override public void onMarkerDragEnd(Marker marker) { MapViewV2.this.onMarkerDragEnd(marker); }
		
	};
	
	protected void onMarkerDragStart(Marker marker) {
	    
	}
	
	protected void onMarkerDrag(Marker marker) {
	    
	}
	
	protected void onMarkerDragEnd(Marker marker) {
	    
	}
	
	/**
	 * Binds a ready map. It installs listeners and a location source, creates the lookups and
	 * animation, and applies the cached map type, traffic, settings and camera. It ends with
	 * updateMap, which draws the content; a null map is ignored.
	 */
	private final void initMap(GoogleMap map) {
		if (map == null) return;
		mMap = map;
        if (!mDetached && !mHidden) {
            // This source feeds getLocationOrOverride and is set only while the view is attached
            // and visible; the block below may replace it with the one used when my-location is
            // requested.
            map.setLocationSource(new LocationSource() {
                
                private OnLocationChangedListener mListener = null;
    
                @Override
                public void activate(OnLocationChangedListener listener) {
                    if (mListener == null) {
                        Events.GEOLOCATION.register(this);
                        Log.e("MAP_VIEW","REGISTER_ACTIVE initMap");
                        Locations.LISTENER.registerActive();
                    }
                    mListener = listener;
                    mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                  }
    
                  @Override
                  public void deactivate() {
                      if (mListener != null) {
                          Events.GEOLOCATION.unregister(this);
                          Locations.LISTENER.unregisterActive();
                          Log.e("MAP_VIEW","UNREGISTER_ACTIVE initMap");
                      }
                  }
                  
                  public void onEvent(Locations.Event event) {
                      if (mListener != null) mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                  }
    
            });
        }
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				performClick();
			}
		});
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				performLongClick();
			}
		});
		map.setOnMarkerDragListener(mDragListener);

		// Lookups are created here, which is what marks the view as having a usable map for fit,
		// selectItem and updateMap.
		mItemLookup = new HashMap<Marker,T>(MARKERS_LIMIT_HIGH);
		mMarkerLookup = new HashMap<T,Marker>(MARKERS_LIMIT_HIGH);
		mDotLookup = new HashMap<T,Marker>(4 * MARKERS_LIMIT_HIGH);
		mDisabledDots = new ArrayList<Marker>(MARKERS_LIMIT_HIGH);
		mAnimations = new FadeInAnimation();
		map.setOnMarkerClickListener(mMarkerClickListener);
		map.setOnCameraChangeListener(mCameraChangeListener);
		map.setMapType(mSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		map.setTrafficEnabled(mTraffic);
		map.setIndoorEnabled(true);
		adjustSettings(map.getUiSettings(), isEnabled());
		// Restores the camera cached by setters or by clearMap; without a cached center, the map
		// keeps its own initial camera.
		if (mCenter != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, mZoom));
		map.setInfoWindowAdapter(new EmptyInfoWindowAdapter());
		final boolean enable = !mDetached && !mHidden && mMyLocation;
        if (enable) {
            if (!map.isMyLocationEnabled()) {
                map.setLocationSource(new LocationSource() {
                    
                    private OnLocationChangedListener mListener = null;
        
                    @Override
                    public void activate(OnLocationChangedListener listener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Log.e("MAP_VIEW","REGISTER_ACTIVE initMap");
                            Locations.LISTENER.registerActive();
                        }
                        mListener = listener;
                        final Location location;
                        if ((location = Locations.LISTENER.getLocation(
                                System.currentTimeMillis(),
                                3600000L
                        )) != null) mListener.onLocationChanged(location);
                      }
        
                      @Override
                      public void deactivate() {
                          if (mListener != null) {
                              Events.GEOLOCATION.unregister(this);
                              Locations.LISTENER.unregisterActive();
                              Log.e("MAP_VIEW","UNREGISTER_ACTIVE initMap");
                          }
                      }
                      
                      public void onEvent(Locations.Event event) {
                          if (mListener != null) {
                              final Location location;
                              if ((location = Locations.LISTENER.getLocation(
                                      System.currentTimeMillis(),
                                      3600000L
                              )) != null) mListener.onLocationChanged(location);
                          }
                      }
        
                });
    		    map.setMyLocationEnabled(true);
            }
        } else {
            if (map.isMyLocationEnabled()) {
                map.setLocationSource(null);
                map.setMyLocationEnabled(false);
            }
        }
		if (mMyLocation && mAutoCenter) setAutoCenterOnMyLocation(true);
		updateMap();
	}
	
	protected void onContentViewCreated(View parent) {
		
	}
	
	private View mDecorView;
	
	/**
	 * Toggles the fullscreen flag on the decor view; it needs the view to have been attached once,
	 * since mDecorView is set only by the attach listener.
	 */
	public void setFullscreen(boolean enabled) {
		int systemUiVisibility = mDecorView.getSystemUiVisibility();
        if (enabled) {
            mDecorView.setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            mDecorView.setSystemUiVisibility(systemUiVisibility & (~View.SYSTEM_UI_FLAG_FULLSCREEN));
        }
	}
	
	/**
	 * Resets the map state and inflates the content layout as the only child. Before API 16 the
	 * fullscreen button is hidden; otherwise an attach listener wires it up. A layers button
	 * toggles satellite. It ends with the onContentViewCreated hook.
	 */
	private void createContent(Context context, int contentLayout) {
		setClipChildren(true);
		if (mMap != null) {
			mMap.setOnMapClickListener(null);
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMarkerDragListener(null);
		}
		mMap = null;
		mItemLookup = null;
		mMarkerLookup = null;
		mDotLookup = null;
		mDisabledDots = null;
		mQuadTree = null;
		removeAllViews();
		final ViewGroup parent = (ViewGroup)LayoutInflater.from(context).inflate(contentLayout, this, false);
		parent.setClipChildren(true);
		addView(parent);
		// The listener joins Events.MAIN while attached, to keep the button's icon in step with
		// FullScreenEvent.
		if (Build.VERSION.SDK_INT >= 16) {
            final ImageView fullscreen = (ImageView)parent.findViewById(R.id.fullscreen);
            if (fullscreen != null) addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
				
				@Override public void onViewDetachedFromWindow(View v) { Events.MAIN.unregister(this); }
				
				@Override
				public void onViewAttachedToWindow(View v) {
					Events.MAIN.register(this);
					// The decor view and click handler are set on each attach.
					final View decorView = v.getRootView();
					// The decor view is taken on each attach, because the root view can change
					// between attaches.
					mDecorView = decorView; 
					fullscreen.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { setFullscreen((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0); } });
				}
				
				public void onEventMainThread(MainActivity.FullScreenEvent event) {
					switch (event) {
					case RESTORED: fullscreen.setImageResource(R.drawable.ic_fullscreen); break;
					case ACTIVATED: fullscreen.setImageResource(R.drawable.ic_restore); break;
					}
				}
			});
		} else {
			final View fullscreen = parent.findViewById(R.id.fullscreen);
			if (fullscreen != null) fullscreen.setVisibility(GONE);
		}
		final View layers = parent.findViewById(R.id.layers);
		if (layers != null) layers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSatellite(!isSatellite());
			}
		});
		
		onContentViewCreated(parent);
		
	}
	
	/**
	 * Taps on item markers select the item; taps on other markers go to the hooks, or, for dots,
	 * zoom in around the tapped point.
	 */
	private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(final Marker marker) {
			// While disabled, a tap on any marker acts as a click on the whole view.
			if (!isEnabled()) return performClick();
			final Map<Marker,T> items;
			if ((items = mItemLookup) != null) {
				final T item;
				// Re-tapping the selected item only reports it with alreadySelected true. A new
				// item is selected without moving the camera and then reported with false.
				if ((item = items.get(marker)) != null) {
					final OnMarkerClickListener listener = MapViewV2.this.mMarkerListener;
					if (mSelectedItem == item) {
						if (listener != null) listener.onMarkerItemClick(item, true);
						marker.showInfoWindow();
						return true;
					}
					selectItem(item, true);
					if (listener != null) listener.onMarkerItemClick(item, false);
					marker.showInfoWindow();
					return true;
				}
				// In forced mode a marker without an item is a caller's shape, so only the generic
				// hook handles it.
				if (getForceUseRealMarkers()) {
				    if (onGenericMarkerClicked(marker)) {
                        marker.showInfoWindow();
                        return true;
                    }
                    return false;
				}
                if (interceptMarkerClicked(marker)) {
                    marker.showInfoWindow();
                    return true;
                }
				
				// a dot was clicked: zoom in around it
				
				final LatLng position = marker.getPosition();
				// The zoom step depends on the current zoom: below 8 it adds 4, below 11 it adds
				// 3, otherwise 2, so a dot tapped at zoom 9.5 leads to 12.5.
				final float zoom = mMap.getCameraPosition().zoom;
				
				post(new Runnable() {
					@Override
					public void run() {
						setCenterAndZoom((float) position.latitude, (float) position.longitude, zoom + (zoom < 8 ? 4 : zoom < 11 ? 3 : 2), true);
					}
				});
				
				// Returning false also lets the library apply its default marker handling.
				return false;
			}
			// Without lookups the map is not initialised, so the tap goes straight to the generic
			// hook.
			return onGenericMarkerClicked(marker);
		}
	};
	
	protected int getMaxZoom() { return 30; }
	
	protected int getMinZoom() { return 0; }
	
	/**
	 * Default range is 0 to 30. When the base map is off, the offline data's zoom levels, taken as
	 * minimum then maximum, replace it. Subclass limits narrow the result either way.
	 */
	private int[] getZoomExtremes(GoogleMap map) {

		int[] zoom = { 0, 30 };
		
		if (map.getMapType() == GoogleMap.MAP_TYPE_NONE) {
			final int[] zooms;
			if ((zooms = OfflineMap.DATA.getZooms(App.get().getSource())) != null && zooms.length > 0) {
				zoom[0] = zooms[0];
				zoom[1] = zooms[1];
			}
		}
		
		zoom[0] = Math.max(getMinZoom(), zoom[0]);
		zoom[1] = Math.min(getMaxZoom(), zoom[1]);
		
		return zoom;
		
	}
	
	/**
	 * Shows the dots_display_message view while dots are hidden and hides it when they are shown;
	 * layouts without that view ignore the event.
	 */
	public void onEventMainThread(DotsDisplayEvent event) {
	    final View message;
        if ((message = findViewById(R.id.dots_display_message)) == null) return;
	    switch (event) {
		case DOTS_SHOWN: message.setVisibility(GONE); break;
		case DOTS_HIDDEN: message.setVisibility(VISIBLE); break;
		default: break;
		}
	}
	
	/**
	 * Only markers in this view's lookup are updated. The loaded image gets the unread badge, and
	 * the info window is reopened for a selected marker.
	 */
	public void onEvent(MapView.Helper.DynamicMarkerReadyEvent event) {
        if (mItemLookup.containsKey(event.marker)) {
            final Bitmap bitmap = addUnreadCount(mItemLookup.get(event.marker), event.bitmapDescriptor);
            event.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            if (event.selected) event.marker.showInfoWindow();
            
        }
	}
	
	/**
	 * Becomes the title of the item's marker in both forced and pooled modes.
	 */
	protected abstract String getMarkerKey(T item);
	
	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final LatLng center;
		if ((center = getCenter()) != null) return new SavedState(superState, (float)center.latitude, (float)center.longitude, getZoom());
		return superState;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		mFitOnInit = false;
		setCenterAndZoom(savedState.latitude, savedState.longitude, savedState.zoom);
	}
	
	/**
	 * Only items that are Entry objects with a String key and Coordinates value from a
	 * ListingView.MapAdapter get a colour. A pro advisor gets the main colour at alpha 70 of 255,
	 * flattened on white. Other persons get a fixed colour, and everything else returns 0, meaning
	 * no colour.
	 */
	public final int determineMarkerColor(MapAdapter adapter, T item) {
	    if (adapter instanceof ListingView.MapAdapter && item != null && item instanceof Entry && ((Entry)item).getKey() instanceof String && ((Entry)item).getValue() instanceof Coordinates) {
            final Item.Overview overview = ((ListingView.MapAdapter)adapter).getItemOverview((Entry)item);
            if (overview instanceof Person.Overview) {
                if (((Person.Overview)overview).getSocialStatus().isProAdvisor()) {
                    final int color = App.Colors.MAIN.getColor(App.get().getSource());
                    // the main color with reduced alpha, flattened on white
                    return MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)));
                } else {
                    return 0xff8c8c8c;
                }
            }
	    }
	    return 0;
	}
    
    /**
     * Draws a red badge with the unread count in the top-right corner for persons with unread
     * items. The copy leaves the source bitmap unchanged, and counts above 99 show as "99+" in
     * smaller text.
     */
    private Bitmap addUnreadCount(T item, Bitmap bitmap) {
        if (mAdapter instanceof ListingView.MapAdapter && item != null && item instanceof Entry) {
            if (((Entry)item).getKey() instanceof String && ((Entry)item).getValue() instanceof Coordinates) {
                final Item.Overview overview = ((ListingView.MapAdapter)mAdapter).getItemOverview((Entry)item);
                if (overview instanceof Person.Overview) {
                    final Person.Overview person = ((Person.Overview)overview);
                    if (person.getUnreadCount() > 0) {
                        final Bitmap b = bitmap.copy(bitmap.getConfig(), true);
                        final Canvas canvas = new Canvas(b);
                        final Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        final float radius = 25f;
                        canvas.drawCircle(b.getWidth() - radius, radius, radius, paint);
                        paint.setColor(Color.WHITE);
                        paint.setFakeBoldText(true);
                        paint.setTextSize(30);
                        String num = String.valueOf(person.getUnreadCount());
                        if (person.getUnreadCount() > 99) {
                            paint.setTextSize(25);
                            num = "99+";
                        }
                        // The text is centered near the badge: for a 100 px wide icon and text 15
                        // px wide, x = 100 - (55 + 10) / 2 = 67.5, on a baseline at 34 px.
                        canvas.drawText(num, b.getWidth() - (55f + paint.measureText(num) / 1.5f) / 2f, radius + 9, paint);
                        return b;
                    }
                }
            }
        }
        return bitmap;
    }
	
	/**
	 * Reopens the selected item's info window; onItemsFetched(Collection) calls this before
	 * reassigning markers.
	 */
	protected void onItemsFetched() {
	    T item;
        final Marker marker;
        if ((item = mSelectedItem) != null && mMarkerLookup != null && (marker = mMarkerLookup.get(item)) != null) {
            marker.showInfoWindow();
        }
	}
	
	/**
	 * Hook for loading item details before markers are assigned; by default it assigns them at
	 * once.
	 */
	protected void fetchItems(final Collection<T> reused) {
	    onItemsFetched(reused);
	}
	
	/**
	 * Uses View.generateViewId through reflection on API 17 and above. If that is unavailable or
	 * fails, a local counter is used. The compareAndSet loop retries whenever another thread
	 * advanced the counter between the read and the write.
	 */
	private static int generateContainerId() {
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                final Method generateViewId = View.class.getDeclaredMethod("generateViewId");
                return (Integer)generateViewId.invoke(null);
            } catch (Exception e) { }
        }
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
	
	/**
	 * Camera state saved with the view; the fields are written and read in the same order:
	 * latitude, longitude, zoom.
	 */
	public static class SavedState extends BaseSavedState {
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			
			@Override
			public SavedState[] newArray(int size) { return new SavedState[size]; }
			
			@Override
			public SavedState createFromParcel(Parcel src) { return new SavedState(src); }
		};
		
		private final float latitude;
		private final float longitude;
		private final float zoom;
		
		public SavedState(Parcelable superState, float latitude, float longitude, float zoom) {
			super(superState);
			this.latitude = latitude;
			this.longitude = longitude;
			this.zoom = zoom;
		}
		
		private SavedState(Parcel source) {
			super(source);
			this.latitude = source.readFloat();
			this.longitude = source.readFloat();
			this.zoom = source.readFloat();
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeFloat(latitude);
			parcel.writeFloat(longitude);
			parcel.writeFloat(zoom);
		}
		
	}
}
