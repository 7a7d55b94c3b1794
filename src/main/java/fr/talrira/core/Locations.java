package fr.talrira.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Keeps the last fix from the platform LocationManager and posts each new one on the
 * GEOLOCATION bus. register() asks for low-power updates (network provider, passive provider
 * when there is none), registerActive() for frequent updates from GPS (network when
 * App.useGps() is false). The two counts are independent; active wins while it is above 0 and
 * updates stop when both are back to 0.
 */
public enum Locations {

    LISTENER;

    private static final long ACTIVE_INTERVAL = 1000L;
    private static final long PASSIVE_INTERVAL = 60 * 1000L;
    private static final float PASSIVE_DISTANCE = 50f;

    /**
     * One instance for the whole process, so callers can compare with != to tell a real fix
     * from the default. Its coordinates are NaN until the destination centre is known.
     */
    private final Location mDefault = new Location("default");

    private final LocationListener mListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Delivered on the main looper, see update().
            mLocation = location;
            Events.GEOLOCATION.post(new Event(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

    };

    private LocationManager mManager = null;
    private volatile Location mLocation = null;
    private int mPassiveCount = 0;
    private int mActiveCount = 0;

    /**
     * Without ACCESS_FINE_LOCATION it only starts LocationPermissionActivity, which calls setup
     * again once the permission is granted. Counts taken before that are applied then.
     */
    public synchronized void setup(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, LocationPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
            return;
        }

        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mManager == null) return;

        // The most recent last-known fix of any provider seeds the stored one.
        try {
            for (String provider : mManager.getAllProviders()) {
                Location last = mManager.getLastKnownLocation(provider);
                Location current = mLocation;
                if (last != null && (current == null || last.getTime() > current.getTime()))
                    mLocation = last;
            }
        } catch (SecurityException ignored) {}

        update();
    }

    /**
     * The last real fix of any age, or the default location (the same instance each time).
     */
    public Location getLocation() {
        Location location = mLocation;
        return location != null ? location : getDefaultLocation();
    }

    /**
     * The last real fix if it is at most maxAgeMillis old at now, otherwise null. Neither the
     * default nor the override is returned.
     */
    public Location getLocation(long now, long maxAgeMillis) {
        Location location = mLocation;
        return location != null && now - location.getTime() <= maxAgeMillis ? location : null;
    }

    /**
     * Never null: the manual position if one is stored, else getLocation().
     */
    public Location getLocationOrOverride() {
        Location override = getLocationOverride();
        return override != null ? override : getLocation();
    }

    /**
     * The manual position stored as the floats "latitude" and "longitude" in the default
     * preferences, or null when either is missing.
     */
    public Location getLocationOverride() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.get());
        float latitude = preferences.getFloat("latitude", Float.NaN);
        float longitude = preferences.getFloat("longitude", Float.NaN);
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) return null;

        Location location = new Location("override");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * The centre of the current source's destination, written into the same instance on every
     * call.
     */
    public Location getDefaultLocation() {
        String source = App.get().getSource();
        mDefault.setLatitude(App.Geolocation.CENTER.getLatitude(source));
        mDefault.setLongitude(App.Geolocation.CENTER.getLongitude(source));
        return mDefault;
    }

    public synchronized void register() {
        mPassiveCount++;
        if (mPassiveCount == 1 && mActiveCount == 0) update();
    }

    public synchronized void unregister() {
        if (mPassiveCount == 0) return;
        mPassiveCount--;
        if (mPassiveCount == 0 && mActiveCount == 0) update();
    }

    public synchronized void registerActive() {
        mActiveCount++;
        if (mActiveCount == 1) update();
    }

    public synchronized void unregisterActive() {
        if (mActiveCount == 0) return;
        mActiveCount--;
        if (mActiveCount == 0) update();
    }

    /**
     * Below 1000 m: whole metres ("850 m"). From there: kilometres with one decimal ("1.2 km").
     */
    public static String formatDistance(float meters) {
        int rounded = Math.round(meters);
        if (rounded < 1000) return rounded + " m";
        return String.format("%.1f km", meters / 1000f);
    }

    /**
     * Ray casting on latitude / longitude: a horizontal ray from the point crosses the edges an
     * odd number of times when the point is inside.
     */
    public static boolean inside(Location location, Coordinates[] polygon) {
        double x = location.getLongitude();
        double y = location.getLatitude();
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Coordinates a = polygon[i];
            Coordinates b = polygon[j];
            if ((a.latitude > y) != (b.latitude > y)
                    && x < (b.longitude - a.longitude) * (y - a.latitude) / (b.latitude - a.latitude) + a.longitude)
                inside = !inside;
        }
        return inside;
    }

    /**
     * Replaces the current request with the one the counts call for: none, low-power or active.
     */
    private void update() {
        LocationManager manager = mManager;
        if (manager == null) return;

        try {
            manager.removeUpdates(mListener);
            List<String> providers = manager.getAllProviders();
            if (mActiveCount > 0) {
                String provider = App.get().useGps() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (providers.contains(provider))
                    manager.requestLocationUpdates(provider, ACTIVE_INTERVAL, 0f, mListener, Looper.getMainLooper());
            } else if (mPassiveCount > 0) {
                String provider = providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
                if (providers.contains(provider))
                    manager.requestLocationUpdates(provider, PASSIVE_INTERVAL, PASSIVE_DISTANCE, mListener, Looper.getMainLooper());
            }
        } catch (SecurityException ignored) {
            // Permission withdrawn since setup: no updates until LocationPermissionActivity runs
            // setup again.
        }
    }

    public static final class Coordinates {

        public final double latitude;
        public final double longitude;

        public Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Coordinates)) return false;
            Coordinates other = (Coordinates) o;
            return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
        }

        @Override
        public int hashCode() {
            long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
            return (int) (bits ^ (bits >>> 32));
        }

    }

    /**
     * Posted on Events.GEOLOCATION, which refuses sticky events.
     */
    public static class Event implements Events.Event {

        public final Location location;

        public Event(Location location) {
            this.location = location;
        }

    }

}
