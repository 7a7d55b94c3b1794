/*
 * Lets a signed-in user write a message, pick one of four alert categories and move a map under a
 * fixed center pin, then submits a new alert at the map's center. onCreateView restores the draft
 * from saved state or arguments and wires the category tabs, the map and the buttons. Every camera
 * change stores the new center in mLatitude/mLongitude and starts a reverse-geocoding request
 * stamped with the time held in mRequestTime. The reply becomes a GeocodingResultEvent, which
 * onEventMainThread applies only if its stamp still equals the latest one, and only while the
 * fragment is registered with Events.DATA between onStart and onStop. onSaveInstanceState writes
 * the same keys that onCreateView reads back.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * New alert submission dialog box.
 *
 */
public class NewAlertFragment extends DialogFragment {
    
    /**
     * Construct a new new-alert submission dialog box.
     */
    public NewAlertFragment() {
        // The style is applied in the constructor so it is in place before the dialog is created.
        // The framework recreates fragments through this public no-argument constructor.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NewAlert);
    }
    
    /**
     * The dialog box tag.
     */
    public static final String TAG = "NEW_ALERT_DIALOG";
    
    /**
     * The current category.
     */
    private Alert.Category mCategory = Alert.Category.SAFETY;

    /**
     * The alert typed description.
     */
    private String mMessage = null;
    
    /**
     * The user latitude for the new alert.
     */
    private float mLatitude = Float.NaN;
    
    /**
     * The user longitude for the new alert.
     */
    private float mLongitude = Float.NaN;

    /**
     * The current alerts latitudes.
     */
    private float[] mLatitudes = null;
    
    /**
     * The current alerts longitudes.
     */
    private float[] mLongitudes = null;
    
    /**
     * The time of the last geocoding request.
     */
    private AtomicLong mRequestTime = new AtomicLong(0);
    
    /**
     * The text view displaying the address.
     */
    private TextView mTextView = null;
    
    /**
     * The PIN centered in the map.
     */
    private ImageView mPin = null;
    
    
    /**
     * Builds the whole dialog in one pass: restore the draft, style and wire the four category
     * tabs, build the map with its camera listener and markers, then wire the back and OK buttons.
     * Later user actions only change fields and the views captured here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Activity activity;
        // The hosting Activity is needed to construct the map view. When the inflater's context
        // only wraps the activity, the inflater is rebuilt from the activity so the layout
        // inflates against it.
        if (context instanceof Activity) {
            // The inflater was created based on the activity's context.
            activity = (Activity)context;
        } else if (context instanceof ContextWrapper) {
            // We may find the activity by going through the base context.
            activity = (Activity)((ContextWrapper)context).getBaseContext();
            inflater = LayoutInflater.from(activity);
        } else {
            // Inflater was create based on the application context and we could not access the Activity. Abort.
            throw new RuntimeException("Could not get activity context.");
        }
        final View view = inflater.inflate(R.layout.fragment_new_alert, container, false);
        
        // Retrieve the state.
        Bundle state = savedInstanceState == null ? getArguments() : savedInstanceState;
        // Saved state takes priority over the arguments, so a recreated dialog keeps the user's
        // edits. A missing CATEGORY falls back to SAFETY's key before it is passed to fromKey.
        this.mCategory = Alert.Category.fromKey(state.getString("CATEGORY", Alert.Category.SAFETY.getKey()));
        this.mMessage = state.getString("MESSAGE");
        // The current or overridden location is read every time, but it is used only as the
        // default when LATITUDE or LONGITUDE is absent from the bundle. It is narrowed to float to
        // match the Bundle floats and the fields.
        Location location = Locations.LISTENER.getLocationOrOverride();
        this.mLatitude = state.getFloat("LATITUDE", (float)location.getLatitude());
        this.mLongitude = state.getFloat("LONGITUDE", (float)location.getLongitude());
        // LATITUDES and LONGITUDES are parallel arrays of existing alert positions, and index i of
        // each forms one marker. Either array may be null.
        this.mLatitudes = state.getFloatArray("LATITUDES");
        this.mLongitudes = state.getFloatArray("LONGITUDES");
        
        // Get the current colors.
        String s = App.get().getSource();
        // curColor marks the selected tab, colors every indicator and tints the OK button.
        // curTintColor is used only for the title text. Both depend on App's current source.
        final int curColor = App.Colors.MAIN.getColor(s);
        int curTintColor = App.Colors.NAVIGATION_FOREGROUND.getColor(s);
        
        // Construct the title.
        TextView title = (TextView)view.findViewById(R.id.dialog_bar_title);
        title.setTextColor(curTintColor);
        title.setText(R.string.submit_new_alert);
        
        // Construct the message box.
        final TextView messageView = (TextView)view.findViewById(R.id.alert_message);
        // The restored draft is set before the watcher is attached, so restoring it does not run
        // afterTextChanged.
        messageView.setText(this.mMessage);
        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }
            
            // mMessage mirrors the text after every edit, so the OK button and onSaveInstanceState
            // read it without touching the view. Clearing the background removes the
            // missing-message highlight that the OK button may have set.
            @Override
            public void afterTextChanged(Editable s) {
                // Update the message.
                mMessage = s.toString();
                
                // Clear the background.
                messageView.setBackgroundResource(0);
            }
        });
        messageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the box also clears that highlight, even before anything is typed.
                if (hasFocus) {
                    // Clear the background.
                    messageView.setBackgroundResource(0);
                }
            }
        });
        
        // Safety section.
        View safetyView = view.findViewById(R.id.alert_safety);
        final ImageView safetyIcon = (ImageView)safetyView.findViewById(R.id.alert_safety_icon);
        final TextView safetyText = (TextView)safetyView.findViewById(R.id.alert_safety_text);
        final View safetyIndicator = safetyView.findViewById(R.id.alert_safety_indicator);
        // Each indicator gets the main color once here; the click handlers below only toggle its
        // visibility.
        safetyIndicator.setBackgroundColor(curColor);
        
        // Signage section.
        View signageView = view.findViewById(R.id.alert_signage);
        final ImageView signageIcon = (ImageView)signageView.findViewById(R.id.alert_signage_icon);
        final TextView signageText = (TextView)signageView.findViewById(R.id.alert_signage_text);
        final View signageIndicator = signageView.findViewById(R.id.alert_signage_indicator);
        signageIndicator.setBackgroundColor(curColor);

        // Positioning section.
        View positioningView = view.findViewById(R.id.alert_positioning);
        final ImageView positioningIcon = (ImageView)positioningView.findViewById(R.id.alert_positioning_icon);
        final TextView positioningText = (TextView)positioningView.findViewById(R.id.alert_positioning_text);
        final View positioningIndicator = positioningView.findViewById(R.id.alert_positioning_indicator);
        positioningIndicator.setBackgroundColor(curColor);

        // Maintenance section.
        View maintenanceView = view.findViewById(R.id.alert_maintenance);
        final ImageView maintenanceIcon = (ImageView)maintenanceView.findViewById(R.id.alert_maintenance_icon);
        final TextView maintenanceText = (TextView)maintenanceView.findViewById(R.id.alert_maintenance_text);
        final View maintenanceIndicator = maintenanceView.findViewById(R.id.alert_maintenance_indicator);
        maintenanceIndicator.setBackgroundColor(curColor);
        
        // Safety input management.
        safetyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the four tab handlers sets mCategory and repaints all four tabs. The
                // chosen tab turns curColor with its indicator visible, and the other three take
                // the fixed inactive color with their indicators invisible, so after any click
                // exactly one tab looks selected.
                mCategory = Alert.Category.SAFETY;
                
                // Update the safety button.
                safetyIcon.setColorFilter(curColor);
                safetyText.setTextColor(curColor);
                safetyIndicator.setVisibility(View.VISIBLE);
                
                // Update the signage button.
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);

                // Update the positioning button.
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);

                // Update the maintenance button.
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });
        
        // Signage input management.
        signageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the safety tab, with SIGNAGE selected.
                mCategory = Alert.Category.SIGNAGE;

                // Update the safety button.
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                
                // Update the signage button.
                signageIcon.setColorFilter(curColor);
                signageText.setTextColor(curColor);
                signageIndicator.setVisibility(View.VISIBLE);

                // Update the positioning button.
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);

                // Update the maintenance button.
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });

        // Positioning input management.
        positioningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, with POSITIONING selected.
                mCategory = Alert.Category.POSITIONING;
                
                // Update the safety button.
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                
                // Update the signage button.
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);

                // Update the positioning button.
                positioningIcon.setColorFilter(curColor);
                positioningText.setTextColor(curColor);
                positioningIndicator.setVisibility(View.VISIBLE);

                // Update the maintenance button.
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });

        // Maintenance input management.
        maintenanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, with MAINTENANCE selected.
                mCategory = Alert.Category.MAINTENANCE;
                
                // Update the safety button.
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                
                // Update the signage button.
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);

                // Update the positioning button.
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);

                // Update the maintenance button.
                maintenanceIcon.setColorFilter(curColor);
                maintenanceText.setTextColor(curColor);
                maintenanceIndicator.setVisibility(View.VISIBLE);
            }
        });
        
        // If an existing incident type exists, make it current.
        switch (this.mCategory) {
            case SAFETY:
                safetyView.performClick();
                break;
            case SIGNAGE:
                signageView.performClick();
                break;
            case POSITIONING:
                positioningView.performClick();
                break;
            case MAINTENANCE:
                maintenanceView.performClick();
                break;
            default:
                break;
        }
        
        // Construct the map.
        final AbstractFullMapView mapView = new AbstractFullMapView(activity, R.layout.mapview_v2_locate_alert) {
            @Override
            protected boolean interceptMarkerClicked(Marker marker) {
                return false;
            }
            
            @Override
            protected String getMarkerKey(Object shape) {
                return shape.toString();
            }
            
            // After the base fit, the resulting camera position is replayed to the camera
            // listener. The listener then stores the fitted center as the alert position and
            // starts a geocoding request for it.
            @Override
            public boolean fit(boolean animated, boolean lazy) {
                // Fit to all markers.
                boolean retVal = super.fit(animated, lazy);
                // The replay is skipped while the map or the listener is not set.
                if (this.mMap != null && this.mCameraListener != null) {
                    // Make a fake camera change event to forward to the parent.
                    CameraPosition cameraPosition = this.mMap.getCameraPosition();
                    this.mCameraListener.onCameraChanged((float)cameraPosition.target.latitude, (float)cameraPosition.target.longitude, cameraPosition.zoom);
                }
                return retVal;
            }
            
            @Override
            protected void fitOnChanged(boolean animated) {
                // Do nothing.
            }
            
            @Override
            public boolean fitOn(Object shape) {
                return false;
            }
        };
        
        // Add a button to make it center on you position.
        mapView.findViewById(R.id.center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters, with animation, on the map's own location fix. A null location or a
                // NaN coordinate leaves the camera where it is.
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
        
        // Geocoder text and center pin, updated when the camera moves.
        this.mTextView = (TextView)mapView.findViewById(R.id.geocoder);
        this.mPin = (ImageView)mapView.findViewById(R.id.map_center_marker);
        // On each camera change the listener grays the pin, shows the raw coordinates, stores the
        // new center as the alert position and sends a geocoding request for it.
        MapViewV2.OnCameraChangedListener cameraChangeListener = new MapViewV2.OnCameraChangedListener() {
            @Override
            public void onCameraChanged(float latitude, float longitude, float zoom) {
                // Put the pin to waiting mode.
                if (mPin.getTag() == null) {
                    // A true tag marks the pin as waiting, so repeated moves set the gray image
                    // only once; onEventMainThread clears the tag when an address arrives.
                    mPin.setTag(true);
                    mPin.setImageResource(R.drawable.ic_pin_tick_gray);
                }
                
                // Put the latitude and longitude in the text view.
                mTextView.setText(latitude + ", " + longitude);
                
                // Update the location.
                mLatitude = latitude;
                mLongitude = longitude;
                
                // Run the request.
                final long requestTime = System.currentTimeMillis();
                // The stamp is stored before the request is sent, so any older request still in
                // flight no longer matches. For example, moves at t=1000 and t=1200 leave 1200
                // stored, and the reply for 1000 is ignored both in success and in
                // onEventMainThread.
                mRequestTime.set(requestTime);
                NetworkRequests.NOT_CACHED.postJSON("http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=" + latitude + ',' + longitude, null, null, null, null, new JSONParser<String>() {
                    @Override
                    public String parse(JSONObject object, int option) {
                        // Returns the first result's formatted_address. It returns an empty string
                        // when results is missing or empty, when its first element is not an
                        // object, or when that element has no address.
                        String path = "";
                        JSONArray results = object.optJSONArray("results");
                        if (results != null) {
                            int length = results.length();
                            if (length != 0) {
                                JSONObject result = results.optJSONObject(0);
                                if (result == null) {
                                    return path;
                                }
                                path = result.optString("formatted_address", null);
                                if (path == null) {
                                    path = "";
                                }
                            }
                        }
                        return path;
                    }
                }, new Requests.EventCreator<String>() {
                    @Override
                    public Events.Event success(int sequence, String path) {
                        // Only a non-empty address for the latest request becomes a
                        // GeocodingResultEvent. Empty or stale replies become the shared ignore
                        // event.
                        if (path.length() != 0 && mRequestTime.get() == requestTime) {
                            return new GeocodingResultEvent(requestTime, path);
                        }
                        return GeocodingIgnoreEvent.INSTANCE;
                    }
                    
                    // Failures map to the same ignore event, so the pin stays gray and the
                    // coordinates stay shown.
                    @Override
                    public Events.Event failure(int errorCode) {
                        // Do not show the geocoder error.
                        return GeocodingIgnoreEvent.INSTANCE;
                    }
                }, 0, false);
            }
        };
        
        // Create the new alerts map.
        mapView.setAdapter(null);
        
        // Add the incidents.
        int incidents = (this.mLatitudes == null ? 0 : this.mLatitudes.length);
        for (int i = 0; i < incidents; ++i) {
            mapView.addShape(new MarkerOptions().position(new LatLng(this.mLatitudes[i], this.mLongitudes[i])).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_alert)));
        }
        
        // Show the location.
        mapView.setMyLocationEnabled(true);
        // The center is set before the listener is attached, so this initial positioning does not
        // reach cameraChangeListener.
        mapView.setCenter(this.mLatitude, this.mLongitude);
        mapView.setOnCameraChangedListener(cameraChangeListener);
        mapView.fit(true);
        
        // Show the map.
        ((ViewGroup)view.findViewById(R.id.alert_map)).addView(mapView);
        
        // Exit button listener.
        View backButton = view.findViewById(R.id.back_button);
        // The back button is optional in the layout, unlike the OK button, which is used without a
        // null check.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Ok button listener.
        View okButton = view.findViewById(R.id.ok);
        // SRC_ATOP tints the OK background with the main color while keeping its shape.
        okButton.getBackground().setColorFilter(new PorterDuffColorFilter(curColor, PorterDuff.Mode.SRC_ATOP));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Make sure we have a message.
                boolean doSend = true;
                // A null or empty message blocks sending, highlights the box and keeps the dialog
                // open. The next edit or focus clears the highlight.
                if (mMessage == null || mMessage.length() == 0) {
                    doSend = false;
                    messageView.setBackgroundResource(R.drawable.required_but_missing);
                }
                
                if (doSend) {
                    // Send.
                    Account.User user = Account.Connection.MANAGER.getUser();
                    // With no signed-in user nothing is sent, but the dialog still closes.
                    if (user != null) {
                        // The alert position is the last center reported by the camera listener,
                        // or the restored or default position if none was reported.
                        Alerts.Data.MANAGER.createAlert(user, mMessage, mCategory, mLatitude, mLongitude);
                    }
                    
                    // Close the dialog box.
                    dismiss();
                }
            }
        });
        
        return view;
    }
    
    
    @Override
    public void onStart() {
        // Register to events.
        super.onStart();
        // Registration pairs with the unregister in onStop, so geocoding events reach this
        // fragment only between onStart and onStop.
        Events.DATA.register(this);
    }
    
    @Override
    public void onStop() {
        // Unregister to events.
        Events.DATA.unregister(this);
        super.onStop();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedBundleInstance) {
        // Call base implementation.
        Dialog retVal = super.onCreateDialog(savedBundleInstance);
        
        // Configure the dialog box.
        retVal.setCanceledOnTouchOutside(true);
        // A back press or a touch outside dismisses the dialog without sending.
        retVal.setCancelable(true);
        
        return retVal;
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Call base implementation.
        super.onSaveInstanceState(bundle);

        // Serialize the message and location attributes in case we need to construct again the dialog box later.
        bundle.putString("MESSAGE", this.mMessage);
        // These keys match the ones read in onCreateView. The category is stored by its key, not
        // as the enum.
        bundle.putString("CATEGORY", this.mCategory.getKey());
        bundle.putFloat("LATITUDE", this.mLatitude);
        bundle.putFloat("LONGITUDE", this.mLongitude);
        bundle.putFloatArray("LATITUDES", this.mLatitudes);
        bundle.putFloatArray("LONGITUDES", this.mLongitudes);
    }
    
    /**
     * Manage a geocoding result event.
     * @param event The result event.
     */
    public void onEventMainThread(GeocodingResultEvent event) {
        // Put the address.
        if (this.mRequestTime.get() == event.time) {
            // The stamp is checked again here because a newer camera move may have happened after
            // success built the event. On a match, the normal pin image returns and the waiting
            // tag is cleared, so the next move grays the pin again.
            this.mTextView.setText(event.result);
            this.mPin.setTag(null);
            this.mPin.setImageResource(R.drawable.ic_pin_tick);
        }
    }
    
    
    /**
     * Define the geocoding result event.
     */
    private class GeocodingResultEvent implements Events.Event {
        /**
         * The target time.
         */
        public final long time;
        /**
         * The result string.
         */
        public final String result;
        
        /**
         * Construct an event.
         * @param time The target time.
         * @param result The result string.
         */
        public GeocodingResultEvent(long time, String result) {
            // time ties the address to the request stamp that produced it.
            this.time = time;
            this.result = result;
        }
    }
    
    /**
     * Define the geocoding ignore event.
     */
    private static enum GeocodingIgnoreEvent implements Events.Event {
        /**
         * The instance.
         */
        INSTANCE
    }
}
