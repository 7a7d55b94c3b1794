/*
 * Shows one alert in a title-less dialog: its category, icon, distance from the current or
 * overridden location, age, message, author and avatar, plus a small map with a pin at the alert's
 * position. The alert comes from the ALERT bundle, read from saved state when present and
 * otherwise from the arguments. It is kept in mAlert so onSaveInstanceState can write it back
 * under the same key through saveToBundle. The close button asks Alerts.Data.MANAGER to close the
 * alert. Each Alerts.CloseEvent outcome reaches onEventMainThread only between onStart and onStop,
 * while the fragment is registered on Events.MAIN.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.RoundedRequestFixedWidthImageView;

public class AlertFragment extends DialogFragment {

    public static final String TAG = "ALERT_DIALOG";

    /**
     * Alert being shown, set in onCreateView; it stays null until then, and onSaveInstanceState
     * skips saving while it is null.
     */
    private Alert.Overview mAlert = null;

    public AlertFragment () {
        super();
        // The style is set in the constructor so the no-title style and dialog theme are in place
        // before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Alert);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Saved state wins over arguments, so after recreation the alert written by
        // onSaveInstanceState is used; either bundle must carry the ALERT entry.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        final Alert.Overview alert = mAlert = bundleToAlert(args);

        Context context = inflater.getContext();
        final Activity activity;
        final LayoutInflater activityInflater;
        // Activity is itself a ContextWrapper, so it must be tested first. The second branch
        // unwraps one level and casts the base context, which throws ClassCastException if that
        // base is not an Activity. The activity is kept for the toasts in the close handler.
        if (context instanceof Activity) {
            activity = (Activity) context;
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            activity = ((Activity) context);
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final String source = alert.getSource();

        final Resources resources = getResources();
        final int titleForegroundColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        final View view = activityInflater.inflate(R.layout.fragment_alert, container, false);

        final TextView title = (TextView) view.findViewById(R.id.dialog_bar_title);
        title.setTextColor(titleForegroundColor);
        final TextView category = (TextView) view.findViewById(R.id.category);
        // Each of the four known categories sets both the dialog title and the category label; any
        // other category titles the dialog with the comments string and leaves the category label
        // as inflated.
        switch (alert.getCategory()) {
            case MAINTENANCE:
                title.setText(R.string.alert_maintenance);
                category.setText(R.string.alert_maintenance);
                break ;
            case POSITIONING:
                title.setText(R.string.alert_positioning);
                category.setText(R.string.alert_positioning);
                break ;
            case SIGNAGE:
                title.setText(R.string.alert_signage);
                category.setText(R.string.alert_signage);
                break ;
            case SAFETY:
                title.setText(R.string.alert_safety);
                category.setText(R.string.alert_safety);
                break ;
            default:
                title.setText(R.string.comments);
                break;
        }

        final ImageView image = (ImageView) view.findViewById(R.id.image);
        // getCategoryIcon returns 0 for categories outside the four known ones.
        image.setImageResource(getCategoryIcon(alert.getCategory()));

        final TextView location = (TextView) view.findViewById(R.id.location);
        // Location.distanceBetween writes the distance in meters into element 0 of the one-element
        // array, which formatDistance then renders.
        Location currentLocation = Locations.LISTENER.getLocationOrOverride();
        float[] distanceResults = new float[1];
        Location.distanceBetween(
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                alert.getLatitude(),
                alert.getLongitude(),
                distanceResults
        );
        location.setText(resources.getString(R.string.distance_away, Locations.formatDistance(distanceResults[0])));

        final TextView time = (TextView) view.findViewById(R.id.subtitle);
        // The subtraction and division are on longs, so the result is truncated before Math.round
        // sees it: an alert 150000 ms old gives 2 minutes, not 3, and a time in the future gives a
        // negative count.
        final int minutesBefore = Math.round((System.currentTimeMillis() - alert.getTime()) / 60000L);
        time.setText(resources.getString(R.string.submission_time_format, Times.formatDurationRound(minutesBefore)));

        final TextView message = (TextView) view.findViewById(R.id.title);
        message.setText(alert.getMessage());

        final TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(alert.getUsername());

        final RoundedRequestFixedWidthImageView avatar = (RoundedRequestFixedWidthImageView) view.findViewById(R.id.account_avatar);
        String avatarUrl = alert.getAuthorAvatarUrl();
        // The avatar loads only for a non-null, non-empty URL; otherwise the view keeps what the
        // layout gives it.
        if ((avatarUrl != null) && (!avatarUrl.isEmpty())) {
            avatar.setBitmapAsync(avatarUrl, true);
        }

        final View backButton = view.findViewById(R.id.back_button);
        // The back button is optional in the layout, hence the null check; the close button below
        // is looked up without one.
        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        final View buttonClose = view.findViewById(R.id.close_alert);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing needs a logged-in user and a connection; each missing one gives its own
                // toast and sends no request.
                final Account.User user = Account.Connection.MANAGER.getUser();

                if (user == null) {
                    Toast.makeText(activity, R.string.login_required, Toast.LENGTH_SHORT).show();
                } else if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    Toast.makeText(activity, R.string.internet_required, Toast.LENGTH_SHORT).show();
                } else {
                    Alerts.Data.MANAGER.closeAlert(user, alert);
                }
            }
        });

        // This same MarkerOptions object is both added as the map's shape and compared in fitOn,
        // so fitting matches only this pin.
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(alert.getLatitude(), alert.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_alert));

        // The map subclass keys markers by toString, does nothing in fitOnChanged and does not
        // intercept marker clicks, since interceptMarkerClicked returns false.
        mapView = new AbstractFullMapView(activity, R.layout.mapview_v2_simple) {
            @Override
            protected String getMarkerKey(Object obj) {
                return obj.toString();
            }

            @Override
            protected void fitOnChanged(boolean animate) {
            }

            @Override
            public boolean fitOn(Object key) {
                return markerOptions.equals(key);
            }

            @Override
            protected boolean interceptMarkerClicked(Marker marker) {
                return false;
            }
        };

        // fit(true) runs each time the map view is attached to a window, that is after it is added
        // below and the dialog's view reaches a window.
        mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mapView.fit(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        // No adapter is set; the only shape is the alert marker added next, with the device
        // location shown as well.
        mapView.setAdapter(null);
        mapView.addShape(markerOptions);
        mapView.setMyLocationEnabled(true);
        final ViewGroup map = (ViewGroup) view.findViewById(R.id.alert_map);
        map.addView(mapView);

        return view;
    }

    /**
     * Maps a category to its drawable; 0 is returned for any category outside the four listed.
     */
    private int getCategoryIcon(Alert.Category category) {
        switch (category) {
            case MAINTENANCE:
                return R.drawable.ic_alert_maintenance;
            case POSITIONING:
                return R.drawable.ic_alert_positioning;
            case SIGNAGE:
                return R.drawable.ic_alert_signage;
            case SAFETY:
                return R.drawable.ic_alert_safety;
            default:
                return 0;
        }
    }

    /**
     * Assigned in onCreateView and read by the attach listener there.
     */
    private AbstractFullMapView mapView;

    /**
     * Every outcome shows a toast; only SUCCESS also dismisses, so after a failure, a pending
     * confirmation or a repeated request the dialog stays open.
     */
    public void onEventMainThread(Alerts.CloseEvent event) {
        switch (event) {

            case FAILURE:
                Toast.makeText(getActivity(), R.string.failed_to_close_alert, Toast.LENGTH_SHORT).show();
                break;

            case SUCCESS:
                Toast.makeText(getActivity(), R.string.alert_closed, Toast.LENGTH_SHORT).show();
                dismiss();
                break;

            case PENDING_CONFIRMATION:
                Toast.makeText(getActivity(), R.string.alert_not_closed, Toast.LENGTH_SHORT).show();
                break;

            case ALREADY_REQUESTED:
                Toast.makeText(getActivity(), R.string.alert_already_closed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so close results delivered while the
        // fragment is stopped do not reach it.
        Events.MAIN.register(this);
    }

    @Override
    public void onStop() {
        Events.MAIN.unregister(this);
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside the dialog or pressing back closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Reverses saveToBundle: the alert lives as a nested bundle under ALERT and is rebuilt by
     * Bundleable.Extractor, then cast to Alert.Overview.
     */
    private static Alert.Overview bundleToAlert(Bundle args) {
        return (Alert.Overview) Bundleable.Extractor.fromBundle(args.getBundle("ALERT"));
    }

    /**
     * Public so the arguments bundle can be filled under the same key onCreateView reads;
     * onSaveInstanceState uses it too.
     */
    public static void saveToBundle(Bundle into, Alert.Overview alert) {
        into.putBundle("ALERT", alert.toBundle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Alert.Overview data = mAlert;
        if (data != null)
            saveToBundle(outState, data);
    }
}
