/*
 * Tests the Locations helpers: first point-in-polygon and distance text, then the path of a fix
 * from the system location manager through the shared listener to bus subscribers and to the
 * stored last fix. The second test starts from a state the app's start-up leaves behind, a pending
 * permission request, so it relies on the runner giving each test a fresh application. A public
 * Recorder collects the main-thread events. Latitude and longitude stored in preferences act as an
 * override beside the real fix.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import fr.talrira.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LocationsTest {

    /**
     * EventBus 2.4 calls handlers by reflection, so the subscriber must be a public class.
     */
    public static class Recorder {

        /**
         * Filled on the main thread, and the test reads it only after idling the main looper.
         */
        public final List<Locations.Event> events = new ArrayList<>();

        public void onEventMainThread(Locations.Event event) {
            events.add(event);
        }

    }

    /**
     * Builds a Location that carries only a position, for the geometry checks.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void insideAndFormatDistance() {
        // A U opening northwards (latitude up, longitude right): the notch between the arms is
        // outside.
        Locations.Coordinates[] u = {
                new Locations.Coordinates(0, 0), new Locations.Coordinates(0, 3),
                new Locations.Coordinates(3, 3), new Locations.Coordinates(3, 2),
                new Locations.Coordinates(1, 2), new Locations.Coordinates(1, 1),
                new Locations.Coordinates(3, 1), new Locations.Coordinates(3, 0)
        };
        assertTrue(Locations.inside(location(0.5, 1.5), u));  // bottom of the U
        assertTrue(Locations.inside(location(2.5, 0.5), u));  // left arm
        // Latitude 2 is above the inner edge at 1, and longitude 1.5 lies between the arms at 1
        // and 2, so the point falls in the cut-out.
        assertFalse(Locations.inside(location(2, 1.5), u));   // in the notch
        assertFalse(Locations.inside(location(5, 5), u));     // away from the polygon

        // Distances under 1000 m are shown in whole metres, and from 1000 m in kilometres with one
        // decimal, so 1234 m gives 1.2 km.
        assertEquals("850 m", Locations.formatDistance(850f));
        assertEquals("1.0 km", Locations.formatDistance(1000f));
        assertEquals("1.2 km", Locations.formatDistance(1234f));
    }

    @Test
    public void fixIsPostedAndOverrideWins() {
        // At start GMS.start ran setup without the permission, which asked for it; granting it
        // and running setup again is what LocationPermissionActivity does.
        Application application = RuntimeEnvironment.getApplication();
        // Takes the activity start queued during start-up. It must be the permission request,
        // started from the application context and so with the new-task flag.
        Intent request = shadowOf(application).getNextStartedActivity();
        assertEquals(LocationPermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, request.getFlags());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Locations.LISTENER.setup(application);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Setup alone requests no updates. Updates start only once something registers as active.
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());

        Recorder recorder = new Recorder();
        Events.GEOLOCATION.register(recorder);
        Locations.LISTENER.registerActive();
        try {
            long now = System.currentTimeMillis();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.4469);
            fix.setLongitude(1.4892);
            fix.setTime(now);
            // The fix is stamped with now so that the freshness checks below are measured from it.
            shadowOf(manager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, recorder.events.size());
            assertEquals(48.4469, recorder.events.get(0).location.getLatitude(), 1e-9);
            assertEquals(1.4892, recorder.events.get(0).location.getLongitude(), 1e-9);

            // Asked one second after the fix with a one-minute limit, the fix counts as fresh.
            // Asked at two minutes, it is too old and comes back null.
            Location stored = Locations.LISTENER.getLocation(now + 1000, 60 * 1000);
            assertNotNull(stored);
            assertEquals(48.4469, stored.getLatitude(), 1e-9);
            assertEquals(1.4892, stored.getLongitude(), 1e-9);
            assertSame(stored, Locations.LISTENER.getLocation());
            assertNull(Locations.LISTENER.getLocation(now + 2 * 60 * 1000, 60 * 1000));

            // No override stored: the fix.
            assertNull(Locations.LISTENER.getLocationOverride());
            assertSame(stored, Locations.LISTENER.getLocationOrOverride());

            // commit writes synchronously, so the next read sees the override.
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putFloat("latitude", 48.0f).putFloat("longitude", 1.5f).commit();
            Location override = Locations.LISTENER.getLocationOrOverride();
            // The override is stored as floats, hence the looser 1e-6 tolerance.
            assertEquals(48.0, override.getLatitude(), 1e-6);
            assertEquals(1.5, override.getLongitude(), 1e-6);
            // The override never replaces the real fix.
            assertSame(stored, Locations.LISTENER.getLocation(now + 1000, 60 * 1000));
        } finally {
            // Unregistering in finally ensures a failed assertion cannot leave the listener active
            // or the recorder subscribed.
            Locations.LISTENER.unregisterActive();
            Events.GEOLOCATION.unregister(recorder);
        }
        // Once both counts are back to 0 nothing listens any more.
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

}
