/*
 * Checks how the production server turns item ids into request URLs: an id is an optional source,
 * a colon and a path that must start with a slash. The two-argument form uses the given source
 * only when the id names none, while the one-argument form needs the source in the id. The default
 * locale is set to French first, and the expected URLs carry fr as their language segment.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.talrira.AppTestRunner;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class OnlineTest {

    private static final Online.JSONServer SERVER = Online.JSONServer.PRODUCTION_SERVER;

    @Test
    public void idToUrlTakesTheSourceFromTheIdOrTheRequest() {
        Locale.setDefault(Locale.FRENCH);
        assertEquals("http://prod.tourguide.example/eureetloir/fr/android/restaurants/detail/12?version=81",
                SERVER.idToUrl("eureetloir", "/restaurants/detail/12"));
        assertEquals("http://prod.tourguide.example/zone2/fr/android/home?version=81",
                SERVER.idToUrl("eureetloir", "zone2:/home"));
        assertEquals("http://prod.tourguide.example/zone2/fr/android/?version=81",
                SERVER.idToUrl("zone2:/"));
    }

    @Test
    public void idToUrlRefusesIdsWithoutPath() {
        for (String id : new String[] {"detail", "zone2:home/1"}) {
            try {
                SERVER.idToUrl("eureetloir", id);
                // fail throws an AssertionError, which is not a RuntimeException, so it passes
                // through the empty catch and fails the test when no exception was raised.
                fail(id);
            } catch (RuntimeException expected) {
            }
        }
        for (String fullId : new String[] {"/home", "zone2:home/1"}) {
            try {
                SERVER.idToUrl(fullId);
                fail(fullId);
            } catch (RuntimeException expected) {
            }
        }
    }
}
