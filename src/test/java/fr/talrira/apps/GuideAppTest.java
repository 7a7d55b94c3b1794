/*
 * Checks that the environment starts the app as a GuideApp. It also checks that within about five
 * seconds (100 polls of 50 ms, with the main looper drained between them) the current version
 * delegates to the online data source.
 */
package fr.talrira.apps;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.talrira.AppTestRunner;
import fr.talrira.core.App;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Online;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GuideAppTest {

    @Test
    public void startsAndSettlesOnTheOnlineSource() throws InterruptedException {
        assertTrue(App.get() instanceof GuideApp);
        for (int i = 0; i < 100 && Version.CURRENT.getDelegate() != Online.DATA; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Online.DATA, Version.CURRENT.getDelegate());
    }
}
