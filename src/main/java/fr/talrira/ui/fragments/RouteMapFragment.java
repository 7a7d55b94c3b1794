/*
 * Shows a route in a full-screen dialog: a map with each track drawn as a polyline, and a
 * horizontal pager of the route's points of interest. The route is read from the "ROUTE" bundle in
 * the arguments or the saved state. One Adapter flattens every track's points into a single array
 * and serves both the map markers and the pager. Selection stays in sync both ways: changing page
 * selects the marker, and a selection change moves the pager and relabels the navigation button.
 * Location fixes from the GEOLOCATION bus select the nearest point once the user is close enough,
 * play a notification sound and open that point's dialog when it has audio; geolocation events are
 * paused until the dialog is dismissed.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.ViewPagerCopy;

import java.util.LinkedList;

/**
 * The only instance state is the route read in onCreateView; onSaveInstanceState writes it back
 * under the same key so a recreated dialog rebuilds the same map.
 */
public class RouteMapFragment extends DialogFragment {

  public static final String TAG = "ROUTE_MAP_DIALOG";
  /**
   * Assigned on every onCreateView and null before that; while null, onSaveInstanceState adds
   * nothing beyond the superclass state.
   */
  private Route.Detailed mRoute = null;

  public RouteMapFragment() {
    // The style has to be set before the dialog is created, so it is applied in the constructor:
    // no title bar and a full-screen dialog theme.
    setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_FullScreen);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Saved state takes priority over the arguments; both hold the route under "ROUTE", written by
    // saveToBundle.
    Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
    final Route.Detailed route = mRoute = bundleToRoute(args);

    Context context = inflater.getContext();
    LayoutInflater ci;
    // The layout is inflated through an inflater tied to an Activity; when the inflater's context
    // is only a wrapper, a new inflater is built from its base context, and any other context
    // aborts creation.
    if(context instanceof Activity) {
      ci = inflater;
    } else if(context instanceof ContextWrapper) {
      ci = LayoutInflater.from((Activity) ((ContextWrapper) context).getBaseContext());
    } else {
      throw new RuntimeException("Could not get activity context.");
    }

    Resources resources = getResources();

    TypedValue pagerWidth = new TypedValue();
    // map_pager_width is read as a float fraction of the pager's width per page; a value of 0
    // means the width is computed from the screen size instead.
    resources.getValue(R.dimen.map_pager_width, pagerWidth, true);
    float pageWidth = pagerWidth.getFloat();

    DisplayMetrics dm = resources.getDisplayMetrics();
    if(pageWidth == 0f) {
      pageWidth = computePageWidth(dm);
    }

    // A fractional width is raised to at least 350 dp, expressed as a share of the screen width,
    // and capped at 1; at density 2 on a 1080 px wide screen the floor is 700/1080 ≈ 0.648, so a
    // computed 0.593 becomes 0.648.
    if(pageWidth < 1f) {
      pageWidth = Math.min(1f, Math.max(pageWidth, 350 * dm.density / dm.widthPixels));
    }

    ViewGroup view = (ViewGroup) ci.inflate(R.layout.fragment_route_map, container, false);

    TextView title = (TextView) view.findViewById(R.id.dialog_bar_title);
    title.setTextColor(App.Colors.MAIN.getColor(route.getSource()));
    title.setText(route.getName());

    // The same adapter instance feeds the markers, the pager and the observer below, so indexes
    // returned by indexOf are valid for all three.
    final Adapter adapter = new Adapter(route, pageWidth);
    // This map subclass also subscribes to events: MAIN delivers the update-bar and page-click
    // events, and GEOLOCATION delivers location fixes.
    final FullMapView<Route.PointOfInterest> mapView = new FullMapView<Route.PointOfInterest>(context, R.id.map) {
      // Stored so the dismiss listener further down can re-register this map; inside that
      // listener, this refers to the listener object.
      private FullMapView mThis = this;
      // Index of the point last selected from a location fix; -1 when there is none or after the
      // user leaves the notify radius.
      private int mPrevItemIndex = -1;
      // Index whose audio dialog was opened last, so repeated fixes near the same point do not
      // reopen it.
      private int mLastIndexPlay = -1;

      @Override
      protected boolean getForceUseRealMarkers() {
        return true;
      }

      @Override
      protected boolean displaySelections() {
        return false;
      }

      @Override
      protected String getMarkerKey(Route.PointOfInterest object) {
        // Keys take the form poi/ plus the point id, so the synthetic endpoints get poi/start and
        // poi/finish.
        return "poi/" + object.getId();
      }

      @Override
      protected void onAttached() {
        // Each registration is checked first so a repeated attach, or a re-registration already
        // done by a closed point dialog, does not subscribe the same object twice.
        super.onAttached();
        if(Events.MAIN.isRegistered(this) == false)
          Events.MAIN.register(this);
        if(Events.GEOLOCATION.isRegistered(this) == false)
          Events.GEOLOCATION.register(this);
      }

      @Override
      protected void onDetached() {
        // Both buses are dropped before the superclass detaches, so no event reaches a map that is
        // being removed.
        Events.MAIN.unregister(this);
        Events.GEOLOCATION.unregister(this);
        super.onDetached();
      }

      public void onEventMainThread(UpdateBarStartEvent event) {
        ListingUpdateBar bar = (ListingUpdateBar) findViewById(R.id.map_update_bar);

        // When the layout has no update bar, the event is ignored.
        if(bar == null) return;
        bar.start();
      }

      public void onEventMainThread(UpdateBarDoneEvent event) {
        ListingUpdateBar bar = (ListingUpdateBar) findViewById(R.id.map_update_bar);

        if(bar == null) return;
        bar.stop();
      }

      public void onEventMainThread(PageClickEvent event) {
        // The adapter's pages post this event when tapped; handling it here sends the tap through
        // the map's own item-click path on the main thread.
        performItemClick(event.item);
      }

      public void onEventMainThread(Locations.Event event) {
        Location l = event.location;

        int count = adapter.getCount();
        float[] distance = new float[1];
        // Both distances start at infinity; prevDlatlng stays infinite when there is no previous
        // index, so the checks below treat a missing previous point as far away.
        float minDlatlng = Float.POSITIVE_INFINITY, prevDlatlng = Float.POSITIVE_INFINITY;
        int ind = -1;

        Route.PointOfInterest prevItem = mPrevItemIndex != -1 && mPrevItemIndex < count ? adapter.getItem(mPrevItemIndex) : getSelectedItem();

        for(int i = 0; i < count; ++i) {
          Route.PointOfInterest item = adapter.getItem(i);

          // distanceBetween writes the distance in meters into distance[0], which is reused for
          // each point.
          Location.distanceBetween(item.getLatitude(), item.getLongitude(), l.getLatitude(), l.getLongitude(), distance);

          if(i == mPrevItemIndex) {
            prevDlatlng = distance[0];
          }

          if(distance[0] < minDlatlng) {
            minDlatlng = distance[0];
            ind = i;
          }
        }

        if(ind == -1) return;
        Route.PointOfInterest curItem = adapter.getItem(ind);
        int distanceMinMeters = curItem.getTriggerDistance();
        // The notify radius is the trigger distance plus 20 m for triggers above 15 m, otherwise
        // the trigger plus two thirds of it: a trigger of 30 gives 50 m and a trigger of 12 gives
        // 12 + 8 = 20 m.
        int notifyDistanceMeter = curItem.getTriggerDistance() > 15 ? curItem.getTriggerDistance() + 20 : curItem.getTriggerDistance() + (int) ((double)curItem.getTriggerDistance() / 1.5);

        // While the previous point is still nearer than the nearest point's trigger distance, the
        // current selection is kept.
        if(prevDlatlng < distanceMinMeters) return;
        if(ind == mPrevItemIndex) return;
        // Beyond the notify radius nothing is selected and the previous index is cleared, so
        // coming back to the same point later triggers it again.
        if(minDlatlng > notifyDistanceMeter) {
          mPrevItemIndex = -1;
          return;
        }

        // only switch once the new point is clearly closer than the previous one
        if(minDlatlng >= prevDlatlng / 2) return;

        // Reached only inside the notify radius after the halving test; for example, a previous
        // point at 80 m lets a new point at 35 m through but not one at 45 m, and with no previous
        // point the infinite distance always passes.
        mPrevItemIndex = ind;

        // Selecting the point fires the selection listener, which moves the pager and relabels the
        // navigation button.
        selectItem(curItem);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RingtoneManager.getRingtone(context, notification).play();

        Item[] items = curItem.getItems();
        // At most one dialog opens per index: mLastIndexPlay is set to ind on the first audio
        // item, so any later audio items in the loop hit the continue.
        for(Item i : items) {
          if(!(i instanceof Audio)) continue;
          if(mLastIndexPlay == ind) continue;

          mLastIndexPlay = ind;
          Bundle args = new Bundle();
          // PLAY_AUDIO and the true flag passed to saveToBundle differ from the marker-tap path,
          // which passes false and no PLAY_AUDIO.
          args.putBoolean("PLAY_AUDIO", true);
          PointOfInterestFragment.saveToBundle(args, route, curItem.getId(), true);
          PointOfInterestFragment poiFragment = new PointOfInterestFragment();
          poiFragment.setArguments(args);
          // Dismissing the dialog re-subscribes the map to geolocation, undoing the unregister
          // below.
          poiFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if(Events.GEOLOCATION.isRegistered(mThis) == false)
                Events.GEOLOCATION.register(mThis);
            }
          });

          // Location fixes are paused while the dialog is shown, so a new fix can neither select
          // another point nor open a second dialog.
          Events.GEOLOCATION.unregister(this);
          poiFragment.show(getChildFragmentManager(), "POI_DIALOG");
        }
      }
    };

    ViewGroup container2 = (ViewGroup) view.findViewById(R.id.map_container);
    container2.addView(mapView);
    mapView.setSaveEnabled(true);

    final float strokeWidth = resources.getDimension(R.dimen.route_line_width);
    // Each track becomes its own polyline in its own color, all drawn with the route_line_width
    // dimension.
    for(Route.Track t : route.getTracks()) {
      PolylineOptions polyline = new PolylineOptions().color(t.getColor()).width(strokeWidth);

      for(Locations.Coordinates c : t.getCoordinates()) {
        polyline.add(new LatLng(c.latitude, c.longitude));
      }

      mapView.addShape(polyline, true);
    }

    mapView.setAdapter(adapter);
    mapView.setCompass(true);
    mapView.setMyLocationEnabled(true);
    mapView.fit(false);

    // The pager and the map buttons belong to the map view's layout, so they are looked up from
    // mapView rather than from the dialog view.
    final CenteredViewPager mapPager = (CenteredViewPager) mapView.findViewById(R.id.map_pager);
    mapPager.setAdapter(adapter);

    final ImageView centerMap = (ImageView) mapView.findViewById(R.id.map_center);
    final View fitToPins = mapView.findViewById(R.id.map_fit_to_pins);
    final View fitToPinsAndLocation = mapView.findViewById(R.id.map_fit_to_pins_and_location);
    // When this flag is set, navigation always targets the route start, both in the button label
    // and in the click handler.
    final boolean disableNavigateToPoi = context.getResources().getBoolean(R.bool.disable_navigate_to_poi);

    final TextView more = (TextView) mapView.findViewById(R.id.map_load_more);
    more.setText(R.string.navigation_to_start);
    more.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no usable selection, the destination falls back to the first coordinate of the
        // first track, and to NaN when there is none.
        Route.PointOfInterest target = disableNavigateToPoi ? null : mapView.getSelectedItem();
        float lat, lng;

        if(target != null) {
          lat = target.getLatitude();
          lng = target.getLongitude();
        } else {
          Route.Track[] tracks = route.getTracks();
          if(tracks.length > 0) {
            Locations.Coordinates[] coords = tracks[0].getCoordinates();
            if(coords.length > 0) {
              lat = (float) coords[0].latitude;
              lng = (float) coords[0].longitude;
            } else {
              lat = lng = Float.NaN;
            }
          } else {
            lat = lng = Float.NaN;
          }
        }

        // The directions event is posted before the NaN check, so it is recorded even when no
        // destination exists.
        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.DIRECTIONS);

        if(Float.isNaN(lat) || Float.isNaN(lng)) return;

        // The destination goes into daddr as "lat,lng", for example daddr=45.5,6.25, and the view
        // intent goes to whichever app resolves it.
        Uri uri = new Uri.Builder().scheme("http").authority("maps.google.com").path("maps").appendQueryParameter("daddr", "" + lat + "," + lng).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
      }
    });

    // Runs once directly after registration and again on each adapter change; it counts real
    // points from the route's tracks, so the synthetic start and finish entries alone leave the
    // pager and the fit buttons hidden.
    DataSetObserver observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        int pois = 0;
        for(Route.Track t : route.getTracks()) {
          pois += t.getPointsOfInterest().length;
        }

        centerMap.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean newValue = !mapView.isAutoCenterOnMyLocation();
            // When the map refuses the new auto-center state, the icon and the GPS warning are
            // skipped.
            if(!mapView.setAutoCenterOnMyLocation(newValue)) return;

            centerMap.setImageResource(newValue ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);

            // The GPS warning is shown only when centering was just turned on and no fix is known
            // yet.
            if(!newValue || mapView.getMyLocation() != null) return;

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
            }
          }
        });

        if(pois == 0) {
          mapPager.setVisibility(View.GONE);
          fitToPins.setVisibility(View.GONE);
          fitToPinsAndLocation.setVisibility(View.GONE);
        } else {
          // With points present and nothing selected, the first adapter entry is selected; when
          // the route has coordinates, that entry is the start marker.
          if(mapView.getSelectedItem() == null) {
            mapView.selectItem(adapter.getItem(0));
          }

          mapPager.setVisibility(View.VISIBLE);
          fitToPins.setVisibility(View.VISIBLE);
          fitToPinsAndLocation.setVisibility(View.VISIBLE);

          fitToPins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The centered icon is reset only when the fit succeeds.
              if(!mapView.fit(false, true)) return;

              centerMap.setImageResource(R.drawable.ic_gps_center);
            }
          });
          fitToPinsAndLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Auto-centering is switched off before fitting to pins and location, and the icon
              // is reset once the fit succeeds.
              mapView.setAutoCenterOnMyLocation(false);
              if(!mapView.fit(true, true)) return;

              centerMap.setImageResource(R.drawable.ic_gps_center);

              if(mapView.getMyLocation() != null) return;

              LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
              if(locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(context, R.string.gps_required, Toast.LENGTH_LONG).show();
              }
            }
          });
        }
      }

      @Override
      public void onInvalidated() {}
    };

    adapter.registerDataSetObserver(observer);
    // Registering an observer does not call it, so it is invoked once by hand to set the initial
    // visibility and listeners.
    observer.onChanged();

    mapView.setOnSelectionChangedListener(new MapViewV2.OnSelectionChangedListener<Route.PointOfInterest>() {
      @Override
      public void onSelectionChanged(Route.PointOfInterest item) {
        boolean noItem = item == null;
        // With no selection, or with navigation to points disabled, the label matches the click
        // handler's route-start fallback.
        if(noItem || disableNavigateToPoi) {
          more.setText(R.string.navigation_to_start);
          return;
        }

        int pos = adapter.indexOf(item);
        if(pos != -1) {
          // Moving the pager fires its page listener, whose identity check stops it from selecting
          // the same item again.
          mapPager.setCurrentItem(pos);
        }

        String name = item instanceof Route.Stage ? ((Route.Stage) item).getLabel() : null;
        // Without a stage label, a point is named by its index; when the route has coordinates,
        // index 0 and the last index are the start and finish entries and get no number, and
        // without coordinates there is never a number. With 3 real points, indexes 1 to 3 read "1"
        // to "3".
        if(name == null || name.length() == 0)
          name = adapter.mNoCoordinates || pos <= 0 || pos == adapter.getCount() - 1 ? null : String.valueOf(pos);

        if(name == null)
          more.setText(R.string.navigation);
        else
          more.setText(resources.getString(R.string.navigation_to, name));
      }
    });
    mapView.setOnMarkerClickListener(new MapViewV2.OnMarkerClickListener<Route.PointOfInterest>() {
      @Override
      public boolean onMarkerItemClick(Route.PointOfInterest item, boolean clicked) {
        // Every tap flagged as a click returns true, even when the point has no content and no
        // dialog opens; other calls return false.
        if(clicked) {
          if (item.getItems().length > 0) {
            Bundle args = new Bundle();
            // Opened with the play flag false and without PLAY_AUDIO, unlike the proximity path.
            PointOfInterestFragment.saveToBundle(args, route, item.getId(), false);
            FragmentManager fm = getChildFragmentManager();
            PointOfInterestFragment poiFragment = new PointOfInterestFragment();
            poiFragment.setArguments(args);
            poiFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                if(Events.GEOLOCATION.isRegistered(mapView) == false)
                  Events.GEOLOCATION.register(mapView);
              }
            });

            // Geolocation is paused on mapView, the same object that mThis refers to, and resumed
            // by the dismiss listener above.
            Events.GEOLOCATION.unregister(mapView);
            poiFragment.show(fm, "POI_DIALOG");
          }
          return true;
        }
        return false;
      }
    });

    mapPager.setOnPageChangeListener(new ViewPagerCopy.OnPageChangeListener() {
      @Override
      public void onPageSelected(int pos) {
        // The current item is read again from the pager instead of using the argument; -1 clears
        // any selection.
        pos = mapPager.getCurrentItem();
        if(pos == -1) {
          if(mapView.getSelectedItem() != null)
            mapView.selectItem(null);
          return;
        }

        Route.PointOfInterest item = adapter.getItem(pos);

        // The identity check stops the selection listener and this page listener from calling each
        // other in a loop.
        if(mapView.getSelectedItem() != item)
          mapView.selectItem(item);
      }

      @Override
      public void onPageScrolled(int pos0, float pos1, int pos2) { }

      @Override
      public void onPageScrollStateChanged(int pos) { }
    });

    View ok = view.findViewById(R.id.ok);
    if(ok != null) ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RouteMapFragment.this.dismiss();
      }
    });

    View back = view.findViewById(R.id.back_button);
    if(back != null) back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RouteMapFragment.this.dismiss();
      }
    });

    // SYSTEM_UI_FLAG_FULLSCREEN needs API 16; when the system UI goes full screen, the dialog's
    // title bar is hidden with it.
    if(Build.VERSION.SDK_INT >= 16) {
      final View decorView = getDialog().getWindow().getDecorView();
      decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
          boolean hide = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
          decorView.findViewById(R.id.dialog_bar).setVisibility(hide ? View.GONE : View.VISIBLE);
        }
      });
    }

    {
      // Uses a cached fix no older than one hour; with none, the pager stays where the observer
      // left it.
      Location location = Locations.LISTENER.getLocation(System.currentTimeMillis(), 3600 * 1000);

      if(location != null) {
        Route.PointOfInterest closest = null;
        Route.Track[] tracks = route.getTracks();
        float[] distance = new float[1];
        float minDistance = Float.MAX_VALUE;

        if(tracks != null) {
          for(Route.Track t : tracks) {
            for(Route.PointOfInterest p : t.getPointsOfInterest()) {
              Location.distanceBetween(location.getLatitude(), location.getLongitude(), p.getLatitude(), p.getLongitude(), distance);
              float d = distance[0];

              // A point farther than 20 km clears the candidate and ends the current track's loop;
              // minDistance is not reset, so a later track sets a candidate again only with a
              // point nearer than the best distance seen.
              if(d > 20e3) {
                closest = null;
                break;
              }

              if(d < minDistance) {
                closest = p;
                minDistance = d;
              }
            }
          }

          // Only a point within 2.5 km moves the pager, and the page listener then selects it on
          // the map.
          if(closest != null && minDistance <= 2500) {
            int pos = adapter.indexOf(closest);
            if(pos != -1) {
              mapPager.setCurrentItem(pos);
            }
          }
        }
      }
    }

    return view;
  }

  /**
   * Payload-free singleton event that starts the map's update bar.
   */
  private enum UpdateBarStartEvent implements Events.Event {
    INSTANCE
  }

  /**
   * Payload-free singleton event that stops the map's update bar.
   */
  private enum UpdateBarDoneEvent implements Events.Event {
    INSTANCE
  }

  /**
   * Posted on MAIN by a tapped page and carries the point that page shows.
   */
  private static class PageClickEvent implements Events.Event {
    public final Route.PointOfInterest item;

    public PageClickEvent(Route.PointOfInterest item) {
      this.item = item;
    }
  }

  private float computePageWidth(DisplayMetrics dm) {
    // The long side divided by the short side gives the same result in both orientations:
    // 1080x1920 gives 0.33333 × 1920 / 1080 ≈ 0.593, and a square screen gives 0.333.
    return 0.33333f * Math.max(dm.widthPixels, dm.heightPixels) / Math.min(dm.widthPixels, dm.heightPixels);
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The dialog closes on the back key and on a touch outside its window.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    return dialog;
  }

  private static Route.Detailed bundleToRoute(Bundle args) {
    // Expects the nested bundle that saveToBundle stores under "ROUTE" and casts what the
    // extractor returns to Route.Detailed.
    return (Route.Detailed) Bundleable.Extractor.fromBundle(args.getBundle("ROUTE"));
  }

  public static void saveToBundle(Bundle target, Route.Detailed route) {
    // Callers use this to build the fragment's arguments; onSaveInstanceState reuses it, so both
    // paths share one key.
    target.putBundle("ROUTE", route.toBundle());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Without a route from onCreateView, only the superclass state is saved.
    super.onSaveInstanceState(outState);
    Route.Detailed route = mRoute;
    if(route == null) return;

    saveToBundle(outState, route);
  }

  /**
   * A single class serves as pager adapter, list adapter and map marker adapter; it keeps its own
   * DataSetObservable because the list-style observers are separate from the pager's.
   */
  private static class Adapter extends PagerAdapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {

    /**
     * Source of the route, used for pin colors, page tint and marker bitmaps.
     */
    private final String mSource;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    /**
     * When the route has coordinates, this holds the start entry, then each track's points in
     * track order, then the finish entry; otherwise it holds only the points.
     */
    private final Route.PointOfInterest[] mItems;
    /**
     * Fraction of the pager width given to every page, returned by getPageWidth.
     */
    private final float mWidth;
    /**
     * True when no track has any coordinate, in which case no start or finish entry exists and
     * labels shift by one.
     */
    private final boolean mNoCoordinates;
    /**
     * Pages removed by destroyItem are pushed on the head and instantiateItem polls from the head,
     * so the most recently removed view is reused first.
     */
    private LinkedList<View> mRecycle = new LinkedList<>();

    public Adapter(Route.Detailed route, float width) {
      mSource = route.getSource();
      mWidth = width;

      Route.Track[] tracks = route.getTracks();
      int poiCount = 0, coordCount = 0;
      // The first pass only counts points and coordinates so the flat array can be sized exactly
      // before copying.
      for(Route.Track t : tracks) {
        poiCount += t.getPointsOfInterest().length;
        coordCount += t.getCoordinates().length;
      }

      Route.PointOfInterest[] items = new Route.PointOfInterest[poiCount];

      int offset = 0;
      for(Route.Track t : tracks) {
        Route.PointOfInterest[] tItems = t.getPointsOfInterest();
        System.arraycopy(tItems, 0, items, offset, tItems.length);
        offset += tItems.length;
      }

      mNoCoordinates = coordCount == 0;
      Route.PointOfInterest[] mItemsTmp = new Route.PointOfInterest[mNoCoordinates ? items.length : items.length + 2];

      if(mNoCoordinates) {
        System.arraycopy(items, 0, mItemsTmp, 0, items.length);
      } else {
        // An offset of 1 leaves slot 0 and the last slot free for the start and finish entries.
        // With 4 points the array has 6 slots: start, four points, finish.
        System.arraycopy(items, 0, mItemsTmp, 1, items.length);
      }
      mItems = mItemsTmp;

      if(mNoCoordinates) return;

      /* Inserting start & end virtual points of interest in list and markers */
      final String routeStart  = App.get().getString(R.string.route_start);
      final String routeFinish = App.get().getString(R.string.route_end);
      // The start is the first coordinate of the first track and the finish is the last coordinate
      // of the last track.
      Locations.Coordinates routeStartCoord = tracks[0].getCoordinates()[0];
      Locations.Coordinates[] finishCoords = tracks[tracks.length - 1].getCoordinates();
      final Locations.Coordinates routeFinishCoord = finishCoords[finishCoords.length - 1];

      mItems[0] = new Route.PointOfInterest() {
        @Override
        public String getRouteFullId() {
          return route.getFullId();
        }

        @Override
        public String getName() {
          return routeStart;
        }

        @Override
        public float getLatitude() {
          return (float) routeStartCoord.latitude;
        }

        @Override
        public float getLongitude() {
          return (float) routeStartCoord.longitude;
        }

        @Override
        public String getId() {
          return "start";
        }

        @Override
        public Item[] getItems() {
          return new Item[0];
        }

        @Override
        public int getTriggerDistance() {
          // A 30 m trigger gives the endpoints a notify radius of 30 + 20 = 50 m in the location
          // handler.
          return 30;
        }
      };

      mItems[items.length + 1] = new Route.PointOfInterest() {
        @Override
        public String getRouteFullId() {
          return route.getFullId();
        }

        @Override
        public String getName() {
          return routeFinish;
        }

        @Override
        public float getLatitude() {
          return (float) routeFinishCoord.latitude;
        }

        @Override
        public float getLongitude() {
          return (float) routeFinishCoord.longitude;
        }

        @Override
        public String getId() {
          return "finish";
        }

        @Override
        public Item[] getItems() {
          return new Item[0];
        }

        @Override
        public int getTriggerDistance() {
          return 30;
        }
      };
    }

    public int indexOf(Route.PointOfInterest item) {
      // Matches by identity, not equals, so only objects stored in this array are found, including
      // the synthetic endpoints.
      for(int i = 0, ii = mItems.length; i < ii; ++i) {
        if(mItems[i] == item)
          return i;
      }

      return -1;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
      mDataSetObservable.notifyChanged();
    }

    @Override
    public int getItemViewType(int position) {
      return 1;
    }

    @Override
    public int getCount() {
      return mItems.length;
    }

    @Override
    public Locations.Coordinates getCoordinates(int position) {
      return getCoordinates(getItem(position));
    }

    @Override
    public Locations.Coordinates getCoordinates(Route.PointOfInterest item) {
      float lat = item.getLatitude();
      if(Float.isNaN(lat)) return null;

      float lng = item.getLongitude();
      if(Float.isNaN(lng)) return null;

      return new Locations.Coordinates(lat, lng);
    }

    @Override
    public AnchoredDrawable getMarkerItemDrawable(Route.PointOfInterest item, boolean selected) {
      int pos = indexOf(item);

      if(pos == 0 && !mNoCoordinates) {
        Bitmap bitmap = MapView.Pin.START.createBitmap(mSource, 0, null, selected);
        return new AnchoredDrawable(bitmap, .5f, 1f);
      } else if(pos == mItems.length - 1 && !mNoCoordinates) {
        Bitmap bitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
        return new AnchoredDrawable(bitmap, .5f, 1f);
      }

      boolean hasQuiz = false;
      Item[] items = item.getItems();

      for(Item i : items) {
        if(!(i instanceof Quiz))
          continue;
        hasQuiz = true;
        break;
      }

      String name;
      if(item instanceof Route.Stage) {
        name = ((Route.Stage) item).getLabel();
      } else {
        name = null;
      }

      if(name == null || name.length() == 0) {
        // When the route has coordinates, slot 0 is the start, so pos already counts from 1;
        // without coordinates, pos + 1 is used. Either way the first real point reads "1".
        name = mNoCoordinates ? String.valueOf(pos + 1) : String.valueOf(pos);
      }

      Bitmap b = MapView.Pin.DEFAULT.createBitmap(mSource, 0, name, selected, hasQuiz);
      return new MapViewV2.MapAdapter.AnchoredDrawable(b, .5f, 1f);
    }

    @Override
    public Route.PointOfInterest getItem(int position) {
      return mItems[position];
    }

    @Override
    public long getItemId(int position) {
      // All ids are 0, consistent with hasStableIds returning false.
      return 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getPagerView(position, convertView, parent);
    }

    public View getPagerView(int position, View convertView, ViewGroup parent) {

      final Route.PointOfInterest item = getItem(position);
      Context context = parent.getContext();
      final boolean isNewView = convertView == null;
      if(convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.map_poi, parent, false);
      }

      ImageView mPoiText = (ImageView)convertView.findViewById(R.id.poi_text);
      ImageView mPoiPicture = (ImageView)convertView.findViewById(R.id.poi_picture);
      ImageView mPoiAudio = (ImageView)convertView.findViewById(R.id.poi_audio);
      ImageView mPoiVideo = (ImageView)convertView.findViewById(R.id.poi_video);
      ImageView mPoiQuiz = (ImageView)convertView.findViewById(R.id.poi_quiz);
      ImageView mPoiSheet = (ImageView)convertView.findViewById(R.id.poi_sheet);
      ImageView mPoi360 = (ImageView)convertView.findViewById(R.id.poi_360);

      int color = App.Colors.MAIN.getColor(mSource) ;

      // reused view => no need to recolor.
      if(isNewView) {
        mPoiText.setColorFilter(color);
        mPoiPicture.setColorFilter(color);
        mPoiAudio.setColorFilter(color);
        mPoiVideo.setColorFilter(color);
        mPoiQuiz.setColorFilter(color);
        mPoiSheet.setColorFilter(color);
        mPoi360.setColorFilter(color);
      }

      TextView textView = (TextView) convertView.findViewById(R.id.page_title);
      textView.setText(item.getName());
      textView.setTextColor(color);

      ImageView pinView = (ImageView) convertView.findViewById(R.id.page_pin);

      // The page always shows the selected variant of the point's pin, either as a bitmap or as a
      // drawable resource.
      MapViewV2.MapAdapter.AnchoredDrawable d = getMarkerItemDrawable(item, true);
      if(d.bitmap != null) {
        pinView.setImageBitmap(d.bitmap);
      } else {
        pinView.setImageResource(d.drawableRes);
      }

      Item[] items = item.getItems();
      boolean hasText = false;
      boolean hasPictures = false;
      boolean hasAudio = false;
      boolean hasVideo = false;
      boolean hasQuiz = false;
      boolean hasSheet = false;
      boolean has360 = false;

      // Each flag is set at most once, and the continue means a single item sets no more than one
      // flag.
      for(Item i : items) {
        if(!hasText && i instanceof Message) {
          hasText = true;
          continue;
        }

        if(!hasPictures && i instanceof Pictures) {
          hasPictures = true;
          continue;
        }

        if(!hasAudio && i instanceof Audio) {
          hasAudio = true;
          continue;
        }

        if(!hasVideo && i instanceof Video) {
          hasVideo = true;
          continue;
        }

        if(!hasQuiz && i instanceof Quiz) {
          hasQuiz = true;
          continue;
        }

        if(!hasSheet && i instanceof Sheet) {
          hasSheet = true;
          continue;
        }

        if(!has360 && i instanceof Panorama) {
          has360 = true;
          continue;
        }
      }

      mPoiText.setVisibility(hasText ? View.VISIBLE : View.GONE);
      mPoiPicture.setVisibility(hasPictures ? View.VISIBLE : View.GONE);
      mPoiAudio.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
      mPoiVideo.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
      mPoiQuiz.setVisibility(hasQuiz ? View.VISIBLE : View.GONE);
      mPoiSheet.setVisibility(hasSheet ? View.VISIBLE : View.GONE);
      mPoi360.setVisibility(has360 ? View.VISIBLE : View.GONE);

      // The listener is replaced on each bind so a recycled view posts the point it now shows.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Events.MAIN.post(new PageClickEvent(item));
        }
      });

      return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public float getPageWidth(int position) {
      return mWidth;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v = getPagerView(position, mRecycle.poll(), container);
      container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removed pages go back into mRecycle for the next instantiateItem.
      if(object instanceof View) {
        View v = (View)object;
        container.removeView(v);
        mRecycle.push(v);
      }
    }

    @Override
    public int getMarkerHeight() {
      return 0;
    }

    @Override
    public int getMarkerAreaBottomPadding() {
      return 0;
    }
  }
}
