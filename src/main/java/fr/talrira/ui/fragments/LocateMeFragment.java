/*
 * Dialog with a map for choosing a location. It opens on the override location, or the default
 * location, at zoom 14. It shows the center's coordinates and asks a reverse geocoding service for
 * an address each time the camera moves. On OK it stores the center as latitude and longitude
 * floats in the default shared preferences. Geocoding replies come back as events on Events.DATA,
 * which the fragment listens to only between onStart and onStop; mRequestTime holds the time of
 * the newest request.
 */
package fr.talrira.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocateMeFragment extends DialogFragment {
	public static final String TAG = "LOCATE_ME_DIALOG";
	
	/**
	 * Atomic because it is set in the camera listener and read both in the request's event creator
	 * and in the event handler.
	 */
	private AtomicLong mRequestTime = new AtomicLong(0);
	/**
	 * Set in onCreateView so onEventMainThread can update the address label.
	 */
	private TextView mTextView = null;
	
	public LocateMeFragment() {
		super();
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Geolocation);
	}
	
	protected SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.get());
	}
	
	public static class LocateMeMapView<T> extends MapViewV2<T> {
		
		public LocateMeMapView(Context context) {
			super(context, R.layout.mapview_v2_locate_me);
		}
		
		@Override
		protected String getMarkerKey(Object o) {
			return o.toString();
		}
		
		@Override
		protected boolean getForceUseRealMarkers() {
			return true;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Context context = inflater.getContext();
		
		LocateMeMapView mapView = new LocateMeMapView(context);
		
		// An override location wins over the default; the same location also seeds the first
		// geocode below.
		Location location = Locations.LISTENER.getLocationOverride();
		if (location == null) {
			location = Locations.LISTENER.getDefaultLocation();
		}
		mapView.setCenterAndZoom((float)location.getLatitude(), (float)location.getLongitude(), 14F, false);
		
		mapView.setMyLocationEnabled(true);
		
		mapView.findViewById(R.id.center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getMyLocation is null before the first fix, and NaN coordinates are skipped too,
				// so the center button does nothing until a real fix arrives.
				Location location = mapView.getMyLocation();
				if (location != null) {
					float latitude = (float)location.getLatitude();
					float longitude = (float)location.getLongitude();
					if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
						mapView.setCenter(latitude, longitude, true);
					}
				}
			}
		});
		
		final TextView geocoderView = mTextView = (TextView)mapView.findViewById(R.id.geocoder);
		
		MapViewV2.OnCameraChangedListener cameraChangedListener = new MapViewV2.OnCameraChangedListener() {
			@Override
			public void onCameraChanged(final float lat, final float lng, float zoom) {
				// Coordinates are shown at once and stay until an address replaces them.
				geocoderView.setText(lat + ", " + lng);
				// Example: moves at 1000 ms and 1200 ms; the reply to the first finds mRequestTime
				// at 1200 and is dropped, so the label never goes back to an older address.
				final long time = System.currentTimeMillis();
				mRequestTime.set(time);
				String url = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=" + lat + "," + lng;
				// The parser takes the first result's formatted_address and returns an empty
				// string when results are missing or empty or the field is absent; the creator
				// turns empty text and failures into the ignore event.
				NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null,
					new JSONParser<String>() {
						@Override
						public String parse(JSONObject json, int flags) {
							JSONArray results = json.optJSONArray("results");
							if (results == null || results.length() == 0) return "";
							JSONObject result0 = results.optJSONObject(0);
							if (result0 == null) return "";
							String formattedAddress = result0.optString("formatted_address", null);
							if (formattedAddress == null) return "";
							return formattedAddress;
						}
					},
					new Requests.EventCreator<String>() {
						@Override
						public Events.Event success(int flags, String result) {
							// only the latest request may update the address label
							if (result.length() != 0 && mRequestTime.get() == time) return new GeocodingResultEvent(time, result);
							return GeocodingIgnoreEvent.INSTANCE;
						}
						@Override
						public Events.Event failure(int flags) {
							return GeocodingIgnoreEvent.INSTANCE;
						}
					}, 0, false
				);
			}
		};
		
		mapView.setOnCameraChangedListener(cameraChangedListener);
		
		// Called once by hand so the label and address match the starting center before the user
		// moves the map.
		cameraChangedListener.onCameraChanged((float)location.getLatitude(), (float)location.getLongitude(), 14F);
		
		final View okView = mapView.findViewById(R.id.ok);
		mapView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LocateMeFragment.this.dismiss();
			}
		});
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores the map center, not the device location.
				LatLng target = mapView.getCenter();
				getSharedPreferences()
					.edit()
					.putFloat("latitude", (float)target.latitude)
					.putFloat("longitude", (float)target.longitude)
					.apply();
				LocateMeFragment.this.dismiss();
			}
		});
		
		return mapView;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registration spans onStart to onStop, so replies that arrive while the dialog is stopped
		// do not change the label.
		Events.DATA.register(this);
	}
	
	@Override
	public void onStop() {
		Events.DATA.unregister(this);
		super.onStop();
	}
	
	/**
	 * Checks the time again because a newer request may have started after this event was created.
	 */
	public void onEventMainThread(GeocodingResultEvent event) {
		if (mRequestTime.get() == event.time) {
			mTextView.setText(event.result);
		}
	}
	
	/**
	 * Single shared event for stale, empty or failed replies.
	 */
	private enum GeocodingIgnoreEvent implements Events.Event { INSTANCE }
	
	/**
	 * Carries the request time so the handler can match it against mRequestTime.
	 */
	private class GeocodingResultEvent implements Events.Event {
		
		public final long time;
		public final String result;
		
		public GeocodingResultEvent(long time, String result) {
			this.time = time;
			this.result = result;
		}
		
	}
	
}
